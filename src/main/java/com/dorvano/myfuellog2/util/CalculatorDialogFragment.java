/*
 * Pops up a calculator dialog in which the user builds an arithmetic expression with buttons, sees
 * it evaluated as they type, can convert it to another volume unit, distance unit or currency, and
 * returns the value with '='. The factories put the target view id, the starting number and the
 * kind of value (one of the TIPO_ constants) into the arguments. onCreateView reads them, loads
 * the active vehicle and the preferences, wires every button and shows only the toggles that fit
 * that kind. Digit, clear, close-bracket and toggle presses, and most backspaces, call
 * calcolaPrezzoHome, which saves the expression text, evaluates it with MathUtilities.eval and
 * stores both the shown text and risultatoNum. The '=' button hands those values to the target
 * fragment, or to the hosting activity when there is none, and closes; toggle state lives in
 * fields that onConfigurationChanged keeps while it rebuilds the view in place.
 */
package com.dorvano.myfuellog2.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.viaggi.InserisciTappa;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all calculator state in instance fields, except requestPassato, which is static and
 * therefore shared by every instance of the dialog.
 */
public class CalculatorDialogFragment extends DialogFragment {
    /**
     * Shows the expression being typed; its text is the only input that calcolaPrezzoHome
     * evaluates.
     */
    private TextView espressione;
    /**
     * Copy of the expression text, refreshed by each calcolaPrezzoHome call; onSaveInstanceState
     * saves it and onCreateView puts it back, so it is what a rebuilt or restored dialog shows.
     */
    private String espressioneString;
    private TextView risultato;
    /**
     * Numeric result sent with '=': the converted value, or 0.0 after an evaluation error.
     * Operator presses don't evaluate, so right after one it still holds the value from the
     * previous evaluation.
     */
    private double risultatoNum;
    /**
     * One of the TIPO_ constants; it chooses which toggle row is built and which branch of
     * calcolaPrezzoHome runs. It falls back to TIPO_DIVISA when the argument is absent.
     */
    private int tipo;
    public static final int TIPO_DIVISA = 1;
    public static final int TIPO_QUANTITA = 2;
    public static final int TIPO_CONTAKM = 3;
    public static final int TIPO_PREZZO = 4;
    /**
     * Id of the caller's field, passed back unchanged with the result so the receiver knows which
     * field to fill.
     */
    private int vistaId;
    /**
     * The three toggle buttons. Their meaning depends on tipo: the other distance unit, the two
     * other volume units, or two saved currencies plus a list button. Those a tipo doesn't use
     * stay null, which is why spegni and the hilight methods check each one.
     */
    private TextView valu1;
    private TextView valu2;
    private TextView valu3;
    /**
     * ISO codes from the currency_1 and currency_2 preferences and from the list pick; they are
     * looked up as keys in exchangeRates.
     */
    private String valuta1;
    private String valuta2;
    private String valuta3;
    /**
     * At most one of these flags is true, because every handler that sets them writes all three
     * together. All false means no currency conversion.
     */
    private boolean usaValuta1;
    private boolean usaValuta2;
    private boolean usaValuta3;
    /**
     * 0 means the vehicle's own volume unit; 1 or 2 means the unit shown on valu1 or valu2.
     */
    private int usaAltraMisura;
    /**
     * 0 means the vehicle's own distance unit; 1 means the other unit shown on valu1.
     */
    private int usaAltraDistanza;
    private String simboloCurrency;
    /**
     * Rate per ISO code read from the valuteRates preference. A value in a chosen currency is
     * divided by its rate and, unless home is EUR, then multiplied by the home rate.
     */
    private HashMap<String, Double> exchangeRates;
    /**
     * ISO code that converted results are expressed in; when it is EUR the second conversion step
     * is skipped.
     */
    private String valutaHome;
    private SharedPreferences variePreferenze;
    private DbMezzo dbMezzo;
    /**
     * Starting number from the arguments; 0 starts the calculator with an empty expression.
     */
    private double inputNum;
    /**
     * Static, so the activity factory and each view build overwrite it for every instance; the
     * activity path of '=' passes it as the request code.
     */
    private static int requestPassato;
    /**
     * Label naming the unit or currency the result was converted to, emptied when no conversion is
     * active.
     */
    private TextView valutaCercata;
    private boolean mostraBottoniValute;
    /**
     * Set once the currency row is shown; together with a chosen currency it routes
     * calcolaPrezzoHome to the conversion branch.
     */
    private boolean utilizzaValute;
    /**
     * Parallel lists built by listaValute: display names and their ISO codes, with index 0 being
     * the cancel entry and an empty code.
     */
    private ArrayList<String> altreValute;
    private ArrayList<String> altreValuteIso;

