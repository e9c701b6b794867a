/*
 * Shows either the user manual or the privacy policy in a WebView, chosen by the "POLICY" boolean
 * extra of the launching intent. Before loading, gotoPage clears WebView cookies, cache, form data
 * and history at most once a day, with the last-cleaned time kept in default preferences. It also
 * logs a select-content analytics event. The WebView stays hidden behind a progress bar until the
 * page finishes. A background thread shows a waiting toast if loading has not finished after three
 * seconds.
 */
package com.dorvano.myfuellog2.preferenze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ManualActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progress;
    private Handler mainHandler;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Selects the privacy policy page instead of the manual. onCreate sets it from the intent and
     * then calls gotoPage once, so the setter affects only a later gotoPage call.
     */
    private boolean perPolicy=false;
    public void setPerPolicy(boolean perPolicy) {
        this.perPolicy = perPolicy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.getInstance().getNumeroTema()==1)
            setTheme(R.style.FullscreenThemeDark);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_manual);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Bound to the main looper so the timeout thread can post its toast to the UI thread.
        mainHandler = new Handler(getMainLooper());

        Intent intent = getIntent();

        if (intent!=null && intent.getBooleanExtra("POLICY",false)) {
            perPolicy=true;
        }


        intent.getStringExtra("EXTRA_SESSION_ID");
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar=getSupportActionBar();
            if (actionBar!=null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            if (actionBar!=null)
                actionBar.setTitle(getString(R.string.app_name));
            // abilito ritorno
            //noinspection ConstantConditions
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));
        }

        LinearLayout perMargine = findViewById( R.id.per_margine );
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int[] x = MainActivity.aggiustaToolBar(this);
        parameters.height=x[1];
        parameters.topMargin=x[0];
        perMargine.setLayoutParams(parameters);

        webView=(WebView)findViewById(R.id.webView);
        progress=(ProgressBar)findViewById(R.id.progress);


        gotoPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On API 22 and later, cookies are removed asynchronously and flushed to storage. Older
     * versions go through CookieSyncManager, which must be created before CookieManager is used
     * there, and then sync the removal.
     */
    public static void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }  else
        {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void gotoPage() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()
                .getAppContext());

        // The stored time defaults to 0, so the first call always cleans. For example, if it was
        // last cleaned at time T, a call at T plus 23 hours skips cleaning and one at T plus 25
        // hours cleans and stores the new time.
        if (sp.getLong("quandoPulitoIstruzioni",0)+DateUtils.DAY_IN_MILLIS<System.currentTimeMillis()) {
            clearCookies(this);

            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();

            sp.edit().putLong("quandoPulitoIstruzioni",System.currentTimeMillis()).apply();
            System.out.println("Pulisco");
        }

        // Pages are rendered with JavaScript turned off.
        webView.getSettings().setJavaScriptEnabled(false);

        progress.setVisibility(View.VISIBLE);
        // The WebView stays invisible until onPageFinished swaps it with the progress bar.
        webView.setVisibility(View.INVISIBLE);




        if (perPolicy) {
            webView.loadUrl("https://policy-host.example/privacy_policy.html");
        } else {

            webView.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_600));

            // The manual language comes from the original_language string resource: "it" loads the
            // Italian manual and any other value loads the English one.
            if (getResources().getString(R.string.original_language).equals("it"))
                webView.loadUrl("https://manual-host.example/manual_it.html");
            else
                webView.loadUrl("https://manual-host.example/manual_en.html");

        }



        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Manual");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "General manual");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.original_language));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The client is attached after loadUrl has been called, so it handles callbacks from the
        // load already in progress.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag belongs to this client instance and is never set back to true, so once
                // any page has finished, later page starts never show the waiting toast.
                timeout=false;
                progress.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            }

            // Read from the sleeping thread without synchronization; its only writer is
            // onPageFinished.
            boolean timeout=true;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //showing messagge that need time
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // attends a couple of seconds

                        try {Thread.sleep(3000);} catch (InterruptedException e) {e.printStackTrace();}
                        //if I haven't received any response
                        if (timeout)
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ManualActivity.this, getString(R.string.wait), Toast.LENGTH_LONG).show();
                                }
                            });


                    }
                }).start();


            }
        });


    }


}
