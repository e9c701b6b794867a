/*
 * Shows the active vehicle's Viaggio records in a RecyclerView topped by a totals-or-averages row,
 * filters them by type, name, odometer, distance and date, and offers a fuel calculator and a
 * mileage-reimbursement PDF export. onAttach keeps the context, onCreateView loads preferences,
 * and onViewCreated wires the controls and binds the adapter to mContentItems. onResume then calls
 * rinfrescaViaggi, which reloads from SqlRif and refills that same list. The filtro* fields are
 * shared by the type buttons, the filter dialog, prendiData and onDateSet. The calculator dialog
 * stores its views in fields that tentaCalcolo reads on every edit.
 */
package com.dorvano.myfuellog2.viaggi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.PdfRimborsoKm;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsButton;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import toan.android.floatingactionmenu.FloatingActionsMenu;

public class ListaViaggiFragment extends Fragment implements View.OnClickListener, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Request code passed to MainActivity.startActivityForResult when the add button opens
     * InserisciTappa, so the returning result can be matched to this request.
     */
    private static final int INSERISCI_TAPPA = 12347;
    /**
     * Scroll distance in pixels that must build up in one direction before the scroll listener
     * hides or shows the floating menu.
     */
    static final float MINIMUM = 25;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set in onAttach and used for strings and preferences throughout, so nothing that reads it
     * may run before the fragment is attached.
     */
    private Context context;
    private MainActivity mainActivity;

    private RecyclerView mRecyclerView;
    private FloatingActionsMenu mFab;
    private LinearLayout cassettoAperto;
    /**
     * Whether the floating menu is meant to be visible; hideFab flips it before the fade starts,
     * so the delayed GONE step and the scroll listener see the new state at once.
     */
    private boolean mFabIsShown;
    private RecyclerView.Adapter mAdapter;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so faiToast can cancel a toast left by any instance of this fragment before showing
     * the next one.
     */
    private static Toast toast;

    /**
     * Default SharedPreferences, loaded in onCreateView; onViewCreated writes the key
     * viaggioVisione through it, which relies on onCreateView having run first.
     */
    private SharedPreferences variePreferenze;
    /**
     * Key of the active vehicle, read from the preference veicoloAttivo by prendiViaggi and
     * rinfrescaViaggi; calcolaViaggio and the reimbursement export read it later.
     */
    private String udid;
    /**
     * Chooses what calcolaTotali writes into the top row: true gives sums labelled TOTALI, false
     * gives per-item averages labelled MEDIA. A tap on that row flips it.
     */
    private boolean soloTotali = true;

    /**
     * Start and end of the reimbursement range in epoch millis, set to whole-day bounds when the
     * reimbursement dialog opens and changed through prendiData modes 3 and 4.
     */
    private long dataDaFiltroValue = 0;
    private long dataAFiltroValue = 0;

    /**
     * Date labels of the reimbursement dialog, rebound each time that dialog is built.
     */
    private TextView dataDaFiltro;
    private TextView dataAFiltro;

    /**
     * Inputs of the calculator dialog; what each one holds depends on the spinner position, as set
     * in the item listener inside calcolaViaggio.
     */
    private EditText edit1;
    private EditText edit2;
    private EditText edit3;

    /**
     * Unit labels beside the three inputs; the spinner listener compares each with the new unit
     * text to decide whether the input must be cleared.
     */
    private TextView misura1;
    private TextView misura2;
    private TextView misura3;
    /**
     * Main result and its unit text, written by tentaCalcolo.
     */
    private TextView risultato;
    private TextView misuraRis;

    /**
     * Secondary result rows: llris1 shows a cost or quantity when the mode's optional input is
     * filled, while tentaCalcolo only ever hides llris2.
     */
    private TextView risultato1;
    private TextView misuraRis1;
    private TextView risultato2;
    private TextView misuraRis2;
    private LinearLayout llris1;
    private LinearLayout llris2;

    /**
     * Captions above the three inputs; tapping one opens a popup of preset values for that field.
     */
    private TextView dato1;
    private TextView dato2;
    private TextView dato3;

    /**
     * Its selected position, 0 to 3 in the order of the voci array, is the mode passed to
     * tentaCalcolo.
     */
    private Spinner spinnerTipoCalcolo;

    /**
     * Vehicle record for udid, reloaded by prendiViaggi, rinfrescaViaggi and calcolaViaggio; its
     * unit codes steer the distance and consumption conversions.
     */
    private DbMezzo dbMezzo;

    /**
     * The list instance handed to ViaggiRecyclerViewAdapter. After onViewCreated it must be
     * cleared and refilled rather than reassigned, or the adapter keeps showing the old list. When
     * non-empty, index 0 holds the synthetic row with id T.
     */
    private List<Viaggio> mContentItems = new ArrayList<>();
    /**
     * Unfiltered result of SqlRif.getAllViaggi from the last refresh.
     */
    private List<Viaggio> tempItems = new ArrayList<>();

    /**
     * Reference id and function name taken from the fragment arguments; rinfrescaViaggi uses daId
     * once to open the detail screen and then sets it to null.
     */
    private String daFunzione;
    private String daId;

    // CONTROLLI PER I FILTRI
    private EditText filtroNome;
    /**
     * Inputs of the filter dialog, rebound each time the dialog is built; only its positive button
     * reads them.
     */
    private EditText filtroDistanzaMinima;
    private EditText filtroDistanzaMassima;
    private EditText filtroOdoMinimo;
    private EditText filtroOdoMassimo;
    /**
     * Date labels of the filter dialog; the period menu, onDateSet and the cancel listener in
     * prendiData update them.
     */
    private TextView dataDaFiltroGen;
    private TextView dataAFiltroGen;

    /**
     * Type toggles: when all four are false, rinfrescaViaggi keeps every type; otherwise a Viaggio
     * passes if any toggle matching its tipo is on.
     */
    private boolean filtroAffari;
    private boolean filtroPersonale;
    private boolean filtroPendolare;
    private boolean filtroVacanza;
    /**
     * Turns on the name, odometer and distance checks in rinfrescaViaggi; the filter dialog's
     * positive button sets it when any of those fields yields a value.
     */
    private boolean filtroAltro;
    /**
     * Turns on the date check; it is set when either date bound is chosen and cleared when both
     * are removed.
     */
    private boolean filtroDate;
    /**
     * Bounds of the distance and odometer filters; 0 means that bound is not applied.
     */
    private int filtroDaDistanza;
    private int filtroADistanza;
    private int filtroDaOdo;
    private int filtroAOdo;
    /**
     * Case-insensitive substring that a Viaggio name must contain while filtroAltro is on; null or
     * empty skips the test.
     */
    private String filtroNomeViaggio;
    /**
     * Date bounds in epoch millis, 0 when unset; the start is normalised to the beginning of its
     * day and the end to the last millisecond of its day.
     */
    private long filtroDataDa;
    private long filtroDataA;

    private IconicsButton buttonPersonale;
    private IconicsButton buttonAffari;
    private IconicsButton buttonPendolare;
    private IconicsButton buttonVacanza;
    private IconicsButton buttonAltro;

    /**
     * Text colours for a toggle that is on or off, chosen by theme number in onViewCreated.
     */
    private int coloreAcceso;
    private int coloreSpento;

    /**
     * Short date format shared by both dialogs and onDateSet; it is assigned when a dialog opens,
     * which has to happen before any date is picked.
     */
    private DateFormat df;

    private IconicsButton buttonScegliDate;
    /**
     * Original text colour of the filter dialog's date labels, restored when a date replaces the
     * grey placeholder.
     */
    private int textColorDate;

    /**
     * Opens ViaggioDettaglioActivity with the Viaggio id under the extra VIAGGIO; the Intent is
     * built first but started only while the fragment still has an activity.
     */
    public void onViaggioClicked(@SuppressWarnings("unused") View vista, Viaggio viaggio) {
        Intent intent = new Intent(getActivity(), ViaggioDettaglioActivity.class);
        intent.putExtra("VIAGGIO", viaggio.getId());
        if (getActivity() != null) {
            ActivityCompat.startActivity(getActivity(), intent, null);
        }
    }

    /**
     * Factory without arguments, so daId stays null and no detail screen opens on the first
     * refresh.
     */
    public static ListaViaggiFragment newInstance() {
        return new ListaViaggiFragment();
    }

    /**
     * Wires every control in order: list taps, type toggles, the filter dialog, optional opening
     * from arguments, adapter binding, floating menu actions and the reimbursement dialog.
     * prendiViaggi must run before the adapter is created, because it replaces mContentItems with
     * the list the adapter then holds. That list stays empty until onResume calls rinfrescaViaggi.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // Positions index mContentItems directly, so position 0 is the totals row whenever the
        // list is non-empty.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows without an id do not react to taps.
                if (mContentItems.get(position).getId() == null) return;
                // Tapping the row with id T switches between sums and averages and recomputes only
                // that row. calcolaTotali skips the T row itself, so the whole list can be passed
                // in.
                if (mContentItems.get(position).getId().equals("T")) {
                    soloTotali = !soloTotali;
                    Viaggio viaggio;
                    viaggio = calcolaTotali(mContentItems);
                    mContentItems.set(0, viaggio);
                    mAdapter.notifyItemChanged(0);
                    return;
                }

                System.out.println("aaxxaa dodo " + mContentItems.get(position).getTipoViaggio());
                if (mContentItems.size() > position ) {
                    // Remembers the tapped id under viaggioVisione before the detail screen opens.
                    variePreferenze.edit().putString("viaggioVisione", mContentItems.get(position).getId()).apply();
                }

                onViaggioClicked(view, mContentItems.get(position));
            }
        }));

        buttonPersonale = view.findViewById(R.id.bottone_divertimento);
        buttonAffari = view.findViewById(R.id.bottone_affari);
        buttonPendolare = view.findViewById(R.id.bottone_trasferimento);
        buttonVacanza = view.findViewById(R.id.bottone_vacanza);
        buttonAltro = view.findViewById(R.id.bottone_altro);
        // The filter button is made visible here whatever the layout sets.
        buttonAltro.setVisibility(View.VISIBLE);

        // Theme number 1 gets its own pair of on and off colours; every other theme shares the
        // second pair.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            coloreAcceso = ContextCompat.getColor(getContext(), R.color.yellow_400);
        } else {
            coloreAcceso = ContextCompat.getColor(getContext(), R.color.light_blue_800);
        }

        if (MyApplication.getInstance().getNumeroTema() == 1) {
            coloreSpento = ContextCompat.getColor(getContext(), R.color.grey_600);
        } else {
            coloreSpento = ContextCompat.getColor(getContext(), R.color.grey_400);
        }

        // Each type button flips its flag, recolours itself to match and reruns rinfrescaViaggi,
        // so the list updates at once.
        buttonPersonale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filtroPersonale) {
                    buttonPersonale.setTextColor(coloreSpento);
                    filtroPersonale = false;
                } else {
                    buttonPersonale.setTextColor(coloreAcceso);
                    filtroPersonale = true;
                }
                rinfrescaViaggi();
            }
        });

        buttonAffari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filtroAffari) {
                    buttonAffari.setTextColor(coloreSpento);
                    filtroAffari = false;
                } else {
                    buttonAffari.setTextColor(coloreAcceso);
                    filtroAffari = true;
                }
                rinfrescaViaggi();
            }
        });

        buttonPendolare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filtroPendolare) {
                    buttonPendolare.setTextColor(coloreSpento);
                    filtroPendolare = false;
                } else {
                    buttonPendolare.setTextColor(coloreAcceso);
                    filtroPendolare = true;
                }
                rinfrescaViaggi();
            }
        });

        buttonVacanza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filtroVacanza) {
                    buttonVacanza.setTextColor(coloreSpento);
                    filtroVacanza = false;
                } else {
                    buttonVacanza.setTextColor(coloreAcceso);
                    filtroVacanza = true;
                }
                rinfrescaViaggi();
            }
        });

        buttonAltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vista) {
                // When the name/number or date filter is on, a tap clears both flags and refreshes
                // without opening the dialog. The stored values are kept, so reopening the dialog
                // shows them again.
                if (filtroAltro || filtroDate) {
                    filtroAltro = false;
                    filtroDate = false;
                    buttonAltro.setTextColor(coloreSpento);
                    rinfrescaViaggi();
                } else  {
                    IconicsDrawable drawable;
                    if (MyApplication.getInstance().getNumeroTema() == 1) {
                        drawable = new IconicsDrawable(getActivity())
                                .icon(CommunityMaterial.Icon.cmd_filter_variant).color(0xFF00FFFF).sizeDp(20);
                    } else {
                        drawable = new IconicsDrawable(getActivity()).icon(CommunityMaterial.Icon.cmd_filter_variant).color(0xFF0000FF).sizeDp(20);
                    }

                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(context.getString(R.string.Filtro))
                            .customView(R.layout.alert_filter_viaggi, false)
                            .cancelable(true)
                            .autoDismiss(true)
                            .icon(drawable)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Cancel only clears filtroDate and does not refresh the list;
                                    // bounds picked with the date pickers in this session remain
                                    // in the fields.
                                    filtroDate = false;
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Each field is read afresh. A blank or unparsable number
                                    // leaves its bound at 0, which rinfrescaViaggi treats as no
                                    // limit, and only a parsed value turns filtroAltro on. For
                                    // example, an odometer minimum of 12000 with an empty maximum
                                    // gives filtroDaOdo 12000 and filtroAOdo 0.
                                    if (filtroDataDa > 0 || filtroDataA > 0) filtroDate = true;

                                    filtroNomeViaggio = filtroNome.getText().toString();
                                    if (!filtroNomeViaggio.equals("")) {
                                        filtroAltro = true;
                                    }
                                    filtroDaOdo = 0;
                                    if (!filtroOdoMinimo.getText().toString().equals("")) {
                                        try {
                                            filtroDaOdo = Integer.parseInt(filtroOdoMinimo.getText().toString());
                                            filtroAltro = true;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    filtroAOdo = 0;
                                    if (!filtroOdoMassimo.getText().toString().equals("")) {
                                        try {
                                            filtroAOdo = Integer.parseInt(filtroOdoMassimo.getText().toString());
                                            filtroAltro = true;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    filtroDaDistanza = 0;
                                    if (!filtroDistanzaMinima.getText().toString().equals("")) {
                                        try {
                                            filtroDaDistanza = Integer.parseInt(filtroDistanzaMinima.getText().toString());
                                            filtroAltro = true;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    filtroADistanza = 0;
                                    if (!filtroDistanzaMassima.getText().toString().equals("")) {
                                        try {
                                            filtroADistanza = Integer.parseInt(filtroDistanzaMassima.getText().toString());
                                            filtroAltro = true;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The button lights up only when some filter is active; the
                                    // refresh then applies the new values.
                                    if (filtroAltro || filtroDate) {
                                        buttonAltro.setTextColor(coloreAcceso);
                                    }
                                    dialog.dismiss();
                                    rinfrescaViaggi();
                                }
                            })
                            .positiveText(getResources().getString(android.R.string.ok))
                            .neutralText(getResources().getString(android.R.string.cancel))
                            .build();

                    // Shared by the prefill below and by each period preset that uses it; each of
                    // them first resets it from the clock or from a stored value.
                    final Calendar cal = Calendar.getInstance(Locale.getDefault());
                    View customView = dialog.getCustomView();

                    // df is assigned here because onDateSet formats with it once a date is picked.
                    df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    dataDaFiltroGen = customView.findViewById(R.id.data_partenza);
                    dataAFiltroGen = customView.findViewById(R.id.data_finale);

                    // The label's own colour is captured before it is greyed, so that picking a
                    // date can restore it.
                    textColorDate = dataDaFiltroGen.getCurrentTextColor();

                    // Grey placeholder text means no bound; a stored bound replaces it with the
                    // formatted date in the normal colour.
                    dataDaFiltroGen.setText(context.getString(R.string.from_s, context.getString(R.string.date)));
                    dataAFiltroGen.setText(context.getString(R.string.to_s,context.getString(R.string.date)));

                    dataDaFiltroGen.setTextColor(Color.GRAY);
                    dataAFiltroGen.setTextColor(Color.GRAY);

                    if (filtroDataDa > 0) {
                        cal.setTimeInMillis(filtroDataDa);
                        dataDaFiltroGen.setText(df.format(cal.getTime()));
                        dataDaFiltroGen.setTextColor(textColorDate);
                    }
                    if (filtroDataA > 0) {
                        cal.setTimeInMillis(filtroDataA);
                        dataAFiltroGen.setText(df.format(cal.getTime()));
                        dataAFiltroGen.setTextColor(textColorDate);
                    }

                    // Modes 1 and 2 of prendiData edit filtroDataDa and filtroDataA.
                    dataDaFiltroGen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            prendiData(view, 1);
                        }
                    });

                    dataAFiltroGen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            prendiData(view, 2);
                        }
                    });


                    // Previous values are put back so that reopening the dialog shows the current
                    // filter; 0 counts as empty for the numeric fields.
                    filtroNome = customView.findViewById(R.id.nome_viaggio);
                    if (filtroNomeViaggio != null) {
                        filtroNome.setText(filtroNomeViaggio);
                    }
                    filtroOdoMinimo = customView.findViewById(R.id.odo_minimo);
                    filtroOdoMassimo = customView.findViewById(R.id.odo_massimo);
                    if (filtroDaOdo != 0) filtroOdoMinimo.setText("" + filtroDaOdo);
                    if (filtroAOdo != 0) filtroOdoMassimo.setText("" + filtroAOdo);

                    filtroDistanzaMinima = customView.findViewById(R.id.distanza_minima);
                    filtroDistanzaMassima = customView.findViewById(R.id.distanza_massima);
                    if (filtroDaDistanza != 0) filtroDistanzaMinima.setText("" + filtroDaDistanza);
                    if (filtroADistanza != 0) filtroDistanzaMassima.setText("" + filtroADistanza);

                    final TextInputLayout inputDistMinima = customView.findViewById(R.id.input_layout_dist_minima);
                    final TextInputLayout inputDistMassima = customView.findViewById(R.id.input_layout_dist_massima);
                    // The distance hints use the vehicle's distance unit string from TabAdapter.
                    inputDistMinima.setHint(getString(R.string.from_s, TabAdapter.getInstance().getStrChilometri(dbMezzo)));
                    inputDistMassima.setHint(getString(R.string.to_s, TabAdapter.getInstance().getStrChilometri(dbMezzo)));

                    final TextInputLayout inputOdoMinimo = customView.findViewById(R.id.input_layout_odo_minimo);
                    final TextInputLayout inputOdoMassimo = customView.findViewById(R.id.input_layout_odo_massimo);
                    inputOdoMinimo.setHint(getString(R.string.from_s, getString(R.string.odo)));
                    inputOdoMassimo.setHint(getString(R.string.to_s, getString(R.string.odo)));

                    // The period button offers presets that set both bounds and filtroDate
                    // straight away, before the positive button is pressed.
                    final Button button = customView.findViewById(R.id.bottone_periodo);
                    button.setOnClickListener(view -> {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                        PopupMenu popupMenu = new PopupMenu(ctw, button);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_periodi, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // p1 clears both bounds, greys both labels and turns the date flag
                                // off.
                                if (item.getItemId() == R.id.p1) {
                                    filtroDataDa = 0;
                                    filtroDataA = 0;
                                    dataDaFiltroGen.setText(context.getString(R.string.from_s, context.getString(R.string.date)));
                                    dataAFiltroGen.setText(context.getString(R.string.to_s,context.getString(R.string.date)));
                                    dataAFiltroGen.setTextColor(Color.GRAY);
                                    dataDaFiltroGen.setTextColor(Color.GRAY);
                                    filtroDate = false;
                                }

                                // p2 spans the current month, from its first day at 00:00:00.000
                                // to its last day at 23:59:59.999. Setting DAY_OF_MONTH to its
                                // actual maximum after the minimum stays in the same month, so in
                                // a 30-day month the end falls on day 30.
                                if (item.getItemId() == R.id.p2) {
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    filtroDataDa = cal.getTimeInMillis();

                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    filtroDataA = cal.getTimeInMillis();

                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }

                                // p3 does the same for the previous month by subtracting one month
                                // first: a date in March yields all of February, with its last day
                                // at 28 or 29 as the calendar gives.
                                if (item.getItemId() == R.id.p3) {
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.add(Calendar.MONTH, -1);
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    filtroDataDa = cal.getTimeInMillis();

                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    filtroDataA = cal.getTimeInMillis();

                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }

                                // p4 and p5 take their range from
                                // TabAdapter.calcolaIntervalloDate, using the first element of the
                                // returned array as start and the second as end.
                                if (item.getItemId() == R.id.p4) {
                                    Date[] date = TabAdapter.calcolaIntervalloDate("3");
                                    cal.setTime(date[0]);
                                    filtroDataDa = cal.getTimeInMillis();
                                    cal.setTime(date[1]);
                                    filtroDataA = cal.getTimeInMillis();
                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }

                                if (item.getItemId() == R.id.p5) {
                                    Date[] date = TabAdapter.calcolaIntervalloDate("4");
                                    cal.setTime(date[0]);
                                    filtroDataDa = cal.getTimeInMillis();
                                    cal.setTime(date[1]);
                                    filtroDataA = cal.getTimeInMillis();
                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }

                                // p6 spans the current calendar year. The month is set before the
                                // day, so the day maximum is taken for December and the end lands
                                // on its last day at 23:59:59.999.
                                if (item.getItemId() == R.id.p6) {
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    filtroDataDa = cal.getTimeInMillis();

                                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    filtroDataA = cal.getTimeInMillis();

                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }

                                // p7 repeats the yearly range for the previous year after
                                // subtracting one year.
                                if (item.getItemId() == R.id.p7) {
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.add(Calendar.YEAR, -1);
                                    cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    filtroDataDa = cal.getTimeInMillis();

                                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    filtroDataA = cal.getTimeInMillis();

                                    dataDaFiltroGen.setText(df.format(filtroDataDa));
                                    dataAFiltroGen.setText(df.format(filtroDataA));
                                    dataDaFiltroGen.setTextColor(textColorDate);
                                    dataAFiltroGen.setTextColor(textColorDate);
                                    filtroDate = true;
                                }
                                // Returning true marks the menu click as handled.
                                return true;
                            }
                        });
                        popupMenu.show();
                    });
                    dialog.show();
                }
            }
        });

        // Arguments may carry a reference id. A record whose tipo is 101 stands for itself;
        // otherwise its getViaggio() id is used. The result, or an empty string when no record is
        // found, is stored under viaggioVisione.
        if (getArguments() != null) {
            daId = getArguments().getString("cheId");
            daFunzione = getArguments().getString("cheFunzione");
            if (daId != null) {
                SqlRif sqlrif = new SqlRif();
                DbRif dbriferimento = sqlrif.getRif(daId);
                String elementoTrovato = "";
                if (dbriferimento != null) {
                    elementoTrovato = dbriferimento.getTipoRif() == 101 ? daId : dbriferimento.getViaggio();
                }
                variePreferenze.edit().putString("viaggioVisione", elementoTrovato).apply();
            }
        }

        // Must precede the adapter creation below, because it swaps in the list instance the
        // adapter will hold.
        prendiViaggi();

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // relayout of itself on notify calls.
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new ViaggiRecyclerViewAdapter(mContentItems, dbMezzo);
        mRecyclerView.setAdapter(mAdapter);
        // The scroll listener hides the floating menu on downward scrolls and shows it again on
        // upward ones.
        mRecyclerView.addOnScrollListener(customScrollListener);

        mFab = view.findViewById(R.id.multiple_actions_left);
        mFab.setOnFloatingActionsMenuUpdateListener(this);
        // The menu starts visible, matching the first branch of the scroll listener.
        mFabIsShown = true;

        // cassettoAperto is an overlay shown while the menu is expanded; tapping it collapses the
        // menu.
        cassettoAperto = view.findViewById(R.id.cassettoAperto);
        cassettoAperto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chiudiFab();
            }
        });
        // Add: after TabAdapter.attendi1secondo(view), opens InserisciTappa with TIPO_TAPPA 101
        // through the activity, so MainActivity receives the result under INSERISCI_TAPPA.
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(view);
                Intent intent = new Intent(mainActivity, InserisciTappa.class);
                intent.putExtra("TIPO_TAPPA", 101);
                intent.putExtra("DA_HOME", 0);
                mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                chiudiFab();
            }
        });
        // Calculator: builds and shows the calculator dialog from the current vehicle history,
        // then collapses the menu.
        view.findViewById(R.id.calculator).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(view);
                calcolaViaggio(view);
                chiudiFab();
            }
        });

        // Reimbursement export: needs at least one Viaggio with getConRimborsoKm above 0;
        // otherwise only a toast is shown and no dialog opens.
        view.findViewById(R.id.mileage_reimboursement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vista) {
                chiudiFab();
                df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

                final ArrayList<Viaggio> viaggi = new SqlRif().getAllViaggi(udid);
                int conta = 0;
                for (Viaggio viaggio : viaggi) {
                    if (viaggio.getConRimborsoKm() > 0)  conta++;
                }

                if (conta < 1) {
                    TabAdapter.customToast(context, getResources().getString(R.string.no_reimbursement), -1,
                            Color.BLACK, 0);
                    return;
                }

                // Finds the earliest start and latest end among those trips, with a missing end
                // counting as now; dataa == 0 marks the first match. Starts on the 3rd and 10th
                // with ends on the 5th and 12th give the range 3rd to 12th.
                Calendar calInizio;
                Calendar calFine = Calendar.getInstance(Locale.getDefault());
                calInizio = Calendar.getInstance(Locale.getDefault());
                long dataa = 0;
                long datab = 0;
                for (Viaggio viaggio : viaggi) {
                    if (viaggio.getConRimborsoKm() > 0) {
                        calInizio.setTime(viaggio.getDataStart());
                        if (viaggio.getDataEnd() == null) {
                            calFine.setTime(new Date());
                        } else {
                            calFine.setTime(viaggio.getDataEnd());
                        }
                        if (dataa == 0) {
                            dataa = calInizio.getTimeInMillis();
                            datab = calFine.getTimeInMillis();
                        } else {
                            if (calInizio.getTimeInMillis() < dataa) {
                                dataa = calInizio.getTimeInMillis();
                            }
                            if (calFine.getTimeInMillis() > datab) {
                                datab = calFine.getTimeInMillis();
                            }
                        }
                    }
                }

                Drawable drawable;
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.ic_cash_refund_white_36dp);
                } else {
                    drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.ic_cash_refund_black_36dp);
                }

                // autoDismiss(false) keeps the dialog open on button presses, so both callbacks
                // dismiss it themselves.
                MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                        .title(R.string.Filtro)
                        .customView(R.layout.alert_filter_rif, false)
                        .icon(drawable)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The PDF covers dataDaFiltroValue to dataAFiltroValue, which
                                // include any dates changed in this dialog through onDateSet.
                                PdfRimborsoKm pdfRimborsoKm = new PdfRimborsoKm();
                                pdfRimborsoKm.preparaPDF(getContext(), udid, null,
                                        dataDaFiltroValue, dataAFiltroValue, 0, 0);
                                dialog.dismiss();
                            }
                        })
                        .positiveText(getResources().getString(android.R.string.ok))
                        .autoDismiss(false)
                        .neutralText(getResources().getString(android.R.string.cancel))
                        .build();

                View customView = dialog.getCustomView();

                dataDaFiltro = customView.findViewById(R.id.data_partenza);
                dataAFiltro = customView.findViewById(R.id.data_finale);

                // The start widens to 00:00:00.000 of its day and the end to 23:59:59.999 of its
                // day; onDateSet later keeps these times when only the date changes.
                calInizio.setTimeInMillis(dataa);
                calInizio.set(Calendar.HOUR_OF_DAY, calInizio.getActualMinimum(Calendar.HOUR_OF_DAY));
                calInizio.set(Calendar.MINUTE, calInizio.getActualMinimum(Calendar.MINUTE));
                calInizio.set(Calendar.SECOND, calInizio.getActualMinimum(Calendar.SECOND));
                calInizio.set(Calendar.MILLISECOND, calInizio.getActualMinimum(Calendar.MILLISECOND));
                dataDaFiltroValue = calInizio.getTimeInMillis();

                calFine.setTimeInMillis(datab);
                calFine.set(Calendar.HOUR_OF_DAY, calFine.getActualMaximum(Calendar.HOUR_OF_DAY));
                calFine.set(Calendar.MINUTE, calFine.getActualMaximum(Calendar.MINUTE));
                calFine.set(Calendar.SECOND, calFine.getActualMaximum(Calendar.SECOND));
                calFine.set(Calendar.MILLISECOND, calFine.getActualMaximum(Calendar.MILLISECOND));
                dataAFiltroValue = calFine.getTimeInMillis();

                dataDaFiltro.setText(df.format(dataDaFiltroValue));
                dataAFiltro.setText(df.format(dataAFiltroValue));

                // Modes 3 and 4 of prendiData edit the reimbursement range instead of the list
                // filter.
                dataDaFiltro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        prendiData(view, 3);
                    }
                });

                dataAFiltro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        prendiData(view, 4);
                    }
                });
                dialog.show();
            }
        });

        // One-shot pre-draw listener: it removes itself on its first call, then sets a minimum
        // height of 2000 pixels on the list.
        mRecyclerView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mRecyclerView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        mRecyclerView.setMinimumHeight(2000);
                        return true;
                    }
                });

        // LA TASTIERA NON RIDIMENSIONA LA FINESTRA
        if (getActivity() != null) {
            // Applies to the whole host activity window, not just this fragment.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Distance scrolled since the last show or hide, counted only in the direction that would
     * change the menu state.
     */
    private int scrollDist = 0;

    /**
     * The threshold test runs before this event's dy is added, so the change fires on the event
     * after the sum passes 25. With the menu shown and dy of 10, 10, 10, the sum reaches 30 on the
     * third event and the menu hides on the fourth. Movement in the other direction is not added,
     * so small back-and-forth scrolls do not cancel each other.
     */
    private RecyclerView.OnScrollListener customScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mFabIsShown && scrollDist > MINIMUM) {
                hideFab();
                scrollDist= 0;
            } else if (!mFabIsShown && scrollDist < -MINIMUM) {
                showFab();
                scrollDist= 0;
            }

            if ((mFabIsShown && dy > 0) || (!mFabIsShown && dy <0) ) {
                scrollDist+= dy;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * Cancels a running fade-out before fading in over 200 ms, and sets the flag so that a pending
     * GONE step from hideFab does nothing.
     */
    private void showFab() {
        if (!mFabIsShown) {
            mFab.setEnabled(true);
            mFab.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).alpha(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    /**
     * Fades to transparent over 400 ms, then 420 ms later disables the menu and removes it from
     * layout, but only if showFab has not run in the meantime.
     */
    private void hideFab() {
        if (mFabIsShown) {
            mFabIsShown = false;
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).alpha(0).setDuration(400).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mFabIsShown) {
                        mFab.setEnabled(false);
                        mFab.setVisibility(View.GONE);
                    }
                }
            }, 420);
        }
    }

    /**
     * Collapses the menu if it is expanded and hides the overlay in either case.
     */
    private void chiudiFab() {
        if (mFab.isExpanded()) {
            mFab.collapse();
        }
        cassettoAperto.setVisibility(View.GONE);
    }

    /**
     * Keeps the overlay in step with the menu when the menu collapses or expands by itself.
     */
    @Override
    public void onMenuCollapsed() {
        cassettoAperto.setVisibility(View.GONE);
    }

    @Override
    public void onMenuExpanded() {
        cassettoAperto.setVisibility(View.VISIBLE);
    }

    /**
     * Caches MainActivity and the default preferences before returning the layout; onViewCreated
     * and the add button rely on both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        variePreferenze =  PreferenceManager.getDefaultSharedPreferences(getActivity());

        return inflater.inflate(R.layout.fragment_lista_viaggi, container, false);
    }

    /**
     * Reads the host activity again once it has finished its own creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Stores the context used for strings and preferences by the rest of the fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reloads the active vehicle and all its Viaggio records, copies into mContentItems those
     * passing every active filter, prepends the totals row, and informs the adapter and
     * MainActivity. Runs on each resume and after every filter change.
     */
    public void rinfrescaViaggi() {
        udid = "";
        udid= PreferenceManager.getDefaultSharedPreferences(context).getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
        SqlRif sqlRif = new SqlRif();
        tempItems = sqlRif.getAllViaggi(udid);

        mContentItems.clear();
        for (Viaggio viaggio : tempItems) {
            // A Viaggio of tipo 2 with only filtroPersonale on is skipped; with both
            // filtroPersonale and filtroAffari on, it passes.
            boolean aggiungi = (!filtroPersonale && !filtroAffari && !filtroPendolare && !filtroVacanza);
            if (!aggiungi) {
                if (filtroPersonale && viaggio.getTipoViaggio() == 1) {
                    aggiungi = true;
                }
                if (filtroAffari && viaggio.getTipoViaggio() == 2) {
                    aggiungi = true;
                }
                if (filtroPendolare && viaggio.getTipoViaggio() == 3) {
                    aggiungi = true;
                }
                if (filtroVacanza&& viaggio.getTipoViaggio() == 4) {
                    aggiungi = true;
                }

                if (!aggiungi) {
                    continue;
                }
            }

            if (filtroAltro) {
                // The name test is a case-insensitive substring match: the filter abc keeps a name
                // containing XABCY.
                if (filtroNomeViaggio != null && !filtroNomeViaggio.equals("") && !viaggio.getNome().toLowerCase().contains(filtroNomeViaggio.toLowerCase())) {
                    continue;
                }
                // The odometer bounds drop a Viaggio only when both its start and its end lie
                // beyond the same bound, so one crossing a bound stays. With a minimum of 1000,
                // start 900 and end 1100 is kept, while start 800 and end 950 is dropped.
                if (filtroDaOdo != 0 && (viaggio.getOdoStart() < filtroDaOdo && viaggio.getOdoEnd() < filtroDaOdo)) {
                    continue;
                }

                if (filtroAOdo != 0 && (viaggio.getOdoEnd() > filtroAOdo && viaggio.getOdoStart() > filtroAOdo) ) {
                    continue;
                }

                // Distance is end minus start odometer; with bounds 50 and 200, a distance of 120
                // stays and one of 30 is dropped.
                int distanza = viaggio.getOdoEnd() - viaggio.getOdoStart();
                if (filtroDaDistanza != 0 && distanza < filtroDaDistanza) {
                    continue;
                }
                if (filtroADistanza != 0 && distanza > filtroADistanza) {
                    continue;
                }
            }

            // The start date must be strictly after filtroDataDa and, when filtroDataA is set,
            // strictly before it; with filtroDataDa at 0 the lower test passes for any start after
            // the epoch.
            if (filtroDate) {
                Calendar dataca = Calendar.getInstance(Locale.getDefault());
                dataca.setTime(viaggio.getDataStart());
                long datai = dataca.getTimeInMillis();
                if (datai <= filtroDataDa) {
                    continue;
                }

                if (filtroDataA > 0 && datai >= filtroDataA) {
                    continue;
                }
            }
            // Inserisce soltanto i viaggi che corrispondono ai filtri
            mContentItems.add(viaggio);
        }

        // The totals row is added only to a non-empty list, so an empty result stays empty and
        // MainActivity.noData is called below.
        if (mContentItems.size() > 0) {
            Viaggio viaggio;
            viaggio = calcolaTotali(mContentItems);
            mContentItems.add(0, viaggio);
        }

        ((ViaggiRecyclerViewAdapter)mAdapter).setDbMezzo(dbMezzo);
        // The adapter receives the reloaded vehicle record before the full notify.
        mAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            if (mContentItems.size() < 1) {
                ((MainActivity) getActivity()).noData();
            } else {
                ((MainActivity) getActivity()).siData();
            }
        }

        // Opening from arguments happens once. The detail activity gets the resolved Viaggio id
        // plus the original cheId and cheFunzione, and daId is then cleared so later refreshes do
        // not reopen it.
        if (daId != null) {
            DbRif dbRiferimento = sqlRif.getRif(daId);
            if (dbRiferimento != null) {
                Intent intent = new Intent(getActivity(), ViaggioDettaglioActivity.class);
                if (dbRiferimento.getTipoRif() == 101) {
                    intent.putExtra("VIAGGIO", daId);
                } else {
                    intent.putExtra("VIAGGIO", dbRiferimento.getViaggio());
                }
                intent.putExtra("cheId", daId);
                intent.putExtra("cheFunzione", daFunzione);
                ActivityCompat.startActivity(getActivity(), intent, null);
            }
            daId = null;
        }
    }

    /**
     * Builds the synthetic row with id T and tipo 0 from every other entry, storing aggregates in
     * ordinary Viaggio fields. OdoStart holds distance, OdoEnd holds seconds, NumTappe the count
     * and PrezzoKmFissato the average speed. The expense and reimbursement fields hold totals or
     * per-item averages, depending on soloTotali.
     */
    private Viaggio calcolaTotali(List<Viaggio> viaggi) {
        Viaggio viaggioTotale;
        double distanzaTotale = 0.0;
        long tempoTotale = 0;
        double altroTotale = 0.0;
        double rifTotale = 0.0;
        double kmTotale = 0.0;
        double rimborsoTotale = 0.0;
        int umeroItems = 0;
        for (Viaggio viaggio : viaggi) {
            if (viaggio.getId() == null || viaggio.getId().equals("T")) continue;
            umeroItems++;
            double distanzaProvvisoria;
            // Entries with getViaggioADistanza 1 carry their distance in metres: 5000 m adds 5 for
            // a vehicle whose distance unit is not 1, or about 3.11 when it is 1. Other entries
            // add end minus start odometer.
            if (viaggio.getViaggioADistanza() == 1) {
                distanzaProvvisoria =  viaggio.getTotaleDistanzaMetri();
                double fattoreDiv = 1000;
                if (dbMezzo.getUnitaDistanza() == 1) {
                    // In miglia: da metri a km e poi da km a miglia
                    distanzaProvvisoria = distanzaProvvisoria / 1000;
                    fattoreDiv= 1.609344;
                }
                distanzaTotale += distanzaProvvisoria / fattoreDiv;
            } else {
                distanzaTotale += viaggio.getOdoEnd() - viaggio.getOdoStart();
            }
            altroTotale += viaggio.getSpesaAltro();
            kmTotale += viaggio.getSpesaKm();
            rifTotale += viaggio.getSpesaRif();
            // Reimbursement is odometer distance times the rate: 120 at 0.30 adds 36.
            if (viaggio.getConRimborsoKm() > 0) {
                rimborsoTotale += (viaggio.getOdoEnd() - viaggio.getOdoStart()) * viaggio.getRimborsoKm();
            }

            // Time is the stored driving time for metre-based entries, otherwise end minus start
            // date in millis; a missing date adds 0.
            long tempoTappa = 0;
            if (viaggio.getViaggioADistanza() == 1) {
                tempoTappa = viaggio.getTempoGuida();
            } else {
                if (viaggio.getDataStart() != null && viaggio.getDataEnd() != null) {
                    Calendar cald = Calendar.getInstance();
                    cald.setTime(viaggio.getDataEnd());
                    Calendar cala = Calendar.getInstance();
                    cala.setTime(viaggio.getDataStart());
                    tempoTappa = cald.getTimeInMillis() - cala.getTimeInMillis();
                }
            }
            tempoTotale += tempoTappa;
        }

        viaggioTotale = new Viaggio();
        viaggioTotale.setId("T");
        viaggioTotale.setTipoViaggio(0);

        // Average speed is distance over hours: 300 over 10,800,000 ms, which is 3 h, gives 100.
        // With no time it is 0.
        if (tempoTotale > 0) {
            viaggioTotale.setPrezzoKmFissato((distanzaTotale + 0.) / (tempoTotale / 1000. / 3600.));
        } else {
            viaggioTotale.setPrezzoKmFissato(0.0);
        }

        // Totals round distance and seconds to int; averages divide each total by the item count,
        // so a distance of 300 over 4 items gives OdoStart 75.
        if (soloTotali) {
            viaggioTotale.setNome("TOTALI");
            viaggioTotale.setOdoStart((int) Math.round(distanzaTotale));
            viaggioTotale.setOdoEnd((int) Math.round(tempoTotale / 1000.));
            viaggioTotale.setNumTappe(umeroItems);
            viaggioTotale.setSpesaAltro(altroTotale);
            viaggioTotale.setSpesaRif(rifTotale);
            viaggioTotale.setSpesaKm(kmTotale);
            viaggioTotale.setRimborsoKm(rimborsoTotale);
        } else {
            viaggioTotale.setNome("MEDIA");
            viaggioTotale.setOdoStart((int) Math.round((distanzaTotale + 0) / ((umeroItems + 0))));
            viaggioTotale.setOdoEnd((int) Math.round(tempoTotale / 1000. / (umeroItems + 0)));
            viaggioTotale.setNumTappe(umeroItems);
            viaggioTotale.setSpesaAltro((altroTotale + 0) / (umeroItems + 0));
            viaggioTotale.setSpesaRif((rifTotale + 0) / (umeroItems + 0));
            viaggioTotale.setSpesaKm((kmTotale + 0) / (umeroItems + 0));
            viaggioTotale.setRimborsoKm((rimborsoTotale + 0) / (umeroItems + 0));
        }

        return viaggioTotale;
    }

    /**
     * Loads the active vehicle and replaces mContentItems with a new empty list; it is called in
     * onViewCreated before the adapter is built, so the adapter keeps this instance.
     */
    private void prendiViaggi() {
        udid = "";

        udid = PreferenceManager.getDefaultSharedPreferences(context).getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);

        System.out.println("Prendi viaggi");
        SqlRif sqlRif = new SqlRif();

        // SVUOTO LA ENTRIES
        mContentItems = new ArrayList<>(10);
    }


    /**
     * Cancels the previous toast, from this or any other instance, so messages replace each other
     * instead of queueing.
     */
    private void faiToast(String messaggio, @SuppressWarnings("SameParameterValue") int durata) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(mainActivity, messaggio, durata);
        toast.show();
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every return to the fragment reloads and refilters from the database.
     */
    @Override
    public void onResume() {
        super.onResume();
        rinfrescaViaggi();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Detaches customScrollListener from the list when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        System.out.println("ListaViaggiFragment onDestroy");
        super.onDestroy();
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }
    }

    /**
     * Required by View.OnClickListener; it only logs.
     */
    @Override
    public void onClick(View view) {
        System.out.println("ListaVeicoliFragent Cliccato");
    }

    /**
     * Recomputes the calculator result for mode quale, the spinner position: 0 trip cost, 1
     * distance, 2 consumption, 3 fuel required, in the order of voci. A blank required input
     * clears the result and hides the extra rows; an unparsable one clears the main result and
     * stops.
     */
    private void tentaCalcolo(int quale) {
        // Modes 1 and 3 need edit1 and edit3, mode 2 needs edit1 and edit2, and mode 0 needs all
        // three; each mode's optional field is read later and treated as 0 when blank.
        if (quale == 1) {
            if (edit1.getText().toString().equals("") || edit3.getText().toString().equals("")) {
                risultato.setText("");
                misuraRis.setText("");
                llris1.setVisibility(View.GONE);
                llris2.setVisibility(View.GONE);
                return;
            }
        } else if (quale == 2) {
            if (edit1.getText().toString().equals("") || edit2.getText().toString().equals("")) {
                risultato.setText("");
                misuraRis.setText("");
                llris1.setVisibility(View.GONE);
                llris2.setVisibility(View.GONE);
                return;
            }
        } else if (quale == 3) {
            if (edit1.getText().toString().equals("") || edit3.getText().toString().equals("")) {
                risultato.setText("");
                misuraRis.setText("");
                llris1.setVisibility(View.GONE);
                llris2.setVisibility(View.GONE);
                return;
            }
        } else {
            if (edit1.getText().toString().equals("") || edit2.getText().toString().equals("") || edit3.getText().toString().equals("")) {
                risultato.setText("");
                misuraRis.setText("");
                llris1.setVisibility(View.GONE);
                llris2.setVisibility(View.GONE);
                return;
            }
        }

        double kmTragitto, litriTraghitto, prezzoCarburante, prezzoTot, litriTot;

        // Trip cost uses edit1 as distance, edit2 as price per unit and edit3 as consumption. For
        // consumption unit code 2, the consumption is multiplied by 0.3540061899 and, with
        // distance unit 1, the distance by 1.609344. For codes 0, 3, 4 and 5, the consumption
        // becomes 100/value. Quantity is distance over that, and cost is quantity times price: 5
        // becomes 20, 300/20 = 15, and 15 × 1.80 = 27.00.
        if (quale == 0) {
            try {
                kmTragitto = Double.parseDouble(edit1.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            try {
                litriTraghitto = Double.parseDouble(edit2.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            try {
                prezzoCarburante = Double.parseDouble(edit3.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }

            if (dbMezzo.getUnitaConsumo() == 2) {
                if (dbMezzo.getUnitaDistanza() == 1) kmTragitto = kmTragitto * 1.609344;
                prezzoCarburante = prezzoCarburante * 0.3540061899;
            }

            if (dbMezzo.getUnitaConsumo() == 0 || dbMezzo.getUnitaConsumo() == 3
                    || dbMezzo.getUnitaConsumo() == 4
                    || dbMezzo.getUnitaConsumo() == 5) {
                prezzoCarburante = (1 / prezzoCarburante) * 100;
            }

            litriTot = kmTragitto / prezzoCarburante;
            prezzoTot = litriTot * litriTraghitto;

            risultato.setText(String.format(Locale.getDefault(), "%.2f", prezzoTot));
            misuraRis.setText(TabAdapter.getInstance().getSimboloCurrency());

            risultato1.setText(String.format(Locale.getDefault(), "%.2f", litriTot));
            misuraRis1.setText(TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo));
            llris1.setVisibility(View.VISIBLE);
            llris2.setVisibility(View.GONE);
        } else if (quale == 1) {
            try {
                kmTragitto = Double.parseDouble(edit1.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            if (edit2.getText().toString().equals("")) {
                litriTraghitto = 0;
            } else {
                try {
                    litriTraghitto = Double.parseDouble(edit2.getText().toString());
                } catch (NumberFormatException nfx) {
                    risultato.setText("");
                    return;
                }
            }
            try {
                prezzoCarburante = Double.parseDouble(edit3.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }

            if (dbMezzo.getUnitaConsumo() == 2) {
                prezzoCarburante = prezzoCarburante * 0.3540061899;
            }

            if (dbMezzo.getUnitaConsumo() == 0 || dbMezzo.getUnitaConsumo() == 3
                    || dbMezzo.getUnitaConsumo() == 4
                    || dbMezzo.getUnitaConsumo() == 5) {
                prezzoCarburante = (1 / prezzoCarburante) * 100;
            }

            prezzoTot = kmTragitto * prezzoCarburante;

            if (dbMezzo.getUnitaConsumo() == 2) {
                if (dbMezzo.getUnitaDistanza() == 1) prezzoTot = prezzoTot / 1.609344;
            }

            risultato.setText(String.format(Locale.getDefault(), "%.2f", prezzoTot));
            misuraRis.setText(TabAdapter.getInstance().getStrChilometri(dbMezzo));
            if (litriTraghitto != 0) {
                risultato1.setText(String.format(Locale.getDefault(), "%.2f", kmTragitto * litriTraghitto));
                misuraRis1.setText(TabAdapter.getInstance().getSimboloCurrency());
                llris1.setVisibility(View.VISIBLE);
            } else {
                llris1.setVisibility(View.GONE);
            }
            llris2.setVisibility(View.GONE);
        } else if (quale == 2) {
            try {
                kmTragitto = Double.parseDouble(edit1.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            try {
                litriTraghitto = Double.parseDouble(edit2.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            if (edit3.getText().toString().equals("")) {
                prezzoCarburante = 0;
            } else {
                try {
                    prezzoCarburante = Double.parseDouble(edit3.getText().toString());
                } catch (NumberFormatException nfx) {
                    risultato.setText("");
                    prezzoCarburante = 0;
                }
            }

            PerCalcoloConsumo perCalcoloConsumo;
            perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, litriTraghitto, kmTragitto, 0. , 1);
            double valCosumo = perCalcoloConsumo.getRisultato();

            risultato.setText(String.format(Locale.getDefault(), "%.2f", valCosumo));
            misuraRis.setText(perCalcoloConsumo.getSoloDescrizione());

            if (prezzoCarburante != 0) {

                risultato1.setText(String.format(Locale.getDefault(), "%.2f", litriTraghitto * prezzoCarburante));
                misuraRis1.setText(TabAdapter.getInstance().getSimboloCurrency());
                llris1.setVisibility(View.VISIBLE);
            } else {
                llris1.setVisibility(View.GONE);
            }
            llris2.setVisibility(View.GONE);
        }

        // Fuel required applies the same conversions as mode 0 but makes the price optional. The
        // quantity is the main result and, when a price is given, quantity times price fills the
        // second row.
        if (quale == 3) {
            try {
                kmTragitto = Double.parseDouble(edit1.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }
            if (edit2.getText().toString().equals("")) {
                litriTraghitto = 0;
            } else {
                try {
                    litriTraghitto = Double.parseDouble(edit2.getText().toString());
                } catch (NumberFormatException nfx) {
                    risultato.setText("");
                    return;
                }
            }
            try {
                prezzoCarburante = Double.parseDouble(edit3.getText().toString());
            } catch (NumberFormatException nfx) {
                risultato.setText("");
                return;
            }

            if (dbMezzo.getUnitaConsumo() == 2) {
                if (dbMezzo.getUnitaDistanza() == 1) kmTragitto = kmTragitto * 1.609344;
                prezzoCarburante = prezzoCarburante * 0.3540061899;
            }

            if (dbMezzo.getUnitaConsumo() == 0 || dbMezzo.getUnitaConsumo() == 3
                    || dbMezzo.getUnitaConsumo() == 4
                    || dbMezzo.getUnitaConsumo() == 5) {
                prezzoCarburante = (1 / prezzoCarburante) * 100;
            }

            litriTot = kmTragitto / prezzoCarburante;

            risultato.setText(String.format(Locale.getDefault(), "%.2f", litriTot));
            misuraRis.setText(TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo));
            if (litriTraghitto != 0) {
                risultato1.setText(String.format(Locale.getDefault(), "%.2f", litriTot * litriTraghitto));
                misuraRis1.setText(TabAdapter.getInstance().getSimboloCurrency());
                llris1.setVisibility(View.VISIBLE);
            } else {
                llris1.setVisibility(View.GONE);
            }
            llris2.setVisibility(View.GONE);
        }

    }

    /**
     * Derives reference values from the vehicle's history, then builds the calculator dialog,
     * labels its inputs per spinner mode and recomputes on every input change. It reads udid, so
     * prendiViaggi or rinfrescaViaggi must have run first.
     */
    public void calcolaViaggio(View v) {
        int kmTot = 0;
        long dPartenza = 0;
        int primoOdo = 0;
        dbMezzo = new SqlMezzo().getMezzo(udid);
        List<DbRif> allRifs;

        SqlRif sqlRif = new SqlRif();
        allRifs = sqlRif.getAllRif(dbMezzo.getTabId(), true);
        double risPana = 0.0;
        double costoTot = 0.0;
        double litriTot = 0.0;
        double ultimoPrezzoTap = 0.0;

        // kmTot is recomputed on each pass, so it ends as the last record's odometer minus the
        // first non-zero odometer seen, counting records of every type.
        for (DbRif rif : allRifs) {
            if (primoOdo == 0) primoOdo = rif.getOdo();
            kmTot = rif.getOdo() - primoOdo;
            // Type 1 records add their quantity and price to the sums; ultimoPrezzoTap ends as
            // price over quantity of the last such record, so 70.00 for 40 gives 1.75.
            if (rif.getTipoRif() == 1) {
                litriTot = litriTot + rif.getQuantita();
                costoTot = costoTot + rif.getPrezzo();
                ultimoPrezzoTap = rif.getPrezzo() / rif.getQuantita();
                // La quantità del primo rifornimento non entra nel consumo
                if (dPartenza == 0) {
                    dPartenza = rif.getDataRif();
                    risPana = rif.getQuantita();
                }
            }
        }

        PerCalcoloConsumo perCalcoloConsumo;
        // Fills of 40, 35 and 38 over a kmTot of 900 call calcolaConsumo with 73 and 900.
        perCalcoloConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, litriTot - risPana, kmTot, 0. , 1);

        double valMediaConsumo = perCalcoloConsumo.getRisultato();
        String scrittaKmL = perCalcoloConsumo.getSoloDescrizione();
        System.out.println("Calcolato media " + perCalcoloConsumo.getDescrizione() + " con " + perCalcoloConsumo.getRisultato());


        // Passes 1.0 as the quantity and the vehicle's stored last consumption as the distance, so
        // that value goes through the same calcolaConsumo as the average.
        double valUltimoConsumo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, 1.0, dbMezzo.getUltimoConsumo()
                , 0. , 1).getRisultato();

        // Average price per unit across all type 1 records: 200 spent on 110 gives about 1.82.
        double mediaPrezzoCarburante = costoTot / litriTot;

        // These unit strings serve both as labels and as the values the spinner listener compares
        // against when deciding whether to clear an input.
        String perDistanza = TabAdapter.getInstance().getStrChilometri(dbMezzo);
        String perEL= String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrLitri1(dbMezzo));
        String strLitri = TabAdapter.getInstance().getStrLitri1Esteso(dbMezzo);

        IconicsDrawable drawable;
        drawable = new IconicsDrawable(mainActivity).icon(CommunityMaterial.Icon.cmd_calculator).color(0xFF0000FF).sizeDp(44);

        MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                .title(this.context.getString(R.string.calculator))
                .customView(R.layout.alert_calcola_viaggio, false)
                .cancelable(true)
                .autoDismiss(true)
                .icon(drawable)
                .build();

        View customView = dialog.getCustomView();
        spinnerTipoCalcolo = customView.findViewById(R.id.spinner_tipo_calcolo);

        edit1 = customView.findViewById(R.id.edit_1);
        edit2 = customView.findViewById(R.id.edit_2);
        edit3 = customView.findViewById(R.id.edit_3);

        misura1 = customView.findViewById(R.id.misura_1);
        misura2 = customView.findViewById(R.id.misura_2);
        misura3 = customView.findViewById(R.id.misura_3);

        risultato = customView.findViewById(R.id.risultato);
        misuraRis = customView.findViewById(R.id.misura_ris);

        llris1 = customView.findViewById(R.id.llris1);
        risultato1 = customView.findViewById(R.id.risultato1);
        misuraRis1 = customView.findViewById(R.id.misura_ris1);

        llris2 = customView.findViewById(R.id.llris2);
        risultato2 = customView.findViewById(R.id.risultato2);
        misuraRis2 = customView.findViewById(R.id.misura_ris2);

        dato1 = customView.findViewById(R.id.dato_1);
        dato2 = customView.findViewById(R.id.dato_2);
        dato3 = customView.findViewById(R.id.dato_3);

        String[] voci;
        voci = new String[]{this.context.getString(R.string.trip_cost), this.context.getString(R.string.distance), this.context.getString(R.string.consumption),
                this.context.getString(R.string.fuel_required)};

        // The spinner entries follow voci, whose order defines the mode numbers used by
        // tentaCalcolo.
        spinnerTipoCalcolo.setAdapter(new MyArrayAdapter(context, context.getResources().getString(R.string.type), voci, R.layout.custom_spinner));
        // Effectively final copy, so the anonymous listeners below can capture it.
        double finalUltimoPrezzoTap = ultimoPrezzoTap;
        // Each selection relabels the three inputs and rebinds their caption popups. An input is
        // cleared only when its unit label changes, so switching between modes 0 and 3 keeps all
        // three values, which share units.
        spinnerTipoCalcolo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Field 1 is a distance for modes 0, 2 and 3, and a quantity for mode 1.
                if (i == 0 || i == 2 || i == 3){
                    if (!misura1.getText().toString().equals(perDistanza)) edit1.setText("");
                    misura1.setText(perDistanza);
                    dato1.setText(context.getString(R.string.distance));
                    dato1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato1);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_distanza, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // p1 does nothing; any other item writes its menu order number
                                    // into the field, so the menu's order values serve as the
                                    // preset amounts.
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        try {
                                            int valore = item.getOrder();
                                            edit1.setText(String.format(Locale.US, "%d", valore));
                                        } catch (NumberFormatException nfx) {
                                            nfx.printStackTrace();
                                            edit1.setText("");
                                        }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                } else {
                    if (!misura1.getText().toString().equals(strLitri)) edit1.setText("");
                    misura1.setText(strLitri);
                    dato1.setText(context.getString(R.string.quantita));
                    dato1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato1);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_quantita, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        try {
                                            int valore = item.getOrder();
                                            edit1.setText(String.format(Locale.US, "%d", valore));
                                        } catch (NumberFormatException nfx) {
                                            nfx.printStackTrace();
                                            edit1.setText("");
                                        }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                }
                // Field 2 is a price for modes 0, 1 and 3, and a quantity for mode 2.
                if (i == 0 || i == 1 || i == 3){
                    if (!misura2.getText().toString().equals(perEL)) edit2.setText("");
                    misura2.setText(perEL);
                    dato2.setText(context.getString(R.string.price));
                    dato2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato2);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_prezzo, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        // Order 1 fills in the last price per unit, order 2 the
                                        // average price.
                                        if (item.getOrder() == 1) {
                                            edit2.setText(String.format(Locale.US, "%.2f", finalUltimoPrezzoTap));
                                        }
                                        if (item.getOrder() == 2) {
                                            edit2.setText(String.format(Locale.US, "%.2f", mediaPrezzoCarburante));
                                        }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                } else {
                    if (!misura2.getText().toString().equals(strLitri)) edit2.setText("");
                    misura2.setText(strLitri);
                    dato2.setText(context.getString(R.string.quantity));
                    dato2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato2);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_quantita, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        try {
                                            int valore = item.getOrder();
                                            edit2.setText(String.format(Locale.US, "%d", valore));
                                        } catch (NumberFormatException nfx) {
                                            nfx.printStackTrace();
                                            edit2.setText("");
                                        }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                }
                // Field 3 is a price only in mode 2, and a consumption otherwise.
                if (i != 0 && i != 1 && i != 3){
                    if (!misura3.getText().toString().equals(perEL)) edit3.setText("");
                    misura3.setText(perEL);
                    dato3.setText(context.getString(R.string.price));
                    dato3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato3);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_prezzo, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        if (item.getOrder() == 1) {
                                            edit3.setText(String.format(Locale.US, "%.2f", finalUltimoPrezzoTap));
                                        }
                                        if (item.getOrder() == 2) {
                                            edit3.setText(String.format(Locale.US, "%.2f", mediaPrezzoCarburante));
                                        }

                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                } else {
                    if (!misura3.getText().toString().equals(scrittaKmL)) edit3.setText("");
                    misura3.setText(scrittaKmL);
                    dato3.setText(context.getString(R.string.consumption));
                    dato3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                            PopupMenu popupMenu = new PopupMenu(ctw, dato3);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_calc_consumo, popupMenu.getMenu());

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.p1) {

                                    } else {
                                        // Order 1 fills in the last consumption, order 2 the
                                        // average over the history.
                                        if (item.getOrder() == 1) {
                                            edit3.setText(String.format(Locale.US, "%.2f", valUltimoConsumo));
                                        }
                                        if (item.getOrder() == 2) {
                                            edit3.setText(String.format(Locale.US, "%.2f", valMediaConsumo));
                                        }
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // All three watchers recompute with the current spinner position after each edit,
        // including the clears made by the spinner listener.
        edit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tentaCalcolo(spinnerTipoCalcolo.getSelectedItemPosition());
            }
        });

        edit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tentaCalcolo(spinnerTipoCalcolo.getSelectedItemPosition());
            }
        });

        edit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                tentaCalcolo(spinnerTipoCalcolo.getSelectedItemPosition());
            }
        });

        dialog.show();
    }

    /**
     * Opens a date picker whose tag, data1 to data4, records the mode; onDateSet and the cancel
     * listener route by that tag. Modes 1 and 2 edit the filter bounds and start from them when
     * set, otherwise from today. Modes 3 and 4 edit the reimbursement range. Each set filter bound
     * limits the other, so the start cannot be picked after a set end.
     */
    private void prendiData(View view, int quando) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        if (quando == 1 && filtroDataDa > 0)  now.setTimeInMillis(filtroDataDa);
        if (quando == 2 && filtroDataA > 0) now.setTimeInMillis(filtroDataA);
        if (quando == 3) now.setTimeInMillis(dataDaFiltroValue);
        if (quando == 4) now.setTimeInMillis(dataAFiltroValue);

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );

        dpd.show(mainActivity.getFragmentManager(), "data" + quando);

        Calendar calMinMax = Calendar.getInstance(Locale.getDefault());
        if (quando == 1 && filtroDataA > 0) {
            calMinMax.setTimeInMillis(filtroDataA);
            dpd.setMaxDate(calMinMax);
        }
        if (quando == 2 && filtroDataDa > 0) {
            calMinMax.setTimeInMillis(filtroDataDa);
            dpd.setMinDate(calMinMax);
        }

        // Cancelling a filter date removes that bound and greys its label; filtroDate stays on
        // while the other bound is still set. Modes 3 and 4 keep their value on cancel.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (dpd.getTag().equals("data1")) {
                    dataDaFiltroGen.setText(context.getString(R.string.from_s,context.getString(R.string.date )));
                    dataDaFiltroGen.setTextColor(Color.GRAY);
                    filtroDataDa = 0;
                    if (filtroDataA == 0) filtroDate = false;
                }
                if (dpd.getTag().equals("data2")) {
                    dataAFiltroGen.setText(context.getString(R.string.to_s, context.getString(R.string.date)));
                    dataAFiltroGen.setTextColor(Color.GRAY);
                    filtroDataA = 0;
                    if (filtroDataDa == 0) filtroDate = false;
                }
            }
        });
    }

    /**
     * Starts from the stored value of the mode so that its time of day survives, then applies the
     * picked year, month and day. data1 is pushed to 00:00:00.000 and data2 to 23:59:59.999, and
     * both turn filtroDate on. data3 and data4 keep the times set when the reimbursement dialog
     * opened and clear any error marks on both labels. A bound never set starts from the epoch,
     * which the normalisation overwrites.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int anno, int mese, int giorno) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        if (view.getTag().equals("data1")) now.setTimeInMillis(filtroDataDa);
        if (view.getTag().equals("data2")) now.setTimeInMillis(filtroDataA);
        if (view.getTag().equals("data3")) now.setTimeInMillis(dataDaFiltroValue);
        if (view.getTag().equals("data4")) now.setTimeInMillis(dataAFiltroValue);

        now.set(Calendar.YEAR, anno);
        now.set(Calendar.MONTH, mese);
        now.set(Calendar.DAY_OF_MONTH, giorno);

        if (view.getTag().equals("data1")) {
            now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
            dataDaFiltroGen.setText(df.format(now.getTimeInMillis()));
            dataDaFiltroGen.setTextColor(textColorDate);
            filtroDataDa = now.getTimeInMillis();
            filtroDate = true;
            return;
        }

        if (view.getTag().equals("data2")) {
            now.set(Calendar.HOUR_OF_DAY, now.getActualMaximum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMaximum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMaximum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMaximum(Calendar.MILLISECOND));
            dataAFiltroGen.setText(df.format(now.getTimeInMillis()));
            dataAFiltroGen.setTextColor(textColorDate);
            filtroDataA = now.getTimeInMillis();
            filtroDate = true;
            return;
        }

        if (view.getTag().equals("data3")) {
            dataDaFiltro.setText(df.format(now.getTimeInMillis()));
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataDaFiltroValue = now.getTimeInMillis();
            return;
        }
        if (view.getTag().equals("data4")) {
            dataAFiltro.setText(df.format(now.getTimeInMillis()));
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataAFiltroValue = now.getTimeInMillis();
        }
    }

}
