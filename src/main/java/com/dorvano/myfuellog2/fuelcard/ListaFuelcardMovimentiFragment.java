/*
 * Shows one fuel card and the list of its movements, and lets the user edit the card and add, edit
 * or delete its recharges through custom dialogs. onViewCreated reads the card id from the
 * arguments, loads the card and its movements with prendiMovimenti, and binds that list to the
 * adapter. editRecharge and editCarta write through the SQL helper classes and then call
 * rinfrescaMovimenti, which refills the same list object the adapter holds. Date and time pickers
 * report back to this fragment through onDateSet and onTimeSet, which update the shared field
 * dataModificata. The image picker reports back through onActivityResult, which fills
 * stringEncoded for the card dialog's save button.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for both picker dialogs, so the pickers can only change the movement
 * dialog that is currently open, through the shared fields edData, edTime and dataModificata.
 */
public class ListaFuelcardMovimentiFragment extends Fragment implements  TimePickerDialog.OnTimeSetListener,DatePickerDialog.OnDateSetListener {



    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Backing list handed to the adapter; after the adapter is built it must only be changed in
     * place, because the adapter keeps this exact object.
     */
    private  List<FuelcardMovimento> mContentItems = new ArrayList<>();
    /**
     * Holds the latest query result only until rinfrescaMovimenti copies it into mContentItems.
     */
    private List<FuelcardMovimento> tempItems = new ArrayList<>();
    private ImageView header;
    /**
     * Card id taken from the "FUEL_CARD" argument and used by prendiMovimenti to load the card.
     */
    private String idFuelcard;
    /**
     * Stored in onAttach and used for strings in the movement dialog.
     */
    private Context context;
    /**
     * Base64 text of the card image while the card dialog is open; editCarta resets it,
     * onActivityResult replaces it, and a null value saves the card with an empty image.
     */
    private String stringEncoded;
    /**
     * Whichever dialog was opened last reassigns these shared edit fields, so the handlers of a
     * dialog work with that dialog's views.
     */
    private TextInputLayout layoutEdValore, layoutEdNote, layoutEdAbbreviazione, layoutEdCarta, layoutEdNumero, layoutEdTime;
    private AppCompatEditText  edAbbreviazione, edValore,  edCarta, edNumero, edTime , edData, edNote;
    private MaterialDialog dialogCarta, dialogRecharge;
    private ImageView laFoto;
    private EditText importoRicarica, giornoRicarica;
    private CheckBox checkRicarica, checkQuantita;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112 ;
    /**
     * Request code passed to the image picker and matched in onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 2377;
    private FloatingActionButton mFab;
    /**
     * Every fuel card, read once in onViewCreated, used only for the duplicate card number check
     * in the card dialog.
     */
    private ArrayList<Fuelcard> leFuelCard = new ArrayList<>();
    /**
     * The card on show, loaded by prendiMovimenti; the movement dialog reads its id and recharge
     * type, and rinfrescaMovimenti queries with it.
     */
    private Fuelcard fuelcard;
    /**
     * Medium date format in the device locale, created in onCreateView before any dialog can use
     * it.
     */
    private DateFormat df;
    /**
     * Date and time of the movement being edited, in epoch milliseconds; set when the movement
     * dialog opens, changed by the pickers and saved by the accept button.
     */
    private long dataModificata ;



    /**
     * Mandatory constructor for the fragment manager to recreate the fragment
     * (e.g. upon screen orientation changes).
     */
    public ListaFuelcardMovimentiFragment() {
    }


    /**
     * Sets no arguments bundle, so idFuelcard is filled only if the caller adds one with the
     * "FUEL_CARD" key.
     */
    @SuppressWarnings("unused")
    public static ListaFuelcardMovimentiFragment newInstance() {
        ListaFuelcardMovimentiFragment fragment = new ListaFuelcardMovimentiFragment();
         return fragment;
    }

