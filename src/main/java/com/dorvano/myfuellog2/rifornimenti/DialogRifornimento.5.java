package com.dorvano.myfuellog2.rifornimenti;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;
import com.dorvano.myfuellog2.util.DistributoreAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog used to add or edit a refuelling of a vehicle.
 */
public class DialogRifornimento extends DialogFragment implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private DbRif currentRif;
    private double percSconto;
    private int tipoSconto;
    private String iconaScelta;
    private double importoSpesa;

    private double rapportoCarburante2 = 0;

    private View view;

    private DateFormat df;
    private String tabId;
    private String mezzoId;
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();
    private int minOdo;
    private int maxOdo;
    private int categoriaScelta = 0;
    private TextView cat1;
    private TextView cat2;
    private TextView cat3;
    private TextView cat4;
    private int coloreCategoriaTestoSelezionato;
    private int coloreCategoriaTestoDeselezionato = 0;
    private int coloreCategoriaSelezionata;
    private int coloreCategoriaDeselezionata;

    private String valuta1;
    private String valuta2;
    private String valuta3;
    private String valutaHome;
    private String simboloCurrency;
    private TextView valu1;
    private TextView valu2;
    private TextView valu3;
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    private boolean mostraBottoniValute;
    private boolean mostraBottoneUm1Alt;
    private boolean usaAltraMisura;
    private boolean utilizzaValute;
    private HashMap<String, Double> exchangeRates;
    private AppCompatEditText edData;
    private AppCompatEditText edTime;
    private AppCompatEditText edOdo;
    private AppCompatEditText edOdo2;
    private AppCompatEditText edQuantita;
    private AppCompatEditText edImporto;
    private SharedPreferences variePreferenze;
    private AppCompatEditText edPrezzo;
    private AutoCompleteTextView edStazione;
    private ImageView laFoto;
    private AppCompatEditText edNote;
    private TextView edIndirizzo;
    private TextView segnalazione;
    private ImageView mappaEdit;
    private SwitchCompat switchBenz;
    private SwitchCompat switchPieno;
    private SqlRif.DatiAggiuntivi datiAggiuntivi;
    private DbMezzo dbMezzo;
    private DistributoreAdapter adapterDist;
    private MapView mf;
    private RelativeLayout parteFoto;
    private IconicsButton bottoneFoto;
    private IconicsButton bottoneSettings;
    private IconicsButton bottoneAuto;
    private TextInputLayout layoutEdOdo;
    private TextInputLayout layoutEdOdo2;
    private TextInputLayout layoutEdImporto;
    private TextInputLayout layoutEdPrezzo;
    private TextInputLayout layoutEdQuantita;
    private boolean sceltoStazione;
    private ArrayList<Fuelcard> leCarte;
    private Fuelcard fuelcard;
    private TextView nomeVeicolo;
    private IconicsTextView tvFuelcard;
    private IconicsTextView tvWeather;
    private double misuraTemperatura;
    private String misuraCondizioni;
    private ArrayList<Image> images;
    private TextView abbrevAzione;
    private Weather weather;
    private String strLitri;
    private String strLitri1;
    private int numDecImporto;
    private int numdecQuantita;
    private int numDecPrezzo;
    private double myLatitude;
    private double myLongitude;

    IconicsButton tvCalculatorOdo;
    IconicsButton tvCalculatorOdo2;
    IconicsButton tvCalculatorImporto;
    IconicsButton tvCalculatorQuantita;
    IconicsButton tvCalculatorPrezzo;

    /**
     * Fills the form for the refuelling in tabId, or for a new one on mezzoId when tabId is null.
     * Listeners and widgets are wired before the saved category is restored by simulated clicks,
     * and all of it runs between changeListener(true) and changeListener(false).
     */
    private void riempiForm(View view) {
        this.view = view;
        SqlMezzo mezzo = new SqlMezzo();
        SqlRif rif = new SqlRif();
        String idRifornimento = this.tabId;
        // A non-null tabId means edit mode. Much of the rest of the method branches on the same
        // test: the odometer limits, currencies, alternate unit, delete and auto-fill buttons.
        if (idRifornimento != null) {
            // editing an existing refuelling
            currentRif = rif.getRif(idRifornimento);
            misuraTemperatura = currentRif.getWeatherTemperature();
            misuraCondizioni = currentRif.getWeatherConditions();
            dbMezzo = mezzo.getMezzo(currentRif.getMezzoId());
            images = TabAdapter.fetchImages(currentRif.getTabId(), getContext());
            // An existing record already has its station chosen, so this starts true here and only
            // becomes true for a new one when a station is picked from the list.
            sceltoStazione = true;
        } else {
            // new refuelling
            images = new ArrayList<>();
            dbMezzo = mezzo.getMezzo(mezzoId);
            currentRif = new DbRif();
            // A new refuelling starts at the current time and is tied to the vehicle passed in
            // mezzoId.
            currentRif.setDataRif(System.currentTimeMillis());
            currentRif.setMezzoId(dbMezzo.getTabId());
        }
        strLitri = "";
        // tipoRif above 1 selects the unit label of the vehicle's second fuel. Otherwise the first
        // fuel's label is used.
        if (currentRif.getTipoRif() > 1) {
            strLitri = TabAdapter.getInstance().getStrLitri2(dbMezzo);
        } else {
            strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
        }
        if (dbMezzo.getAlimentazione2() > 0) {
            // The ratio is only computed for vehicles with a second fuel. Otherwise it stays at 0.
            rapportoCarburante2 = rif.rapportoCarburante2(currentRif.getMezzoId());
            // A result of exactly 0.0 means the history gave no ratio, so a fixed default is used
            // instead: 0.003 when alimentazione1 is 5, otherwise 0.08.
            if (rapportoCarburante2 == 0.0) {
                // default ratio when no history is available
                if (dbMezzo.getAlimentazione1() == 5) {
                    rapportoCarburante2 = 0.003;
                } else {
                    rapportoCarburante2 = 0.08;
                }
            }
        }
        // Only this tag shows the vehicle row, where tapping the name opens listaAuto to pick
        // another vehicle.
        if (getTag().equals("fragment_rifornimento_widget")) {
            view.findViewById(R.id.riga_veicolo).setVisibility(View.VISIBLE);
            nomeVeicolo = (TextView) view.findViewById(R.id.nome_veicolo);
            nomeVeicolo.setText(dbMezzo.getNome());
            nomeVeicolo.setOnClickListener(v -> listaAuto(1, view));
        }
        IconicsButton bottoneDelete = (IconicsButton) view.findViewById(R.id.bottone_delete);
        bottoneDelete.setOnClickListener(v -> {
            TabAdapter.getInstance().attendi1secondo(v);
            new MaterialDialog.Builder(activity)
                    .title(String.format(Locale.getDefault(), "%s %s",
                            activity.getResources().getString(R.string.remove),
                            activity.getResources().getString(R.string.Rifornimento)))
                    .positiveText(R.string.remove)
                    .negativeText(android.R.string.no)
                    .onPositive((dialog, action) -> {
                        // Order matters here. The row is deleted before aggiornaOdo runs on the
                        // vehicle, then its photos are removed and result code 2 is sent to the
                        // caller. Both the confirmation and this dialog are then dismissed.
                        rif.deleteRif(currentRif.getTabId());
                        mezzo.aggiornaOdo(dbMezzo.getTabId());
                        TabAdapter.getInstance().cancellaFoto(currentRif.getTabId());
                        sendBackResult(currentRif.getMezzoId(), 2);
                        dialog.dismiss();
                        dismiss();
                    })
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        });
        ((ImageView) view.findViewById(R.id.bottone_accept)).setOnClickListener(v -> {
            // The dialog closes only when registra() returns true. On false it stays open with the
            // entered values.
            if (registra()) {
                dismiss();
            }
        });
        edData = (AppCompatEditText) view.findViewById(R.id.edData);
        edTime = (AppCompatEditText) view.findViewById(R.id.edTime);
        edOdo = (AppCompatEditText) view.findViewById(R.id.edOdo);
        layoutEdOdo = (TextInputLayout) view.findViewById(R.id.layout_edOdo);
        edQuantita = (AppCompatEditText) view.findViewById(R.id.edQuantita);
        layoutEdQuantita = (TextInputLayout) view.findViewById(R.id.layout_edQuantita);
        edImporto = (AppCompatEditText) view.findViewById(R.id.edImporto);
        layoutEdImporto = (TextInputLayout) view.findViewById(R.id.layout_edImporto);
        edPrezzo = (AppCompatEditText) view.findViewById(R.id.edPrezzo);
        layoutEdPrezzo = (TextInputLayout) view.findViewById(R.id.layout_edPrezzo);
        edOdo2 = (AppCompatEditText) view.findViewById(R.id.edOdo2);
        layoutEdOdo2 = (TextInputLayout) view.findViewById(R.id.layout_edOdo2);
        tvCalculatorImporto = (IconicsButton) view.findViewById(R.id.calculator);
        tvCalculatorQuantita = (IconicsButton) view.findViewById(R.id.calculator_qta);
        tvCalculatorOdo = (IconicsButton) view.findViewById(R.id.calculator_odo);
        tvCalculatorOdo2 = (IconicsButton) view.findViewById(R.id.calculator_odo2);
        tvCalculatorPrezzo = (IconicsButton) view.findViewById(R.id.calculator_price);
        edStazione = (AutoCompleteTextView) view.findViewById(R.id.edStazione);
        laFoto = (ImageView) view.findViewById(R.id.la_foto);
        edNote = (AppCompatEditText) view.findViewById(R.id.edNote);
        parteFoto = (RelativeLayout) view.findViewById(R.id.parte_foto);
        tvFuelcard = (IconicsTextView) view.findViewById(R.id.fuelcard);
        tvWeather = (IconicsTextView) view.findViewById(R.id.weather);
        edIndirizzo = (TextView) view.findViewById(R.id.edIndirizzo);
        segnalazione = (TextView) view.findViewById(R.id.segnalazione);
        mappaEdit = (ImageView) view.findViewById(R.id.mappaEdit);
        mf = (MapView) view.findViewById(R.id.map_detail);
        switchBenz = (SwitchCompat) view.findViewById(R.id.switchBenz);
        switchPieno = (SwitchCompat) view.findViewById(R.id.switchPieno);
        bottoneFoto = (IconicsButton) view.findViewById(R.id.bottone_foto);
        bottoneSettings = (IconicsButton) view.findViewById(R.id.bottone_settings);
        IconicsTextView tvSconto = (IconicsTextView) view.findViewById(R.id.sconto);
        LinearLayout llOdo2 = (LinearLayout) view.findViewById(R.id.llOdo2);
        IconicsButton bottoneCercaStazione = (IconicsButton) view.findViewById(R.id.cerca_stazione);
        IconicsButton bottoneSearch = (IconicsButton) view.findViewById(R.id.bottone_search);
        LinearLayout lineaBottoni2 = (LinearLayout) view.findViewById(R.id.linea_bottoni2);
        View spessore = view.findViewById(R.id.spessore);
        abbrevAzione = (TextView) view.findViewById(R.id.abbrev_azione);
        bottoneAuto = (IconicsButton) view.findViewById(R.id.bottone_auto);
        // In edit mode the warning label is hidden. Only new refuellings get the out-of-sequence
        // odometer message below.
        if (this.tabId != null) {
            segnalazione.setVisibility(View.INVISIBLE);
        }
        // Delete exists only for saved records. Auto-fill is offered only for new ones.
        if (this.tabId == null) {
            bottoneDelete.setVisibility(View.GONE);
            bottoneAuto.setVisibility(View.VISIBLE);
        } else {
            bottoneAuto.setVisibility(View.GONE);
        }
        changeListener(true);
        abbinaCampi();
        bottoneSettings.setOnClickListener(v -> visualizzaSettaggi());
        if (this.tabId == null) {
            SqlRif sqlRif = new SqlRif();
            // The new-record branch above has already set both fields. This only fills them if the
            // vehicle id is still missing.
            if (currentRif.getMezzoId() == null) {
                currentRif.setDataRif(System.currentTimeMillis());
                currentRif.setMezzoId(dbMezzo.getTabId());
            }
            Calendar calendario = Calendar.getInstance(Locale.getDefault());
            calendario.setTimeInMillis(currentRif.getDataRif());
            // allowed odometer range around the refuelling date
            int[] limitiOdo = sqlRif.cercaOdoInData(currentRif.getMezzoId(), calendario.getTime(), currentRif.getTabId());
            minOdo = limitiOdo[0];
            maxOdo = limitiOdo[1];
            if (limitiOdo.length > 2) {
                int odoPrecedente = limitiOdo[2];
                if (odoPrecedente != limitiOdo[0]) {
                    segnalazione.setText(DBAdapter.getInstance().getContext().getString(R.string.odo_not_sequence));
                    segnalazione.setTextColor(Color.RED);
                    minOdo = odoPrecedente;
                }
            }
            layoutEdOdo.setHint(String.format(Locale.getDefault(), "%s: %d",
                    DBAdapter.getInstance().getContext().getString(R.string.odo), minOdo));
            // Currency buttons appear only when useCurrency is exactly "y" and a home currency is
            // set.
            if (variePreferenze.getString("useCurrency", "").equals("y")
                    && !variePreferenze.getString("homeCurrency", "").equals("")) {
                mostraBottoniValute = true;
                lineaBottoni2.setVisibility(View.VISIBLE);
                utilizzaValute = true;
                exchangeRates = new HashMap<>();
                String valuteRates = variePreferenze.getString("valuteRates", "");
                // Rates are read from a JSON array of objects with "Iso" and "Rate". If the text
                // does not parse, the error is only printed. The map then keeps whatever entries
                // were added before the failure, possibly none.
                try {
                    JSONArray rates = new JSONArray(valuteRates);
                    for (int k = 0; k < rates.length(); k++) {
                        JSONObject rate = rates.getJSONObject(k);
                        exchangeRates.put(rate.getString("Iso"), rate.getDouble("Rate"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                valutaHome = variePreferenze.getString("homeCurrency", "");
                valuta1 = variePreferenze.getString("currency_1", "");
                valuta2 = variePreferenze.getString("currency_2", "");
                valu1 = (TextView) view.findViewById(R.id.valuta1);
                valu2 = (TextView) view.findViewById(R.id.valuta2);
                valu3 = (TextView) view.findViewById(R.id.valuta3);
                valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                // A currency button appears only when its code is non-empty. Tapping it toggles
                // that currency.
                if (!valuta1.equals("")) {
                    valu1.setText(valuta1);
                    valu1.setVisibility(View.VISIBLE);
                    valu1.setOnClickListener(v -> {
                        // The three usaValuta flags are kept mutually exclusive. Deselecting falls
                        // back to the app's default currency symbol. Selecting uses the currency
                        // code itself as the symbol. Either way sistemaGliHint refreshes the field
                        // hints.
                        if (usaValuta1) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                        } else {
                            usaValuta1 = true;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = valuta1;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaSelezionata);
                            valu1.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                        // Whatever the branch, the other buttons end deselected and the third
                        // button goes back to its "+" label.
                        valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setText("+");
                    });
                } else {
                    valu1.setVisibility(View.GONE);
                }
                if (!valuta2.equals("")) {
                    valu2.setText(valuta2);
                    valu2.setVisibility(View.VISIBLE);
                    valu2.setOnClickListener(v -> {
                        if (usaValuta2) {
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                        } else {
                            usaValuta1 = false;
                            usaValuta2 = true;
                            usaValuta3 = false;
                            simboloCurrency = valuta2;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaSelezionata);
                            valu2.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                        valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                        valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                        valu3.setText("+");
                    });
                } else {
                    valu2.setVisibility(View.GONE);
                }
                // The "+" button for choosing another currency is shown only when both preset
                // currencies exist.
                if (!valuta1.equals("") && !valuta2.equals("")) {
                    valu3.setVisibility(View.VISIBLE);
                    valu3.setText("+");
                    valu3.setOnClickListener(v -> listaValute());
                } else {
                    valu3.setVisibility(View.GONE);
                }
            }
            TextView bottoneAltraMisura = (TextView) view.findViewById(R.id.gal_litri);
            // um1Alt is a 1-based index into the fuel_unit arrays, with 0 meaning none, while um1
            // is compared as 0-based. Example: um1Alt 3 with um1 1 shows the button labelled
            // fuel_unit[2]. um1Alt 2 with um1 1 hides it because it is the same unit.
            if (dbMezzo.getUm1Alt() != 0 && dbMezzo.getUm1Alt() - 1 != dbMezzo.getUm1()) {
                mostraBottoneUm1Alt = true;
                lineaBottoni2.setVisibility(View.VISIBLE);
                bottoneAltraMisura.setVisibility(View.VISIBLE);
                bottoneAltraMisura.setText(activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() - 1]);
                bottoneAltraMisura.setBackgroundResource(coloreCategoriaDeselezionata);
                bottoneAltraMisura.setTextColor(coloreCategoriaTestoDeselezionato);
                bottoneAltraMisura.setOnClickListener(v -> {
                    // Toggles between the vehicle's own unit labels and the alternate ones, then
                    // refreshes the hints so the fields show the active unit.
                    if (usaAltraMisura) {
                        usaAltraMisura = false;
                        bottoneAltraMisura.setBackgroundResource(coloreCategoriaDeselezionata);
                        bottoneAltraMisura.setTextColor(coloreCategoriaTestoDeselezionato);
                        strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
                        strLitri1 = TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo);
                    } else {
                        usaAltraMisura = true;
                        bottoneAltraMisura.setBackgroundResource(coloreCategoriaSelezionata);
                        bottoneAltraMisura.setTextColor(coloreCategoriaTestoSelezionato);
                        strLitri = activity.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1Alt() - 1];
                        strLitri1 = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() - 1];
                    }
                    sistemaGliHint();
                });
            }
            // The spacer is only needed when both the currency and unit button groups share the
            // second row.
            if (mostraBottoniValute && mostraBottoneUm1Alt) {
                spessore.setVisibility(View.VISIBLE);
            }
        }
        edData.setText(df.format(currentRif.getDataRif()));
        edTime.setText(DateUtils.formatDateTime(activity, currentRif.getDataRif().longValue(), 16385));
        edData.setOnClickListener(this);
        edTime.setOnClickListener(this);
        // Unit 2 means the odometer is in hours. The field accepts decimals and shows the stored
        // minutes divided by 60, e.g. 150 becomes "2.5". Locale.US keeps the separator a dot on
        // every device.
        if (dbMezzo.getUnitaDistanza() == 2) {
            // odometer measured in hours, stored in minutes
            layoutEdOdo.setHint(activity.getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (this.tabId != null) {
                edOdo.setText(String.format(Locale.US, "%.1f", currentRif.getOdo() / 60.0));
            }
        } else if (this.tabId != null) {
            // Other units show the stored integer. Select-all on focus lets a new value replace it
            // in one go.
            edOdo.setText("" + currentRif.getOdo());
            edOdo.setSelectAllOnFocus(true);
        }
        if (this.tabId != null) {
            edQuantita.setText("" + TabAdapter.round(currentRif.getQuantita(), numdecQuantita));
            edImporto.setText("" + TabAdapter.round(currentRif.getPrezzo(), numDecImporto));
            // The unit price is derived as total amount divided by quantity, e.g. 60.00 / 40.0 =
            // 1.5, rounded to numDecPrezzo digits. With a stored quantity of 0 the double division
            // yields Infinity, or NaN when the amount is also 0, rather than an exception.
            edPrezzo.setText("" + TabAdapter.round(currentRif.getPrezzo() / currentRif.getQuantita(), numDecPrezzo));
        }
        edStazione.setText(currentRif.getMarca());
        // The card stays an empty Fuelcard when the record has no card id or the id matches none
        // of leCarte.
        fuelcard = new Fuelcard();
        if (currentRif.getFuelCardId() != null && !currentRif.getFuelCardId().equals("")) {
            for (Fuelcard carta : leCarte) {
                if (carta.getTabId().equals(currentRif.getFuelCardId())) {
                    fuelcard = carta;
                    break;
                }
            }
        }
        cercaFoto(currentRif);
        datiAggiuntivi = new SqlRif.DatiAggiuntivi();
        if (this.tabId != null) {
            datiAggiuntivi = SqlRif.leggiDatiAgguntivi(currentRif.getVarie());
        }
        // Defaults to showing the expense/discount button when the preference is unset.
        if (variePreferenze.getBoolean("use_button_expense_refueling", true)) {
            tvSconto.setVisibility(View.VISIBLE);
            if (this.tabId == null) {
                // For a new refuelling, the vehicle's last expense data is fetched for one-tap
                // reuse. Nothing is applied (icon, amount, discount all reset) until the user
                // taps.
                datiAggiuntivi = rif.prendiUltimiDatiAggiuntivi(currentRif.getMezzoId());
                iconaScelta = null;
                importoSpesa = 0.0;
                percSconto = 0.0;
                tipoSconto = 0;
                tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                abbrevAzione.setText("");
            } else {
                datiAggiuntivi = SqlRif.leggiDatiAgguntivi(currentRif.getVarie());
                if (datiAggiuntivi.percentualeSconto != 0.0) {
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.light_blue_500));
                } else {
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                }
            }
            // toggles the last used expense/discount, or opens the expense dialog when none exists
            tvSconto.setOnClickListener(v -> {
                // The tap has three states. With no saved data it opens the expense dialog. With
                // saved data not yet applied it applies it. When already applied it clears it.
                if (datiAggiuntivi.icona == null && datiAggiuntivi.percentualeSconto == 0.0) {
                    TabAdapter.getInstance().attendi1secondo(v);
                    mettiDialogoSpese();
                } else if (iconaScelta == null && percSconto == 0.0) {
                    iconaScelta = datiAggiuntivi.icona;
                    importoSpesa = datiAggiuntivi.importoIcona;
                    percSconto = datiAggiuntivi.percentualeSconto;
                    tipoSconto = datiAggiuntivi.tipoSconto;
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.light_blue_500));
                    if (iconaScelta != null) {
                        abbrevAzione.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                    } else if (percSconto != 0.0) {
                        // tipoSconto below 2 shows a percentage with two decimals, e.g. 5 gives
                        // "-5.00%". Otherwise it shows an amount with three decimals, e.g. 0.05
                        // gives "-0.050". The decimal separator follows the device locale.
                        String testoSconto = tipoSconto < 2
                                ? String.format(Locale.getDefault(), "-%.2f%%", percSconto)
                                : String.format(Locale.getDefault(), "-%.3f", percSconto);
                        abbrevAzione.setText(testoSconto);
                    }
                } else {
                    iconaScelta = null;
                    importoSpesa = 0.0;
                    percSconto = 0.0;
                    tipoSconto = 0;
                    tvSconto.setTextColor(ContextCompat.getColor(activity, R.color.grey_500));
                    abbrevAzione.setText("");
                }
            });
        } else {
            tvSconto.setVisibility(View.INVISIBLE);
        }
        // Long press loads the saved data and opens the dialog to edit it. It is registered only
        // if saved data existed when the form was filled.
        if (datiAggiuntivi.icona != null || datiAggiuntivi.percentualeSconto != 0.0) {
            tvSconto.setOnLongClickListener(v -> {
                iconaScelta = datiAggiuntivi.icona;
                importoSpesa = datiAggiuntivi.importoIcona;
                percSconto = datiAggiuntivi.percentualeSconto;
                tipoSconto = datiAggiuntivi.tipoSconto;
                mettiDialogoSpese();
                return true;
            });
        }
        tvCalculatorImporto.setVisibility(View.VISIBLE);
        // Text that does not parse opens the calculator at 0. All five calculators share request
        // code 778. They are told apart by the target field id passed in.
        tvCalculatorImporto.setOnClickListener(v -> {
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edImporto.getId(), valore, 1, 778);
            calcolatrice.setTargetFragment(this, 778);
            try {
                // The calculator is skipped when the fragment is not attached to a manager. Any
                // failure while showing it is only printed.
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorPrezzo.setVisibility(View.VISIBLE);
        tvCalculatorPrezzo.setOnClickListener(v -> {
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edPrezzo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edPrezzo.getId(), valore, 4, 778);
            calcolatrice.setTargetFragment(this, 778);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorQuantita.setVisibility(View.VISIBLE);
        tvCalculatorQuantita.setOnClickListener(v -> {
            double valore = 0.0;
            try {
                valore = Double.parseDouble(edQuantita.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edQuantita.getId(), valore, 2, 778);
            calcolatrice.setTargetFragment(this, 778);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorOdo.setVisibility(View.VISIBLE);
        tvCalculatorOdo.setOnClickListener(v -> {
            int valore = 0;
            try {
                // Odometer calculators parse an integer. Decimal text such as an hours value "2.5"
                // therefore opens at 0.
                valore = Integer.parseInt(edOdo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edOdo.getId(), valore, 3, 778);
            calcolatrice.setTargetFragment(this, 778);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        tvCalculatorOdo2.setVisibility(View.VISIBLE);
        tvCalculatorOdo2.setOnClickListener(v -> {
            int valore = 0;
            try {
                valore = Integer.parseInt(edOdo2.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment calcolatrice = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(), this,
                    edOdo2.getId(), valore, 3, 778);
            calcolatrice.setTargetFragment(this, 778);
            try {
                if (getFragmentManager() != null) {
                    calcolatrice.show(getFragmentManager(), "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The card chip is hidden when there are no cards. When a card is set, a tap clears it.
        // Otherwise the tap opens the card list.
        if (leCarte.size() == 0) {
            tvFuelcard.setVisibility(View.GONE);
        } else {
            mettiFuelcard();
            tvFuelcard.setOnClickListener(v -> {
                Fuelcard cartaCorrente = this.fuelcard;
                if (cartaCorrente != null && cartaCorrente.getTabId() != null) {
                    TabAdapter.getInstance().attendi(v, 100);
                    this.fuelcard = new Fuelcard();
                    mettiFuelcard();
                } else {
                    TabAdapter.getInstance().attendi1secondo(v);
                    richiamaListaFuelcard(tvFuelcard);
                }
            });
        }
        // "2" is used as the temperature unit when none is stored. The weather text is only set
        // when one can be built from the record.
        PerWeather datiTempo = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"),
                currentRif.getWeatherTemperature(), currentRif.getWeatherConditions(), currentRif.getDataRif(), false);
        if (datiTempo.getStringaTempo() != null) {
            tvWeather.setText(datiTempo.getStringaTempo());
        }
        tvWeather.setOnClickListener(v -> {
            TabAdapter.getInstance().attendi1secondo(v);
            editWeather();
        });
        ArrayList<Distributore> allDistributori = rif.getAllDistributori(null, false);
        adapterDist = new DistributoreAdapter(activity, allDistributori);
        edStazione.setAdapter(adapterDist);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start after
        // the first character.
        edStazione.setThreshold(0);
        // Picking a station copies its name and address, the address going into both address
        // fields. Coordinates are copied only when the station's latitude is non-zero, so a
        // station without a position keeps the record's previous one.
        edStazione.setOnItemClickListener((parent, itemView, position, id) -> {
            Distributore distributore = (Distributore) parent.getItemAtPosition(position);
            if (currentRif != null) {
                currentRif.setMarca(distributore.getNome());
                currentRif.setIndirizzoStation(distributore.getIndirizzo());
                currentRif.setIndirizzo(distributore.getIndirizzo());
                if (distributore.getLatitudine() != 0.0) {
                    currentRif.setLatitudine(distributore.getLatitudine());
                    currentRif.setLongitudine(distributore.getLongitudine());
                }
            }
            if (edStazione != null && mappaEdit != null && edIndirizzo != null) {
                sceltoStazione = true;
                riposizionaMapDetail(currentRif.getLatitudine(), currentRif.getLongitudine());
                edIndirizzo.setText(currentRif.getIndirizzo());
            }
        });
        // For dual-fuel vehicles the second odometer hint joins the distance unit and second fuel
        // abbreviations, e.g. "km lpg" style.
        if (dbMezzo.getAlimentazione2() != 0) {
            String hintOdo2 = String.format("%s %s",
                    getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()],
                    getContext().getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione2()]
                            .toLowerCase());
            layoutEdOdo2.setHint(hintOdo2);
            if (currentRif.getTipoRif() == 1) {
                llOdo2.setVisibility(View.VISIBLE);
                // A stored -1 is shown as "0". A stored 0 leaves the field empty.
                int spedito = currentRif.getSpedito();
                if (spedito == -1) {
                    spedito = 0;
                }
                if (currentRif.getSpedito() != 0) {
                    edOdo2.setText("" + spedito);
                }
            }
        }
        bottoneCercaStazione.setVisibility(View.GONE);
        bottoneSearch.setOnClickListener(v -> {
            if (currentRif != null) {
                // With no position on the record (both coordinates 0.0), the picker centres on the
                // device's last known location. The radius is 1000.0 in both cases.
                if (currentRif.getLatitudine() == 0.0 && currentRif.getLongitudine() == 0.0) {
                    TabAdapter.lanciaPlacePicker(1000.0, myLatitude, myLongitude, this, "DialogRifornimento", 1);
                } else {
                    TabAdapter.lanciaPlacePicker(1000.0, currentRif.getLatitudine(),
                            currentRif.getLongitudine(), this, "DialogRifornimento", 1);
                }
            }
        });
        edNote.setText(currentRif.getNote());
        edIndirizzo.setText(currentRif.getIndirizzo());
        // A latitude of exactly 0.0 is treated as "no position" and shows a placeholder. The
        // MapView needs onCreate before getMapAsync can deliver the map.
        if (currentRif.getLatitudine() == 0.0) {
            mappaEdit.setImageResource(R.drawable.placeholder_map);
        } else {
            mappaEdit.setVisibility(View.GONE);
            parteFoto.setVisibility(View.VISIBLE);
            mf.setVisibility(View.VISIBLE);
            mf.onCreate(null);
            mf.getMapAsync(onMapReadyCallback1(currentRif.getLatitudine(), currentRif.getLongitudine()));
        }
        mappaEdit.setOnClickListener(v -> {
            if (currentRif != null) {
                if (currentRif.getLatitudine() == 0.0 && currentRif.getLongitudine() == 0.0) {
                    TabAdapter.lanciaPlacePicker(1000.0, myLatitude, myLongitude, this, "DialogRifornimento", 1);
                } else {
                    TabAdapter.lanciaPlacePicker(1000.0, currentRif.getLatitudine(),
                            currentRif.getLongitudine(), this, "DialogRifornimento", 1);
                }
            }
        });
        // Single-fuel vehicles always record the first fuel, so the switch is forced on and
        // hidden. For dual fuel, tipoRif 2 means the second fuel and turns the switch off.
        if (dbMezzo.getAlimentazione2() == 0) {
            switchBenz.setChecked(true);
            switchBenz.setVisibility(View.GONE);
        } else {
            switchBenz.setText(getContext().getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione1()]);
            if (currentRif.getTipoRif() == 2) {
                switchBenz.setChecked(false);
            } else {
                switchBenz.setChecked(true);
                llOdo2.setVisibility(View.VISIBLE);
            }
        }
        // On means first fuel: the second odometer row and first-fuel unit labels are shown, and
        // auto-fill returns for new records. Off hides both the row and auto-fill and switches to
        // second-fuel labels.
        switchBenz.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutEdOdo2.setHint(getContext().getResources()
                        .getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione2()]);
                llOdo2.setVisibility(View.VISIBLE);
                if (currentRif.getTipoRif() == 1) {
                    int spedito = currentRif.getSpedito();
                    if (spedito == -1) {
                        spedito = 0;
                    }
                    if (currentRif.getSpedito() != 0) {
                        edOdo2.setText("" + spedito);
                    }
                }
                if (this.tabId == null) {
                    bottoneAuto.setVisibility(View.VISIBLE);
                }
                strLitri = TabAdapter.getInstance().getStrLitri1(dbMezzo);
                sistemaGliHint();
            } else {
                llOdo2.setVisibility(View.GONE);
                bottoneAuto.setVisibility(View.INVISIBLE);
                strLitri = TabAdapter.getInstance().getStrLitri2(dbMezzo);
                sistemaGliHint();
            }
        });
        // parziale 0 means a full tank, so the switch starts checked.
        if (currentRif.getParziale() == 0) {
            switchPieno.setChecked(true);
        } else {
            switchPieno.setChecked(false);
        }
        // A per-vehicle preference keyed by its id relabels the full-tank switch as "reserve".
        if (variePreferenze.getBoolean("calcolo_consumo_" + currentRif.getMezzoId(), false)) {
            switchPieno.setText(getResources().getString(R.string.reserve));
        }
        // The photo button is hidden on devices without any camera.
        if (!MyApplication.getInstance().getAppContext().getPackageManager()
                .hasSystemFeature("android.hardware.camera.any")) {
            bottoneFoto.setVisibility(View.GONE);
        } else {
            bottoneFoto.setOnClickListener(v -> richiediFoto(false, false, true));
        }
        bottoneAuto.setOnClickListener(v -> autoFill());
        LinearLayout lineaBottoni = (LinearLayout) view.findViewById(R.id.linea_bottoni);
        cat1 = (TextView) view.findViewById(R.id.cat1);
        cat2 = (TextView) view.findViewById(R.id.cat2);
        cat3 = (TextView) view.findViewById(R.id.cat3);
        cat4 = (TextView) view.findViewById(R.id.cat4);
        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
        // Up to four categories, each shown only when its name is non-empty. categoriaScelta holds
        // 0 for none or 1 to 4. Selecting one deselects the rest and colours its text with the
        // vehicle's colour for that slot. Tapping the selected one clears it back to 0.
        if (dbMezzo.getUsaCategorie() > 0) {
            lineaBottoni.setVisibility(View.VISIBLE);
            if (dbMezzo.getCategoria1() != null && !dbMezzo.getCategoria1().equals("")) {
                cat1.setText(dbMezzo.getCategoria1());
                cat1.setOnClickListener(v -> {
                    if (categoriaScelta == 1) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 1;
                        cat1.setBackgroundResource(coloreCategoriaSelezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(dbMezzo.getColoreCat1());
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat1.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria2() != null && !dbMezzo.getCategoria2().equals("")) {
                cat2.setText(dbMezzo.getCategoria2());
                cat2.setOnClickListener(v -> {
                    if (categoriaScelta == 2) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 2;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaSelezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(dbMezzo.getColoreCat2());
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat2.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria3() != null && !dbMezzo.getCategoria3().equals("")) {
                cat3.setText(dbMezzo.getCategoria3());
                cat3.setOnClickListener(v -> {
                    if (categoriaScelta == 3) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 3;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaSelezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(dbMezzo.getColoreCat3());
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    }
                });
            } else {
                cat3.setVisibility(View.GONE);
            }
            if (dbMezzo.getCategoria4() != null && !dbMezzo.getCategoria4().equals("")) {
                cat4.setText(dbMezzo.getCategoria4());
                cat4.setOnClickListener(v -> {
                    if (categoriaScelta == 4) {
                        categoriaScelta = 0;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(coloreCategoriaTestoDeselezionato);
                    } else {
                        categoriaScelta = 4;
                        cat1.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat2.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat3.setBackgroundResource(coloreCategoriaDeselezionata);
                        cat4.setBackgroundResource(coloreCategoriaSelezionata);
                        cat1.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat2.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat3.setTextColor(coloreCategoriaTestoDeselezionato);
                        cat4.setTextColor(dbMezzo.getColoreCat4());
                    }
                });
            } else {
                cat4.setVisibility(View.GONE);
            }
        } else {
            lineaBottoni.setVisibility(View.GONE);
        }
        System.out.println("currentRif cat = " + currentRif.getCategoria() + " " + categoriaScelta);
        // restore the saved category selection
        if (currentRif.getCategoria() == 1) {
            cat1.performClick();
        }
        if (currentRif.getCategoria() == 2) {
            cat2.performClick();
        }
        if (currentRif.getCategoria() == 3) {
            cat3.performClick();
        }
        if (currentRif.getCategoria() == 4) {
            cat4.performClick();
        }
        // This is the closing counterpart of changeListener(true) at the start and must stay after
        // every programmatic change above, including the simulated category clicks.
        changeListener(false);
    }
}
