package com.dorvano.myfuellog2.googleservices;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.dorvano.myfuellog2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding of one position, off the main thread. The caller puts its ResultReceiver
 * under RECEIVER, the Location under LOCATION_DATA_EXTRA and, optionally, an id of its own under
 * LOCATION_ID_EXTRA. The answer always carries the Location back under INPUT_DATA_KEY and the id
 * under INPUT_ID_KEY, so the caller can tell which request it belongs to. With SUCCESS_RESULT (0)
 * RESULT_DATA_KEY holds the address lines joined by ", " and LOCATION_COUNTRY_CODE the ISO country
 * code; with FAILURE_RESULT (1) RESULT_DATA_KEY holds a message for the user.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIS";

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    private static final String PACKAGE_NAME = "com.dorvano.myfuellog2";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    private static final String LOCATION_ID_EXTRA = PACKAGE_NAME + ".LOCATION_ID_EXTRA";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    private static final String INPUT_DATA_KEY = PACKAGE_NAME + ".INPUT_DATA_KEY";
    private static final String INPUT_ID_KEY = PACKAGE_NAME + ".INPUT_ID_KEY";
    private static final String LOCATION_COUNTRY_CODE = PACKAGE_NAME + ".LOCATION_COUNTRY_CODE";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        String id = intent.getStringExtra(LOCATION_ID_EXTRA);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Just one address, the nearest
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // No network or no geocoding service
            Log.e(TAG, "Geocoder not available", e);
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.network_error), null, location, id);
            return;
        } catch (IllegalArgumentException e) {
            // Latitude or longitude out of range
            Log.e(TAG, "Invalid location " + location.getLatitude() + "," + location.getLongitude(), e);
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.no_address_found), null, location, id);
            return;
        }

        if (addresses == null || addresses.isEmpty()) {
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.no_address_found), null, location, id);
            return;
        }

        Address address = addresses.get(0);
        ArrayList<String> righe = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            righe.add(address.getAddressLine(i));
        }
        deliverResult(receiver, SUCCESS_RESULT, TextUtils.join(", ", righe), address.getCountryCode(), location, id);
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message, String countryCode,
                               Location location, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        bundle.putString(LOCATION_COUNTRY_CODE, countryCode);
        bundle.putParcelable(INPUT_DATA_KEY, location);
        bundle.putString(INPUT_ID_KEY, id);
        receiver.send(resultCode, bundle);
    }
}
