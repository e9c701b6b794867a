package com.dorvano.myfuellog2.rifornimenti;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.IconaWeather;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.FuelcardAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.iconics.view.IconicsTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DialogRifornimento extends DialogFragment
        implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();
    private DbRif currentRif;
    private View view;
    private double myLatitude;
    private double myLongitude;
    private GoogleMap googleMapDetail;
    private AppCompatEditText edTime;
    private NumberFormat nfPrezzo;
    private ArrayList<Fuelcard> leCarte;
    private MaterialDialog dialogCarta;
    private Fuelcard fuelcard;
    private SharedPreferences variePreferenze;
    private EditText edTemperatura;
    private double misuraTemperatura;
    private String misuraCondizioni;
    private IconicsTextView tvFuelcard;
    private IconicsTextView tvWeather;
    private ListaIconeWeatherCustomAdapter adapter_i;

    /**
     * Dialog per il meteo: temperatura e condizioni scelte tra le icone Weather Icons
     */
    private void editWeather(){
        MaterialDialog weatherDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_edit_weather, false)
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(android.R.string.no))
                .autoDismiss(false)
                .neutralText(getResources().getString(R.string.remove))
                .onNeutral((dialog, which) -> {
                    // Remove clears the weather: temperature 0 and no condition.
                    misuraTemperatura = 0;
                    misuraCondizioni = null;
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    if (edTemperatura.getText().toString().equals("")) {
                        Toast.makeText(getContext(), getContext().getString(R.string.mandatory), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        misuraTemperatura = Double.parseDouble(edTemperatura.getText().toString());
                    } catch (NumberFormatException eA) {
                        Toast.makeText(getContext(), getContext().getString(R.string.errore_dato), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // La temperatura viene salvata in Fahrenheit
                    if (variePreferenze.getString("temperature_unit", "2").equals("2")) {
                        // Temperatures are stored in Fahrenheit. With unit "2" the typed value is
                        // Celsius and is converted before saving, so 20 °C becomes 20 × 9/5 + 32 =
                        // 68.
                        misuraTemperatura = misuraTemperatura * (9.0 / 5.0) + 32.0;
                    }
                    
                    // A null condition, an empty one and "[0]" all mean that no condition was
                    // chosen, and are normalised to null.
                    if (misuraCondizioni == null || misuraCondizioni.equals("") || misuraCondizioni.equals("[0]")) {
                        misuraCondizioni = null;
                    }
                    // A typed temperature needs a condition. Without one the dialog stays open,
                    // because autoDismiss is off.
                    if ((misuraCondizioni == null) && (!edTemperatura.getText().toString().equals(""))) {
                        Toast.makeText(getContext(), getContext().getString(R.string.choose), Toast.LENGTH_LONG).show();
                        return;
                    }
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    // The grid writes misuraCondizioni as soon as a cell is tapped, so cancelling
                    // restores both values from the refuel record and drops the choice made in
                    // this dialog.
                    misuraTemperatura = currentRif.getWeatherTemperature();
                    misuraCondizioni = currentRif.getWeatherConditions();
                    PerWeather weather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), misuraTemperatura, misuraCondizioni, currentRif.getDataRif(), false);
                    if (tvWeather != null && weather.getStringaTempo() != null) {
                        tvWeather.setText(weather.getStringaTempo());
                    }
                    dialog.dismiss();
                })

                .build();

        View customView = weatherDialog.getCustomView();

        IconicsTextView ttEsterno = customView.findViewById(R.id.unit);
        String temperature_unit = variePreferenze.getString("temperature_unit", "2");
        if (temperature_unit.equals("1")) {
            ttEsterno.setText("{wic-fahrenheit}");
        } else {
            ttEsterno.setText("{wic-celsius}");
        }
        edTemperatura = customView.findViewById(R.id.edTemperatura);

        String immagineWeather = "";
        if (misuraCondizioni != null && !misuraCondizioni.equals("")) {
            double tempInVisualizzata = misuraTemperatura;
            if (temperature_unit.equals("2") && temperature_unit.equals("2")) {
                // This reverses the save conversion for display, so a stored 68 shows as (68 − 32)
                // / 1.8 = 20.0. Locale.US gives a '.' decimal separator, which Double.parseDouble
                // accepts when the dialog is confirmed.
                tempInVisualizzata = (tempInVisualizzata - 32.0) / (9.0 / 5.0);
            }
            edTemperatura.setText(String.format(Locale.US, "%.1f", tempInVisualizzata));
            immagineWeather = misuraCondizioni;

            // Converte le vecchie condizioni "[n]" nelle icone owm corrispondenti
            if (immagineWeather.startsWith("[")) {
                if (immagineWeather.contains("1") && immagineWeather.contains("2")) {
                    immagineWeather = "owm:wic_owm_804";
                } else if (immagineWeather.contains("1")) {
                    immagineWeather = "owm:wic_owm_800";
                } else if (immagineWeather.contains("2")) {
                    immagineWeather = "owm:wic_owm_804";
                } else if (immagineWeather.contains("3")) {
                    immagineWeather = "owm:wic_owm_741";
                } else if (immagineWeather.contains("4")) {
                    immagineWeather = "owm:wic_owm_721";
                } else if (immagineWeather.contains("5")) {
                    immagineWeather = "owm:wic_owm_903";
                } else if (immagineWeather.contains("6")) {
                    immagineWeather = "owm:wic_owm_302";
                } else if (immagineWeather.contains("7")) {
                    immagineWeather = "owm:wic_owm_600";
                } else if (immagineWeather.contains("8")) {
                    immagineWeather = "owm:wic_owm_200";
                } else if (immagineWeather.contains("9")) {
                    immagineWeather = "owm:wic_owm_801";
                } else {
                    immagineWeather = "";
                }
            }
        }

        GridView gridView1 = customView.findViewById(R.id.gridView1);

        ArrayList<IconaWeather> listaCondizioni = new ArrayList<>();

        // The first cell has a null result and means "no weather". It is selected when nothing is
        // stored or the stored value could not be mapped.
        IconaWeather iconaWeather = new IconaWeather();
        iconaWeather.setRisultato(null);

        PerWeather weather = TabAdapter.stringaTempo(temperature_unit, 0, iconaWeather.getRisultato(), currentRif.getDataRif(), true);
        if (weather.getStringaTempo() != null) {
            iconaWeather.setIcona(weather.getStringaTempo());
        }

        if (immagineWeather.equals("")) {
            iconaWeather.setSelezione(1);
        } else {
            iconaWeather.setSelezione(0);
        }
        listaCondizioni.add(iconaWeather);

        for (ITypeface font : Iconics.getRegisteredFonts(activity)) {
            if (font.getIcons() != null) {
                for (String item : font.getIcons()) {
                    // Only owm icons without day or night variants are kept. Names ending in 500
                    // are excluded; apart from that, a name must end in one of the listed codes or
                    // in "00".
                    if (item.startsWith("wic") && item.contains("_owm_") && !item.contains("_night_") && !item.contains("_day_") &&
                            !item.endsWith("500") && (item.endsWith("721") || item.endsWith("731") || item.endsWith("741")
                            || item.endsWith("801") || item.endsWith("803") || item.endsWith("804") || item.endsWith("901")
                            || item.endsWith("903") || item.endsWith("904") || item.endsWith("302") || item.endsWith("00"))
                    ) {
                        IconaWeather iconaWeather2 = new IconaWeather();
                        // The "owm:" prefix matches the stored format, so the comparison below can
                        // preselect the saved icon.
                        iconaWeather2.setRisultato("owm:" + item);
                        String scrivi = "{" + item + "}";
                        iconaWeather2.setIcona(scrivi);
                        if (iconaWeather2.getRisultato().equals(immagineWeather)) {
                            iconaWeather2.setSelezione(1);
                        } else {
                            iconaWeather2.setSelezione(0);
                        }
                        listaCondizioni.add(iconaWeather2);
                        System.out.println("Ecco " + item + " " + immagineWeather);
                    }
                }
            }
        }

        adapter_i = new ListaIconeWeatherCustomAdapter(getContext(), R.layout.drawable_thumbnail_layout, listaCondizioni);
        gridView1.setAdapter(adapter_i);

        // Single selection: every cell is cleared before the tapped one is marked.
        gridView1.setOnItemClickListener((parent, view, position, id) -> {
            for (IconaWeather oneWeather : listaCondizioni) {
                oneWeather.setSelezione(0);
            }
            listaCondizioni.get(position).setSelezione(1);

            misuraCondizioni = listaCondizioni.get(position).getRisultato();
            // Picking the "no weather" cell also empties the temperature field. Otherwise
            // confirming would fail the rule that a temperature needs a condition.
            if (misuraCondizioni == null || misuraCondizioni.equals("") || misuraCondizioni.equals("[0]")) {
                misuraCondizioni = null;
                if (edTemperatura != null) {
                    edTemperatura.setText("");
                }
            }
            adapter_i.notifyDataSetChanged();
        });

        weatherDialog.show();
    }

    /**
     * Mostra la lista di Fuelcard da scegliere per il rifornimento
     */
    private void richiamaListaFuelcard(View v) {
        TabAdapter.getInstance().attendi1secondo(v);

        dialogCarta = new MaterialDialog.Builder(activity)
                .title(R.string.fuelcards)
                .iconRes(R.drawable.ic_credit_card_green_600_48dp)
                .customView(R.layout.alert_scegli_fuelcard, false)
                .autoDismiss(false)
                .build();

        View dueTab = dialogCarta.getCustomView();
        ListView lvA = dueTab.findViewById(android.R.id.list);
        lvA.setAdapter(new FuelcardAdapter(activity, leCarte));

        // Choosing an item is the only path in the shown code that closes this dialog, since
        // autoDismiss is off.
        lvA.setOnItemClickListener((parent, view, position, id) -> {
            fuelcard = leCarte.get(position);
            mettiFuelcard();
            dialogCarta.dismiss();
        });

        dialogCarta.show();
    }

    private void mettiFuelcard() {
        // A card without a tab id is shown as no card.
        if (fuelcard != null && fuelcard.getTabId() != null) {
            tvFuelcard.setTextColor(ContextCompat.getColor(activity, R.color.green_600));
            tvFuelcard.setText("{cmd-credit-card} " + fuelcard.getAbbreviazione());
        } else {
            tvFuelcard.setText("{cmd-credit-card_off}");
            tvFuelcard.setTextColor(ContextCompat.getColor(activity, R.color.grey_600));
        }
    }

    private void riposizionaMapDetail(double latitudine, double longitudine) {
        // Until that map is ready, repositioning does nothing.
        if (googleMapDetail != null) {
            // Clearing first leaves a single marker after each move.
            googleMapDetail.clear();

            BitmapDescriptor myMarker = BitmapDescriptorFactory.fromResource(R.drawable.pin);
            LatLng posMarcaDettagli = new LatLng(latitudine, longitudine);

            googleMapDetail.addMarker(new MarkerOptions()
                                             .position(posMarcaDettagli)
                                             .title(currentRif.getMarca())
                                             .icon(myMarker));
            googleMapDetail.moveCamera(CameraUpdateFactory.newLatLng(posMarcaDettagli));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap1) {
        LatLng onCreatePos = new LatLng(myLatitude, myLongitude);
        // Without location permission this throws SecurityException. The exception is caught so
        // the marker is still drawn.
        try {
            googleMap1.setMyLocationEnabled(true);
        } catch (SecurityException eA) {
            eA.printStackTrace();
        }
        // A position of exactly 0,0 is treated as unknown, and the camera is left where it is.
        if (onCreatePos.latitude != 0 || onCreatePos.longitude != 0) {
            googleMap1.moveCamera(CameraUpdateFactory.newLatLngZoom(onCreatePos, 15));
        }

        String marca = currentRif.getMarca();
        if (marca == null || marca.equals("")) {
            marca = getResources().getString(R.string.ScrittaUltimoRif);
        }

        // Price per unit is the total divided by the quantity, for example 60.00 / 40 = 1.50,
        // formatted with nfPrezzo.
        double prezzolt = currentRif.getPrezzo() / currentRif.getQuantita();
        String snippet1 = marca + " (" + nfPrezzo.format(prezzolt) + ")";
        String snippet2 = currentRif.getIndirizzoStation();
        if (snippet2 == null || snippet2.equals("")) {
            snippet2 = currentRif.getIndirizzo();
        }

        BitmapDescriptor myMarker;

        // A green marker means the refuel is linked to a place id. A red marker means it is not.
        if (currentRif.getPlaceId() != null && !currentRif.getPlaceId().equals("")) {
            myMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
        } else {
            myMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        }
        googleMap1.addMarker(new MarkerOptions()
                                             .title(snippet1)
                                             .snippet(snippet2)
                                             .icon(myMarker)
                                             .position(onCreatePos))
                  .showInfoWindow();
    }

    /**
     * The returned callback is for a second map. It keeps the map so riposizionaMapDetail can
     * redraw it later.
     */
    public OnMapReadyCallback onMapReadyCallback1(final double latitudine, final double longitudine) {
        return googleMap1 -> {
            googleMapDetail = googleMap1;
            riposizionaMapDetail(latitudine, longitudine);
            googleMap1.setOnMapClickListener(arg0 -> System.out.println("Questo mapClick"));
        };
    }

    /**
     * Apre i selettori di data e ora
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edData:
                TabAdapter.getInstance().attendi1secondo(v);
                prendiData(v);
                break;
            case R.id.edTime:
                TabAdapter.getInstance().attendi1secondo(v);
                prendiTempo(v);
                break;
        }
    }

    private void prendiData(View view) {
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        // The pickers start from the refuel's current timestamp in the default time zone.
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(this, calendarioA.get(Calendar.YEAR), calendarioA.get(Calendar.MONTH), calendarioA.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(activity.getFragmentManager(), "DatePickerDialog");
    }

    private void prendiTempo(View view) {
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        TimePickerDialog timePickerDialog =
                TimePickerDialog.newInstance(this, calendarioA.get(Calendar.HOUR_OF_DAY), calendarioA.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity));

        timePickerDialog.show(activity.getFragmentManager(), "TimePickerDialog");
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Only hour and minute are replaced. The date, seconds and milliseconds of the existing
        // timestamp are kept, and the picker's second value is ignored.
        Calendar calendarioA = Calendar.getInstance(Locale.getDefault());
        calendarioA.setTimeInMillis(currentRif.getDataRif());
        calendarioA.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarioA.set(Calendar.MINUTE, minute);
        currentRif.setDataRif(calendarioA.getTimeInMillis());
        // The field shows only the time, in the device's 12- or 24-hour style.
        edTime.setText(DateUtils.formatDateTime(activity, currentRif.getDataRif(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
    }

}
