/*
 * Robolectric tests of the Home dashboard. Refuels are added through Home's own form, the drawer
 * moves to the list and back, and then the shown fields, the recent-entries list, the chart pages,
 * the photo popup and a pending hint are checked. The statically imported RifUi helpers supply the
 * activity, the form filling and the settling between steps.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The Home dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Text of the TextView with that id; a missing id or a view of another type throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The values the Home chart page of the given kind was handed. */
    static String chartValues(MainActivity main, int kind) {
        // Walks Home's child fragments and returns the y values of the first data set of the
        // GrafHomeFragment whose tipoGrafico argument equals kind, as a list string such as [1.5,
        // 1.6]; returns null when no such page exists.
        for (androidx.fragment.app.Fragment f : home(main).getChildFragmentManager().getFragments()) {
            if (f instanceof GrafHomeFragment && f.getArguments().getInt("tipoGrafico") == kind) {
                LineChart chart = f.getView().findViewById(R.id.chart);
                java.util.List<String> y = new java.util.ArrayList<>();
                for (Object e : ((DataSet<?>) chart.getData().getDataSetByIndex(0)).getYVals()) y.add("" + ((Entry) e).getVal());
                return y.toString();
            }
        }
        return null;
    }

    @Test
    public void homeShowsTheLastRefuelItsConsumptionAndTheLatestEntries() {
        MainActivity main = start();
        // Odometer, quantity and price per litre, in that order as the assertions show: 30 l at
        // 1.6 gives the $48.00 amount below.
        addFromHome(main, "1000", "40", "1.5");
        addFromHome(main, "1500", "30", "1.6");
        // Goes to the list and back to Home, so the assertions read the Home shown after both
        // refuels are stored.
        Host.tapDrawer(main, 2);
        Host.tapDrawer(main, 1);
        settle();

        View home = home(main).getView();
        assertEquals("30", text(home, R.id.qta));
        assertEquals("$48.00", text(home, R.id.importo));
        assertEquals("1,500", text(home, R.id.dettagli3));
        assertEquals("6.00 l/100km", text(home, R.id.consumo));   // 30 l over 500 km
        ListaHomeFragment list = find(home(main).getChildFragmentManager(), ListaHomeFragment.class);
        assertEquals(3, ((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());   // heading + 2
        // Price per litre gets a point for each refuel; consumption gets only one, since only the
        // second refuel has an earlier odometer to measure from.
        assertEquals("[1.5, 1.6]", chartValues(main, 1));   // price per litre
        assertEquals("[6.0]", chartValues(main, 2));        // consumption
    }

    @Test
    public void thePhotoButtonShowsTheLastRefuelsPhotoWhichCanBeRemoved() throws Exception {
        MainActivity main = start();
        // The shadowed package manager is told the device has a camera before the photo button is
        // used.
        org.robolectric.Shadows.shadowOf(main.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        addFromHome(main, "1000", "40", "1.5");
        File photos = new File(main.getExternalFilesDir(null), "photos");
        photos.mkdirs();
        // The photo is looked up by the refuel's tab id in the photos folder of the external files
        // dir, so the test writes a small JPEG there.
        File photo = new File(photos, refuels().get(0).getTabId() + ".jpg");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Host.tapDrawer(main, 2);
        Host.tapDrawer(main, 1);
        settle();

        home(main).getView().findViewById(R.id.fab_f).performClick();
        settle();
        // The popup opened by the photo button is the latest one Robolectric recorded for the
        // application.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View thumb = popup.getContentView().findViewById(R.id.immagine_1);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        thumb.performClick();
        settle();
        MaterialDialog large = latestMaterialDialog();
        // With one stored photo, the enlarged view's pager has one page.
        assertEquals(1, ((ViewPager) large.getCustomView().findViewById(R.id.viewpager)).getAdapter().getCount());
        large.getActionButton(DialogAction.NEUTRAL).performClick();   // remove
        settle();
        assertFalse(photo.exists());
        assertFalse(large.isShowing());
    }

    @Test
    public void leavingHomeBeforeItsHintShowsOpensTheListCleanly() {
        MainActivity main = start();
        // Set before Home opens; the test then leaves Home while the hint Home schedules is still
        // waiting to run.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("tooltip_rif_edit", "1").apply();
        Host.tapDrawer(main, 1);
        Host.tapDrawer(main, 2);   // Home's 500 ms hint is still pending
        settle();

        // Home is gone and the list is shown, with no failure from the hint that was still due.
        assertNull(home(main));
        assertNotNull(find(main.getSupportFragmentManager(), RifornimentiPagerFragment.class));
    }
}
