/*
 * Shows the stored fuel cards in a RecyclerView, reloads them from the database on every resume,
 * and lets the user add, edit, delete and reorder them. Tapping a row opens the card's movements
 * activity; the floating button opens the edit dialog empty for a new card, while
 * onFuelcardClicked opens it filled with an existing card. The dialog's accept button checks the
 * fields, saves the card through SqlTipoSpesa and reloads the list. The photo button starts an
 * image picker whose result comes back in onActivityResult and is kept as base64 text in the
 * shared stringEncoded field until accept reads it. Dragging, started through onDragStarted, swaps
 * two rows in memory and passes the pair to ScambiaFuelcardTask to swap their stored order.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Fragment showing the list of fuel cards.
 */
public class ListaFuelcardFragment extends Fragment implements FuelcardRecyclerViewAdapter.OnDragStartListener
{

    private static final int PICK_IMAGE_ID = 234; // the number doesn't matter
    private static final int GALLERY = 937;
    private static final int CAMERA = 938;
    private static final int PDF = 939;


    /**
     * The edit dialog now on screen, kept as a field so the accept and delete handlers can close
     * it once their work succeeds.
     */
    private MaterialDialog buildCarta;


    private MainActivity mainActivity;

    private Context context;
    /**
     * Static, so one toast is shared by all instances; faiToast cancels it before showing the
     * next, so a new message replaces the old one instead of waiting behind it.
     */
    private static Toast address;
    private SharedPreferences variePreferenze;

    /**
     * The two cards taken by onMove, in their positions before the swap, and read by onMoved to
     * start the order-swap task.
     */
    private Fuelcard[] lista;
    /**
     * The list the adapter was built on; rinfrescaCarte clears and refills this same object, so
     * the adapter created in onViewCreated never needs to be given a new list.
     */
    private ArrayList<Fuelcard> mContentItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;

    private ItemTouchHelper ith;

    private FloatingActionButton mFab;

    private ImageView laFoto;
    private AppCompatEditText edCarta;
    private AppCompatEditText edNumero;
    private AppCompatEditText edValore;
    private AppCompatEditText edNote;
    private AppCompatEditText edAbbreviazione;

    private EditText importoRicarica;
    private EditText giornoRicarica;

    private CheckBox checkRicarica;
    private CheckBox checkQuantita;

    private TextInputLayout layoutEdCarta;
    private TextInputLayout layoutEdNumero;
    private TextInputLayout layoutEdValore;
    private TextInputLayout layoutEdNote;
    private TextInputLayout layoutEdAbbreviazione;

    /**
     * Base64 text of the dialog's photo, without the "base64:" prefix; null means no photo, which
     * accept saves as an empty image string.
     */
    private String stringEncoded;

    private void faiToast(String messaggio, int durata) {
        if (address != null) {
            address.cancel();
        }

        address = Toast.makeText(mainActivity, messaggio, durata);
        address.show();
    }

    /**
     * Opens the edit dialog filled with this card's values, with the delete button shown.
     */
    public void onFuelcardClicked(View v, Fuelcard myFuelcard)
    {
        editCarta(myFuelcard);
    }

