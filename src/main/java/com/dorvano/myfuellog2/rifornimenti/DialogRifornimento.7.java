package com.dorvano.myfuellog2.rifornimenti;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Dialog fragment for a fuel-up entry. It also hosts the settings dialog that sets the field order
 * and the fixed decimals for price, quantity and amount.
 */
public class DialogRifornimento extends DialogFragment implements
        View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private FieldRifornimentoRecyclerViewAdapter mAdapter;
    private List<String> mContentItems;

    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    /**
     * Decimals applied when an auto-decimal box is ticked. The matching spinner moves to this
     * value + 1, because spinner position 0 is the blank "off" entry.
     */
    private int defdecQuantita = 3;
    private int defDecPrezzo = 3;
    private int defDecImporto = 2;

    private TextView segnalazione;
    private SharedPreferences variePreferenze;
    /**
     * One-based positions of the four fields. Each is saved under the same key when the settings
     * dialog is confirmed.
     */
    private int ordineOdo;
    private int ordinePrezzo;
    private int ordineImporto;
    private int ordineQuantita;

    private CheckBox checkAutoPrezzo;
    private CheckBox checkAuto910;
    private CheckBox checkAutoQuantita;
    private CheckBox checkAutoImporto;
    private AppCompatSpinner spinnerDecPrezzo;
    private AppCompatSpinner spinnerDecQuantita;
    private AppCompatSpinner spinnerDecImporto;
    private boolean autoDecPrezzo = false;
    private boolean autoDec910 = false;
    private boolean autoDecImporto = false;
    private boolean autoDecQuantita = false;

    private DbMezzo dbMezzo;
    private AppCompatEditText edImporto;
    private AppCompatEditText edOdo;
    private AppCompatEditText edQuantita;
    private HashMap<String, Double> exchangeRates;
    /**
     * Allowed odometer range. A typed reading outside it is reported as a red distance from
     * minOdo.
     */
    private int maxOdo;
    private int minOdo;
    private boolean usaAltraMisura;
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    private boolean utilizzaValute;
    private String valuta1;
    private String valuta2;
    private String valuta3;
    private String valutaHome;
    private View view;

    /**
     * Rewrites the status line from the current inputs. An out-of-range odometer, a converted
     * amount, a converted quantity or the distance since minOdo is shown there.
     */
    private void sistemaPerValute()
    {
        // With no home currency the conversion branch is never entered, so valutaHome.equals below
        // cannot meet null.
        if (valutaHome == null) utilizzaValute = false;
        int newOdo = 0;
        // Empty or non-numeric input leaves newOdo at 0.
        try{newOdo = Integer.parseInt(edOdo.getText().toString());} catch (NumberFormatException e) {}
        // A leading "+" makes the reading relative, and Integer.parseInt accepts the sign. With
        // minOdo 12000, "+350" parses as 350 and becomes 12350.
        if (edOdo.getText().toString().startsWith("+"))
            newOdo += minOdo;
        // distance unit 2 has no odometer range check
        if (dbMezzo.getUnitaDistanza() != 2) {
            // Out of range: the text shows newOdo - minOdo in red, and the method returns before
            // any currency or quantity text. With minOdo 12000 and 11500 typed, the text shows
            // -500.
            if ((newOdo < minOdo) || (newOdo > maxOdo)) {

                newOdo -= minOdo;
                segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
                segnalazione.setTextColor(Color.RED);
                return;
            }
        }
        // Resets the colour that an earlier out-of-range check may have set to red.
        if (MyApplication.getInstance().getNumeroTema() == 1)
            segnalazione.setTextColor(Color.LTGRAY);
        else
            segnalazione.setTextColor(Color.DKGRAY);
        if (((utilizzaValute) && ((usaValuta1) || (usaValuta2) || (usaValuta3))) || (usaAltraMisura)) {

            if ((utilizzaValute) && ((usaValuta1) || (usaValuta2) || (usaValuta3))){
                double valImporto = 0.0;
                try {valImporto = Double.parseDouble(edImporto.getText().toString());} catch (NumberFormatException e) {}
                double importoEuro = valImporto;
                double exchangeRate = 1.0;
                // These checks are not exclusive. If several flags are set, valuta3 beats valuta2,
                // which beats valuta1. A code missing from the map keeps the rate at 1.0.
                if ((usaValuta1) && (exchangeRates.containsKey(valuta1)))
                    exchangeRate = exchangeRates.get(valuta1);
                if ((usaValuta2) && (exchangeRates.containsKey(valuta2)))
                    exchangeRate = exchangeRates.get(valuta2);
                if ((usaValuta3) && (exchangeRates.containsKey(valuta3)))
                    exchangeRate = exchangeRates.get(valuta3);
                System.out.println("im exchange "+exchangeRate);
                if (utilizzaValute) {
                    //attivo il rapporto finale con l'euro
                    if (valutaHome.equals("EUR")) importoEuro = importoEuro/exchangeRate;
                    else {
                        // Divides by the foreign rate, then multiplies by the home rate. With 100
                        // entered, a rate of 1.25 and a home rate of 0.9, this gives 80, then 72.
                        // If the home code is not in the map, importoEuro keeps the amount as
                        // typed.
                        double importoConvertito = importoEuro/exchangeRate;
                        if(exchangeRates.containsKey(valutaHome)){
                            importoEuro = importoConvertito * exchangeRates.get(valutaHome);
                        }
                    }
                }
                // A zero result, for example from an empty amount field, falls back to the
                // distance since minOdo.
                if (importoEuro != 0.0) {
                    segnalazione.setText(String.format(Locale.getDefault(),"%s %s", activity.getString(R.string.importo),
                            TabAdapter.getInstance().getCurrencyFormatter().format(importoEuro)));
                }
                else {
                    newOdo -= minOdo;
                    segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
                }
            }
            // Runs after the currency text, so when both apply the quantity text replaces it.
            if (usaAltraMisura) {
                double valQuantita = 0.0;
                try {valQuantita = Double.parseDouble(edQuantita.getText().toString());} catch (NumberFormatException e) {}
                if (valQuantita != 0.0) {
                    // 3.7854117 is litres per US gallon. For unit index 0 the value is multiplied,
                    // otherwise divided. For example, 10 becomes 37.854 or 2.642.
                    if (dbMezzo.getUm1() == 0)
                        valQuantita = valQuantita * 3.7854117;
                    else valQuantita = valQuantita / 3.7854117;
                    // The label comes from fuel_unit at index getUm1(), so that index must be
                    // within the array.
                    String altaUM = activity.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()];
                    segnalazione.setText(String.format(Locale.getDefault(),"%s %.3f",altaUM, valQuantita));
                }
            }
        }
        else {
            newOdo -= minOdo;
            // Distance unit 2 gets no distance text, matching the skipped range check above.
            if (dbMezzo.getUnitaDistanza() != 2)
                segnalazione.setText(String.format(Locale.getDefault(),"%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo),newOdo));
        }
    }

    /**
     * Opens the settings dialog. Its fields can be reordered and given fixed decimals, and
     * confirming writes everything to variePreferenze.
     */
    private void visualizzaSettaggi() {

        // With autoDismiss off, the dialog stays open until onPositive calls dismiss.
        MaterialDialog alertPreferenze = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_preferences_fillup, false)
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreferences.Editor editor = variePreferenze.edit();
                        // Positions are renumbered from 1 in the list's current order, which the
                        // touch helper can change by dragging. The code after the second tab
                        // identifies the field.
                        int ordine = 0;
                        for (String item : mContentItems) {
                            ordine++;
                            String[] voci = item.split("\\t");
                            // Entries without a third tab-separated part are skipped and keep
                            // their previous order.
                            if (voci.length>2) {
                                String sigla = voci[2];
                                System.out.println("aaax "+sigla+" "+ordine);
                                if (sigla.equals("ODO")) {
                                    editor.putInt("ordineOdo", ordine);
                                    ordineOdo = ordine;
                                }
                                if (sigla.equals("QTA")) {
                                    editor.putInt("ordineQuantita", ordine);
                                    ordineQuantita = ordine;
                                }
                                if (sigla.equals("IMP")) {
                                    editor.putInt("ordineImporto", ordine);
                                    ordineImporto = ordine;
                                }
                                if (sigla.equals("PRE")) {
                                    editor.putInt("ordinePrezzo", ordine);
                                    ordinePrezzo = ordine;
                                }
                            }
                        }
                        // Stored value = spinner position - 1. An unticked box stores -1, the same
                        // default used when reading, so -1 means off.
                        if (checkAutoPrezzo.isChecked())
                            editor.putInt("autoDecimal_prezzo", spinnerDecPrezzo.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_prezzo", -1);
                        if (checkAuto910.isChecked()) {
                            editor.putBoolean("autoDecimal_910", true);
                            autoDec910=true;
                        }
                        else {
                            editor.putBoolean("autoDecimal_910", false);
                            autoDec910=false;
                        }
                        if (checkAutoImporto.isChecked())
                            editor.putInt("autoDecimal_importo", spinnerDecImporto.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_importo", -1);
                        if (checkAutoQuantita.isChecked())
                            editor.putInt("autoDecimal_quantita", spinnerDecQuantita.getSelectedItemPosition()-1);
                        else editor.putInt("autoDecimal_quantita", -1);
                        editor.apply();
                        // abbinaCampi runs with changeListener(true) before it and
                        // changeListener(false) after it.
                        changeListener(true);
                        abbinaCampi();
                        changeListener(false);
                        dialog.dismiss();
                    }})
                .build();
        // The custom view is fetched before show and its children are looked up afterwards. Every
        // reference below comes from this view.
        View alertPrefView = alertPreferenze.getCustomView();
        alertPreferenze.show();

        RecyclerView recyclerAlertPref = alertPrefView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity,2);
        recyclerAlertPref.setLayoutManager(layoutManager);

        // Each entry is "order<TAB>label<TAB>code". Sorting compares whole strings, so the order
        // holds only while every position is a single digit.
        mContentItems = new ArrayList<>();
        mContentItems.add(ordineOdo+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.odo)+"\tODO");
        mContentItems.add(ordineQuantita+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.quantity)+"\tQTA");
        mContentItems.add(ordineImporto+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.importo)+"\tIMP");
        mContentItems.add(ordinePrezzo+"\t"+ DBAdapter.getInstance().getContext().getString(R.string.price)+"\tPRE");

        Collections.sort(mContentItems);

        recyclerAlertPref.setHasFixedSize(true);
        mAdapter = new FieldRifornimentoRecyclerViewAdapter(mContentItems);
        recyclerAlertPref.setAdapter(mAdapter);

        spinnerDecPrezzo = alertPrefView.findViewById(R.id.spinner_dec_prezzo);
        spinnerDecImporto = alertPrefView.findViewById(R.id.spinner_dec_importo);
        spinnerDecQuantita = alertPrefView.findViewById(R.id.spinner_dec_quantita);
        checkAutoPrezzo = alertPrefView.findViewById(R.id.auto_dec_prezzo);
        checkAuto910 = alertPrefView.findViewById(R.id.auto_dec_910);
        checkAutoQuantita = alertPrefView.findViewById(R.id.auto_dec_quantita);
        checkAutoImporto = alertPrefView.findViewById(R.id.auto_dec_importo);
        if (this.autoDecPrezzo) checkAutoPrezzo.setChecked(true);
        if (this.autoDec910) checkAuto910.setChecked(true);
        if (this.autoDecImporto) checkAutoImporto.setChecked(true);
        if (this.autoDecQuantita) checkAutoQuantita.setChecked(true);
        // Position 0 is blank for "off", and position p means p - 1 decimals.
        String[] arrayAdapter={"","0","1","2","3","4","5"};
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,arrayAdapter);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinnerDecPrezzo.setAdapter(adapter);
        spinnerDecImporto.setAdapter(adapter);
        spinnerDecQuantita.setAdapter(adapter);
        // Reading reverses the stored -1 offset. A stored 2 selects position 3 ("2"), and a
        // missing key selects position 0.
        try {spinnerDecPrezzo.setSelection(variePreferenze.getInt("autoDecimal_prezzo", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        try {spinnerDecQuantita.setSelection(variePreferenze.getInt("autoDecimal_quantita", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        try {spinnerDecImporto.setSelection(variePreferenze.getInt("autoDecimal_importo", -1)+1);
        } catch (Exception e) {e.printStackTrace();}
        if (variePreferenze.getBoolean("autoDecimal_910", false))
            checkAuto910.setChecked(true);

        // Checkbox and spinner listeners are installed only after their initial state is set, so
        // restoring the saved state does not trigger them.
        newListenerCheck("PRE");
        newListenerSpinner("PRE");
        newListenerCheck("QTA");
        newListenerSpinner("QTA");
        newListenerCheck("IMP");
        newListenerSpinner("IMP");
        ItemTouchHelper ith = new ItemTouchHelper(_ithCallback);
        ith.attachToRecyclerView(recyclerAlertPref);
    }

    /**
     * Keeps each checkbox in step with its spinner: a position above 0 ticks the box and position
     * 0 clears it.
     */
    private void newListenerSpinner(String sigla)
    {
        if (sigla.equals("PRE"))
        spinnerDecPrezzo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // The box's listener is removed before setChecked and reinstalled after.
                    // Otherwise the box would reset the spinner to its default, and each listener
                    // would keep triggering the other.
                    checkAutoPrezzo.setOnCheckedChangeListener(null);
                    checkAutoPrezzo.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoPrezzo.setOnCheckedChangeListener(null);
                    checkAutoPrezzo.setChecked(false);
                    // Clearing price decimals also clears the 9/10 option. The quantity and amount
                    // branches have no such extra box.
                    checkAuto910.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (sigla.equals("QTA"))
            spinnerDecQuantita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    checkAutoQuantita.setOnCheckedChangeListener(null);
                    checkAutoQuantita.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoQuantita.setOnCheckedChangeListener(null);
                    checkAutoQuantita.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (sigla.equals("IMP"))
            spinnerDecImporto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    checkAutoImporto.setOnCheckedChangeListener(null);
                    checkAutoImporto.setChecked(true);
                    newListenerCheck(sigla);
                }
                else
                {
                    checkAutoImporto.setOnCheckedChangeListener(null);
                    checkAutoImporto.setChecked(false);
                    newListenerCheck(sigla);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The reverse link: ticking a box selects the default decimals and unticking it selects the
     * blank entry.
     */
    private void newListenerCheck(String sigla)
    {
        if (sigla.equals("PRE"))
        checkAutoPrezzo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    // The spinner listener is removed around setSelection for the same reason the
                    // box listener is removed in newListenerSpinner.
                    spinnerDecPrezzo.setOnItemSelectedListener(null);
                    // defDecPrezzo 3 selects position 4, which shows "3".
                    spinnerDecPrezzo.setSelection(defDecPrezzo+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecPrezzo.setOnItemSelectedListener(null);
                    spinnerDecPrezzo.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
        if (sigla.equals("QTA"))
        checkAutoQuantita.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    spinnerDecQuantita.setOnItemSelectedListener(null);
                    spinnerDecQuantita.setSelection(defdecQuantita+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecQuantita.setOnItemSelectedListener(null);
                    spinnerDecQuantita.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
        if (sigla.equals("IMP"))
        checkAutoImporto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    spinnerDecImporto.setOnItemSelectedListener(null);
                    spinnerDecImporto.setSelection(defDecImporto+1);
                    newListenerSpinner(sigla);
                }
                else
                {
                    spinnerDecImporto.setOnItemSelectedListener(null);
                    spinnerDecImporto.setSelection(0);
                    newListenerSpinner(sigla);
                }
            }
        });
    }
}
