/*
 * Tests two helpers under Robolectric: the address-lookup intent service, run against a shadowed
 * Geocoder whose answer or failure the test sets, and the exchange-rate feed parser, fed a test
 * resource. For each lookup, cerca builds the intent with the receiver, the location and an id,
 * then runs the service on the test thread. The receiver writes into the static arrays codice and
 * risultato, and every lookup overwrites them, so each assertion reads the most recent run.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorvano.myfuellog2.googleservices.FetchAddressIntentService;
import com.dorvano.myfuellog2.valute.ECBParser;
import com.dorvano.myfuellog2.valute.ExchangeRates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The rules in the shared helper classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The application Robolectric made for this test; it builds the intent, resolves the expected
     * strings and supplies the device date format.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A geocoder that answers what the test sets. */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        /**
         * Static, because Robolectric creates the shadow instances itself and the test cannot
         * reach them; set both fields before each lookup.
         */
        static List<Address> risposta = new ArrayList<>();
        static boolean senzaRete;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // The network failure is checked first, so with senzaRete even an out-of-range
            // latitude gives an IOException.
            if (senzaRete) throw new IOException("no service");
            // A latitude such as 95 fails here; the test expects the service to turn this into
            // no_address_found with code 1.
            if (Math.abs(lat) > 90) throw new IllegalArgumentException("latitude");
            return risposta;
        }
    }

    /**
     * One-element arrays let the anonymous receiver store results that the test reads after cerca
     * returns.
     */
    private static Bundle[] risultato = new Bundle[1];
    private static int[] codice = new int[1];

    private static void cerca(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        // With a null handler, results are delivered straight on the sending thread, so they are
        // in place once handleIntent returns.
        ResultReceiver r = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codice[0] = resultCode;
                risultato[0] = resultData;
            }
        };
        Intent i = new Intent(ctx(), FetchAddressIntentService.class)
                .putExtra("com.dorvano.myfuellog2.RECEIVER", r)
                .putExtra("com.dorvano.myfuellog2.LOCATION_DATA_EXTRA", l)
                .putExtra("com.dorvano.myfuellog2.LOCATION_ID_EXTRA", "rif7");
        // handleIntent runs the service's work synchronously on this thread, with no background
        // worker.
        Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().handleIntent();
    }

    @Test
    @Config(shadows = GeocoderDiProva.class)
    public void addressLookupResultCodes() {
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, "Via Roma 1");
        a.setAddressLine(1, "20121 Milano MI");
        a.setCountryCode("IT");
        GeocoderDiProva.risposta = Arrays.asList(a);
        GeocoderDiProva.senzaRete = false;
        cerca(45.46, 9.19);
        // Code 0 means an address was found; its two address lines come back joined by ", ".
        assertEquals(0, codice[0]);
        assertEquals("Via Roma 1, 20121 Milano MI", risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));
        assertEquals("IT", risultato[0].getString("com.dorvano.myfuellog2.LOCATION_COUNTRY_CODE"));
        assertEquals("rif7", risultato[0].getString("com.dorvano.myfuellog2.INPUT_ID_KEY"));
        Location indietro = risultato[0].getParcelable("com.dorvano.myfuellog2.INPUT_DATA_KEY");
        assertEquals(45.46, indietro.getLatitude(), 0);

        // An empty geocoder answer counts as no address: code 1 and the no_address_found text.
        GeocoderDiProva.risposta = new ArrayList<>();
        cerca(45.46, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.no_address_found), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));

        cerca(95, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.no_address_found), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));

        // risposta is still the empty list, but the IOException thrown first turns the answer into
        // network_error.
        GeocoderDiProva.senzaRete = true;
        cerca(45.46, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.network_error), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));
    }

    @Test
    public void exchangeRatesFromTheDailyFeed() throws Exception {
        ExchangeRates rates = new ExchangeRates();
        // parse fills rates in feed order and returns whether the feed is dated today.
        boolean oggi = new ECBParser().parse(getClass().getResourceAsStream("/floatrates_eur.xml"), rates);
        // A feed of another day is not today's: the app downloads a new one.
        assertFalse(oggi);
        assertEquals(Arrays.asList("USD", "GBP", "IDR"), rates.getCurrencyList());
        assertEquals(1.0853, rates.getRate(0), 0);
        assertEquals(0.8552, rates.getRate(1), 0);
        // Only the large rate is given a tolerance; the smaller ones must match exactly.
        assertEquals(17034.12, rates.getRate(2), 1e-9);
        // An index past the three parsed currencies returns null rather than throwing.
        assertNull(rates.getRate(3));
        // The expected text is built by formatting a fixed instant with the device date format, so
        // it depends on the locale and time zone the test runs in.
        assertEquals(android.text.format.DateFormat.getDateFormat(ctx()).format(new java.util.Date(1709640001000L)), rates.getUpdateDate());
    }
}
