/*
 * Shows the active vehicle's diary in a RecyclerView, newest entry first. It lists odometer
 * readings, saved as type 501, grouped by day, week, month or year, and notes, saved as type 502,
 * each with its own row. rinfrescaDiario rebuilds the list from SqlRif. It runs on resume, after
 * each save or delete, and when a period switch or the type filter changes, so it needs the views
 * from onCreateView and the adapter from onViewCreated. A row tap in the daily view, or a
 * floating-menu action, opens one of two dialogs; they share the builder, dialog and date fields,
 * and daNote tells the date and time pickers which dialog they serve. Note photos are picked
 * through MyImagePicker, filed under the note's id or "temp" for a note not yet saved, shown in a
 * two-picture strip and a slider dialog; a local broadcast reloads that strip.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Diario;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.jsibbold.zoomage.ZoomageView;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Besides being the diary screen, the fragment is its own listener for the floating menu (expand
 * and collapse show and hide the overlay), the app bar offset (hides and shows the menu) and both
 * wdullaer pickers, whose results land in onDateSet and onTimeSet.
 */
public class ListaDiarioFragment extends Fragment
        implements View.OnClickListener, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
        AppBarLayout.OnOffsetChangedListener, DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener {


    /**
     * Built once in onViewCreated over iDiari; rinfrescaDiario refills that same list and calls
     * notifyDataSetChanged on it.
     */
    private RecyclerView.Adapter mAdapter;



    /**
     * Reused by addOdo and addNote alike, so it only ever holds the builder of the dialog opened
     * last.
     */
    private MaterialDialog.Builder buildOdo;

    /**
     * The dialog last built from buildOdo, either the odometer dialog or the note dialog; the
     * custom views looked up from it are kept in the fields below.
     */
    private MaterialDialog addOdo;



    /**
     * Set by mettiLaFoto to the photo it found, or to the last path it tried; the photo click
     * listener reads it again when tapped.
     */
    private File file;

    /**
     * Remembers whether the summary card was showing when the floating menu opened, so
     * onMenuCollapsed only brings it back if it was.
     */
    private boolean eraVisibile = false;

    /**
     * Date of the odometer reading being edited, kept at the last millisecond of its day by
     * portaAlFineGiorno; the date picker changes only its year, month and day.
     */
    private Date dataModificata;

    private TextView tvData;

    private TextView odoPrima;

    private TextView odoDopo;

    private EditText inputOdo;

    private EditText note;

    private int quanteVolte;

    private TextView tvPerFocus;

    private ImageView bottoneFoto;

    private RelativeLayout parteFoto;

    private ImageView laFoto;

    private ImageView laFoto2;

    /**
     * Bounds from cercaOdoInDataDiario for the chosen date; the odometer dialog refuses any
     * reading outside minOdo..maxOdo, both inclusive.
     */
    private int minOdo;

    private int maxOdo;

    /**
     * Entry opened from the list, or null for a new one; photo lookups use its tab id, or "temp"
     * when it is null or has no id.
     */
    private Diario diario;

    private SharedPreferences variePreferenze;

    /**
     * Request code tested in onRequestPermissionsResult.
     */
    private final static int REQUEST_WRITE_STORAGE = 112;

    private MaterialDialog dialogFoto;

    private View action_odo;
    private View action_other;
    private View action_filter;

    /**
     * Fixed US-locale year-month-day pattern, so the marca string saved with a reading does not
     * change with the device language.
     */
    private SimpleDateFormat dfx;

    /**
     * True while the note dialog is the one open; onDateSet and prendiData use it to choose
     * between dataNote and dataModificata.
     */
    private boolean daNote;

    /**
     * Full date and time of the note being edited; unlike dataModificata it keeps the hour and
     * minute picked in onTimeSet.
     */
    private Date dataNote;

    /**
     * Locale-dependent medium date format used for every date shown in the dialogs; set in
     * onCreateView.
     */
    private DateFormat df;

    private AppCompatEditText edData;

    private AppCompatEditText edNote;

    private AppCompatEditText edOdo;

    private AppCompatEditText edImporto;

    private TextView lblCount;
    private TextView lblTitle;
    private TextView lblDate;
    private ViewPager viewPager;
    private int selectedPosition;

    private MyViewPagerAdapter myViewPagerAdapter;

    /**
     * Set to null whenever a new note opens, a note is saved or a photo is picked; mettiLaFoto
     * sets it to the found photo path without its extension.
     */
    private String uriFoto;

    /**
     * Once the swipe hint in the slider has been shown, it stays hidden for the rest of this
     * fragment's life.
     */
    private boolean vistoMano = false;

    /**
     * Request code handed to MyImagePicker and matched in onActivityResult.
     */
    private final static int PICK_IMAGE_ID = 2397;

    /**
     * Photos of the current note or of "temp", refetched by cercaFoto, onActivityResult and
     * visualizzaFoto; index 0 feeds laFoto and index 1 feeds laFoto2.
     */
    private ArrayList<Image> images;

    /**
     * Filled by mettiLaFoto from the photo's palette and used as the Redo button colour and the
     * background of the photo dialog in mettiFoto.
     */
    private int coloreTestoRifai;

    private int coloreSfondo;

    private AppCompatEditText edTime;

    /**
     * File name to use for the next picked photo; onActivityResult reads it once and clears it,
     * and when it is null a new numbered name is built.
     */
    private String fotoDaRifare;

    private LinearLayout cassettoAperto;
    private SwitchCompat swMensile;
    private SwitchCompat swSettimanale;
    private SwitchCompat swAnnuale;
    /**
     * Grouping chosen in rinfrescaDiario from the switches: 1 day, 2 week, 3 month, 5 year; rows
     * open their dialogs only while it is 1.
     */
    private int periodo;
    private TextView noData;
    /**
     * Type codes picked in the filter dialog, as strings "501" and/or "502"; null or empty means
     * no filter, and it is applied only in the daily view.
     */
    private String[] iconeScelte;
    private FloatingActionsMenu mFab;
    /**
     * Tab id of the reading being edited, passed to cercaOdoInDataDiario; null for a new reading.
     */
    private String idCorrente;
    private RecyclerView mRecyclerView;
    /**
     * Starts false, so the first showFab call always runs; both showFab and hideFab check it so a
     * repeated call starts no new animation.
     */
    private boolean mFabIsShown;
    private CardView cardView;

    /**
     * Cancels the previous toast before showing the new one, so quick messages replace each other
     * instead of queueing; address is static, so this holds across instances.
     */
    private void faiToast(String messaggio, int durata) {
        if (address != null) address.cancel();
        address = Toast.makeText(mainActivity, messaggio, durata);
        address.show();
    }

    // Faccio il receiver locale che intercetta i broadcast locali
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Registered in onCreate on the LOCALE action and removed in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {

            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            // Only the RINFRESCA_PDF type is handled: it reloads the photo strip for the entry
            // currently held in diario.
            if (tipo.equals("RINFRESCA_PDF")) {
                cercaFoto(diario);
            }
        }
    };

    /**
     * Id of the active vehicle from the default preferences, read in onCreateView and again at
     * each rebuild so a vehicle switch shows up on resume.
     */
    private String udid;


    /**
     * Rebuilt in place by rinfrescaDiario; the click listener indexes it by adapter position, so
     * it must stay the same list the adapter was given.
     */
    private List<Diario> iDiari = new ArrayList<>();

    private MainActivity mainActivity;

    private boolean isInEdit;

    /**
     * Opens the editor for a tapped row; both branches store the row's date first, because the
     * dialogs read dataNote or dataModificata while they build.
     */
    public void onParcheggioClicked(View v, Diario diario) {
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());

        // Grouped rows (week, month, year) stand for many readings, so only the daily view opens a
        // dialog; taps in other views do nothing.
        if (periodo == 1) {
            this.diario = diario;

            // Rows of type 2 come from records saved as 502 and open the note dialog; every other
            // row opens the odometer dialog.
            if (diario.getTipo() == 2) {
                rightNow.setTimeInMillis(diario.getQuando());
                dataNote = rightNow.getTime();
                addNote(diario);
            } else {
                rightNow.setTimeInMillis(diario.getQuando());
                dataModificata = rightNow.getTime();
                // Passing the row's own id lets cercaOdoInDataDiario compute the bounds for this
                // edit, then addOdo recomputes dataModificata as the end of that day.
                idCorrente = diario.getTabId();

                addOdo(diario);
            }
        }
    }



    /**
     * verticalOffset is 0 with the app bar fully expanded and goes negative as it collapses; past
     * 160 pixels of collapse the menu fades out, and it comes back once the bar is opened again.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset < -160) {
            hideFab();
        } else {
            showFab();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recyclerView);

        // Questo ci permette di gestire il click sulla riga
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position is used directly as an index into iDiari, the list given to
                // the adapter below, so both follow the same sorted order.
                onParcheggioClicked(view, iDiari.get(position));
            }
        }));

        // Size changes come from notifyDataSetChanged in rinfrescaDiario.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // No data is loaded here; the list stays empty until onResume calls rinfrescaDiario.
        mAdapter = new DiarioRecyclerViewAdapter(iDiari);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Inflates the layout, wires the switches, the floating menu with its three actions and the
     * app bar listener, and sets the date formats and default dates. The list itself is filled
     * later, on resume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_lista_diario, container, false);

        // Trovo il veicolo attivo
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty string is the fallback when no vehicle was chosen; it is passed on to SqlRif as
        // it is.
        udid = variePreferenze.getString("veicoloAttivo", "");

        noData = v.findViewById(R.id.no_data);

        // Only one of these three switches should be on at a time; each listener turns the other
        // two off.
        swMensile = (SwitchCompat) v.findViewById(R.id.mensile);
        swSettimanale = (SwitchCompat) v.findViewById(R.id.settimanale);
        swAnnuale = (SwitchCompat) v.findViewById(R.id.annuale);
        cassettoAperto = v.findViewById(R.id.cassettoAperto);
        cardView = v.findViewById(R.id.card_view);

        // inizializzo gli switch
        setSwMensileListener();
        setSwSettimanaleListener();
        setSwAnnualeListener();

        mFab = (FloatingActionsMenu) v.findViewById(R.id.multiple_actions_left);
        // Lets onMenuExpanded and onMenuCollapsed toggle the overlay and the summary card.
        mFab.setOnFloatingActionsMenuUpdateListener(this);

// basta che ci cliccano sopra senza altro fare
        cassettoAperto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFab.collapse();
            }
        });

        // Starts a new odometer reading dated the end of today; clearing diario and idCorrente
        // makes addOdo treat it as new and makes cercaOdoInDataDiario get no row id.
        action_odo = v.findViewById(R.id.action_odo);
        action_odo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A filter holding the single entry "502" (what addNote saves) is cleared, so the
                // next refresh passes no type filter while a reading is being added.
                if (iconeScelte != null && iconeScelte.length != 0 && iconeScelte.length != 2 && iconeScelte[0].equals("502")) iconeScelte = null;
                dataModificata = portaAlFineGiorno(new Date());
                diario = null;
                idCorrente = null;

                addOdo(null);
                mFab.collapse();
            }
        });

        // Starts a new note timed now; the same single-entry check clears a filter left on "501"
        // only.
        action_other = v.findViewById(R.id.action_other);
        action_other.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (iconeScelte != null && iconeScelte.length != 0 && iconeScelte.length != 2 && iconeScelte[0].equals("501")) iconeScelte = null;
                diario = null;
                dataNote = new Date();
                addNote(null);
                mFab.collapse();
            }
        });

        action_filter = v.findViewById(R.id.filter);

        action_filter = v.findViewById(R.id.filter);
        action_filter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Multi-choice filter dialog; nothing is preselected, so each opening starts from
                // an empty choice and Choose replaces the previous filter completely.
                final CharSequence[] items = new CharSequence[]{
                        getActivity().getString(R.string.odo),
                        getActivity().getString(R.string.note)
                };

                // Parallel to items: index 0 (odometer) maps to 501 and index 1 (notes) to 502,
                // the codes addOdo and addNote save.
                final int[] icones = new int[]{501, 502};

                // With alwaysCallMultiChoiceCallback the selection callback runs on every tick, so
                // this list always mirrors the current ticks by the time Choose is pressed.
                ArrayList<String> leSce = new ArrayList<>(10);
                new MaterialDialog.Builder(getContext())
                        .title(R.string.Filtro)
                        .items(items)
                        .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_list_black_36dp))
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // Rebuilt from scratch from which, so unticking an item drops its
                                // code; for example ticking both gives ["501","502"].
                                leSce.clear();
                                for (int i = 0; i < which.length; i++) {
                                    System.out.println("Which = " + which[i]);
                                    leSce.add("" + icones[which[i]]);
                                }
                                return true;
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // An empty choice gives an empty array, which rinfrescaDiario
                                // treats as no filter, so choosing nothing shows every type again.
                                iconeScelte = leSce.toArray(new String[leSce.size()]);

                                System.out.println("Icone scelte: " + iconeScelte.length);

                                if (iconeScelte.length == 0) dialog.dismiss();

                                // autoDismiss is false, so the dialog stays open until the dismiss
                                // calls here and in the neutral button.
                                rinfrescaDiario();

                                dialog.dismiss();
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .positiveText(getResources().getString(R.string.choose))
                        .autoDismiss(false)
                        .neutralText(getResources().getString(android.R.string.cancel)).show();
                mFab.collapse();
            }
        });


        // Falls back to the JVM medium date format for the default locale if the Android one
        // cannot be obtained from the context.
        try {
            df = android.text.format.DateFormat.getMediumDateFormat(getContext());
        } catch (Exception e) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        }

        AppBarLayout appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);

        // Default dates for the first dialog; each menu action and row tap sets them again before
        // its dialog opens.
        dataModificata = portaAlFineGiorno(new Date());
        dataNote = new Date();

        dfx = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        System.out.println(dfx.format(new Date()));

        return v;
    }

    /**
     * Moves a date to the last millisecond of its own day in the default time zone, using each
     * field's actual maximum; for example 10:15:30.200 becomes 23:59:59.999 on the same day.
     * Odometer readings are stored with this time.
     */
    private Date portaAlFineGiorno(Date data) {
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());
        rightNow.setTime(data);
        rightNow.set(Calendar.HOUR_OF_DAY, rightNow.getActualMaximum(Calendar.HOUR_OF_DAY));
        rightNow.set(Calendar.MINUTE, rightNow.getActualMaximum(Calendar.MINUTE));
        rightNow.set(Calendar.SECOND, rightNow.getActualMaximum(Calendar.SECOND));
        rightNow.set(Calendar.MILLISECOND, rightNow.getActualMaximum(Calendar.MILLISECOND));
        return rightNow.getTime();
    }

    /**
     * Builds and shows the odometer dialog, new when diario is null, otherwise prefilled from it
     * with a Remove button. On OK it checks the typed reading against the bounds for the chosen
     * date and saves a type 501 record, then refreshes the list.
     */
    private void addOdo(final Diario diario) {

        // Tells the shared date picker callbacks that this dialog, not the note one, is open.
        daNote = false;
        quanteVolte = 0;
        // autoDismiss(false) keeps the dialog open after OK, so an invalid reading can be
        // corrected in place; each button dismisses on its own.
        buildOdo = new MaterialDialog.Builder(getActivity()).customView(R.layout.alert_diario_add_odo, false)
                .positiveColorRes(R.color.graph_44aeff)
                .negativeText(getResources().getString(android.R.string.no))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int odo;

                        try {
                            // A blank or non-numeric field turns red and the dialog stays open.
                            odo = Integer.parseInt(inputOdo.getText().toString());
                        } catch (NumberFormatException e) {
                            // Errore proprio!
                            inputOdo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_100));
                            return;
                        }

                        // Out of range, the field turns red and the bounds are written beside it:
                        // with minOdo 12000 and maxOdo 12500, typing 12600 shows 12000 and 12500.
                        if (odo < minOdo || odo > maxOdo) {
                            odoPrima.setText(String.format(Locale.getDefault(), "%d", minOdo));
                            // An upper bound of 9999999 or more is not shown, and the upper label
                            // is left empty.
                            if (maxOdo < 9999999) {
                                odoDopo.setText(String.format(Locale.getDefault(), "%d", maxOdo));
                            } else odoDopo.setText("");

                            inputOdo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_100));

                        } else {

                            Calendar rightNow = Calendar.getInstance(Locale.getDefault());

                            rightNow.setTime(dataModificata);
                            SqlRif db = new SqlRif(true);

                            DbRif singoloRif = new DbRif();
                            singoloRif.init();

                            singoloRif.setMezzoId(udid);
                            singoloRif.setTipoRif(501);
                            singoloRif.setOdo(odo);
                            // dataModificata has already been moved to 23:59:59.999 of the chosen
                            // day, so this is the stored time of the reading.
                            singoloRif.setDataRif(rightNow.getTimeInMillis());
                            // The marca is the reading's date as eight digits in fixed
                            // year-month-day order, built with dfx.
                            singoloRif.setMarca(dfx.format(rightNow.getTime()));
                            singoloRif.setNote(note.getText().toString());

                            db.registraRifornimento(singoloRif);

                            dialog.dismiss();

                            // Reloads the list after saving so the new reading is grouped and
                            // sorted with the others.
                            rinfrescaDiario();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
        ;

        // Remove is only offered when editing an existing row; it deletes that row by tab id and
        // reloads the list.
        if (diario != null) {
System.out.println("Questo odo a null");
            buildOdo.neutralText(getResources().getString(R.string.remove));
            buildOdo.neutralColorRes(R.color.graph_ff4c4c);
            buildOdo.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Cancello il rifornimento in DB
                    SqlRif db = new SqlRif(true);
                    db.deleteRif(diario.getTabId());

                    rinfrescaDiario();

                    dialog.dismiss();
                }
            });
        }

        // The custom view exists only after build, so the field lookups below must come after this
        // call.
        addOdo = buildOdo.build();

        View positiveAction = addOdo.getCustomView();

        if (positiveAction != null) {
            inputOdo = (EditText) positiveAction.findViewById(R.id.odo);

            note = (EditText) positiveAction.findViewById(R.id.note);

            try {
                // Asks for the keyboard to open with the dialog; any failure is only logged and
                // the dialog still opens.
                addOdo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            tvData = (TextView) positiveAction.findViewById(R.id.data);

            tvData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prendiData(v);
                }
            });

            tvPerFocus = (TextView) positiveAction.findViewById(R.id.perFocus);

            odoPrima = (TextView) positiveAction.findViewById(R.id.odoPrima);
            odoDopo = (TextView) positiveAction.findViewById(R.id.odoDopo);

            // Clears bound labels left over from a previous out-of-range attempt.
            odoPrima.setText("");
            odoDopo.setText("");

            if (diario == null) {

                // For a new reading the date is always reset to the end of today, whatever a
                // previous dialog left in dataModificata.
                dataModificata = portaAlFineGiorno(new Date());

                inputOdo.setText(String.format(Locale.getDefault(), "%d", minOdo));
                tvData.setText(df.format(dataModificata));

            } else {

                Calendar rightNow = Calendar.getInstance(Locale.getDefault());

                rightNow.setTimeInMillis(diario.getQuando());
                // An edited reading keeps its own day but is normalised to the end of that day.
                dataModificata = portaAlFineGiorno(rightNow.getTime());

                inputOdo.setText(String.format(Locale.getDefault(), "%d", diario.getOdo()));
                tvData.setText(df.format(dataModificata));

                note.setText(diario.getNote());
            }

            // Bounds are looked up after dataModificata is final, since they depend on the date;
            // onDateSet repeats this when the date changes.
            int[] limiti = new SqlRif().cercaOdoInDataDiario(udid, dataModificata, idCorrente);

            minOdo = limiti[0];
            maxOdo = limiti[1];

            System.out.println("Da " + minOdo + " a " + maxOdo);

            // A new reading is prefilled with the lower bound just computed; an edited one keeps
            // its stored value.
            if (diario == null)
                inputOdo.setText(String.format(Locale.getDefault(), "%d", minOdo));

            // With select-all on focus, typing replaces the prefilled number instead of appending
            // to it.
            inputOdo.setSelectAllOnFocus(true);
            inputOdo.requestFocus();
        }

        addOdo.show();
    }

    /**
     * Builds and shows the note dialog, prefilled from diario when editing. On OK it saves a type
     * 502 record with optional reading and amount, attaches temporary photos to a newly created
     * note, and refreshes the list.
     */
    private void addNote(final Diario diario) {

        // Cancello l'eventuale foto temporanea
        String fileInterno = getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + "temp.jpg";
        // Leftover temporary photos from an abandoned new note are deleted first, so a new note
        // never starts with photos that are not its own.
        cancellaFoto(fileInterno);
        for (Image fotoTemp : TabAdapter.fetchImages("temp", getContext())) {
            cancellaFoto(fotoTemp.getLarge());
        }

        // Marks the note dialog as open for onDateSet and prendiData.
        daNote = true;
        quanteVolte = 0;
        // The true argument wraps the custom layout in a scroll view, since this layout holds more
        // fields and the photo strip.
        buildOdo = new MaterialDialog.Builder(getActivity()).customView(R.layout.alert_diario_add_note, true)
                .positiveColorRes(R.color.graph_44aeff)
                .negativeText(getResources().getString(android.R.string.no))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        int odo = 0;
                        double importo = 0;

                        // The reading is optional here: a blank field saves 0, and only text that
                        // cannot be parsed turns the field red and keeps the dialog open.
                        if(!edOdo.getText().toString().equals("")) {
                            try {
                                odo = Integer.parseInt(edOdo.getText().toString());
                            } catch (NumberFormatException e) {
                                // Errore proprio!
                                edOdo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_100));
                                return;
                            }
                        }

                        // The amount is optional too: blank saves 0.0, while unparseable text puts
                        // an error on the field and blocks the save.
                        if(!edImporto.getText().toString().equals("")) {
                            try {
                                importo = Double.parseDouble(edImporto.getText().toString());
                            } catch (NumberFormatException e) {
                                // Errore proprio!
                                edImporto.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.importo)));
                                return;
                            }
                        }

                        Calendar rightNow = Calendar.getInstance(Locale.getDefault());
                        // dataNote carries both the picked date and the picked time.
                        rightNow.setTime(dataNote);

                        SqlRif db = new SqlRif(true);

                        DbRif singoloRif = new DbRif();
                        singoloRif.init();

                        // Reusing the entry's tab id makes this save apply to the existing note;
                        // without one registraRifornimento is given a record with no id.
                        if (diario != null && diario.getTabId() != null) {
                            singoloRif.setTabId(diario.getTabId());
                        }

                        singoloRif.setMezzoId(udid);
                        singoloRif.setTipoRif(502);
                        singoloRif.setOdo(odo);
                        singoloRif.setDataRif(rightNow.getTimeInMillis());
                        singoloRif.setNote(edNote.getText().toString());
                        singoloRif.setPrezzo(importo);

                        // Checked before saving, since registraRifornimento may fill in the id;
                        // only a brand-new note needs its temporary photos moved.
                        boolean neo = singoloRif.getTabId() == null;

                        String idAssegnato = db.registraRifornimento(singoloRif);

                        // Photos taken while the note had no id were filed under "temp"; they are
                        // handed to sistemaFotoTemp with the id returned by the save.
                        if (neo)
                            TabAdapter.sistemaFotoTemp(images, idAssegnato);

                        dialog.dismiss();

                        // Cleared so the next dialog does not see this note's photo path.
                        uriFoto = null;
                        rinfrescaDiario();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
        ;

        // Remove deletes the note's row and then each photo filed under its id, then reloads the
        // list.
        if (diario != null) {
            buildOdo.neutralText(getResources().getString(R.string.remove));
            buildOdo.neutralColorRes(R.color.graph_ff4c4c);
            buildOdo.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Cancello il rifornimento in DB
                    SqlRif db = new SqlRif(true);
                    db.deleteRif(diario.getTabId());

                    // E poi cancello la foto, se c'era
                    for (Image fotoNota : TabAdapter.fetchImages(diario.getTabId(), getContext())) {
                        cancellaFoto(fotoNota.getLarge());
                    }

                    rinfrescaDiario();

                    dialog.dismiss();
                }
            });
        }

        addOdo = buildOdo.build();

        View positiveAction = addOdo.getCustomView();

        if (positiveAction != null) {


            // A new note starts with no photo path; an edited note keeps whatever uriFoto already
            // holds.
            if (diario == null) {
                uriFoto = null;
            }

            Calendar rightNow = Calendar.getInstance(Locale.getDefault());

            rightNow.setTime(dataNote);

            // Tapping the date opens prendiData, which reads dataNote because daNote is true.
            edData = (AppCompatEditText) positiveAction.findViewById(R.id.edData);
            edData.setText(df.format(dataNote));
            edData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prendiData(v);
                }
            });

            edTime = (AppCompatEditText) positiveAction.findViewById(R.id.edTime);
            // Time is shown in 24-hour form from dataNote; onTimeSet rewrites this field after
            // each change.
            edTime.setText(DateUtils.formatDateTime(getContext(), rightNow.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
            edTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prendiTempo(v);
                }
            });

            edOdo = (AppCompatEditText) positiveAction.findViewById(R.id.edOdo);

            // A stored reading or amount of 0 means none was entered, so those fields are left
            // blank instead of showing 0.
            if (diario != null && diario.getOdo() > 0) {
                edOdo.setText(String.format(Locale.getDefault(), "%d", diario.getOdo()));
                edOdo.setSelectAllOnFocus(true);
                edOdo.requestFocus();
            }

            edImporto = (AppCompatEditText) positiveAction.findViewById(R.id.edImporto);
            edImporto.setSelectAllOnFocus(true);
            // Pressing next on the keyboard from the reading field moves to the amount field.
            edOdo.setNextFocusDownId(R.id.edImporto);
            if (diario != null && diario.getImporto() > 0) {
                edImporto.setText("" + diario.getImporto());
            }

            edNote = (AppCompatEditText) positiveAction.findViewById(R.id.edNote);
            edNote.setSelectAllOnFocus(false);
            if (diario != null) {
                edNote.setText(diario.getNote());
            }

            bottoneFoto = (ImageView) positiveAction.findViewById(R.id.bottone_foto);
            bottoneFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    faiLaFoto();
                }
            });

            laFoto = (ImageView) positiveAction.findViewById(R.id.la_foto);
            laFoto2 = (ImageView) positiveAction.findViewById(R.id.la_foto2);
            parteFoto = (RelativeLayout) positiveAction.findViewById(R.id.parte_foto);

            // Fills the photo strip for this note, or for "temp" when it is new; cercaFoto needs
            // parteFoto and both image views found just above.
            cercaFoto(diario);
        }

        addOdo.show();
    }

    /**
     * Loads up to two photos for the entry into the strip and returns the first file, or null when
     * there is none. Also called after a photo is picked, removed or retaken, and by the
     * RINFRESCA_PDF broadcast.
     */
    private File cercaFoto(Diario diario) {
        // Adesso cerco una foto

        String noteOid = (diario == null || diario.getTabId() == null) ? "temp" : diario.getTabId();
        // Replaces the images field, which later decides which photo a strip tap opens in
        // visualizzaFoto.
        images = TabAdapter.fetchImages(noteOid, getContext());

        // With no photos the whole strip is hidden.
        if (images.size() == 0) {
            parteFoto.setVisibility(View.GONE);
            return null;
        }

        File f = new File(images.get(0).getLarge());

        parteFoto.setVisibility(View.VISIBLE);
        // Both memory and disk caches are skipped, so a file replaced under the same path is read
        // again on each load.
        Glide.with(this)
                .asBitmap()
                .load(f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        laFoto.setImageBitmap(resource);
                        // Images with transparency get a plain background so transparent areas do
                        // not show whatever lies behind the view.
                        if (resource.hasAlpha()) {
                            laFoto.setBackgroundColor(Color.WHITE);
                        }

                        // A portrait picture (taller than wide) gets weight 0.6 instead of 1, so
                        // it takes less of the row's width than a landscape one.
                        if (resource.getHeight() > resource.getWidth()) {
                            laFoto.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
                        } else {
                            laFoto.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        }

                        laFoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TabAdapter.getInstance().attendi1secondo(view);
                                // Opens the slider at this photo; laFoto2 below opens it at index
                                // 1.
                                visualizzaFoto(0);
                            }
                        });
                    }
                });

        // The second view is used only when at least two photos exist; any further photos are
        // reachable only in the slider.
        if (images.size() > 1) {

            File f2 = new File(images.get(1).getLarge());

            Glide.with(this)
                    .asBitmap()
                    .load(f2)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            laFoto2.setImageBitmap(resource);
                            if (resource.hasAlpha()) {
                                // Unlike the first view, a transparent second picture gets a light
                                // grey background taken from the resources.
                                laFoto2.setBackgroundColor(ContextCompat.getColor(DBAdapter.getInstance().getContext(), R.color.grey_100));
                            }

                            laFoto2.setVisibility(View.VISIBLE);

                            if (resource.getHeight() > resource.getWidth()) {
                                laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
                            } else {
                                laFoto2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            }

                            laFoto2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TabAdapter.getInstance().attendi1secondo(view);
                                    visualizzaFoto(1);
                                }
                            });
                        }
                    });
        } else {
            // Hidden so a second picture from an earlier load does not stay on screen.
            laFoto2.setVisibility(View.GONE);
        }

        return f;
    }


    /**
     * Starts image picking; the result comes back in onActivityResult with PICK_IMAGE_ID. Always
     * returns true.
     */
    private boolean faiLaFoto() {

        // Controllo prima i permessi
        chiedePermessi();

        // Installs a VM policy with no checks enabled, which turns off any VM-level StrictMode
        // checks for the process before the picker starts.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false, true);

        return true;
    }

    /**
     * Shows one photo full size with OK, Redo and Remove. Redo starts a new pick and reloads the
     * strip; Remove deletes the file and reloads the strip. The bitmap is loaded off the main
     * thread.
     */
    private void mettiFoto(final File cheFoto, final Diario diario) {
        // Colours come from coloreTestoRifai and coloreSfondo as mettiLaFoto last computed them.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.alert_view_photo, false)
                .neutralColorRes(R.color.red_500)
                .negativeColor(coloreTestoRifai)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The strip is reloaded at once, before the new pick returns;
                        // onActivityResult reloads it again when the picked photo is registered.
                        faiLaFoto();

                        cercaFoto(diario);

                        dialogFoto.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The delete result is not checked; cercaFoto then shows whatever photos
                        // are still on disk.
                        cheFoto.delete();
                        cercaFoto(diario);

                        dialogFoto.dismiss();
                    }
                })
                .backgroundColor(coloreSfondo)
        ;

        dialogFoto = builder.build();

        View positiveAction = dialogFoto.getCustomView();

        dialogFoto.show();

        final ZoomageView cheImmagine = (ZoomageView) positiveAction.findViewById(R.id.immagine);

        final Uri uriImmagine = Uri.fromFile(cheFoto);
        // Cleared before loading, so onPostExecute never shows a bitmap left over from a previous
        // photo.
        theBitmap = null;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // Gives the worker thread a Looper if it has none yet before Glide is called from
                // it.
                if (Looper.myLooper() == null) Looper.prepare();
                try {
                    // get() blocks until the bitmap is decoded, which is why this runs in
                    // doInBackground; on failure the exception is dropped and theBitmap stays
                    // null.
                    theBitmap = Glide.with(ListaDiarioFragment.this)
                            .asBitmap()
                            .load(uriImmagine)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (ExecutionException | InterruptedException ex) {
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the view is updated here; a failed
                // load leaves the image empty.
                if (theBitmap != null) cheImmagine.setImageBitmap(theBitmap);
            }
        };
        task.execute();
    }

    /**
     * Shared by mettiFoto's background load and mettiLaFoto's palette step.
     */
    private Bitmap theBitmap = null;

    /**
     * Looks for a single photo file named after the entry id, first .jpg then .png. If one exists
     * it shows it, hides the camera button and takes dialog colours from it; otherwise it shows
     * the button. Returns the last path tried.
     */
    private File mettiLaFoto() {
        String noteOid = (diario == null || diario.getTabId() == null) ? "temp" : diario.getTabId();

        System.out.println("Ecco cerco foto " + noteOid + " e " + diario);

        String path;
        boolean trovati = false;

        // noteOid is "temp" for an entry without id, so an unsaved note looks for temp.jpg and
        // then temp.png.
        file = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + noteOid + ".jpg");
        if (file.exists()) {
            path = ".jpg";
            trovati = true;
        } else {
            // Non ho trovato il primo
            file = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + noteOid + ".png");

            if (file.exists()) {
                path = ".png";
                trovati = true;
            } else {
                // E nemmeno questo
                path = "";
            }
        }

        if (trovati) {
            laFoto.setVisibility(View.VISIBLE);
            bottoneFoto.setVisibility(View.INVISIBLE);

            // Removes the extension found: for example a path ending in photos/temp.jpg becomes
            // one ending in photos/temp.
            uriFoto = file.getAbsolutePath().replace(path, "");

            Glide.with(this)
                    .asBitmap()
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).load(file).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    laFoto.setImageBitmap(resource);
                    theBitmap = resource;

                    // Colours come from the picture: light muted for the background and dark muted
                    // for the Redo text. 0 is the default passed in and means that swatch is
                    // missing.
                    Palette palettaColori = Palette.from(theBitmap).generate();
                    coloreSfondo = palettaColori.getLightMutedColor(0);
                    coloreTestoRifai = palettaColori.getDarkMutedColor(0);
                    // Without a light muted swatch, vibrant swatches are tried; if no dark vibrant
                    // one exists either, the text falls back to grey.
                    if (coloreSfondo == 0) {
                        coloreSfondo = palettaColori.getLightVibrantColor(0);
                        coloreTestoRifai = palettaColori.getDarkVibrantColor(0);
                        if (coloreTestoRifai == 0) coloreTestoRifai = Color.GRAY;
                    }
                }
            });

            // The file is checked again at tap time, since it may have been deleted after this
            // listener was set.
            laFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (file.exists()) {
                        mettiFoto(file, diario);
                    }
                }
            });
        } else {
            laFoto.setVisibility(View.GONE);
            bottoneFoto.setVisibility(View.VISIBLE);
        }

        return file;
    }

    /**
     * Cancels any running fade before fading in over 200 ms, so a hide that has not finished does
     * not end with the menu invisible.
     */
    private void showFab() {
        if (!mFabIsShown) {
            mFab.setEnabled(true);
            mFab.setVisibility(View.VISIBLE);

            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).alpha(1f).setDuration(200).start();

            mFabIsShown = true;
        }
    }

    /**
     * Fades out over 400 ms, then hides and disables the menu after 420 ms, just after the fade.
     */
    private void hideFab() {
        if (mFabIsShown) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).alpha(0f).setDuration(400).start();
            mFabIsShown = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If showFab ran during the delay, the menu is left visible and enabled.
                    if (mFabIsShown) return;
                    mFab.setEnabled(false);
                    mFab.setVisibility(View.GONE);
                }
            }, 420);
        }
    }

    /**
     * Turning this switch on or off turns the week and year switches off, then rebuilds the list.
     */
    private void setSwMensileListener() {
        swMensile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The other switches lose their listeners while being unchecked; otherwise each
                // setChecked would run their listeners, which would uncheck this switch too and
                // refresh again.
                swAnnuale.setOnCheckedChangeListener(null);
                swSettimanale.setOnCheckedChangeListener(null);

                swAnnuale.setChecked(false);
                swSettimanale.setChecked(false);

                setSwAnnualeListener();
                setSwSettimanaleListener();

                // Runs on both checking and unchecking; with all switches off the list falls back
                // to the daily view.
                rinfrescaDiario();
            }
        });
    }

    /**
     * Same pattern as the monthly switch: it silences, unchecks and rewires the month and year
     * switches, then rebuilds.
     */
    private void setSwSettimanaleListener() {

        swSettimanale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                swMensile.setOnCheckedChangeListener(null);
                swAnnuale.setOnCheckedChangeListener(null);

                swMensile.setChecked(false);
                swAnnuale.setChecked(false);

                setSwMensileListener();
                setSwAnnualeListener();

                rinfrescaDiario();
            }
        });
    }

    /**
     * Same pattern for the year switch, clearing the month and week switches.
     */
    private void setSwAnnualeListener() {
        swAnnuale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                swMensile.setOnCheckedChangeListener(null);
                swSettimanale.setOnCheckedChangeListener(null);

                swMensile.setChecked(false);
                swSettimanale.setChecked(false);

                setSwMensileListener();
                setSwSettimanaleListener();

                rinfrescaDiario();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refreshes the activity reference, which onCreateView also sets; toasts, dialogs and
        // pickers read it.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Static, so every instance shares the last toast and faiToast can cancel it.
     */
    private static Toast address;

    /**
     * Registers the receiver for the whole fragment lifetime, paired with the unregister call in
     * onDestroy, on the context returned by DBAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inizializzo il receiver
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

    }

    // Rinnovo il diario
    public void rinfrescaDiario() {

        // Rebuilds iDiari from the database. It first picks the period and filter, then walks the
        // records, grouping non-note records into one row per period and giving each note its own
        // row. Each group's distance from the previous one is filled in, the average is stored on
        // reading rows, and rows are sorted newest first. It uses views from onCreateView and
        // mAdapter from onViewCreated, so it must not run before the view exists.
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());

        // Trovo il veicolo attivo
        udid = variePreferenze.getString("veicoloAttivo", "");

        // Opened with no argument, unlike the constructor calls that save or delete.
        SqlRif db = new SqlRif();

        // The list is cleared and refilled in place instead of being replaced, so the adapter and
        // click listener keep using the same object.
        iDiari.clear();

        // Determinare il periodo
        periodo = 1; // Giorno
        // Checks run in order, so if more than one switch were on the later one wins: week, then
        // month, then year.
        if (swSettimanale.isChecked()) periodo = 2;
        if (swMensile.isChecked()) periodo = 3;
        if (swAnnuale.isChecked()) periodo = 5;

        // The type filter reaches the query only in the daily view and only when it holds at least
        // one code; otherwise null is passed.
        String[] sotto = iconeScelte;
        if (sotto == null || sotto.length == 0) sotto = null;
        if (periodo != 1) sotto = null;

        // Records are processed in the order getAllRifDiario returns them; the distances below
        // assume readings come in the order they were driven.
        ArrayList<DbRif> lista = db.getAllRifDiario(udid, true, sotto);

        // giorno and mese stay 0 when the period does not set them, so for years only anno
        // separates groups and for weeks mese holds the week number.
        int giorno = 0;
        int mese = 0;
        int anno;

        // Reading that each group's distance is measured from: the first reading of the first
        // group, then the last reading of each closed group.
        int odoIniziale = 0;

        // somma adds the distances of closed groups, and rifornimenti counts only those with a
        // positive distance; together they give the average below.
        int somma = 0;
        int rifornimenti = 0;

        // Open group; anno 0 marks that no reading has started it yet.
        Diario singolo = new Diario();

        // In spite of its name, it becomes true only when a 501 reading is seen; it alone decides
        // whether the summary card is shown.
        boolean almenoNote = false;

        singolo.setPeriodo(periodo);

        // Every record first gets its group key from its date, so a note in the daily view is
        // stamped with its own day.
        for (DbRif singoloRif : lista) {

            rightNow.setTimeInMillis(singoloRif.getDataRif());
            anno = rightNow.get(Calendar.YEAR);

            // I giorni sono visibili solo nel periodo 1
            if (periodo == 1) {
                giorno = rightNow.get(Calendar.DAY_OF_MONTH);
                mese = rightNow.get(Calendar.MONTH);
            }

            if (periodo == 2) {
                // Weeks go into mese; early January days that belong to the last week of the
                // previous year are counted in that year. For example, a January day with
                // WEEK_OF_YEAR 52 gets the previous year.
                mese = rightNow.get(Calendar.WEEK_OF_YEAR);
                if (rightNow.get(Calendar.MONTH) < 1 && rightNow.get(Calendar.WEEK_OF_YEAR) > 50) anno = rightNow.get(Calendar.YEAR) - 1;
            }

            // For monthly grouping giorno stays 0, so the key is month and year.
            if (periodo == 3)
                mese = rightNow.get(Calendar.MONTH);

            // Nei periodi oltre il giorno tengo solo le letture dell'odo
            if (singoloRif.getTipoRif() > 501 && periodo > 1) {
                // Outside the daily view every record with a type above 501, notes included, is
                // skipped, so grouped views show only readings.
                continue;
            }

            if (singoloRif.getTipoRif() == 501) almenoNote = true;

            // Each note gets its own type 2 row, outside the reading groups, so it never changes
            // the distances.
            if (singoloRif.getTipoRif() == 502) {
                Diario note = new Diario();
                note.setTabId(singoloRif.getTabId());
                note.setGiorno(giorno);
                note.setMese(mese);
                note.setAnno(anno);
                note.setPeriodo(periodo);
                note.setNote(singoloRif.getNote());
                note.setData(singoloRif.getMarca());
                note.setOdo(singoloRif.getOdo());
                note.setImporto(singoloRif.getPrezzo());
                note.setQuando(singoloRif.getDataRif());
                note.setTipo(2);

                iDiari.add(note);
            } else {
                // Per prima cosa vedo se e' cambiato il giorno
                if (singolo.getAnno() == 0) {
                    // The first reading opens the first group and sets the starting value for its
                    // distance.
                    singolo.setGiorno(giorno);
                    singolo.setMese(mese);
                    singolo.setAnno(anno);
                    odoIniziale = singoloRif.getOdo();
                } else if (singolo.getGiorno() != giorno || singolo.getMese() != mese || singolo.getAnno() != anno) {
                    // E' cambiato il giorno, salvo il diario attuale
                    if (odoIniziale == 0) {
                        // A start reading of 0 gives a distance of 0, and that group stays out of
                        // the average.
                        singolo.setDaPrecedente(0); // Lo setto e stop
                    } else {
                        // Distance is the group's last reading minus odoIniziale. With readings
                        // 1000 and 1200 on day A, 1500 on B and 1700 on C: A gets 200, B 300, C
                        // 200, so somma is 700 and rifornimenti 3.
                        singolo.setDaPrecedente(singolo.getOdo() - odoIniziale);
                        somma += (singolo.getOdo() - odoIniziale);
                        if (singolo.getOdo() - odoIniziale > 0) rifornimenti++;
                    }

                    // The closing reading of this group becomes the start for the next, so each
                    // later distance runs from one group's last reading to the next group's last.
                    odoIniziale = singolo.getOdo();

                    // The group is added only once its key changes; the last open group is added
                    // after the loop.
                    iDiari.add(singolo);
                    singolo = new Diario();
                    singolo.setTabId(singoloRif.getTabId());
                    singolo.setGiorno(giorno);
                    singolo.setMese(mese);
                    singolo.setAnno(anno);
                    singolo.setPeriodo(periodo);
                }
                // Notes typed with a reading are shown only in the daily view, since a grouped row
                // covers many readings.
                if (periodo == 1) singolo.setNote(singoloRif.getNote());
                singolo.setData(singoloRif.getMarca());
                singolo.setTabId(singoloRif.getTabId());
                // Each reading in the group overwrites these fields, so the row ends up with the
                // last reading processed and its id, amount and time.
                singolo.setOdo(singoloRif.getOdo());
                singolo.setImporto(singoloRif.getPrezzo());
                singolo.setQuando(singoloRif.getDataRif());
                singolo.setTipo(1);
            }
        }

        // Adesso sistemo l'ultimo
        if (singolo.getGiorno() != 0 || singolo.getMese() != 0 || singolo.getAnno() != 0) {
            // The last group is closed the same way after the loop; a group with any non-zero key
            // part exists only if at least one reading was seen.
            if (odoIniziale == 0) {
                singolo.setDaPrecedente(0); // Lo setto e stop
            } else {
                singolo.setDaPrecedente(singolo.getOdo() - odoIniziale);
                somma += (singolo.getOdo() - odoIniziale);
                if (singolo.getOdo() - odoIniziale > 0) rifornimenti++;
            }

            iDiari.add(singolo);
        }

        // Cerco la media e la imposto in tutti gli elementi dell'odo
        if (rifornimenti > 0) {

            // Both operands are ints, so the average is a whole number; in the example above 700 /
            // 3 gives 233.
            int med = Math.round(somma / rifornimenti);
            for (Diario elemento: iDiari) {
                // Only reading rows (type 1) get the average; note rows are left alone.
                if (elemento.getTipo() != 1) continue;
                elemento.setKmPrevisti(med);
            }
        }

        // Sorts in place and returns the same list, so iDiari still holds the object the adapter
        // was given.
        iDiari = ordinaDiari(iDiari);

        // Alla fine, pulisco il tutto
        if (iDiari.size() > 0) {
            // The empty-state label appears whenever no row is left after filtering and grouping.
            noData.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.VISIBLE);
        }

        if (!almenoNote) {
            cardView.setVisibility(View.GONE);
        } else {
            cardView.setVisibility(View.VISIBLE);
        }

        // Skips the adapter update when the fragment is not attached to an activity.
        if (isAdded()) {

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts newest first by getQuando, the stored date of the last reading or note in each row;
     * the list itself is reordered and returned.
     */
    private List<Diario> ordinaDiari(List<Diario> lista) {
        Collections.sort(lista, new Comparator<Diario>() {
            @Override
            public int compare(Diario a1, Diario a2)
            {
                // Comparing a2 to a1 reverses the natural order: a row with a larger getQuando
                // comes before one with a smaller value.
                return  Long.valueOf(a2.getQuando()).compareTo(a1.getQuando());
            }
        });
        return lista;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen rebuilds the list, which picks up a different active vehicle
        // and changes made elsewhere; this is also the first fill after onViewCreated.
        rinfrescaDiario();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }

        // Matches the registration in onCreate, on the same DBAdapter context.
        if (receiver != null) LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        System.out.println("ListaVeicoliFragent Cliccato");
    }

    /**
     * Opening the menu shows a full-screen overlay whose tap collapses the menu, and hides the
     * summary card after noting whether it was visible.
     */
    @Override
    public void onMenuExpanded() {
        cassettoAperto.setVisibility(View.VISIBLE);
        if (cardView.getVisibility() == View.VISIBLE) {
            eraVisibile = true;
        } else {
            eraVisibile = false;
        }
        cardView.setVisibility(View.GONE);
    }

    @Override
    public void onMenuCollapsed() {
        // Restores the card only if it was visible when the menu opened.
        cassettoAperto.setVisibility(View.GONE);
        if (eraVisibile) cardView.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by both dialogs. It changes only year, month and day of the active date, keeping its
     * time: the end-of-day time of a reading, or the picked time of a note. For a reading it then
     * recomputes the bounds for the new day and resets the field to the new minimum.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());
        // daNote was set by whichever dialog opened last, so it decides which date is changed.
        rightNow.setTime(daNote ? dataNote : dataModificata);

        rightNow.set(Calendar.YEAR, year);
        rightNow.set(Calendar.MONTH, monthOfYear);
        rightNow.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        if (daNote) {
            dataNote = rightNow.getTime();
            edData.setText(df.format(rightNow.getTime()));
        } else {
            tvData.setText(df.format(rightNow.getTime()));
            dataModificata = rightNow.getTime();
        }

        // Notes have no bounds, so the rest applies only to odometer readings.
        if (daNote) return;

        // idCorrente is the same as when the dialog opened, so an edited reading keeps its own id
        // in the lookup.
        int[] limiti = new SqlRif().cercaOdoInDataDiario(udid, dataModificata, idCorrente);
        minOdo = limiti[0];
        maxOdo = limiti[1];

        if (inputOdo != null) {
            inputOdo.setText(String.format(Locale.getDefault(), "%d", minOdo));

            inputOdo.setSelectAllOnFocus(true);
            // Focus is moved to the perFocus view, so the next tap on the reading field triggers
            // select-all on the new value.
            inputOdo.clearFocus();

            if (tvPerFocus != null) tvPerFocus.requestFocus();
        }
    }

    /**
     * Only the note dialog has a time field. Hour and minute replace those of dataNote; the picked
     * seconds are not used and dataNote keeps its own.
     */
    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
        Calendar rightNow = Calendar.getInstance(Locale.getDefault());
        rightNow.setTime(dataNote);

        rightNow.set(Calendar.HOUR_OF_DAY, hourOfDay);
        rightNow.set(Calendar.MINUTE, minute);

        dataNote = rightNow.getTime();

        edTime.setText(DateUtils.formatDateTime(getContext(), rightNow.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
    }


    /**
     * Opens the date picker on the active date, dataNote or dataModificata as daNote says; the
     * choice comes back in onDateSet.
     */
    private void prendiData(View view) {

        Calendar rightNow = Calendar.getInstance(Locale.getDefault());
        if (daNote)
            rightNow.setTime(dataNote);
        else
            rightNow.setTime(dataModificata);

        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                ListaDiarioFragment.this,
                rightNow.get(Calendar.YEAR),
                rightNow.get(Calendar.MONTH),
                rightNow.get(Calendar.DAY_OF_MONTH)
        );

        // The picker is shown through the activity's getFragmentManager.
        dpd.show(getActivity().getFragmentManager(), "DatePickerDialog");
    }

    /**
     * Opens the time picker on the note's current hour and minute, in 24-hour mode when the device
     * uses it; the result comes back in onTimeSet.
     */
    private void prendiTempo(View view) {

        Calendar rightNow = Calendar.getInstance(Locale.getDefault());

        rightNow.setTime(dataNote);

        com.wdullaer.materialdatetimepicker.time.TimePickerDialog dpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                ListaDiarioFragment.this,
                rightNow.get(Calendar.HOUR_OF_DAY),
                rightNow.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(mainActivity)
        );
        dpd.show(mainActivity.getFragmentManager(), "TimePickerDialog");
    }

    // Raccolgo i permessi
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Requests with other codes are passed to the superclass and otherwise ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {

                // Se la richiesta e' annullata gli array sono vuoti
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // An empty result array means the request was cancelled and is treated like a
                    // denial: both show the same toast.
                    Toast.makeText(getActivity(), getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
                }

                return;
            }
        }
    }

    private void chiedePermessi() {}

    /**
     * Deletes the file at the path if it exists; returns false when it does not, otherwise the
     * result of delete.
     */
    private boolean cancellaFoto(String uriFoto) {
        File thePhotoFile = new File(uriFoto);

        if ((thePhotoFile != null) && (thePhotoFile.exists())) {
            return thePhotoFile.delete();
        }
        return false;
    }

    /**
     * After a successful pick, works out a file name for the new photo and lets MyImagePicker
     * register it. The photo strip is reloaded when the result is 2 or more, and a retry toast is
     * shown when it is 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (PICK_IMAGE_ID): {

                // A name requested through fotoDaRifare is used once and cleared at once, so a
                // cancelled pick does not carry it over to the next one.
                String nomeRettificato = fotoDaRifare;
                fotoDaRifare = null;

                if (resultCode == Activity.RESULT_OK) {

                    uriFoto = null;

                    String noteOid = (diario == null || diario.getTabId() == null) ? "temp" : diario.getTabId();
                    images = TabAdapter.fetchImages(noteOid, getContext());

                    // indice ends as the highest number after "_" in the existing names, with the
                    // extension stripped; names without "_" or with an unparseable number count as
                    // 0.
                    int indice = 0;
                    for (Image laFoto: images) {
                        if (laFoto.getName().contains("_")) {
                            // Cerco l'indice dopo il _
                            String[] rotti = laFoto.getName().split("_");
                            // The number is taken from the part right after the first "_": for
                            // temp_12.jpg that part is "12.jpg", which the regex cuts to "12".
                            if (rotti.length > 1) {
                                // Ha un indice, tengo il massimo per fare il nome successivo
                                rotti[1] = rotti[1].replaceAll("\\..*", "");

                                int raffreddamento = 0;
                                try {
                                    raffreddamento = Integer.parseInt(rotti[1]);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (raffreddamento > indice) indice = raffreddamento;
                            }

                        }
                    }

                    // The first photo of an entry gets the bare id, later ones id_(max+1): with
                    // temp.jpg, temp_1.jpg and temp_2.jpg already present, the new file is
                    // temp_3.jpg.
                    String cratch = noteOid;
                    if (images.size() > 0) {
                        cratch = noteOid + "_" + (indice + 1);
                    }
                    // New names always end in .jpg; a name from fotoDaRifare is used as it is.
                    if (nomeRettificato == null) nomeRettificato = cratch + ".jpg";

                    System.out.println("Questa sarebbe foto: " + nomeRettificato);

                    // The return value decides the follow-up below; other values lead to neither a
                    // reload nor a toast.
                    int isPhotoCaptured = MyImagePicker.registerImageFromResult(getActivity(), requestCode, resultCode, data, nomeRettificato);

                    if (isPhotoCaptured >= 2) {
                        cercaFoto(diario);
                    }

                    if (isPhotoCaptured == 0) {
                        Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    /**
     * Shows all photos of the current entry (or "temp") in a swipeable pager, starting at indice.
     * Remove deletes the photo on the current page and refreshes the pager and the strip, and
     * closes the dialog once no photo is left.
     */
    private void visualizzaFoto(int indice) {
        fotoDaRifare = null;
        System.out.println("Okokokokoko visualizza foto");
        // Built on the activity and stored in dialogFoto, the same field mettiFoto uses, so only
        // the last photo dialog opened can be dismissed through it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Holds the list the pager was built from; it is cleared and refilled in
                        // place below and put back into images after cercaFoto replaces that field
                        // with a new list.
                        final ArrayList<Image> elencoPager = images;
                        try {
                            // The file name without its extension is what TabAdapter.cancellaFoto
                            // is given, for example temp_2 for temp_2.jpg.
                            String nomeFoto = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                            TabAdapter.getInstance().cancellaFoto(nomeFoto);

                            fotoDaRifare = null;

                            // Any failure in deleting or refetching is only logged; the strip is
                            // reloaded and the pager checked anyway.
                            ArrayList<Image> immagini = (diario != null && diario.getTabId() != null) ? TabAdapter.fetchImages(diario.getTabId(), getContext()) : TabAdapter.fetchImages("temp", getContext());
                            images.clear();
                            images.addAll(immagini);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        cercaFoto(diario);
                        images = elencoPager;

                        // With photos left, the pager is told its list changed; with none, the
                        // dialog closes.
                        if (images.size() > 0) myViewPagerAdapter.notifyDataSetChanged();
                        else {
                            dialogFoto.dismiss();
                        }
                    }
                })
        ;

        dialogFoto = builder.build();

        View positiveAction = dialogFoto.getCustomView();

        dialogFoto.show();

        viewPager = (ViewPager) positiveAction.findViewById(R.id.viewpager);
        lblCount = (TextView) positiveAction.findViewById(R.id.lbl_count);
        lblTitle = (TextView) positiveAction.findViewById(R.id.title);
        lblDate = (TextView) positiveAction.findViewById(R.id.date);

        final ImageView mano = (ImageView) positiveAction.findViewById(R.id.mano);

        LinearLayout barraScura = (LinearLayout) positiveAction.findViewById(R.id.barra_scura);
        // The dark caption bar of the layout is not used here.
        barraScura.setVisibility(View.GONE);

        // Reloaded here instead of reusing the field, so the pager always starts from the photos
        // currently on disk.
        images = new ArrayList<>(4);

        if (diario != null && diario.getTabId() != null) {
            images = TabAdapter.fetchImages(diario.getTabId(), getContext());
        } else {
            images = TabAdapter.fetchImages("temp", getContext());
        }

        // An index past the end, for example 1 when only one photo is left, falls back to the
        // first page.
        if (images.size() > indice) {
            selectedPosition = indice;
        } else {
            selectedPosition = 0;
        }

        // The adapter gets laFoto as well as the list.
        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), images, laFoto);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        viewPager.setCurrentItem(selectedPosition);
        displayMetaInfo(selectedPosition);

        // The swipe hint appears only with more than one photo and only once per fragment; it
        // fades over 300 ms after a 400 ms delay.
        if (images.size() > 1 && !vistoMano) {
            mano.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vistoMano = true;
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0f).setDuration(300).setListener(null).start();
                }
            }, 400);
        }
    }

    /**
     * Each page change refreshes the page info and clears fotoDaRifare, so a pick made after
     * swiping gets a new numbered name.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
            fotoDaRifare = null;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Receives the index of the visible page, both when the slider opens and on each page change.
     */
    private void displayMetaInfo(int position) {
    }


}
