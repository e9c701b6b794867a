package com.dorvano.myfuellog2;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: each one sets its own theme from MyApplication.getNumeroTema()
 * after super.onCreate. Here only the language chosen in pref_language is applied.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApplication.conLingua(newBase));
    }
}
