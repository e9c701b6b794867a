/*
 * Onboarding slide offering either an import of another fuel-log app's data or a Google Drive
 * connection, after which it moves past itself. onCreateView picks the layout from isVecchioUtente
 * and the app code in lola. With those helpers returning false and 0, the Drive layout is the one
 * built. Yes on the Drive layout calls signIn, which either reuses an account that is already
 * signed in or launches the Google sign-in activity, whose result comes back through
 * onActivityResult. Both paths meet in onDriveClientReady, which records the connection and skips
 * the slide after two seconds. No on either layout stores sceltoImport 2, while a finished import
 * or Drive setup stores 1.
 */
package com.dorvano.myfuellog2.slides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.preferenze.ImportOthersApp;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.util.DriveServiceHelper;
import com.dorvano.myfuellog2.util.ImportOldMyFuelLog;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SlideImportOld extends Fragment implements ISlideBackgroundColorHolder {
    private String pathFuelio = "Fuelio/backup-local";
    private String pathAcar = "zonewalker-acar";
    private String pathMyCars = "MyCar";
    private Button buttonYes, buttonNo;
    private LinearLayout layoutContainer;
    private TextView scrittaWait;
    private Handler handler;
    /**
     * App code: 1 Fuelio, 2 aCar, 3 My Cars, 0 none. It picks both the label text and the importer
     * in OkPerImport.
     */
    private int lola = 0;
    private long piuNuovo = 0;
    private String daImportare;
    private MyIntro myIntro;
    private File fileOtherApp;
    private ArrayList<File> fileFuelio;
    /**
     * Request code matched in onActivityResult to recognise the sign-in result.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 8705;
    /**
     * Set in onAttach and used for strings, preferences and the old-data importer.
     */
    private Context context;
    private SharedPreferences variePreferenze;

    private GoogleSignInClient mGoogleSignInClient;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Loaded here rather than in onCreate, from the context saved in onAttach.
        // onDriveClientReady writes through this field, so Drive callbacks rely on this step
        // having run.
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created during onCreateView on the main thread, so the delayed skip posted in
        // onDriveClientReady also runs on the main thread.
        handler = new Handler();

        lola = 0;
        // isAltroUtente returns 0, so lola stays 0 and only isVecchioUtente could select the
        // import layout.
        lola = isAltroUtente();
        System.out.println("Altro utente? " + lola);
        View view;
        String testoImportazione;
        if (isVecchioUtente() || lola != 0) {
            view = inflater.inflate(R.layout.slide_import_old, container, false);
            layoutContainer = view.findViewById(R.id.main);
            scrittaWait = view.findViewById(R.id.scrittaWait);
            buttonYes = view.findViewById(R.id.buttonYes);
            buttonYes.setEnabled(true);
            buttonNo = view.findViewById(R.id.buttonNo);
            buttonNo.setEnabled(true);

            ImageView immagine = view.findViewById(R.id.immagine_import);
            TextView testo = view.findViewById(R.id.testo_import);
            String altroUtente = "myFuelLog";
            if (isVecchioUtente()) {
                immagine.setImageResource(R.drawable.myfuellog1);
                altroUtente = "myFuelLog";
            } else {
                immagine.setImageResource(R.drawable.slide_import);
                if (lola == 1)
                    altroUtente = "Fuelio";
                else if (lola == 2)
                    altroUtente = "aCar";
                else if (lola == 3)
                    altroUtente = "My Cars";
                else
                    altroUtente = "myFuelLog";
            }
            // The format string receives the app name. For example, lola 2 gives "aCar".
            testo.setText(String.format(Locale.getDefault(), context.getString(R.string.import_old_data), altroUtente));

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonYes.setEnabled(false);
                    // Disabling Yes first stops a second task from starting. The Uri is read only
                    // by the old myFuelLog import path.
                    new OkPerImport(myIntro).execute(Uri.fromFile(new File("")));
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(myIntro);
                    SharedPreferences.Editor editor = pref.edit();
                    // sceltoImport 2 marks that the import was declined, as opposed to 1, which is
                    // written after an import or a Drive connection.
                    editor.putInt("sceltoImport", 2)
                            .apply();

                    if (myIntro != null)
                        myIntro.skippaSlide();
                }
            });
        } else {
            view = inflater.inflate(R.layout.slide_connect_drive, container, false);
            layoutContainer = view.findViewById(R.id.main);
            scrittaWait = view.findViewById(R.id.scrittaWait);
            buttonYes = view.findViewById(R.id.buttonYes);
            buttonYes.setEnabled(true);
            buttonNo = view.findViewById(R.id.buttonNo);
            buttonNo.setEnabled(true);
            buttonNo.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_300));
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding both buttons and showing the wait text leaves only one sign-in flow
                    // running from this slide.
                    buttonYes.setEnabled(false);
                    connettitiADrive();
                    scrittaWait.setVisibility(View.VISIBLE);
                    buttonNo.setVisibility(View.GONE);
                    buttonYes.setVisibility(View.GONE);
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(myIntro);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("sceltoImport", 2)
                            .apply();

                    if (myIntro != null)
                        myIntro.skippaSlide();
                }
            });


        }
        return view;
    }

    public void connettitiADrive() {
        signIn();
    }

    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return ContextCompat.getColor(context, R.color.teal_700);
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Set the background color of the view within your slide to which the transition should be applied.
        if (layoutContainer != null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Always resets piuNuovo and returns 0, meaning no other app was detected.
     */
    private int isAltroUtente() {
        piuNuovo = 0;
        return 0;
    }

    /**
     * Always false, so the old myFuelLog import branch is never chosen.
     */
    private boolean isVecchioUtente() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is taken from getActivity rather than from the context argument. A host that is
        // not a MyIntro throws ClassCastException.
        if (getActivity() != null)
            myIntro = (MyIntro) getActivity();

        this.context = context;
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
        System.out.println("On acty result " + i + " result " + i1);
        // Only the sign-in request is handled. A result other than RESULT_OK skips the slide
        // without writing connectDrive or sceltoImport.
        switch (i) {
            case REQUEST_CODE_SIGN_IN:
                if (i1 != Activity.RESULT_OK) {
                    Log.e("Intro", "1 Sign-in failed.");
                    myIntro.skippaSlide();
                    return;
                }

                // On success the account is read back through getLastSignedInAccount, not from the
                // result intent. If it is null, nothing further happens and the wait text stays on
                // screen.
                final GoogleSignInAccount gsAkkaunt = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (gsAkkaunt != null) {
                    System.out.println("okokokokok1111 signin account = " + gsAkkaunt + " " + gsAkkaunt.getDisplayName() + " " + gsAkkaunt.getAccount());
                    DriveServiceHelper driveServiceHelper = new DriveServiceHelper(
                            DriveServiceHelper.getGoogleDriveService(MyApplication.getInstance().getAppContext(), gsAkkaunt, "MyFuelLog2"));
                    onDriveClientReady();

                }
                break;
            default:
                break;
        }
    }

    /**
     * Order: save the connectDrive flag, give DBAdapter the intro activity, start the save
     * listing, and then, 2000 ms later on the handler, store sceltoImport 1 and skip the slide.
     */
    protected void onDriveClientReady() {
        variePreferenze.edit().putBoolean("connectDrive", true).apply();
        DBAdapter.getInstance().setActivity(myIntro);
        dopoConnectDrive();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = variePreferenze.edit();
                editor.putInt("sceltoImport", 1)
                        .apply();
                if (myIntro != null) {
                    myIntro.skippaSlide();
                } else {
                    System.out.println("Attenzione m1 null");
                }
            }
        }, 2000);
    }

    protected void signIn() {
        // Requests the email address plus the DRIVE_FILE and DRIVE_APPFOLDER scopes.
        GoogleSignInOptions gsSigninOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(Scopes.DRIVE_FILE))
                .requestScopes(new Scope(Scopes.DRIVE_APPFOLDER))
                .build();

        GoogleSignInClient mygoogleSignInClient = GoogleSignIn.getClient(getActivity(), gsSigninOption);

        final GoogleSignInAccount gsAkkaunt = GoogleSignIn.getLastSignedInAccount(getActivity());
        // An existing account is reused only when it carries an Account object. Otherwise the
        // sign-in activity is started from this fragment, so its result reaches this fragment's
        // onActivityResult.
        if (gsAkkaunt != null) {
            if (gsAkkaunt.getAccount() != null) {
                //ho già fatto il log-in con drive
                DriveServiceHelper driveServiceHelper = new DriveServiceHelper(
                        DriveServiceHelper.getGoogleDriveService(MyApplication.getInstance().getApplicationContext(), gsAkkaunt, "MyFuelLog2"));
                onDriveClientReady();
                return;
            }
        }
        startActivityForResult(mygoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Runs just after the connectDrive flag is saved: it passes the Yes button to
     * TabAdapter.attendi3secondi and asks a new DriveServiceHelper for its list of saves.
     */
    private void dopoConnectDrive() {
        TabAdapter.getInstance().attendi3secondi(buttonYes);
        DriveServiceHelper driveServiceHelper = new DriveServiceHelper();
        driveServiceHelper.listaSave(true);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs the
     * chosen importer off the main thread. Completion stores sceltoImport 1 and skips the slide.
     */
    private class OkPerImport extends AsyncTask<Uri, Void, Void> {
        Activity mContext;

        OkPerImport(Activity context) {
            mContext = context;
        }

        protected Void doInBackground(Uri... uri) {
            Uri daDove = uri[0];
            // The importer is chosen the same way as the label. Old myFuelLog data is read from
            // daDove. Otherwise Fuelio reads every file in fileFuelio, while aCar and My Cars read
            // the single fileOtherApp. With lola 0 nothing is imported, but onPostExecute still
            // records completion.
            if (isVecchioUtente()) {
                ImportOldMyFuelLog imo = new ImportOldMyFuelLog(context, TabAdapter.getInstance());
                imo.importaDB(daDove, 0);
            } else {
                if (lola == 1) {
                    ImportOthersApp iof = new ImportOthersApp();
                    for (File ffi : fileFuelio)
                        iof.leggiFileFuelio(ffi, true);
                } else if (lola == 2) {
                    ImportOthersApp iof = new ImportOthersApp();
                    iof.leggiFileAcar(fileOtherApp, true);
                } else if (lola == 3) {
                    ImportOthersApp iof = new ImportOthersApp();
                    iof.leggiFileMyCar(fileOtherApp, true);
                }
            }
            return null;
        }

        /**
         * Hides the buttons before the background work starts, so the user cannot choose again
         * while the import runs.
         */
        protected void onPreExecute() {
            scrittaWait.setVisibility(View.VISIBLE);
            buttonNo.setVisibility(View.GONE);
            buttonYes.setVisibility(View.GONE);
            super.onPreExecute();
        }

        protected void onPostExecute(Void s) {
            System.out.println("Ecco finito import");
            super.onPostExecute(s);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sceltoImport", 1)
                    .apply();

            if (myIntro != null)
                myIntro.skippaSlide();
        }
    }

}
