/*
 * Robolectric tests of MainActivity on a fresh install. Each test first goes through the intro
 * with a car, then drives the screen with drawer taps, local broadcasts, new intents and dialog
 * buttons. It checks the results in the default preferences, the vehicle table, WorkManager,
 * notification channels, shortcuts and files. Several results come from background threads, so the
 * tests poll with short sleeps or looper idles and only then assert. Dialogs are reached through
 * the latest one shown, so a button press depends on which dialog MainActivity showed last; right
 * after the intro that is the weather opt-in.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.rifornimenti.WidgetRifornimento;
import com.dorvano.myfuellog2.slides.DialogMaterialFragment;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.veicoli.ListaParcheggiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default preferences of the test's application, which is the store the assertions read
     * MainActivity's choices from.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The cast assumes the latest dialog is a MaterialDialog; any other dialog type throws
     * ClassCastException.
     */
    private static MaterialDialog shownDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** MainActivity's start thread (folders, work, channels) runs beside the UI: wait for its last step. */
    private static void waitForStartThread() throws InterruptedException {
        // Three notification channels mark the start thread's last step.
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits at most 100 × 50 ms = 5 s and never fails by itself; if the wait runs out, the
        // caller's assertions report it.
        for (int i = 0; i < 100 && nm.getNotificationChannels().size() < 3; i++) Thread.sleep(50);
    }

    @Test
    public void introCreatesTheFirstCarAndOpensTheMainScreen() {
        MainActivity main = Host.throughIntroWithCar();
        assertFalse(main.isFinishing());
        // Exactly one vehicle of type "Auto" must exist, which is the one created by the intro's
        // car tap.
        ArrayList<DbMezzo> mezzi = new SqlMezzo().getAllMezzi(false, true);
        assertEquals(1, mezzi.size());
        assertEquals("Auto", mezzi.get(0).getTipo());
        assertFalse(prefs().getBoolean("firstStart", true));
    }

    @Test
    public void goProPurchaseAndRewardedAdAnswerUnpaid() {
        MainActivity main = Host.throughIntroWithCar();
        // The weather opt-in is the dialog shown after the intro; declining it clears the way for
        // the Go Pro dialog.
        shownDialog().getActionButton(DialogAction.NEGATIVE).performClick(); // weather opt-in
        // A footer position of 0 or more means item 20 is present.
        assertTrue(main.getResult().getStickyFooterPosition(20) >= 0); // a fresh install is offered Go Pro
        Host.tapDrawer(main, 20);
        MaterialDialog goPro = shownDialog();
        // Neither the purchase button nor the rewarded-ad button grants anything here: the Pro
        // counter stays 0 and no reward or change time is stored.
        goPro.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        goPro.getActionButton(DialogAction.NEUTRAL).performClick();
        Host.idle();
        assertEquals(0, TabAdapter.getInstance().ctrSePro(prefs()));
        assertFalse(prefs().contains("com.dorvano.myfuellog2.broadcast.VEDI"));
        assertFalse(prefs().contains("pref_ultima_modifica"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility()); // and still shown ads
    }

    @Test
    public void toolbarSpinnerSwitchesTheVehicle() {
        MainActivity main = Host.throughIntroWithCar();
        DbMezzo moto = new DbMezzo();
        moto.setTipo("Moto");
        moto.setNome("Bike");
        moto.setAttivo(1);
        String motoId = new SqlMezzo().registraMezzo(moto);
        Intent refresh = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE")
                .putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
        LocalBroadcastManager.getInstance(main).sendBroadcast(refresh);
        Spinner spin = main.findViewById(R.id.spin_auto);
        // Polls up to 100 × 50 ms until both vehicles have been added to the spinner.
        for (int i = 0; i < 100 && spin.getCount() < 2; i++) Host.idleFor(50); // mettiMezzi builds the profiles on a thread
        assertEquals(2, spin.getCount());
        // The spinner order is not fixed, so the motorbike's position is found by its name.
        int pos = spin.getItemAtPosition(0).toString().equals("Bike") ? 0 : 1;
        spin.setSelection(pos);
        Host.idle();
        // Selecting the motorbike stores its id, as returned by registraMezzo, as the active
        // vehicle.
        assertEquals(motoId, prefs().getString("veicoloAttivo", ""));
    }

    @Test
    public void doubleBackAsksAgainBeforeClosing() {
        MainActivity main = Host.throughIntroWithCar();
        prefs().edit().putBoolean("double_back", true).commit();
        // The drawer is opened without animation; the toast assertion below shows the first back
        // press is still counted when the drawer is open.
        main.getResult().getDrawerLayout().openDrawer(androidx.core.view.GravityCompat.START, false);
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second back press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newVersionShowsWhatsNew() {
        Host.throughIntroWithCar();
        // A stored version older than the app's makes the next launch show the what's-new dialog
        // fragment and store "1.0".
        prefs().edit().putString("version_name", "0.1").commit();
        MainActivity main = Host.launch();
        boolean shown = false;
        // Any DialogMaterialFragment among the fragments counts.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) shown |= f instanceof DialogMaterialFragment;
        assertTrue(shown);
        assertEquals("1.0", prefs().getString("version_name", ""));
    }

    @Test
    public void weatherOptInStoresTheChoice() {
        Host.throughIntroWithCar();
        MaterialDialog d = shownDialog();
        // Accepting also stores a temperature unit and a weather source, not only use_meteo.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs().getBoolean("use_meteo", false));
        assertTrue(prefs().contains("temperature_unit"));
        assertTrue(prefs().contains("weather_source"));
    }

    @Test
    public void startMakesFoldersChannelsShortcutsAndWork() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // Channels, shortcuts, work and folders are made by the start thread, so wait for it
        // first.
        waitForStartThread();
        List<String> channels = new ArrayList<>();
        main.getSystemService(NotificationManager.class).getNotificationChannels().forEach(c -> channels.add(c.getId()));
        assertTrue(channels.containsAll(List.of("channel_important", "channel_normal", "channel_low_priority")));
        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Three dynamic shortcuts, the first of which opens WidgetRifornimento.
        assertEquals(3, shortcuts.size());
        assertEquals(WidgetRifornimento.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
        // get() blocks until WorkManager answers the query.
        List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_manutenzione").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(new java.io.File(main.getExternalFilesDir(null), "photos").isDirectory());
    }

    @Test
    public void parkingNotificationOpensTheParkingList() {
        MainActivity main = Host.throughIntroWithCar();
        // The "vai_car" id in a new intent switches the main frame to the parking list.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("id", "vai_car"));
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ListaParcheggiFragment);
    }

    @Test
    public void rewardBroadcastHidesTheBanner() {
        MainActivity main = Host.throughIntroWithCar();
        Intent remove = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE")
                .putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "REMO_PUBB");
        LocalBroadcastManager.getInstance(main).sendBroadcast(remove);
        Host.idle();
        View ad = main.findViewById(R.id.adView);
        // The banner may be removed or only hidden; both pass.
        assertTrue(ad == null || ad.getVisibility() != View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "it")
    public void italianUserIsOfferedFuelPrices() throws Exception {
        Host.throughIntroWithCar();
        shownDialog().getActionButton(DialogAction.NEGATIVE).performClick(); // weather
        MainActivity main = Host.launch();
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting turns prices on, sets the country to "it" and enqueues the price update work.
        assertTrue(prefs().getBoolean("usa_prezzi", false));
        assertEquals("it", prefs().getString("pref_nation_prices", ""));
        assertFalse(WorkManager.getInstance(main).getWorkInfosForUniqueWork("aggiorna_prezzi").get().isEmpty());
    }

    @Test
    public void backupReminderNotificationMakesAShareFile() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        // "vai_save" builds the backup share file on a background thread.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("id", "vai_save"));
        java.io.File share = new java.io.File(main.getExternalFilesDir(null), "temp/share_file.myfl");
        int entries = 0;
        // Polls up to 200 × 50 ms; opening the zip throws until it is complete, and more than one
        // entry is required.
        for (int i = 0; i < 200 && entries == 0; i++) {
            Host.idleFor(50);
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(share)) {
                entries = zip.size();
            } catch (java.io.IOException notYet) {
                // still being written
            }
        }
        assertTrue(entries > 1);
        Intent started = null;
        // Other activities may be started first, so started intents are drained until the chooser
        // appears.
        for (int i = 0; i < 100 && (started == null || !Intent.ACTION_CHOOSER.equals(started.getAction())); i++) {
            Host.idleFor(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, started.getAction()); // the share sheet with the file
        assertTrue(prefs().getLong("quando_save_cloud", 0) > 0);
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        MainActivity main = Host.throughIntroWithCar();
        // Drawer identifier and the simple class name of the fragment it must put in the main
        // frame; 10 and 32 start activities instead and are checked after the loop.
        Object[][] items = {
                {1, "HomeFragment"}, {2, "RifornimentiPagerFragment"}, {3, "SpesePagerFragment"},
                {4, "ListaPromemoriaFragment"}, {5, "ListaViaggiFragment"}, {6, "ListaTipiFragment"},
                {7, "ListaDiarioFragment"}, {8, "GraficiShowroom"}, {9, "StatistichePager"}, {11, "ReportSpese"},
                {12, "ListaSpeseFattureFragment"}, {13, "ListaTimelineFragment"}, {31, "ListaVeicoliFragment"},
                {33, "GraficiShowroomCars"}, {34, "ListaParcheggiFragment"}, {35, "RicercaFragment"},
                {36, "ListaFuelcardFragment"}};
        for (Object[] item : items) {
            Host.tapDrawer(main, (Integer) item[0]);
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            assertEquals("drawer " + item[0], item[1], f.getClass().getSimpleName());
        }
        Host.tapDrawer(main, 10);
        assertNotNull(Host.nextActivity(com.dorvano.myfuellog2.photos.ActivityViewPhotos.class));
        Host.tapDrawer(main, 32);
        assertNotNull(Host.nextActivity(com.dorvano.myfuellog2.preferenze.SettingsActivity.class));
    }

    /**
     * Sends one local broadcast with the given type and optional toast text, then idles so
     * MainActivity's receiver runs before the caller asserts.
     */
    private static void send(MainActivity main, String tipo, String toast) {
        Intent i = new Intent("com.dorvano.myfuellog2.broadcast.LOCALE").putExtra("com.dorvano.myfuellog2.broadcast.TIPO", tipo);
        if (toast != null) i.putExtra("toast", toast);
        LocalBroadcastManager.getInstance(main).sendBroadcast(i);
        Host.idle();
    }

    @Test
    public void startAsksForLocationAndCamera() {
        MainActivity main = Host.throughIntroWithCar();
        org.robolectric.shadows.ShadowActivity sa = shadowOf(main);
        // At start, the last permission request includes the camera.
        assertTrue(java.util.Arrays.asList(sa.getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.CAMERA));
        MaterialDialog location = null;
        // The location dialog is found by its title among all shown dialogs; if none matches,
        // location stays null and the click below throws.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && main.getString(R.string.alert_location_permission_title)
                    .equals(((MaterialDialog) d).getTitleView().getText().toString())) location = (MaterialDialog) d;
        }
        location.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the location dialog requests fine location alone.
        assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, sa.getLastRequestedPermission().requestedPermissions);
        assertTrue(new java.io.File(main.getExternalFilesDir(null), "photos/.nomedia").exists());
    }

    @Test
    public void settingsBroadcastsReachMainActivity() throws Exception {
        MainActivity main = Host.throughIntroWithCar();
        waitForStartThread();
        // The id of the maintenance work enqueued at start, kept to compare with after the
        // broadcast.
        java.util.UUID before = WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_manutenzione").get().get(0).getId();
        send(main, "CAMBIA_JOBSCHEDULER", null);
        List<WorkInfo> after = WorkManager.getInstance(main).getWorkInfosForUniqueWork("notifica_manutenzione").get();
        // The broadcast enqueues new work under the same unique name, so the newest entry has a
        // different id.
        assertNotEquals(before, after.get(after.size() - 1).getId());
        send(main, "FAI_TOAST", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A theme change finishes MainActivity and starts it again.
        send(main, "CAMBIA_TEMA", null);
        assertTrue(main.isFinishing());
        assertNotNull(Host.nextActivity(MainActivity.class));
    }
}
