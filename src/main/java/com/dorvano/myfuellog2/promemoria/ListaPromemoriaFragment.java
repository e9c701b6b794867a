/*
 * Lists the reminders of the vehicle stored under the "veicoloAttivo" preference in a RecyclerView
 * and edits each reminder in a modal dialog. The list is loaded in onViewCreated and reloaded in
 * place whenever a local broadcast with TIPO "RINFRESCA_PROMEMORIA" arrives; the save, delete and
 * "save and expense" actions send that broadcast themselves. Tapping a row or the FAB sets the
 * shared nuovaManutenzione field and calls richiamaEdit, which builds the dialog, fills its fields
 * and wires its buttons; registralo validates the fields, writes the repeat rules as JSON into the
 * record's varie text and stores it. The date picker, the expense-type grid and onActivityResult
 * write into the same shared fields, so they only make sense while the edit dialog is open. For a
 * vehicle whose distance unit is 2, distances are stored as whole minutes and shown as decimal
 * hours.
 */
package com.dorvano.myfuellog2.promemoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.spese.CustomGridSpeseViewAdapter;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.dorvano.myfuellog2.util.TipoSpesaAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ListaPromemoriaFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	public static final int                 SCEGLI_SPESA  = 1;

	/**
	 * Set when the user picks an expense type, and by the back-key handler when the notes or the
	 * field snapshot differ; that handler uses it to decide whether to ask before closing.
	 */
	private        boolean                modificato;
	/**
	 * Snapshot from statoCampi, taken in richiamaEdit after every field has been filled, so
	 * prefilled values do not count as changes.
	 */
	private        String                 statoIniziale;
	private        Context                context;
	/**
	 * Static, so a new message from any instance cancels the one still on screen instead of
	 * queuing behind it.
	 */
	private static Toast                  toast;
	private        TipoSpesaAdapter       adapterTipo;
	private        TextInputLayout        layoutEdOdo;
	private        TextInputLayout        layoutEdDistanza;
	private        TextInputLayout        layoutEdGiorni;
	private        TextInputLayout        layoutEdMesi;
	private        TextInputLayout        layoutEdAnni;
	private        TextInputLayout        layoutEdTipoSpesa;
	private        AutoCompleteTextView   edTipoSpesa;
	private        AppCompatEditText      edData;
	private        AppCompatEditText      edOdo;
	private        AppCompatEditText      edNote;
	private        AppCompatEditText      edGiorni;
	private        AppCompatEditText      edMesi;
	private        AppCompatEditText      edAnni;
	private        AppCompatEditText      edChilometri;
	private        SwitchCompat           inizioPeriodo;
	private        SwitchCompat           finePeriodo;
	private        LinearLayout           parteNotifica;

	private       MainActivity        mainActivity;
	private       MaterialDialog      dialogEdit;
	private       ImageView           iconaScegli;
	/**
	 * Icon key of the chosen expense type. It is "" for a new reminder and null after the user
	 * types in the type field. Keys starting with "ICO-" mark free-text reminders whose typed text
	 * is stored as the intervention; other keys are expense types whose repeat defaults come from
	 * SqlTipoSpesa.
	 */
	private       String              iconaScelta;
	private       CustomGridSpeseViewAdapter customGridAdapter;
	private       GridView            gridView;

	private FloatingActionButton mFab;

	/**
	 * The record being edited. It is shared by the dialog buttons, the date picker callback and
	 * onActivityResult, and is replaced each time richiamaEdit is opened.
	 */
	private DbManutenzione   nuovaManutenzione;
	/**
	 * Taken from the "cheId" argument. If it matches a loaded reminder, that reminder's editor
	 * opens once in onViewCreated and the field is cleared, so it does not open again.
	 */
	private String           daId;
	private String           udid;
	private RecyclerView mRecyclerView;

	/**
	 * The adapter is built on this exact list object, so refreshes must clear and refill it rather
	 * than assign a new list; only prendiPromemoria replaces it, and it runs before the adapter
	 * exists.
	 */
	private List<DbManutenzione> mContentItems = new ArrayList<>(); // mContentItems e' l'elenco dei promemoria
	/**
	 * Scratch list for a fresh database read; it is copied into mContentItems and then cleared.
	 */
	private List<DbManutenzione> tempItems = new ArrayList<>();
	private RecyclerView.Adapter mAdapter;
	private DbMezzo              dbMezzo;

	private DateFormat df, dfBreve;

	/**
	 * Cancels any toast still showing so that only the latest message stays visible; duracolor is
	 * passed straight through as the Toast duration.
	 */
	private void faiToast(String s, int duracolor) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(mainActivity.getApplicationContext(), s, duracolor);
		toast.show();
	}

	/**
	 * Joins the dialog's field texts and switch states with "|" so that one string comparison can
	 * detect edits. For example, an empty date, odometer 12000, one year and repeat distance 5000
	 * give "|12000|||1|5000|false|false". The notes are compared separately in the back-key
	 * handler.
	 */
	private String statoCampi() {
		return edData.getText() + "|" + edOdo.getText() + "|" + edGiorni.getText() + "|" + edMesi.getText() + "|"
				+ edAnni.getText() + "|" + edChilometri.getText() + "|" + inizioPeriodo.isChecked() + "|" + finePeriodo.isChecked();
	}

	/*
	********************************************************************************
	*
	* 						ClickListener
	*
	********************************************************************************
	 */
	public void onPromemoriaClicked(View view, DbManutenzione dbManutenzione) {
		// Reads the record again from the database by its tab id instead of editing the list's
		// object, then opens the dialog in edit mode.
		nuovaManutenzione = new SqlManutenzione().getManutenzione(dbManutenzione.getTabId());
		richiamaEdit(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The FAB starts an empty record and opens the dialog in "new" mode, which hides the
		// delete and "save and expense" buttons.
		mFab = (FloatingActionButton) view.findViewById(R.id.fab);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nuovaManutenzione = new DbManutenzione();
				richiamaEdit(true);
			}
		});

		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		// Row taps index into mContentItems, so that list must stay in the same order as the
		// adapter's data.
		mRecyclerView.addOnItemTouchListener(
			new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
				@Override  public void onItemClick(View view, int position) {
					onPromemoriaClicked(view, mContentItems.get(position));
				}
			})
		);

		// Must run before the adapter is created, because it replaces mContentItems with a new
		// list that the adapter below then holds.
		prendiPromemoria();

		RecyclerView.LayoutManager mLayoutManager;
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setHasFixedSize(true);

		mAdapter = new PromemoriaRecyclerViewAdapter(mContentItems);
		mRecyclerView.setAdapter(mAdapter);

		// Cerca il record indicato da daId
		if (daId != null) {
			// Opens the requested reminder only if it belongs to the active vehicle's list; when
			// no item matches, daId stays set and nothing opens.
			for (DbManutenzione manutenzione : mContentItems) {  // now, iterate over the list of items
				if (manutenzione.getTabId().equals(daId)) {
					daId = null;
					nuovaManutenzione = new SqlManutenzione().getManutenzione(manutenzione.getTabId());
					richiamaEdit(false);
					break;
				}
			}
		}

		// The listener removes itself first, so it runs on the first draw only; it then gives the
		// list a minimum height of 2000 pixels.
		ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
				mRecyclerView.setMinimumHeight(2000);
				return true;
			}
		});

		// The activity window is not resized for the keyboard; the edit dialog sets resize mode on
		// its own window at the end of richiamaEdit.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Kept for preference reads and for building dialogs. onAttach runs before onViewCreated,
		// so prendiPromemoria can use it there.
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainActivity = (MainActivity) getActivity();
		View root = inflater.inflate(com.dorvano.myfuellog2.R.layout.fragment_lista_promemoria, container, false);
		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		dfBreve = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		// Assumes the fragment was created with arguments; a missing "cheId" key just leaves daId
		// null.
		daId = getArguments().getString("cheId");

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity  = (MainActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on DBAdapter's context for the LOCALE action; onDestroy unregisters the same
		// receiver on the same context, so the pair stays balanced.
		LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "RINFRESCA_PROMEMORIA" type triggers work and other types are ignored. The
			// TIPO extra must be present, since equals is called on it.
			String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

			if (tipo.equals("RINFRESCA_PROMEMORIA")) {
				rinfrescaPromemoria();
			}
		}
	};

	/**
	 * Re-reads the active vehicle and its reminders, then clears and refills mContentItems in
	 * place so the existing adapter sees the new rows. It then tells MainActivity whether the list
	 * is empty (noData) or not (siData), but only while the fragment is attached.
	 */
	public void rinfrescaPromemoria() {
		udid = "";
		udid = PreferenceManager.getDefaultSharedPreferences(context).getString("veicoloAttivo", "");
		dbMezzo    = new SqlMezzo().getMezzo(udid);

		ArrayList<DbManutenzione> listaPompate = new SqlManutenzione().getAllPromemoria(udid);
		mContentItems.clear();
		mContentItems.addAll(listaPompate);

		mAdapter.notifyDataSetChanged();

		if(getActivity()!=null) {
			if (mContentItems.size() < 1) ((MainActivity) getActivity()).noData();
			else ((MainActivity) getActivity()).siData();
		}

	}

	/**
	 * First load: it reads the same data as rinfrescaPromemoria but assigns a new list instead of
	 * refilling one, which is only valid before the adapter is built.
	 */
	private void prendiPromemoria() {
		udid = "";
		udid = PreferenceManager.getDefaultSharedPreferences(context).getString("veicoloAttivo", "");
		dbMezzo    = new SqlMezzo().getMezzo(udid);

		mContentItems = new SqlManutenzione().getAllPromemoria(udid);
		
		if(getActivity()!=null) {
			if (mContentItems.size() < 1) ((MainActivity) getActivity()).noData();
			else ((MainActivity) getActivity()).siData();
		}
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

	@Override
	public void onDestroy() {
		// Unregisters the broadcast receiver here, matching the registration in onCreate rather
		// than any view callback.
		if (mRecyclerView != null) mRecyclerView.clearOnScrollListeners();
		if (receiver != null)
			LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		System.out.println("ListaPromemoriaFragent Cliccato");

	}

	/**
	 * Builds the edit dialog for nuovaManutenzione, where nuova selects create or edit mode. Each
	 * call replaces every dialog field reference, so the listeners and registralo always act on
	 * the dialog that is open. It fills the fields from the record's varie JSON or from the
	 * expense type's defaults, takes the change snapshot last and then shows the dialog.
	 */
	public void richiamaEdit(final boolean nuova) {
		modificato = false;
		final SqlTipoSpesa      sqlTipoSpesa = new SqlTipoSpesa();
		final ArrayList<DbTipoSpesa> elencoTipoSpese = sqlTipoSpesa.getAllTipoSpesa(udid, true, 2, true);


		// autoDismiss(false) means the dialog closes only through an explicit dismiss call.
		// Because it is not cancelable, the back key reaches the key listener below instead of
		// closing it.
		dialogEdit = new MaterialDialog.Builder(mainActivity)
				.customView(R.layout.alert_edit_promemoria, false)
				.autoDismiss(false)
				.build();
		dialogEdit.setCancelable(false);
		dialogEdit.setCanceledOnTouchOutside(false);
		dialogEdit.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Reacts on key release only. With no edits the dialog closes and the key is
				// passed on. Otherwise a prompt offers save, which calls registralo and so closes
				// only if validation passes, discard, which dismisses the editor, and a negative
				// button with no callback.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (!edNote.getText().toString().equals(nuovaManutenzione.getNote())) modificato= true;
					if (!statoCampi().equals(statoIniziale)) modificato = true;

					if(!modificato) {
						dialogEdit.dismiss();
						return false;
					}
					new MaterialDialog.Builder(context)
									   .content(context.getResources().getString(R.string.abandon_the_changes))
									   .positiveText(R.string.save_changes)
									   .neutralText(R.string.abandon_changes)
									   .negativeText(android.R.string.no)
									   .onPositive(new MaterialDialog.SingleButtonCallback() {
										   @Override
										   public void onClick(MaterialDialog dialog, DialogAction which) {
											   registralo(nuova);
										   }
									   })
									   .onNeutral(new MaterialDialog.SingleButtonCallback() {
										   @Override
										   public void onClick(MaterialDialog dialog, DialogAction which) {
											   dialogEdit.dismiss();
										   }
									   })
									   .show();
					// Consuming the key keeps the editor open while the prompt is shown.
					return true;
				} else {
					return false;
				}
			}
		});

		View v = dialogEdit.getCustomView();

		layoutEdOdo       = (TextInputLayout) v.findViewById(R.id.layout_edOdo);
		layoutEdDistanza  = (TextInputLayout) v.findViewById(R.id.input_layout_km);
		layoutEdGiorni = (TextInputLayout) v.findViewById(R.id.input_layout_giorni);
		layoutEdMesi = (TextInputLayout) v.findViewById(R.id.input_layout_mesi);
		layoutEdAnni = (TextInputLayout) v.findViewById(R.id.input_layout_anni);
		iconaScegli       = (ImageView) v.findViewById(R.id.icona_scegli);
		edTipoSpesa       = (AutoCompleteTextView) v.findViewById(R.id.edTipoSpesa);
		layoutEdTipoSpesa = (TextInputLayout) v.findViewById(R.id.layout_edTipoSpesa);
		edData            = (AppCompatEditText) v.findViewById(R.id.edData);
		edOdo             = (AppCompatEditText) v.findViewById(R.id.edOdo);
		edNote            = (AppCompatEditText) v.findViewById(R.id.edNote);
		edGiorni = (AppCompatEditText) v.findViewById(R.id.giorni);
		edMesi = (AppCompatEditText) v.findViewById(R.id.mesi);
		edAnni = (AppCompatEditText) v.findViewById(R.id.anni);
		edChilometri      = (AppCompatEditText) v.findViewById(R.id.dettagli3);
		inizioPeriodo = (SwitchCompat) v.findViewById(R.id.switch_inizio_periodo);
		finePeriodo = (SwitchCompat) v.findViewById(R.id.switch_fine_periodo);
		parteNotifica = (LinearLayout) v.findViewById(R.id.parte_notifica);

		// Distance unit 2 means engine time: both distance fields get an hours hint and accept
		// decimals. Other units take their hint text from TabAdapter and keep the layout's own
		// input type.
		if (dbMezzo.getUnitaDistanza()==2) {
			layoutEdOdo.setHint(context.getString(R.string.time_hours));
			layoutEdDistanza.setHint(context.getString(R.string.time_hours));
			edOdo.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
			edChilometri.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		} else {
			layoutEdOdo .setHint(TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));
			layoutEdDistanza.setHint(TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));
		}

		IconicsImageView buttonDelOK    = (IconicsImageView) v.findViewById(R.id.del_ok);
		IconicsImageView buttonAddOK    = (IconicsImageView) v.findViewById(R.id.add_ok);
		IconicsImageView buttonAccept   = (IconicsImageView) v.findViewById(R.id.bottone_accept);
		IconicsImageView buttonRipetiOK = (IconicsImageView) v.findViewById(R.id.ripeti_ok);

		// Shows or hides the repeat and notification section each time the button is pressed.
		buttonRipetiOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(parteNotifica.getVisibility() == View.VISIBLE) parteNotifica.setVisibility(View.GONE);
				else  parteNotifica.setVisibility(View.VISIBLE);
			}
		});

		// Assegnazione visibilita ai bottoni
		if (nuova) {
			buttonDelOK.setVisibility(View.GONE);
			buttonAddOK.setVisibility(View.GONE);
		} else {
			buttonDelOK.setVisibility(View.VISIBLE);
			buttonAddOK.setVisibility(View.VISIBLE);
		}


		// Salva e spesa
		buttonAddOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Crea nuovo promemoria
				if (nuovaManutenzione.getVarie() != null && !nuovaManutenzione.getVarie().equals("")) {
					JSONObject json = new JSONObject();
					int giorni   = 0;
					int mesi  = 0;
					int anni   = 0;
					int distanza= 0;
					int inizioFine = 0;
					try {
						String s = nuovaManutenzione.getVarie();
						// Text that does not parse as JSON leaves an empty object, so every
						// interval stays 0 and no next occurrence is created.
						json = new JSONObject(s);
					} catch (Exception e) {
						// Nothing
					}

					if (json.has("ripeti_giorni")) {
						try {
							giorni = json.getInt("ripeti_giorni");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("ripeti_mesi")) {
						try {
							mesi = json.getInt("ripeti_mesi");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("ripeti_anni")) {
						try {
							anni = json.getInt("ripeti_anni");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("ripeti_distanza")) {
						try {
							distanza = json.getInt("ripeti_distanza");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("ripeti_inizio_fine_mese")) {
						try {
							inizioFine = json.getInt("ripeti_inizio_fine_mese");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The start or end of month flag is kept only for month or year intervals
					// without days, the same rule registralo uses when it saves.
					if(giorni>0) inizioFine = 0;
					else {
						if(mesi==0 && anni==0)  {
							inizioFine = 0;
						}
					}

					if(giorni>0 || mesi>0 || anni>0 || distanza>0) {
						// The next due date counts from now, not from the old due date. Example:
						// on 10 January with mesi=1 and flag 20, the date becomes 10 February and
						// then the last day of February. With flag 10 it moves to the first day of
						// the month at the current time of day, and one month later if that falls
						// before now.
						Calendar dataDaRegistrare = Calendar.getInstance();

						DbManutenzione NuovaManutenzione = new DbManutenzione();

						if (giorni > 0 || mesi > 0 || anni > 0) {
							dataDaRegistrare.add(Calendar.DATE, giorni);
							dataDaRegistrare.add(Calendar.MONTH, mesi);
							dataDaRegistrare.add(Calendar.YEAR, anni);

							if (inizioFine == 10) {
								dataDaRegistrare.set(Calendar.DATE, dataDaRegistrare.getActualMinimum(Calendar.DAY_OF_MONTH));
								if (dataDaRegistrare.getTimeInMillis() < System.currentTimeMillis()) dataDaRegistrare.add(Calendar.MONTH, 1);
							} else if (inizioFine == 20) {
								dataDaRegistrare.set(Calendar.DATE, dataDaRegistrare.getActualMaximum(Calendar.DAY_OF_MONTH));
							}
							NuovaManutenzione.setProssimoData(dataDaRegistrare.getTimeInMillis());
						}

						// A kilometre target is carried forward only when the current record has
						// one. For example, 15000 plus a 10000 interval gives 25000; a reminder
						// due by date only gets no kilometre target.
						if (distanza > 0 && nuovaManutenzione.getProssimoKM()>0) {
							NuovaManutenzione.setProssimoKM(nuovaManutenzione.getProssimoKM() + distanza);
						}

						// The new occurrence is pending (10) and copies the icon, intervention,
						// workshop and vehicle. Its varie keeps the same repeat rules but drops
						// "non_notificare_prima_di", so that delay does not carry over.
						NuovaManutenzione.setToDo(10);
						NuovaManutenzione.setIcona(nuovaManutenzione.getIcona());
						NuovaManutenzione.setIntervento(nuovaManutenzione.getIntervento());
						NuovaManutenzione.setOfficina(nuovaManutenzione.getOfficina());

						NuovaManutenzione.setMezzoId(nuovaManutenzione.getMezzoId());

						json.remove("non_notificare_prima_di");
						NuovaManutenzione.setVarie(json.toString());

						new SqlManutenzione(true).registraManutenzione(NuovaManutenzione, false);
					}
				}
				// Keys without the "ICO-" prefix are expense types, so the full-screen expense
				// dialog opens for this record and vehicle. Free-text reminders have no expense to
				// record, so the pending record is deleted instead.
				if (!nuovaManutenzione.getIcona().startsWith("ICO-")) {
					final FragmentManager fragManager = getChildFragmentManager();
					DialogSpese frag = DialogSpese.newInstance(nuovaManutenzione.getTabId(), udid, true);
					frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
					frag.show(fragManager, "fragment_spese");
				} else {
					if (nuovaManutenzione.getToDo() == 10) new SqlManutenzione(true).deleteManutenzione(nuovaManutenzione.getTabId(), 0);
				}

				// Aggiornamento elenco promemoria
				Intent intent = new Intent();
				intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
				intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
				LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

				dialogEdit.dismiss();
			}
		});

		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabAdapter.getInstance().attendi1secondo(v);
				registralo(nuova);
			}
		});

		buttonDelOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabAdapter.getInstance().attendi1secondo(v);

				// The confirmation title uses the expense type's description and falls back to the
				// typed intervention when the lookup returns nothing.
				String descrizioneSpesaCapitale = DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona());
				if(descrizioneSpesaCapitale==null || descrizioneSpesaCapitale.equals("")) descrizioneSpesaCapitale = nuovaManutenzione.getIntervento();

				new MaterialDialog.Builder(context)
						.title(String.format(Locale.getDefault(), "%s %s", context.getResources().getString(R.string.remove), descrizioneSpesaCapitale))
						.positiveText(R.string.remove)
						.negativeText(android.R.string.no)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										SqlManutenzione toDelete = new SqlManutenzione(true);
										// Se ancora da fare
										if (nuovaManutenzione.getToDo() == 10) toDelete.deleteManutenzione(nuovaManutenzione.getTabId(), 10);
										else {
											// Se promemoria periodico
											nuovaManutenzione.setToDo(-1);
											nuovaManutenzione.setProssimoData(null);
											nuovaManutenzione.setProssimoKM(0);
											toDelete.registraManutenzione(nuovaManutenzione, false);
										}

										// Aggiornamento elenco promemoria
										Intent intent = new Intent();
										intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
										intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
										LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

										// Attualizzazione elenco promemoria
										tempItems = toDelete.getAllPromemoria(udid);

										mContentItems.clear();
										mContentItems.addAll(tempItems);
										mAdapter.notifyDataSetChanged();
										tempItems.clear();
										dialog.dismiss();
										dialogEdit.dismiss();
									}
								}
						)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								dialog.dismiss();
							}
						})
						.show();

			}
		});

		// The fields are filled before the text watcher is attached further down, so setting the
		// description here does not clear iconaScelta. The icon comes from the bitmap first, then
		// the iconics glyph, then the resource id. For glyph icons, a stored intervention that is
		// not empty and not the text "null" replaces the description.
		if (!nuova) {
			IconaSpesa iconaSpesa1;
			iconaSpesa1 = DBAdapter.getInstance().getIconaSpesa(nuovaManutenzione.getIcona());
			edTipoSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona()));
			iconaScelta = nuovaManutenzione.getIcona();
			if (iconaSpesa1.getBitmap() != null) {
				dialogEdit.setIcon(new BitmapDrawable(getResources(), iconaSpesa1.getBitmap()));
				iconaScegli.setImageDrawable(new BitmapDrawable(getResources(), iconaSpesa1.getBitmap()));
			} else if (iconaSpesa1.getIcon() != null) {
				dialogEdit.setIcon(new IconicsDrawable(context).icon(iconaSpesa1.getIcon()).color(iconaSpesa1.getColor()).sizeDp(48));
				iconaScegli.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa1.getIcon()).color(iconaSpesa1.getColor()).sizeDp(48));
				if (nuovaManutenzione.getIntervento() != null && !nuovaManutenzione.getIntervento().equals("") && !nuovaManutenzione.getIntervento().equals("null")) {
					edTipoSpesa.setText(nuovaManutenzione.getIntervento());

				}
			} else {
				dialogEdit.setIcon(iconaSpesa1.getResId());
				iconaScegli.setImageResource(iconaSpesa1.getResId());
			}

			// Copies the stored repeat rules into the fields, leaving a field empty when its value
			// is 0 or missing, and opens the repeat section if any interval is set.
			if (nuovaManutenzione.getVarie() != null && !nuovaManutenzione.getVarie().equals("")) {
				JSONObject json = new JSONObject();
				int        giorni   = 0;
				int        mesi  = 0;
				int        anni   = 0;
				int        distanza= 0;
				try {
					String s = nuovaManutenzione.getVarie();
					json = new JSONObject(s);
				} catch (Exception e) {
					// Nothing
				}

				if (json.has("ripeti_giorni")) {
					try {
						giorni = json.getInt("ripeti_giorni");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (json.has("ripeti_mesi")) {
					try {
						mesi = json.getInt("ripeti_mesi");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (json.has("ripeti_anni")) {
					try {
						anni = json.getInt("ripeti_anni");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (json.has("ripeti_distanza")) {
					try {
						distanza = json.getInt("ripeti_distanza");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (json.has("ripeti_inizio_fine_mese")) {
					try {
						// Flag 10 checks the start-of-period switch and 20 the end-of-period
						// switch; any other value leaves both off.
						if (json.getInt("ripeti_inizio_fine_mese") == 10) {
							inizioPeriodo.setChecked(true);
						}
						if (json.getInt("ripeti_inizio_fine_mese") == 20) {
							finePeriodo.setChecked(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				boolean esisteNotifica = false;

				if (giorni > 0) {
					edGiorni.setText(String.format(Locale.US, "%d", giorni));
					esisteNotifica = true;
				}
				if (mesi > 0) {
					edMesi.setText(String.format(Locale.US, "%d", mesi));
					esisteNotifica = true;
				}
				if (anni > 0) {
					edAnni.setText(String.format(Locale.US, "%d", anni));
					esisteNotifica = true;
				}
				if (distanza > 0) {
					// Stored minutes are shown in decimal hours. For example, 90 shows as "1.50",
					// which is saved back as 90.
					if (dbMezzo.getUnitaDistanza()==2) edChilometri.setText(String.format(Locale.US, "%.2f", distanza/60.0));
					else edChilometri.setText(String.format(Locale.US, "%d", distanza));
					esisteNotifica = true;
				}

				if(esisteNotifica) {
					parteNotifica.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Without stored rules, a linked expense type supplies default intervals for this
				// vehicle; free-text reminders get none.
				if(iconaScelta!=null && !iconaScelta.startsWith("ICO-")) {
					DbTipoSpesa dbTipoSpesa = sqlTipoSpesa.getTipoSpesa(dbMezzo.getTabId(), iconaScelta);
					boolean esisteNotifica = false;
					if (dbTipoSpesa.getGiorni() > 0) {
						edGiorni.setText(String.format(Locale.US, "%d", dbTipoSpesa.getGiorni()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getMesi() > 0) {
						edMesi.setText(String.format(Locale.US, "%d", dbTipoSpesa.getMesi()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getAnni() > 0) {
						edAnni.setText(String.format(Locale.US, "%d", dbTipoSpesa.getAnni()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getOdo() > 0) {
						if (dbMezzo.getUnitaDistanza()==2) edChilometri.setText(String.format(Locale.US, "%.2f", dbTipoSpesa.getOdo()/60.0));
						else edChilometri.setText(String.format(Locale.US, "%d", dbTipoSpesa.getOdo()));
						esisteNotifica = true;
					}

					// The switches are set only for month or year intervals without days, matching
					// the rule registralo applies when saving.
					if (dbTipoSpesa.getGiorni() == 0 && (dbTipoSpesa.getAnni()>0 || dbTipoSpesa.getMesi()>0)) {
						if (dbTipoSpesa.getAnteriorePosteriore() == 10) {
							inizioPeriodo.setChecked(true);
						}
						if (dbTipoSpesa.getAnteriorePosteriore() == 20) {
							finePeriodo.setChecked(true);
						}
					}

					if(esisteNotifica) {
						parteNotifica.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		edTipoSpesa.setSelectAllOnFocus(false);
		// Suggestions come from the same expense-type list loaded at the start of this method.
		adapterTipo = new TipoSpesaAdapter(getActivity(), elencoTipoSpese);
		edTipoSpesa.setAdapter(adapterTipo);
		edTipoSpesa.setThreshold(0);

		// Picking a suggestion sets iconaScelta again after the completion text has been written,
		// overriding the text watcher's reset, and then fills the type's default intervals.
		edTipoSpesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				modificato      = true;
				DbTipoSpesa tipoSpesa = (DbTipoSpesa) l.getItemAtPosition(position);

				iconaScelta = tipoSpesa.getIcona();
				IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(tipoSpesa.getIcona());
				if (iconaSpesa.getBitmap() != null) {
					iconaScegli.setImageDrawable(new BitmapDrawable(getResources(), iconaSpesa.getBitmap()));
				} else if (iconaSpesa.getIcon() != null) {
					iconaScegli.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
				} else {
					iconaScegli.setImageResource(iconaSpesa.getResId());
				}

				if(iconaScelta!=null && !iconaScelta.startsWith("ICO-")) {
					DbTipoSpesa dbTipoSpesa = sqlTipoSpesa.getTipoSpesa(dbMezzo.getTabId(), iconaScelta);
					boolean esisteNotifica = false;
					if (dbTipoSpesa.getGiorni() > 0) {
						edGiorni.setText(String.format(Locale.US, "%d", dbTipoSpesa.getGiorni()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getMesi() > 0) {
						edMesi.setText(String.format(Locale.US, "%d", dbTipoSpesa.getMesi()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getAnni() > 0) {
						edAnni.setText(String.format(Locale.US, "%d", dbTipoSpesa.getAnni()));
						esisteNotifica = true;
					}
					if (dbTipoSpesa.getOdo() > 0) {
						if (dbMezzo.getUnitaDistanza()==2) edChilometri.setText(String.format(Locale.US, "%.2f", dbTipoSpesa.getOdo()/60.0));
						else edChilometri.setText(String.format(Locale.US, "%d", dbTipoSpesa.getOdo()));
						esisteNotifica = true;
					}

					if (dbTipoSpesa.getGiorni() == 0 && (dbTipoSpesa.getAnni()>0 || dbTipoSpesa.getMesi()>0)) {
						if (dbTipoSpesa.getAnteriorePosteriore() == 10) {
							inizioPeriodo.setChecked(true);
						}
						if (dbTipoSpesa.getAnteriorePosteriore() == 20) {
							finePeriodo.setChecked(true);
						}
					}

					if(esisteNotifica) {
						parteNotifica.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// Any typing in the type field detaches the chosen type and shows an alarm glyph. Text
		// left this way is saved as a free-text reminder with the key "ICO-cmd_alarm".
		edTipoSpesa.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				iconaScelta = null;
				iconaScegli.setImageDrawable(new IconicsDrawable(context).icon("cmd_alarm").color(Color.CYAN).sizeDp(48));
			}
		});

		iconaScegli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inserisciSpesa();
			}
		});

		// An empty key makes registralo treat the reminder as having no type chosen until the user
		// picks one or types a description.
		if (nuova) {
			iconaScelta = "";
		}

		// A due date of 0 is treated like no date and leaves the field empty.
		if (nuovaManutenzione.getProssimoData() != null && nuovaManutenzione.getProssimoData() != 0) {
			edData.setText(dfBreve.format(nuovaManutenzione.getProssimoData()));
		}

		edData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prendiDataTempo(v);
			}
		});

		// Unit 2 shows the stored minutes as hours with one decimal, for example 90 as "1.5";
		// other units show the whole number.
		if (!nuova && nuovaManutenzione.getProssimoKM()>0) {
			if (dbMezzo.getUnitaDistanza()==2) edOdo.setText(String.format(Locale.US, "%.1f", nuovaManutenzione.getProssimoKM()/60.0));
			else edOdo.setText(String.format(Locale.US, "%d", nuovaManutenzione.getProssimoKM()));
		}

		edOdo.setSelectAllOnFocus(true);

		if (!nuova) edNote.setText(nuovaManutenzione.getNote());

		edNote.setSelectAllOnFocus(false);
		// Taken last so the snapshot includes every prefilled value.
		statoIniziale = statoCampi();

		dialogEdit.show();

		// After show, the dialog window is widened to the full screen width and resizes for the
		// keyboard; a failed attribute copy is only logged.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		try {
			params.copyFrom(dialogEdit.getWindow().getAttributes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.width  = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogEdit.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		dialogEdit.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * Validates the editor. Every failed check sets an error or a toast and continues, so all
	 * problems appear at once. Only when none failed does it write the record and its varie JSON,
	 * update the expense type's default intervals, refresh the list and close the editor.
	 */
	private void registralo(boolean nuova) {
		System.out.println("aaayyyaaa registra");
		layoutEdGiorni.setError("");
		layoutEdMesi.setError("");
		layoutEdAnni.setError("");
		layoutEdDistanza.setError("");

		boolean errore = false;

		// A reminder needs either a picked type or some typed text. Typed text alone gets the
		// default key "ICO-cmd_alarm".
		if(edTipoSpesa.getText().toString().equals("") && (iconaScelta==null || iconaScelta.equals(""))) {
			layoutEdTipoSpesa.setError(DBAdapter.getInstance().getContext().getString(R.string.choose_expense));
			errore = true;
		}
		else {
			if (iconaScelta == null || iconaScelta.equals("")) {
				iconaScelta = "ICO-" + "cmd_alarm";
			}
		}

		// Controllo che ci sia una scadenza (data o distanza)
		if (nuovaManutenzione.getProssimoData() == null && edOdo.getText().toString().equals("")) {
			faiToast(getResources().getString(R.string.errore_dato,  getResources().getString(R.string.when)), Toast.LENGTH_SHORT);
			errore = true;
		}

		// Controllo che ci sia la distanza
		System.out.println("aaayyyaaa registra 1");
		if (edOdo.getText().toString().equals("")) {
			nuovaManutenzione.setProssimoKM(0);
		}
		else {
			// Hours are converted to rounded minutes, so "1.5" becomes 90. Other units need a
			// whole number, so "12000.5" is rejected.
			if (dbMezzo.getUnitaDistanza()==2) {
				try {
					double d = Double.parseDouble(edOdo.getText().toString());
					int    i = (int) Math.round(d*60);
					nuovaManutenzione.setProssimoKM(i);
				} catch (NumberFormatException e) {
					String s = DBAdapter.getInstance().getContext().getResources().getString(R.string.time_hour_minutes);
					s = DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, s);
					layoutEdOdo.setError(s);
					e.printStackTrace();
					errore = true;
				}
			}
			else {
				try {
					nuovaManutenzione.setProssimoKM(Integer.parseInt(edOdo.getText().toString()));
				} catch (NumberFormatException e) {
					layoutEdOdo.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.odo)));
					errore = true;
				}
			}
		}

		System.out.println("aaayyyaaa registra 2");
		// Quantity is always 1 here, and ricambio takes the description of the chosen key.
		nuovaManutenzione.setQuantita(1);
		nuovaManutenzione.setNote(edNote.getText().toString());
		nuovaManutenzione.setRicambio(DBAdapter.getInstance().getDescrizioneSpesa(iconaScelta));

		System.out.println("aaayyyaaa registra 3");

		// A free-text reminder cannot repeat by days, months or years without a due date, so each
		// filled interval field is flagged.
		if(!edGiorni.getText().toString().equals("") || !edMesi.getText().toString().equals("") || !edAnni.getText().toString().equals("")) {
			if (iconaScelta != null && iconaScelta.startsWith("ICO-") && nuovaManutenzione.getProssimoData()==null) {
				if (!edGiorni.getText().toString().equals("")) {
					layoutEdGiorni.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.Days  )));
					errore = true;
				}

				if (!edMesi.getText().toString().equals("")) {
					layoutEdMesi.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.Months)));
					errore = true;
				}

				if (!edAnni.getText().toString().equals("")) {
					layoutEdAnni.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.Years )));
					errore = true;
				}
			}
		}

		System.out.println("aaayyyaaa registra 4");
		// Likewise, a free-text reminder with a repeat distance needs an odometer target to count
		// from.
		if(!edChilometri.getText().toString().equals("")) {
			if (iconaScelta != null && iconaScelta.startsWith("ICO-")) {
				if (edOdo.getText().toString().equals("")) {
					layoutEdDistanza.setError(DBAdapter.getInstance().getContext().getResources().getString(R.string.errore_dato, DBAdapter.getInstance().getContext().getResources().getString(R.string.distance)));
					errore = true;
				}
			}
		}


		System.out.println("aaayyyaaa registra 5");
		// Intervals are parsed even after earlier errors so that their own errors show too.
		// Negative values parse, but the checks below treat anything not above 0 as not set.
		int giorni = 0;
		if (!edGiorni.getText().toString().equals("")) {
			try {
				giorni = Integer.parseInt(edGiorni.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdGiorni.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.number)));
				errore = true;
			}
		}

		int mesi = 0;
		if (!edMesi.getText().toString().equals("")) {
			try {
				mesi = Integer.parseInt(edMesi.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdMesi.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.number)));
				errore = true;
			}
		}

		int anni = 0;
		if (!edAnni.getText().toString().equals("")) {
			try {
				anni = Integer.parseInt(edAnni.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdAnni.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.number)));
				errore = true;
			}
		}

		double distanza = 0;
		if(!edChilometri.getText().toString().equals("")) {
			try {
				distanza = Double.parseDouble(edChilometri.getText().toString());
			} catch (NumberFormatException e) {
				layoutEdDistanza.setError(getResources().getString(R.string.errore_dato, getResources().getString(R.string.number)));
				errore = true;
			}
		}

		System.out.println("aaayyyaaa registra 6 " + errore);
		if (!errore) {
			System.out.println("aaayyyaaa NuovaManutenzione regostra");
			nuovaManutenzione.setIcona(iconaScelta);
			if (iconaScelta.startsWith("ICO-")) {
				nuovaManutenzione.setIntervento(edTipoSpesa.getText().toString());
			}
			else {
				nuovaManutenzione.setIntervento("");
			}
			nuovaManutenzione.setOfficina("");

			// Inizio (10) o fine (20) del periodo, 0 se non impostato
			int inizioFinePeriodo = 0;

			// Only new reminders become pending (10); existing ones keep their state.
			if (nuova) nuovaManutenzione.setToDo(10);
			nuovaManutenzione.setMezzoId(udid);

			JSONObject json = new JSONObject();
			// varie may hold a bare number or a JSON object. A number such as "5" fails the JSON
			// parse and is carried into a new object as "non_notificare_prima_di". A JSON object
			// fails the number parse, which is only logged, and is then kept and extended.
			if (nuovaManutenzione.getVarie() != null && !nuovaManutenzione.getVarie().equals("")) {
				Long nonNotificarePrima = null;
				try {
					nonNotificarePrima = Long.parseLong(nuovaManutenzione.getVarie());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					String s = nuovaManutenzione.getVarie();
					json = new JSONObject(s);
				} catch (Exception e) {
					json = new JSONObject();
				}
				if (nonNotificarePrima != null) {
					try {
						json.put("non_notificare_prima_di", nonNotificarePrima);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Unit 2 stores hours as rounded minutes, so 2.25 becomes 135; other units truncate,
			// so 5000.9 becomes 5000. A value of 0 or less removes the key.
			if (distanza > 0) {
				try {
					if (dbMezzo.getUnitaDistanza()==2) json.put("ripeti_distanza", (int) Math.round(distanza* 60));
					else json.put("ripeti_distanza", (int) distanza);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				json.remove("ripeti_distanza");
			}

			if (giorni > 0) {
				try {
					json.put("ripeti_giorni", giorni);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				json.remove("ripeti_giorni");
			}

			if (mesi > 0) {
				try {
					json.put("ripeti_mesi", mesi);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				json.remove("ripeti_mesi");
			}
			if (anni > 0) {
				try {
					json.put("ripeti_anni", anni);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				json.remove("ripeti_anni");
			}

			// The start or end flag is written only for month or year intervals without days;
			// start takes precedence when both switches are on.
			if (giorni == 0 && (anni > 0 || mesi > 0)) {
				if (inizioPeriodo.isChecked()) {
					try {
						json.put("ripeti_inizio_fine_mese", 10);
						inizioFinePeriodo = 10;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (finePeriodo.isChecked()) {
					try {
						json.put("ripeti_inizio_fine_mese", 20);
						inizioFinePeriodo = 20;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					json.remove("ripeti_inizio_fine_mese");
				}
			}

			System.out.println("Questo jsonObject = " + json.toString());

			nuovaManutenzione.setVarie(json.toString());

			SqlManutenzione sqlManutenzione = new SqlManutenzione(true);
			System.out.println("aaayyyaaa registra A");
			// The result of the write is only printed; the flow continues whatever it returns.
			String esito = sqlManutenzione.registraManutenzione(nuovaManutenzione, false);
			System.out.println("aaayyyaaa registra B " + esito);
			System.out.println("NuovaManutenzione regostra 1 " + esito);

			// Aggiornamento elenco promemoria
			Intent intent = new Intent();
			intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
			intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_PROMEMORIA");
			LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
 
			// For a linked expense type, the intervals just saved become that type's defaults, so
			// the next reminder of the same type is prefilled with them. This happens only when
			// the type record is found, meaning its icon is not null.
			if (nuovaManutenzione.getIcona() != null && !nuovaManutenzione.getIcona().startsWith("ICO-")) {
				SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa(true);
				DbTipoSpesa dbTipoSpesa = sqlTipoSpesa.getTipoSpesa(dbMezzo.getTabId(), nuovaManutenzione.getIcona());
				if(dbTipoSpesa.getIcona()!=null) {
					dbTipoSpesa.setGiorni(giorni);
					dbTipoSpesa.setMesi(mesi);
					dbTipoSpesa.setAnni(anni);
					if (dbMezzo.getUnitaDistanza()==2) dbTipoSpesa.setOdo((int) Math.round(distanza*60));
					else dbTipoSpesa.setOdo((int) distanza);
					dbTipoSpesa.setAnteriorePosteriore(inizioFinePeriodo);
					sqlTipoSpesa.registraTipoSpesa(dbTipoSpesa);
				}
			}

			// Attualizzazione elenco promemoria
			tempItems = sqlManutenzione.getAllPromemoria(udid);
			mContentItems.clear();
			mContentItems.addAll(tempItems);
			mAdapter.notifyDataSetChanged();
			tempItems.clear();
			dialogEdit.dismiss();
		}
	}

	/**
	 * An "ICONA" extra changes the record's icon and sets the open dialog's icon and title to
	 * match. A resource id of 0 falls back to the red flag drawable. It relies on dialogEdit
	 * existing, since nuovaManutenzione is only set together with opening the editor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		if(returnedIntent != null && returnedIntent.getStringExtra("ICONA")!=null && nuovaManutenzione!=null) {
			nuovaManutenzione.setIcona(returnedIntent.getStringExtra("ICONA"));
			IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(nuovaManutenzione.getIcona());
			if (iconaSpesa.getBitmap() != null) {
				dialogEdit.setIcon(new BitmapDrawable(getResources(), iconaSpesa.getBitmap()));
			} else if (iconaSpesa.getIcon() != null) {
				dialogEdit.setIcon(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
			} else {
				if (iconaSpesa.getResId() == 0) dialogEdit.setIcon(R.drawable.bandiera_rossa);
				else dialogEdit.setIcon(iconaSpesa.getResId());
			}

			String descrizioneSpesaRecuperata = DBAdapter.getInstance().getDescrizioneSpesa(nuovaManutenzione.getIcona());
			iconaScelta = nuovaManutenzione.getIcona();
			dialogEdit.setTitle(descrizioneSpesaRecuperata);
		}
	}

	/**
	 * Shows the expense types as a grid. A pick fills the type field, the icon and the type's
	 * default intervals in the open editor, then closes the grid.
	 */
	private void inserisciSpesa() {
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.customView(R.layout.alert_grid_tipispesa, false)
				.cancelable(true)
				.autoDismiss(false)
				.build();
		dialog.setCanceledOnTouchOutside(false);

		View v = dialog.getCustomView();
		EditText edNote = (EditText) v.findViewById(R.id.edNote);
		LinearLayout      lineaIcona = (LinearLayout) v.findViewById(R.id.linea_icona);
		lineaIcona.setVisibility(View.GONE);
		edNote.setVisibility(View.GONE);

		final ArrayList<DbTipoSpesa> items = new SqlTipoSpesa().getAllTipoSpesa(udid, true, 2, true);
		gridView = (GridView) v.findViewById(R.id.gridView1);
		System.out.println("Questo gridView = " + gridView);
		customGridAdapter = new CustomGridSpeseViewAdapter(getActivity(), R.layout.row_grid_icon, items);
		gridView.setAdapter(customGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				modificato         = true;
				DbTipoSpesa item = (DbTipoSpesa) l.getItemAtPosition(position);
				// The adapter is detached while the text is set, so no suggestion list opens.
				// iconaScelta is assigned after setText, so the text watcher's reset does not
				// stick.
				edTipoSpesa.setAdapter(null);
				edTipoSpesa.setText(DBAdapter.getInstance().getDescrizioneSpesa(item.getIcona()));
				edTipoSpesa.setAdapter(adapterTipo);
				boolean esisteNotifica = false;
				iconaScelta = item.getIcona();
				IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(item.getIcona());
				if (iconaSpesa.getBitmap() != null) {
					iconaScegli.setImageDrawable(new BitmapDrawable(getResources(), iconaSpesa.getBitmap()));
				} else if (iconaSpesa.getIcon() != null) {
					iconaScegli.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
				} else {
					iconaScegli.setImageResource(iconaSpesa.getResId());
				}
				// Unlike the autocomplete path, this fills only the intervals and leaves the start
				// and end switches unchanged.
				if (iconaScelta != null && !iconaScelta.startsWith("ICO-")) {
					if (item.getGiorni() > 0) {
						edGiorni.setText(String.format(Locale.US, "%d", item.getGiorni()));
						esisteNotifica = true;
					}
					if (item.getMesi() > 0) {
						edMesi.setText(String.format(Locale.US, "%d", item.getMesi()));
						esisteNotifica = true;
					}
					if (item.getAnni() > 0) {
						edAnni.setText(String.format(Locale.US, "%d", item.getAnni()));
						esisteNotifica = true;
					}
					if (item.getOdo() > 0) {
						if (dbMezzo.getUnitaDistanza()==2) edChilometri.setText(String.format(Locale.US, "%.2f", item.getOdo()/60.0));
						else edChilometri.setText("" + (item.getOdo() + 0.0));
						esisteNotifica = true;
					}

					if (esisteNotifica) {
						parteNotifica.setVisibility(View.VISIBLE);
					}
				}

				dialog.dismiss();
			}
		});

		// The window attributes are prepared before show and applied after it. A failure in either
		// step is only logged, and the dialog stays at its default size.
		WindowManager.LayoutParams params = null;
		try {
			params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		} catch (Exception e) {
			e.printStackTrace();
		}

		dialog.show();
		try {
			dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	********************************************************************************
	*
	* Apre il selettore della data di scadenza del promemoria
	*
	********************************************************************************
	*/
	private void prendiDataTempo(View v) {
		// The picker opens on the current due date, or on today when there is none or it is 0.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		if (nuovaManutenzione.getProssimoData() != null && nuovaManutenzione.getProssimoData() != 0) calendar.setTimeInMillis(nuovaManutenzione.getProssimoData());
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show(mainActivity.getFragmentManager(), "DatePickerDialog");
	}

	// Ascolto scelta dalla finestra
	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Only the year, month and day are replaced, so the time of day of an existing due date is
		// kept; a reminder without one takes the current time. The field shows the date only.
		if (nuovaManutenzione.getProssimoData() != null) cal.setTimeInMillis(nuovaManutenzione.getProssimoData());

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		nuovaManutenzione.setProssimoData(cal.getTimeInMillis());
		edData.setText(dfBreve.format(nuovaManutenzione.getProssimoData()));

	}
}
