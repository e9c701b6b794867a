/*
 * Shows the active vehicle's expenses in a RecyclerView and runs the dialogs around that list: a
 * category, text and date filter, an export to PDF, Excel or CSV, a tire wear summary and a photo
 * viewer. onCreateView builds a first list into tempItems and wires the floating action menu, and
 * onResume then calls rinfresca, which copies tempItems into mContentItems on the main thread.
 * rinfresca queries the database first whenever tempItems is null or empty. The filter dialog does
 * not filter locally; it sends a local FILTRA_SPESE broadcast. A RINFRESCA_SPESE broadcast or a
 * closed DialogSpese clears tempItems to force a reload, and the shared date picker callback
 * updates the filter and export ranges by dialog tag.
 */
package com.dorvano.myfuellog2.spese;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.holders.Filtro;
import com.dorvano.myfuellog2.oggetti.Usura;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.rifornimenti.DialogRifornimento;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.AggiornaCalendarioTask;
import com.dorvano.myfuellog2.util.CsvSpese;
import com.dorvano.myfuellog2.util.ExcelSpese;
import com.dorvano.myfuellog2.util.FiltroAdapter;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.PdfSpese;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Acts as its own listener for the floating menu, both pickers and the expense dialog, so every
 * picker it opens reports back to onDateSet or onTimeSet and is told apart only by its tag.
 */
