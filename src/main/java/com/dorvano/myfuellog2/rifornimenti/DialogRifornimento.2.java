package com.dorvano.myfuellog2.rifornimenti;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.OnOpenWeatherDone;
import com.dorvano.myfuellog2.util.OpenWeather;
import com.dorvano.myfuellog2.util.OpenWeatherMap;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.mikepenz.iconics.view.IconicsTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DialogRifornimento extends DialogFragment  implements View.OnClickListener,
        OnMapReadyCallback,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private SharedPreferences variePreferenze;
    private int numDecImporto;
    private int numDecPrezzo;
    private boolean autoDecPrezzo = false;
    private boolean autoDecImporto = false;
    private int numdecQuantita;
    private boolean autoDecQuantita = false;
    private DbRif currentRif;
    private DbMezzo dbMezzo;
    private String cheCampoFocus = null;
    private AutoCompleteTextView edStazione;
    private List<String> mContentItems;

    /**
     * Multiplied by the distance from minOdo to fill kmCarburante1; only used when positive.
     */
    private double rapportoCarburante2 = 0;
    private int kmCarburante1 = 0;

    private FieldRifornimentoRecyclerViewAdapter mAdapter;

    /**
     * Bounds for the odometer warning; an entry outside them turns the distance red.
     */
    private int minOdo = 0;
    private int maxOdo = 0;

    public interface DialogRifornimentoListener {
        void onFinishRifornimentoDialog(String inputText, int codice);
    }

    /**
     * Set once a user edit of the matching field reaches faiAfterTextChange; nothing in this class
     * resets them. They decide which field riempiCampo recomputes.
     */
    private boolean digitatoImp;
    private boolean digitatoQta;
    private boolean digitatoPre;
    private boolean digitatoKmCarburante1;

    /**
     * In riempiCampo, when the user typed both or neither of the other two fields, the one with
     * the higher value here is recomputed.
     */
    private int ordineImporto;
    private int ordineQuantita;
    private int ordinePrezzo;

    private AppCompatEditText edImporto;
    private AppCompatEditText edQuantita;
    private AppCompatEditText edPrezzo;
    private AppCompatEditText edOdo;
    private AppCompatEditText edOdo2;
    private AppCompatEditText edNote;
    private AppCompatEditText edData;
    private AppCompatEditText edTime;

    private TextView segnalazione;

    private IconicsTextView tvWeather;
    private OpenWeather openWeather;
    private Weather weather;

    private String fotoDaRifare;
    private long daQuandoFatto = 0;
    private double myLongitude;
    private double myLatitude;

    private String tabId;


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores a three-letter code for the first focused field, in this order, under
        // "field_focus"; if none has focus the key is absent and cheCampoFocus keeps its old
        // value.
        if (edOdo.hasFocus()) {
            savedInstanceState.putString("field_focus", "ODO");
            cheCampoFocus = "ODO";
        } else if (edOdo2.hasFocus()) {
            savedInstanceState.putString("field_focus", "OD2");
            cheCampoFocus = "OD2";
        } else if (edQuantita.hasFocus()) {
            savedInstanceState.putString("field_focus", "QTA");
            cheCampoFocus = "QTA";
        } else if (edPrezzo.hasFocus()) {
            savedInstanceState.putString("field_focus", "PRE");
            cheCampoFocus = "PRE";
        } else if (edImporto.hasFocus()) {
            savedInstanceState.putString("field_focus", "IMP");
            cheCampoFocus = "IMP";
        } else if (edStazione.hasFocus()) {
            savedInstanceState.putString("field_focus", "STA");
            cheCampoFocus = "STA";
        } else if (edNote.hasFocus()) {
            savedInstanceState.putString("field_focus", "NOT");
            cheCampoFocus = "NOT";
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inf = super.onGetLayoutInflater(savedInstanceState);
        return inf;

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void faiAfterTextChange(Editable s) {
        int doveSono = 0;

        if (s != null) {

            {

                // The edited field is found by comparing the hash code of each field's Editable
                // with that of s, in this order, so the first field whose text hashes like s wins.
                // Codes: 1 importo, 2 quantita, 3 prezzo, 4 odometer, 9 second odometer, 5 date, 6
                // time; 0 means none of them and nothing happens.
                if (edImporto.getText().hashCode() == s.hashCode()) {
                    digitatoImp = true;
                    doveSono = 1;
                } else if (edQuantita.getText().hashCode() == s.hashCode()) {
                    digitatoQta = true;
                    doveSono = 2;
                } else if (edPrezzo.getText().hashCode() == s.hashCode()) {
                    digitatoPre = true;
                    doveSono = 3;
                } else if (edOdo.getText().hashCode() == s.hashCode()) {
                    doveSono = 4;
                } else if (edOdo2.getText().hashCode() == s.hashCode()) {
                    doveSono = 9;
                } else if (edData.getText().hashCode() == s.hashCode()) {
                    doveSono = 5;
                } else if (edTime.getText().hashCode() == s.hashCode()) {
                    doveSono = 6;
                }

            }
            System.out.println("perOdo dove sono "+doveSono);

            if (doveSono == 0) {
                return;
            }

            if (doveSono == 9) {
                digitatoKmCarburante1 = true;
            }

            if (doveSono == 4) {
                int newOdo = 0;

                try {
                    newOdo = Integer.parseInt(edOdo.getText().toString());
                } catch (NumberFormatException ig) {
                    // odometro non numerico: resta 0
                }

                // A leading "+" makes the entry relative to minOdo: Integer.parseInt accepts the
                // sign, so "+250" with minOdo 12000 gives 12250.
                if (edOdo.getText().toString().startsWith("+")) {
                    newOdo = newOdo + minOdo;
                }

                System.out.println("perOdo odo = "+newOdo);

                // An empty or non-numeric odometer parses to 0 and leaves the warning text and
                // colour as they were.
                if (newOdo == 0) {
                    return;
                }

                int nuovaDistanza = newOdo - minOdo;

                if (dbMezzo.getUnitaDistanza() != 2) {
                    segnalazione.setText(String.format(Locale.getDefault(), "%s: %d", TabAdapter.getInstance().getStrChilometri(dbMezzo), nuovaDistanza));
                    // Out of range returns early so the colour stays red; the theme colour reset
                    // and the second-odometer update below are skipped.
                    if (newOdo < minOdo || newOdo > maxOdo) {
                        segnalazione.setTextColor(Color.RED);
                        return;
                    }
                }

                if (tabId == null && dbMezzo.getAlimentazione2() != 0) {
                    if (rapportoCarburante2 > 0 && newOdo > 0) {
                        // Ricalcola i km del carburante 1 in proporzione, se non digitati a mano
                        if (!digitatoKmCarburante1) {
                            int diffOdo = newOdo - minOdo;
                            // Distance scaled by the ratio and rounded, e.g. 400 at 0.25 gives
                            // 100; a value the user typed in the second odometer is kept instead.
                            kmCarburante1 = (int) (Math.round(((double) diffOdo) * rapportoCarburante2));
                        }

                        // The watcher comes off before the programmatic write so it is not taken
                        // as a manual entry of the second odometer.
                        togliTextChangeListener(edOdo2, "OD2");
                        edOdo2.setText(String.format(Locale.getDefault(),"%d", kmCarburante1));
                        mettiTextChangeListener(edOdo2, "OD2");
                    }
                }
            }

            // Every recognised change that gets this far resets the warning colour: theme 1 gets
            // light grey, any other theme dark grey.
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                segnalazione.setTextColor(Color.LTGRAY);
            } else {
                segnalazione.setTextColor(Color.DKGRAY);
            }


            // Unparsable fields count as 0, so riempiCampo leaves any value derived from them
            // empty.
            if (doveSono == 1) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
            if (doveSono == 2) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
            if (doveSono == 3) {
                double impField = 0;
                double qtaField = 0;
                double preField = 0;
                try {
                    qtaField = Double.parseDouble(edQuantita.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }
                try {
                    impField = Double.parseDouble(edImporto.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }
                try {
                    preField = Double.parseDouble(edPrezzo.getText().toString());
                } catch (NumberFormatException e) {
                    // campo vuoto o non numerico: resta 0
                }

                riempiCampo(doveSono, impField, qtaField, preField);
                sistemaPerValute();
            }
        }
    }

    /**
     * Detaching the watcher around setText keeps the write from re-entering faiAfterTextChange, so
     * computed values never set the digitato flags. Zero clears the field; other values use
     * Locale.US so the separator is the dot Double.parseDouble reads back, e.g. 45.5 with two
     * decimals becomes "45.50".
     */
    private void scriviCampo(String cosaDoves, double risultato) {
        if (cosaDoves.equals("IMP")) {
            togliTextChangeListener(edImporto, "IMP");
            if (risultato == 0) {
                edImporto.setText("");
            } else {
                edImporto.setText(String.format(Locale.US, "%." + numDecImporto + "f", risultato));
            }
            mettiTextChangeListener(edImporto, "IMP");
        }

        if (cosaDoves.equals("QTA")) {
            togliTextChangeListener(edQuantita, "QTA");
            if (risultato == 0) {
                edQuantita.setText("");
            } else {
                edQuantita.setText(String.format(Locale.US, "%." + numdecQuantita + "f", risultato));
            }
            mettiTextChangeListener(edQuantita, "QTA");
        }

        if (cosaDoves.equals("PRE")) {
            togliTextChangeListener(edPrezzo, "PRE");
            if (risultato == 0) {
                edPrezzo.setText("");
            } else {
                edPrezzo.setText(String.format(Locale.US, "%." + numDecPrezzo + "f", risultato));
            }
            mettiTextChangeListener(edPrezzo, "PRE");
        }

    }

    /**
     * Keeps the field being edited and recomputes one of the other two from importo = quantita ×
     * prezzo. If the user typed exactly one of the other two, the untyped one is recomputed; if
     * both or neither, the one with the higher ordine value is. E.g. importo 50 and prezzo 1.25
     * give quantita 40.
     */
    private void riempiCampo(int doveSoProvenendo, double imisura, double qmisura, double pmisura) {
        double importo = 0;
        double quantita = 0;
        double prezzo = 0;
        // Each derived value needs both its inputs above zero; otherwise it stays 0, which
        // scriviCampo writes as an empty field.
        if (qmisura > 0.0 && pmisura > 0.0) {
            importo = qmisura * pmisura;
        }
        if (imisura > 0.0 && pmisura > 0.0) {
            quantita = imisura / pmisura;
        }
        if (imisura > 0.0 && qmisura > 0.0) {
            prezzo = imisura / qmisura;
        }
        System.out.println("p123 doveSono " + doveSoProvenendo + " imp " + imisura + " qta " + qmisura + " pre " + pmisura);

        if (doveSoProvenendo == 1) { // Mi stanno variando l'importo
            if ((digitatoQta && digitatoPre) || (!digitatoQta && !digitatoPre)) {
                if (ordineQuantita > ordinePrezzo) {
                    scriviCampo("QTA", quantita);
                } else {
                    scriviCampo("PRE", prezzo);
                }
                return;
            }
            if (digitatoQta) {
                scriviCampo("PRE", prezzo);
                return;
            }
            if (digitatoPre) {
                scriviCampo("QTA", quantita);
            }
        }

        if (doveSoProvenendo == 2) { // Mi stanno variando la quantita
            if ((digitatoImp && digitatoPre) || (!digitatoImp && !digitatoPre)) {
                if (ordineImporto > ordinePrezzo) {
                    scriviCampo("IMP", importo);
                } else {
                    scriviCampo("PRE", prezzo);
                }
                return;
            }
            if (digitatoImp) {
                scriviCampo("PRE", prezzo);
                return;
            }
            if (digitatoPre) {
                scriviCampo("IMP", importo);
            }
        }

        if (doveSoProvenendo == 3) { // Mi stanno variando il prezzo
            if ((digitatoImp && digitatoQta) || (!digitatoImp && !digitatoQta)) {
                if (ordineImporto > ordineQuantita) {
                    scriviCampo("IMP", importo);
                } else {
                    scriviCampo("QTA", quantita);
                }
                return;
            }
            if (digitatoImp) {
                scriviCampo("QTA", quantita);
                return;
            }
            if (digitatoQta) {
                scriviCampo("IMP", importo);
            }
        }

    }

    /**
     * Must pick the same watcher as togliTextChangeListener for the same key, so the autoDec flags
     * and tabId must not change between a removal and the re-add, or the old watcher stays
     * attached beside the new one. Keys other than PRE, IMP, QTA and ODO attach nothing.
     */
    private void mettiTextChangeListener(final AppCompatEditText edd, String chiAm) {
        System.out.println("perOdo metti text "+chiAm);
        if (chiAm.equals("PRE")) {
            if (autoDecPrezzo && tabId==null) {
                edd.addTextChangedListener(textWatcherPrezzo);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("IMP")) {
            if (autoDecImporto && tabId==null) {
                edd.addTextChangedListener(textWatcherImporto);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("QTA")) {
            if (autoDecQuantita & tabId==null) {
                edd.addTextChangedListener(textWatcherQuantita);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
            return;
        }
        if (chiAm.equals("ODO")) {
            if (dbMezzo.getUnitaDistanza() != 2) {
                edd.addTextChangedListener(textWatcherOdo);
            } else {
                edd.addTextChangedListener(textWatcher);
            }
        }
    }

    private void togliTextChangeListener(final AppCompatEditText edd, String chiAm) {
        if (chiAm.equals("PRE")) {
            if (autoDecPrezzo && tabId==null) {
                edd.removeTextChangedListener(textWatcherPrezzo);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("IMP")) {
            if (autoDecImporto && tabId==null) {
                edd.removeTextChangedListener(textWatcherImporto);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("QTA")) {
            if (autoDecQuantita && tabId==null) {
                edd.removeTextChangedListener(textWatcherQuantita);
            } else {
                edd.removeTextChangedListener(textWatcher);
            }
            return;
        }

        if (chiAm.equals("ODO")) {
            edd.removeTextChangedListener(textWatcherOdo);
        } else {
            edd.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Cash-register style entry: every non-digit is dropped and the last numDec digits become
     * decimals. With numDec 2, "1.234" becomes "12.34", "5" becomes "0.05" and "00123" becomes
     * "1.23".
     */
    private void trasformaConDecimali(int numDec, String preprima, AppCompatEditText editT, boolean darMenoUno) {
        String prima = preprima;

        String espressione = "^(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{" + numDec + "})$";
        // Text already in the target format, with or without thousands commas, is left alone; this
        // method's own output matches, so a second pass over it changes nothing.
        if (!prima.matches(espressione)) {
            String solocifre = "" + prima.replaceAll("[^\\d]", "");
            // When the field holds a single character and darMenoUno is set, a 9 is appended to
            // the digits, and the cursor is later put before that last digit.
            if (darMenoUno && editT.getText().toString().length() == 1) {
                solocifre = solocifre + "9";
            }
            // Leading zeros go only while more than numDec + 1 digits remain, so at least one
            // digit always stays before the point.
            StringBuilder deciminni = new StringBuilder(solocifre);

            // Rimuovi gli 0 iniziali
            while (deciminni.length() > numDec + 1 && deciminni.charAt(0) == '0') {
                deciminni.deleteCharAt(0);
            }

            // Se mancano degli zeri iniziali, aggiungili
            while (deciminni.length() < numDec + 1) {
                deciminni.insert(0, '0');
            }

            // Aggiungi il punto decimale
            deciminni.insert(deciminni.length() - numDec, '.');

            // Imposta il testo corretto nell'EditText
            editT.setText(deciminni.toString());
            // setSelection throws if the position falls outside the text the field actually holds
            // after setText.
            try {
                if (darMenoUno && editT.getText().toString().endsWith("9")) {
                    Selection.setSelection(editT.getText(), deciminni.toString().length() - 1);
                } else {
                    Selection.setSelection(editT.getText(), deciminni.toString().length());
                }

            } catch (Exception ig) {
                ig.printStackTrace();
            }
        }
    }

    /**
     * The parent fragment is tried first and the target fragment only if that did not take the
     * result; the dialog is dismissed before the listener runs. If neither implements
     * DialogRifornimentoListener nothing is sent and the dialog stays open.
     */
    public void sendBackResult(String cosaFatto, int viewTappata) {

        boolean okCaller = false;

        if (this.getParentFragment() != null) {
            if (this.getParentFragment() instanceof DialogRifornimentoListener) {
                DialogRifornimentoListener listener = (DialogRifornimentoListener) this.getParentFragment();
                if (listener != null) {
                    dismiss();
                    listener.onFinishRifornimentoDialog(cosaFatto, viewTappata);
                    okCaller = true;
                }
            }
        }

        if (!okCaller) {
            Fragment fr = getTargetFragment();
            if (fr instanceof DialogRifornimentoListener) {
                DialogRifornimentoListener listener = (DialogRifornimentoListener) getTargetFragment();
                if (listener != null) {
                    dismiss();
                    listener.onFinishRifornimentoDialog(cosaFatto, viewTappata);
                }
            }
        }
    }

    private void prendiWeather() {

        // At most one request per minute; the time is stored before the request, so a failed
        // request also blocks retries for 60 s.
        if (daQuandoFatto + 60000 < System.currentTimeMillis()) { // Un minuto
            daQuandoFatto = System.currentTimeMillis();
        } else {
            return;
        }


        final OnOpenWeatherDone callBack = new OnOpenWeatherDone() {
            @Override
            public void onOpenWeatherDone(OpenWeather openWeather) {
                System.out.println("Ok preso openweather " + myLatitude + "," + myLongitude + " " + openWeather.temperature.getTemp() + " ico "+openWeather.currentCondition.getCondition());
                DialogRifornimento.this.openWeather = openWeather;
                PerWeather stringaPerWeather = TabAdapter.stringaTempo(variePreferenze.getString("temperature_unit", "2"), openWeather.temperature.getTemp(), openWeather.currentCondition.getCondition(), System.currentTimeMillis(), false);
                if (stringaPerWeather.getStringaTempo() != null) {
                    tvWeather.setText(stringaPerWeather.getStringaTempo());
                    tvWeather.setVisibility(View.VISIBLE);
                }

                // The result goes into currentRif; feels-like gets the same temperature value as
                // the temperature.
                currentRif.setWeatherConditions(openWeather.currentCondition.getCondition());
                currentRif.setWeatherTemperature(openWeather.temperature.getTemp());
                currentRif.setWeatherFeelsLike(openWeather.temperature.getTemp());
                currentRif.setWeatherHumidity(openWeather.currentCondition.getHumidity());

            }

            @Override
            public void onError() {
                System.out.println("No preso openweather errore");
            }
        };

        new OpenWeatherMap().prendiDaOpenWeather(DBAdapter.getInstance().getContext(), myLatitude, myLongitude, callBack);

    }

    ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
        //defines the enabled move directions in each state (idle, swiping, dragging).
        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Drag in all four directions; swiping stays off.
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        // Only the first four positions accept a drop: -1 (no position) and anything past 3 are
        // refused. The dragged item itself may start from any position.
        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Solo le prime quattro posizioni possono ricevere elementi
            if (target.getAdapterPosition() < 0) {
                return false;
            }
            if (target.getAdapterPosition() > 3) {
                return false;
            }

            // Adjacent swaps keep the items in between in order: moving 0 to 2 in [A, B, C] gives
            // [B, C, A].
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // move item in `fromPos` to `toPos` in adapter.

            if (fromPos < toPos) {
                // move down the list from item fromPos to item toPos
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(mContentItems, i, i + 1);
                }
            } else {
                // move up the list from item fromPos to item toPos
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(mContentItems, i, i - 1);
                }
            }

            mAdapter.notifyItemMoved(fromPos, toPos);
            return true;// true if moved, false otherwise
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder,
                             int direction) {
        }
    };

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Any page change clears fotoDaRifare.
        @Override
        public void onPageSelected(int position) {
            // position: Position index of the new selected page.
            fotoDaRifare = null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

}
