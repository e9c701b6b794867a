package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorvano.myfuellog2.googleservices.FetchAddressIntentService;
import com.dorvano.myfuellog2.gpx.GPXParser;
import com.dorvano.myfuellog2.gpx.domain.Gpx;
import com.dorvano.myfuellog2.gpx.domain.TrackPoint;
import com.dorvano.myfuellog2.gpx.domain.TrackSegment;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.util.GenerateGpx;
import com.dorvano.myfuellog2.util.RangeSeekBar;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The rules in the shared helper classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void gpxWrittenFromATrackReadsBack() throws Exception {
        Host.startProviders();
        long t0 = 1700000000000L;
        SqlTrack sql = new SqlTrack();
        for (int i = 0; i < 3; i++) {
            DbTrack p = new DbTrack();
            p.setMezzoId("m1");
            p.setTime(t0 + i * 60000L);
            p.setLatitude(45.5 + i / 100d);
            p.setLongitude(9.25 - i / 100d);
            p.setAltitude(120 + i);
            p.setPause(i == 1 ? 1 : 0);
            sql.registraTrack(p);
        }
        File gpx = new File(ctx().getCacheDir(), "trip.gpx");
        GenerateGpx.generateGpx(ctx(), gpx, "trip", "Panda", "m1");

        Gpx letto = new GPXParser().parse(new FileInputStream(gpx));
        assertEquals(1, letto.getTracks().size());
        // A pause ends its segment after its own point.
        List<TrackSegment> seg = letto.getTracks().get(0).getTrackSegments();
        assertEquals(2, seg.size());
        assertEquals(2, seg.get(0).getTrackPoints().size());
        TrackPoint terzo = seg.get(1).getTrackPoints().get(0);
        assertEquals(45.52, terzo.getLatitude(), 1e-9);
        assertEquals(9.23, terzo.getLongitude(), 1e-9);
        assertEquals(122.0, terzo.getElevation(), 1e-9);
        assertEquals(t0 + 120000L, terzo.getTime().getTime());
        // Written tracks are cleared.
        assertTrue(sql.getAllTrack("m1").isEmpty());
    }

    private static void tocca(View v, int azione, float x) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, azione, x, v.getHeight() - 20, 0));
    }

    @Test
    public void rangeSeekBarDragSnapsToStepsAndKeepsOrder() {
        RangeSeekBar<Long> bar = new RangeSeekBar<>(ctx());
        long[] scelto = new long[2];
        int[] avvisi = {0};
        bar.setRangeValues(0L, 950L, 100L);
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> {
            scelto[0] = min;
            scelto[1] = max;
            avvisi[0]++;
        });
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 500, bar.getMeasuredHeight());
        float inizio = 12 * ctx().getResources().getDisplayMetrics().density;
        float larghezza = 500 - 2 * inizio;

        // Lower thumb from the start to 34% of 950 (323): the nearest step is 300.
        tocca(bar, MotionEvent.ACTION_DOWN, inizio);
        tocca(bar, MotionEvent.ACTION_MOVE, inizio + larghezza * 0.34f);
        assertEquals(0, avvisi[0]);
        tocca(bar, MotionEvent.ACTION_UP, inizio + larghezza * 0.34f);
        assertEquals(1, avvisi[0]);
        assertEquals(300L, scelto[0]);
        assertEquals(950L, scelto[1]);

        // Upper thumb dragged below the lower one stops on it.
        tocca(bar, MotionEvent.ACTION_DOWN, inizio + larghezza);
        tocca(bar, MotionEvent.ACTION_UP, inizio + larghezza * 0.1f);
        assertEquals(300L, scelto[0]);
        assertEquals(300L, scelto[1]);

        // Near the end the maximum itself is the stop; notify-while-dragging reports the move.
        bar.setNotifyWhileDragging(true);
        tocca(bar, MotionEvent.ACTION_DOWN, inizio + larghezza * 300 / 950f + 1);
        tocca(bar, MotionEvent.ACTION_MOVE, inizio + larghezza * 940 / 950f);
        assertEquals(950L, scelto[1]);
        // Far from both thumbs nothing is taken.
        int prima = avvisi[0];
        tocca(bar, MotionEvent.ACTION_UP, inizio + larghezza * 940 / 950f);
        assertFalse(bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inizio + larghezza * 0.6f, 10, 0)));
        assertEquals(prima + 1, avvisi[0]);
    }

    /** A geocoder that answers what the test sets. */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        static List<Address> risposta = new ArrayList<>();
        static boolean senzaRete;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            if (senzaRete) throw new IOException("no service");
            if (Math.abs(lat) > 90) throw new IllegalArgumentException("latitude");
            return risposta;
        }
    }

    private static Bundle[] risultato = new Bundle[1];
    private static int[] codice = new int[1];

    private static void cerca(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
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
        assertEquals(0, codice[0]);
        assertEquals("Via Roma 1, 20121 Milano MI", risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));
        assertEquals("IT", risultato[0].getString("com.dorvano.myfuellog2.LOCATION_COUNTRY_CODE"));
        assertEquals("rif7", risultato[0].getString("com.dorvano.myfuellog2.INPUT_ID_KEY"));
        Location indietro = risultato[0].getParcelable("com.dorvano.myfuellog2.INPUT_DATA_KEY");
        assertEquals(45.46, indietro.getLatitude(), 0);

        GeocoderDiProva.risposta = new ArrayList<>();
        cerca(45.46, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.no_address_found), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));

        cerca(95, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.no_address_found), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));

        GeocoderDiProva.senzaRete = true;
        cerca(45.46, 9.19);
        assertEquals(1, codice[0]);
        assertEquals(ctx().getString(R.string.network_error), risultato[0].getString("com.dorvano.myfuellog2.RESULT_DATA_KEY"));
    }

    @Test
    public void exchangeRatesFromTheDailyFeed() throws Exception {
        ExchangeRates rates = new ExchangeRates();
        boolean oggi = new ECBParser().parse(getClass().getResourceAsStream("/floatrates_eur.xml"), rates);
        // A feed of another day is not today's: the app downloads a new one.
        assertFalse(oggi);
        assertEquals(Arrays.asList("USD", "GBP", "IDR"), rates.getCurrencyList());
        assertEquals(1.0853, rates.getRate(0), 0);
        assertEquals(0.8552, rates.getRate(1), 0);
        assertEquals(17034.12, rates.getRate(2), 1e-9);
        assertNull(rates.getRate(3));
        assertEquals(android.text.format.DateFormat.getDateFormat(ctx()).format(new java.util.Date(1709640001000L)), rates.getUpdateDate());
    }
}
