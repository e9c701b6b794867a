/*
 * Edits one expense type that arrives as the serialized "TIPO" argument. onCreateView fills a form
 * from it and only then attaches the listeners, so loading the data does not count as a change.
 * Later edits set the modificato flags and switch the type back to active. A local broadcast from
 * the icon picker replaces the pending icon held in isNew. Saving goes through registralo from the
 * save menu item, the copy button or the back-press dialog. registralo checks every field, stores
 * the chosen icon in the note field, writes through SqlTipoSpesa and sends a RINFRESCA broadcast
 * on the same local action that the receiver listens to.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.UUID;

/**
 * The fields keep the form widgets and the loaded record. They also keep two icon states: is holds
 * the icon as stored, and isNew holds the icon that will be saved. Two dirty flags let
 * allowBackPressed know whether there is anything to lose.
 */
public class TipoSpesaMainFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so the icon drawables and the dialog built
     * from it always have a context.
     */
    private Context context;
    private ImageButton icona;
    private EditText nomeSpesa;
    private EditText anni;
    private EditText mesi;
    private EditText giorni;
    private EditText odo;
    private EditText mileagePayment;
    /**
     * Stays null when the expense type has no vehicle id; the odometer conversion and the unit
     * label both check for that.
     */
    private DbMezzo dbMezzo;
    private String strChilometri;
    private LinearLayout quandoPeriodo;
    private SwitchCompat inizioPeriodo;
    private SwitchCompat finePeriodo;
    private Button bottoneRemove;
    private Button bottoneCopia;
    private SwitchCompat switchAttivo;
    private SwitchCompat switchSpesaAnnuale;
    /**
     * Set only by the active switch's listener, so a change to that switch alone still triggers
     * the unsaved-changes dialog.
     */
    private boolean modificatoSoloAttivoDisattivo;
    private boolean modificato;
    private IconaSpesa is;
    private IconaSpesa isNew;
    private DbTipoSpesa dbTipoSpesa;
    View rootView;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment needs a "TIPO" argument holding a DbTipoSpesa; every later step reads and
        // writes this object.
        dbTipoSpesa = (DbTipoSpesa) getArguments().getSerializable("TIPO");
        rootView = inflater.inflate(R.layout.fragment_tipo_spesa_main, container, false);
        LinearLayout perMargine = rootView.findViewById(R.id.per_margine);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) perMargine.getLayoutParams();
        // Element 0 of the returned array becomes the top margin and element 1 the height of the
        // header container.
        int[] misure = MainActivity.aggiustaToolBar(getActivity());
        params.height = misure[1];
        params.topMargin = misure[0];
        perMargine.setLayoutParams(params);
        icona = (ImageButton) rootView.findViewById(R.id.icona);
        nomeSpesa = (EditText) rootView.findViewById(R.id.nomeSpesa);
        anni = (EditText) rootView.findViewById(R.id.anni);
        mesi = (EditText) rootView.findViewById(R.id.mesi);
        giorni = (EditText) rootView.findViewById(R.id.giorni);
        giorni = (EditText) rootView.findViewById(R.id.giorni);
        odo = (EditText) rootView.findViewById(R.id.dettagli3);
        mileagePayment = (EditText) rootView.findViewById(R.id.milege_payment);
        quandoPeriodo = rootView.findViewById(R.id.quando_periodo);
        inizioPeriodo = rootView.findViewById(R.id.switch_inizio_periodo);
        finePeriodo = rootView.findViewById(R.id.switch_fine_periodo);
        bottoneRemove = rootView.findViewById(R.id.bottone_remove);
        TextView oppure = rootView.findViewById(R.id.oppure);
        bottoneCopia = rootView.findViewById(R.id.bottone_copia);
        bottoneCopia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TabAdapter.getInstance().attendi1secondo(view);
                // Passing true makes registralo write the type to all vehicles instead of saving
                // this record, and the activity stays open afterwards.
                registralo(true);
            }
        });

        SqlMezzo sqlMezzo = new SqlMezzo();
        // The vehicle is loaded only when the type belongs to one; otherwise dbMezzo stays null.
        if (dbTipoSpesa.getMezzoId() != null) {
            dbMezzo = sqlMezzo.getMezzo(dbTipoSpesa.getMezzoId());
        }
        bottoneRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa(true);
                // Deletion is allowed only when SqlTipoSpesa approves it for this vehicle and icon
                // name. On success the row is removed by its table id, listeners are told to
                // refresh, and the activity closes. Otherwise a toast says the type still has
                // expenses.
                if (sqlTipoSpesa.puòCancellareTipo(dbTipoSpesa.getMezzoId(), dbTipoSpesa.getIcona())) {
                    sqlTipoSpesa.deleteTipoSpesa(dbTipoSpesa.getTabId());
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
                    Intent intent = new Intent();
                    intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                    intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA");
                    broadcastManager.sendBroadcast(intent);
                    getActivity().finish();
                } else
                    Toast.makeText(getActivity(),getString(R.string.no_remove_with_expenses),Toast.LENGTH_SHORT).show();
            }
        });


        is = DBAdapter.getInstance().getIconaSpesa(dbTipoSpesa.getIcona());
        // isNew starts as a copy of whichever form the stored icon uses, checked in this order:
        // bitmap first, then an iconic font icon with its color, then a drawable resource id.
        isNew = new IconaSpesa();
        if (is.getBitmap() != null) {
            isNew.setBitmap(is.getBitmap());
            icona.setImageBitmap(is.getBitmap());
        }
        else if (is.getIcon() != null)
        {
            isNew.setIcon(is.getIcon());
            isNew.setColor(is.getColor());
            icona.setImageDrawable(new IconicsDrawable(context).icon(is.getIcon()).color(is.getColor()).sizeDp(48));
        }
        else
        {
            isNew.setResId(is.getResId());
            icona.setImageResource(is.getResId());
        }
        // The exact name "NEW" marks a type being created. It gets a unique "NEW-<uuid>.png" name,
        // hides the remove button, and shows the choose-image placeholder. Names that only start
        // with "NEW" are existing custom types, which can be removed. Any other name is a built-in
        // type, which cannot.
        if (dbTipoSpesa.getIcona().equals("NEW")) {
            String random = UUID.randomUUID().toString();
            dbTipoSpesa.setIcona("NEW-" + random + ".png");
            bottoneRemove.setVisibility(View.GONE);
            oppure.setVisibility(View.GONE);
            icona.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.choose_expense));
        } else if (dbTipoSpesa.getIcona().startsWith("NEW")) {
            bottoneRemove.setVisibility(View.VISIBLE);
            oppure.setVisibility(View.VISIBLE);
        } else {
            bottoneRemove.setVisibility(View.GONE);
            oppure.setVisibility(View.GONE);
        }
        // Fai vedere i metodi di pagamento spesa solo per i mileage payment
        CardView cardMileagePayment = rootView.findViewById(R.id.card_mileage_payment);
        // The mileage repayment type hides the notification and annual cards and shows a
        // price-per-distance field. The price is filled in only when it is above zero, so a zero
        // price leaves the field empty.
        if (dbTipoSpesa.getIcona().equals("mileage_repayment.png")) {
            CardView cardNotifica = rootView.findViewById(R.id.card_notifica);
            CardView cardAnnual = rootView.findViewById(R.id.card_annual);
            cardNotifica.setVisibility(View.GONE);
            cardAnnual.setVisibility(View.GONE);
            cardMileagePayment.setVisibility(View.VISIBLE);
            TextView distanza = rootView.findViewById(R.id.distanza);
            distanza.setText(String.format("/ %s", TabAdapter.getInstance().getStrChilometri(dbMezzo)));
            if (dbTipoSpesa.getPrezzo() > 0)
                mileagePayment.setText("" + dbTipoSpesa.getPrezzo());
        } else
            cardMileagePayment.setVisibility(View.GONE);
        icona.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the icon picker with the current resource id and icon name. The choice
                // does not return as an activity result; it arrives later through the broadcast
                // receiver below.
                Intent intent = new Intent(context, ListaIconeCustomActivity.class);
                if (isAdded()) {
                    intent.putExtra("ICONA_START", is.getResId());
                    intent.putExtra("STRING_START", dbTipoSpesa.getIcona());
                    startActivity(intent);
                }

            }
        });
        nomeSpesa.setText(dbTipoSpesa.getNomeScelto());
        // Zero values for years, months and days are left blank, so each field shows its hint
        // instead of "0".
        if (dbTipoSpesa.getAnni() > 0) {
            anni.setText(String.format("%s", dbTipoSpesa.getAnni()));
        }
        if (dbTipoSpesa.getMesi() > 0) {
            mesi.setText(String.format("%s", dbTipoSpesa.getMesi()));
        }
        if (dbTipoSpesa.getGiorni() > 0) {
            giorni.setText(String.format("%s", dbTipoSpesa.getGiorni()));
        }
        if (dbTipoSpesa.getOdo() > 0) {
            // With distance unit 2, the stored odometer value is divided by 60 for display, and
            // registralo multiplies by 60 when saving. Integer division truncates, so a stored 150
            // shows as 2 and is saved back as 120.
            if (dbMezzo != null && dbMezzo.getUnitaDistanza() == 2)
                odo.setText(String.format("%s", dbTipoSpesa.getOdo() / 60));
            else
                odo.setText(String.format("%s", dbTipoSpesa.getOdo()));
        }
        // The start/end switches only matter for a period made of whole years or months. They are
        // restored only then: 10 checks the start switch and 20 checks the end switch.
        if (dbTipoSpesa.getGiorni() == 0 && (dbTipoSpesa.getAnni() > 0 || dbTipoSpesa.getMesi() > 0)) {
            if (dbTipoSpesa.getAnteriorePosteriore() == 10) {
                inizioPeriodo.setChecked(true);
            }
            if (dbTipoSpesa.getAnteriorePosteriore() == 20) {
                finePeriodo.setChecked(true);
            }
        }
        switchAttivo = (SwitchCompat) rootView.findViewById(R.id.switch_attivo);
        // Stored value 0 means inactive; any other value turns the switch on.
        if (dbTipoSpesa.getAttivo() == 0) {
            switchAttivo.setChecked(false);
        } else {
            switchAttivo.setChecked(true);
        }
        switchSpesaAnnuale = rootView.findViewById(R.id.switch_spesa_annuale);
    if (dbTipoSpesa.isSpesaAnnuale())
        switchSpesaAnnuale.setChecked(true);
    else
        switchSpesaAnnuale.setChecked(false);

            // The unit label becomes the vehicle's long distance name, or the first entry of
            // distance_unit when there is no vehicle. It is used as the hint here and again in the
            // odometer error message.
            if (dbTipoSpesa.getMezzoId() != null)
            strChilometri = TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo);
            else strChilometri = MyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.distance_unit)[0];
        TextInputLayout input_layout_km = rootView.findViewById(R.id.input_layout_km);
        input_layout_km.setHint(strChilometri);
        // The watchers are attached only after the fields have been filled, so setting the initial
        // text does not mark the form as modified.
        nomeSpesa.addTextChangedListener(textWatcher);
        anni.addTextChangedListener(textWatcherPeriodo);
        mesi.addTextChangedListener(textWatcherPeriodo);
        giorni.addTextChangedListener(textWatcherPeriodo);
        odo.addTextChangedListener(textWatcher);
        switchAttivo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modificatoSoloAttivoDisattivo = true;
            }
        });
        // Changing the annual flag counts as an edit and, like every other edit, switches the type
        // back to active.
        switchSpesaAnnuale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modificato = true;
                switchAttivo.setChecked(true);

            }
        });
        // Decides at start-up whether the start/end switches are shown, and attaches their
        // listeners when they are.
        controllaSeVediSwitch();

        return rootView;
    }

    /**
     * Used for the name and odometer fields. Any text change marks the form modified and forces
     * the active switch on; this can also fire the active switch's own listener.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            modificato = true;
            switchAttivo.setChecked(true);

        }
    };
    /**
     * Used for years, months and days. Besides marking the change, it works out again whether the
     * start/end choice applies.
     */
    private TextWatcher textWatcherPeriodo = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            modificato = true;
            switchAttivo.setChecked(true);
            controllaSeVediSwitch();
        }
    };

    /**
     * Makes the start switch exclusive with the end switch. The end switch's listener is removed
     * while the end switch is unchecked, so clearing it does not run its handler and bounce back
     * here, and the listener is put back afterwards. Both switches may still be off together.
     */
    private void mettiListenerInizioPeriodo() {
        inizioPeriodo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modificato = true;
                switchAttivo.setChecked(true);
                if (isChecked) {
                    togliListenerFinePeriodo();
                    finePeriodo.setChecked(false);
                    mettiListenerFinePeriodo();
                }
            }
        });
    }

    /**
     * Mirror of mettiListenerInizioPeriodo: checking the end switch quietly clears the start
     * switch.
     */
    private void mettiListenerFinePeriodo() {
        finePeriodo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modificato = true;
                switchAttivo.setChecked(true);
                if (isChecked) {
                    togliListenerInizioPeriodo();
                    inizioPeriodo.setChecked(false);
                    mettiListenerInizioPeriodo();
                }
            }
        });
    }

    private void togliListenerInizioPeriodo() {
        inizioPeriodo.setOnCheckedChangeListener(null);
    }

    private void togliListenerFinePeriodo() {
        finePeriodo.setOnCheckedChangeListener(null);
    }

    /**
     * An empty or unparsable field counts as 0. The switch group is shown only when years or
     * months are above zero and days are 0. For example, years "1" with days empty shows it, while
     * days "5" hides it. Each call replaces both listeners rather than adding more.
     */
    private void controllaSeVediSwitch() {
        int valoreAnni;
        int valoreMesi;
        int valoreGiorni;
        try {
            if (!anni.getText().toString().equals(""))
                valoreAnni = Integer.parseInt(anni.getText().toString());
            else
                valoreAnni = 0;
        } catch (NumberFormatException e) {
            valoreAnni = 0;
        }
        try {
            if (!mesi.getText().toString().equals(""))
                valoreMesi = Integer.parseInt(mesi.getText().toString());
            else
                valoreMesi = 0;
        } catch (NumberFormatException e) {
            valoreMesi = 0;
        }
        try {
            if (!giorni.getText().toString().equals(""))
                valoreGiorni = Integer.parseInt(giorni.getText().toString());
            else
                valoreGiorni = 0;
        } catch (NumberFormatException e) {
            valoreGiorni = 0;
        }
        if ((valoreMesi > 0 || valoreAnni > 0) && valoreGiorni == 0) {
            quandoPeriodo.setVisibility(View.VISIBLE);
            mettiListenerInizioPeriodo();
            mettiListenerFinePeriodo();
        } else {
            quandoPeriodo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rinfrescaTipoSpesa();
    }

    public void rinfrescaTipoSpesa() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The vehicle menu is reused here only for its save item, which onOptionsItemSelected
        // handles.
        inflater.inflate(R.menu.vehicle_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            // The activity closes only when registralo reports success; on failure the form stays
            // open with its error marks.
            boolean riuscito = registralo(false);
            if (riuscito) {
                getActivity().finish();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     *
     * @param copia dice se il tipo spesa deve essere copiato in tutti i veicoli
     * @return true se la spesa è stata correttamente registrata, false altrimenti
     */
    private boolean registralo(boolean copia) {
         SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa(true);
        if (copia) {
            DbTipoSpesa dbTipoSpesa = new DbTipoSpesa();
            try {
                dbTipoSpesa = (DbTipoSpesa) this.dbTipoSpesa.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        boolean errori = false;
        // A new custom type must have a name. The other fields are still checked, so that every
        // error is marked at once.
        if (dbTipoSpesa.getIcona().startsWith("NEW") && nomeSpesa.getText().toString().equals("")) {
            nomeSpesa.setError(getString(R.string.errore_dato, getString(R.string.expense)));
            errori = true;
        }
        // The name is written only when it is non-empty and differs from getNomeScelto. An empty
        // field clears it, and an unchanged name is left alone.
        if (!nomeSpesa.getText().toString().equals("") && !nomeSpesa.getText().toString().equals(dbTipoSpesa.getNomeScelto())) {
            dbTipoSpesa.setNome(nomeSpesa.getText().toString());
        } else if (nomeSpesa.getText().toString().equals("")) {
            dbTipoSpesa.setNome("");
        }
        // Each numeric field is parsed into dbTipoSpesa before the error return below, so on
        // failure the record already holds the fields that did parse, and the bad field gets an
        // error mark.
        try {
            if (anni.getText().toString().equals("")) {
                dbTipoSpesa.setAnni(0);
            } else {
                dbTipoSpesa.setAnni(Integer.parseInt(anni.getText().toString()));
            }
        } catch (NumberFormatException e) {
            anni.setError(getString(R.string.errore_dato, getString(R.string.Years)));
            e.printStackTrace();
            errori = true;
        }
        try {
            if (mesi.getText().toString().equals("")) {
                dbTipoSpesa.setMesi(0);
            } else {
                dbTipoSpesa.setMesi(Integer.parseInt(mesi.getText().toString()));
            }
        } catch (NumberFormatException e) {
            mesi.setError(getString(R.string.errore_dato, getString(R.string.Months)));
            e.printStackTrace();
            errori = true;
        }
        try {
            if (giorni.getText().toString().equals("")) {
                dbTipoSpesa.setGiorni(0);
            } else {
                dbTipoSpesa.setGiorni(Integer.parseInt(giorni.getText().toString()));
            }
        } catch (NumberFormatException e) {
            giorni.setError(getString(R.string.errore_dato, getString(R.string.Days)));
            e.printStackTrace();
            errori = true;
        }
        try {
            if (odo.getText().toString().equals("")) {
                dbTipoSpesa.setOdo(0);
            } else {
                if (dbMezzo != null && dbMezzo.getUnitaDistanza() == 2) {
                    dbTipoSpesa.setOdo(Integer.parseInt(odo.getText().toString()) * 60);
                } else
                    dbTipoSpesa.setOdo(Integer.parseInt(odo.getText().toString()));
            }
        } catch (NumberFormatException e) {
            odo.setError(getString(R.string.errore_dato, strChilometri));
            e.printStackTrace();
            errori = true;
        }
        // The icon is kept in the note field in one of three forms: "base64:" plus the encoded
        // bitmap, "icon,color" for an iconic icon, or an empty string for a resource icon.
        if (isNew.getBitmap() != null) {
            dbTipoSpesa.setNote("base64:" + SqlMezzo.encodeTobase64(isNew.getBitmap()));
            System.out.println("Questo isNew con bitmap " + dbTipoSpesa.getNote());
        } else if (isNew.getIcon() != null) {
            dbTipoSpesa.setNote(isNew.getIcon() + "," + isNew.getColor());
        } else dbTipoSpesa.setNote("");
        // A new custom type without a bitmap or iconic icon cannot be saved; a red tooltip under
        // the icon button asks for an image.
        if (dbTipoSpesa.getIcona().startsWith("NEW") &&
                (dbTipoSpesa.getNote() == null || dbTipoSpesa.getNote().equals(""))) {
            new Tooltip.Builder(icona)
                    .setBackgroundColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.red_600))
                    .setTextColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.white))
                    .setTextSize(R.dimen.no_chart_data)
                    .setCornerRadius(6f)
                    .setGravity(Gravity.BOTTOM)
                    .setText(DBAdapter.getInstance().getContext().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getString(R.string.immagine)))
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
            errori = true;
        }
        // Nothing is written when any check failed, so the database never gets a half-checked
        // record.
        if (errori) {
            return false;
        }
        if (switchAttivo.isChecked()) {
            dbTipoSpesa.setAttivo(1);
        } else
            dbTipoSpesa.setAttivo(0);
        if (switchSpesaAnnuale.isChecked())
            dbTipoSpesa.setSpesaAnnuale(true);
        else
            dbTipoSpesa.setSpesaAnnuale(false);

        // Reset to 0 first, so a stale choice is dropped when the period no longer qualifies. For
        // example, 6 months, 0 days and the end switch checked gives 20, but 6 months with 3 days
        // gives 0 even if a switch is still checked.
        dbTipoSpesa.setAnteriorePosteriore(0);
        if (dbTipoSpesa.getGiorni() == 0 && (dbTipoSpesa.getAnni() > 0 || dbTipoSpesa.getMesi() > 0)) {
            if (inizioPeriodo.isChecked())
                dbTipoSpesa.setAnteriorePosteriore(10);
            if (finePeriodo.isChecked())
                dbTipoSpesa.setAnteriorePosteriore(20);
        }

        // Only the mileage type stores a price. An unparsable value saves as 0 and is not reported
        // as an error.
        if (dbTipoSpesa.getIcona().equals("mileage_repayment.png")) {
            try {
                dbTipoSpesa.setPrezzo(Double.parseDouble(mileagePayment.getText().toString()));
            } catch (NumberFormatException e) {
                dbTipoSpesa.setPrezzo(0);
                e.printStackTrace();
            }
        }
        // Se non ci sono errori
        if (copia) {
            // The copy path only reports OK. It does not update maintenance items or send the
            // refresh broadcast.
            sqlTipoSpesa.copyToAllVehicles(dbTipoSpesa);
            Toast.makeText(getContext(), getContext().getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
        } else {
            // After saving, sistemaTodo runs with the saved type, and a RINFRESCA broadcast tells
            // registered listeners to reload.
            sqlTipoSpesa.registraTipoSpesa(dbTipoSpesa);
            SqlManutenzione sqlManutenzione = new SqlManutenzione();
            sqlManutenzione.sistemaTodo(dbTipoSpesa);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
            Intent intent = new Intent();
            intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA");
            broadcastManager.sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The receiver is registered for the fragment's whole life and removed in onDestroy. The
        // same action also carries the RINFRESCA broadcasts this fragment sends, which the
        // receiver ignores.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCELTA_ICONA messages are handled. They replace isNew, which is what registralo
            // saves, and update the preview. An ICONA_BASE64 extra takes priority; an empty ICONA
            // goes back to the stored resource icon; anything else is an iconic icon with COLORE,
            // defaulting to 0.
            if (intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO").equals("SCELTA_ICONA")) {
                modificato = true;
                switchAttivo.setChecked(true);
                String icon = intent.getStringExtra("ICONA");
                int color = intent.getIntExtra("COLORE", 0);
                String stringBitmap = intent.getStringExtra("ICONA_BASE64");
                isNew = new IconaSpesa();
                if (stringBitmap != null) {
                    Bitmap fotoBitmap = null;
                    try {
                        // If the string cannot be decoded, the bitmap stays null, so isNew ends up
                        // with no bitmap.
                        fotoBitmap = SqlMezzo.getBitmapFromString(stringBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isNew.setBitmap(fotoBitmap);
                    icona.setImageBitmap(fotoBitmap);
                } else if (icon.equals("")) {
                    isNew.setResId(is.getResId());
                    icona.setImageResource(is.getResId());
                } else {
                    isNew.setIcon(icon);
                    isNew.setColor(color);
                    icona.setImageDrawable(new IconicsDrawable(context).icon(icon).color(color).sizeDp(48));
                }
            }

        }
    };

    /**
     * Returns true when nothing changed, so the caller can go ahead with the back action.
     * Otherwise it shows a three-choice dialog and returns false. Save closes the activity only if
     * registralo succeeds, abandon closes it without saving, and no just dismisses the dialog.
     */
    public boolean allowBackPressed() {
        if (modificato || modificatoSoloAttivoDisattivo) {
            new MaterialDialog.Builder(context)
                    .content(getResources().getString(R.string.abandon_the_changes))
                    .positiveText(R.string.save_changes)
                    .neutralText(R.string.abandon_changes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            boolean riuscito = registralo(false);
                            if (riuscito) {
                                getActivity().finish();
                            }
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            getActivity().finish();
                        }
                    })
                    .show();
            return false;
        } else return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, so no further broadcasts reach a destroyed
        // fragment's views.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
    }
}
