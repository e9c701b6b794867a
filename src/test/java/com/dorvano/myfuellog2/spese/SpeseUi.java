package com.dorvano.myfuellog2.spese;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.Filtro;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the expense tests share: the app started with one car, its screens found, a user's taps. */
public final class SpeseUi {
    private SpeseUi() {
    }

    /**
     * The intro passed with one car; AsyncTasks run in place (their results still come through the main
     * looper), and the Home screen's first half second passes before the next tap.
     */
    public static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Host.throughIntroWithCar();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    public static String veicolo(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
    }

    public static <T extends Fragment> T frammento(MainActivity main, Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.isAdded()) return c.cast(f);
        return null;
    }

    /** Taps the cell of a type in an expense-type grid (CustomGridSpeseViewAdapter). */
    public static void tocca(GridView grid, String icona) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((DbTipoSpesa) grid.getAdapter().getItem(i)).getIcona().equals(icona)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                Host.idle();
                return;
            }
        throw new AssertionError("no type " + icona);
    }

    /** Scrolls row i of a list into view and taps it. */
    public static void tocca(RecyclerView rv, int i) {
        rv.scrollToPosition(i);
        Host.idle();
        View row = rv.findViewHolderForAdapterPosition(i).itemView;
        Host.touch(rv, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    /** Filter FAB → ticks the named types, picks a period from the popup (-1: none), types a text, OK. */
    public static ListaSpeseFragment filtra(MainActivity main, ListaSpeseFragment lista, String[] tipi, int periodo, String testo) {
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
        return frammento(main, ListaSpeseFragment.class);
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

    /** A gallery app is installed; the photo button's chooser comes back from it with a picture. */
    public static void allegaFoto(Activity host, View bottone) throws Exception {
        Host.installaGalleria(host);
        bottone.performClick();
        Host.idle();
        ShadowActivity.IntentForResult scelta = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, scelta.intent.getAction());
        File png = new File(host.getCacheDir(), "receipt.png");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(host).receiveResult(scelta.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.idle();
    }

    /** The rows a list shows, each as "type amount", bound by the list's own adapter. */
    public static List<String> righe(RecyclerView rv) {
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

    /** An expense already in the database, as an earlier session left it. */
    public static DbManutenzione spesa(String mezzo, String icona, double prezzo, long data, int odo, String note) {
        DbManutenzione m = new DbManutenzione();
        m.init();
        m.setMezzoId(mezzo);
        m.setIcona(icona);
        m.setPrezzo(prezzo);
        m.setDataManutenzione(data);
        m.setOdo(odo);
        m.setNote(note);
        m.setIntervento("");
        m.setOfficina("");
        m.setQuantita(1);
        new SqlManutenzione().registraManutenzione(m, false);
        return m;
    }
}
