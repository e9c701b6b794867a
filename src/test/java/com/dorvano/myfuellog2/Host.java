package com.dorvano.myfuellog2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.startup.InitializationProvider;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android itself does for the app under Robolectric (it runs the manifest's startup provider, which
 * initialises WorkManager and Joda-Time), and a user's taps.
 */
public final class Host {
    private Host() {
    }

    /** Runs the manifest's androidx.startup provider, as Android does when the app's process starts. */
    public static void startProviders() {
        nuovoProcesso();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dorvano.myfuellog2.androidx-startup");
    }

    /**
     * Robolectric keeps static fields from one test to the next, a new process does not: the database
     * singleton goes, and FileProvider forgets the folders of the last test's app.
     */
    private static void nuovoProcesso() {
        try {
            java.lang.reflect.Field f = com.dorvano.myfuellog2.tabdb.DBAdapter.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Goes through the first-run intro as a user does: the launcher opens MainActivity, which opens MyIntro; the
     * user moves to the last slide and taps the car half of the choice image. Returns the MainActivity the intro
     * opens, with the car created.
     */
    public static MainActivity throughIntroWithCar() {
        startProviders();
        launch();
        com.dorvano.myfuellog2.slides.MyIntro intro = nextActivity(com.dorvano.myfuellog2.slides.MyIntro.class);
        androidx.viewpager.widget.ViewPager pager = findPager(intro.getWindow().getDecorView());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        View mask = intro.findViewById(R.id.bottom_mask);
        touch(mask, mask.getWidth() * 0.75f, mask.getHeight() / 2f);
        MainActivity main = nextActivity(MainActivity.class);
        return main;
    }

    private static androidx.viewpager.widget.ViewPager findPager(View v) {
        if (v instanceof androidx.viewpager.widget.ViewPager) return (androidx.viewpager.widget.ViewPager) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager p = findPager(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Starts MainActivity from the launcher intent and lets its first messages run. */
    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return main;
    }

    /** Taps a drawer item of MainActivity (MaterialDrawer fires the item's click listener). */
    public static void tapDrawer(MainActivity main, int identifier) {
        main.getResult().setSelection(identifier, true);
        idle();
    }

    /** The next activity the app started, built and resumed, or null. */
    public static <T extends Activity> T nextActivity(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName())) return null;
        T a = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return a;
    }

    /** A finger tap (down and up) at the given point of a view. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
