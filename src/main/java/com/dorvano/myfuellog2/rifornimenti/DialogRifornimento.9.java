package com.dorvano.myfuellog2.rifornimenti;
import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.RifornimentoAutomatico;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.TipoSpesaAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog for one refuel entry. It handles view clicks, map readiness, and the date and time
 * pickers' callbacks.
 */
public class DialogRifornimento
        extends DialogFragment
        implements View.OnClickListener,
        OnMapReadyCallback,
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {

    private DbMezzo dbMezzo;
    private String tabId;

    private AppCompatEditText edNote, edOdo, edQuantita, edImporto, edPrezzo, edImportoSpesa, edSconto;
    private RadioButton scontoPerc, scontoPrezzoL, scontoTotale, rimborsoChilometrico;
    private AutoCompleteTextView edTipoSpesa;
    private String strLitri;

    private View view;

    private int numDecImporto;
    private int numDecPrezzo;
    private int numdecQuantita;

    // Carburante
    private DbRif currentRif;
// AGGIUNTA SCONTO
   private double percSconto;
   private int tipoSconto;

    private double importoSpesa;

    private TextView abbrevAzione;

    //   gestione Icona
    private String iconaScelta;

    private MaterialDialog dialogExpense;
    /**
     * Taken from the DBAdapter singleton when the fragment is constructed, not from the fragment's
     * own attachment.
     */
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    private SqlRif.DatiAggiuntivi datiAggiuntivi;

    private TipoSpesaAdapter adapterTipo;

    /**
     * Builds the discount and extra-expense dialog. With tabId null the refuel is new, and
     * confirming only stores the choices. With an existing refuel, only the discount can be
     * edited, and confirming rewrites the amount and the note.
     */
    private void mettiDialogoSpese() {
// Init Dialog Views
        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
        ArrayList<DbTipoSpesa> listaTipoSpesa = sqlTipoSpesa.getAllTipoSpesa(currentRif.getMezzoId(), true, 2,true);

        dialogExpense = new MaterialDialog.Builder(activity)
                .customView(R.layout.alert_spesa_sconto_fillup,false)
                .autoDismiss(false)
                .build();
        View contentView = dialogExpense.getCustomView();

        if (contentView == null) {
            return;
        }

        ImageView bottone_delete = contentView.findViewById(R.id.bottone_delete);
        ImageView bottone_accept = contentView.findViewById(R.id.bottone_accept);
        bottone_accept.setOnClickListener(v -> {
            // New refuel: values go into the fields and datiAggiuntivi only. The totals are left
            // untouched here.
            if (tabId == null) {

                if (iconaScelta != null) {
                    if (!edImportoSpesa.getText().toString().equals("")) {
                        importoSpesa = Double.parseDouble(edImportoSpesa.getText().toString());
                        datiAggiuntivi.importoIcona = Double.parseDouble(edImportoSpesa.getText().toString());
                        datiAggiuntivi.icona = iconaScelta;
                    }
                };
                    // Discount type codes: 1 percentage, 2 per unit, 3 on the total, 4 mileage
                    // reimbursement. Type 1 is the default when no radio button is checked.
                    if (!edSconto.getText().toString().equals("")) {
                        percSconto = Double.parseDouble(edSconto.getText().toString());
                        datiAggiuntivi.percentualeSconto = Double.parseDouble(edSconto.getText().toString());
                        tipoSconto = 1;
                        datiAggiuntivi.tipoSconto = 1;
                        if (scontoPerc.isChecked()) {
                            tipoSconto = 1;
                            datiAggiuntivi.tipoSconto = 1;

                        } else if (scontoPrezzoL.isChecked()) {
                            tipoSconto = 2;
                            datiAggiuntivi.tipoSconto = 2;

                        } else if (scontoTotale.isChecked()) {
                            tipoSconto = 3;
                            datiAggiuntivi.tipoSconto = 3;

                        } else if (rimborsoChilometrico.isChecked()) {
                            tipoSconto = 4;
                            datiAggiuntivi.tipoSconto = 4;

                        }
                    } else {
                        percSconto = 0.0;
                        datiAggiuntivi.tipoSconto = 0;
                        datiAggiuntivi.percentualeSconto = 0.0;
                    }
                    if (edTipoSpesa.getText().toString().equals("")) {
                        iconaScelta = null;
                        datiAggiuntivi.icona = null;
                    }
                    // An expense type that was typed and then cleared drops any icon picked
                    // before, so no expense is kept.
                    if (iconaScelta==null || iconaScelta.equals("")){
                        iconaScelta = null;
                        datiAggiuntivi.icona = null;
                    };
                // An expense description takes precedence over the discount in the short label.
                if (iconaScelta == null && percSconto == 0.0) {
                    abbrevAzione.setText("");
                } else if (iconaScelta != null) {
                    abbrevAzione.setText(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));
                } else if (percSconto != 0.0) {

                    String perc;
                    // Percentages show two decimals and amounts three. For example, 5 gives
                    // "-5.00%" and 0.05 gives "-0.050".
                    if (tipoSconto < 2) {
                        perc = String.format(Locale.getDefault(),"-%.2f%%",percSconto);
                    } else {
                        perc = String.format(Locale.getDefault(),"-%.3f",percSconto);

                    }
                    abbrevAzione.setText(perc);
                }


            } else {
                //devo calcolare il nuovo importo unitario, scontato
                double oldSconto = datiAggiuntivi.percentualeSconto;
                int oldType = datiAggiuntivi.tipoSconto;
                // Only types 1 to 3 are set here. The mileage reimbursement button does not change
                // the default of 1.
                if (!edSconto.getText().toString().equals("")) {
                    datiAggiuntivi.percentualeSconto = Double.parseDouble(edSconto.getText().toString());
                    datiAggiuntivi.tipoSconto = 1;
                    if (scontoPerc.isChecked()) {
                        datiAggiuntivi.tipoSconto = 1;

                    } else if (scontoPrezzoL.isChecked()) {
                        datiAggiuntivi.tipoSconto = 2;

                    } else if (scontoTotale.isChecked()) {
                        datiAggiuntivi.tipoSconto = 3;

                    }
                } else {
                    datiAggiuntivi.tipoSconto = 0;
                    datiAggiuntivi.percentualeSconto = 0.0;
                }

                // Recalculates only when the type or the value changed, so confirming an unchanged
                // discount does not apply it twice.
                if (datiAggiuntivi.tipoSconto != oldType || datiAggiuntivi.percentualeSconto != oldSconto) {
                    //provveduo a cambiare il totale del pieno in base all'eventuale sconto effettuato
                    double quantita = 0;
                    // An empty or unreadable field counts as 0. A quantity of 0 makes the double
                    // division give Infinity or NaN; it does not throw.
                    try {
                        quantita = Double.parseDouble(edQuantita.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    double totale = 0;
                    try {
                        totale = Double.parseDouble(edImporto.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    double prezzo = totale / quantita;
                    // totale senza lo sconto precedente
                    double ultimox = totale;

                    // First undo the old discount to get the gross total, ultimox. For 10% off a
                    // total of 90: 90 * 100 / 90 = 100. For 0.10 per unit on 45 units at 90: price
                    // 2 + 0.10 = 2.10, gross 94.50. For 5 off a total of 90: gross 95.
                    if (oldSconto != 0) {
                        if (oldType < 2) {
                            ultimox = totale * 100 / (100 - oldSconto);
                            prezzo = ultimox / quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                        if (oldType == 2) {
                            prezzo = prezzo + oldSconto;
                            ultimox = prezzo * quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                        if (oldType == 3) {
                            ultimox = totale + oldSconto;
                            prezzo = ultimox / quantita;
                            System.out.println("Ultimox " + ultimox);
                        }
                    }
                    System.out.println("Ulti " + ultimox + " " + datiAggiuntivi.tipoSconto + " " + datiAggiuntivi.percentualeSconto + " " + prezzo);

                    // totale con il nuovo sconto
                    double scontato;
                    // Then apply the new discount to the gross total. For 10% of 100 the result is
                    // 90.
                    if (datiAggiuntivi.tipoSconto < 2) {
                        scontato = ultimox - datiAggiuntivi.percentualeSconto * ultimox / 100;
                        prezzo = scontato * quantita;
                    } else {
                        scontato = ultimox;
                    }
                    // Per unit uses the gross unit price from the undo step. For (2.10 - 0.10) *
                    // 45 the result is 90.
                    if (datiAggiuntivi.tipoSconto == 2) {
                        scontato = (prezzo - datiAggiuntivi.percentualeSconto) * quantita;
                    }
                    if (datiAggiuntivi.tipoSconto == 3) {
                        scontato = scontato - datiAggiuntivi.percentualeSconto;
                    }
                    // Rounded to the same number of decimals used for amounts elsewhere in the
                    // form.
                    edImporto.setText("" + TabAdapter.round(scontato, numDecImporto));
// Se necessario genero la nota.
                    if (datiAggiuntivi.tipoSconto < 2) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.2f%% %s %.2f %s", activity.getString(R.string.discount_percentage), datiAggiuntivi.percentualeSconto,activity.getString(R.string.total), ultimox, TabAdapter.getInstance().getSimboloCurrency()));
                    }
                    if (datiAggiuntivi.tipoSconto == 2) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.3f %s %.2f %s",activity.getString(R.string.discount_per_quantity,TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri), datiAggiuntivi.percentualeSconto,activity.getString(R.string.total),ultimox, TabAdapter.getInstance().getSimboloCurrency()));
                    }
                    if (datiAggiuntivi.tipoSconto == 3) {
                        edNote.setText(String.format(Locale.getDefault(),"%s %.2f %s %s %.2f %s", activity.getString(R.string.discount_per_total), datiAggiuntivi.percentualeSconto,TabAdapter.getInstance().getSimboloCurrency(), activity.getString(R.string.total),ultimox, TabAdapter.getInstance().getSimboloCurrency()));

                    }
                }


            }
            // A failure to hide the keyboard is only logged, so the dialog still closes.
            try {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            } catch (Exception e) {
                e.printStackTrace();
            }

            dialogExpense.dismiss();
        });
// inizializzo lista TipoSpesa
        edTipoSpesa = contentView.findViewById(R.id.edTipoSpesa);
        edImportoSpesa = contentView.findViewById(R.id.edImporto);

        // Nascondiamo importo e tipo spesa per un rifornimento già esistente
        if (tabId!=null) {
                edTipoSpesa.setVisibility(View.GONE);
                edImportoSpesa.setVisibility(View.GONE);
        } else {
            edTipoSpesa.setSelectAllOnFocus(false);

            adapterTipo = new TipoSpesaAdapter(getActivity(), listaTipoSpesa);
            edTipoSpesa.setAdapter(adapterTipo);
            // A threshold of 0 lets the suggestion list open without typing.
            edTipoSpesa.setThreshold(0);
            edTipoSpesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //set icona scelta
                    DbTipoSpesa tipoSpesa = (DbTipoSpesa) adapterView.getItemAtPosition(i);
                    // The icon is set only when a list item is picked. Free text that matches
                    // nothing keeps the previous icon.
                    iconaScelta = tipoSpesa.getIcona();
                    edImportoSpesa.requestFocus();
                }
            });
        }
// TITOLO
        TextView titolo = contentView.findViewById(R.id.titolo);
        titolo.setText(activity.getString(R.string.discount));
// recupero view per impostare lo sconto
        edSconto = contentView.findViewById(R.id.edSconto);
        scontoPerc = contentView.findViewById(R.id.sconto_perc);
        scontoPrezzoL = contentView.findViewById(R.id.sconto_litro);
        scontoTotale = contentView.findViewById(R.id.sconto_total);
        rimborsoChilometrico = contentView.findViewById(R.id.rimborso_km);
        rimborsoChilometrico.setVisibility(View.VISIBLE);
        TextInputLayout layoutSconto = contentView.findViewById(R.id.layout_sconto);
        scontoPrezzoL.setText(String.format(Locale.getDefault(),getString(R.string.discount_per_quantity),TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri));
        scontoPerc.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.discount_percentage));
                layoutSconto.requestFocus();
            }
        });
        scontoPrezzoL.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(String.format(Locale.getDefault(),getString(R.string.discount_per_quantity),TabAdapter.getInstance().getSimboloCurrency() + "/" + strLitri));
                layoutSconto.requestFocus();
            }
        });
        scontoTotale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.discount_per_total));
                layoutSconto.requestFocus();
            }
        });

        rimborsoChilometrico.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                layoutSconto.setHint(getString(R.string.mileage_reimbursement));
                layoutSconto.requestFocus();
            }
        });