    /**
     * Row taps come here: the card's table id goes in the "FUEL_CARD" extra for
     * FuelcardMovimentiActivity.
     */
    public void onViaggioClicked(View v, Fuelcard myFuelcard)
    {
        Intent intent = new Intent(getActivity(), FuelcardMovimentiActivity.class);
        intent.putExtra("FUEL_CARD", myFuelcard.getTabId());

        ActivityCompat.startActivity(getActivity(), intent, null);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        mFab = view.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Null makes editCarta hide the delete button and save a new card.
                editCarta(null);
            }
        });


        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mContentItems directly, so it must match the adapter's
                // order, which the swap in onMove keeps true.
                onViaggioClicked(view, mContentItems.get(position));
            }
        }));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The fragment is passed as the OnDragStartListener, so a row can ask to start a drag
        // through onDragStarted.
        mAdapter = new FuelcardRecyclerViewAdapter(mContentItems, this);
        mRecyclerView.setAdapter(mAdapter);

        // The callback turns long-press dragging off, so drags start only when onDragStarted calls
        // startDrag.
        ith = new ItemTouchHelper(_ithCallback);
        ith.attachToRecyclerView(mRecyclerView);

        mRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw()
            {
                // Removed on the first pre-draw, so the minimum height of 2000 pixels is set once;
                // returning true lets that frame draw.
                mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                mRecyclerView.setMinimumHeight(2000);
                return true;
            }
        });


        Activity activity = getActivity();
        // Sets the whole activity window, not only this fragment, so the keyboard covers content
        // instead of resizing or panning it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // faiToast uses this activity as the toast context; onActivityCreated sets it again.
        mainActivity = (MainActivity) getActivity();
        View root = inflater.inflate(R.layout.fragment_lista_fuel_cards, container, false);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reloads the fuel cards from the database and refreshes the list.
     */
    public void rinfrescaCarte()
    {
        // Cards come from SqlTipoSpesa first, then SqlRif.getTutteLeSpeseCarte builds the full
        // list from them, and that result is what the rows show.
        SqlTipoSpesa sqlDB = new SqlTipoSpesa();
        ArrayList<Fuelcard> listaCarte = sqlDB.getAllFuelcard();

        SqlRif sqlRif = new SqlRif();
        ArrayList<Fuelcard> listaCarteCompleta = sqlRif.getTutteLeSpeseCarte(listaCarte);

        // Clearing and refilling in place keeps the adapter's reference valid before
        // notifyDataSetChanged redraws every row.
        mContentItems.clear();
        mContentItems.addAll(listaCarteCompleta);
        mAdapter.notifyDataSetChanged();

        // Tells MainActivity whether any card exists: noData for zero cards, siData otherwise;
        // skipped when the fragment has no activity.
        if (getActivity() != null) {
            if (mContentItems.size() < 1) {
                ((MainActivity) getActivity()).noData();
            }
            else {
                ((MainActivity) getActivity()).siData();
            }
        }

    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume brings in changes saved while another screen was in front.
        rinfrescaCarte();
    }


    private void editCarta(Fuelcard miaFuelcard)
    {

        // Cleared first so a dialog for a new card does not start with the last dialog's photo.
        stringEncoded = null;

        // With autoDismiss off, the buttons never close the dialog by themselves; only explicit
        // dismiss calls do, so a failed check leaves it open with its errors.
        buildCarta = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.alert_edit_fuelcard, true)
                .autoDismiss(false)
                .build();

        View viewCustom = buildCarta.getCustomView();

        ImageView bottoneFoto, bottoneAccept, bottoneDelete;
        bottoneFoto = viewCustom.findViewById(R.id.bottone_foto);
        bottoneAccept = viewCustom.findViewById(R.id.bottone_accept);
        bottoneDelete = viewCustom.findViewById(R.id.bottone_delete);

        if (miaFuelcard == null) {
            bottoneDelete.setVisibility(View.GONE);
        }

        bottoneFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                TabAdapter.getInstance().attendi1secondo(view);
                prendiImmagine(view);
            }
        });
        laFoto = viewCustom.findViewById(R.id.la_foto);
        edCarta = viewCustom.findViewById(R.id.edCarta);
        layoutEdCarta = viewCustom.findViewById(R.id.layout_edCarta);
        edNumero = viewCustom.findViewById(R.id.edNumero);
        layoutEdNumero = viewCustom.findViewById(R.id.layout_edNumero);
        edValore = viewCustom.findViewById(R.id.edValore);
        layoutEdValore = viewCustom.findViewById(R.id.layout_edValore);
        edNote = viewCustom.findViewById(R.id.edNote);
        layoutEdNote = viewCustom.findViewById(R.id.layout_edNote);
        edAbbreviazione = viewCustom.findViewById(R.id.edAbbreviazione);
        layoutEdAbbreviazione = viewCustom.findViewById(R.id.layout_edAbbreviazione);



        importoRicarica = viewCustom.findViewById(R.id.edImportoRecharge);
        giornoRicarica = viewCustom.findViewById(R.id.edGiornoRicarica);


        LinearLayout llSecondaRigaRicarica = viewCustom.findViewById(R.id.seconda_riga_ricarica);

        checkRicarica = viewCustom.findViewById(R.id.check_ricarica);

        // Registered before the fields are filled below, so setChecked on an existing card's value
        // also shows the recharge row.
        checkRicarica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {

                if (isChecked) {
                    llSecondaRigaRicarica.setVisibility(View.VISIBLE);
                }
                else {
                    llSecondaRigaRicarica.setVisibility(View.GONE);
                }

            }
        });

        checkQuantita = viewCustom.findViewById(R.id.check_quantita);

        // Switches the hint of the value field between quantity and value; like the recharge box,
        // it is set up before the fill step so loading a card updates the hint.
        checkQuantita.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {

                if (isChecked) {
                    layoutEdValore.setHint(DBAdapter.getInstance().getContext().getString(R.string.quantity));
                }
                else {
                    layoutEdValore.setHint(DBAdapter.getInstance().getContext().getString(R.string.value));
                }

            }
        });

        
        bottoneAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When editing, the passed card itself is changed and saved, keeping its table id;
                // a new card starts from a fresh object.
                Fuelcard tmpFuelcard = new Fuelcard();
                if (miaFuelcard != null) {
                    tmpFuelcard = miaFuelcard;

                }

                // Each check runs even after one fails, so every bad field shows its error at
                // once; only a flag still at 0 lets the save happen.
                int erroreTrovato = 0;

                if (edCarta.getText().toString().equals("")) {
                    layoutEdCarta.setError(getResources().getString(R.string.mandatory));
                    erroreTrovato = 1;
                }

                if (edAbbreviazione.getText().toString().equals("")) {
                    layoutEdAbbreviazione.setError(getResources().getString(R.string.mandatory));
                    erroreTrovato = 1;
                }

                String dueCifre = "";
                dueCifre = edNumero.getText().toString();
                if (dueCifre.equals("")) {
                    layoutEdNumero.setError(getResources().getString(R.string.mandatory));
                    erroreTrovato = 1;
                }

                // the card number must not belong to another card
                for (Fuelcard paperella: mContentItems) {
                    if (paperella.getNumero().equals(dueCifre)) {
                        // A matching number passes only if it belongs to the card being edited,
                        // compared by table id; a card with no id fails on any match. Example:
                        // editing card id 5 with number "1234" matches itself and passes, while a
                        // stored card id 7 with "1234" marks it duplicated.
                        if ((tmpFuelcard.getTabId() == null) || !tmpFuelcard.getTabId().equals(paperella.getTabId())) {
                        layoutEdNumero.setError(getResources().getString(R.string.duplicated));
                        erroreTrovato = 1;
                        break;
                        }
                    }
                }


                // Defaults when the recharge fields are empty or not numbers: day 1 and amount
                // 0.0.
                double importoTmp = 0.0;
                int giornoTmp = 1;
                if (checkRicarica.isChecked()) {
                    if (!giornoRicarica.getText().toString().equals("")) {

                        try {
                            giornoTmp = Integer.parseInt(giornoRicarica.getText().toString());
                        }
                        catch (NumberFormatException e) {
                            giornoTmp = 1;
                        }
                        // Only days above 31 are reset, so "45" becomes 1, while 0 or a negative
                        // day is kept as typed.
                        if (giornoTmp > 31) {
                            giornoTmp = 1;
                        }
                    }
                    if (!importoRicarica.getText().toString().equals("")) {
                        try {
                            importoTmp = Double.parseDouble(importoRicarica.getText().toString());
                        }
                        catch (NumberFormatException e) {
                            importoTmp = 0.0;
                        }
                    }


                }


                if (erroreTrovato == 0) {
                    

                    tmpFuelcard.setAbbreviazione(edAbbreviazione.getText().toString());
                    
                    // The "base64:" prefix is what the fill step below looks for when the card is
                    // opened again.
                    if (stringEncoded != null) {
                        tmpFuelcard.setImmagine("base64:" + stringEncoded);
                    }
                    else {
                        tmpFuelcard.setImmagine("");
                    }

                    tmpFuelcard.setNote(edNote.getText().toString());
                    
                    tmpFuelcard.setNumero(edNumero.getText().toString());

                    tmpFuelcard.setNome(edCarta.getText().toString());

                    // An empty or non-numeric value is only printed; the card's initial value
                    // stays as it was, which for an edited card is its previous value.
                    try {
                        tmpFuelcard.setValoreIniziale(Double.parseDouble(edValore.getText().toString()));
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (checkQuantita.isChecked()) {
                        tmpFuelcard.setTipoRicarica(Fuelcard.TIPO_RICARICA_QUANTITA);
                    }
                    else {
                        tmpFuelcard.setTipoRicarica(Fuelcard.TIPO_RICARICA_VALORE);
                    }

                    // Every saved card is marked active and type 1; only new cards get order 1,
                    // while edited cards keep their order.
                    tmpFuelcard.setAttivo(1);
                    tmpFuelcard.setTipo(1);
                    if (miaFuelcard == null) {
                        tmpFuelcard.setOrdinamento(1);
                    }




                    // With recharge off, day and amount are zeroed so stale values are not saved.
                    if (checkRicarica.isChecked()) {
                        tmpFuelcard.setRicaricaAutomatica(1);
                        tmpFuelcard.setGiornoRicarica(giornoTmp);
                        tmpFuelcard.setImportoRicarica(importoTmp);

                    }
                    else {
                        tmpFuelcard.setRicaricaAutomatica(0);
                        tmpFuelcard.setGiornoRicarica(0);
                        tmpFuelcard.setImportoRicarica(0.0);
                    }

                    SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa(true);
                    sqlTipoSpesa.registraFuelCard(tmpFuelcard);



                    // Reloading before closing makes the list show the saved card as soon as the
                    // dialog goes away.
                    rinfrescaCarte();


                    buildCarta.dismiss();

                }

            }
        });

        // This button is hidden for new cards, so miaFuelcard is non-null here; the delete runs
        // only after the confirmation dialog's positive button.
        bottoneDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TabAdapter.getInstance().attendi1secondo(v);

                new MaterialDialog.Builder(getContext())
                        .title(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.remove), getResources().getString(R.string.fuelcards)))
                        .positiveText(R.string.remove)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa(true);
                                // Deletes by table id, then reloads and closes both the
                                // confirmation and the edit dialog; the negative button closes
                                // only the confirmation.
                                sqlTipoSpesa.deleteTipoSpesa(miaFuelcard.getTabId());

                                rinfrescaCarte();
                                dialog.dismiss();
                                buildCarta.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        });



        if (miaFuelcard != null) {
            

            edAbbreviazione.setText(miaFuelcard.getAbbreviazione());
            edNote.setText(miaFuelcard.getNote());
            edNumero.setText(miaFuelcard.getNumero());
            edCarta.setText(miaFuelcard.getNome());
            // String concatenation of the double gives text such as "50.0", which parseDouble
            // reads back on accept.
            edValore.setText("" + miaFuelcard.getValoreIniziale());

            checkRicarica.setChecked(miaFuelcard.getRicaricaAutomatica() > 0);

            if (miaFuelcard.getTipoRicarica() == Fuelcard.TIPO_RICARICA_QUANTITA) {
                checkQuantita.setChecked(true);
            }
            else {
                checkQuantita.setChecked(false);
            }

            if (miaFuelcard.getRicaricaAutomatica() > 0) {
                // A zero amount leaves the field empty, and accept turns an empty field back into
                // 0.0.
                if (miaFuelcard.getImportoRicarica() > 0.0) {
                    importoRicarica.setText("" + miaFuelcard.getImportoRicarica());
                }

                giornoRicarica.setText("" + miaFuelcard.getGiornoRicarica());
            }

            // Drops the 7-character "base64:" prefix; if decoding fails, the error is printed and
            // the text is still kept in stringEncoded, so saving keeps the stored image.
            if (miaFuelcard.getImmagine().startsWith("base64:")) {
                stringEncoded = miaFuelcard.getImmagine().substring(7);
                try {
                    Bitmap bitmap = SqlMezzo.getBitmapFromString(stringEncoded);
                    laFoto.setImageBitmap(bitmap);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {
                stringEncoded = null;
            }


        }


        buildCarta.show();


    }

    private void prendiImmagine(View viewS)
    {

        // permette di aggirare la limitazione della scrittura di immagini
        // direttamente ad un URI (su Android > N)
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // An empty policy replaces the VM policy for the whole process, so its checks stay off
        // after this pick too, not only for it.
        StrictMode.setVmPolicy(builder.build());

        // chiede all'utente di scegliere tra vari modi di andare a prendere un'immagine
        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false, false);


    }


    ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            // swap the two items in the list and notify the RecyclerView
            int _position = viewHolder1.getAdapterPosition();

            // A target without an adapter position (-1) rejects the move, so the list and the
            // adapter stay unchanged.
            if (_position < 0) {
                return false;
            }

            // The pair is taken before the swap: dragging row 2 onto row 3 stores the card from
            // row 2 in lista[0] and the card from row 3 in lista[1]; then both the list and the
            // adapter swap those rows.
            lista = new Fuelcard[2];
            lista[0] = mContentItems.get(viewHolder.getAdapterPosition());
            lista[1] = mContentItems.get(viewHolder1.getAdapterPosition());

            Collections.swap(mContentItems, viewHolder.getAdapterPosition(), viewHolder1.getAdapterPosition());
            mAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), viewHolder1.getAdapterPosition());

            return true;
        }

        @Override
        public void onMoved(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final int i, final RecyclerView.ViewHolder viewHolder1, final int i1, final int i2, final int i3) {
            super.onMoved(recyclerView, viewHolder, i, viewHolder1, i1, i2, i3);

            // Runs after onMove returns true; each step of a drag starts its own task for the pair
            // just swapped, so a drag across three rows saves three swaps.
            ScambiaFuelcardTask impostaFuelcard = new ScambiaFuelcardTask(getActivity());
            impostaFuelcard.execute(lista);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag in every direction is allowed and swipe gets no flags; onSwiped is empty and
            // swipe is turned off below.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }
        @Override
        public boolean isLongPressDragEnabled() {
            // Off so a plain long press never starts a drag; only onDragStarted does.
            return false;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

    };


    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }

        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("Questo un acty result 111");

        // -1 is Activity.RESULT_OK, so a cancelled pick leaves the current photo.
        if (requestCode == PICK_IMAGE_ID && resultCode == -1) {

            Bitmap immagine = MyImagePicker.getImageFromResult(getActivity(), requestCode, resultCode, data);

            if (immagine != null) {
                // Scales and center-crops to 300 by 194 pixels, which keeps the base64 text small.
                Bitmap mBitmapResized = ThumbnailUtils.extractThumbnail(immagine, 300, 194);

                stringEncoded = SqlMezzo.encodeTobase64(mBitmapResized);

                try {
                    // The view is filled from the decoded text, not from the thumbnail, so it
                    // shows exactly what will be saved.
                    Bitmap bitmap = SqlMezzo.getBitmapFromString(stringEncoded);
                    laFoto.setImageBitmap(bitmap);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // The only way a drag starts, since long-press dragging is turned off.
        ith.startDrag(viewHolder);
    }
}
