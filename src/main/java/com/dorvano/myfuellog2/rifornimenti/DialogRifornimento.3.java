package com.dorvano.myfuellog2.rifornimenti;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.CercaLuoghi;
import com.dorvano.myfuellog2.util.OpenWeather;
import com.dorvano.myfuellog2.util.RipetizioneSpeseAsyncTask;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.WeatherResponse;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.mikepenz.iconics.view.IconicsTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog to add or edit a refuel. A null tabId means a new entry.
 */
public class DialogRifornimento extends DialogFragment
        implements View.OnClickListener, OnMapReadyCallback,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
	GoogleAccountCredential mCredential;

	private DbRif currentRif;
	private LocationManager mLocationManager;

	private ArrayList<Image> images;
	private boolean modificato;
	private boolean sceltoStazione;
	private AppCompatActivity activity = DBAdapter.getInstance().getActivity();
	private String tabId;
	private DbMezzo dbMezzo;
	private SharedPreferences variePreferenze;
	private AutoCompleteTextView edStazione;
	private TextView edIndirizzo;
	private AppCompatEditText edOdo;
	private AppCompatEditText edPrezzo;
	private AppCompatEditText edQuantita;
	private AppCompatEditText edImporto;
	private AppCompatEditText edNote;
	private TextInputLayout layoutEdOdo;
	private TextInputLayout layoutEdPrezzo;
	private TextInputLayout layoutEdQuantita;
	private TextInputLayout layoutEdImporto;
	private AppCompatEditText edOdo2;
	private TextInputLayout layoutEdOdo2;
	private MapView mf;
	private GoogleMap googleMapDetail;
	private ImageView mappaEdit;
	private RelativeLayout parteFoto;
	private SwitchCompat switchPieno;
	private SwitchCompat switchBenz;
	private double myLatitude;
	private double myLongitude;
	private int minOdo;
	private IconicsTextView tvWeather;
	private OpenWeather openWeather;
	private Weather weather;
	private int ordineQuantita;
	private int ordinePrezzo;
	private int ordineImporto;
	private double misuraTemperatura;
	private String misuraCondizioni;
	private int categoriaScelta = 0;
	private Fuelcard fuelcard;
	private SqlRif.DatiAggiuntivi datiAggiuntivi;
	// istante dell'ultima richiesta meteo, per non ripeterla prima di un minuto
	private long daQuandoFatto = 0L;

	/**
	 * Fills weather data into currentRif from an Awareness snapshot. Skipped on test devices, when
	 * detached, or without fine location permission.
	 */
	private void richiediInfoMeteo() {

		if (DBAdapter.getInstance().isTestDevice()) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		if (ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// The timestamp is taken before the request, so a failed request also blocks another try
		// for a minute.
		if (daQuandoFatto + 60000L < System.currentTimeMillis()) {
			daQuandoFatto = System.currentTimeMillis();
		} else {
			return;
		}

		try {
			Awareness.getSnapshotClient(getActivity()).getWeather()
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception exception) {
							// Handle failure.
							System.out.println("Could not get weather.");
							exception.printStackTrace();
						}
					})
					.addOnSuccessListener(new OnSuccessListener<WeatherResponse>() {
						@Override
						public void onSuccess(WeatherResponse weatherResponse) {
							try {
								boolean imperialUnits = variePreferenze.getString("temperature_unit", "2").equals("1");
								weather = weatherResponse.getWeather();
								System.out.println("Weather = " + weather);

								if (weather == null) {
									return;
								}

								openWeather = new OpenWeather();
								if (weather.getConditions() == null) {
									// Stored in the same bracketed form that Arrays.toString gives
									// for the conditions array.
									openWeather.currentCondition.setCondition("[0]");
								} else {
									openWeather.currentCondition.setCondition(Arrays.toString(weather.getConditions()));
								}
								openWeather.temperature.setTemp(weather.getTemperature(Weather.CELSIUS));
								openWeather.currentCondition.setHumidity(weather.getHumidity());
								openWeather.temperature.setMinTemp(weather.getDewPoint(Weather.CELSIUS));
								PerWeather perWeather = TabAdapter.stringaTempo(
										variePreferenze.getString("temperature_unit", "2")
										, weather.getTemperature(Weather.CELSIUS)
										, Arrays.toString(weather.getConditions()), System.currentTimeMillis(), false);


								if (perWeather.getStringaTempo() != null) {
									tvWeather.setText(perWeather.getStringaTempo());
									tvWeather.setVisibility(View.VISIBLE);
								}

								currentRif.setWeatherConditions(openWeather.currentCondition.getCondition());
								currentRif.setWeatherTemperature(openWeather.temperature.getTemp());
								currentRif.setWeatherFeelsLike(openWeather.temperature.getTemp());
								currentRif.setWeatherHumidity(openWeather.currentCondition.getHumidity());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Fills the nearest stored station into the form unless the user has already chosen one.
	 */
	private void cercaLaStazione() {
		System.out.println("op preso ecco ini cercaLastazione");
		if (!sceltoStazione) {//se l'utente non ne ha scelta una

			ArrayList<Distributore> listaDistributori = new SqlImpianti().getImpiantiVicini(5, 200, myLatitude, myLongitude,
					1);

			// With no local station nearby a Foursquare lookup is started; its result is not used
			// in this call.
			if (listaDistributori.size() == 0) {
				new CercaLuoghi().prendiDaFoursquare(myLatitude, myLongitude, 200, "", 1);
			}
			if (listaDistributori.size() > 0) {//C'è almeno una stazione vicino
				if (!sceltoStazione) {//se l'utente non ne ha scelta una
					Distributore stazione = listaDistributori.get(0);
					myLatitude = stazione.getLatitudine();
					myLongitude = stazione.getLongitudine();
					// Detached while filling in so the watcher does not react to this automatic
					// text.
					edStazione.removeTextChangedListener(textWatcher);
					edStazione.setText(stazione.getNome());
					edStazione.addTextChangedListener(textWatcher);
					edIndirizzo.setText(stazione.getIndirizzo());
					currentRif.setLatitudine(stazione.getLatitudine());
					currentRif.setLongitudine(stazione.getLongitudine());
					currentRif.setIndirizzo(stazione.getIndirizzo());
					currentRif.setMarca(stazione.getNome());
					currentRif.setIndirizzoStation(stazione.getIndirizzo());
					currentRif.setPlaceId(stazione.getIdStazione());
					// The map is created only the first time a station is found; later it is only
					// recentred.
					if (googleMapDetail == null) {
						if (mf != null) {
							mappaEdit.setVisibility(View.GONE);
							mf.setVisibility(View.VISIBLE);
							parteFoto.setVisibility(View.VISIBLE);
							mf.onCreate(null);
							mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
						}

					} else {
						if (!sceltoStazione) {//se l'utente non ne ha scelta una
							System.out.println("riposizionamapdetail " + googleMapDetail);
							riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
						}
					}
				}
			}
		}
	}


	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// Replaces the activity taken from DBAdapter with the one actually attached.
			activity = (AppCompatActivity) context;
			System.out.println("AAArrrivato " + context);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates while the dialog is not in the foreground.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back press with unsaved changes asks to save, abandon or stay.
		return new Dialog(activity, getTheme()) {
			@Override
			public void onBackPressed() {
				if (modificato) {
					new MaterialDialog.Builder(activity)
							.content(getResources().getString(R.string.abandon_the_changes))
							.positiveText(R.string.save_changes)
							.neutralText(R.string.abandon_changes)
							.negativeText(android.R.string.no)
							.onPositive((dialog, which) -> {
								// The dialog closes only if saving succeeded; otherwise it stays
								// open with the field errors shown.
								if (registra()) {
									dismiss();
									DialogRifornimento.this.dismiss();
								}
							})
							.onNeutral((dialog, which) -> dismiss())
							.show();
				} else {
					super.onBackPressed();
				}
			}
		};
	}

	/**
	 * Validates the form, writes it into currentRif and saves it. Returns false and saves nothing
	 * when any field is invalid, though currentRif is already changed.
	 */
	private boolean registra() {

		layoutEdOdo.setError("");
		layoutEdImporto.setError("");
		layoutEdQuantita.setError("");
		// Set to 1 by any invalid field. Every field is still parsed so all errors show at once,
		// and only the first invalid field takes focus.
		int x = 0;
		double dOdo;
		if (dbMezzo.getUnitaDistanza() == 2) {
			try {
				dOdo = Double.parseDouble(edOdo.getText().toString());
				// With distance unit 2 the odometer takes decimals and is stored times 60,
				// rounded, e.g. 12.5 becomes 750.
				currentRif.setOdo((int) Math.round(dOdo * 60.));
			} catch (NumberFormatException e) {
				layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
				edOdo.requestFocus();
				e.printStackTrace();
				x = 1;
			}
		} else {
			try {
				dOdo = Integer.parseInt(edOdo.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
				edOdo.requestFocus();
				x = 1;
				dOdo = 0;
			}

			// A leading "+" makes the entry relative to the minOdo field, e.g. "+150" with minOdo
			// 42000 gives 42150. Integer.parseInt accepts the sign. The local minOdo declared
			// below shadows the field only from there on.
			if (edOdo.getText().toString().startsWith("+")) {
				dOdo += minOdo;
			}
			currentRif.setOdo((int) dOdo);
		}

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(currentRif.getDataRif());

		// Element 0 is the lower and element 1 the upper odometer bound at this date. An optional
		// element 2 that differs from the lower bound is warned about and replaces it. The bounds
		// are inclusive.
		int[] minMaxOdo = new SqlRif().cercaOdoInData(currentRif.getMezzoId(), cal.getTime(), currentRif.getTabId());
		int maxOdo = minMaxOdo[1];
		int minOdo = minMaxOdo[0];
		if (minMaxOdo.length > 2) {
			if (minMaxOdo[2] != minOdo) {
				Toast.makeText(activity, "Attenzione odo non in sequenza " + minMaxOdo[2]
						, Toast.LENGTH_LONG).show();
				minOdo = minMaxOdo[2];
			}
		}
		if (currentRif.getOdo() > maxOdo
				|| currentRif.getOdo() < minOdo) {
			layoutEdOdo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
			if (x == 0) edOdo.requestFocus();
			x = 1;
		}
		double dPrezzo;
		try {
			dPrezzo = Double.parseDouble(edPrezzo.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdPrezzo.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.price)));
			if (x == 0) edPrezzo.requestFocus();
			x = 1;
			dPrezzo = 0;
		}
		double dQuantita;
		try {
			dQuantita = Double.parseDouble(edQuantita.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdQuantita.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.quantity)));
			if (x == 0) edQuantita.requestFocus();
			x = 1;
			dQuantita = 0;
		}
		double dImporto;
		try {
			dImporto = Double.parseDouble(edImporto.getText().toString());
		} catch (NumberFormatException e) {
			layoutEdImporto.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.total)));
			if (x == 0) edImporto.requestFocus();
			x = 1;
			dImporto = 0;
		}

		// Which two values are typed and which is derived depends on the ordine fields. setPrezzo
		// stores the total paid, not the unit price. With quantity after price: quantity = 50 /
		// 1.8 ≈ 27.78. With total after price: total = 1.8 * 30 = 54.
		if (ordineQuantita > ordinePrezzo) {
			currentRif.setQuantita(dImporto / dPrezzo);
			currentRif.setPrezzo(dImporto);
		} else if (ordineImporto > ordinePrezzo) {
			currentRif.setPrezzo(dPrezzo * dQuantita);
			currentRif.setQuantita(dQuantita);
		} else {
			currentRif.setQuantita(dQuantita);
			currentRif.setPrezzo(dImporto);
		}
		currentRif.setNote(edNote.getText().toString());
		currentRif.setMarca(edStazione.getText().toString());
		if (switchPieno.isChecked()) {
			// A full tank is stored as parziale 0, a partial one as 1.
			currentRif.setParziale(0);
		} else {
			currentRif.setParziale(1);
		}
		if (switchBenz.isChecked()) {
			currentRif.setTipoRif(1);
		} else {
			currentRif.setTipoRif(2);
		}

		//Se è un ric combinato considera Odo2
		if (dbMezzo.getAlimentazione2() != 0 && currentRif.getTipoRif() == 1) {
			if (!edOdo2.getText().toString().equals("")) {
				try {
					int iOdo2 = Integer.parseInt(edOdo2.getText().toString());
					if (iOdo2 == 0) {
						currentRif.setSpedito(-1);
					} else {
						currentRif.setSpedito(iOdo2);
					}
				} catch (NumberFormatException e) {
					layoutEdOdo2.setError(activity.getString(R.string.errore_dato, activity.getString(R.string.odo)));
					x = 1;
				}
			}
		}

		currentRif.setCategoria(categoriaScelta);
		if (fuelcard != null && fuelcard.getTabId() != null) {
			currentRif.setFuelCardId(fuelcard.getTabId());
		} else {
			// An empty string, not null, marks a refuel without a fuel card.
			currentRif.setFuelCardId("");
		}

		// Runs for a new entry even when validation failed, and before the failure return.
		if (tabId == null) {
			aggiornaInserimento();
		}
		if (x > 0) {
			return false;
		} else {
			// These overwrite the temperature and conditions that the weather callback may have
			// put on currentRif. Humidity and feels-like set there are kept.
			currentRif.setWeatherTemperature(misuraTemperatura);
			currentRif.setWeatherConditions(misuraCondizioni);

			currentRif.setVarie(SqlRif.scriviDatiAgguntivi(datiAggiuntivi, currentRif.getVarie()));

			String id = (new SqlRif(true)).registraRifornimento(currentRif);
			// Written back so photos and the refund row attach to the saved record.
			currentRif.setTabId(id);//riprendo il tabID per le foto

			(new SqlMezzo()).aggiornaOdo(currentRif.getMezzoId());
			// A non-zero longitude is taken as having a position, which becomes the last used
			// location.
			boolean isGps = currentRif.getLongitudine() != 0;
			if (isGps | currentRif.getLongitudine() != 0) {
				TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lat_usata",
						currentRif.getLatitudine()).apply();

				TabAdapter.putDouble(variePreferenze.edit(), "pref_ultima_lng_usata",
						currentRif.getLongitudine()).apply();
			}

			//Registra sconto in km
			if (datiAggiuntivi.tipoSconto == 4) {
				DbTipoSpesa dbTipoSpesa = new SqlTipoSpesa().registraRimborsoChilometrico(activity, currentRif.getMezzoId(), datiAggiuntivi.percentualeSconto, 1, true);

				DbManutenzione rimborsoKM = new DbManutenzione();
				rimborsoKM.setTabId(id);
				rimborsoKM.setOdo(currentRif.getOdo());

				// Kilometre refund stored as a negative expense using the local lower bound, e.g.
				// odo 42150, lower bound 42000, rate 0.3 gives -(150 * 0.3) = -45. It reuses the
				// refuel's id as its tabId.
				rimborsoKM.setPrezzo(-(currentRif.getOdo() - minOdo) * datiAggiuntivi.percentualeSconto);
				rimborsoKM.setQuantita(datiAggiuntivi.percentualeSconto);
				// Cloned so changing the fraction digits does not alter the shared formatter.
				NumberFormat format = (NumberFormat) TabAdapter.getInstance().getCurrencyFormatter().clone();
				format.setMaximumFractionDigits(4);
				format.setMinimumFractionDigits(0);

				rimborsoKM.setNote(format.format(datiAggiuntivi.percentualeSconto) + " * " + (currentRif.getOdo() - minOdo) +
						TabAdapter.getInstance().getStrChilometri(dbMezzo) + " = " +
						TabAdapter.getInstance().getCurrencyFormatter().format(rimborsoKM.getPrezzo())
				);
				rimborsoKM.setRicambio(dbTipoSpesa.getNome());
				rimborsoKM.setLatitudine(currentRif.getLatitudine());
				rimborsoKM.setLongitudine(currentRif.getLongitudine());
				rimborsoKM.setIndirizzo(currentRif.getIndirizzo());
				rimborsoKM.setPlaceId(currentRif.getPlaceId());
				rimborsoKM.setIcona(dbTipoSpesa.getIcona());
				rimborsoKM.setDataManutenzione(currentRif.getDataRif());
				rimborsoKM.setIntervento("");
				rimborsoKM.setMezzoId(currentRif.getMezzoId());
				rimborsoKM.setOfficina(currentRif.getMarca());
				rimborsoKM.setViaggio("");
				rimborsoKM.setEsclusoDaViaggio(2);

				new SqlManutenzione(true).registraManutenzione(rimborsoKM, true);

			}

			// Temporary photos of a new entry are moved under the saved id.
			if (tabId == null) {
				TabAdapter.sistemaFotoTemp(images, id);
			}

			System.out.println("datia '" + datiAggiuntivi.icona + "'");
			//Se c'è da registrare altri dati
			if (tabId == null) { //se è un'aggiunta
				if (datiAggiuntivi.icona != null) {
					registraManutenzione(currentRif);
				}
				//CALENDARIO
				boolean useCalendar = variePreferenze.getBoolean("useCalendar", false);
				boolean useCalendarRif = variePreferenze.getBoolean("useCalendarRif", true);
				if (useCalendar && useCalendarRif) {
					new AggiornaCalendarioTask(mCredential, currentRif, dbMezzo, getActivity()).execute();
				}
			}

			if (getActivity() != null) {
				// Without an activity the expense repetition runs synchronously on this thread.
				new RipetizioneSpeseAsyncTask(getActivity(), false).execute();
			} else {
				(new SqlManutenzione()).ripetiSpese(false);
			}

			// The result goes to the caller first, then the app-wide save broadcast.
			sendBackResult(currentRif.getTabId(), 1);
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
			Intent intent = new Intent();
			intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
			intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "ESEGUI_SAVE");

			broadcaster.sendBroadcast(intent);

			return true;
		}

	}


}