// se c'è già uno sconto imposto il valore e il tipo
        if (datiAggiuntivi.percentualeSconto != 0) {
            edSconto.setText("" + datiAggiuntivi.percentualeSconto);
            if (datiAggiuntivi.tipoSconto < 2) {
                scontoPerc.setChecked(true);
            } else if (datiAggiuntivi.tipoSconto == 2) {
                scontoPrezzoL.setChecked(true);
            } else if (datiAggiuntivi.tipoSconto == 3) {
                scontoTotale.setChecked(true);
            }
        }



        bottone_delete.setVisibility(View.VISIBLE);
        // Clears only the discount held in datiAggiuntivi. The amount field, note, label and the
        // local copies keep their current values.
        bottone_delete.setOnClickListener(view -> {
            datiAggiuntivi.percentualeSconto = 0.0;
            datiAggiuntivi.tipoSconto = 0;
            try {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogExpense.dismiss();
        });

        dialogExpense.show();
    }


    /**
     * Fills in the empty odometer, quantity, amount and price fields from calcolaRifAutomatico.
     * Values the user typed are never overwritten. Type 2 refuels get no estimate.
     */
    private void autoFill() {
        if (currentRif.getTipoRif()==2) {
            Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
        } else {
            double quantita = 0;
        // Unparsable input is read as 0, which marks the field as missing and lets it be filled.
        try {
        quantita = Double.parseDouble(edQuantita.getText().toString());
        } catch (NumberFormatException ex) {
        }
        double importo = 0;
        try {
        importo = Double.parseDouble(edImporto.getText().toString());
        } catch (NumberFormatException ex) {
        }
        double prezzo = 0;
        try {
        prezzo = Double.parseDouble(edPrezzo.getText().toString());
        } catch (NumberFormatException ex) {
        }
        int odo = 0;
        try {
        odo = Integer.parseInt(edOdo.getText().toString());
        } catch (NumberFormatException ex) {
        }
        SqlRif sqlRif = new SqlRif();
        RifornimentoAutomatico dati = sqlRif.calcolaRifAutomatico(dbMezzo, System.currentTimeMillis(), odo, importo, quantita, prezzo, currentRif.getTipoRif());
        if (dati.getOdo() > 0) {

            // Estimates above 9999999 are treated as no data instead of being written into the
            // form.
            if (dati.getQuantita() > 9999999 || dati.getImporto() > 9999999 || dati.getOdo() > 9999999) {
                Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
                return;
            }
            // A usable estimate needs a positive quantity and at least a positive amount or
            // odometer.
            if (dati.getQuantita() <= 0 || (dati.getImporto() <= 0 && dati.getOdo() <= 0)) {
                Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
                return;
            }

            if (odo == 0) edOdo.setText(String.format(Locale.getDefault(),"%d", dati.getOdo()));

            if (quantita == 0) {
                togliTextChangeListener(edQuantita, "QTA");
                // Locale.US keeps '.' as the decimal separator, so Double.parseDouble can read the
                // value back. The odometer uses the default locale because an integer has no
                // separator.
                edQuantita.setText(String.format(Locale.US,"%." + numdecQuantita + "f", dati.getQuantita()));
                mettiTextChangeListener(edQuantita, "QTA");
            }
            if (importo == 0) {
                togliTextChangeListener(edImporto, "IMP");
                edImporto.setText(String.format(Locale.US,"%." + numDecImporto + "f", dati.getImporto()));
                mettiTextChangeListener(edImporto, "IMP");
            }
            if (prezzo == 0) {
                togliTextChangeListener(edPrezzo, "PRE");
                // The price comes from the estimate itself, for example 60 / 40 = 1.500 with three
                // decimals. The check above guarantees the quantity is positive here.
                edPrezzo.setText(String.format(Locale.US,"%." + numDecPrezzo + "f", (dati.getImporto() / dati.getQuantita())));
                mettiTextChangeListener(edPrezzo, "PRE");
            }

        } else {
            Toast.makeText(activity, getString(R.string.no_data_available), Toast.LENGTH_LONG).show();
        }
            }

    }



}
