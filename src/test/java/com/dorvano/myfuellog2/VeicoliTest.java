/*
 * Drives the vehicle list behind RecordsUi.open(31) and VeicoloDettaglioActivity through views,
 * menu items and MaterialDialog buttons. It checks results in the database through SqlMezzo and in
 * default preferences. Each test starts with one vehicle named "My car". It covers adding,
 * dragging, editing brand, photo, fuel, purchase date and consumption method, deleting, refusing a
 * nameless save, and linking a paired Bluetooth device. Host.idle() lets queued work finish before
 * assertions, and results that arrive later are polled with bounded loops.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.BluetoothReceiver;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.veicoli.ListaIconeMarcheActivity;
import com.dorvano.myfuellog2.veicoli.VeicoloDettaglioActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The vehicle list (add, reorder by drag) and the vehicle detail (edit, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class VeicoliTest {

    /**
     * Names in the order getAllMezzi(false, true) returns; the drag test expects that stored order
     * to change.
     */
    private static List<String> nomi() {
        List<String> out = new ArrayList<>();
        for (DbMezzo m : new SqlMezzo().getAllMezzi(false, true)) out.add(m.getNome());
        return out;
    }

    /**
     * Taps row i and returns the detail activity the tap started.
     */
    private static VeicoloDettaglioActivity apriRiga(RecyclerView rv, int i) {
        RecordsUi.tapRow(rv, i);
        return Host.nextActivity(VeicoloDettaglioActivity.class);
    }

    @Test
    public void addsAVehicleAndReordersTheListByDraggingItsHandle() throws Exception {
        MainActivity main = RecordsUi.open(31);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        main.findViewById(R.id.fab).performClick();
        VeicoloDettaglioActivity det = Host.nextActivity(VeicoloDettaglioActivity.class);
        ((EditText) det.findViewById(R.id.veicolo)).setText("Panda");
        shadowOf(det).clickMenuItem(R.id.save);
        Host.idle();
        assertTrue(det.isFinishing());
        // The new vehicle comes first in the stored order, ahead of "My car", and the list shows
        // both.
        assertEquals(List.of("Panda", "My car"), nomi());
        assertEquals(2, rv.getAdapter().getItemCount());
        Spinner spin = main.findViewById(R.id.spin_auto); // a new vehicle starts active: the toolbar lists it
        // The toolbar spinner fills later, so this waits up to 100 × 50 ms for the second entry.
        for (int i = 0; i < 100 && spin.getCount() < 2; i++) Host.idleFor(50);
        assertEquals(2, spin.getCount());

        // a finger on the handle of the second row, moved up onto the first row
        Host.dragSecondRowOntoFirst(rv);
        // The new order reaches the database only after the drag; this polls for up to about five
        // seconds until the first name changes.
        for (int i = 0; i < 100 && !nomi().get(0).equals("My car"); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertEquals(List.of("My car", "Panda"), nomi());
    }

    @Test
    public void editsBrandPhotoFuelDateAndConsumptionMethodOfAVehicle() throws Exception {
        MainActivity main = RecordsUi.open(31);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        VeicoloDettaglioActivity det = apriRiga(rv, 0);

        det.findViewById(R.id.logo).performClick();
        // The logo click starts the brand picker for a result. The test builds that activity from
        // the same intent, picks fiat.png and hands its result code and intent back to the detail
        // screen.
        Intent req = shadowOf(det).getNextStartedActivityForResult().intent;
        ListaIconeMarcheActivity marche = Robolectric.buildActivity(ListaIconeMarcheActivity.class, req).setup().get();
        GridView grid = marche.findViewById(R.id.gridView1);
        int pos = Constants.MARCHE.indexOf("fiat.png");
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        assertTrue(marche.isFinishing());
        shadowOf(det).receiveResult(req, shadowOf(marche).getResultCode(), shadowOf(marche).getResultIntent());

        // A 40×30 JPEG written to the cache dir is returned to the photo button's ACTION_PICK
        // request as a file URI.
        File foto = new File(det.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        det.findViewById(R.id.bottone_foto).performClick();
        req = shadowOf(det).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, req.getAction());
        shadowOf(det).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));

        ((Spinner) det.findViewById(R.id.spinTipo1)).setSelection(2);
        ((EditText) det.findViewById(R.id.anno)).setText("2019");
        // Spinner position 2 is expected to be stored as alimentazione1 2.
        det.findViewById(R.id.acquisto).performClick();
        Host.idle();
        DatePickerDialog dpd = (DatePickerDialog) det.getFragmentManager().findFragmentByTag("dataAcquisto");
        // Month 4 is zero-based, so this is 15 May 2020; the stored time is expected at midnight.
        dpd.onDayOfMonthSelected(2020, 4, 15);
        dpd.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ((RadioButton) det.findViewById(R.id.radio_riserva)).setChecked(true);
        // Checking the reserve radio opens a dialog; after confirming it and saving,
        // calcolo_consumo_<id> is expected to be true.
        RecordsUi.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(det).clickMenuItem(R.id.save);
        Host.idle();

        DbMezzo m = new SqlMezzo().getAllMezzi(false, true).get(0);
        assertEquals("fiat.png", m.getMarcaVeicolo());
        assertEquals(2, m.getAlimentazione1());
        Calendar acquisto = Calendar.getInstance();
        acquisto.setTimeInMillis(m.getDataAcquisto());
        assertEquals(List.of(2020, 4, 15, 0, 0), List.of(acquisto.get(Calendar.YEAR), acquisto.get(Calendar.MONTH),
                acquisto.get(Calendar.DAY_OF_MONTH), acquisto.get(Calendar.HOUR_OF_DAY), acquisto.get(Calendar.MINUTE)));
        assertNotNull(new SqlMezzo().getFoto(m.getTabId()).getLaFoto());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("calcolo_consumo_" + m.getTabId(), false));
        // The row text joins the brand name and the year typed above.
        assertTrue(RecordsUi.texts(rv.getChildAt(0)).contains("Fiat 2019"));
    }

    @Test
    public void deletesAVehicleWithItsSettingsButNeverTheLastActiveOne() {
        MainActivity main = RecordsUi.open(31);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        VeicoloDettaglioActivity det = apriRiga(rv, 0);
        // With a single vehicle, remove only shows the no_remove_last toast and deletes nothing.
        det.findViewById(R.id.bottone_remove).performClick();
        assertEquals(main.getString(R.string.no_remove_last), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("My car"), nomi());

        DbMezzo altro = new DbMezzo();
        altro.init();
        altro.setNome("Vespa");
        // A second vehicle with ordering 2 gets two preference entries keyed by its id: the
        // consumption method and a Bluetooth link whose value starts with the id.
        altro.setOrdinamento(2);
        String id = new SqlMezzo().registraMezzo(altro);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putBoolean("calcolo_consumo_" + id, true)
                .putString("bluetooth_00:11:22:33:44:55", id + "\tCasco##__##*PARKING*").apply();
        det.finish();
        RecordsUi.pause(500);
        // Leaving item 31 and opening it again makes the list read the database, so row 1 is the
        // new vehicle.
        Host.tapDrawer(main, 1);
        Host.tapDrawer(main, 31);
        rv = main.findViewById(R.id.recyclerView);
        det = apriRiga(rv, 1);
        det.findViewById(R.id.bottone_remove).performClick();
        RecordsUi.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(det.isFinishing());
        assertEquals(List.of("My car"), nomi());
        // Deleting the vehicle also removes both preference entries tied to its id.
        assertFalse(prefs.contains("calcolo_consumo_" + id));
        assertFalse(prefs.contains("bluetooth_00:11:22:33:44:55"));
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void savingWithoutANameIsRefused() {
        MainActivity main = RecordsUi.open(31);
        main.findViewById(R.id.fab).performClick();
        VeicoloDettaglioActivity det = Host.nextActivity(VeicoloDettaglioActivity.class);
        shadowOf(det).clickMenuItem(R.id.save);
        Host.idle();
        // Without a name the field gets an error, the activity stays open and no vehicle is added.
        assertNotNull(((EditText) det.findViewById(R.id.veicolo)).getError());
        assertFalse(det.isFinishing());
        assertEquals(List.of("My car"), nomi());
    }

    @Test
    public void linksAPairedBluetoothDeviceAndUnlinksIt() {
        MainActivity main = RecordsUi.open(31);
        // Grants Bluetooth and location permissions and sets one bonded device, so the picker
        // dialog lists exactly one entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("Autoradio");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        VeicoloDettaglioActivity det = apriRiga(rv, 0);
        ((SwitchCompat) det.findViewById(R.id.switch_use_bluetooth)).setChecked(true);
        // Turning the switch on opens the device dialog; clicking its first row links that device.
        Host.idle();
        RecordsUi.dialog().getRecyclerView().getChildAt(0).performClick();
        ((SwitchCompat) det.findViewById(R.id.switch_auto_trip)).setChecked(true);
        shadowOf(det).clickMenuItem(R.id.save);
        Host.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String id = RecordsUi.activeCar();
        // Stored value: vehicle id, a tab, the device name, then flags after the separator.
        // Turning auto trip on adds *AUTO_TRIP* after *PARKING*.
        assertEquals(id + "\tAutoradio##__##*PARKING*,*AUTO_TRIP*", prefs.getString("bluetooth_00:11:22:33:44:55", ""));
        ComponentName receiver = new ComponentName(main, BluetoothReceiver.class);
        // Linking a device enables BluetoothReceiver; unlinking below disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(receiver));

        // Reopening the same row shows the linked name, read back from preferences.
        det = apriRiga(rv, 0);
        assertEquals("Autoradio", ((android.widget.TextView) det.findViewById(R.id.nome_bluetooth)).getText().toString());
        ((SwitchCompat) det.findViewById(R.id.switch_use_bluetooth)).setChecked(false);
        shadowOf(det).clickMenuItem(R.id.save);
        Host.idle();
        assertFalse(prefs.contains("bluetooth_00:11:22:33:44:55"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
