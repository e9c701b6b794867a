/*
 * Robolectric tests of the expense pager's grouped pages. Each page is a ListaSpeseGruppoFragment
 * told apart by its "tipoPeriodo" argument: 2 shows one group per month and 4 one overall total
 * group. Expenses are written straight to the database with SpeseUi.spesa, and the Expenses drawer
 * item then opens the pager. gruppi reads each group back as text by binding it with the page's
 * own adapter. One test follows a month group into its pie dialog and into the PDF that the print
 * button writes and offers to share.
 */
package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The Month tab of the expenses pager, a month's pie and its report PDF. */
@RunWith(RobolectricTestRunner.class)
public class GruppiSpeseTest {

    /**
     * Returns the first added group page with that tipoPeriodo, or null when the pager has not
     * built that page yet.
     */
    private static ListaSpeseGruppoFragment pagina(MainActivity main, int tipoPeriodo) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListaSpeseGruppoFragment && f.isAdded() && f.getArguments().getInt("tipoPeriodo") == tipoPeriodo)
                return (ListaSpeseGruppoFragment) f;
        return null;
    }

    /** Each group as "period: type amount, type amount…", bound by the page's own adapter. */
    private static List<String> gruppi(RecyclerView rv) {
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so groups can be read even
            // when the RecyclerView has laid none of them out.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            StringBuilder s = new StringBuilder(((TextView) h.itemView.findViewById(R.id.testata_nome)).getText() + ":");
            // Each triple is a row container, its type label and its amount. Hidden rows are
            // skipped, so a group yields at most three type entries.
            int[][] righe = {{R.id.riga1, R.id.spesa1, R.id.totale1}, {R.id.riga2, R.id.spesa2, R.id.totale2}, {R.id.riga3, R.id.spesa3, R.id.totale3}};
            for (int[] r : righe)
                if (h.itemView.findViewById(r[0]).getVisibility() == android.view.View.VISIBLE)
                    s.append(' ').append(((TextView) h.itemView.findViewById(r[1])).getText())
                            .append(' ').append(((TextView) h.itemView.findViewById(r[2])).getText());
            out.add(s.toString());
        }
        return out;
    }

    @Test
    public void monthGroupOpensItsPieWhosePrintButtonSharesTheReport() throws Exception {
        MainActivity main = SpeseUi.start();
        String mezzo = SpeseUi.veicolo(main);
        // Day 1 of this month at 01:00. One hour later is still the same day, while two days
        // earlier falls in the previous month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 1);
        long inizioMese = c.getTimeInMillis();
        SpeseUi.spesa(mezzo, "olio.png", 60, inizioMese, 0, "");
        SpeseUi.spesa(mezzo, "lavaggio.png", 15, inizioMese + 3600000L, 0, "");
        SpeseUi.spesa(mezzo, "tasse.png", 200, inizioMese - 2 * 86400000L, 0, "");
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);

        ListaSpeseGruppoFragment mesi = pagina(main, 2);
        RecyclerView rv = mesi.getView().findViewById(R.id.recyclerView);
        List<String> gruppi = gruppi(rv);
        // Group headers read as the full month name and the year of the expense time, from "%tB
        // %tY".
        String questoMese = String.format("%tB %tY", inizioMese, inizioMese);
        String mesePrima = String.format("%tB %tY", inizioMese - 2 * 86400000L, inizioMese - 2 * 86400000L);
        java.text.NumberFormat euro = TabAdapter.getInstance().getCurrencyFormatter();
        assertEquals(2, gruppi.size());
        // The current month comes first and holds the oil change and the car wash. The taxes from
        // two days earlier belong to the other group.
        assertTrue(gruppi.get(0), gruppi.get(0).startsWith(questoMese + ":") && gruppi.get(0).contains("Oil change " + euro.format(60))
                && gruppi.get(0).contains("Car wash " + euro.format(15)) && !gruppi.get(0).contains("Taxes"));
        assertTrue(gruppi.get(1), gruppi.get(1).startsWith(mesePrima + ": Taxes " + euro.format(200)));

        // Gives the list a 320×480 size and lays it out, so position 0 has a view to tap.
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 480);
        SpeseUi.tocca(rv, 0);
        // The pie opens as a DialogFragment tagged "fragmentDialog" in the activity's fragment
        // manager.
        DialogFragmentSpesePie torta = (DialogFragmentSpesePie) main.getSupportFragmentManager().findFragmentByTag("fragmentDialog");
        LinearLayout legenda = torta.getDialog().findViewById(R.id.child_layout);
        List<String> voci = new ArrayList<>();
        for (int i = 0; i < legenda.getChildCount(); i++) {
            ViewGroup riga = (ViewGroup) legenda.getChildAt(i);
            // In each legend row, child 2 holds the type name and child 1 the amount.
            voci.add(((TextView) riga.getChildAt(2)).getText() + " " + ((TextView) riga.getChildAt(1)).getText());
        }
        // The legend keeps the group's order: oil change 60, then car wash 15.
        assertEquals(List.of("Oil change " + euro.format(60), "Car wash " + euro.format(15)), voci);

        torta.getDialog().findViewById(R.id.print).performClick();
        Host.idle();
        // The print button starts a chooser whose EXTRA_INTENT carries the actual ACTION_SEND.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent invio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("application/pdf", invio.getType());
        // The report is named from the expenses string, the vehicle name string and the month
        // header text, in the PDF folder of the external files dir.
        File pdf = new File(main.getExternalFilesDir(null), "PDF/" + main.getString(R.string.expenses) + "-"
                + main.getString(R.string.nomeauto) + " - " + questoMese + ".pdf");
        com.itextpdf.text.pdf.PdfReader lettore = new com.itextpdf.text.pdf.PdfReader(pdf.getAbsolutePath());
        String testo = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(lettore, 1);
        lettore.close();
        // Only this month's expenses go into the report, so "Taxes" must be absent.
        assertTrue(testo, testo.contains(questoMese) && testo.contains("Oil change") && testo.contains("Car wash") && !testo.contains("Taxes"));
    }

    /**
     * Taxes of 200 and 180, about 400 days apart, add up to 380 on the total page. After filtering
     * to oil change, the month page keeps a single group holding only the oil change.
     */
    @Test
    public void groupPagesFollowTheListFilterAndTheTotalPageSumsEveryYear() {
        MainActivity main = SpeseUi.start();
        String mezzo = SpeseUi.veicolo(main);
        long ora = System.currentTimeMillis();
        SpeseUi.spesa(mezzo, "olio.png", 60, ora - 3 * 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "tasse.png", 200, ora - 400 * 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "tasse.png", 180, ora - 2 * 86400000L, 0, "");
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        java.text.NumberFormat euro = TabAdapter.getInstance().getCurrencyFormatter();

        // The total page (tipoPeriodo 4) is built once the pager reaches it.
        androidx.viewpager.widget.ViewPager pager = ((com.github.florent37.materialviewpager.MaterialViewPager)
                SpeseUi.frammento(main, SpesePagerFragment.class).getView().findViewById(R.id.viewpager)).getViewPager();
        // Item 3 is the total page. Jumping there without animation and then idling gets it built.
        pager.setCurrentItem(3, false);
        Host.idle();
        List<String> totale = gruppi(pagina(main, 4).getView().findViewById(R.id.recyclerView));
        assertEquals(1, totale.size());
        assertTrue(totale.get(0), totale.get(0).contains("Taxes " + euro.format(380)) && totale.get(0).contains("Oil change " + euro.format(60)));

        // Back to the list page, whose filter the group pages follow.
        pager.setCurrentItem(0, false);
        Host.idle();
        SpeseUi.filtra(main, SpeseUi.frammento(main, ListaSpeseFragment.class), new String[]{"Oil change"}, -1, null);
        List<String> mesi = gruppi(pagina(main, 2).getView().findViewById(R.id.recyclerView));
        assertEquals(1, mesi.size());
        assertTrue(mesi.get(0), mesi.get(0).endsWith(": Oil change " + euro.format(60)));
    }
}
