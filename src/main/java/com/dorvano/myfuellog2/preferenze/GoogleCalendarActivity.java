/*
 * Lets the user link a Google account to the app, pick one writable Google calendar and choose
 * which entry kinds go to it, keeping every choice in the default SharedPreferences. The connect
 * button calls getResultsFromApi, which checks Google Play Services, then a selected account, then
 * the network, in that order. Each unmet check starts a dialog or activity, and the result
 * handlers call getResultsFromApi again. Once all three checks pass, it stores useCalendar as true
 * and runs GetCalendarList off the main thread. That task pages through the Calendar API list and
 * shows a picker that saves the chosen calendar's id and name. Each checkbox writes its own key
 * when changed, and the no-network box first needs WRITE_CALENDAR.
 */
package com.dorvano.myfuellog2.preferenze;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GoogleCalendarActivity extends BaseActivity {

  /**
   * Full read/write calendar scope, passed to the credential in onCreate.
   */
  private static final String[] SCOPES = { CalendarScopes.CALENDAR };
  /**
   * Request codes must stay distinct, because onActivityResult and onRequestPermissionsResult
   * route on them alone.
   */
  static final int REQUEST_ACCOUNT_PICKER = 1000;
  static final int REQUEST_AUTHORIZATION = 1001;
  static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
  static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
  static final int REQUEST_PERMISSION_WRITE_CALENDAR = 1010;
  static final int REQUEST_AUTHORIZATION_CAL1 = 1020;
  /**
   * A cursor built with this projection returns the columns in the order shown, so index 0 is _ID
   * and index 4 is NAME.
   */
  public static final String[] EVENT_PROJECTION = new String[] {
      CalendarContract.Calendars._ID,                           // 0
      CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
      CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
      CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
      CalendarContract.Calendars.NAME     // 4
  };
  private TextView calendarioScelto,mOutputText;
  private Button mCallApiButton, bottoneChoose;
  private CheckBox useRif, useSpe, usePar,noNetwork;
  private SharedPreferences variePreferenze;

  ProgressDialog mProgress;

  /**
   * Its selected account name drives getResultsFromApi: null sends the flow to account selection,
   * and a set name lets it fetch calendars.
   */
  GoogleAccountCredential mCredential;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so the inflated views use it.
    if(MyApplication.getInstance().getNumeroTema() == 1){
      setTheme(R.style.FullscreenThemeDark);
    }
    setContentView(R.layout.activity_connect_calendar);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.per_margine);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
    // Element 0 of the returned array becomes the top margin and element 1 the height of the
    // per_margine layout.
    int[] altezze_fullscreen = MainActivity.aggiustaToolBar(GoogleCalendarActivity.this);
    layoutParams.height = altezze_fullscreen[1];
    layoutParams.topMargin = altezze_fullscreen[0];
    linearLayout.setLayoutParams(layoutParams);

    useRif = (CheckBox) findViewById(R.id.use_fillups);
    useSpe = (CheckBox) findViewById(R.id.use_spese);
    usePar = (CheckBox) findViewById(R.id.use_parcheggi);
    noNetwork = (CheckBox) findViewById(R.id.no_network);
    // The three entry checkboxes stay disabled until a connection is confirmed, either below from
    // saved state or in getResultsFromApi.
    useRif.setEnabled(false);
    useSpe.setEnabled(false);
    usePar.setEnabled(false);

    Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);
    if (myToolBar != null) {
      setSupportActionBar(myToolBar);
      final ActionBar ab = getSupportActionBar();
      if(ab != null) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
      }
      if(ab != null) {
        ab.setTitle(getString(R.string.pref_calendar));
      }
      // This uses getSupportActionBar() directly, not the null-checked ab used above.
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
      myToolBar.setBackgroundColor(ContextCompat.getColor(GoogleCalendarActivity.this,R.color.green_600));
    }
    mCallApiButton = (Button) findViewById(R.id.bottone_connect);
    mCallApiButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The handlers read variePreferenze, which is assigned further down in onCreate; they only
        // run on a click after onCreate returns. A connected state means this click disconnects:
        // the flag and saved account are cleared and the UI goes back to the disconnected look.
        if (variePreferenze.getBoolean("useCalendar", false)) {
          SharedPreferences.Editor editPreference = variePreferenze.edit();
          editPreference.putBoolean("useCalendar", false);
          editPreference.remove("accountName").apply();
          editPreference.apply();
          useRif.setEnabled(false);
          useSpe.setEnabled(false);
          usePar.setEnabled(false);
          mOutputText.setText(getString(R.string.disconnected));
          mCallApiButton.setText(getString(R.string.connect_calendar));
          bottoneChoose.setEnabled(false);
        } else {
          // Clearing the account name forces getResultsFromApi into chooseAccount. The saved
          // account was removed on disconnect, so the picker is shown unless a name was saved
          // meanwhile. getResultsFromApi returns before any dialog or task finishes, so the button
          // is re-enabled almost at once.
          mCallApiButton.setEnabled(false);
          mOutputText.setText("");
          if (mCredential != null)
            mCredential.setSelectedAccountName(null);
          getResultsFromApi();
          mCallApiButton.setEnabled(true);
        }
      }
    });
    bottoneChoose = (Button) findViewById(R.id.bottone_choose);
    bottoneChoose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The helper is given the clicked view before chooseCalendario starts a fresh fetch.
        TabAdapter.getInstance().attendi3secondi(v);
        chooseCalendario();
      }
    });

    //Preferenze
    variePreferenze = PreferenceManager.getDefaultSharedPreferences(this);
    mOutputText = (TextView) findViewById(R.id.output_text);
    calendarioScelto = (TextView) findViewById(R.id.calendario_scelto);
    // These values are restored before the listeners are attached, so restoring them writes
    // nothing back to preferences.
    useRif.setChecked(variePreferenze.getBoolean("useCalendarRif",false));
    useSpe.setChecked(variePreferenze.getBoolean("useCalendarSpe",false));
    usePar.setChecked(variePreferenze.getBoolean("useCalendarPar",false));
    if(variePreferenze.getBoolean("useCalendar",false)){
      mCallApiButton.setText(getString(R.string.disconnect_calendar));
      mOutputText.setText(String.format(Locale.getDefault(),"%s %s",getString(R.string.connected),
          variePreferenze.getString("accountName", "---")));
      useRif.setEnabled(true);
      useSpe.setEnabled(true);
      usePar.setEnabled(true);
      // When connected, a key that was never saved defaults to checked. In the disconnected case
      // above, it defaults to unchecked.
      useRif.setChecked(variePreferenze.getBoolean("useCalendarRif",true));
      useSpe.setChecked(variePreferenze.getBoolean("useCalendarSpe",true));
      usePar.setChecked(variePreferenze.getBoolean("useCalendarPar",true));
      bottoneChoose.setEnabled(true);
      calendarioScelto.setText(variePreferenze.getString("useCalendarName",""));
    }
    useRif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        variePreferenze.edit().putBoolean("useCalendarRif",isChecked).apply();
      }
    });
    useSpe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        variePreferenze.edit().putBoolean("useCalendarSpe",isChecked).apply();
      }
    });
    usePar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        variePreferenze.edit().putBoolean("useCalendarPar",isChecked).apply();
      }
    });
    // The box is restored before its listener is attached, so opening the screen never triggers a
    // permission request.
    noNetwork.setChecked(variePreferenze.getBoolean("useCalendarNoNet",false));
    noNetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box does not store true directly; chiediPermessi stores it only if
        // WRITE_CALENDAR is, or becomes, granted. Unchecking stores false at once.
        if(isChecked){
          chiediPermessi();
        }else {
          variePreferenze.edit().putBoolean("useCalendarNoNet",false).apply();
        }
      }
    });
    mProgress = new ProgressDialog(this);
    mProgress.setMessage("Calling Google Calendar API ...");
    // The credential starts with no selected account. ExponentialBackOff makes the client retry
    // failed token requests with growing delays.
    mCredential = GoogleAccountCredential.usingOAuth2(
        getApplicationContext(), Arrays.asList(SCOPES))
        .setBackOff(new ExponentialBackOff());
  }

  /**
   * Checks for WRITE_CALENDAR permissions
   */
  private void chiediPermessi() {
    // If the permission is already granted, the flag is stored here. Otherwise the outcome arrives
    // in onRequestPermissionsResult under REQUEST_PERMISSION_WRITE_CALENDAR.
    int permissionCheck = ContextCompat.checkSelfPermission(GoogleCalendarActivity.this,
        Manifest.permission.WRITE_CALENDAR);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      variePreferenze.edit().putBoolean("useCalendarNoNet",true).apply();
    } else {
      ActivityCompat.requestPermissions(GoogleCalendarActivity.this,
          new String[]{Manifest.permission.WRITE_CALENDAR}, REQUEST_PERMISSION_WRITE_CALENDAR);
    }
  }

  /**
   * Choose Calendario
   */
  private void chooseCalendario() {
    /*Set ad null l'account*/
    mCredential.setSelectedAccountName(null);
    /*leggi*/
    getResultsFromApi();
  }


  /**
   * Attempt to call the API, after verifying that all the preconditions are
   * satisfied. The preconditions are: Google Play Services installed, an
   * account was selected and the device currently has online access. If any
   * of the preconditions are not satisfied, the app will prompt the user as
   * appropriate.
   */
  private void getResultsFromApi() {
    // The checks run in order, and each failing branch ends this call. The flows they start call
    // back into this method, so it runs again until all pass or the user gives up.
    System.out.println("Get from api");
    if (!isGooglePlayServicesAvailable()) {
      acquireGooglePlayServices();
    } else if(mCredential.getSelectedAccountName() == null){
      chooseAccount();
    } else if (!isDeviceOnline()) {
      mOutputText.setText("No network connection available.");
    } else {
      // Only this branch marks the calendar as connected and enables the entry options, before the
      // list fetch has finished.
      SharedPreferences.Editor editPreference = variePreferenze.edit();
      editPreference.putBoolean("useCalendar",true);
      editPreference.apply();
      useRif.setEnabled(true);
      useSpe.setEnabled(true);
      usePar.setEnabled(true);
      mOutputText.setText(String.format(Locale.getDefault(),"%s %s",getString(R.string.connected),
          mCredential.getSelectedAccountName()));
      mCallApiButton.setText(getString(R.string.disconnect_calendar));
      bottoneChoose.setEnabled(true);
      // The task is built with the current credential, so it uses the account selected at this
      // moment.
      new GetCalendarList(mCredential).execute();
    }
  }

  /**
   * Attempts to set the account used with the API credentials. If an account
   * name was previously saved it will use that one; otherwise an account
   * picker dialog will be shown to the user. Note that the setting the
   * account to use with the credentials object requires the app to have the
   * GET_ACCOUNTS permission; if it is not already present, a dialog asking
   * for it is shown to the user.
   */
  private void chooseAccount() {
    // chiedo Permesso a gets account
    int permissionCheck = ContextCompat.checkSelfPermission(GoogleCalendarActivity.this,
        Manifest.permission.GET_ACCOUNTS);
    // With a saved name, the credential is set and getResultsFromApi is called again. This
    // recursion ends because the account name is now non-null.
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      System.out.println("prima ricchiesta");
      String accountName = variePreferenze.getString("accountName", null);
      if (accountName != null) {
        mOutputText.setText(String.format(Locale.getDefault(),"%s %s",getString(R.string.connected),accountName));
        mCallApiButton.setText(getString(R.string.disconnect_calendar));
        mCredential.setSelectedAccountName(accountName);
        getResultsFromApi();
      } else {
        // Start a dialog from which the user can choose an account
        startActivityForResult(
            mCredential.newChooseAccountIntent(),
            REQUEST_ACCOUNT_PICKER);
      }
    } else {
      // Request the GET_ACCOUNTS permission via a user dialog
      System.out.println("seconda ricchiesta");
      // Display a dialog explaining the request Permission
      chiediSeContacts();
    }
  }

  /**
   * Only the positive button has a callback, so declining closes the dialog and changes nothing.
   * GET_ACCOUNTS is then requested, and the answer comes back under
   * REQUEST_PERMISSION_GET_ACCOUNTS.
   */
  private void chiediSeContacts() {
    new MaterialDialog.Builder(GoogleCalendarActivity.this)
        .content(getResources().getString(R.string.permission_calendar))
        .positiveText(android.R.string.ok)
        .negativeText(android.R.string.no)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            ActivityCompat.requestPermissions(GoogleCalendarActivity.this,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                REQUEST_PERMISSION_GET_ACCOUNTS);
          }
        })
        .show();
  }

  /**
   * Called when an activity launched here (specifically, AccountPicker
   * and authorization) exits, giving you the requestCode you started it with,
   * the resultCode it returned, and any additional data from it.
   * @param requestCode code indicating which activity result is incoming.
   * @param resultCode code indicating the result of the incoming
   *     activity result.
   * @param data Intent (containing result data) returned by incoming
   *     activity result.
   */
  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    System.out.println("on activity result");
    // Codes not listed here are ignored after the superclass call.
    switch(requestCode) {
      case REQUEST_GOOGLE_PLAY_SERVICES:
        if (resultCode != RESULT_OK) {
          mOutputText.setText(
              getString(R.string.no_play_services));
        } else {
          getResultsFromApi();
        }
        break;
      case REQUEST_ACCOUNT_PICKER:
        // A cancelled picker, or one with no extras, leaves the state unchanged. A returned name
        // is saved so later runs of chooseAccount reuse it without showing the picker.
        if (resultCode == RESULT_OK && data != null &&
            data.getExtras() != null) {
          String accountName =
              data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            SharedPreferences.Editor editPreference = variePreferenze.edit();
            editPreference.putString("accountName", accountName);
            editPreference.apply();
            mCredential.setSelectedAccountName(accountName);
            mOutputText.setText(String.format(Locale.getDefault(),"%s %s",getString(R.string.connected),accountName));
            mCallApiButton.setText(getString(R.string.disconnect_calendar));
            getResultsFromApi();
          }
        }
        break;
      case REQUEST_AUTHORIZATION:
        if (resultCode == RESULT_OK) {
          getResultsFromApi();
        }
        break;
      // After consent from GetCalendarList, the account is cleared so chooseAccount reloads the
      // saved name and the list is fetched again.
      case REQUEST_AUTHORIZATION_CAL1:
        if(resultCode == RESULT_OK){
          mCredential.setSelectedAccountName(null);
          getResultsFromApi();
        }
        break;
    }
  }

  /**
   * Respond to requests for permissions at runtime for API 23 and above.
   * @param requestCode The request code passed in
   *     requestPermissions(android.app.Activity, String, int, String[])
   * @param permissions The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions
   *     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    System.out.println("on request permission result");
    switch(requestCode){
      case REQUEST_PERMISSION_WRITE_CALENDAR:
        // Only the first grant result is read, since a single permission was requested.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          variePreferenze.edit().putBoolean("useCalendarNoNet",true).apply();
        } else {
          Toast.makeText(GoogleCalendarActivity.this, getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
          SharedPreferences.Editor editPreference = variePreferenze.edit();
          if(requestCode == REQUEST_PERMISSION_WRITE_CALENDAR){
            noNetwork.setChecked(false);
            return;
          }
          editPreference.putBoolean("useCalendar", false);
          editPreference.apply();
          bottoneChoose.setEnabled(false);
          calendarioScelto.setText("");
          useRif.setChecked(false);
          useSpe.setChecked(false);
          usePar.setChecked(false);
        }
        break;
      // If granted, the account selection resumes where it stopped for the permission.
      case REQUEST_PERMISSION_GET_ACCOUNTS:
        System.out.println("Ecco permision "+grantResults.length);
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          chooseAccount();
        } else {
          Toast.makeText(GoogleCalendarActivity.this, getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
          SharedPreferences.Editor editPreference = variePreferenze.edit();
          if(requestCode == REQUEST_PERMISSION_WRITE_CALENDAR){
            noNetwork.setChecked(false);
            return;
          }
          editPreference.putBoolean("useCalendar", false);
          editPreference.apply();
          bottoneChoose.setEnabled(false);
          calendarioScelto.setText("");
          useRif.setChecked(false);
          useSpe.setChecked(false);
          usePar.setChecked(false);
        }
        break;
    }
  }

  /**
   * Checks whether the device currently has a network connection.
   * @return true if the device has a network connection, false otherwise.
   */
  private boolean isDeviceOnline() {
    ConnectivityManager connMgr =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, which counts as offline.
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }

  /**
   * Check that Google Play services APK is installed and up to date.
   * @return true if Google Play Services is available and up to
   *     date on this device; false otherwise.
   */
  private boolean isGooglePlayServicesAvailable() {
    // Any status other than SUCCESS, such as missing, outdated or disabled, counts as unavailable.
    final int connectionStatusCode =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    return connectionStatusCode == ConnectionResult.SUCCESS;
  }

  /**
   * Attempt to resolve a missing, out-of-date, invalid or disabled Google
   * Play Services installation via a user dialog, if possible.
   */
  private void acquireGooglePlayServices() {
    GoogleApiAvailability apiAvailability =
        GoogleApiAvailability.getInstance();
    final int connectionStatusCode =
        apiAvailability.isGooglePlayServicesAvailable(this);
    // When the error is not user-resolvable, no dialog appears and the output text keeps its
    // previous content.
    if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
    }
  }

  /**
   * Display an error dialog showing that Google Play Services is missing
   * or out of date.
   * @param connectionStatusCode code describing the presence (or lack of)
   *     Google Play Services on this device.
   */
  void showGooglePlayServicesAvailabilityErrorDialog(
      final int connectionStatusCode) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    // After the user acts on the dialog, the outcome reaches onActivityResult under
    // REQUEST_GOOGLE_PLAY_SERVICES.
    Dialog dialog = apiAvailability.getErrorDialog(
        GoogleCalendarActivity.this,
        connectionStatusCode,
        REQUEST_GOOGLE_PLAY_SERVICES);
    dialog.show();
  }

  /**
   * Fetches the account's calendars off the main thread and, on the main thread, offers them in a
   * picker. Its mCredential field shadows the activity's field with the same name.
   */
  private class GetCalendarList extends AsyncTask<Void, Void, ArrayList<CalendarListEntry>> {
    com.google.api.services.calendar.Calendar mService = null;
    /**
     * Set only by the general catch; onPostExecute reads it to choose between showing the error
     * and showing the picker.
     */
    private Exception mLastError = null;
    GoogleAccountCredential mCredential;

    public GetCalendarList(GoogleAccountCredential credential) {
      mCredential = credential;
    }

    @Override
    protected ArrayList<CalendarListEntry> doInBackground(Void... params) {
      // Always returns this list, never null; it may be empty or partial.
      ArrayList<CalendarListEntry> eList = new ArrayList<>(5);
      try {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.calendar.Calendar.Builder(
            transport, jsonFactory, mCredential)
            .setApplicationName("MyFuelLog2")
            .build();
        String pageToken = null;
        // A null page token asks for the first page, and the loop ends when the response has no
        // next-page token. For example, page one holding an owner, a reader and a writer, then
        // page two holding one owner, yields three entries.
        do {
          CalendarList calendarList = mService.calendarList().list().setPageToken(pageToken).execute();
          List<CalendarListEntry> items = calendarList.getItems();
          // only calendars the user can write to
          for (CalendarListEntry calendarListEntry : items) {
            if(calendarListEntry.getAccessRole().equals("owner") || calendarListEntry.getAccessRole().equals("writer")) {
              eList.add(calendarListEntry);
            }
          }
          pageToken = calendarList.getNextPageToken();
        } while (pageToken != null);
      }catch (UserRecoverableAuthIOException e){
        startActivityForResult(e.getIntent(),REQUEST_AUTHORIZATION_CAL1);
      }catch (Exception e){
        mLastError = e;
        e.printStackTrace();
      }
      return eList;
    }
    @Override
    protected void onPostExecute(final ArrayList<CalendarListEntry> calendars) {
      if (mLastError != null) {
        mOutputText.setText("The following error occurred:\n" + mLastError.getMessage());
        return;
      }
      // A failed fetch shows its error. An empty result, from no writable calendars, leaves the
      // old selection and the label untouched.
      if (calendars != null && calendars.size() > 0) {
        ArrayList<String> names = new ArrayList<>();
        for (CalendarListEntry itemList : calendars) {
          if(!itemList.isDeleted() && !itemList.isHidden()) {
            names.add(itemList.getSummary());
          }
        }
        String[] toReturn = names.toArray(new String[names.size()]);
        // The previous choice is cleared before the picker appears, so dismissing it leaves no
        // calendar selected.
        variePreferenze.edit().remove("useCalendarId").apply();
        variePreferenze.edit().remove("useCalendarName").apply();
        calendarioScelto.setText("");
        try {
          new MaterialDialog.Builder(GoogleCalendarActivity.this)
              .title(getString(R.string.pref_calendar_choose))
              .items(toReturn)
              .icon(ContextCompat.getDrawable(GoogleCalendarActivity.this,R.drawable.ic_event_blue_800_36dp))
              .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                  // The tapped position indexes the calendars list to save that entry's id and
                  // summary. The label is then refreshed from the stored name.
                  variePreferenze.edit().putString("useCalendarId",calendars.get(which).getId()).apply();
                  variePreferenze.edit().putString("useCalendarName",calendars.get(which).getSummary()).apply();
                  calendarioScelto.setText(variePreferenze.getString("useCalendarName",""));
                }
              })
              .show();
        }catch (Exception e){e.printStackTrace();}
      }
    }
  }






  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
