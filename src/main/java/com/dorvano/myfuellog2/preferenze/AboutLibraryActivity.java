/*
 * Shows an about screen for the app. It applies the dark style when the app's theme number is 1,
 * sets up a green toolbar with an up arrow, and sizes a spacer from MainActivity.aggiustaToolBar.
 * It then fills an icon, name, version line, description and an HTML-rendered text. Two buttons
 * open an email chooser and one opens ManualActivity with a "POLICY" extra. The version line
 * appears only when the package lookup produced a non-empty name.
 */
package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;

import java.util.Locale;

public class AboutLibraryActivity extends BaseActivity {

    TextView aboutAppName, aboutVersion, aboutAppDescription;
    Button aboutSpecial1, aboutSpecial2,aboutSpecial3;
    ImageView aboutIcon;
    View aboutSpecialContainer, aboutDivider;
    TextView descrizione;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme runs before setContentView so the inflated views take the dark style. Views
        // inflated earlier would keep the default theme.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            //tema scuro
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.about_library);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar block is skipped when the layout has no toolbar view. The up arrow set here
        // is what onOptionsItemSelected handles as android.R.id.home.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            if (ab != null) ab.setTitle(getString(R.string.about_myfuellog2));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.green_600));
        }

        LinearLayout perMargine = findViewById(R.id.per_margine);
        // The cast assumes per_margine sits inside a LinearLayout. The array from aggiustaToolBar
        // is read as index 0 for the top margin and index 1 for the height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int altezzaCalcolata[] = MainActivity.aggiustaToolBar(AboutLibraryActivity.this);
        params.height = altezzaCalcolata[1];
        params.topMargin = altezzaCalcolata[0];
        perMargine.setLayoutParams(params);

        // These defaults remain if the package lookup throws. The empty name then makes the
        // version check further down skip setting any text.
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aboutIcon = findViewById(R.id.aboutIcon);
        aboutIcon.setImageResource(R.mipmap.ic_launcher_round);

        aboutAppName = findViewById(R.id.aboutName);
        aboutAppName.setText(R.string.aboutLibraries_description_name);

        aboutSpecialContainer = findViewById(R.id.aboutSpecialContainer);
        aboutSpecial1 = findViewById(R.id.aboutSpecial1);
        aboutSpecial1.setText(R.string.aboutLibraries_description_special1_name);
        aboutSpecial1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto Uri offers only apps that handle mailto. The chooser
                // lets the user pick one each time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto","info@contact.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MyFuelLog2 question");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        aboutSpecial2 = findViewById(R.id.aboutSpecial2);
        aboutSpecial2.setText("Privacy");
        aboutSpecial2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the application context, not from this activity.
                // Android requires FLAG_ACTIVITY_NEW_TASK for that, and EXCLUDE_FROM_RECENTS keeps
                // the new task out of the recents list.
                Intent i = new Intent(MyApplication.getInstance().getAppContext(), ManualActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                i.putExtra("POLICY",true);
                MyApplication.getInstance().getAppContext().startActivity(i);
            }
        });

        aboutSpecial3 = findViewById(R.id.aboutSpecial3);
        aboutSpecial3.setText(R.string.aboutLibraries_description_special2_name);
        aboutSpecial3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto","info@contact.example", null));
                // The subject uses the default locale. For German in Germany it reads "MyFuelLog2
                // translation Deutsch(DE)", and the body names the same display language.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("MyFuelLog2 translation %s(%s)", Locale.getDefault().getDisplayLanguage(),Locale.getDefault().getCountry()));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "I would like to help/ask you for a translation in "+Locale.getDefault().getDisplayLanguage());
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(this);
        String testoPro="";
        // Only a ctrSePro result above 1 adds the suffix. A result of 2 gives " PRO", while 0 or 1
        // leaves it empty.
        if (TabAdapter.getInstance().ctrSePro(variePreferenze)>1)
            testoPro=" PRO";

        aboutVersion = findViewById(R.id.aboutVersion);
        // With name "2.5", a PRO result and code 42, the line is the version label followed by "
        // 2.5 PRO (42)".
        if (!versionName.equals(""))
            aboutVersion.setText(getResources().getString(R.string.version) + " " + versionName
                    +testoPro+ " (" + versionCode + ")");

        aboutDivider = findViewById(R.id.aboutDivider);
        aboutDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_500));

        aboutAppDescription = findViewById(R.id.aboutDescription);
        aboutAppDescription.setText(R.string.aboutLibraries_description_text);

        descrizione = findViewById(R.id.descrizione);
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N). Older
        // devices use the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descrizione.setText(Html.fromHtml(getString(R.string.aboutLibraries_description_libraries), Html.FROM_HTML_MODE_COMPACT));
        } else
            descrizione.setText(Html.fromHtml(getString(R.string.aboutLibraries_description_libraries)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home is the toolbar's up arrow, and it simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
