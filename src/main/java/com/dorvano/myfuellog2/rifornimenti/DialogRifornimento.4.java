package com.dorvano.myfuellog2.rifornimenti;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.OpenWeather;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DialogRifornimento extends DialogFragment implements
        View.OnClickListener, OnMapReadyCallback,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    GoogleAccountCredential mCredential;
    private double misuraTemperatura;
    private String misuraCondizioni;
    private String tabId;
    private String mezzoId;
    private int minOdo;
    private double percSconto;
    private String iconaScelta;
    private double importoSpesa;
    private int categoriaScelta = 0;
    private String simboloCurrency;
    private String valutaHome;
    private int numDecImporto;
    private int numdecQuantita;
    private int ordineImporto;
    private int ordineOdo;
    private int ordinePrezzo;
    private int ordineQuantita;
    private DateFormat df;
    private NumberFormat nfPrezzo;
    private TextView nomeVeicolo;
    private ArrayList<Fuelcard> leCarte;
    private SharedPreferences variePreferenze;
    private DbMezzo dbMezzo;
    private DbRif currentRif;
    private SqlRif.DatiAggiuntivi datiAggiuntivi;
    private int tipoSconto;
    private String strLitri;
    private boolean usaAltraMisura;
    private boolean utilizzaValute;
    private String valuta1;
    private String valuta2;
    private String valuta3;
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    private OpenWeather openWeather;
    private HashMap<String, Double> exchangeRates;
    private int coloreCategoriaDeselezionata;
    private int coloreCategoriaSelezionata;
    private int coloreCategoriaTestoDeselezionato = 0;
    private int coloreCategoriaTestoSelezionato;




    private String registraManutenzione(DbRif currentRif) {
        DbManutenzione manutenzione = new DbManutenzione();
        manutenzione.setOdo(currentRif.getOdo());
        manutenzione.setPrezzo(datiAggiuntivi.importoIcona);
        manutenzione.setQuantita(1.0);
        manutenzione.setNote("");
        manutenzione.setRicambio(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
        manutenzione.setLatitudine(currentRif.getLatitudine());
        manutenzione.setLongitudine(currentRif.getLongitudine());
        manutenzione.setIndirizzo(currentRif.getIndirizzo());
        manutenzione.setPlaceId(currentRif.getPlaceId());
        manutenzione.setIcona(iconaScelta);
        manutenzione.setDataManutenzione(currentRif.getDataRif());
        manutenzione.setIntervento("");
        manutenzione.setMezzoId(currentRif.getMezzoId());
        manutenzione.setOfficina(currentRif.getMarca());
        manutenzione.setViaggio("");
        manutenzione.setEsclusoDaViaggio(1);

        // The maintenance entry always has quantity 1 and is excluded from trips. Its price is the
        // extra-expense amount stored in datiAggiuntivi.
        String manId = new SqlManutenzione(true).registraManutenzione(manutenzione, false);
        System.out.println("Registrata manutenzione =======" + manId);
        // A calendar event is added only when both preferences are on. useCalendarSpe defaults to
        // true.
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarSpe",true)) {
            new AggiornaCalendarioTask(mCredential, manutenzione, dbMezzo, getActivity()).execute();
        }
        return manId;
    }





    private void aggiornaInserimento() {
        if (utilizzaValute && (usaValuta1 || usaValuta2 || usaValuta3)) {
            Double originalValue = currentRif.getPrezzo();
            String skrittaNote ="";
            System.out.println("valuta 1="+valuta1+ " e "+usaValuta1);
            System.out.println("valuta 2="+valuta2+ " e "+usaValuta2);
            System.out.println("valuta 3="+valuta3+ " e "+usaValuta3);
            System.out.println("valuta H="+valutaHome);
            double rate=1;
            String provenienza="";
            // Checks run in order 1, 2, 3, so the last flagged currency found in exchangeRates
            // sets the rate. If none is found, the rate stays 1 and the source currency stays
            // empty.
            if (usaValuta1 && exchangeRates.containsKey(valuta1)) {
               rate = exchangeRates.get(valuta1);
               provenienza=valuta1;
            }
            if (usaValuta2 && exchangeRates.containsKey(valuta2)) {
                rate = exchangeRates.get(valuta2);
                provenienza=valuta2;
            }
            if (usaValuta3 && exchangeRates.containsKey(valuta3)) {
                rate = exchangeRates.get(valuta3);
                provenienza=valuta3;
            }

            // Rates are keyed against the euro, so dividing by the rate gives the amount in euros.
            // For example, 100.00 at a rate of 2.0 becomes 50.00.
            if (valutaHome.equals("EUR")){  //divido perchè rate è stato trovato sull'euro
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo()/rate, numDecImporto));
            }else { //devo calcolare il rapporto fra quello che ho e home su base euro
                // This converts through the euro: 100 / 2.0 = 50 EUR, then 50 × 1.2 = 60.00 in the
                // home currency, and the stored rate becomes 2.0 / 1.2 ≈ 1.6667. If the home
                // currency is not in exchangeRates, the price is left unconverted.
                double valoreEuro = currentRif.getPrezzo()/rate;
                if (exchangeRates.containsKey(valutaHome)) {
                    currentRif.setPrezzo(TabAdapter.round(valoreEuro*exchangeRates.get(valutaHome), numDecImporto));
                    rate = rate / exchangeRates.get(valutaHome);
                }
            }

            if (usaValuta1 || usaValuta2 || usaValuta3) {
                // originalValue was captured before conversion, so the note shows the amount as
                // entered in the foreign currency. This replaces any earlier note.
                skrittaNote = String.format(Locale.getDefault(),"%s %.2f (%.4f %s/%s)", provenienza, originalValue, rate, provenienza, valutaHome);
                currentRif.setNote(skrittaNote);
            }
            System.out.println("valuta alla "+rate);
        }

        // This must run after the currency note so that the original quantity can be put in front
        // of it.
        if (usaAltraMisura) {
            double volume=0;
            //controllo se = che unita', e vedo a cosa devo fare il cambio
            if (dbMezzo.getUm1()==0) { //litri a galloni
                // 3.7854117 is litres per US gallon, so 10.000 entered becomes 37.854 before
                // rounding to numdecQuantita.
                volume=currentRif.getQuantita()*3.7854117;
            }else{ //galloni a litri
                volume=currentRif.getQuantita()/3.7854117;
            }
            // getUm1Alt() is 1-based while the array index is 0-based.
            String descUnita = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1Alt() -1 ];
            if (currentRif.getNote().equals("")) {
                // The note is written before setQuantita so that it keeps the quantity as entered.
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f", descUnita, currentRif.getQuantita()));
            } else {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f - %s", descUnita, currentRif.getQuantita(), currentRif.getNote()));
            }
            double approx=TabAdapter.round(volume, numdecQuantita);
            currentRif.setQuantita(approx);
        }

        System.out.println("perOdo weather "+openWeather);
        //fai aggiornamenti conseguenti prima del salvataggio nel db e lo devi fare ma poi vedi come riassegnare importo etc
        currentRif.setCategoria(categoriaScelta);

        // If the weather fields fail to read, the error is only printed and the previous
        // temperature and condition are kept.
        if (openWeather != null) {
            try {
                misuraCondizioni = openWeather.currentCondition.getCondition();
                misuraTemperatura = openWeather.temperature.getTemp();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is rebuilt on every call. The icon and amount are set only when both an icon and a
        // nonzero amount exist. registraManutenzione reads importoIcona from here, so it must run
        // after this method.
        datiAggiuntivi = new SqlRif.DatiAggiuntivi();
        if (iconaScelta != null && importoSpesa != 0) {
            datiAggiuntivi.icona = iconaScelta;
            datiAggiuntivi.importoIcona = importoSpesa;
        }

        if (percSconto !=0) {
            datiAggiuntivi.percentualeSconto = percSconto;
            datiAggiuntivi.tipoSconto = tipoSconto;
        }

        if (datiAggiuntivi.percentualeSconto != 0) {
            //lo sconto lo fai sul prezzo senza aggiunte
            if (datiAggiuntivi.tipoSconto <2) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f%% %s %.2f %s", activity.getString(R.string.discount_percentage), datiAggiuntivi.percentualeSconto, activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo() - (currentRif.getPrezzo() * datiAggiuntivi.percentualeSconto / 100), 2));
            }

            if (datiAggiuntivi.tipoSconto==2) { //fisso a litro
                // This is a per-unit discount: 60.00 / 40 = 1.50, minus 0.10 gives 1.40, then 1.40
                // × 40 = 56.00.
                double nuovoPrezzoLitro=currentRif.getPrezzo()/currentRif.getQuantita()-datiAggiuntivi.percentualeSconto;
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.3f %s %.2f %s", activity.getString(R.string.discount_per_quantity, TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri), datiAggiuntivi.percentualeSconto, activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                currentRif.setPrezzo(TabAdapter.round(currentRif.getQuantita() * nuovoPrezzoLitro, 2));
            }

            if (datiAggiuntivi.tipoSconto == 3) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f %s %s %.2f %s", activity.getString(R.string.discount_per_total), datiAggiuntivi.percentualeSconto, TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.total), currentRif.getPrezzo(), TabAdapter.getInstance().getSimboloCurrency()));
                // This is a fixed amount off the total: 60.00 − 5.00 = 55.00.
                currentRif.setPrezzo(TabAdapter.round(currentRif.getPrezzo() - datiAggiuntivi.percentualeSconto, 2));
            }

            // Mileage reimbursement only writes a note with the distance since minOdo. The price
            // is left unchanged.
            if (datiAggiuntivi.tipoSconto == 4) {
                currentRif.setNote(String.format(Locale.getDefault(),"%s %.2f %s %s %d %s", activity.getString(R.string.mileage_reimbursement), datiAggiuntivi.percentualeSconto, TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.distance), currentRif.getOdo() - minOdo, "km")); //volendo temo US serve la chiave del dizionario
            }
        }
    }
    
    
    



    /**
     * The ids go in the arguments bundle so they are still there when the fragment is recreated.
     */
    public static DialogRifornimento newInstance(String tabId, String mezzoId) {
        DialogRifornimento editDialog = new DialogRifornimento();
        Bundle args = new Bundle();
        args.putString("tabId", tabId);
        args.putString("mezzoId", mezzoId);
        editDialog.setArguments(args);
        return editDialog;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert_edit_rifornimento, container);
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        nfPrezzo = NumberFormat.getNumberInstance();
        nfPrezzo.setMaximumFractionDigits(4);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Registration goes through the application-level context from DBAdapter rather than the
        // fragment's own.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

        //receive parameters from the calling activity
        tabId = getArguments().getString("tabId", null);
        mezzoId = getArguments().getString("mezzoId", null);

        // Theme 1 uses a dark background for unselected categories and light grey for the selected
        // one. Other themes use grey shades.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            coloreCategoriaSelezionata = R.drawable.round_bg_grey_light;
            coloreCategoriaDeselezionata = R.drawable.round_bg_black;
            coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700);
            coloreCategoriaTestoSelezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_700);

        } else {
            coloreCategoriaDeselezionata = R.drawable.round_bg_grey_light;
            coloreCategoriaSelezionata = R.drawable.round_bg_grey;
            coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500);
            coloreCategoriaTestoSelezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.red_600);

        }



        SqlTipoSpesa sts = new SqlTipoSpesa();
        leCarte = sts.getAllFuelcard();

        ordineImporto = variePreferenze.getInt("ordineImporto", 0);
        ordineQuantita = variePreferenze.getInt("ordineQuantita", 0);
        ordineOdo = variePreferenze.getInt("ordineOdo", 0);
        ordinePrezzo = variePreferenze.getInt("ordinePrezzo", 0);

        // Once the keys exist, the saved order is read. On the first showing the defaults 1–4 are
        // only stored, so the four fields keep the 0 read above until the next showing.
        if (variePreferenze.contains("ordineOdo")) {
            ordineOdo = variePreferenze.getInt("ordineOdo", 1);
            ordineQuantita = variePreferenze.getInt("ordineQuantita", 2);
            ordineImporto = variePreferenze.getInt("ordineImporto", 3);
            ordinePrezzo = variePreferenze.getInt("ordinePrezzo", 4);

        } else {
            variePreferenze.edit().putInt("ordineOdo", 1).putInt("ordineQuantita", 2).putInt("ordineImporto", 3).putInt("ordinePrezzo", 4).apply();
        }



        simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();

        riempiForm(view);

        // getDialog() is null when the fragment is not shown as a dialog, so a failure here is
        // only printed.
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    private void listaAuto(int azione, View v) {
        /*
        azione 1 cambia anche il veicolo del rifornimento corrente e ricarica il form
         */
        SqlMezzo mezze = new SqlMezzo();
        // The names array is filled in the same order as elencoAuto, so the callback's index
        // points to the matching vehicle.
        final ArrayList<DbMezzo> elencoAuto = mezze.getAllMezzi(true, true);
        String[] elenco = new String[elencoAuto.size()];
        for (int xm=0;xm<elencoAuto.size();xm++) {
            elenco[xm] = elencoAuto.get(xm).getNome();
        }

        new MaterialDialog.Builder(activity)
                .items(elenco)
                .itemsCallback((dialog, view, which, text) -> {
                    System.out.println("Questo scelto "+text+ " posizione "+which);
                    nomeVeicolo.setText(elencoAuto.get(which).getNome());
                    dbMezzo = elencoAuto.get(which);
                    // Only with azione 1 does the current refuel move to the chosen vehicle and
                    // the form reload. Otherwise just the shown name and dbMezzo change.
                    if (azione == 1) {
                        currentRif.setMezzoId(dbMezzo.getTabId());
                        mezzoId = dbMezzo.getTabId();
                        riempiForm(v);
                    }
                }).show();

    }

}
