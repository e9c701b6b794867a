package com.dorvano.myfuellog2.dropbox;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base for the screens that work on Dropbox. On resume it takes the access token stored in the
 * "dropbox-sample" preferences under "access-token"; when there is none yet but a Dropbox sign-in
 * has just returned one, that token is stored first. With a token it prepares the client and calls
 * loadData(); without one nothing happens.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
            }
        }
        if (accessToken != null) {
            DropboxClientFactory.init(accessToken);
            loadData();
        }
    }

    protected abstract void loadData();
}
