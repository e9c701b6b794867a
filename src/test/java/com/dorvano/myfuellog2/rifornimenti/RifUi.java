/*
 * Test helpers that act as a user of the refuel screens. start() routes Robolectric AsyncTasks
 * onto a real thread pool and counts them in busy. settle() then runs the main looper until that
 * count reaches zero, so settle() only waits for background work after start() has installed the
 * executor. The other helpers find fragments, inputs and dialogs, and read the current car's
 * refuels from the database.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** What a user of the refuel screens does, for the tests of this package. */
final class RifUi {
    private RifUi() {
    }

    /**
     * Counts AsyncTasks handed to the pool that have not finished yet; it is shared by every test
     * in the JVM, like the pool.
     */
    private static final AtomicInteger busy = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /** A fresh app through its intro, with AsyncTasks on a pool whose end settle() can wait for. */
    static MainActivity start() {
        // The count is raised before the task is submitted, so settle() can never see zero between
        // submission and the start of the task.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            busy.incrementAndGet();
            pool.execute(() -> {
                try {
                    r.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        return Host.throughIntroWithCar();
    }

    /** Runs the main looper (delayed messages too) until no AsyncTask is left running. */
    static void settle() {
        // Up to 500 rounds with a 10 ms sleep each, about 5 seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (busy.get() == 0) {
                // Delayed tasks are run only once nothing is in flight, and the count is checked
                // again because those tasks can start new background work.
                ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
                if (busy.get() == 0) return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("background work did not end");
    }

    /**
     * Returns the first fragment in the manager that is an instance of cls, or null if there is
     * none.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    static HomeFragment home(MainActivity main) {
        return find(main.getSupportFragmentManager(), HomeFragment.class);
    }

    static DialogRifornimento dialog(Fragment host) {
        return (DialogRifornimento) host.getChildFragmentManager().findFragmentByTag("fragment_rifornimento");
    }

    /** The input a user finds by its label (the order of the four inputs follows the user's settings). */
    static EditText field(View form, String label) {
        // The four layouts are checked in this order, and the label is matched against the start
        // of the hint. A layout without a hint is skipped, and if no hint matches an
        // AssertionError is thrown.
        for (int id : new int[]{R.id.layout_edOdo, R.id.layout_edQuantita, R.id.layout_edImporto, R.id.layout_edPrezzo}) {
            TextInputLayout l = form.findViewById(id);
            if (l.getHint() != null && l.getHint().toString().startsWith(label)) return l.getEditText();
        }
        throw new AssertionError("no input labelled " + label);
    }

    /** Home's + button, the three values typed, the tick. Returns the dialog (still open if refused). */
    static DialogRifornimento addFromHome(MainActivity main, String odo, String quantity, String price) {
        HomeFragment home = home(main);
        home.getView().findViewById(R.id.fab).performClick();
        settle();
        DialogRifornimento d = dialog(home);
        View v = d.getView();
        field(v, "Odometer").setText(odo);
        field(v, "Quantity").setText(quantity);
        field(v, "Price").setText(price);
        v.findViewById(R.id.bottone_accept).performClick();
        settle();
        return d;
    }

    static MaterialDialog latestMaterialDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the most recent dialog is not a MaterialDialog or there is none.
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    static String car() {
        // The car is the first one that getAllMezzi returns with these flags.
        return new SqlMezzo().getAllMezzi(false, true).get(0).getTabId();
    }

    static ArrayList<DbRif> refuels() {
        // Reads all refuels of that car; the tests use get(0) for the one just saved.
        return new SqlRif().getAllRif(car(), true);
    }
}