    /**
     * The title, passaFragment and requestPassato parameters are not stored. The caller must set
     * the target fragment on the returned instance; otherwise '=' takes the activity path with
     * the hosting activity.
     */
    public static CalculatorDialogFragment newInstance(String title, Fragment passaFragment, int vistaId, double inputNum, int tipo, int requestPassato) {
        // Unlike the activity factory, no requestPassato key goes into the arguments, so
        // onCreateView resets the static field to 0; this path answers through
        // getTargetRequestCode instead.
        final CalculatorDialogFragment frag = new CalculatorDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("editTextId", vistaId);
        args.putDouble("input", inputNum);
        args.putInt("tipo", tipo);
        args.putString("espressione", inputNum + "");
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores the request code in a static field; '=' delivers its result to the hosting
     * activity, so the attivita parameter is not stored.
     */
    public static CalculatorDialogFragment newInstance(String title, AppCompatActivity attivita, int vistaId, double inputNum, int tipo, int requestPassato) {

        /* Passo questa Activity al costruttore in modo da avere un riferimento all'Activity chiamante
         */
        final CalculatorDialogFragment frag = new CalculatorDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("editTextId", vistaId);
        args.putDouble("input", inputNum);
        args.putInt("tipo", tipo);
        args.putInt("requestPassato", requestPassato);
        args.putString("espressione", inputNum + "");
        frag.setArguments(args);
        // The same value is also in the arguments, so onCreateView reads it back even if another
        // instance changed the static field in between.
        CalculatorDialogFragment.requestPassato = requestPassato;

        return frag;
    }

    @Override
    public void onStart() {
        // Runs on each start, so the window size is set again whenever the dialog becomes visible.
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is embedded in a layout rather than shown as a
        // dialog.
        if (dialog != null) {
            // Sizes the window to its content instead of the default dialog width;
            // onConfigurationChanged repeats this after a rebuild.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read on every build, including the in-place rebuild from onConfigurationChanged, so
        // those fields always reflect the factory values.
        final Bundle args = getArguments();
        vistaId= args.getInt("editTextId", 0);
        inputNum = args.getDouble("input", 0);
        tipo = args.getInt("tipo", 1);
        // Overwrites the static field; it becomes 0 when the fragment factory was used, since that
        // one stores no such key.
        requestPassato = args.getInt("requestPassato", 0);
        // Logs the field, which is null on a first build and holds the last typed expression on a
        // rebuild.
        System.out.println("espressione bundle "+espressioneString);

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Loads the active vehicle; its unit settings drive the TIPO_CONTAKM and TIPO_QUANTITA
        // toggles and the conversions in calcolaPrezzoHome.
        String veicoloAttivo = variePreferenze.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(veicoloAttivo);

        // The layout is inflated without attaching; the container is the dialog's on a normal
        // build and the old root view on a rebuild.
        View view = inflater.inflate(R.layout.calculator, container, false);
        espressione = view.findViewById(R.id.espressione);
        // Example: an input of 12.5 shows as "12.5" for most types, while a TIPO_CONTAKM input of
        // 12345.6 shows as "12346".
        if (inputNum == 0) {
            espressione.setText("");
        } else {
            if (tipo == TIPO_CONTAKM) {
                espressione.setText((int) Math.round(inputNum) + "");
            } else {
                espressione.setText(inputNum + "");
            }
        }
        // risultato and valutaCercata must be found before calcolaPrezzoHome below, which writes
        // to both.
        risultato = view.findViewById(R.id.risultato);
        valutaCercata = view.findViewById(R.id.valutaCercata);

        // espressioneString is non-null when this same instance rebuilds its view (see
        // onConfigurationChanged) or when it is restored from the saved state. The typed
        // expression then replaces the initial input shown above.
        if (savedInstanceState != null) espressioneString = savedInstanceState.getString("espressione");
        if (espressioneString!=null) espressione.setText(espressioneString);
        // Shows a result straight away. On a rebuild the toggle fields still reference the
        // previous views at this point; onConfigurationChanged re-applies the highlight once the
        // new ones are found.
        calcolaPrezzoHome();

        Button b1 = view.findViewById(R.id.btn_1);
        Button b2 = view.findViewById(R.id.btn_2);
        Button b3 = view.findViewById(R.id.btn_3);
        Button b4 = view.findViewById(R.id.btn_4);
        Button b5 = view.findViewById(R.id.btn_5);
        Button b6 = view.findViewById(R.id.btn_6);
        Button b7 = view.findViewById(R.id.btn_7);
        Button b8 = view.findViewById(R.id.btn_8);
        Button b9 = view.findViewById(R.id.btn_9);
        Button b0 = view.findViewById(R.id.btn_0);
        Button bcan = view.findViewById(R.id.btn_delete);
        ImageButton bdel = view.findViewById(R.id.btn_back);
        Button bper = view.findViewById(R.id.btn_plus);
        Button bdiv = view.findViewById(R.id.btn_minus);
        Button bdivi = view.findViewById(R.id.btn_divide);
        Button btim = view.findViewById(R.id.btn_multiple);
        Button bpar = view.findViewById(R.id.btn_small_bracket);
        Button bpun = view.findViewById(R.id.btn_dot);
        ImageButton beq = view.findViewById(R.id.btn_equal);
        beq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the hosting activity's own Intent object as the result carrier, so these
                // extras stay on that Intent after the dialog closes.
                Intent data = getActivity().getIntent();
                data.putExtra("editTextId", vistaId);
                // The shown text may be "*ERR*", in which case risultatoNum is 0.0.
                data.putExtra("risultato", risultato.getText().toString());
                data.putExtra("risultatoNum", risultatoNum);
                // On the activity path the host is cast to InserisciTappa, so any other hosting
                // activity throws a ClassCastException when '=' is pressed.
                if (getTargetFragment() == null) {
                    // getTargetFragment è nullo quando si usa il costruttore con l'Activity
                    ((InserisciTappa) getActivity()).onActivityResult(requestPassato, Activity.RESULT_OK, data);

                } else {
                    // getTargetFragment non è nullo quando si usa il costruttore con il Fragment.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

                }
                // Closes only after the receiver's onActivityResult has returned, since that call
                // is made directly here.
                dismiss();
            }
        });

