/*
 * Robolectric tests that open a new refuel form with location granted and GPS on, send it a
 * position fix, and check the station name, address, place id and coordinates that the form fills
 * in and the saved refuel keeps. The venue search is served by FakeHosts, whose recorded request
 * list shows whether the search was made and with what query. Each test opens the form first and
 * only then sends the fix. The last test checks that the form's map opens the place picker.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RefuelWeatherTest.fix;
import static com.dorvano.myfuellog2.rifornimenti.RefuelWeatherTest.resource;
import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.MyMapDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The station of a new refuel, from the stations already used or from Foursquare; the map picker. */
@RunWith(RobolectricTestRunner.class)
public class RefuelPlacesTest {

    /**
     * Grants fine location and enables the GPS provider before tapping Home's + button, so the
     * form opens with a location source available; settle() lets the dialog attach before its view
     * is read.
     */
    static View newRefuelWithGps(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home(main).getView().findViewById(R.id.fab).performClick();
        settle();
        return dialog(home(main)).getView();
    }

    /**
     * Fills the three inputs, found by their labels, and taps the tick; settle() lets the save and
     * any background work finish before the caller reads the table.
     */
    static void typeAndSave(View form, String odo) {
        field(form, "Odometer").setText(odo);
        field(form, "Quantity").setText("40");
        field(form, "Price").setText("1.5");
        form.findViewById(R.id.bottone_accept).performClick();
        settle();
    }

    @Test
    public void theNearestFoursquareStationAtTheFixBecomesTheRefuelsStation() throws Exception {
        MainActivity main = start();
        View form = newRefuelWithGps(main);
        TextView station = form.findViewById(R.id.edStazione);
        try (FakeHosts hosts = new FakeHosts("api.foursquare.com", resource("foursquare-venues.json"))) {
            fix(main, 45.46, 9.19);
            // The venue answer arrives off the main thread, so the test polls until the station
            // field is no longer empty.
            FakeHosts.waitFor(() -> station.getText().length() > 0);

            assertEquals(1, hosts.requests.size());
            String q = hosts.requests.get(0);
            // The search must carry a 200 m radius, and the test checks the exact start of the
            // query.
            assertTrue(q, q.startsWith("https://api.foursquare.com/v2/venues/search?v=20161101&categoryId=4bf58dd8d48988d113951735&radius=200&"));
            // The fix is sent as "45.46%2C9.19", with the comma URL-encoded, followed by an
            // accuracy of 25 and a limit of 10 results.
            assertTrue(q, q.contains("&ll=45.46%2C9.19&llAcc=25&limit=10"));
        }
        assertEquals("Q8 Easy", station.getText().toString());   // 40 m, before the one at 120 m
        assertEquals("Viale Monza 5 Milano", ((TextView) form.findViewById(R.id.edIndirizzo)).getText().toString());
        typeAndSave(form, "1000");
        DbRif saved = refuels().get(0);
        assertEquals("Q8 Easy", saved.getMarca());
        // The place id is the venue's id with a "four:" prefix.
        assertEquals("four:4c0f1e2d3b4a5c6d7e8f9a0b", saved.getPlaceId());
        // The saved coordinates are the venue's (45.4602, 9.1903), not the fix's (45.46, 9.19).
        assertEquals(45.4602, saved.getLatitudine(), 1e-9);
        assertEquals(9.1903, saved.getLongitudine(), 1e-9);
    }

    @Test
    public void aStationAlreadyUsedWithin200mIsTakenWithoutAskingFoursquare() throws Exception {
        MainActivity main = start();
        View first = newRefuelWithGps(main);
        ((TextView) first.findViewById(R.id.edStazione)).setText("Garage Rossi");
        fix(main, 45.46, 9.19);          // Foursquare unreachable: the form keeps the typed name
        typeAndSave(first, "1000");

        // FakeHosts is only opened around the second refuel, so any request it records was made
        // for that refuel.
        try (FakeHosts hosts = new FakeHosts("api.foursquare.com", resource("foursquare-venues.json"))) {
            View second = newRefuelWithGps(main);
            fix(main, 45.4605, 9.1905);   // about 50 m away
            assertEquals("Garage Rossi", ((TextView) second.findViewById(R.id.edStazione)).getText().toString());
            // An empty request list shows that the station saved about 50 m away was used without
            // a venue search.
            assertTrue(hosts.requests.isEmpty());
        }
    }

    @Test
    public void theMapOfTheFormOpensThePlacePicker() {
        MainActivity main = start();
        View form = newRefuelWithGps(main);
        form.findViewById(R.id.mappaEdit).performClick();
        settle();

        // The picker is looked up under its tag in Home's child fragment manager.
        MyMapDialogFragment picker = (MyMapDialogFragment) home(main).getChildFragmentManager().findFragmentByTag("DialogRifornimento");
        assertNotNull(picker);
        assertTrue(picker.isVisible());
        // The picker's map and station list wait for the map to be ready, which needs Play services (absent here).
        assertNotNull(picker.getChildFragmentManager().findFragmentByTag("mapFragment"));
        assertEquals(0, ((android.widget.ListView) picker.getView().findViewById(R.id.list)).getCount());
    }
}