    /**
     * Wires the list and loads the data; it runs after onCreateView, so df and the fab handler
     * already exist.
     */
    @Override
    public void onViewCreated (View v, Bundle savedInstanceState){

        super.onViewCreated(v,savedInstanceState) ;
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // Must be found before the card is loaded, because prendiMovimenti draws the card image
        // into this header.
        header = (ImageView) v.findViewById(R.id.header);


        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A row of tipo 0 opens the card dialog for the card on show rather than
                        // for the row itself; any other row opens the movement dialog on that row.
                        if(mContentItems.get(position).getTipo()==0){
                            editCarta(fuelcard);
                        }else{
                            editRecharge(mContentItems.get(position));
                        }
                    }
                })
        );

        if (getArguments() != null) {
            String cheFunzione = getArguments().getString("cheFunzione");
            idFuelcard = getArguments().getString("FUEL_CARD");
        }

        //call databases e finestra per vedere il dettaglio delle ricariche
        // la fuelcard e' il source item
        prendiMovimenti();


        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        // The adapter is created after prendiMovimenti has replaced mContentItems, so it receives
        // the loaded list; later refreshes keep this same object.
        mAdapter = new FuelcardMovimentiRecyclerViewAdapter(mContentItems);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run only for the first draw.
                mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(
                        this);

                // The minimum height is in pixels; returning true lets the pending draw go ahead.
                mRecyclerView.setMinimumHeight(2000);

                return true;
            }
        });

        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa() ;
        // Cached here for the duplicate number check when the card dialog saves.
        leFuelCard = sqlTipoSpesa.getAllFuelcard();

    }

    /**
     * Only the storage request is handled: a denied or cancelled request shows a toast, and a
     * granted one does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.no_write_permission), Toast.LENGTH_LONG);
                    toast.show();

                }
                return;
            }
        }
    }

    /**
     * Reads the platform's status_bar_height dimension by name and returns its size in pixels, or
     * 0 when the lookup finds no resource id.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Inflates the layout and creates df; the fab opens the movement dialog for a new recharge,
     * and a tap on the header opens the card dialog for the card on show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);


        View v1 = inflater.inflate(R.layout.fragment_lista_fuel_card_movimenti, container, false);

        df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        mFab = (FloatingActionButton) v1.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                editRecharge(null);


            }
        });

        ImageView img2 = (ImageView) v1.findViewById(R.id.header);
        img2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                 editCarta(fuelcard);

            }

        });

        return v1;
    }

    /**
     * Opens the movement dialog; a null argument means a new recharge, otherwise the given
     * movement is shown and saved back onto the same object.
     */
    private void editRecharge(FuelcardMovimento miaFuelcardMovimento){

        // With auto dismiss off, the dialog stays open until a handler calls dismiss, so the save
        // and delete paths close it themselves.
        dialogRecharge = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.alert_fuelcard_recharge, true)
                .autoDismiss(false)
                .build();

        // Get custom dialog layout
        View view = dialogRecharge.getCustomView();

        ImageView bottone_accept = (ImageView) view.findViewById(R.id.bottone_accept);
        ImageView bottone_delete = (ImageView) view.findViewById(R.id.bottone_delete);

        // A new movement has nothing to delete, so the delete button is hidden.
        if(miaFuelcardMovimento==null){
            bottone_delete.setVisibility(View.GONE);
        }


        edData = (AppCompatEditText) view.findViewById(R.id.edData);

        // A new movement starts at the current time; an existing one starts at its stored time,
        // which also becomes the value the pickers open on.
        if(miaFuelcardMovimento==null) {
            edData.setText(df.format(new Date()));
            dataModificata = System.currentTimeMillis();
        }else{

            edData.setText(df.format(miaFuelcardMovimento.getDataMov()));
            dataModificata = miaFuelcardMovimento.getDataMov();

        }


        edData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prendiData(v);
            }
        });

        edTime = (AppCompatEditText) view.findViewById(R.id.edTime);

        // Time is always shown in 24 hour form from the same instant that fills dataModificata.
        if(miaFuelcardMovimento==null){
            edTime.setText(DateUtils.formatDateTime(getContext(),
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
        } else{
            edTime.setText(DateUtils.formatDateTime(getContext(),
                    miaFuelcardMovimento.getDataMov(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
        }



        edTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prendiTempo(v);
            }
        });

        TextView titlecard = (TextView) view.findViewById(R.id.title) ;
        edValore = (AppCompatEditText) view.findViewById(R.id.edValore);
        layoutEdValore = (TextInputLayout) view.findViewById(R.id.layout_edValore);
        // For a card recharged by quantity, the amount field asks for a quantity instead of a
        // value.
        if(fuelcard.getTipoRicarica()==Fuelcard.TIPO_RICARICA_QUANTITA){

            layoutEdValore.setHint(context.getString(R.string.quantity));

        }

        edNote = (AppCompatEditText) view.findViewById(R.id.edNote);

        bottone_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving an existing movement changes the object from the list, so its id goes to
                // the save call; a new object has no id set here.
                FuelcardMovimento fuelcardMovimento = new FuelcardMovimento() ;

                if(miaFuelcardMovimento!=null){
                    fuelcardMovimento = miaFuelcardMovimento ;
                }

                fuelcardMovimento.setNote(edNote.getText().toString());
                // An amount that does not parse leaves the previous importo on the object, for
                // example on an empty field.
                try{
                    fuelcardMovimento.setImporto(
                            Double.parseDouble(edValore.getText().toString()));

                }catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                }
                // Card id, date and movement type always come from the card on show and from
                // dataModificata, not from the movement as loaded.
                fuelcardMovimento.setFuelcardId(fuelcard.getTabId());
                fuelcardMovimento.setDataMov(dataModificata);
                fuelcardMovimento.setTipoMovimento(fuelcard.getTipoRicarica());
                // The list is reloaded from the database after the write, so what it shows is what
                // was stored.
                new SqlRif(true).registraFuelcardMovimento(fuelcardMovimento);
                rinfrescaMovimenti();
                dialogRecharge.dismiss();
            }

        });




        // This button is only visible for an existing tipo 1 movement, so miaFuelcardMovimento is
        // not null whenever this handler can run.
        bottone_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);



                // A second confirmation dialog; only the positive button deletes, then the list is
                // reloaded and the movement dialog is closed.
                new MaterialDialog.Builder(getContext())
                        .title(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.remove), getResources().getString(R.string.recharge)))
                        .positiveText(R.string.remove)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {


                                new SqlRif(true).deleteRif(miaFuelcardMovimento.getTabId());
                                rinfrescaMovimenti();
                                dialogRecharge.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();


            }
        });


        if(miaFuelcardMovimento!=null) {

            edNote.setText(miaFuelcardMovimento.getNote());
            // Only tipo 1 rows are recharges: their amount is shown as stored and they can be
            // deleted. Other rows are refuels or expenses, stored with the opposite sign, so -40.0
            // is shown as 40.0, and they cannot be deleted here.
            if((miaFuelcardMovimento.getTipo())==1) {
                edValore.setText(miaFuelcardMovimento.getImporto() + "");
                bottone_delete.setVisibility(View.VISIBLE);
            }else{
                edValore.setText((-miaFuelcardMovimento.getImporto()) + "");
                titlecard.setText(context.getString(R.string.Rifornimento));
                bottone_delete.setVisibility(View.GONE);


            }
        }


        // Shown only after every view is filled, so the user never sees the default values
        // replaced.
        dialogRecharge.show();


    }


    /**
     * Opens the card edit dialog; a null argument means a new card, otherwise the fields are
     * filled from the given card and saved back onto it.
     */
    private void editCarta(Fuelcard miaFuelcard){

        // Cleared first so a picked image from an earlier opening of the dialog cannot be saved
        // with this card.
        stringEncoded =null ;

        dialogCarta = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.alert_edit_fuelcard, true)
                .autoDismiss(false)
                .build();

        // Get custom dialog layout
        View view = dialogCarta.getCustomView();

        ImageView bottone_foto = (ImageView) view.findViewById(R.id.bottone_foto);
        ImageView bottone_accept = (ImageView) view.findViewById(R.id.bottone_accept);
        ImageView bottone_delete = (ImageView) view.findViewById(R.id.bottone_delete);

        if(miaFuelcard==null){
            bottone_delete.setVisibility(View.GONE);
        }

        // The photo button and the photo itself both start the image picker; the result arrives in
        // onActivityResult.
        bottone_foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);
                prendiImmagine(v);

            }
        });

        laFoto = (ImageView) view.findViewById(R.id.la_foto);
        laFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(v);
                prendiImmagine(v);

            }
        });

        edCarta = (AppCompatEditText) view.findViewById(R.id.edCarta);
        layoutEdCarta = (TextInputLayout) view.findViewById(R.id.layout_edCarta);

        edNumero = (AppCompatEditText) view.findViewById(R.id.edNumero);
        layoutEdNumero = (TextInputLayout) view.findViewById(R.id.layout_edNumero);

        edValore = (AppCompatEditText) view.findViewById(R.id.edValore);
        layoutEdValore = (TextInputLayout) view.findViewById(R.id.layout_edValore);


        edNote = (AppCompatEditText) view.findViewById(R.id.edNote);
        layoutEdNote = (TextInputLayout) view.findViewById(R.id.layout_edNote);

        edAbbreviazione = (AppCompatEditText) view.findViewById(R.id.edAbbreviazione);
        layoutEdAbbreviazione = (TextInputLayout) view.findViewById(R.id.layout_edAbbreviazione);

        importoRicarica =(EditText) view.findViewById(R.id.edImportoRecharge);
        giornoRicarica =(EditText) view.findViewById(R.id.edGiornoRicarica) ;

        final LinearLayout llSecondaRigaRicarica =  (LinearLayout) view.findViewById(R.id.seconda_riga_ricarica);
        checkRicarica = (CheckBox) view.findViewById(R.id.check_ricarica);
        // The second recharge row, day and amount, is shown only while automatic recharge is
        // checked.
        checkRicarica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    llSecondaRigaRicarica.setVisibility(View.VISIBLE);

                }else{
                    llSecondaRigaRicarica.setVisibility(View.GONE);
                }
            }
        });

        checkQuantita = (CheckBox) view.findViewById(R.id.check_quantita) ;
        // Switches the amount hint between quantity and value as the box changes, matching the
        // recharge type that will be saved.
        checkQuantita.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    layoutEdValore.setHint(DBAdapter.getInstance().getContext().getString(R.string.quantity));
                }else{
                    layoutEdValore.setHint(DBAdapter.getInstance().getContext().getString(R.string.value));
                }

            }
        });


        // Runs every check before deciding, so all invalid fields show their errors at once; the
        // card is saved only when error is still 0.
        bottone_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fuelcard fuelcard = new Fuelcard() ;
                int error = 0;
                if(miaFuelcard!=null){
                    fuelcard = miaFuelcard ;
                }

                // Name, number and abbreviation are required; an empty field gets the mandatory
                // error.
                if(edCarta.getText().toString().equals("")){

                    layoutEdCarta.setError( getResources().getString(R.string.mandatory) );

                    error = 1;
                }

                String numeroCarta = edNumero.getText().toString();
                if(numeroCarta.equals("")){
                    layoutEdNumero.setError( getResources().getString(R.string.mandatory) );
                    error = 1;
                }

                if(edAbbreviazione.getText().toString().equals("")){

                    layoutEdAbbreviazione.setError( getResources().getString(R.string.mandatory) );
                    error = 1;
                }

                // controllo se il numero carta e' univoco



                for(Fuelcard singolaFuelcard : leFuelCard){

                    // A number counts as duplicated when another card has it: a new card, with no
                    // id, clashes with any match, while an edited card only clashes with a match
                    // whose id differs from its own; the break stops at the first clash.
                    if(singolaFuelcard.getNumero().equals(numeroCarta)){

                        if(fuelcard.getTabId()==null||
                                (!fuelcard.getTabId().equals(singolaFuelcard.getTabId()))) {
                            layoutEdNumero.setError(getResources().getString(R.string.duplicated));
                            error = 1;
                            break;
                        }

                    }

                }


                // Recharge day defaults to 1 and is only read when automatic recharge is checked.
                int j = 1 ;

                double myImporto = 0;

                if(checkRicarica.isChecked()){

                    if(!giornoRicarica.getText().toString().equals("")) {
                        j = 1;
                        // A day that does not parse leaves j at 1; only a value above 31 is
                        // replaced, so 45 becomes 1 while 12 stays 12.
                        try {
                            j = Integer.parseInt(giornoRicarica.getText().toString());
                        } catch (NumberFormatException nfe) {


                        }
                        if (j > 31) {
                            j = 1;

                        }
                    }else{
                        j = 1 ;

                    }

                    // A recharge amount that is empty or does not parse becomes 0, for example
                    // "abc" gives 0.
                    if(!importoRicarica.getText().toString().equals("")) {

                        try {
                            myImporto = Double.parseDouble(importoRicarica.getText().toString());
                        } catch (NumberFormatException nfe) {
                            myImporto = 0;

                        }
                    }else{
                        myImporto = 0 ;
                    }

                }


                if(error==0) {

                    fuelcard.setAbbreviazione(edAbbreviazione.getText().toString());
                    
                    // The image is stored with a "base64:" prefix, the same prefix editCarta and
                    // prendiMovimenti look for before decoding; without an encoded image the
                    // stored value is an empty string.
                    if(stringEncoded!=null){
                        fuelcard.setImmagine("base64:"+stringEncoded);
                    }else{
                        fuelcard.setImmagine("");
                    }
                    fuelcard.setNote(edNote.getText().toString());
                    fuelcard.setNumero(edNumero.getText().toString());
                    fuelcard.setNome(edCarta.getText().toString());
                    // An initial value that does not parse leaves whatever value the card object
                    // already had.
                    try{
                        fuelcard.setValoreIniziale(
                                Double.parseDouble(edValore.getText().toString()));
                        
                    }catch (NumberFormatException nfe){
                        nfe.printStackTrace();
                    }
                    // Active and tipo are always set to 1 on save; ordering is set to 1 only for a
                    // new card, so an edited card keeps its own.
                    fuelcard.setAttivo(1);
                    fuelcard.setTipo(1);
                    if(miaFuelcard==null){
                        fuelcard.setOrdinamento(1);
                    }

                    // Turning automatic recharge off also zeroes the stored day and amount, so an
                    // unchecked card never keeps an old schedule.
                    if(checkRicarica.isChecked()){
                        fuelcard.setRicaricaAutomatica(1);
                        fuelcard.setGiornoRicarica(j);
                        fuelcard.setImportoRicarica(myImporto);
                    }else{
                        fuelcard.setRicaricaAutomatica(0);
                        fuelcard.setGiornoRicarica(0);
                        fuelcard.setImportoRicarica(0);

                    }

                    // The recharge type follows the quantity box; new movements take this type
                    // when they are saved in editRecharge.
                    if(checkQuantita.isChecked()){

                        fuelcard.setTipoRicarica(Fuelcard.TIPO_RICARICA_QUANTITA);

                    }else{

                        fuelcard.setTipoRicarica(Fuelcard.TIPO_RICARICA_VALORE);

                    }



                    // After the save the movements are reloaded for the card on show, and the
                    // dialog closes only on this success path.
                    new SqlTipoSpesa(true).registraFuelCard(fuelcard);
                    rinfrescaMovimenti();
                    dialogCarta.dismiss();
                }
            }

        });

        // The delete button is hidden for a new card, so miaFuelcard is not null whenever the
        // deletion runs.
        bottone_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TabAdapter.getInstance().attendi1secondo(v);



                new MaterialDialog.Builder(getContext())
                        .title(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.remove), getResources().getString(R.string.fuelcards)))
                        .positiveText(R.string.remove)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {


                                // After deleting the card, both dialogs close and the screen is
                                // left through the back action, since there is no card left to
                                // show.
                                new SqlTipoSpesa(true).deleteTipoSpesa(miaFuelcard.getTabId());
                                rinfrescaMovimenti();
                                dialog.dismiss();
                                dialogCarta.dismiss();
                                getActivity().onBackPressed();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();


            }
        });


        // Filling the boxes fires their change listeners, so the recharge row and the amount hint
        // follow the stored card.
        if(miaFuelcard!=null) {

            edAbbreviazione.setText(miaFuelcard.getAbbreviazione());
            edNote.setText(miaFuelcard.getNote());
            edNumero.setText(miaFuelcard.getNumero());
            edCarta.setText(miaFuelcard.getNome());
            edValore.setText(miaFuelcard.getValoreIniziale()+"");
            checkRicarica.setChecked(miaFuelcard.getRicaricaAutomatica()>0);

            if(miaFuelcard.getTipoRicarica()==Fuelcard.TIPO_RICARICA_QUANTITA){
                checkQuantita.setChecked(true);

            }else{
                checkQuantita.setChecked(false);
            }

            if(miaFuelcard.getRicaricaAutomatica()>0){

                // A recharge amount of 0 or less leaves the field empty instead of showing 0.0.
                if(miaFuelcard.getImportoRicarica()>0) {

                    importoRicarica.setText(miaFuelcard.getImportoRicarica() + "");

                }
                giornoRicarica.setText(miaFuelcard.getGiornoRicarica()+"");


            }


            String myStringa = miaFuelcard.getImmagine();

            // Only an image stored with the "base64:" prefix is decoded; the seven characters of
            // the prefix are cut off, and the rest is kept in stringEncoded so saving without a
            // new photo keeps it.
            if(myStringa.startsWith("base64:")) {
                myStringa = myStringa.substring(7);
                stringEncoded = myStringa ;
                Bitmap bitmap ;
                try {
                    bitmap = SqlMezzo.getBitmapFromString(myStringa);
                    laFoto.setImageBitmap(bitmap);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // With an image already shown, the separate photo button is hidden and the photo
                // itself is tapped to replace it.
                bottone_foto.setVisibility(View.GONE);
            }else{
                stringEncoded = null;
            }


        }


        dialogCarta.show();


    }



    /**
     * Sets a fresh VM policy built with no options, replacing the process-wide one, then opens the
     * chooser with PICK_IMAGE_ID so onActivityResult can match the result.
     */
    private void prendiImmagine(View v) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false,false);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Keeps the context for string lookups in the movement dialog.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context ;

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Queries all movements of the card on show and copies them into the list the adapter holds,
     * then asks the adapter to redraw; clearing and refilling in place keeps the adapter bound to
     * the same list.
     */
    public void rinfrescaMovimenti() {

        tempItems =
                new SqlRif().getTuttiMovimentiCarta(fuelcard);

        mContentItems.clear();
        mContentItems.addAll(tempItems);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the card for idFuelcard, draws its image into the header when it carries the "base64:"
     * prefix, and replaces mContentItems with its movements; it must run before the adapter is
     * created, because it assigns a new list.
     */
    private void prendiMovimenti() {

        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa() ;

        fuelcard = sqlTipoSpesa.getFuelcard(idFuelcard) ;
        String myStringa = fuelcard.getImmagine();

        if(myStringa.startsWith("base64:")) {
            myStringa = myStringa.substring(7);
            Bitmap bitmap ;
            // A decoding failure is only printed, and the header keeps its current image.
            try {
                bitmap = SqlMezzo.getBitmapFromString(myStringa);
                header.setImageBitmap(bitmap);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        mContentItems  =
                new SqlRif().getTuttiMovimentiCarta(fuelcard);



    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Removes any scroll listeners still attached to the list when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }
    }

    /**
     * Changes only the hour and minute of dataModificata and keeps its date and seconds, so 3 May
     * 10:15:42 with 18:05 picked becomes 3 May 18:05:42.
     */
    @Override
    public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {


        Calendar mDate = Calendar.getInstance(Locale.getDefault());
        mDate.setTimeInMillis(dataModificata);
        mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mDate.set(Calendar.MINUTE, minute);

        dataModificata = mDate.getTimeInMillis();
        // Writes into the edTime of the movement dialog opened last, always in 24 hour form.
        edTime.setText(DateUtils.formatDateTime(getContext(), dataModificata, android.text.format.DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR) );

    }


    /**
     * Changes only the year, month and day of dataModificata and keeps its time of day, then shows
     * the new date with df.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

        Calendar mDate = Calendar.getInstance(Locale.getDefault());
        mDate.setTimeInMillis(dataModificata);
        mDate.set(Calendar.YEAR, year);
        mDate.set(Calendar.MONTH, monthOfYear);
        // No month offset is applied in either direction: the picker's month is taken in
        // Calendar's zero-based form, as prendiData passes it.
        mDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        dataModificata = mDate.getTimeInMillis();
        edData.setText(df.format(dataModificata));
        
    }


    /**
     * Opens the date picker on the date held in dataModificata; the choice comes back through
     * onDateSet on this fragment.
     */
    private void prendiData(View v){
        Calendar mDate = Calendar.getInstance(Locale.getDefault());
        mDate.setTimeInMillis(dataModificata);
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getActivity().getFragmentManager(),"DatePickerDialog");

    }
    /**
     * Opens the time picker on the hour and minute of dataModificata, in 24 hour mode only if the
     * device uses it, although the text field always shows 24 hour time.
     */
    private void prendiTempo(View v){


        Calendar mDate = Calendar.getInstance(Locale.getDefault());
        mDate.setTimeInMillis(dataModificata);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getActivity()) );
        timePickerDialog.show(getActivity().getFragmentManager(),"TimePickerDialog");


    }



    /**
     * Handles only the image picker result; a cancelled pick or a null bitmap changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Questo un acty result");

        switch(requestCode) {
            case PICK_IMAGE_ID:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = MyImagePicker.getImageFromResult(getActivity(), requestCode, resultCode, data);
                    if (bitmap != null) {
                        // The picked image is cropped and scaled to a 300 by 194 thumbnail before
                        // encoding, which keeps the stored text small.
                        Bitmap ta = ThumbnailUtils.extractThumbnail(bitmap, 300, 194);
                        // The header shows the new image at once, but it is stored only when the
                        // card dialog's accept button saves stringEncoded.
                        stringEncoded = SqlMezzo.encodeTobase64(ta);
                        laFoto.setImageBitmap(ta);
                        header.setImageBitmap(ta);
                    }
                }
                break;
        }

    }
}
