/*
 * Robolectric tests of app start-up: each theme test stores the theme number 1, with or without a
 * second preference, runs the intro with a car and opens the photos screen from the drawer, then
 * checks which theme is in force. A third test checks Joda time-zone offsets once the providers
 * have started, and a fourth asks the package manager which activity opens a shared save file.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.photos.ActivityViewPhotos;
import com.dorvano.myfuellog2.preferenze.ShareDataActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** MyApplication, BaseActivity, the manifest and the themes, as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    /**
     * Resolving with resolveRefs true makes v.data the final colour value, and the assertTrue
     * fails the test when the theme lacks colorPrimary.
     */
    private static int primario(Activity a) {
        TypedValue v = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(R.attr.colorPrimary, v, true));
        return v.data;
    }

    /** Opens the photos screen from the drawer of the MainActivity the intro opens. */
    private static ActivityViewPhotos fotoDopoIntro(boolean acquisto) {
        // commit writes synchronously, so both values are stored before the intro starts and reads
        // them.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putInt("com.dorvano.myfuellog2.theme", 1);
        if (acquisto) e.putInt("com.dorvano.myfuellog2.broadcast.VEDI", 1);
        e.commit();
        MainActivity main = Host.throughIntroWithCar();
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        // Drawer item 10 is the one that starts ActivityViewPhotos, which nextActivity picks up.
        Host.tapDrawer(main, 10);
        ActivityViewPhotos foto = Host.nextActivity(ActivityViewPhotos.class);
        assertNotNull(foto);
        return foto;
    }

    @Test
    public void storedDarkThemeAppliesForAProUser() {
        ActivityViewPhotos foto = fotoDopoIntro(true);
        // With both values stored, the theme's primary colour resolves to primary_night and the
        // stored number 1 is kept.
        assertEquals(ContextCompat.getColor(foto, R.color.primary_night), primario(foto));
        assertEquals(1, MyApplication.getInstance().getNumeroTema());
    }

    @Test
    public void storedDarkThemeIsDroppedWithoutPurchase() {
        // Without the second value, the theme number falls back to 0 and the day primary colour is
        // used.
        ActivityViewPhotos foto = fotoDopoIntro(false);
        assertEquals(ContextCompat.getColor(foto, R.color.primary), primario(foto));
        assertEquals(0, MyApplication.getInstance().getNumeroTema());
    }

    @Test
    public void timeZonesResolveOnceTheAppStarts() {
        Host.startProviders();
        DateTimeZone roma = DateTimeZone.forID("Europe/Rome");
        // Rome is UTC+2 in July (7,200,000 ms) and UTC+1 in January (3,600,000 ms).
        assertEquals(2 * 3600000, roma.getOffset(new DateTime(2021, 7, 1, 12, 0, DateTimeZone.UTC).getMillis()));
        assertEquals(3600000, roma.getOffset(new DateTime(2021, 1, 1, 12, 0, DateTimeZone.UTC).getMillis()));
    }

    @Test
    public void aSharedSaveFileOpensShareDataActivity() {
        // A content URI ending in .myfl with a generic binary type must match exactly one
        // activity.
        Intent apri = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.example.files/x/backup.myfl"), "application/octet-stream");
        List<ResolveInfo> chi = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(apri, 0);
        assertEquals(1, chi.size());
        assertEquals(ShareDataActivity.class.getName(), chi.get(0).activityInfo.name);
    }
}