        // The label follows TabAdapter.getSeparator(), but the handler always appends '.', which
        // is what the expression text contains.
        bpun.setText(TabAdapter.getSeparator());
        bpun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty expression gets '.' straight away. No re-evaluation happens here; the
                // shown result changes with the next digit.
                if (espressione.getText().toString().length()>0) {
                    // Se ultimo carattere è punto esci
                    if (espressione.getText().toString().charAt(espressione.getText().toString().length() - 1) == '.') {
                        return;
                    }
                    // Se nella riga ci sono +-*/, controlla il punto solo nell'ultima parte.
                    // Con un '+' esci, il punto dopo era già presente nella prima parte.
                    // Se arrivi fino all'inizio della riga senza trovare il + o un punto, puoi aggiungere il punto.
                    for (int i = espressione.getText().toString().length() - 1; i > -1; i--) {
                        // Example: in "12+3.4" the scan meets '4', then '.', and returns; in
                        // "12.5+3" it meets '3', then '+', breaks, and the text becomes "12.5+3.".
                        if (espressione.getText().toString().charAt(i) == '.') {
                            return;
                        }
                        if(!Character.isDigit(espressione.getText().toString().charAt(i))) {
                            // esci e aggiungi il punto
                            break;
                        }
                    }
                }
                // Se non c'è un punto nell' ultima parte, aggiungi.
                espressione.setText(espressione.getText().toString() + '.');
            }
        });

        bpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Controlla se esiste una parentesi aperta e se è da chiudere
                int aperte = 0;
                // Scans from the end counting '(' minus ')'; the first time the count turns
                // positive there is an unclosed '(' and ')' is appended. Example: "(2+(3)" goes to
                // -1 at its last ')', back to 0 at the inner '(', to 1 at the first '(' and
                // becomes "(2+(3))". If the count never turns positive, '(' is appended, even
                // after a digit.
                for (int i = espressione.getText().toString().length() - 1; i > -1; i--) {
                    if (espressione.getText().toString().charAt(i) == ')') aperte--;
                    if (espressione.getText().toString().charAt(i) == '(') aperte++;
                    if(aperte > 0) {
                        espressione.setText(espressione.getText().toString() + ')');
                        // Only closing re-evaluates; opening a bracket leaves the shown result
                        // unchanged.
                        calcolaPrezzoHome();
                        return;
                    }
                }

                // Apri nuova parentesi
                espressione.setText(espressione.getText().toString() + '(');

            }
        });

        // The four operator buttons only append, without re-evaluating, so risultato and
        // risultatoNum keep the last result until the next digit or closing bracket.
        btim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '*');
            }
        });

        bdivi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '/');
            }
        });

        bdiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '-');
            }
        });

        bper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '+');
            }
        });

        bcan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing re-evaluates the now empty expression, so the result shows whatever
                // eval returns for it, or "*ERR*" if it throws.
                espressione.setText("");
                calcolaPrezzoHome();
            }
        });

        bdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the expression is already empty.
                if (espressione.getText().toString().length() > 0) {
                    String ll1 = espressione.getText().toString();
                    ll1 = ll1.substring(0, ll1.length() - 1);
                    espressione.setText(ll1);
                    if (ll1.length() > 0) {
                        char ultimo = ll1.charAt(ll1.length()-1);
                        // After the deletion, a trailing operator or '(' skips evaluation, so the
                        // last result stays; any other ending, or an emptied expression, is
                        // re-evaluated. Example: "12+3" shows 15, becomes "12+" and still shows
                        // 15.
                        if (ultimo == '(' || ultimo == '+' || ultimo == '-' || ultimo == '/' || ultimo == '*') {
                        } else {
                            calcolaPrezzoHome();
                        }
                    } else {
                        calcolaPrezzoHome();
                    }
                }
            }
        });

        // Each digit appends and re-evaluates at once, so the result follows every keystroke.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '1');
                calcolaPrezzoHome();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '2');
                calcolaPrezzoHome();
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '3');
                calcolaPrezzoHome();
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '4');
                calcolaPrezzoHome();
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '5');
                calcolaPrezzoHome();
            }
        });

        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '6');
                calcolaPrezzoHome();
            }
        });

        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '7');
                calcolaPrezzoHome();
            }
        });

        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '8');
                calcolaPrezzoHome();
            }
        });

        b9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '9');
                calcolaPrezzoHome();
            }
        });

        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                espressione.setText(espressione.getText().toString() + '0');
                calcolaPrezzoHome();
            }
        });

        // Unità di distanza alternativa (km o miles)
        if (tipo == TIPO_CONTAKM) {
            valu1 = view.findViewById(R.id.valuta1);
            // Values below 2 are the two distance units the code handles, 0 and 1; the button
            // offers the other one, taken from distance_unit.
            if (dbMezzo.getUnitaDistanza() < 2) {
                valu1.setVisibility(View.VISIBLE);
                if (dbMezzo.getUnitaDistanza() == 0) {
                    valu1.setText(getContext().getResources().getStringArray(R.array.distance_unit)[1]);
                } else if (dbMezzo.getUnitaDistanza() == 1) {
                    valu1.setText(getContext().getResources().getStringArray(R.array.distance_unit)[0]);
                }
                // Starts unselected; usaAltraDistanza is not reset here, so after a rebuild
                // onConfigurationChanged restores the highlight.
                spegni();
                valu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles between 0 and 1, then re-evaluates so the result and
                        // valutaCercata switch unit immediately.
                        if (usaAltraDistanza == 1) {
                            usaAltraDistanza = 0;
                            spegni();
                        } else {
                            usaAltraDistanza = 1;
                            hilight1();
                        }
                        calcolaPrezzoHome();
                    }
                });
            }
        }

        // Volume uses up to two alternative units, so both valu1 and valu2 are taken from the
        // layout here.
        if (tipo == TIPO_QUANTITA) {
            valu1 = view.findViewById(R.id.valuta1);
            valu2 = view.findViewById(R.id.valuta2);
            // Unità di volume alternative
            if (dbMezzo.getUm1() < 3) {         // 3 indica che non si considerano altre unità di misura
                valu1.setVisibility(View.VISIBLE);
                valu2.setVisibility(View.VISIBLE);
                // Each button gets one of the two fuel_unit labels other than the vehicle's own:
                // index 0 shows entries 1 and 2, index 1 shows 0 and 2, index 2 shows 0 and 1.
                if (dbMezzo.getUm1() == 0) {
                    valu1.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[1]);
                    valu2.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[2]);
                } else if (dbMezzo.getUm1() == 1) {
                    valu1.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[0]);
                    valu2.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[2]);
                } else if (dbMezzo.getUm1() == 2) {
                    valu1.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[0]);
                    valu2.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[1]);
                }
                spegni();
                valu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing the selected button returns to the vehicle's own unit; pressing
                        // the other one switches, since usaAltraMisura holds a single value.
                        if (usaAltraMisura == 1) {
                            usaAltraMisura = 0;
                            spegni();
                        } else {
                            usaAltraMisura = 1;
                            hilight1();
                        }
                        calcolaPrezzoHome();
                    }
                });
                valu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (usaAltraMisura == 2) {
                            usaAltraMisura = 0;
                            spegni();
                        } else {
                            usaAltraMisura = 2;
                            hilight2();
                        }
                        calcolaPrezzoHome();
                    }
                });
            }
        }

        // Lista di valute
        if (tipo == TIPO_DIVISA || tipo == TIPO_PREZZO) {
            // mostra i bottoni valuta SOLO se l'impostazione multidivisa è y
            // e anche un valore sia impostato per VALUTA HOME
            if (variePreferenze.getString("useCurrency", "").equals("y")
                    && !variePreferenze.getString("homeCurrency", "").equals("")) {
                // linea_bottoni2 is the row holding the currency toggles; it stays hidden in every
                // other case.
                LinearLayout llpunti=view.findViewById(R.id.linea_bottoni2);
                mostraBottoniValute=true;
                llpunti.setVisibility(View.VISIBLE);

                // Salvo in global la preferenza che utilizza valute
                utilizzaValute=true;

                //------------------------------------------------------------------------

                exchangeRates = new HashMap<>();
                // valuteRates is a JSON array of objects with "Iso" and "Rate" fields, for example
                // [{"Iso":"USD","Rate":1.1}]. A parse failure leaves the map with only the entries
                // read before it.
                String valuteRates = variePreferenze.getString("valuteRates", "");
                try {
                    JSONArray obj = new JSONArray(valuteRates);
                    for (int i = 0; i < obj.length(); i++) {
                        JSONObject prod = obj.getJSONObject(i);
                        String iso = prod.getString("Iso");
                        Double rate = prod.getDouble("Rate");
                        // A repeated code keeps the last rate read.
                        exchangeRates.put(iso, rate);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty currency_1 or currency_2 hides its button, and the list button below
                // needs both.
                valutaHome = variePreferenze.getString("homeCurrency", "");
                valuta1 = variePreferenze.getString("currency_1", "");
                valuta2 = variePreferenze.getString("currency_2","");
                valu1 = view.findViewById(R.id.valuta1);
                valu2 = view.findViewById(R.id.valuta2);
                valu3 = view.findViewById(R.id.valuta3);
                // Resets styling; on a rebuild the usaValuta flags keep their values and
                // onConfigurationChanged restores the highlight.
                spegni();

                if (!valuta1.equals("")) {
                    valu1.setText(valuta1);
                    valu1.setVisibility(View.VISIBLE);
                    valu1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Pressing the selected currency clears every flag and goes back to
                            // the home currency; otherwise valuta1 becomes the only selection.
                            // Both branches reset valu3's label to '+', while valuta3 keeps its
                            // last pick.
                            if (usaValuta1) {
                                usaValuta1 = false;
                                usaValuta2 = false;
                                usaValuta3 = false;
                                simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                                spegni();
                                valu3.setText("+");
                                calcolaPrezzoHome();
                            } else {
                                usaValuta1 = true;
                                usaValuta2 = false;
                                usaValuta3 = false;
                                simboloCurrency = valuta1;
                                hilight1();
                                valu3.setText("+");
                                calcolaPrezzoHome();
                            }
                        }
                    });
                } else {
                    valu1.setVisibility(View.GONE);
                }

                if (!valuta2.equals("")) {
                    valu2.setText(valuta2);
                    valu2.setVisibility(View.VISIBLE);
                    valu2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same toggle behaviour as valu1, applied to valuta2.
                            if (usaValuta2) {
                                usaValuta1 = false;
                                usaValuta2 = false;
                                usaValuta3 = false;
                                simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                                spegni();
                                valu3.setText("+");
                                calcolaPrezzoHome();
                            } else {
                                usaValuta1 = false;
                                usaValuta2 = true;
                                usaValuta3 = false;
                                simboloCurrency = valuta2;
                                hilight2();
                                valu3.setText("+");
                                calcolaPrezzoHome();
                            }
                        }
                    });
                } else {
                    valu2.setVisibility(View.GONE);
                }

                // The '+' list button appears only when both currency preferences are set.
                if (!valuta1.equals("") && !valuta2.equals("")) {
                    valu3.setVisibility(View.VISIBLE);
                    valu3.setText("+");
                    valu3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listaValute();
                        }
                    });
                } else {
                    valu3.setVisibility(View.GONE);
                }

                //------------------------------------------------------------------------
            }
        }
        return view;
    }

    /**
     * Draws every existing toggle as unselected, in the style of theme 1 or of the other themes;
     * null buttons are skipped because some types create fewer than three.
     */
    private void spegni() {
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
        } else {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
        }
    }

    /**
     * Marks valu1 as selected and the others as unselected; in theme 1 only the text colour
     * differs, in the other themes the selected background also turns dark.
     */
    private void hilight1() {
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_600));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
        } else {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
        }
    }

    /**
     * Same as hilight1 but with valu2 selected.
     */
    private void hilight2() {
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_600));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
        } else {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
        }
    }

    /**
     * Same as hilight1 but with valu3, the currency picked from the list, selected.
     */
    private void hilight3() {
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.black));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_black));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.yellow_600));
            }
        } else {
            if (valu1 != null) {
                valu1.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu1.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu2 != null) {
                valu2.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_light));
                valu2.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));
            }
            if (valu3 != null) {
                valu3.setBackground(ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.round_bg_grey_dark));
                valu3.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_800));
            }
        }
    }

    /**
     * Evaluates the expression and fills risultato, valutaCercata and risultatoNum. On an eval
     * exception it shows "*ERR*", sets risultatoNum to 0.0 and stops. TIPO_QUANTITA and
     * TIPO_CONTAKM convert units; the other types convert currency only when the row is active and
     * a currency is chosen.
     */
    private void calcolaPrezzoHome() {
        System.out.println("CalcolaPrezzoHome ...... "+tipo);

        // Saved first, so even a failed evaluation keeps the latest text for state saving and
        // rebuilds.
        espressioneString = espressione.getText().toString();
        System.out.println("Espressione ll1 "+espressioneString + " " + usaValuta1 + " " + usaValuta2 + " " + usaValuta3);
        // Re-applies the highlight of the selected currency, which onCreateView's spegni calls
        // have reset.
        if(usaValuta1) {
            hilight1();
        }
        if(usaValuta2) {
            hilight2();
        }
        if(usaValuta3) {
            hilight3();
        }
        // formatoIntero rounds to whole numbers; formatoDecimale keeps up to four decimals, so
        // 1.23456 becomes 1.2346. Both follow the default locale.
        NumberFormat formatoIntero = NumberFormat.getIntegerInstance();
        NumberFormat formatoDecimale = NumberFormat.getInstance();
        formatoDecimale.setMaximumFractionDigits(4);
            if (tipo == TIPO_QUANTITA) {
                String um = "";
                double somma;
                try {
                    somma = MathUtilities.eval(espressione.getText().toString());
                } catch(Exception e) {
                    risultatoNum = 0.0;
                    risultato.setText("" + "*ERR*");
                    e.printStackTrace();
                    return;
                }

            // Example with getUm1() 0: an expression of 10 becomes 37.854117 here; with getUm1() 1
            // it becomes 10 / 3.7854117, about 2.64.
            if (usaAltraMisura == 1) {
                // Converte nella prima unità di misura alternativa
                if (dbMezzo.getUm1() == 0) {
                    somma = somma * 3.7854117;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[1]);
                } else if (dbMezzo.getUm1() == 1) {
                    somma = somma / 3.7854117;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[0]);
                } else if (dbMezzo.getUm1() == 2) {
                    somma = somma / 4.54609188;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[0]);
                }
                // um is the abbreviation at the vehicle's getUm1() index, the same for either
                // alternative.
                um = getContext().getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];
            }
            if (usaAltraMisura == 2) {
                // Converte nella seconda unità di misura alternativa
                if (dbMezzo.getUm1() == 0) {
                    somma = somma * 4.54609188;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[2]);
                } else if (dbMezzo.getUm1() == 1) {
                    // Converts with both factors in one step: 10 becomes 10 / 3.7854117 *
                    // 4.54609188, about 12.01.
                    somma = somma / 3.7854117 * 4.54609188;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[2]);
                } else if (dbMezzo.getUm1() == 2) {
                    somma = somma / 4.54609188 * 3.7854117;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.fuel_unit)[1]);
                }
                um = getContext().getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];
            }
            // 0 clears the label, and the value stays unconverted with an empty um.
            if (usaAltraMisura == 0) {
                valutaCercata.setText("");
            }
            risultatoNum = somma;

            risultato.setText(formatoDecimale.format(somma) + " " + um);

        } else if (tipo == TIPO_CONTAKM) {

            long somma;
            try {
                // The value is rounded to a whole number before any conversion, so "100.6" gives
                // 101.
                somma = Math.round(MathUtilities.eval(espressione.getText().toString()));
            } catch(Exception e) {
                risultatoNum = 0.0;
                risultato.setText("" + "*ERR*");
                e.printStackTrace();
                return;
            }
            String um = "";
            double valore = (int) somma;

            if (usaAltraDistanza == 1) {
                // Cambia da miles a km e viceversa
                if (dbMezzo.getUnitaDistanza() == 0) {        // km = 0; miles = 1
                    // Example: 100 with unit 0 gives 160.9344, shown by formatoIntero as 161,
                    // while risultatoNum keeps 160.9344.
                    valore = valore * 1.609344;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.distance_unit)[1]);
                } else if (dbMezzo.getUnitaDistanza() == 1) {
                    valore = valore / 1.609344;
                    valutaCercata.setText(getContext().getResources().getStringArray(R.array.distance_unit)[0]);
                }
                // um is the abbreviation at the vehicle's own distance unit index.
                um = getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()];
            } else {
                valutaCercata.setText("");
            }

            risultatoNum = valore;
            risultato.setText(formatoIntero.format(valore) + " " + um);

        } else if (utilizzaValute && (usaValuta1 || usaValuta2 || usaValuta3)){
            // se ci sono impostazioni valutarie e NON è attiva alcuna valuta rimani in euro.
            // Altrimenti calcola il prezzo home
                double somma = 0.0;
                // If eval throws, the error is shown and no conversion runs.
                try {
                    somma = MathUtilities.eval(espressione.getText().toString());
                } catch (Exception e) {
                    risultatoNum = 0.0;
                    risultato.setText("" + "*ERR*");
                    e.printStackTrace();
                    return;
                }
                // Defaults for a chosen code with no rate: dividing by 1.0 leaves the value
                // unchanged and the label stays empty.
                double valoreValuta = 1.0;
                String valuta = "";

                /*
                 * se non ci sono valute impostate, valoreValuta e valuta rimangono inizializzati
                 */
                if(usaValuta1 && exchangeRates.containsKey(valuta1)) {
                    valoreValuta = exchangeRates.get(valuta1);
                    valuta = valuta1;
                }
                if(usaValuta2 && exchangeRates.containsKey(valuta2)) {
                    valoreValuta = exchangeRates.get(valuta2);
                    valuta = valuta2;
                }
                if(usaValuta3 && exchangeRates.containsKey(valuta3)) {
                    valoreValuta = exchangeRates.get(valuta3);
                    valuta = valuta3;
                }

                // Converti sempre la EUR (passaggio obbligatorio)
                if(valutaHome.equals("EUR")) {
                    // Example: rates USD 1.10 and GBP 0.85, home GBP, valuta1 USD selected: 110
                    // becomes 110 / 1.10 = 100, then 100 * 0.85 = 85. With home EUR the result is
                    // 100.
                    somma = somma / valoreValuta;
                } else {
                    somma = somma / valoreValuta;
                    if(exchangeRates.containsKey(valutaHome)) {
                        somma = somma * exchangeRates.get(valutaHome);
                    } else {
                        // A home code missing from the rates makes the result 0.0.
                        somma = 0.0;
                    }
                }
                risultatoNum = somma;
                // per il tipo PREZZO mostro il prezzo in NumberFormat
                if (tipo == TIPO_PREZZO) {
                    // TIPO_PREZZO shows a plain number with up to four decimals; TIPO_DIVISA uses
                    // TabAdapter's currency formatter.
                    risultato.setText(formatoDecimale.format(somma));
                } else {
                    risultato.setText(TabAdapter.getInstance().getCurrencyFormatter().format(risultatoNum));
                }
                valutaCercata.setText(valuta);
            } else {
                // Se non vengono hilightate valute OPPURE non è utilizzata la multivaluta
                double somma;
                // Unconverted path; unlike the other branches it doesn't return on an exception,
                // so valutaCercata is emptied in either case.
                try {
                    somma = MathUtilities.eval(espressione.getText().toString());
                    risultatoNum = somma;
                    if (tipo == TIPO_PREZZO) {
                        risultato.setText(formatoDecimale.format(somma));
                    } else {
                        risultato.setText(TabAdapter.getInstance().getCurrencyFormatter().format(risultatoNum));
                    }
                } catch(Exception e) {
                    risultatoNum = 0.0;
                    risultato.setText("" + "*ERR*");
                    e.printStackTrace();
                }
                valutaCercata.setText("");
            }

    }

    /**
     * Builds the choice list for valu3 and shows it; the pick becomes valuta3, the only selected
     * currency, and the result is re-evaluated.
     */
    private void listaValute() {
        altreValute = new ArrayList<>();
        altreValuteIso = new ArrayList<>();

        String iso ="";
        int counter=0;
        // pref_currency_iso holds display names and pref_currency_cod_iso their codes at the same
        // index; the loop pairs them by counter, so the code array must be at least as long.
        String[] listaValute = getResources().getStringArray(R.array.pref_currency_iso);

        // The cancel entry comes first with an empty code, so which indexes both lists alike.
        altreValute.add(getContext().getString(android.R.string.cancel));
        altreValuteIso.add("");

        for (String valuta:listaValute) {
            iso=getResources().getStringArray(R.array.pref_currency_cod_iso)[counter];
            counter++;

            // Se non sono già impostate sulla pagina principale aggiungile
            if (!iso.equals(valuta1) && !iso.equals(valuta2) && !iso.equals(valutaHome)) {
                altreValute.add(valuta);
                altreValuteIso.add(iso);
            }
        }

        new MaterialDialog.Builder(getContext())
                .items(altreValute)
                .backgroundColor(ContextCompat.getColor(getContext(), R.color.grey_800))
                .contentColor(ContextCompat.getColor(getContext(), R.color.white))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which = 0 annulla la valuta scelta
                        if (which == 0) {
                            // Cancel does nothing when no list currency was chosen; otherwise it
                            // clears valuta3, all flags and the highlight, and re-evaluates
                            // unconverted.
                            if (valuta3 == null || valuta3.equals("")) return;
                            valu3.setText("+");
                            valuta3 = "";
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = false;
                            simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                            spegni();
                            calcolaPrezzoHome();
                            return;
                        }
                        System.out.println("Scelta "+altreValuteIso.get(which));
                        // The button shows the chosen ISO code in place of '+'.
                        valu3.setText(altreValuteIso.get(which));
                        // altrimenti memorizza uno scambio di valuta
                        valuta3 = altreValuteIso.get(which);
                        usaValuta1 = false;
                        usaValuta2 = false;
                        // The list pick becomes the only selection, turning off valuta1 and
                        // valuta2.
                        usaValuta3 = true;
                        simboloCurrency = valuta3;
                        hilight3();
                        calcolaPrezzoHome();
                    }
                })
                .show();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, which is why it is called here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments; "espressione" carries the typed text, which
        // onCreateView reads back from this bundle. The toggle flags and valuta3 are not saved, so
        // a recreated dialog starts with no conversion selected.
        outState.putInt("editTextId", vistaId);
        outState.putDouble("input", inputNum);
        outState.putInt("tipo", tipo);
        outState.putInt("requestPassato", requestPassato);
        outState.putString("espressione", espressioneString);
        System.out.println("Espressione put "+espressioneString);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("CalculatorDialogFragment Configuration changed");
        // Rebuilds in place: the old children are removed from the root view and a fresh layout is
        // inflated into it, keeping this instance's fields.
        ViewGroup viewGroup = (ViewGroup) getView();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
            // A null bundle makes onCreateView keep espressioneString, so the typed expression
            // survives; it also reloads the preferences, the rates and the vehicle.
            View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
            viewGroup.addView(view);
            // Needed after onCreateView, whose spegni calls reset the new buttons while the flags
            // still hold the selection.
            if (usaValuta1 || usaAltraDistanza == 1 || usaAltraMisura == 1) hilight1();
            if (usaValuta2 || usaAltraMisura == 2) hilight2();
            if (usaValuta3) hilight3();
        }
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
