/*
 * Screen that connects a Google account to Drive, stores the auto-save options and starts manual
 * backup and restore of data, photos and tracks. All state lives in the default SharedPreferences:
 * the "connectDrive" flag decides at creation whether the controls are enabled and whether a
 * sign-in is attempted at once. signIn either reuses the last signed-in account or launches the
 * sign-in intent, whose result returns through onActivityResult; both paths build a
 * DriveServiceHelper and end in onDriveClientReady, which sets the flag and enables the controls.
 * revokeAccess disconnects through togliGoogleDrive and, when requiredCambio is set, signs in
 * again. Drive results come back as local broadcasts handled by receiver, which closes the wait
 * dialog and posts UI work to mainHandler.
 */
package com.dorvano.myfuellog2.preferenze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.GoogleDriveFileHolder;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.DriveServiceHelper;
import com.dorvano.myfuellog2.util.ListSavesAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDriveActivity extends BaseActivity {
	/**
	 * Request code that signIn passes to startActivityForResult and that onActivityResult matches;
	 * if the two differ, the sign-in result falls through the switch and nothing is enabled.
	 */
	protected static final int REQUEST_CODE_SIGN_IN = 8705;
	private SharedPreferences sp;
	/**
	 * Handler on the main looper; every UI action started from the broadcast receiver (toasts, the
	 * backup chooser, revokeAccess) is posted through it.
	 */
	private Handler mainHandler;
	private Button bottoneSaveDrive;
	private Button bottoneBackupFoto;
	private Button bottoneBackupTracks;
	private Button bottoneDownloadFoto;
	private Button bottoneDownloadTracks;
	private Button bottoneConnect;
	private Button bottoneDownloadDrive;
	private CheckBox autoSave;
	private CheckBox autoSaveTime;
	private CheckBox autoSaveDatas;
	private CheckBox autoSavePhotos;
	private CheckBox autoSaveTracks;
	private EditText autoSaveHour;
	/**
	 * Progress dialog shown while a Drive listing or restore runs. It is cancelable, and the
	 * receiver dismisses it on any broadcast it gets, whatever its type.
	 */
	private MaterialDialog matWait;
	private GoogleSignInClient googleSignInClient;
	/**
	 * Set when the user presses the connect button or when a RICONNETTITI_A_DRIVE broadcast
	 * arrives. It makes revokeAccess sign in again afterwards, and makes onDriveClientReady clear
	 * the sync keys and reset it to false.
	 */
	private boolean requiredCambio = false;

	/**
	 * Request code that onRequestPermissionsResult checks for the storage-permission answer.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before setContentView so the layout is inflated with it;
		// theme number 1 selects the dark style.
		if (MyApplication.getInstance().getNumeroTema() == 1)
			setTheme(R.style.FullscreenThemeDark);

		setContentView(R.layout.activity_connect_drive);

		mainHandler = new Handler(getMainLooper());

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (null != toolbar) {
			setSupportActionBar(toolbar);
			ActionBar ab = getSupportActionBar();
			if(null != ab){
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(true);
			}
			if(null != ab)
				ab.setTitle(getString(R.string.backup_cloud));

			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));
		}

		//serve per creare un po' di spazio ed evitare che gli elementi della activity partano dall'alto
		LinearLayout l = findViewById(R.id.per_margine);
		// aggiustaToolBar returns two sizes: index 1 becomes the spacer's height and index 0 its
		// top margin.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)l.getLayoutParams();
		int[] altezze = MainActivity.aggiustaToolBar(this);
		lp.height = altezze[1];
		lp.topMargin = altezze[0];
		l.setLayoutParams(lp);
		
		
		// Reads the same file that PreferenceManager uses as its default, package name plus
		// "_preferences" in private mode, so keys written here are seen elsewhere in the app.
		sp = getDefaultSharedPreferences(this);

		bottoneDownloadDrive = findViewById(R.id.bottone_download_drive);
		bottoneSaveDrive = findViewById(R.id.bottone_save_drive);
		bottoneBackupFoto = findViewById(R.id.bottone_backup_foto);
		bottoneBackupTracks = findViewById(R.id.bottone_backup_tracks);
		bottoneDownloadFoto = findViewById(R.id.bottone_download_foto);
		bottoneDownloadTracks = findViewById(R.id.bottone_download_tracks);
		autoSave = findViewById(R.id.auto_save);
		autoSaveTime = findViewById(R.id.auto_save_time);
		autoSaveDatas = findViewById(R.id.auto_save_data);
		autoSavePhotos = findViewById(R.id.auto_save_photos);
		autoSaveTracks = findViewById(R.id.auto_save_tracks);
		autoSaveHour = findViewById(R.id.auto_save_hour);
		
		bottoneConnect = findViewById(R.id.bottone_connect);
		
		// Already connected: enable the controls and load the stored options, then sign in again.
		// The checkboxes and the hour text are set before their listeners are attached further
		// down, so loading does not write anything back or cascade from the time box to the three
		// sub-boxes.
		if(sp.getBoolean("connectDrive", false)){
			bottoneConnect.setText(getApplicationContext().getString(R.string.change_user));
			bottoneDownloadDrive.setEnabled(true);
			bottoneDownloadDrive.setAlpha(1);
			bottoneSaveDrive.setEnabled(true);
			bottoneSaveDrive.setAlpha(1);
			bottoneBackupFoto.setEnabled(true);
			bottoneBackupFoto.setAlpha(1);
			bottoneBackupTracks.setEnabled(true);
			bottoneBackupTracks.setAlpha(1);
			bottoneDownloadFoto.setEnabled(true);
			bottoneDownloadFoto.setAlpha(1);
			bottoneDownloadTracks.setEnabled(true);
			bottoneDownloadTracks.setAlpha(1);
			
			
			autoSave.setChecked(sp.getBoolean("drive_save_auto", false));
			autoSaveTime.setChecked(sp.getBoolean("pref_auto_save_drive_time", false));
			autoSaveDatas.setChecked(sp.getBoolean("pref_auto_save_drive_datas", false));
			autoSavePhotos.setChecked(sp.getBoolean("pref_auto_save_drive_photos", false));
			autoSaveTracks.setChecked(sp.getBoolean("pref_auto_save_drive_tracks", false));
			// With no stored value the hour field shows 1, the same default the TextWatcher uses
			// for out-of-range input.
			autoSaveHour.setText(""+sp.getInt("pref_auto_save_drive_hours", 1));
			
			autoSaveTime.setEnabled(true);
			autoSaveDatas.setEnabled(true);
			autoSavePhotos.setEnabled(true);
			autoSaveTracks.setEnabled(true);
			autoSaveHour.setEnabled(true);

			connettitiADrive();
		}else{
			bottoneDownloadDrive.setEnabled(false);
			bottoneDownloadDrive.setAlpha(0.5f);
			bottoneSaveDrive.setEnabled(false);
			bottoneSaveDrive.setAlpha(0.5f);
			bottoneBackupFoto.setEnabled(false);
			bottoneBackupFoto.setAlpha(0.5f);
			bottoneBackupTracks.setEnabled(false);
			bottoneBackupTracks.setAlpha(0.5f);
			bottoneDownloadFoto.setEnabled(false);
			bottoneDownloadFoto.setAlpha(0.5f);
			bottoneDownloadTracks.setEnabled(false);
			bottoneDownloadTracks.setAlpha(0.5f);
			autoSaveTime.setEnabled(false);
			autoSaveDatas.setEnabled(false);
			autoSavePhotos.setEnabled(false);
			autoSaveTracks.setEnabled(false);
			autoSaveHour.setEnabled(false);

			autoSave.setVisibility(View.GONE);
		}
		
		
		// In both branches requiredCambio is set, so the sign-in that follows clears the old sync
		// keys. When connected, revokeAccess first disconnects and then calls riConnettitiADrive
		// itself; when not connected, sign-in starts directly.
		bottoneConnect.setOnClickListener(v -> {
			requiredCambio = true;
			if(sp.getBoolean("connectDrive", false)){
				//se era già premuto il tasto sopra facciamo scollegare
				revokeAccess();
			}else{
				riConnettitiADrive();
			}	    		
		});
		bottoneSaveDrive.setOnClickListener(view -> {
			TabAdapter.getInstance().attendi3secondi(bottoneSaveDrive);
			chiedePermessi();
			// Copies every vehicle returned by getAllMezzi(false, true) into a new list and hands
			// it to DBAdapter together with the "share" tag.
			ArrayList<DbMezzo> tabellaMezzi = new ArrayList<>();
			tabellaMezzi.addAll(new SqlMezzo().getAllMezzi(false, true));

			DBAdapter.getInstance().salvaInDrive("share",
					tabellaMezzi, false);
		});
		bottoneBackupFoto.setOnClickListener(view -> {
			chiedePermessi();
			DriveServiceHelper p = new DriveServiceHelper();
			p.salvaFotoSuDrive();
		});
		bottoneBackupTracks.setOnClickListener(view -> {
			chiedePermessi();
			DriveServiceHelper p = new DriveServiceHelper();
			p.salvaTracksSuDrive();
		});
		bottoneDownloadFoto.setOnClickListener(view -> {
			chiedePermessi();
			DriveServiceHelper p = new DriveServiceHelper();
			// The photo download passes 2 and the track download below passes 3 to the same
			// ricaricaTuttiDati entry point.
			p.ricaricaTuttiDati(2);
		});
		bottoneDownloadTracks.setOnClickListener(view -> {
			chiedePermessi();
			DriveServiceHelper p = new DriveServiceHelper();
			p.ricaricaTuttiDati(3);
		});
		bottoneDownloadDrive.setOnClickListener(view -> {
			TabAdapter.getInstance().attendi3secondi(bottoneDownloadDrive);
			// Any previous wait dialog is closed before a new one replaces it, because matWait
			// holds only one reference and the receiver can dismiss only that one.
			if(matWait!=null && matWait.isShowing())
    			matWait.dismiss();
    		matWait = new MaterialDialog.Builder(ConnectDriveActivity.this)
    		.content(R.string.please_wait)
    		.progress(true, 0)
    		.cancelable(true)
    		.show();
			DriveServiceHelper p = new DriveServiceHelper();
			p.listaSave(false);
		});
		
		// Every time the screen is created, useDrive is turned off and both sync keys are removed,
		// whether or not an account is connected.
		sp.edit().putBoolean("useDrive", false).apply();
		sp.edit().remove(".sync").apply();
		sp.edit().remove("syncFinoA").apply();
		
		// Mirrors the master auto-save box into drive_save_auto; the two branches differ only in
		// the stored value.
		autoSave.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked){
				sp.edit().putBoolean("drive_save_auto", true).apply();
			}else{
				sp.edit().putBoolean("drive_save_auto", false).apply();
			}

		});
		// The time box drives the three sub-boxes. Calling setChecked on them fires their own
		// listeners, so unchecking it writes false to the datas, photos and tracks keys as well as
		// to its own. setChecked fires a listener only when the state actually changes.
		autoSaveTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked){
				sp.edit().putBoolean("pref_auto_save_drive_time", true).apply();

				autoSaveDatas.setChecked(true);
				autoSavePhotos.setChecked(true);
				autoSaveTracks.setChecked(true);
			}else{
				sp.edit().putBoolean("pref_auto_save_drive_time", false).apply();

				autoSaveDatas.setChecked(false);
				autoSavePhotos.setChecked(false);
				autoSaveTracks.setChecked(false);
			}

		});

		// The three sub-box listeners only mirror their state into their own keys.
		autoSaveDatas.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				sp.edit().putBoolean("pref_auto_save_drive_datas", true).apply();
			} else {
				sp.edit().putBoolean("pref_auto_save_drive_datas", false).apply();
			}
		});
		autoSavePhotos.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				sp.edit().putBoolean("pref_auto_save_drive_photos", true).apply();
			} else {
				sp.edit().putBoolean("pref_auto_save_drive_photos", false).apply();
			}
		});
		autoSaveTracks.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				sp.edit().putBoolean("pref_auto_save_drive_tracks", true).apply();
			} else {
				sp.edit().putBoolean("pref_auto_save_drive_tracks", false).apply();
			}
		});
		
		//$$Auto_Save ore
		autoSaveHour.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				// Stores whatever the field holds after each edit. Text that does not parse,
				// including an empty field, leaves num at 0, which is in range and gets stored.
				// Only values outside 0 to 23 are replaced by 1. For example "7" stores 7, ""
				// stores 0 and "25" stores 1.
				boolean triggerErrore = false;
				String stringa = s.toString();
				int num = 0;
				try{
					num = Integer.parseInt(stringa);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				if(num<0 || num>23)
					triggerErrore = true;
				if(triggerErrore){
					num = 1;
				}
				sp.edit().putInt("pref_auto_save_drive_hours", num).apply();
			}
		});
		
		// The receiver listens on the local action and is removed in onDestroy. The
		// CAMBIA_JOBSCHEDULER_SAVE broadcast this class sends on exit uses the same action, so it
		// also reaches this receiver. That type matches no branch there and only dismisses
		// matWait.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
	}

	@Override
	public void onBackPressed() {
		//facciamo originare un broadcast per aggiornare il job scheduler
		Intent intent = new Intent();
		intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
		intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "CAMBIA_JOBSCHEDULER_SAVE");
		LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

		super.onBackPressed();
	}

	/**
	 * Gets the default {@link SharedPreferences} for the preferences defined in the given
	 * activity. Uses the default shared preferences name, in private mode.
	 *
	 * @param context The context used to locate the preferences.
	 * @return The default shared preferences.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(getDefaultSharedPreferencesName(context),
				getDefaultSharedPreferencesMode());
	}

	private static String getDefaultSharedPreferencesName(Context context) {
		// Package name plus "_preferences", the name PreferenceManager uses for its default file.
		return context.getPackageName() + "_preferences";
	}

	private static int getDefaultSharedPreferencesMode() {
		return MODE_PRIVATE;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(receiver!=null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
	}


	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast closes the wait dialog first, before its type is checked.
			if(matWait!=null && matWait.isShowing())
				matWait.dismiss();

			String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
			if(tipo.equals("MANCA_FLUSSI_SAVE")){
				Runnable runnable = new Runnable() { 
					@Override 
					public void run() {
						System.out.println("Manca flussi di save");
						Toast.makeText(context, context.getString(R.string.no_file_drive), 
								Toast.LENGTH_SHORT).show();
					}
				};

				mainHandler.post(runnable);
			}			
			// Forces the same revoke-then-sign-in sequence as pressing the change-user button, run
			// on the main thread through mainHandler.
			if(tipo.equals("RICONNETTITI_A_DRIVE")){
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						requiredCambio = true;
						revokeAccess();
					}
				};

				mainHandler.post(runnable);
			}
			if(tipo.equals("LISTA_SALVATAGGI")){
				// The formatters are built once per broadcast, outside the runnable. File names
				// are tried first against the underscore-and-dash pattern and then against the
				// space-and-colon pattern.
				ArrayList<GoogleDriveFileHolder> iSalvataggi = intent.getParcelableArrayListExtra("TABELLA_SAVES");

				SimpleDateFormat sdfFileAlt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
				SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if(iSalvataggi.size() == 0){
							System.out.println("Manca flussi di save");
							Toast.makeText(context, context.getString(R.string.no_file_drive),
									Toast.LENGTH_SHORT).show();
						}else{
							String[] iSalvataggiEXAN = new String[iSalvataggi.size()];
							ArrayList<Pair<String, String>> iSalvataggiEXAN_listaTarghe = new ArrayList<>();
							int contSEx = 0;
							for(GoogleDriveFileHolder rigaFD : iSalvataggi){
								ArrayList<String> mezzi = new ArrayList<>();
								// Each property value is expected to be a JSON object with "name"
								// and "plate". A value that fails to parse is skipped. An empty
								// plate leaves only the name, otherwise the label is, for example,
								// "Panda (AB123CD)".
								if(rigaFD.getProperties()!=null && !rigaFD.getProperties().equals("")) {
									for (Map.Entry<String, String> entry : rigaFD.getProperties().entrySet()) {
										String value = entry.getValue();
										try {
											JSONObject obj = new JSONObject(value);
											String name = obj.getString("name");
											String plate = obj.getString("plate");
											String mezzo;
											if(plate.equals("")){
												mezzo = name;
											}else{
												mezzo = name+" ("+plate+")";
											}											
											mezzi.add(mezzo);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								// After reversing, labels are appended one per line. The check
								// comes after each append, so once the sixth label is added "..."
								// follows and the loop stops; six or more vehicles therefore
								// always end with "...".
								Collections.reverse(mezzi);
								//Nel caso di troppi mezzi faccio vedere un sottogruppo
								int conta = 0;
								String targa1 = "";
								for(String s : mezzi){
									targa1 += "\n\t"+s;
									conta++;
									if(conta>5){
										targa1 += "\n\t...";
										break;
									}
								}

        						String saveName = rigaFD.getName();
        						// Only names containing "-save.myfl" are reformatted. The suffix
        						// is stripped and the rest is parsed as a timestamp, then shown in
        						// the medium locale date-time format. If neither pattern parses,
        						// the stripped name is shown as it is.
        						if(rigaFD.getName().contains("-save.myfl")){
									saveName = rigaFD.getName().replace("-save.myfl", "");
									Date date;
									try {
										date = sdfFileAlt.parse(saveName);
										saveName = dateFormat.format(date);
									} catch (ParseException e) {

										try {
											date = sdfFile.parse(saveName);
											saveName = dateFormat.format(date);
										} catch (ParseException ex) {
											ex.printStackTrace();
										}
									}
								}

        						iSalvataggiEXAN[contSEx] = saveName+" "+targa1;
        						iSalvataggiEXAN_listaTarghe.add(new Pair<>(rigaFD.getName(), targa1));
        						contSEx++;
        					}						
        					
        					// The chooser's list uses the android.R.id.list view from the custom
        					// layout. ListSavesAdapter gets iSalvataggi directly, so a clicked
        					// position indexes that same list.
        					final MaterialDialog materialEX = new MaterialDialog.Builder(ConnectDriveActivity.this).customView(R.layout.alert_scegli_backup, false).show();

        					ListView listView = (ListView) materialEX.getCustomView().findViewById(android.R.id.list);

							ListSavesAdapter lA = new ListSavesAdapter(ConnectDriveActivity.this, iSalvataggi);

	    					listView.setAdapter(lA);

	    					// A click swaps in a fresh wait dialog, asks DriveServiceHelper to
	    					// restore the chosen file by its Drive id, and closes the chooser.
	    					listView.setOnItemClickListener((parent, view, position, id) -> {
								if(matWait!=null && matWait.isShowing())
									matWait.dismiss();
								System.out.println("okokoko in matwait");
								matWait = new MaterialDialog.Builder(ConnectDriveActivity.this)
										.content(R.string.please_wait)
										.progress(true, 0)
										.cancelable(true)
										.show();

								DriveServiceHelper p = new DriveServiceHelper();
								System.out.println("Richiama restore da "+iSalvataggi.get(position).getName());
								p.ripristinaZip(iSalvataggi.get(position).getId(), true);
								materialEX.dismiss();
    						});
						}						
					}
				};

				mainHandler.post(runnable);
			}		
			
		}
	};

	/**
	 * Called from onCreate when the flag is already set; it does nothing more than start signIn.
	 */
	public void connettitiADrive(){
		signIn();
	}


	/**
	 * Called by the connect button and after revokeAccess; apart from the log line it matches
	 * connettitiADrive.
	 */
	public void riConnettitiADrive(){
		System.out.println("Sign in");
		signIn();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				// A cancelled or failed sign-in clears the connection flag and greys out the
				// controls.
				if (resultCode != RESULT_OK) {
					// Sign-in may fail or be cancelled by the user.
					Log.e("ConnectDriveActivity", "1 Sign-in failed.");
					togliGoogleDrive();
					return;
				}

				// The account is read from GoogleSignIn's cache, not from resultData. If it is
				// null, nothing is enabled and the flag keeps its previous value.
				GoogleSignInAccount gSA = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                if (null != gSA) {
					System.out.println("okokokokok1111 signin account = "+gSA+" "+gSA.getDisplayName()+" "+gSA.getAccount());

					// The DriveServiceHelper encapsulates all REST API and SAF functionality.
					// Its instantiation is required before handling any onClick actions.
					new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(getApplicationContext(),
							gSA, "MyFuelLog2"));
					onDriveClientReady();
					System.out.println("Ecco il signin start");
                }
                break;
        }
    }


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		// An empty result array or a denial shows a dialog. If that string lookup throws
		// NotFoundException, a toast is tried instead, and any failure there is only printed.
		if (requestCode == REQUEST_WRITE_STORAGE) {
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				try {
					new MaterialDialog.Builder(this)
							.content(MyApplication.getInstance().getAppContext().getResources().getString(R.string.no_write_permission))
							.positiveText(android.R.string.ok)
							.show();
				} catch (Resources.NotFoundException e) {
					try {
						Toast.makeText(this, getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Like onBackPressed, this sends the job-scheduler broadcast before exiting.
			case android.R.id.home:
				Intent intent = new Intent();
				intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
				intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "CAMBIA_JOBSCHEDULER_SAVE");
				LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
				// Calls finish directly instead of onBackPressed, which is why the broadcast is
				// built again here.
				finish();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests email plus the two Drive scopes below. When a cached account with a non-null
	 * Account exists, the sign-in screen is skipped and onDriveClientReady runs at once; otherwise
	 * the result comes back through onActivityResult.
	 */
	protected void signIn() {

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						//file permette accesso in lettura scrittura 
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						//appdata scrittura e lettura
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
						.build();


		// The client is built before the cache check but is used only when the sign-in intent is
		// launched.
		GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);

		GoogleSignInAccount gSA = GoogleSignIn.getLastSignedInAccount(ConnectDriveActivity.this);
		if (gSA != null && gSA.getAccount() != null) {
			// account già collegato: niente schermata di login
			new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(getApplicationContext(),
					gSA, "MyFuelLog2"));
			onDriveClientReady();
			return;
		}
        startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

	/**
	 * Builds a client with the same options as signIn and keeps it in googleSignInClient. The
	 * success and failure listeners run the same steps, so the local connection is cleared, and
	 * sign-in repeated when requiredCambio is set, even if revoking fails.
	 */
	private void revokeAccess() {
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						//file permette accesso in lettura scrittura 
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						//appdata scrittura e lettura
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
						.build();

		googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

		googleSignInClient.revokeAccess()
				.addOnSuccessListener(this, task -> {
					togliGoogleDrive();
					if(requiredCambio) {
						riConnettitiADrive();
					}
				}).addOnFailureListener(e -> {
					togliGoogleDrive();
					if(requiredCambio) {
						riConnettitiADrive();
					}
				});
	}

	/**
	 * Called after the user has signed in and the Drive associated with the Google account
	 * is ready for use.
	 */
	protected void onDriveClientReady() {
		// Stores connectDrive first. When an account change was requested, one editor clears
		// useDrive, the sync keys and the two saved folder ids, and requiredCambio is reset so
		// later calls keep those keys.
		SharedPreferences prefs = getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("connectDrive", true).apply();
		if(requiredCambio){
			requiredCambio = false;
			SharedPreferences.Editor ed = prefs.edit();
			//ora disattiviamo il salvataggio su Drive e ciò che era attivo lo dificiamo
			ed.putBoolean("useDrive", false);
			ed.remove(".sync");
			ed.remove("syncFinoA");
			ed.remove("idDirSave");
			ed.remove("idDirSync");
			ed.apply();
		}



		bottoneConnect.setText(getApplicationContext().getString(R.string.change_user));
		bottoneDownloadDrive.setEnabled(true);
		bottoneDownloadDrive.setAlpha(1);
		bottoneSaveDrive.setEnabled(true);
		bottoneSaveDrive.setAlpha(1);
		bottoneBackupFoto.setEnabled(true);
		bottoneBackupFoto.setAlpha(1);
		bottoneBackupTracks.setEnabled(true);
		bottoneBackupTracks.setAlpha(1);
		bottoneDownloadFoto.setEnabled(true);
		bottoneDownloadFoto.setAlpha(1);
		bottoneDownloadTracks.setEnabled(true);
		bottoneDownloadTracks.setAlpha(1);

		// The listeners are attached by now, so each setChecked that changes a box also writes its
		// key. If autoSaveTime flips, its listener rewrites the three sub-keys first, and the
		// reads on the next lines see those new values. The hour setText goes through the
		// TextWatcher and is stored again.
		autoSave.setVisibility(View.VISIBLE);
		autoSave.setChecked(prefs.getBoolean("drive_save_auto", false));
		autoSaveTime.setChecked(prefs.getBoolean("pref_auto_save_drive_time", false));
		autoSaveDatas.setChecked(prefs.getBoolean("pref_auto_save_drive_datas", false));
		autoSavePhotos.setChecked(prefs.getBoolean("pref_auto_save_drive_photos", false));
		autoSaveTracks.setChecked(prefs.getBoolean("pref_auto_save_drive_tracks", false));
		autoSaveHour.setText(""+prefs.getInt("pref_auto_save_drive_hours", 1));

		autoSaveTime.setEnabled(true);
		autoSaveDatas.setEnabled(true);
		autoSavePhotos.setEnabled(true);
		autoSaveTracks.setEnabled(true);
		autoSaveHour.setEnabled(true);

		System.out.println("aabaaa sync4");
	}

	/**
	 * Removes connectDrive and useDrive, greys out the actions and hides the master box. The
	 * master box is not unchecked, so drive_save_auto keeps its value. Unchecking the time box and
	 * sub-boxes fires their listeners and writes false to those keys. The hour field is refilled
	 * from preferences, which the TextWatcher writes back unchanged.
	 */
	private void togliGoogleDrive(){
		if(sp!=null) {
			sp.edit().remove("connectDrive").apply();
			sp.edit().remove("useDrive").apply();
			bottoneDownloadDrive.setEnabled(false);
			bottoneDownloadDrive.setAlpha(.5f);
			bottoneSaveDrive.setEnabled(false);
			bottoneSaveDrive.setAlpha(.5f);
			bottoneBackupFoto.setEnabled(false);
			bottoneBackupFoto.setAlpha(.5f);
			bottoneBackupTracks.setEnabled(false);
			bottoneBackupTracks.setAlpha(.5f);
			bottoneDownloadFoto.setEnabled(false);
			bottoneDownloadFoto.setAlpha(.5f);
			bottoneDownloadTracks.setEnabled(false);
			bottoneDownloadTracks.setAlpha(.5f);
			autoSave.setVisibility(View.GONE);
			bottoneConnect.setText(getApplicationContext().getString(R.string.connect_drive));
			autoSaveTime.setChecked(false);
			autoSaveDatas.setChecked(false);
			autoSavePhotos.setChecked(false);
			autoSaveTracks.setChecked(false);
			autoSaveHour.setText("" + sp.getInt("pref_auto_save_drive_hours", 1));

			autoSaveTime.setEnabled(false);
			autoSaveDatas.setEnabled(false);
			autoSavePhotos.setEnabled(false);
			autoSaveTracks.setEnabled(false);
			autoSaveHour.setEnabled(false);
		}	
	}


	private void chiedePermessi() {
	}

}
