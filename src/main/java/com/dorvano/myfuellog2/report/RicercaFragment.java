/*
 * Runs a free-text search over vehicles, refuels and maintenance records and lists the hits with
 * the matched text highlighted. A search starts when three or more characters are typed, when the
 * search button is pressed, or when a refuel or expense dialog finishes. ricercaTestuale then
 * queries the database, builds SearchObject items and sends them in a local broadcast. The
 * receiver registered in onCreate replaces the contents of laRicerca, which the RecyclerView
 * adapter shares, and shows or hides the empty-state view. Two lazily filled maps, vehicle names
 * by id and expense names by icon key, feed the query and the row labels.
 */
package com.dorvano.myfuellog2.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.SearchObject;
import com.dorvano.myfuellog2.rifornimenti.DialogRifornimento;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.spese.RicercaRecyclerViewAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RicercaFragment extends Fragment
    implements DialogRifornimento.DialogRifornimentoListener, DialogSpese.DialogSpeseListener {

  private EditText filtraText;
  /**
   * Shared by reference with the adapter created in onViewCreated, so it is cleared and refilled
   * in place and never reassigned. The adapter must be notified after each change.
   */
  private ArrayList<SearchObject> laRicerca = new ArrayList<>();
  private Context context;
  private RecyclerView.Adapter mAdapter;
  /**
   * Matches the characters that have a special meaning in a Java regex, so escapeSpecialRegexChars
   * can make user text literal before it is used for highlighting.
   */
  Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
  /**
   * Expense icon key to display name, filled once by caricaHspese.
   */
  private HashMap<String, String> hSpese;
  /**
   * Vehicle tabId to {marcaVeicolo, nomeVeicolo}, filled once by caricaHveicoli.
   */
  private HashMap<String, String[]> hVeicoli;
  private TextView noData;

  public static RicercaFragment newInstance() {
    return new RicercaFragment();
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Takes the context from the parent container when there is one, falling back to the
    // fragment's own context.
    if (container != null) {
      context = container.getContext();
    } else {
      context = getContext();
    }
    View root = inflater.inflate(R.layout.fragment_ricerca, container, false);
    // Only the app bar's view tree gets the touch handling that hides the keyboard.
    setupUI((AppBarLayout) root.findViewById(R.id.appbar));
    filtraText = root.findViewById(R.id.filtra_text);
    ImageView bCerca = root.findViewById(R.id.bottone_cerca);
    bCerca.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ricercaTestuale(filtraText.getText().toString());
        if (getActivity() != null) {
          TabAdapter.hideSoftKeyboard(getActivity());
        }
      }
    });
    filtraText.addTextChangedListener(textWatcher);
    noData = root.findViewById(R.id.no_data);
    // Starts visible because the list is empty until a search delivers results.
    noData.setVisibility(View.VISIBLE);
    return root;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // The receiver is registered here and removed in onDestroy, so results broadcast by
    // ricercaTestuale reach the list for the fragment's whole life.
    super.onCreate(savedInstanceState);
    // Ricevo dati da ricerca
    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext())
        .registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    RecyclerView mRecyclerView = view.findViewById(R.id.recyclerView);
    // Listener
    mRecyclerView.addOnItemTouchListener(
        new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
          @Override public void onItemClick(View view, int position) {
            if (getActivity() != null) {
              TabAdapter.hideSoftKeyboard(getActivity());
            }
            // Row types are checked separately. A MEZ row hands its type and tabId to the hosting
            // activity, which must be a MainActivity for the cast to succeed.
            if (laRicerca.get(position).getTipo().equals("MEZ")) {
              // Passo tabId
              ((MainActivity) getActivity()).daRicerca(laRicerca.get(position).getTipo(),
                  laRicerca.get(position).getTabId());
            }
            if (laRicerca.get(position).getTipo().equals("MAN")) {
              // A MAN row opens DialogSpese full screen with the record's tabId and mezzoId, shown
              // through the child fragment manager.
              FragmentManager fm = getChildFragmentManager();
              DialogSpese df = DialogSpese.newInstance(laRicerca.get(position).getTabId(),
                  laRicerca.get(position).getMezzoId(), false);
              df.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
              df.show(fm, "fragment_spese");
            }
            if (laRicerca.get(position).getTipo().equals("RIF")) {
              // Trip, parking and note entries get a subtype above zero in ricercaTestuale and do
              // nothing on tap. Only subtype 0 refuels open the refuel dialog.
              if (laRicerca.get(position).getSubTipo() > 0) {
                return;
              }
              FragmentManager fm = getChildFragmentManager();
              DialogRifornimento df =
                  DialogRifornimento.newInstance(laRicerca.get(position).getTabId(), null);
              df.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
              df.show(fm, "fragment_rifornimento");
            }
          }
        }));
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setHasFixedSize(true);
    mAdapter = new RicercaRecyclerViewAdapter(laRicerca);
    mRecyclerView.setAdapter(mAdapter);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
    // Both loaders query only while their map is still null, so after the first resume these calls
    // do no work and the maps are not reloaded.
    caricaHveicoli();
    caricaHspese();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (receiver != null) {
      LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext())
          .unregisterReceiver(receiver);
    }
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
      // Only FATTO_RICERCA messages are handled. Any other TIPO sent on the same action is
      // ignored.
      if (tipo.equals("FATTO_RICERCA")) {
        // A missing "trovati" extra is treated as an empty result and clears the list.
        if (intent.getParcelableArrayListExtra("trovati") != null) {
          ArrayList<SearchObject> principaliTmp =
              intent.getParcelableArrayListExtra("trovati");
          laRicerca.clear();
          laRicerca.addAll(principaliTmp);
          mAdapter.notifyDataSetChanged();
        } else {
          laRicerca.clear();
          mAdapter.notifyDataSetChanged();
        }
        if (laRicerca.size() > 0) {
          noData.setVisibility(View.GONE);
        } else {
          noData.setVisibility(View.VISIBLE);
        }
      }
    }
  };

  // CARICA HASHMAP COM ID VEICOLI RECUPERO NOMI E ICONE PER LOGO VEICOLO
  private void caricaHveicoli() {
    // Runs once per fragment instance; the map keeps the vehicle names loaded the first time.
    if (hVeicoli == null) {
      hVeicoli = new HashMap<>(10);
      String query = "select tabId, marcaVeicolo, nomeVeicolo from tabAuto";
      Cursor cr = DBAdapter.getInstance().getDb().rawQuery(query, null);
      if (cr.moveToFirst()) {
        do {
          // Index 0 holds marcaVeicolo and index 1 nomeVeicolo. ricercaTestuale reads index 0 as
          // the vehicle icon and index 1 as its name.
          String[] nome = {cr.getString(1), cr.getString(2)};
          hVeicoli.put(cr.getString(0), nome);
        } while (cr.moveToNext());
      }
      if (cr != null && !cr.isClosed()) {
        cr.close();
      }
    }
  }

  // CARICA HASHMAP COM ID TYPES SPESA RECUPERO NOMI
  private void caricaHspese() {
    if (hSpese == null) {
      hSpese = new HashMap<>(60);
      // Rows come ordered by name descending, and only the first name seen for each icon is
      // stored. When an icon has several names, the one that sorts last alphabetically wins.
      String query = "select distinct icona, nome from tabTipiSpesa order by nome desc";
      Cursor cr = DBAdapter.getInstance().getDb().rawQuery(query, null);
      if (cr.moveToFirst()) {
        do {
          String cle = cr.getString(0);
          if (cle == null) {
            // Rows of tabTipiSpesa with no icon are deleted while the cursor is still being read.
            // The null key itself is still added to the map below.
            DBAdapter.getInstance().getDb().delete("tabTipiSpesa", "icona is null", null);
          }
          if (!hSpese.containsKey(cle)) {
            String temp = cr.getString(1);
            if (temp == null) {
              System.out.println("A null " + cle);
            }
            // An empty or missing name falls back to DBAdapter's description for that icon key.
            if (temp == null || temp.equals("")) {
              temp = DBAdapter.getInstance().getDescrizioneSpesa(cle);
            }
            hSpese.put(cle, temp);
          }
        } while (cr.moveToNext());
      }
      if (cr != null && !cr.isClosed()) {
        cr.close();
      }
    }
  }

  // RICERCA TESTUALE
  public ArrayList<SearchObject> ricercaTestuale(String testoDaRicerc) {
    // Loaded here as well as in onResume, so the maps are filled before they are read below.
    caricaHveicoli();
    caricaHspese();
    String cuiSpesa = "";
    // Collects, as quoted SQL literals, every expense icon key whose name contains the search
    // text, ignoring case. For example, names matching under keys k1 and k2 give 'k1','k2'.
    for (Map.Entry<String, String> entry : hSpese.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (value != null && value.toLowerCase().contains(testoDaRicerc.toLowerCase())) {
        if (cuiSpesa.equals("")) {
          cuiSpesa = "'" + key + "'";
        } else {
          cuiSpesa += ",'" + key + "'";
        }
      }
    }
    if (cuiSpesa.equals("")) {
      cuiSpesa = "";
    } else {
      // The extra clause is appended to the last WHERE only, so it widens just the maintenance
      // branch of the union. A record also matches when its icon's expense name contains the text;
      // with keys k1 and k2 the query ends in like ? or icona in ('k1','k2'). With no matching
      // names nothing is appended.
      cuiSpesa = " or icona in (" + cuiSpesa + ")";
    }
    ArrayList<SearchObject> principaliTmp = new ArrayList<>(10);
    // Each branch of the union returns the same eight columns: type tag, tabId, mezzoId, date,
    // title, icon or refuel type, the text to highlight, and the viaggio field for refuels of type
    // 101. Maintenance rows use prossimoData as the date when dataSpesa is 0.
    String query =
        "select 'MEZ', tabId, '', created_at, nomeVeicolo, marcaVeicolo, (nomeVeicolo || ' ' || noteVeicolo || ' ' || targaVeicolo), '' from tabAuto "
            + "where (marcaVeicolo  || ' ' || nomeVeicolo || ' ' || noteVeicolo || ' ' || targaVeicolo) like ? "
            + "union all select 'RIF', tabId, mezzoId, dataRif, ifNull(marca, ''), tipoRif, "
            + "(note || ' ' || marca || ' ' || case (indirizzo_station) when '' then indirizzo else indirizzo_station end || ' ' || case (tipoRif) when '101' then viaggio else '' end), case (tipoRif) when '101' then  viaggio else '' end from tabRif "
            +
            "where (note || ' ' || marca || ' ' || case (indirizzo_station) when '' then indirizzo else indirizzo_station end || ' ' || ifNull(viaggio, '')) like ? "
            + "union all select 'MAN', tabId, mezzoId, case (dataSpesa) when 0 then prossimoData else dataSpesa end, ifNull(intervento, ''), icona, (ifNull(intervento, '') || ' ' || note || ' ' || ifNull(officina, '')), '' from tabManutenzione "
            +
            "where (icona || ' ' || ifNull(intervento, '') || ' ' || note || ' ' || ifNull(officina, '')) like ?" + cuiSpesa;
    // The three placeholders each receive the same %text% pattern, one per union branch. SQLite's
    // LIKE ignores case for ASCII letters.
    Cursor cr = DBAdapter.getInstance()
        .getDb()
        .rawQuery(query, new String[] { "%" + testoDaRicerc + "%", "%" + testoDaRicerc + "%",
            "%" + testoDaRicerc + "%" });
    if (cr.moveToFirst()) {
      do {
        SearchObject tmp = new SearchObject();
        tmp.setTipo(cr.getString(0));
        tmp.setTabId(cr.getString(1));
        tmp.setMezzoId(cr.getString(2));
        tmp.setDataEle(cr.getLong(3));
        tmp.setTitolo(cr.getString(4));
        // Subtype 0 marks a row that opens a dialog on tap. Trip, parking and note entries set a
        // higher value below.
        tmp.setSubTipo(0);
        // Icona rifornimento se raw
        if (tmp.getTipo().equals("RIF")) {
          // For refuel rows column 5 is tipoRif. Values below 3 get the pump icon, and 101 takes
          // its title from the viaggio column. 102, 103, 201 and 502 take a localized title, and
          // any other value falls back to the pump icon.
          if (cr.getInt(5) < 3) {
            tmp.setIcona("gas_station.png");
          } else if (cr.getInt(5) == 101) {
            tmp.setIcona("bandiera_verde.png");
            tmp.setTitolo(cr.getString(7));
            tmp.setSubTipo(1);
          } else if (cr.getInt(5) == 102) {
            tmp.setIcona("bandiera_blu.png");
            tmp.setTitolo(getString(R.string.trip_stop));
            tmp.setSubTipo(1);
          } else if (cr.getInt(5) == 103) {
            tmp.setIcona("bandiera_rossa.png");
            tmp.setTitolo(getString(R.string.trip_end));
            tmp.setSubTipo(1);
          } else if (cr.getInt(5) == 201) {
            tmp.setIcona("free_parking.png");
            tmp.setTitolo(getString(R.string.parked));
            tmp.setSubTipo(2);
          } else if (cr.getInt(5) == 502) {
            tmp.setIcona("note.png");
            tmp.setTitolo(getString(R.string.note));
            tmp.setSubTipo(3);
          } else {
            tmp.setIcona("gas_station.png");
          }
        } else {
          // For vehicle rows column 5 is marcaVeicolo, and for maintenance rows it is the expense
          // icon key.
          tmp.setIcona(cr.getString(5));
        }
        // Recupero nome spesa
        if (tmp.getTipo().equals("MAN") && hSpese.containsKey(tmp.getIcona()) &&
            hSpese.get(tmp.getIcona()).equals("")) {
          tmp.setTitolo(hSpese.get(tmp.getIcona()));
        }
        String cheText = cr.getString(6);
        System.out.println("testo prima " + testoDaRicerc);
        // The search text is escaped so characters such as . or + match literally; "a.b" becomes
        // "a\.b". The (?i) prefix makes the match ignore case.
        String testoEscaped = escapeSpecialRegexChars(testoDaRicerc);
        System.out.println("testo dopo " + testoEscaped);
        String oreRegex = "(?i)" + testoEscaped;
        String numColor = "red";
        if (MyApplication.getInstance().getNumeroTema() == 1) {
          numColor = "aqua";
        }
        // $0 reinserts each match as found. Searching "ab" in "Abc" yields <b><font
        // color="red">Ab</font></b>c, and the color is aqua when the theme number is 1.
        String cosaCercata = "<b>" + "<font color=\"" + numColor + "\">" + "$0" + "</font>" + "</b>";
        // Exceptions from replaceAll are printed, and the text without highlighting is kept.
        try {
          cheText = cheText.replaceAll(oreRegex, cosaCercata);
        } catch (Exception e) {
          e.printStackTrace();
        }
        tmp.setCheTesto(cheText);
        // recupero icona veicolo
        String icona_mezzo = "";
        String nome_mezzo = "";
        // A vehicle row describes its own vehicle. Other rows look up the vehicle in hVeicoli by
        // mezzoId, and the name and icon stay empty when the id is not in the map.
        if (tmp.getTipo().equals("MEZ")) {
          nome_mezzo = tmp.getTitolo();
          icona_mezzo = tmp.getIcona();
        } else {
          if (hVeicoli.containsKey(tmp.getMezzoId())) {
            icona_mezzo = hVeicoli.get(tmp.getMezzoId())[0];
            nome_mezzo = hVeicoli.get(tmp.getMezzoId())[1];
          }
        }
        // Maintenance rows end up titled with DBAdapter's description for their icon key,
        // replacing any title set earlier.
        if (tmp.getTipo().equals("MAN")) {
          tmp.setTitolo(DBAdapter.getInstance().getDescrizioneSpesa(tmp.getIcona()));
        }
        tmp.setIconaVeicolo(icona_mezzo);
        tmp.setNomeVeicolo(nome_mezzo);
        principaliTmp.add(tmp);
      } while (cr.moveToNext());
    }
    if (cr != null && !cr.isClosed()) {
      cr.close();
    }
    // Invia i risultati tramite broadcast locale
    Intent intent = new Intent();
    intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
    intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "FATTO_RICERCA");
    intent.putParcelableArrayListExtra("trovati", principaliTmp);
    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
    return principaliTmp;
  }

  private final TextWatcher textWatcher = new TextWatcher() {
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
      // Searches start at three characters, and shorter text clears the list. For example, "ab"
      // empties the list and "abc" runs the query.
      if (s.length() > 2) {
        ricercaTestuale(filtraText.getText().toString());
      } else {
        laRicerca.clear();
        mAdapter.notifyDataSetChanged();
        noData.setVisibility(View.VISIBLE);
      }
    }
  };

  // Nascondo tastiera al tocco di una view che non e' un EditText
  public void setupUI(View view) {
    // Walks the view tree recursively. Each view that is not an EditText gets a touch listener
    // that hides the keyboard and returns false, so the touch still reaches the view's own
    // handling. Nothing happens while the fragment has no activity.
    if (getActivity() != null) {
      if (!(view instanceof EditText)) {
        view.setOnTouchListener(new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
            TabAdapter.hideSoftKeyboard(getActivity());
            return false;
          }
        });
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          View innerView = ((ViewGroup) view).getChildAt(i);
          setupUI(innerView);
        }
      }
    }
  }

  String escapeSpecialRegexChars(String str) {
    // Prefixes each special character with a backslash. $0 is the whole match, and the four
    // backslashes in the Java literal produce one literal backslash in the replacement.
    return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
  }

  @Override public void onFinishRifornimentoDialog(String tabId, int operazione) {
    // Re-runs the current search after a refuel dialog finishes, using the same three-character
    // threshold as the text watcher.
    if (filtraText != null && filtraText.getText().toString().length() > 2) {
      ricercaTestuale(filtraText.getText().toString());
    }
  }

  @Override public void onFinishSpeseDialog(String tabId, int operazione) {
    // Re-runs the current search after an expense dialog finishes, under the same three-character
    // rule.
    if (filtraText != null && filtraText.getText().toString().length() > 2) {
      ricercaTestuale(filtraText.getText().toString());
    }
  }

}