public class ListaSpeseFragment extends Fragment implements
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DialogSpese.DialogSpeseListener {
    private SharedPreferences variePreferenze;
    private FloatingActionsMenu mFab;
    private LinearLayout cassettoAperto;
    /**
     * True while the floating menu is visible or fading in; showFab and hideFab check it so
     * repeated scroll events start no second animation, and the delayed hide step checks it again.
     */
    private boolean mFabIsShown;
    /**
     * Scroll distance, in the pixels onScrolled reports, that must build up in one direction
     * before the floating menu hides or comes back.
     */
    static final float MINIMUM = 25;
    /**
     * Sum of dy since the last show or hide, counted only in the direction that would toggle the
     * menu, and reset to 0 after each toggle.
     */
    private int scrollDist = 0;
    /**
     * Expense the next richiamaEdit call opens, by its tabId; visualizzaFoto and its remove button
     * also use it to pick whose photos to load.
     */
    private DbManutenzione nuovaManutenzione;
    private RecyclerView.Adapter mAdapter;
    private String udid;
    private Context context;
    /**
     * Set from setUserVisibleHint; rinfresca tells MainActivity about empty or non-empty data only
     * while this is true.
     */
    private boolean visibile = false;
    private DateFormat df;
    private MaterialDialog dialogFoto, dialogShare, alertUnderstand;
    private TextView dataDa, dataA, dataAFiltro, dataDaFiltro;
    private Spinner spinnerTipo, spinnerPeriodo;
    private CheckBox includeGas, naturalOrder, useFilter, understand;
    /**
     * dataDaValue and dataAValue hold the export range of the share dialog in epoch milliseconds;
     * dataModificata is the value that a picker tagged DatePickerDialog and onTimeSet edit.
     */
    private long dataDaValue = 0, dataAValue = 0, dataModificata;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPager;
    /**
     * Service keys in use for the vehicle, turned into checkbox rows by the filter dialog;
     * rinfresca sorts them by description and puts the fuel keys first, and the row positions in
     * modelItems follow this order.
     */
    private ArrayList<String> tuttiServizi;
    /**
     * List shown by the RecyclerView; it is only cleared and refilled in place, never reassigned,
     * and each refill is followed by notifyDataSetChanged on mAdapter.
     */
    private List<DbManutenzione> mContentItems = new ArrayList<>();
    /**
     * Last loaded list waiting to be shown; null or empty means the next rinfresca must query the
     * database again.
     */
    private List<DbManutenzione> tempItems = new ArrayList<>();
    /**
     * One checkbox row per service in the open filter dialog, with value 1 for selected and 0 for
     * not selected.
     */
    private Filtro[] modelItems;
    /**
     * Set once the swipe hint hand has faded in the photo viewer, so the hint appears only once
     * for this fragment instance.
     */
    private boolean vistoMano = false;
    private ListView listView;
    private FiltroAdapter filtroAdapter;
    /**
     * Filter date range in epoch milliseconds, where 0 means no bound; it comes from the
     * arguments, is kept in the saved state and goes out with each filter broadcast.
     */
    private long dataDaFiltroValue = 0, dataAFiltroValue = 0;
    private EditText filtraText;
    private MainActivity mainActivity;
    /**
     * Id and mode of an expense to open on the next onResume, read from the arguments; onResume
     * sets daId back to null after one use.
     */
    private String daId, daFunzione;
    /**
     * Built only when both calendar preferences are on; the UPDATE_CALENDARIO handler passes it to
     * AggiornaCalendarioTask.
     */
    GoogleAccountCredential mCredential;
    private static final int UPDATE_CALENDARIO = 10;
    private DbMezzo dbMezzo;
    /**
     * vediFuel comes from the pref_fuel_expense preference with default "t"; with "t" and no
     * category filter, rows whose intervento is *RIF* are left out of the list.
     */
    private String filtraTextString, vediFuel = "t";
    /**
     * Service keys chosen in the filter, from the arguments; null means no category filter and
     * makes the query go through getAllManutenzione instead of getAllSpeseFiltrate.
     */
    private String[] filtroSpese;
    /**
     * Created in onCreateView; the receiver posts refreshes to it, and it starts a calendar update
     * for each UPDATE_CALENDARIO message whose obj is a DbManutenzione.
     */
    private Handler mHandler;
    private static final int UPDATE_STAZIONE = 3;
    private static final int METTI_REFRESH = 4;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private String myStazione, myIndirizzoStazione, uriFoto;
    private double myLatitudine, myLongitudine;
    /**
     * Photos shown by the open viewer; the remove button refills this list in place before
     * notifying the pager adapter.
     */
    private ArrayList<Image> images;
    /**
     * OAuth scope requested for the calendar credential.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};

    /**
     * Called when DialogSpese ends; the result and type are not read, and clearing tempItems makes
     * rinfresca reload from the database so the change appears in the list.
     */
    @Override
    public void onFinishSpeseDialog(String risultato, int tipo) {
        tempItems = null;
        rinfresca();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        System.out.println("Visibile lista visibile=" + isVisibleToUser + " size=" + mContentItems.size());
        visibile = isVisibleToUser;
    }

    public static ListaSpeseFragment newInstance() {
        return new ListaSpeseFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pending photo uri; the filter keys below are read from the arguments every
        // time, and onCreateView may then replace the dates with saved ones.
        if (savedInstanceState != null) {
            uriFoto = savedInstanceState.getString("uriFoto");
        }

        filtroSpese = getArguments().getStringArray("filtroSpese");
        filtraTextString = getArguments().getString("filtra_text");
        dataDaFiltroValue = getArguments().getLong("dataDaFiltroValue");
        dataAFiltroValue = getArguments().getLong("dataAFiltroValue");
        System.out.println("Lo legge " + dataDaFiltroValue);

        if (savedInstanceState != null) {
            savedInstanceState.putLong("dataDaFiltroValue", dataDaFiltroValue);
            savedInstanceState.putLong("dataAFiltroValue", dataAFiltroValue);
        }

        // Registers on the context held by DBAdapter, the same one onDestroy uses to unregister,
        // so the register and unregister calls pair up.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        System.out.println("Listaspese on saved");
        if (uriFoto != null) {
            outState.putString("uriFoto", uriFoto);
            super.onSaveInstanceState(outState);
        }
        outState.putLong("dataDaFiltroValue", dataDaFiltroValue);
        outState.putLong("dataAFiltroValue", dataAFiltroValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewFragment = inflater.inflate(R.layout.fragment_lista_spese, container, false);

        // A saved range overrides the one just read from the arguments in onCreate, with 0 when a
        // key is absent.
        if (savedInstanceState != null) {
            dataDaFiltroValue = savedInstanceState.getLong("dataDaFiltroValue", 0);
            dataAFiltroValue = savedInstanceState.getLong("dataAFiltroValue", 0);
        }

        variePreferenze =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        DateFormat dff = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        // Read before the query because it decides both the query argument and whether *RIF* rows
        // are skipped below.
        vediFuel = variePreferenze.getString("pref_fuel_expense", "t");
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        // Same query as the reload branch in rinfresca: a category filter uses
        // getAllSpeseFiltrate, otherwise getAllManutenzione also gets vediFuel, and both get the
        // text and date bounds.
        SqlManutenzione c = new SqlManutenzione();
        udid = variePreferenze.getString("veicoloAttivo", "");
        ArrayList<DbManutenzione> vecchia;
        if (filtroSpese == null)
            vecchia = c.getAllManutenzione(udid, false, false, vediFuel, filtraTextString, dataDaFiltroValue, dataAFiltroValue);
        else
            vecchia = c.getAllSpeseFiltrate(udid, filtroSpese, filtraTextString, dataDaFiltroValue, dataAFiltroValue);

        tempItems = new ArrayList<>();

        // Skipping happens only when vediFuel is "t" and no category filter is set; rows with a
        // null intervento are kept.
        if (vediFuel.equals("t") && filtroSpese == null) {
            for (DbManutenzione dbManutenzione : vecchia) {
                if (dbManutenzione.getIntervento() != null)
                    if (dbManutenzione.getIntervento().equals("*RIF*"))
                        continue;
                tempItems.add(dbManutenzione);
            }
        } else {
            tempItems.addAll(vecchia);
        }

        // Adds a totals row with tabId "T" at index 0 when any filter is active and more than one
        // row matched. For rows priced 10, 20 and 5.5 it holds price 35.5 and quantity 3. The
        // click listener and the photo marking in rinfresca skip it because of its id.
        if (filtraTextString != null || filtroSpese != null || dataDaFiltroValue != 0 || dataAFiltroValue != 0)
            if (tempItems.size() > 1) {
                DbManutenzione dbManutenzione = new DbManutenzione();
                dbManutenzione.init();
                dbManutenzione.setTabId("T");
                double quantoPrezzo = 0;
                int quantoQuanti = 0;
                for (DbManutenzione dbManuttempo : tempItems) {
                    quantoPrezzo += dbManuttempo.getPrezzo();
                    quantoQuanti++;
                }
                dbManutenzione.setPrezzo(quantoPrezzo);
                dbManutenzione.setQuantita(quantoQuanti);
                tempItems.add(0, dbManutenzione);
            }

        // Services used by the vehicle; rinfresca reorders this list before the filter dialog
        // reads it.
        tuttiServizi = new ArrayList<>();
        tuttiServizi = c.speseUtilizzate(udid, 0);
        System.out.println("Questi servizi quanti: " + tuttiServizi.size());

        // The context stored in onAttach must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) context;
        mFab = (FloatingActionsMenu) viewFragment.findViewById(R.id.multiple_actions_left);
        mFab.setOnFloatingActionsMenuUpdateListener(this);
        // Overlay shown while the menu is expanded; tapping it collapses the menu.
        cassettoAperto = (LinearLayout) viewFragment.findViewById(R.id.cassettoAperto);
        cassettoAperto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudiFab();
            }
        });
        viewFragment.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                richiamaShare(v);
                chiudiFab();
            }
        });
        viewFragment.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            // Builds the filter dialog anew on every open. Each row shows the service description
            // from DBAdapter, or the raw key when there is none, in the order of tuttiServizi, so
            // row i stands for tuttiServizi.get(i). With no services it only shows a toast.
            @Override
            public void onClick(View v) {
                System.out.println("Eccoci 1");
                final ArrayList<String> appoggio = new ArrayList<>();
                for (String s : tuttiServizi) {
                    System.out.println("Servizio : " + s);
                    if (DBAdapter.getInstance().getDescrizioneSpesa(s) == null) {
                        appoggio.add(s);
                    } else {
                        appoggio.add(DBAdapter.getInstance().getDescrizioneSpesa(s));
                    }
                }
                // Returns before the dialog is built, so modelItems keeps its previous contents.
                if (appoggio.size() < 1) {
                    chiudiFab();
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_data_available), Toast.LENGTH_SHORT).show();
                    return;
                }
                System.out.println("Eccoci 1,5");
                // autoDismiss is off, so each button callback decides by itself whether the dialog
                // closes.
                final MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title(R.string.Filtro)
                        .customView(R.layout.alert_filter_spese, false)
                        .icon(ContextCompat.getDrawable(context, R.drawable.ic_filter_list_black_36dp))
                        .stackingBehavior(StackingBehavior.ADAPTIVE)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Clears every checkbox. If any was set it only redraws, so a
                                // first press clears the selection and a second press on an empty
                                // selection closes the dialog.
                                int selezionatoQualcosa = 0;
                                for (Filtro modelItem : modelItems) {
                                    if (modelItem.getValue() > 0) {
                                        selezionatoQualcosa = 1;
                                    }
                                    modelItem.setValue(0);
                                }
                                if (selezionatoQualcosa != 0) {
                                    filtroAdapter.notifyDataSetChanged();
                                } else {
                                    dialog.dismiss();
                                }

                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Selects every row without closing the dialog.
                                for (Filtro modelItem : modelItems) {
                                    modelItem.setValue(1);
                                }
                                filtroAdapter.notifyDataSetChanged();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Counts the selected rows: with none the broadcast carries no
                                // filtri extra, otherwise it carries the selected service keys.
                                int conto = 0;
                                for (Filtro modelItem : modelItems) {
                                    if (modelItem.getValue() > 0)
                                        conto++;
                                }
                                if (conto == 0) {
                                    // Text is added only when not empty, while both dates always
                                    // go out, even as 0; the extra keys are the ones onCreate
                                    // reads from the arguments.
                                    Intent local = new Intent();
                                    local.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                    local.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "FILTRA_SPESE");
                                    if (!filtraText.getText().toString().equals(""))
                                        local.putExtra("filtra_text", filtraText.getText().toString());
                                    local.putExtra("dataDaFiltroValue", dataDaFiltroValue);
                                    local.putExtra("dataAFiltroValue", dataAFiltroValue);
                                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(local);
                                    dialog.dismiss();
                                } else {
                                    // Maps row positions back to keys: conto walks every row and
                                    // appo fills the array. With services [a, b, c] and rows 0 and
                                    // 2 checked, dammiFiltro becomes [a, c]. The size check keeps
                                    // the index inside tuttiServizi.
                                    String[] dammiFiltro = new String[conto];
                                    conto = 0;
                                    int appo = 0;
                                    for (Filtro modelItem : modelItems) {
                                        if (modelItem.getValue() > 0 && tuttiServizi.size() > conto) {
                                            dammiFiltro[appo] = tuttiServizi.get(conto);
                                            appo++;
                                        }
                                        conto++;
                                    }
                                    Intent local = new Intent();
                                    local.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                    local.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "FILTRA_SPESE");
                                    local.putExtra("filtri", dammiFiltro);
                                    if (!filtraText.getText().toString().equals(""))
                                        local.putExtra("filtra_text", filtraText.getText().toString());
                                    local.putExtra("dataDaFiltroValue", dataDaFiltroValue);
                                    local.putExtra("dataAFiltroValue", dataAFiltroValue);
                                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(local);
                                    dialog.dismiss();
                                }

                            }
                        })
                        .positiveText(getResources().getString(android.R.string.ok))
                        .autoDismiss(false)
                        .neutralText(getResources().getString(android.R.string.cancel))
                        .negativeText(getResources().getString(R.string.all_expenses)).build();
                System.out.println("Eccoci 1,5.1");
                // The widgets go into fields because onDateSet and the period menu update them
                // after this handler returns.
                View customView = dialog.getCustomView();
                listView = (ListView) customView.findViewById(android.R.id.list);
                filtraText = (EditText) customView.findViewById(R.id.filtra_text);
                dataDaFiltro = (TextView) customView.findViewById(R.id.data_partenza);
                dataAFiltro = (TextView) customView.findViewById(R.id.data_finale);
                // One calendar shared by all period choices; each branch sets its time again
                // before use.
                final Calendar cal = Calendar.getInstance(Locale.getDefault());
                final Button button = (Button) customView.findViewById(R.id.bottone_periodo);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context wrapper = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                        PopupMenu popup = new PopupMenu(wrapper, button);
                        MenuInflater menuInflater = popup.getMenuInflater();
                        menuInflater.inflate(R.menu.menu_periodi, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Each choice sets both filter bounds and both labels, the start
                                // at the first millisecond of its day and the end at the last. p1
                                // spans the list, taking the last item's date as start and the
                                // first item's as end, and does nothing on an empty list.
                                if (menuItem.getItemId() == R.id.p1) {
                                    if (mContentItems.size() > 0) {
                                        cal.setTimeInMillis(mContentItems.get(mContentItems.size() - 1).getDataManutenzione());
                                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                        dataDaFiltroValue = cal.getTimeInMillis();
                                        cal.setTimeInMillis(mContentItems.get(0).getDataManutenzione());
                                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                        dataAFiltroValue = cal.getTimeInMillis();
                                        dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                        dataAFiltro.setText(df.format(dataAFiltroValue));
                                    }
                                } else if (menuItem.getItemId() == R.id.p2) {
                                    // Current month: on 15 March this gives 1 March 00:00:00.000
                                    // to 31 March 23:59:59.999.
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                } else if (menuItem.getItemId() == R.id.p3) {
                                    // Previous month: stepping back a month first makes the day
                                    // maximum that month's length, so on 15 March the range is 1
                                    // February to 28 or 29 February.
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.add(Calendar.MONTH, -1);
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                } else if (menuItem.getItemId() == R.id.p4) {
                                    // p4 and p5 take their range from
                                    // TabAdapter.calcolaIntervalloDate, using element 0 as start
                                    // and element 1 as end.
                                    Date[] mieDate = TabAdapter.calcolaIntervalloDate("3");
                                    cal.setTime(mieDate[0]);
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.setTime(mieDate[1]);
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                } else if (menuItem.getItemId() == R.id.p5) {
                                    Date[] mieDate = TabAdapter.calcolaIntervalloDate("4");
                                    cal.setTime(mieDate[0]);
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.setTime(mieDate[1]);
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                } else if (menuItem.getItemId() == R.id.p6) {
                                    // Current year: MONTH is set to its maximum before
                                    // DAY_OF_MONTH, so the day maximum is read for December and
                                    // the range ends on 31 December 23:59:59.999.
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                } else if (menuItem.getItemId() == R.id.p7) {
                                    // Same as the current year choice after going back one year,
                                    // so the range is all of last year.
                                    cal.setTimeInMillis(System.currentTimeMillis());
                                    cal.add(Calendar.YEAR, -1);
                                    cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                                    dataDaFiltroValue = cal.getTimeInMillis();
                                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                                    dataAFiltroValue = cal.getTimeInMillis();
                                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                                    dataAFiltro.setText(df.format(dataAFiltroValue));
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });

                System.out.println("Eccoci 1,6");
                // Keeps the incoming range only when a date bound is set together with a category
                // or text filter; a range with no other filter falls through and is replaced by
                // the default below.
                if ((dataDaFiltroValue != 0 || dataAFiltroValue != 0)
                        && (filtroSpese != null || (filtraTextString != null && !filtraTextString.equals("")))) {
                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                    dataAFiltro.setText(df.format(dataAFiltroValue));
                    dataDaFiltro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prendiData(v, 3);
                        }
                    });
                    dataAFiltro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prendiData(v, 4);
                        }
                    });
                } else if (mContentItems.size() > 0) {
                    // Default range: from the start of the day of the earlier of getMinMaxData's
                    // element 0 and the last list item's date, to the end of today. With an empty
                    // list neither branch runs and the date labels get no click listener.
                    SqlRif s = new SqlRif();
                    long[] date = s.getMinMaxData(udid);

                    long datalista = mContentItems.get(mContentItems.size() - 1).getDataManutenzione();
                    if (date[0] < datalista) {
                        cal.setTimeInMillis(date[0]);
                    } else {
                        cal.setTimeInMillis(datalista);
                    }
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                    dataDaFiltroValue = cal.getTimeInMillis();
                    cal.setTime(new Date());
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                    dataAFiltroValue = cal.getTimeInMillis();
                    dataDaFiltro.setText(df.format(dataDaFiltroValue));
                    dataAFiltro.setText(df.format(dataAFiltroValue));
                    dataDaFiltro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prendiData(v, 3);
                        }
                    });
                    dataAFiltro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prendiData(v, 4);
                        }
                    });
                    System.out.println("Messo " + dataDaFiltroValue);
                }
                // A fresh unchecked Filtro per row on every open, so earlier choices are not
                // preselected.
                modelItems = new Filtro[appoggio.size()];
                int conto2 = 0;
                for (String s : appoggio) {
                    modelItems[conto2] = new Filtro(s, 0);
                    conto2++;
                }
                filtroAdapter = new FiltroAdapter(getActivity(), modelItems);
                listView.setAdapter(filtroAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Tapping a row flips its value between 0 and 1.
                        if (modelItems[position].getValue() == 1)
                            modelItems[position].setValue(0);
                        else
                            modelItems[position].setValue(1);
                        filtroAdapter.notifyDataSetChanged();
                    }
                });
                System.out.println("Eccoci 2");
                dialog.show();
                chiudiFab();
                System.out.println("Eccoci 3");
            }
        });
        viewFragment.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens DialogSpese for a freshly constructed DbManutenzione with the flag false.
                nuovaManutenzione = new DbManutenzione();
                richiamaEdit(false);
                chiudiFab();
            }
        });
        viewFragment.findViewById(R.id.pneumatici).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                richiamaViewPneumatici(v);
                chiudiFab();
            }
        });
        // The credential is built only when useCalendar is on and useCalendarSpe is not off; a
        // stored accountName is applied when present.
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarSpe", true)) {
            mCredential = GoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            String accountName = variePreferenze.getString("accountName", null);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
            }
        }

        // Loads dbMezzo here, before onViewCreated hands it to the adapter.
        prendiSpese();
        showFab(); // Serve per riabilitare che il metodo hideFAB lo ha reso disabilitato

        // Read here and handled once in onResume.
        daId = getArguments().getString("cheId");
        daFunzione = getArguments().getString("cheFunzione");

        // A Handler built without a looper binds to the thread running onCreateView, the main
        // thread, so posted refreshes and calendar tasks start there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_CALENDARIO) {
                    DbManutenzione dbManutenzione = (DbManutenzione) msg.obj;
                    AggiornaCalendarioTask a = new AggiornaCalendarioTask(mCredential, dbManutenzione, dbMezzo, getActivity());
                    a.execute();
                }
            }
        };

        return viewFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shows a toast when the write permission result comes back empty or denied; other request
        // codes are ignored.
        if (requestCode == REQUEST_WRITE_STORAGE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getActivity(), getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Builds the export dialog. Its defaults cover the current year, and OK hands the period
     * position, the range, both check states and, when asked, the shown list to the exporter
     * chosen in the type spinner.
     */
    public void richiamaShare(View v) {
        chiedePermessi();
        dialogShare = new MaterialDialog.Builder(mainActivity)
                .title(getResources().getString(R.string.Share))
                .customView(R.layout.alert_share_spese, false)
                .positiveText(getResources().getString(android.R.string.ok))
                .maxIconSize(R.dimen.icon_size)
                .negativeText(getResources().getString(android.R.string.no))
                .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_light_blue_600_36dp))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Both spinner positions are passed on as strings; type 0 builds a PDF, 1
                        // an Excel file and 2 a CSV file, each through the same setters.
                        String quale = String.valueOf(spinnerPeriodo.getSelectedItemPosition());
                        String tipo = String.valueOf(spinnerTipo.getSelectedItemPosition());
                        if (tipo.equals("0")) {
                            PdfSpese pdfSpese = new PdfSpese();
                            pdfSpese.setPeriodo(quale);
                            pdfSpese.setDataInizio(dataDaValue);
                            pdfSpese.setDataFine(dataAValue);
                            pdfSpese.setIncludeRefuelings(includeGas.isChecked());
                            pdfSpese.setNaturalOrder(naturalOrder.isChecked());
                            // With the filter box checked the exporter gets mContentItems, totals
                            // row included when present; null leaves the exporter to load its own
                            // rows.
                            if (useFilter.isChecked())
                                pdfSpese.setmContentItems(mContentItems);
                            else
                                pdfSpese.setmContentItems(null);
                            pdfSpese.preparaPDF(getContext(), udid);
                        }
                        if (tipo.equals("1")) {
                            ExcelSpese excelSpese = new ExcelSpese();
                            excelSpese.setPeriodo(quale);
                            excelSpese.setDataInizio(dataDaValue);
                            excelSpese.setDataFine(dataAValue);
                            excelSpese.setIncludeRefuelings(includeGas.isChecked());
                            excelSpese.setNaturalOrder(naturalOrder.isChecked());
                            if (useFilter.isChecked())
                                excelSpese.setmContentItems(mContentItems);
                            else
                                excelSpese.setmContentItems(null);
                            excelSpese.preparaEXCEL(getContext(), udid);
                        }
                        if (tipo.equals("2")) {
                            CsvSpese csvSpese = new CsvSpese();
                            csvSpese.setPeriodo(quale);
                            csvSpese.setDataInizio(dataDaValue);
                            csvSpese.setDataFine(dataAValue);
                            csvSpese.setIncludeRefuelings(includeGas.isChecked());
                            csvSpese.setNaturalOrder(naturalOrder.isChecked());
                            if (useFilter.isChecked())
                                csvSpese.setmContentItems(mContentItems);
                            else
                                csvSpese.setmContentItems(null);
                            csvSpese.preparaCSV(getContext(), udid);
                        }
                        dialogShare.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialogShare.dismiss();
                    }
                })
                .build();
        final View customView = dialogShare.getCustomView();
        final LinearLayout layoutDate = (LinearLayout) customView.findViewById(R.id.layout_date);
        Resources res = getResources();
        spinnerPeriodo = (Spinner) dialogShare.findViewById(R.id.spinPeriodo);
        dataDa = (TextView) dialogShare.findViewById(R.id.data_partenza);
        dataA = (TextView) dialogShare.findViewById(R.id.data_finale);
        // Default export range: cal starts on 1 January 00:00:00.000, and cal2 sets MONTH to
        // December before reading the day maximum, so it ends on 31 December 23:59:59.999.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        dataDaValue = cal.getTimeInMillis();
        final Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.MONTH, cal2.getActualMaximum(Calendar.MONTH));
        cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal2.set(Calendar.HOUR_OF_DAY, cal2.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal2.set(Calendar.MINUTE, cal2.getActualMaximum(Calendar.MINUTE));
        cal2.set(Calendar.SECOND, cal2.getActualMaximum(Calendar.SECOND));
        cal2.set(Calendar.MILLISECOND, cal2.getActualMaximum(Calendar.MILLISECOND));
        dataAValue = cal2.getTimeInMillis();
        dataDa.setText(df.format(dataDaValue));
        dataA.setText(df.format(dataAValue));
        // Tags data1 and data2 route the picked date to dataDaValue and dataAValue in onDateSet.
        dataDa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prendiData(v, 1);
            }
        });
        dataA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prendiData(v, 2);
            }
        });

        spinnerPeriodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                // Position 7 shows the custom date row and any other position hides it;
                // dataDaValue and dataAValue are sent whichever period is chosen.
                if (position == 7) {
                    layoutDate.setVisibility(View.VISIBLE);
                } else {
                    layoutDate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        includeGas = (CheckBox) dialogShare.findViewById(R.id.include_refueling);
        naturalOrder = (CheckBox) dialogShare.findViewById(R.id.natural_order);
        useFilter = (CheckBox) dialogShare.findViewById(R.id.use_filter);
        spinnerPeriodo = (Spinner) dialogShare.findViewById(R.id.spinPeriodo);
        spinnerTipo = (Spinner) dialogShare.findViewById(R.id.spinTipo);
        // Copies each entry of the periods array and appends the choose entry as the last
        // position.
        final String[] quanti = new String[res.getStringArray(R.array.periods).length + 1];
        int conto = 0;
        for (String s : res.getStringArray(R.array.periods)) {
            quanti[conto] = res
                    .getStringArray(R.array.periods)[conto];
            conto++;
        }
        quanti[conto] = getContext().getString(R.string.choose);
        MyArrayAdapter adp2 = new MyArrayAdapter(getActivity(),
                getActivity().getResources().getString(R.string.period), quanti,
                R.layout.custom_spinner);
        spinnerPeriodo.setAdapter(adp2);
        MyArrayAdapter adp1 = new MyArrayAdapter(getActivity(),
                getActivity().getResources().getString(R.string.type),
                res.getStringArray(R.array.exports_expenses), R.layout.custom_spinner);
        spinnerTipo.setAdapter(adp1);

        // Checking the filter box forces period 0, unchecks and disables the refuel box and greys
        // out the period spinner; unchecking enables both again but leaves their values as they
        // are.
        useFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerPeriodo.setSelection(0);
                    includeGas.setChecked(false);
                    spinnerPeriodo.setEnabled(false);
                    spinnerPeriodo.setAlpha(0.5f);
                    includeGas.setEnabled(false);
                } else {
                    spinnerPeriodo.setEnabled(true);
                    spinnerPeriodo.setAlpha(1f);
                    includeGas.setEnabled(true);
                }
            }
        });
        dialogShare.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids at or beyond the list size are not this fragment's menu items and go to super.
        if (item.getItemId() >= mContentItems.size()) {
            return super.onContextItemSelected(item);
        }
        System.out.println("Item " + item.getItemId() + " con " + item.toString() + " order " + item.getOrder()
        + " itemId " + item.getItemId());

        switch (item.getOrder()) {
            case 0:
                nuovaManutenzione = mContentItems.get(item.getItemId());
                if (nuovaManutenzione.getIcona() != null
                        && !nuovaManutenzione.getIcona().equals("carburante.png")
                        && !nuovaManutenzione.getIcona().equals("carburante2.png")) {
                    richiamaEdit(true);
                    return true;
                }
                return false;
            case 1:
                nuovaManutenzione = mContentItems.get(item.getItemId());
                if (esisteFoto(nuovaManutenzione))
                    visualizzaFoto(0);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nested scrolling is off, and the header decorator and helper registration tie this list
        // to the surrounding MaterialViewPager header.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores the totals row and rows without tabId or icon. Fuel rows open
                // DialogRifornimento by tabId; all others become nuovaManutenzione and open
                // DialogSpese with flag false.
                DbManutenzione dbManutenzione = mContentItems.get(position);
                if (dbManutenzione == null)
                    return;
                if (dbManutenzione.getTabId() == null || dbManutenzione.getIcona() == null)
                    return;
                if (dbManutenzione.getTabId().equals("T"))
                    return;
                if (dbManutenzione.getIcona().equals("carburante.png") || dbManutenzione.getIcona().equals("carburante2.png")) {
                    FragmentManager ft = getChildFragmentManager();
                    DialogRifornimento dialogRifornimento = DialogRifornimento.newInstance(dbManutenzione.getTabId(), null);
                    dialogRifornimento.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                    dialogRifornimento.show(ft, "fragment_rifornimento");
                } else {
                    nuovaManutenzione = dbManutenzione;
                    richiamaEdit(false);
                }
            }
        }));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
        // Built from mContentItems and the dbMezzo loaded in onCreateView; rinfresca later refills
        // mContentItems and calls notifyDataSetChanged on this adapter.
        mAdapter = new SpeseRecyclerViewAdapter(mContentItems, dbMezzo);
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), recyclerView);
        // Hides and shows the floating menu as the list scrolls.
        recyclerView.addOnScrollListener(customScrollListener);
    }

    public void richiamaViewPneumatici(View v) {
        // Opens the tire view at once when understandPneu is stored; otherwise it first shows a
        // notice, whose OK stores the flag only when the box is ticked and then always opens the
        // tire view.
        variePreferenze =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (variePreferenze.getBoolean("understandPneu", false)) {
            okPerPneumatici();
        } else {
            alertUnderstand = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.alert_understand, false)
                    .autoDismiss(false)
                    .positiveText(getResources().getString(android.R.string.ok))
                    .positiveColor(ContextCompat.getColor(context, R.color.light_blue_800))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (understand.isChecked()) {
                                variePreferenze.edit().putBoolean("understandPneu", true).apply();
                            }
                            alertUnderstand.dismiss();
                            okPerPneumatici();
                        }
                    }).build();
            alertUnderstand.show();
            // Back does not close the notice, but a touch outside does, and then okPerPneumatici
            // is not called.
            alertUnderstand.setCancelable(false);
            alertUnderstand.setCanceledOnTouchOutside(true);
            understand = (CheckBox) alertUnderstand.getCustomView().findViewById(R.id.check_understand);
        }
    }

    public void okPerPneumatici() {
        // Fills the tire dialog from calcolaUsuraPneumatici: element 0 feeds the mounted views and
        // element 1 the removed ones, so the list must hold at least two entries.
        MaterialDialog dialogVeditiPneumatici = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.alert_view_tires, false)
                .autoDismiss(true)
                .backgroundColor(ContextCompat.getColor(context, R.color.teal_800))
                .build();
        View customView = dialogVeditiPneumatici.getCustomView();
        dialogVeditiPneumatici.show();

        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        ArrayList<Usura> usuraPneumatici = sqlManutenzione.calcolaUsuraPneumatici(udid);

        TextView mieiKm, mieiKmSmontati, mieDate, mieDateSmontati;
        ImageView montati, smontati;

        mieiKm = (TextView) customView.findViewById(R.id.km_attuali);
        mieiKmSmontati = (TextView) customView.findViewById(R.id.km_smontati);
        mieDate = (TextView) customView.findViewById(R.id.giorni);
        mieDateSmontati = (TextView) customView.findViewById(R.id.giorni_smontati);
        montati = (ImageView) customView.findViewById(R.id.pneumatici_montati);
        smontati = (ImageView) customView.findViewById(R.id.pneumatici_smontati);
        // Distances print as a whole number followed by the unit string TabAdapter gives for the
        // vehicle.
        mieiKm.setText(String.format(Locale.getDefault(), "%d %s", usuraPneumatici.get(0).getQuantiOdo(), TabAdapter.getInstance().getStrChilometri(dbMezzo)));
        mieiKmSmontati.setText(String.format(Locale.getDefault(), "%d %s", usuraPneumatici.get(1).getQuantiOdo(), TabAdapter.getInstance().getStrChilometri(dbMezzo)));

        long quali = usuraPneumatici.get(0).getQuantiTime();
        long quali2 = usuraPneumatici.get(1).getQuantiTime();

        PeriodFormatter formatter = PeriodFormat.getDefault().withLocale(Locale.getDefault());
        // getQuantiTime is treated as a duration ending now. The period type keeps only years and
        // months, so a span of 400 days prints as one year and one month, with the leftover days
        // dropped.
        Period periodo = new Period(System.currentTimeMillis() - quali, System.currentTimeMillis(), PeriodType.yearMonthDay().withDaysRemoved().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());

        String quanteDate = formatter.print(periodo);
        mieDate.setText(quanteDate);

        // An entry not present replaces the distance with not_used and clears the duration text.
        if (!usuraPneumatici.get(0).isPresente()) {
            mieiKm.setText(getString(R.string.not_used));
            mieDate.setText("");
        }

        Period periodo2 = new Period(System.currentTimeMillis() - quali2, System.currentTimeMillis(), PeriodType.yearMonthDay().withDaysRemoved().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());

        String quanteDate2 = formatter.print(periodo2);
        mieDateSmontati.setText(quanteDate2);

        if (!usuraPneumatici.get(1).isPresente()) {
            mieiKmSmontati.setText(getString(R.string.not_used));
            mieDateSmontati.setText("");
        }

        // Only these two icon names change the pictures; any other name leaves the layout's own
        // images.
        if (usuraPneumatici.get(0).getIcona().equals("pneumatico_generico.png")) {
            montati.setImageResource(R.drawable.pneumatico_generico);
            smontati.setImageResource(R.drawable.pneumatici_entrambi);
        } else if (usuraPneumatici.get(0).getIcona().equals("invernali.png")) {
            montati.setImageResource(R.drawable.invernali);
            smontati.setImageResource(R.drawable.estivi);
        }
    }

    public void richiamaEdit(boolean sola) {
        // Opens DialogSpese full screen for nuovaManutenzione's tabId and the active vehicle,
        // passing sola unchanged, so nuovaManutenzione must be set before the call.
        FragmentManager ft = getChildFragmentManager();
        DialogSpese dialogSpese = DialogSpese.newInstance(nuovaManutenzione.getTabId(), udid, sola);
        dialogSpese.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        dialogSpese.show(ft, "fragment_spese");
    }

    private boolean esisteFoto(DbManutenzione dbManutenzione) {
        // Looks for a photo named after the expense id, or temp when there is no id, in the photos
        // folder of the app's external files dir; any one of the three names existing is enough.
        String nome;
        if (dbManutenzione != null && dbManutenzione.getTabId() != null)
            nome = dbManutenzione.getTabId();
        else
            nome = "temp";
        File sourceLocation = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + nome + ".jpg");
        File sourceLocationPng = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + nome + ".png");
        File sourceLocationPdf = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator + nome + "..pdf.jpg");
        return sourceLocation.exists() || sourceLocationPng.exists() || sourceLocationPdf.exists();
    }

    private void showFab() {
        // Enables the menu before the 200 ms fade-in so it can be tapped while appearing, and
        // cancels any running fade first.
        if (!mFabIsShown) {
            mFab.setEnabled(true);
            mFab.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).alpha(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    private void hideFab() {
        // Fades out over 400 ms and removes the menu 420 ms later, just after the fade ends; the
        // second check lets a showFab in between keep the menu.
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

    private void prendiSpese() {
        // Reloads the active vehicle id and its DbMezzo from the preferences.
        udid = "";
        udid = variePreferenze.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
    }

    public void rinfresca() {
        // ricarica is taken on the calling thread before the task starts, so a later change to
        // tempItems cannot switch the branch while the query runs.
        final boolean ricarica = tempItems == null || tempItems.size() < 1;
        AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {
            private ArrayList<DbManutenzione> nuovi;
            private ArrayList<String> nuoviServizi;

            @Override
            protected Void doInBackground(Integer... unused) {
                udid = "";
                udid = variePreferenze.getString("veicoloAttivo", "");
                dbMezzo = new SqlMezzo().getMezzo(udid);
                System.out.println("Rinfresca " + tempItems);
                System.out.println("Rinfresca " + visibile);
                System.out.println("Ricevuto vediFuel " + vediFuel);
                SqlManutenzione c = new SqlManutenzione();

                // Reloads from the database only when tempItems was null or empty when rinfresca
                // was called.
                // onFinishSpeseDialog and the RINFRESCA_SPESE receiver set it to null to force a
                // reload, while the first onResume after onCreateView reuses the list built there.
                // Every run still copies tempItems into mContentItems and rebuilds tuttiServizi.
                if (ricarica) {
                    udid = variePreferenze.getString("veicoloAttivo", "");
                    ArrayList<DbManutenzione> vecchia;
                    if (filtroSpese == null)
                        vecchia = c.getAllManutenzione(udid, false, false, vediFuel, filtraTextString, dataDaFiltroValue, dataAFiltroValue);
                    else
                        vecchia = c.getAllSpeseFiltrate(udid, filtroSpese, filtraTextString, dataDaFiltroValue, dataAFiltroValue);

                    nuovi = new ArrayList<>();

                    if (vediFuel.equals("t") && filtroSpese == null) {
                        for (DbManutenzione dbManutenzione : vecchia) {
                            if (dbManutenzione.getIntervento() != null)
                                if (dbManutenzione.getIntervento().equals("*RIF*"))
                                    continue;
                            if (nuovi != null) {
                                nuovi.add(dbManutenzione);
                            } else {
                                nuovi = new ArrayList<>();
                                nuovi.add(dbManutenzione);
                            }
                        }
                    } else {
                        nuovi.addAll(vecchia);
                    }

                    // This is the same totals row as in onCreateView, with the price sum and the
                    // number of rows.
                    if (filtraTextString != null || filtroSpese != null || dataDaFiltroValue != 0 || dataAFiltroValue != 0)
                        if (nuovi != null) {
                            if (nuovi.size() > 1) {
                                DbManutenzione dbManutenzione = new DbManutenzione();
                                dbManutenzione.init();
                                dbManutenzione.setTabId("T");
                                double quantoPrezzo = 0;
                                int quantoQuanti = 0;
                                for (DbManutenzione dbManuttempo : nuovi) {
                                    quantoPrezzo += dbManuttempo.getPrezzo();
                                    quantoQuanti++;
                                }
                                dbManutenzione.setPrezzo(quantoPrezzo);
                                dbManutenzione.setQuantita(quantoQuanti);
                                nuovi.add(0, dbManutenzione);
                            }
                        }

                    nuoviServizi = c.speseUtilizzate(udid, 0);
                    System.out.println("Questi servizi quanti: " + nuoviServizi.size());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // nuovi is set only in the reload branch, so when nothing was reloaded the current
                // tempItems and tuttiServizi are kept.
                if (nuovi != null) {
                    tempItems = nuovi;
                    tuttiServizi = nuoviServizi;
                }
                mContentItems.clear();
                if (tempItems != null) {
                    mContentItems.addAll(tempItems);
                }
                mAdapter.notifyDataSetChanged();
                // Sorts the service keys by description, ignoring case, with the key itself when
                // there is no description; keys x and y described as Zeta and alfa come out as y,
                // x.
                HashMap<String, Integer> ha = new HashMap<>(20);
                ArrayList<String[]> appoggio = new ArrayList<>();
                for (String s : tuttiServizi) {
                    appoggio.add(new String[] {s, DBAdapter.getInstance().getDescrizioneSpesa(s) == null ? s : DBAdapter.getInstance().getDescrizioneSpesa(s)});
                }
                appoggio = ordinaAppoggioPerSort(appoggio);
                tuttiServizi.clear();
                for (String[] s : appoggio) {
                    tuttiServizi.add(s[0]);
                }
                // Removing first keeps the fuel keys from piling up on refreshes that reuse
                // tuttiServizi. carburante2.png goes in only for a bifuel vehicle with the
                // separate setting on, then carburante.png is put before it, so the list starts
                // carburante.png, carburante2.png.
                tuttiServizi.removeAll(Arrays.asList("carburante.png", "carburante2.png"));
                if (variePreferenze.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false) && dbMezzo.getAlimentazione2() > 0)
                    tuttiServizi.add(0, "carburante2.png");
                tuttiServizi.add(0, "carburante.png");
                // getActivity is null when the task ends after the fragment was detached, and the
                // photo marking is then skipped.
                if (getActivity() != null) {
                    File dirSpeseDaFoto = new File(getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator);
                    File[] files = dirSpeseDaFoto.listFiles();

                    if (files != null) {
                        if (files.length > 0) {
                            // Photo files are named after the expense id: mark the expenses that have one
                            for (File f : files) {
                                // A file counts only when its full name is over 36 characters. Its
                                // part before the first dot is registered, and when that part is
                                // itself over 36 characters its first 36 characters are too, so a
                                // 40-character stem marks both the stem and its 36-character
                                // prefix.
                                if (f.getName().length() > 36) {
                                    String val = f.getName().replaceAll("\\..*", "");
                                    if (val.length() > 36)
                                        ha.put(f.getName().substring(0, 36), 1);
                                    ha.put(val, 1);
                                }
                            }
                            // Only rows whose id is over 35 characters get haFoto updated; the
                            // totals row and shorter ids keep their value.
                            for (DbManutenzione dbManutenzione : mContentItems) {
                                if (dbManutenzione.getTabId() != null && dbManutenzione.getTabId().length() > 35) {
                                    if (ha.containsKey(dbManutenzione.getTabId())) {
                                        dbManutenzione.setHaFoto(true);
                                    } else {
                                        dbManutenzione.setHaFoto(false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only the visible page reports empty or non-empty data to MainActivity.
                if (visibile && getActivity() != null) {
                    if (mContentItems.size() < 1) {
                        ((MainActivity) getActivity()).noData();
                    } else {
                        ((MainActivity) getActivity()).siData();
                    }
                }
                showFab();
            }
        };
        // The query runs on AsyncTask.SERIAL_EXECUTOR, so refreshes run one at a time and in order.
        // doInBackground passes its rows and services to onPostExecute, which stores them in
        // tempItems and tuttiServizi on the main thread; udid and dbMezzo are set in the background.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Sorts in place and returns the same list; element 1 must not be null, so the caller puts the
     * key there when a description is missing.
     */
    private ArrayList<String[]> ordinaAppoggioPerSort(ArrayList<String[]> appoggio) {
        Collections.sort(appoggio, new Comparator<String[]>() {
            @Override
            public int compare(final String[] object1, final String[] object2) {
                return object1[1].compareToIgnoreCase(object2[1]);
            }
        });
        return appoggio;
    }

    /**
     * Collapses the menu only when expanded, but always hides the overlay.
     */
    private void chiudiFab() {
        if (mFab.isExpanded()) {
            mFab.collapse();
        }
        cassettoAperto.setVisibility(View.GONE);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
                          int month, int day) {

        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        if (datePickerDialog.getTag().equals("DatePickerDialog")) {
            myCalendar.setTimeInMillis(dataModificata);
        } else {
            if (datePickerDialog.getTag().equals("data1"))
                myCalendar.setTimeInMillis(dataDaValue);
            if (datePickerDialog.getTag().equals("data2"))
                myCalendar.setTimeInMillis(dataAValue);
            if (datePickerDialog.getTag().equals("data3"))
                myCalendar.setTimeInMillis(dataDaFiltroValue);
            if (datePickerDialog.getTag().equals("data4"))
                myCalendar.setTimeInMillis(dataAFiltroValue);
        }
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, day);

        if (datePickerDialog.getTag().equals("data1")) {
            dataDa.setText(df.format(myCalendar.getTimeInMillis()));
            dataDaValue = myCalendar.getTimeInMillis();
        } else if (datePickerDialog.getTag().equals("data2")) {
            dataA.setText(df.format(myCalendar.getTimeInMillis()));
            dataAValue = myCalendar.getTimeInMillis();
        } else if (datePickerDialog.getTag().equals("data3")) {
            dataDaFiltro.setText(df.format(myCalendar.getTimeInMillis()));
            // Both filter labels lose any error once either bound changes.
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataDaFiltroValue = myCalendar.getTimeInMillis();
        } else if (datePickerDialog.getTag().equals("data4")) {
            dataAFiltro.setText(df.format(myCalendar.getTimeInMillis()));
            dataDaFiltro.setError(null);
            dataAFiltro.setError(null);
            dataAFiltroValue = myCalendar.getTimeInMillis();
        } else {
            dataModificata = myCalendar.getTimeInMillis();
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute, int second) {
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());

        myCalendar.setTimeInMillis(dataModificata);
        myCalendar.set(Calendar.HOUR_OF_DAY, hour);
        myCalendar.set(Calendar.MINUTE, minute);
        dataModificata = myCalendar.getTimeInMillis();
    }

    @Override
    public void onMenuCollapsed() {
        // Keeps the overlay in step with the menu when the menu collapses by itself.
        cassettoAperto.setVisibility(View.GONE);
    }

    @Override
    public void onMenuExpanded() {
        cassettoAperto.setVisibility(View.VISIBLE);
    }

    private void prendiData(View v, int numero) {
        // numero 1 to 4 picks the stored value that seeds the picker and becomes the tag data1 to
        // data4 that onDateSet uses to route the result; any other number starts on today.
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        if (numero == 1)
            myCalendar.setTimeInMillis(dataDaValue);
        if (numero == 2)
            myCalendar.setTimeInMillis(dataAValue);
        if (numero == 3)
            myCalendar.setTimeInMillis(dataDaFiltroValue);
        if (numero == 4)
            myCalendar.setTimeInMillis(dataAFiltroValue);
        DatePickerDialog.newInstance(ListaSpeseFragment.this,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH))
                .show(mainActivity.getFragmentManager(), "data" + numero);
    }

    private RecyclerView.OnScrollListener customScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            super.onScrolled(recyclerView, dx, dy);
            // The toggle check runs before accumulating: with dy of 10 on each event while shown,
            // scrollDist goes 10, 20, 30, and the fourth event hides the menu and resets it to 0.
            // Movement in the direction that would not toggle is not added.
            if (mFabIsShown && scrollDist > MINIMUM) {
                hideFab();
                scrollDist = 0;
            } else if (!mFabIsShown && scrollDist < -MINIMUM) {
                showFab();
                scrollDist = 0;
            }
            if ( mFabIsShown && dy > 0 || !mFabIsShown && dy < 0) {
                scrollDist += dy;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        rinfresca();
        // rinfresca finishes later on the main thread, so this loop sees mContentItems as the
        // previous refresh left it, empty on the first resume; then the expense is read from the
        // database and opened only if it has a tabId. Mode V opens with flag false, any other mode
        // with true.
        if (daId != null) {
            System.out.println("Da manutenzione " + daId + " con " + daFunzione + " " + mContentItems.size());
            boolean presente = false;
            for (DbManutenzione dbManutenzione : mContentItems) {
                if (dbManutenzione.getTabId().equals(daId)) {
                    if (daFunzione != null && daFunzione.equals("V")) {
                        nuovaManutenzione = dbManutenzione;
                        richiamaEdit(false);
                    } else {
                        nuovaManutenzione = dbManutenzione;
                        richiamaEdit(true);
                    }
                    presente = true;
                    break;
                }
            }
            if (!presente && daFunzione != null && daFunzione.equals("V")) {
                nuovaManutenzione = new SqlManutenzione().getManutenzione(daId);
                if (nuovaManutenzione.getTabId() != null)
                    richiamaEdit(false);
            } else if (!presente) {
                nuovaManutenzione = new SqlManutenzione().getManutenzione(daId);
                if (nuovaManutenzione.getTabId() != null)
                    richiamaEdit(true);
            }
            // Cleared so later resumes do not open the same expense again.
            daId = null;
        }
    }

    private void visualizzaFoto(int lupdate) {
        // lupdate is the page shown first and falls back to 0 when out of range; photos come from
        // TabAdapter.fetchImages for nuovaManutenzione's id, or temp when it has none.
        System.out.println("Okokokokoko visualizza foto");
        dialogFoto = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Deletes the current page's photo by its name up to the first dot,
                        // reloads the list and refills images in place, only printing any
                        // exception; with no photo left the viewer closes.
                        try {
                            String name = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                            System.out.println("aabaab1 cancella foto: " + name);
                            TabAdapter.getInstance().cancellaFoto(name);
                            ArrayList<Image> aledImages;
                            if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null)
                                aledImages = TabAdapter.fetchImages(nuovaManutenzione.getTabId(), getContext());
                            else
                                aledImages = TabAdapter.fetchImages("temp", getContext());
                            images.clear();
                            images.addAll(aledImages);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (images.size() > 0) {
                            myViewPagerAdapter.notifyDataSetChanged();
                        } else {
                            dialogFoto.dismiss();
                        }
                    }
                }).build();
        View customView = dialogFoto.getCustomView();
        dialogFoto.show();

        viewPager = (ViewPager) customView.findViewById(R.id.viewpager);
        final ImageView mano = (ImageView) customView.findViewById(R.id.mano);
        LinearLayout bottone = (LinearLayout) customView.findViewById(R.id.barra_scura);
        // The dark bar of the slider layout is hidden in this viewer.
        bottone.setVisibility(View.GONE);

        images = new ArrayList<>(4);
        if (nuovaManutenzione != null && nuovaManutenzione.getTabId() != null)
            images = TabAdapter.fetchImages(nuovaManutenzione.getTabId(), getContext());
        else
            images = TabAdapter.fetchImages("temp", getContext());
        if (images.size() <= lupdate)
            lupdate = 0;
        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), images, null);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setCurrentItem(lupdate);

        displayMetaInfo(lupdate);
        // The hand hint appears only with more than one photo and fades 400 ms after opening,
        // after which it is not shown again.
        if (images.size() > 1 && !vistoMano) {
            mano.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vistoMano = true;
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0).setDuration(300).setListener(null).start();
                }
            }, 400);
        }
    }

    private void chiedePermessi() {
    }

    private void displayMetaInfo(int position) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Reacts only to RINFRESCA_SPESE: it clears tempItems and refreshes through mHandler, so the
     * reload starts on that handler's thread. The type extra must be present, since equals is
     * called on it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO").equals("RINFRESCA_SPESE")) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        tempItems = null;
                        rinfresca();
                    }
                };
                mHandler.post(runnable);
            }
        }
    };

    /**
     * Only page selection matters here; it passes the new position to displayMetaInfo.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
