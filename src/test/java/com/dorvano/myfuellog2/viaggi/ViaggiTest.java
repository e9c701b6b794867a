package com.dorvano.myfuellog2.viaggi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViaggiTest {

    static String veicolo(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
    }

    /** A lifecycle handle on the running MainActivity (ActivityController.of would attach it again). */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> ciclo(MainActivity main) {
        return ReflectionHelpers.callConstructor(ActivityController.class,
                ReflectionHelpers.ClassParameter.from(android.app.Activity.class, main),
                ReflectionHelpers.ClassParameter.from(Intent.class, main.getIntent()));
    }

    static ListaViaggiFragment apriViaggi(MainActivity main) {
        Host.tapDrawer(main, 5);
        return (ListaViaggiFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** From the trip list's add button: a start with name, odometer, purpose and rate, saved from the menu. */
    static void nuovoViaggio(MainActivity main, Fragment lista, String nome, int odo, int bottoneTipo, String rimborso) {
        ActivityController<MainActivity> c = ciclo(main);
        lista.getView().findViewById(R.id.add).performClick();
        c.pause().stop();
        InserisciTappa tappa = Host.nextActivity(InserisciTappa.class);
        ((TextView) tappa.findViewById(R.id.nome_viaggio)).setText(nome);
        ((TextView) tappa.findViewById(R.id.odo)).setText("" + odo);
        tappa.findViewById(bottoneTipo).performClick();
        if (rimborso != null) {
            ((CompoundButton) tappa.findViewById(R.id.rimborso_km)).setChecked(true);
            ((TextView) tappa.findViewById(R.id.rimborso)).setText(rimborso);
        }
        shadowOf(tappa).clickMenuItem(R.id.save);
        Host.idle();
        assertTrue(tappa.isFinishing());
        c.restart().resume();
        Host.idle();
    }

    static RecyclerView lista(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    @Test
    public void tripListFiltersByTypeAndPrintsTheReimbursement() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        lista.getView().findViewById(R.id.mileage_reimboursement).performClick();
        assertEquals(main.getString(R.string.no_reimbursement),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        nuovoViaggio(main, lista, "Milano", 1000, R.id.bottone_affari, "0.3");
        ArrayList<Viaggio> viaggi = new SqlRif().getAllViaggi(veicolo(main));
        assertEquals(1, viaggi.size());
        assertEquals(2, viaggi.get(0).getTipoViaggio());
        assertEquals(0.3, viaggi.get(0).getRimborsoKm(), 1e-9);

        RecyclerView rv = lista(lista);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Milano", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nome)).getText().toString());
        lista.getView().findViewById(R.id.bottone_divertimento).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        lista.getView().findViewById(R.id.bottone_affari).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());

        lista.getView().findViewById(R.id.mileage_reimboursement).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent scelta = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertEquals("application/pdf", ((Intent) scelta.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File pdf = new File(main.getExternalFilesDir(null), "PDF/" + main.getString(R.string.mileage_reimbursement) + "-"
                + new com.dorvano.myfuellog2.tabdb.SqlMezzo().getMezzo(veicolo(main)).getNome().trim() + ".pdf");
        String testo = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getAbsolutePath()), 1);
        assertTrue(testo, testo.contains("Milano"));
    }

    @Test
    public void fuelCostCalculatorComputesTripCost() {
        MainActivity main = Host.throughIntroWithCar();
        ListaViaggiFragment lista = apriViaggi(main);
        lista.getView().findViewById(R.id.calculator).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Host.idle();
        Spinner tipo = d.findViewById(R.id.spinner_tipo_calcolo);
        ((TextView) d.findViewById(R.id.edit_1)).setText("300");
        ((TextView) d.findViewById(R.id.edit_2)).setText("1.80");
        ((TextView) d.findViewById(R.id.edit_3)).setText("5");
        assertEquals("27.00", ((TextView) d.findViewById(R.id.risultato)).getText().toString());
        assertEquals("15.00", ((TextView) d.findViewById(R.id.risultato1)).getText().toString());
    }
}
