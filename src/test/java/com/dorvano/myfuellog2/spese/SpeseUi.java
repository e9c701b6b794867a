package com.dorvano.myfuellog2.spese;

import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/** What the expense tests share: the app started with one car, its screens found, a user's taps. */
final class SpeseUi {
    private SpeseUi() {
    }

    /**
     * The intro passed with one car; AsyncTasks run in place (their results still come through the main
     * looper), and the Home screen's first half second passes before the next tap.
     */
    static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        nuovoProcesso();
        MainActivity main = Host.throughIntroWithCar();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /**
     * A new process starts without the statics an earlier test's app left behind: FileProvider's cache of
     * that app's folders and the LocalBroadcastManager still holding its activities' receivers.
     */
    private static void nuovoProcesso() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String veicolo(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main).getString("veicoloAttivo", "");
    }

    static <T extends Fragment> T frammento(MainActivity main, Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.isAdded()) return c.cast(f);
        return null;
    }

    /** Taps the cell of a type in an expense-type grid (CustomGridSpeseViewAdapter). */
    static void tocca(GridView grid, String icona) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((DbTipoSpesa) grid.getAdapter().getItem(i)).getIcona().equals(icona)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                Host.idle();
                return;
            }
        throw new AssertionError("no type " + icona);
    }

    /** Taps row i of a laid-out list. */
    static void tocca(RecyclerView rv, int i) {
        View row = rv.getChildAt(i);
        Host.touch(rv, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    /** An expense already in the database, as an earlier session left it. */
    static DbManutenzione spesa(String mezzo, String icona, double prezzo, long data, int odo, String note) {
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
