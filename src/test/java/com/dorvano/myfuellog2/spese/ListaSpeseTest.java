package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.holders.Filtro;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 22 (list and period filter), 24 (export) and 26 (tyre wear), from the drawer's Expenses item. */
@RunWith(RobolectricTestRunner.class)
public class ListaSpeseTest {

    private MainActivity main;
    private String mezzo;

    private void apri() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
    }

    private ListaSpeseFragment lista() {
        Host.tapDrawer(main, MainActivity.DRAWER_SPESE);
        return SpeseUi.frammento(main, ListaSpeseFragment.class);
    }

    /** The rows the list shows, each as "type amount", bound by the list's own adapter. */
    static List<String> righe(RecyclerView rv) {
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.descrizione)).getText() + " "
                    + ((TextView) h.itemView.findViewById(R.id.importo)).getText());
        }
        return out;
    }

    private static List<String> righe(ListaSpeseFragment lista) {
        return righe((RecyclerView) lista.getView().findViewById(R.id.recyclerView));
    }

    private static String riga(String tipo, double importo) {
        return tipo + " " + TabAdapter.getInstance().getCurrencyFormatter().format(importo);
    }

    /** Filter FAB → ticks the named types, picks a period from the popup (-1: none), types a text, OK. */
    private ListaSpeseFragment filtra(ListaSpeseFragment lista, String[] tipi, int periodo, String testo) {
        lista.getView().findViewById(R.id.filter).performClick();
        Host.idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getCustomView().findViewById(android.R.id.list);
        for (String tipo : tipi)
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (((Filtro) lv.getAdapter().getItem(i)).getName().equals(tipo))
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        if (periodo >= 0) {
            d.getCustomView().findViewById(R.id.bottone_periodo).performClick();
            Host.idle();
            ListView menu = trovaLista(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            menu.performItemClick(menu.getAdapter().getView(periodo, null, menu), periodo, periodo);
            Host.idle();
        }
        if (testo != null) ((EditText) d.getCustomView().findViewById(R.id.filtra_text)).setText(testo);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        return SpeseUi.frammento(main, ListaSpeseFragment.class);
    }

    private static ListView trovaLista(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = trovaLista(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void currentYearFilterKeepsTheYearsRowsOfTheTickedTypesUnderATotal() {
        apri();
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long inizioAnno = c.getTimeInMillis();
        SpeseUi.spesa(mezzo, "tasse.png", 200, inizioAnno, 0, "");
        SpeseUi.spesa(mezzo, "tasse.png", 180, inizioAnno - 1, 0, "");
        SpeseUi.spesa(mezzo, "lavaggio.png", 15, inizioAnno + 86400000L, 0, "");
        SpeseUi.spesa(mezzo, "olio.png", 60, inizioAnno + 2 * 86400000L, 0, "");

        ListaSpeseFragment lista = lista();
        assertEquals(List.of(riga("olio", 60), riga("lavaggio", 15), riga("tasse", 200), riga("tasse", 180)), righe(lista));

        // "This year" is the 6th entry of the period popup: from 1 January 00:00:00.000 to 31 December.
        lista = filtra(lista, new String[]{"tasse", "lavaggio"}, 5, null);
        assertEquals(List.of(riga(main.getString(R.string.total), 215), riga("lavaggio", 15), riga("tasse", 200)), righe(lista));
    }
}
