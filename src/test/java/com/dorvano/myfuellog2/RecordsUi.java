package com.dorvano.myfuellog2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    /** A small JPEG in the app's photos folder, named as the app names a record's photo. Returns it. */
    static File foto(String nome) {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photos");
        dir.mkdirs();
        File f = new File(dir, nome);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    /** A finger tap on a view inside a list, given to the list with its screen coordinates. */
    static void tapInside(RecyclerView rv, View v) {
        pause(500);
        int[] dove = new int[2], lista = new int[2];
        v.getLocationOnScreen(dove);
        rv.getLocationOnScreen(lista);
        float x = dove[0] + v.getWidth() / 2f, y = dove[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int azione : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t + (azione == MotionEvent.ACTION_UP ? 50 : 0), azione, x, y, 0);
            e.offsetLocation(-lista[0], -lista[1]);
            rv.dispatchTouchEvent(e);
        }
        Host.idle();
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
