package com.dorvano.myfuellog2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A user's pace and eyes on the screens of vehicles, fuel cards, diary, timeline, search and photos. */
final class RecordsUi {
    private RecordsUi() {
    }

    /** The main screen after the intro with one car, with the drawer item opened after a user's pause. */
    static MainActivity open(int drawer) {
        return open(drawer, () -> { });
    }

    /** The same, with records the user had made (given by dati) before opening the drawer item. */
    static MainActivity open(int drawer, Runnable dati) {
        MainActivity main = Host.throughIntroWithCar();
        dati.run();
        pause(1000);
        Host.tapDrawer(main, drawer);
        // the start-up permission requests
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return main;
    }

    /** Time passing on the main thread, as between a user's taps. */
    static void pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tapRow(RecyclerView rv, int i) {
        pause(500);
        View c = rv.getChildAt(i);
        Host.touch(rv, c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f);
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String activeCar() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("veicoloAttivo", "");
    }

    /** Every text shown under v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
