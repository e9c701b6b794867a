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

    /**
     * Runs the manifest's androidx.startup provider, as Android does when the app's process starts. Robolectric gives
     * each test a new Application but keeps the app's static singletons, so the ones holding the old Application are
     * dropped first, as a new process would start without them.
     */
    public static void startProviders() {
        Object db = read(com.dorvano.myfuellog2.tabdb.DBAdapter.class, "instance");
        if (db != null && ((com.dorvano.myfuellog2.tabdb.DBAdapter) db).getDb() != null)
            ((com.dorvano.myfuellog2.tabdb.DBAdapter) db).getDb().close();
        drop(com.dorvano.myfuellog2.tabdb.DBAdapter.class, "instance");
        drop(TabAdapter.class, "instance");
        drop(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        drop(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        drop(androidx.startup.AppInitializer.class, "sInstance");
        ((java.util.Map<?, ?>) read(androidx.core.content.FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dorvano.myfuellog2.androidx-startup");
    }

    private static Object read(Class<?> c, String field) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void drop(Class<?> c, String field) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
        return throughIntroFrom(nextActivity(com.dorvano.myfuellog2.slides.MyIntro.class));
    }

    /** The user's part of the intro: last slide, tap on the car. Returns the MainActivity it opens. */
    public static MainActivity throughIntroFrom(com.dorvano.myfuellog2.slides.MyIntro intro) {
        androidx.viewpager.widget.ViewPager pager = findPager(intro.getWindow().getDecorView());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        View mask = intro.findViewById(R.id.bottom_mask);
        touch(mask, mask.getWidth() * 0.75f, mask.getHeight() / 2f);
        return nextActivity(MainActivity.class);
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

    /**
     * A finger on the drag handle (R.id.handle) of a list's second row, moved up onto the first row and let go. The
     * list's ItemTouchHelper moves the row; its listener's work may still be running afterwards.
     */
    public static void dragSecondRowOntoFirst(androidx.recyclerview.widget.RecyclerView rv) {
        View r0 = rv.getChildAt(0), r1 = rv.getChildAt(1), handle = r1.findViewById(R.id.handle);
        float x = r1.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = r1.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float dy = r0.getTop() - r1.getTop() - 2;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A GPS fix at the given place, from the system's location manager (as the device's GPS gives it). */
    public static void posizione(android.content.Context c, double lat, double lng) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) c.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** A gallery app is installed: something answers the photo pickers' ACTION_PICK of images. */
    public static void installaGalleria(Activity host) {
        android.content.pm.ResolveInfo galleria = new android.content.pm.ResolveInfo();
        galleria.activityInfo = new android.content.pm.ActivityInfo();
        galleria.activityInfo.packageName = "com.example.gallery";
        galleria.activityInfo.name = "Gallery";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleria);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the given time pass on the main looper (animations, delayed messages), with the real clock too. */
    public static void idleFor(long millis) {
        try {
            Thread.sleep(Math.min(millis, 50));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
