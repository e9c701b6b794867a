/*
 * Shows the refuelling records of the vehicle whose id is stored under "veicoloAttivo" in the
 * default shared preferences, and offers a floating action menu to add a record, export, fill gaps
 * and filter. rinfrescaRifornimenti loads rows on a background thread into tempItems and allItems,
 * then on the main thread copies them into mContentItems, the list the adapter reads. The filter
 * dialog rebuilds mContentItems from allItems and may put a synthetic totals row with tab id "T"
 * at the top. Adding and editing go through DialogRifornimento, whose finish callback triggers a
 * reload. Date pickers are tagged "data1" to "data4", and onDateSet uses that tag to send the
 * chosen day back to either the export range or the filter range.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.MissingEntry;
import com.dorvano.myfuellog2.oggetti.StazioniPerPrezzi;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.CsvRifornimenti;
import com.dorvano.myfuellog2.util.ExcelRifornimenti;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.PdfRifornimenti;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

import toan.android.floatingactionmenu.FloatingActionsMenu;

public class ListaRifFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
			FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
			DialogRifornimento.DialogRifornimentoListener
{
	/**
	 * Short date format in the default locale, used for every date shown in the export, filter and
	 * missing-entry dialogs.
	 */
	private DateFormat df;
	private Spinner spinnerPeriodo, spinnerTipo;
	private LinearLayout cassettoAperto;
	/**
	 * Export range (dataDaValue, dataAValue) and filter range (the Filtro pair) in epoch
	 * milliseconds; prendiData seeds a picker from them and onDateSet writes the picked day back.
	 */
	private long dataDaValue = 0, dataAValue = 0, dataDaFiltroValue = 0, dataAFiltroValue = 0;
	private MaterialDialog dialogShare;
	private TextView dataDa, dataA, dataDaFiltro, dataAFiltro;
	private CheckBox naturalOrder;
	private EditText ragioneSociale, quanti, note;
	private SwitchCompat switchIncludiIndirizzi;
	/**
	 * udid is the active vehicle id read from preferences. daId and daFunzione come from the
	 * "cheId" and "cheFunzione" arguments and are consumed once, in onResume.
	 */
	private String udid, daId, daFunzione;
	private AppCompatActivity activity;

	private DbMezzo dbMezzo;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;

	/**
	 * Record last opened for editing; onDateSet takes its date as the base when the picker tag is
	 * "DatePickerDialog".
	 */
	private DbRif currentRif;

	private RecyclerView.Adapter mAdapter;
	/**
	 * The adapter holds this list by reference, so it is always cleared and refilled, never
	 * replaced. allItems keeps the full unfiltered load, and tempItems is scratch space for
	 * loading and filtering.
	 */
	private List<DbConsumo> mContentItems = new ArrayList<>();
	private List<DbConsumo> tempItems = new ArrayList<>();
	private List<DbConsumo> allItems = new ArrayList<>();

	private RecyclerView mRecyclerView;

	private ListView listView;

	/**
	 * Scroll distance in one direction that hides or shows the menu button; scrollDist accumulates
	 * dy until it passes this value.
	 */
	static final float MINIMUM = 25;

	private int scrollDist = 0;
	private boolean mFabIsShown;

	private SharedPreferences variePreferenze;

	private FloatingActionsMenu mFab;

	private View action_share, action_missing, action_filter;

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Threshold passed to saltatoRifornimenti. It starts at 2, drops to 1.5 when the user asks to
	 * retry, and every reload sets it back to 2.
	 */
	private double tentaPersi = 2;

	public static ListaRifFragment newInstance() {
		ListaRifFragment fragment = new ListaRifFragment();
		return fragment;
	}

	/**
	 * Keeps the host only when it is an AppCompatActivity; later dialogs and the MainActivity
	 * casts use this field.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof AppCompatActivity) {
			activity = (AppCompatActivity) context;
		};
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		System.out.println("Attach on create");
		udid = "";
		// variePreferenze is set in onCreateView, which the fragment lifecycle runs before this
		// method.
		udid = variePreferenze.getString("veicoloAttivo", "");
		dbMezzo = new SqlMezzo().getMezzo(udid);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		mRecyclerView.setNestedScrollingEnabled(false);
		// A tap opens the tapped record in a full-screen DialogRifornimento by its tab id.
		mRecyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// The totals row built by the filter has no database record, so tapping it
						// does nothing.
						if (mContentItems.get(position).getTabId().equals("T")) {
							return;
						}
						currentRif = new SqlRif().getRif(mContentItems.get(position).getRifId());
						FragmentManager fm = getChildFragmentManager();
						DialogRifornimento editNameDialogFragment1 = DialogRifornimento.newInstance(currentRif.getTabId(), null);
						editNameDialogFragment1.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen);
						editNameDialogFragment1.show(fm, "fragment_rifornimento");
					}
				})
		);

		// One-time prompt, shown only while "pref_visto_calcolo" is unset and the per-vehicle
		// "calcolo_consumo_" flag is on. Positive turns off the vehicle flag, marks the prompt as
		// seen and reloads; negative only marks it as seen. The dialog cannot be cancelled, so one
		// of the two buttons must be pressed.
		if (!variePreferenze.getBoolean("pref_visto_calcolo", false) && variePreferenze.getBoolean("calcolo_consumo_" + udid, false)) {
			new MaterialDialog.Builder(getActivity())
					.title(R.string.attention)
					.iconRes(R.drawable.gas_station)
					.content(R.string.why_calculation)
					.negativeText(R.string.correct)
					.positiveText(R.string.yes_try)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							variePreferenze.edit().putBoolean("calcolo_consumo_" + udid, false).apply();
							variePreferenze.edit().putBoolean("pref_visto_calcolo", true).apply();
							rinfrescaRifornimenti();
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							variePreferenze.edit().putBoolean("pref_visto_calcolo", true).apply();
						}
					})
					.cancelable(false)
					.canceledOnTouchOutside(false)
					.show();
		}

		// These values are read here but acted on in onResume.
		if (getArguments() != null) {
			daId = getArguments().getString("cheId");
			daFunzione = getArguments().getString("cheFunzione");
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemViewCacheSize(20);
		mRecyclerView.setDrawingCacheEnabled(true);
		mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

		// The adapter shares mContentItems, so notifyDataSetChanged after refilling that list is
		// enough to redraw.
		mAdapter = new RifornimentiRecyclerViewAdapter(mContentItems, dbMezzo, variePreferenze);
		mAdapter.setHasStableIds(true);
		mRecyclerView.setAdapter(mAdapter);

		// Registers the list with the pager header helper; the header decorator added above
		// reserves the space for it.
		MaterialViewPagerHelper.registerRecyclerView(activity, mRecyclerView);
		mRecyclerView.addOnScrollListener(customScrollListener);

		// First load of the records; the list stays empty until onPostExecute runs.
		rinfrescaRifornimenti();
	}

	/**
	 * Sets up preferences, the date format and every menu action, then chooses the category button
	 * drawables and text colour from the app theme.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		variePreferenze = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
		df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		activity = (MainActivity)getActivity();

		View rootView = inflater.inflate(R.layout.fragment_lista_rif, container, false);

		mFab = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions_left);
		mFab.setOnFloatingActionsMenuUpdateListener(this);
		// Matches the menu's initial visible state, which the scroll listener relies on.
		mFabIsShown = true;

		// Overlay shown while the menu is expanded (see onMenuExpanded); tapping it collapses the
		// menu.
		cassettoAperto = (LinearLayout) rootView.findViewById(R.id.cassettoAperto);
		cassettoAperto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				chiudiFab();
			}
		});

		rootView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getChildFragmentManager();
				// A new record is opened with no tab id and the vehicle id, while editing passes
				// the tab id and null.
				DialogRifornimento editNameDialogFragment = DialogRifornimento.newInstance(null, udid);
				editNameDialogFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen);
				editNameDialogFragment.show(fm, "fragment_rifornimento");
				chiudiFab();
			}
		});

		action_share = rootView.findViewById(R.id.share);
		action_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				richiamaShare(view);
				chiudiFab();
			}
		});

		action_missing = rootView.findViewById(R.id.missing);
		action_missing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				richiamaMissing(view);
				chiudiFab();
			}
		});

		action_filter = rootView.findViewById(R.id.filter);
		action_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Groups every loaded record by brand. Brands are lower-cased, trimmed and
				// capitalised, so "  ACME " and "acme" both become "Acme", and a null brand
				// becomes "". For each brand the quantities and amounts are summed and the price
				// is recomputed as total over quantity: for example, 40 L for 60 plus 20 L for 33
				// gives 60 L, 93 and 1.55.
				Map<String, StazioniPerPrezzi> arrayStazioni = new HashMap<>(20);
				for (DbConsumo rif : allItems) {
					String marca = rif.getMarca() == null ? "" : rif.getMarca().toLowerCase().trim();
					marca = WordUtils.capitalize(marca);
					StazioniPerPrezzi stazioniPerPrezzi;
					if (arrayStazioni.containsKey(marca)) {
						stazioniPerPrezzi = arrayStazioni.get(marca);
					} else {
						stazioniPerPrezzi = new StazioniPerPrezzi();
						stazioniPerPrezzi.setTotale(0);
						stazioniPerPrezzi.setQuantita(0);
					}
					stazioniPerPrezzi.setMarca(marca);
					stazioniPerPrezzi.setQuantita(stazioniPerPrezzi.getQuantita() + rif.getQuantita());
					stazioniPerPrezzi.setTotale(stazioniPerPrezzi.getTotale() + rif.getImporto());
					stazioniPerPrezzi.setPrezzo(stazioniPerPrezzi.getTotale() / stazioniPerPrezzi.getQuantita());
					arrayStazioni.put(marca, stazioniPerPrezzi);
				}
				// Moves the map values into a list, which is then sorted by brand.
				ArrayList<StazioniPerPrezzi> risultato = new ArrayList<>(10);
				Iterator it = arrayStazioni.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					risultato.add((StazioniPerPrezzi) entry.getValue()) ;
					it.remove();
				}
				risultato = ordinaPrezzi(risultato);

				// Labels for the list: index 0 means all stations, and each later index matches
				// the sorted brand at that position minus one. The empty brand gets the
				// without-station label, which the item click matches back against.
				ArrayList<String> appoggio = new ArrayList<>();
				appoggio.add(getResources().getString(R.string.all_stations));
				for (StazioniPerPrezzi prezzo : risultato) {
					if (prezzo.getMarca().equals("")) {
						appoggio.add(getResources().getString(R.string.without_station));
					} else {
						appoggio.add(prezzo.getMarca());
					}
				}

				if (appoggio.size() < 1) {
					chiudiFab();
					Toast.makeText(getContext(),getContext().getResources().getString(R.string.no_data_available),Toast.LENGTH_SHORT).show();
					return;
				}

				final MaterialDialog dialogFiltro = new MaterialDialog.Builder(getContext())
						.customView(R.layout.alert_filter_rif, false)
						.onNeutral(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								dialog.dismiss();
							}
						})
						.autoDismiss(false)
						.neutralText(getResources().getString(android.R.string.cancel))
						.build();

				View alertFiltro = dialogFiltro.getCustomView();
				listView = (ListView) alertFiltro.findViewById(android.R.id.list);
				dataDaFiltro = (TextView) alertFiltro.findViewById(R.id.data_partenza);
				dataAFiltro = (TextView) alertFiltro.findViewById(R.id.data_finale);

				// The default filter range runs from the start of the day of the last loaded
				// record to the end of the day of the first one. For example, a record at 14:20
				// gives 00:00:00.000 of its day for the start. When nothing is loaded, the range
				// keeps its earlier values and the date fields get no click listeners.
				Calendar tempData = Calendar.getInstance(Locale.getDefault());
				if (allItems.size() > 0) {
					tempData.setTime(allItems.get(allItems.size() - 1).getDataRif());
					tempData.set(Calendar.HOUR_OF_DAY, tempData.getActualMinimum(Calendar.HOUR_OF_DAY));
					tempData.set(Calendar.MINUTE, tempData.getActualMinimum(Calendar.MINUTE));
					tempData.set(Calendar.SECOND, tempData.getActualMinimum(Calendar.SECOND));
					tempData.set(Calendar.MILLISECOND, tempData.getActualMinimum(Calendar.MILLISECOND));
					dataDaFiltroValue = tempData.getTimeInMillis();

					tempData.setTime(allItems.get(0).getDataRif());
					tempData.set(Calendar.HOUR_OF_DAY, tempData.getActualMaximum(Calendar.HOUR_OF_DAY));
					tempData.set(Calendar.MINUTE, tempData.getActualMaximum(Calendar.MINUTE));
					tempData.set(Calendar.SECOND, tempData.getActualMaximum(Calendar.SECOND));
					tempData.set(Calendar.MILLISECOND, tempData.getActualMaximum(Calendar.MILLISECOND));
					dataAFiltroValue = tempData.getTimeInMillis();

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

				}



				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, appoggio);
				listView.setAdapter(arrayAdapter);
				// Picking a label applies the date range, the category mask and the brand
				// (position 0 means any brand) to allItems, and writes the result into
				// mContentItems.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
							// A reversed range marks both date fields and leaves the dialog open;
							// onDateSet clears these marks.
							if (dataDaFiltroValue > dataAFiltroValue) {
								dataDaFiltro.setError("");
								dataAFiltro.setError("");
								return;
							}
							System.out.println("Questi filtri categoria " + filtroCategoria);
							Calendar tempData = Calendar.getInstance(Locale.getDefault());
							tempItems.clear();
							double totale = 0;
							double totaleSerb = 0;
							double totaleLitri = 0, totaleParziale = 0;
							int totaleKm = 0;
							int totaleOdo = 0;
							int odoPrec = 0;
							boolean saltato = false;
							String marca = null;
							for (DbConsumo rif : allItems) {
								tempData.setTime(rif.getDataRif());
								if (tempData.getTimeInMillis() >= dataDaFiltroValue && tempData.getTimeInMillis() <= dataAFiltroValue) {
									// filtroCategoria is a bit mask where bits 1, 2, 4 and 8 stand
									// for categories 1 to 4, and 0 means no category filter. When
									// the mask is set, uncategorised records are always dropped.
									// For example, mask 5 keeps categories 1 and 3 and drops 2, 4
									// and 0.
									if (filtroCategoria != 0) {
										if (rif.getCategoria() == 0) {
											saltato = true;
											continue;
										}
										if ((filtroCategoria & 1) == 0 && rif.getCategoria() == 1 ||
												(filtroCategoria & 2) == 0 && rif.getCategoria() == 2 ||
												(filtroCategoria & 4) == 0 && rif.getCategoria() == 3 ||
												(filtroCategoria & 8) == 0 && rif.getCategoria() == 4) {
											//esclude
											saltato = true;
											continue;
										}
									}
									System.out.println(tempData.getTime() + " litri = " + rif.getQuantita() + " serb " +
										rif.getSerbatoio() + " km = " + rif.getDistanza() + " eff " + rif.getDistanzaEffettiva());
									// Brand mode. odoPrec holds the effective distance of the
									// in-range record processed just before, whatever its brand. A
									// matching full fill (tipoRif 1) adds that distance and its
									// own quantity to the consumption totals only when odoPrec is
									// positive and the quantity is non-zero. Other fill types add
									// to the partial total instead.
									if (position != 0) {
										String marcaRif = rif.getMarca() == null ? "" : rif.getMarca().toLowerCase().trim();
										marcaRif = WordUtils.capitalize(marcaRif);
										String marcaPrimo = appoggio.get(position);
										if (marcaPrimo.equals(getResources().getString(R.string.without_station)) && marcaRif.equals("") || marcaRif.equals(marcaPrimo)) {
											tempItems.add(rif);
											totale += rif.getQuantita();
											totaleOdo += rif.getDistanzaOdo();
											totaleSerb += rif.getImporto();
											if (rif.getTipoRif() == 1) {
												System.out.println("Preso = " + rif.getMarca() + " " + odoPrec + " serb " + rif.getQuantita());
												if (odoPrec > 0 && rif.getQuantita() != 0) {
													totaleKm += odoPrec;
													totaleLitri += rif.getQuantita();
												}
											} else {
												totaleParziale += rif.getQuantita();
											}
											marca = marcaPrimo;
										} else {
											saltato = true;
										}
										odoPrec = rif.getDistanzaEffettiva();
									} else {
										tempItems.add(rif);
										totale += rif.getQuantita();
										totaleOdo += rif.getDistanzaOdo();
										totaleSerb += rif.getImporto();
										if (rif.getTipoRif() == 1) {
											totaleKm += rif.getDistanza();
											totaleLitri += rif.getSerbatoio();
										} else {
											totaleParziale += rif.getQuantita();
										}
									}
									System.out.println("Ecco qui: " + totaleOdo + " con " + rif.getOdo() + " sarebbe " + rif.getDistanza() + " " + rif.getDistanzaEffettiva() + " -> " + rif.getDistanzaOdo());
								} else {
									// Any record outside the range marks the view as partial,
									// which makes a totals row possible.
									saltato = true;
								}
							}
							mContentItems.clear();
							mContentItems.addAll(tempItems);
							// A totals row is added only when some record was left out and at
							// least two remain. DbConsumo fields are reused to hold it: importo is
							// total amount, quantita is total quantity, distanzaEffettiva is total
							// odometer distance, distanza is km for consumption, serbatoio is
							// litres for consumption, and importoPerCalcolo is partial litres.
							if (saltato && mContentItems.size() > 1) {
								DbConsumo rif = new DbConsumo();
								rif.setTabId("T");
								rif.setImporto(totaleSerb);
								rif.setQuantita(totale);
								rif.setDistanzaEffettiva(totaleOdo);
								System.out.println("Totale km " + totaleKm);
								rif.setDistanza(totaleKm);
								System.out.println("Totale Lt " + totaleLitri);
								rif.setSerbatoio(totaleLitri);
								rif.setImportoPerCalcolo(totaleParziale);
								if (marca != null) {
									rif.setMarca(marca);
								}
								// Index 0 puts the totals row first, above the filtered records.
								mContentItems.add(0, rif);
							}
							mAdapter.notifyDataSetChanged();

							dialogFiltro.dismiss();
						}
					});

					// The category buttons are looked up again each time the dialog opens, and the
					// mask is reset so that no category starts out selected.
					LinearLayout layoutBottoni = (LinearLayout) alertFiltro.findViewById(R.id.linea_bottoni);
					cat1 = (TextView) alertFiltro.findViewById(R.id.cat1);
					cat2 = (TextView) alertFiltro.findViewById(R.id.cat2);
					cat3 = (TextView) alertFiltro.findViewById(R.id.cat3);
					cat4 = (TextView) alertFiltro.findViewById(R.id.cat4);

					cat1.setBackgroundResource(coloreCategoriaDeselezionata);
					cat2.setBackgroundResource(coloreCategoriaDeselezionata);
					cat3.setBackgroundResource(coloreCategoriaDeselezionata);
					cat4.setBackgroundResource(coloreCategoriaDeselezionata);

					filtroCategoria = 0;

					// Category buttons appear only when the vehicle uses categories, and a
					// category with a null or empty name has its button hidden.
					if (dbMezzo.getUsaCategorie() > 0) {
						layoutBottoni.setVisibility(View.VISIBLE);
						if (dbMezzo.getCategoria1() != null && !dbMezzo.getCategoria1().equals("")) {
							cat1.setText(dbMezzo.getCategoria1());
							cat1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tapping toggles bit 1: XOR clears it when set and OR sets it
									// otherwise, so mask 3 becomes 2 and mask 2 becomes 3. The
									// other three buttons work the same way with bits 2, 4 and 8.
									if ((filtroCategoria & 1) > 0) {
										cat1.setBackgroundResource(coloreCategoriaDeselezionata);
										cat1.setTextColor(coloreCategoriaTestoDeselezionato);
										filtroCategoria = filtroCategoria ^ 1;
									} else {
										cat1.setBackgroundResource(coloreCategoriaSelezionata);
										cat1.setTextColor(dbMezzo.getColoreCat1());
										filtroCategoria = filtroCategoria | 1;
									}
								}
							});
						} else {
							cat1.setVisibility(View.GONE);
						}

						if (dbMezzo.getCategoria2() != null && !dbMezzo.getCategoria2().equals("")) {
							cat2.setText(dbMezzo.getCategoria2());
							cat2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if ((filtroCategoria & 2) > 0) {
										cat2.setBackgroundResource(coloreCategoriaDeselezionata);
										cat2.setTextColor(coloreCategoriaTestoDeselezionato);
										filtroCategoria = filtroCategoria ^ 2;
									} else {
										cat2.setBackgroundResource(coloreCategoriaSelezionata);
										cat2.setTextColor(dbMezzo.getColoreCat2());
										filtroCategoria = filtroCategoria | 2;
									}
								}
							});
						} else {
							cat2.setVisibility(View.GONE);
						}

						if (dbMezzo.getCategoria3() != null && !dbMezzo.getCategoria3().equals("")) {
							cat3.setText(dbMezzo.getCategoria3());
							cat3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if ((filtroCategoria & 4) > 0) {
										cat3.setBackgroundResource(coloreCategoriaDeselezionata);
										cat3.setTextColor(coloreCategoriaTestoDeselezionato);
										filtroCategoria = filtroCategoria ^ 4;
									} else {
										cat3.setBackgroundResource(coloreCategoriaSelezionata);
										cat3.setTextColor(dbMezzo.getColoreCat3());
										filtroCategoria = filtroCategoria | 4;
									}
								}
							});
						} else {
							cat3.setVisibility(View.GONE);
						}

						if (dbMezzo.getCategoria4() != null && !dbMezzo.getCategoria4().equals("")) {
							cat4.setText(dbMezzo.getCategoria4());
							cat4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if ((filtroCategoria & 8) > 0) {
										cat4.setBackgroundResource(coloreCategoriaDeselezionata);
										cat4.setTextColor(coloreCategoriaTestoDeselezionato);
										filtroCategoria = filtroCategoria ^ 8;
									} else {
										cat4.setBackgroundResource(coloreCategoriaSelezionata);
										cat4.setTextColor(dbMezzo.getColoreCat4());
										filtroCategoria = filtroCategoria | 8;
									}
								}
							});
						} else {
							cat4.setVisibility(View.GONE);
						}
					} else {
						layoutBottoni.setVisibility(View.GONE);
					}


					dialogFiltro.show();
					chiudiFab();

			}
		});

		// Theme 1 swaps the selected and unselected backgrounds and uses a darker unselected text
		// colour. The filter click reads these fields, and it runs only after this method has
		// returned.
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			coloreCategoriaSelezionata = R.drawable.round_bg_grey_light;
			coloreCategoriaDeselezionata = R.drawable.round_bg_black;
			coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_700);
		} else {
			coloreCategoriaDeselezionata = R.drawable.round_bg_grey_light;
			coloreCategoriaSelezionata = R.drawable.round_bg_grey;
			coloreCategoriaTestoDeselezionato = ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_300);
		}

		return rootView;
	}

	private int filtroCategoria;
	private TextView cat1, cat2, cat3, cat4;
	private int coloreCategoriaDeselezionata, coloreCategoriaSelezionata, coloreCategoriaTestoDeselezionato = 0;

	/**
	 * Collapses the menu if it is open and always hides the overlay, so the screen is usable again
	 * after any action.
	 */
	private void chiudiFab() {
		if (mFab.isExpanded()) {
			mFab.collapse();
		}
		cassettoAperto.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)activity;
	}

	/**
	 * Asks SqlRif for a gap in the vehicle's records at the current threshold. If some records are
	 * missing, it shows a form to insert them; if none are missing, it offers a retry only when
	 * called from the menu (v not null) and the threshold is still above 1.5, and otherwise shows
	 * a toast. Internal calls pass null, so they never show the retry offer.
	 */
	private void richiamaMissing(View v) {
		final MissingEntry me = new SqlRif().saltatoRifornimenti(udid, tentaPersi);
		if (me.getQuantiPersi() > 0) {
			MaterialDialog dialog = new MaterialDialog.Builder(activity)
					.title(getResources().getString(R.string.missing_entry))
					.customView(R.layout.alert_missing_entry, false)
					.positiveText(getResources().getString(R.string.Add))
					.maxIconSize(R.dimen.icon_size)
					.negativeText(getResources().getString(android.R.string.no))
					.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_local_gas_station_black_36dp))
					.autoDismiss(false)
					.cancelable(false)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialogCorrente, @NonNull DialogAction which) {
							// Text that does not parse falls back to the suggested count. A count
							// is accepted only if it is at least 1 and within 2 of the suggestion;
							// with a suggestion of 3, only 1 to 5 pass.
							int quantiAggiungere = me.getQuantiPersi();
							try {
								quantiAggiungere = Integer.parseInt(quanti.getText().toString());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (quantiAggiungere < 1) {
								Toast.makeText(activity, getResources().getString(R.string.errore_dato, getResources().getString(R.string.how_many)), Toast.LENGTH_LONG).show();
								return;
							} else {
								if (quantiAggiungere < (me.getQuantiPersi() - 2) || quantiAggiungere > (me.getQuantiPersi() + 2)) {
									Toast.makeText(activity, getResources().getString(R.string.errore_dato, getResources().getString(R.string.how_many)), Toast.LENGTH_LONG).show();
									return;
								}
							}

							// The gap is split into count + 1 equal steps, so the inserted records
							// fall strictly between its ends. For example, odometer 1000 to 1900
							// with 2 records gives steps of 300, at 1300 and 1600, and the dates
							// are spaced the same way.
							long intervallo = me.getDataA() - me.getDataDa();
							intervallo = intervallo / (quantiAggiungere + 1);

							SqlRif sqlRif = new SqlRif(true);
							DbRif rif = new DbRif();
							rif.setMarca("");
							int odoInteri = Math.round((me.getOdoA() - me.getOdoDa()) / (quantiAggiungere + 1));
							// When the count differs from the suggestion, the total quantity
							// (suggested quantity times suggested count) is spread evenly: 2 fills
							// of 30 L entered as 3 gives 20 L each. The price field gets unit
							// price times quantity, so it holds the amount.
							if (quantiAggiungere != me.getQuantiPersi()) {
								rif.setQuantita((me.getQuantita() * me.getQuantiPersi()) / quantiAggiungere);
								rif.setPrezzo(me.getPrezzo() * ((me.getQuantita() * me.getQuantiPersi()) / quantiAggiungere));
							} else {
								rif.setQuantita(me.getQuantita());
								rif.setPrezzo(me.getPrezzo() * me.getQuantita());
							}
							// Rounds the quantity to 3 decimals and the amount to 2.
							rif.setQuantita((double)Math.round(rif.getQuantita() * 1000d) / 1000d);
							rif.setPrezzo((double)Math.round(rif.getPrezzo() * 100d) / 100d);
							rif.setMezzoId(udid);
							rif.setOdo(me.getOdoDa() + odoInteri);
							rif.setDataRif(me.getDataDa() + intervallo);
							rif.setIndirizzo("");
							rif.setIndirizzoStation("");
							rif.setNote(note.getText().toString());
							rif.setTipoRif(1);
							rif.setViaggio("");
							// The same object is saved for every inserted record. Before each
							// later save it moves forward one odometer step and one time step, and
							// its tab id is set back to null.
							sqlRif.registraRifornimento(rif);
							while (quantiAggiungere > 1) {
								quantiAggiungere--;
								rif.setTabId(null);
								rif.setOdo(rif.getOdo() + odoInteri);
								rif.setDataRif(rif.getDataRif() + intervallo);
								sqlRif.registraRifornimento(rif);
							}
							// Once the inserts are done, the vehicle odometer is updated, the list
							// is reloaded, and the search runs again with null to look for a
							// further gap.
							new SqlMezzo().aggiornaOdo(udid);
							rinfrescaRifornimenti();

							dialogCorrente.dismiss();
							richiamaMissing(null);

						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialogCorrente, @NonNull DialogAction which) {
							dialogCorrente.dismiss();
						}
					})
					.build();

			View alertMissing = dialog.getCustomView();
			quanti = (EditText) alertMissing.findViewById(R.id.quanti);
			// Fills the form with the suggested count, a default note and the dates at both ends
			// of the gap.
			quanti.setText(String.format(Locale.getDefault(), "%d", me.getQuantiPersi()));
			note = (EditText) alertMissing.findViewById(R.id.note);
			note.setText(getResources().getString(R.string.missing_entry));

			TextView dataDa = (TextView) alertMissing.findViewById(R.id.dataDa);
			TextView dataA = (TextView) alertMissing.findViewById(R.id.dataA);
			dataDa.setText(df.format(me.getDataDa()));
			dataA.setText(df.format(me.getDataA()));

			dialog.show();
		} else {
			// Retry sets the threshold to 1.5, which fails this test, so the offer appears at most
			// once until the next reload puts it back to 2.
			if (tentaPersi > 1.5 && v != null) {
				MaterialDialog altro = new MaterialDialog.Builder(activity)
						.title(getResources().getString(R.string.missing_entry))
						.maxIconSize(R.dimen.icon_size)
						.negativeText(getResources().getString(android.R.string.no))
						.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_local_gas_station_black_36dp))
						.content(R.string.no_missing)
						.positiveText(R.string.retry)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialogCorrente, @NonNull DialogAction which) {
								tentaPersi = 1.5;
								richiamaMissing(null);
							}
						})
						.build();
				altro.show();
			} else {
				Toast.makeText(activity, getString(R.string.no_missing), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		allItems = new ArrayList<>(20);
	}

	/**
	 * Adds dy only in the direction that would change the menu button's state, and toggles once
	 * the sum passes MINIMUM. The check runs before the add, so downward steps of 10, 10 and 10
	 * give a sum of 30, and the button hides on the next callback.
	 */
	private RecyclerView.OnScrollListener customScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			if (mFabIsShown && scrollDist > MINIMUM) {
				hideFab();
				scrollDist = 0;
			} else if (!mFabIsShown && scrollDist < -MINIMUM) {
				showFab();
				scrollDist = 0;
			}
			if (mFabIsShown && dy > 0 || (!mFabIsShown && dy < 0)) {
				scrollDist += dy;
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

			super.onScrollStateChanged(recyclerView, newState);
		}
	};

	/**
	 * Cancels any fade still running so a pending hide cannot finish, then fades the button in
	 * over 200 ms.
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
	 * The flag is cleared first, so the delayed runnable removes the button after the 400 ms fade
	 * only if showFab has not run in the meantime.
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
	 * The background step rereads the active vehicle and its records, and marks the records that
	 * have a photo. onPostExecute then publishes the rows to the adapter on the main thread and
	 * tells MainActivity whether there is any data.
	 */
	private void rinfrescaRifornimenti() {
		(new AsyncTask<Integer, Void, Void>() {
				@Override
				protected Void doInBackground(Integer... params) {
					tentaPersi = 2;
					udid = "";
					udid = variePreferenze.getString("veicoloAttivo", "");
					dbMezzo = new SqlMezzo().getMezzo(udid);

					// tempItems is replaced with the newly loaded list, and allItems is refilled
					// from it for the filter and brand grouping.
					tempItems = new SqlRif().getArrayConsumo(2, udid);
					allItems.clear();
					allItems.addAll(tempItems);

					for (DbConsumo rif : tempItems) {
						System.out.println("Ecco qui aa calcolato " + rif.getConsumoCalcolato() + " medio " + rif.getConsumoCalcolatoMedio() + " medx " + rif.getConsumoMedio());
					}
					Map<String, Integer> mappa = new HashMap<>(20);

					try {
						// Photo files live in the app's external "photos" folder. Only names
						// longer than 36 characters are counted, keyed by the part before the
						// first dot, and a record has a photo when its tab id is one of those
						// keys. If the folder is missing or empty, the flags are left unchanged,
						// and any exception is printed and ignored.
						String destinationPath = MyApplication.getInstance().getAppContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator;
						File storageDir = new File(destinationPath);
						File[] files = storageDir.listFiles();
						if (files != null && files.length > 0) {
							for (File amico : files) {
								if (amico.getName().length() > 36) {
									String uuidFoto = amico.getName().replaceAll("\\..*", "");
									mappa.put(uuidFoto, 1);
								}
							}
							for (DbConsumo fatto : tempItems) {
								if (mappa.containsKey(fatto.getTabId())) {
									fatto.setHaFoto(true);
								} else {
									fatto.setHaFoto(false);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mContentItems.clear();
					mContentItems.addAll(tempItems);
					mAdapter.notifyDataSetChanged();
					if (activity != null) {
						if (mContentItems.size() < 1) {
							((MainActivity)activity).noData();
						} else {
							((MainActivity)activity).siData();
						}
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Repeats the empty/non-empty notice to MainActivity for the rows currently shown.
	 */
	public void seDati() {
		if (activity != null) {
			if (mContentItems.size() < 1) {
				((MainActivity)activity).noData();
			} else {
				((MainActivity)activity).siData();
			}
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs only once per argument set, because daId is cleared at the end. With function "V",
		// the record is opened for editing, either from the loaded rows or from the database.
		if (daId != null) {
			boolean presente = false;
			for (DbConsumo rif : mContentItems) {
				if (rif.getTabId().equals(daId)) {
					if (daFunzione != null && daFunzione.equals("V")) {
						currentRif = new SqlRif().getRif(rif.getTabId());
						FragmentManager fm = getChildFragmentManager();
						DialogRifornimento editNameDialogFragment = DialogRifornimento.newInstance(currentRif.getTabId(), null);
						editNameDialogFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen);
						editNameDialogFragment.show(fm, "fragment_rifornimento");
					}
					presente = true;
					break;
				}
			}
			// The first resume comes before rinfrescaRifornimenti has loaded the rows, so an id
			// not among them is looked up in the database.
			if (!presente && daFunzione != null && daFunzione.equals("V")) {
				currentRif = new SqlRif().getRif(daId);
				if (currentRif.getTabId() != null) {
					DialogRifornimento editNameDialogFragment = DialogRifornimento.newInstance(currentRif.getTabId(), null);
					editNameDialogFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Dialog_FullScreen);
					editNameDialogFragment.show(getChildFragmentManager(), "fragment_rifornimento");
				}
			}
			daId = null;
		}
	}

	@Override
	public void  onRequestPermissionsResult(int requestCode,String permissions[], int [] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Only a refusal is reported; a granted request needs no further action.
			case REQUEST_WRITE_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
					Toast.makeText(activity, getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void chiedePermessi() {
	};

	/**
	 * Builds the export dialog. Its default range is the current calendar year, and the chosen
	 * period position, type and range go to the matching exporter when OK is pressed.
	 */
	public void richiamaShare(View view) {
		chiedePermessi();
		MaterialDialog.Builder dialogShareBuilder = new MaterialDialog.Builder(activity)
				.title(getResources().getString(R.string.Share))
				.customView(R.layout.alert_share_rifornimenti, false)
				.positiveText(getResources().getString(android.R.string.ok))
				.maxIconSize(R.dimen.icon_size)
				.negativeText(getResources().getString(android.R.string.no))
				.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_light_blue_600_36dp))
				.autoDismiss(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Spinner positions are passed to the exporters as strings. Type 0 is PDF,
						// 1 is Excel, 2 is CSV, and 3 is the sheet that also saves the business
						// name under "rag_soc".
						String periodo = String.valueOf(spinnerPeriodo.getSelectedItemPosition());
						String tipo = String.valueOf(spinnerTipo.getSelectedItemPosition());
						if (tipo.equals("0")) {
							PdfRifornimenti pdfRif = new PdfRifornimenti();
							pdfRif.preparaPDF(getContext(), udid, periodo, dataDaValue, dataAValue, naturalOrder.isChecked());
						}
						if (tipo.equals("1")) {
							ExcelRifornimenti excelRif = new ExcelRifornimenti();
							excelRif.preparaEXCEL(getContext(), udid, periodo, dataDaValue, dataAValue, naturalOrder.isChecked());
						}
						if (tipo.equals("2")) {
							CsvRifornimenti csvRif = new CsvRifornimenti();
							csvRif.preparaCSV(getContext(), udid, periodo, dataDaValue, dataAValue, naturalOrder.isChecked());
						}
						if (tipo.equals("3")) {
							variePreferenze.edit().putString("rag_soc", ragioneSociale.getText().toString()).apply();
							PdfRifornimenti pdfRif = new PdfRifornimenti();
							pdfRif.preparaPDFScheda(getContext(), udid, periodo, switchIncludiIndirizzi.isChecked(), false, dataDaValue, dataAValue);
						}
						dialogShare.dismiss();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialogShare.dismiss();
					}
				});

		dialogShare = dialogShareBuilder.build();

		View alertShare = dialogShare.getCustomView();

		LinearLayout layoutScheda = (LinearLayout) alertShare.findViewById(R.id.layout_scheda);

		final LinearLayout layoutData = (LinearLayout) alertShare.findViewById(R.id.layout_date);

		Resources res = this.getResources();

		spinnerPeriodo = (Spinner) dialogShare.findViewById(R.id.spinPeriodo);
		dataDa = (TextView) dialogShare.findViewById(R.id.data_partenza);
		dataA = (TextView) dialogShare.findViewById(R.id.data_finale);
		naturalOrder = (CheckBox) dialogShare.findViewById(R.id.natural_order);

		// gc becomes the first millisecond of the current year by setting each field from month to
		// millisecond to its minimum; gc1 below becomes the last millisecond by setting each to
		// its maximum.
		Calendar gc = Calendar.getInstance();
		gc.set(Calendar.MONTH, gc.getActualMinimum(Calendar.MONTH));
		gc.set(Calendar.DAY_OF_MONTH, gc.getActualMinimum(Calendar.DAY_OF_MONTH));
		gc.set(Calendar.HOUR_OF_DAY, gc.getActualMinimum(Calendar.HOUR_OF_DAY));
		gc.set(Calendar.MINUTE, gc.getActualMinimum(Calendar.MINUTE));
		gc.set(Calendar.SECOND, gc.getActualMinimum(Calendar.SECOND));
		gc.set(Calendar.MILLISECOND, gc.getActualMinimum(Calendar.MILLISECOND));
		dataDaValue = gc.getTimeInMillis();
		Calendar gc1 = Calendar.getInstance();
		gc1.set(Calendar.MONTH, gc1.getActualMaximum(Calendar.MONTH));
		gc1.set(Calendar.DAY_OF_MONTH, gc1.getActualMaximum(Calendar.DAY_OF_MONTH));
		gc1.set(Calendar.HOUR_OF_DAY, gc1.getActualMaximum(Calendar.HOUR_OF_DAY));
		gc1.set(Calendar.MINUTE, gc1.getActualMaximum(Calendar.MINUTE));
		gc1.set(Calendar.SECOND, gc1.getActualMaximum(Calendar.SECOND));
		gc1.set(Calendar.MILLISECOND, gc1.getActualMaximum(Calendar.MILLISECOND));
		dataAValue = gc1.getTimeInMillis();
		dataDa.setText(df.format(dataDaValue));
		dataA.setText(df.format(dataAValue));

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

		spinnerPeriodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				// Position 7 of the period spinner shows the custom date fields, and every other
				// position hides them.
				if (pos == 7) {
					layoutData.setVisibility(View.VISIBLE);
				} else {
					layoutData.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		spinnerTipo = (Spinner) dialogShare.findViewById(R.id.spinTipo);
		spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				// Type 3 shows the business-name section with a fade and moves focus to the name
				// field.
				if (pos == 3) {
					visualizza(layoutScheda, true);
					ragioneSociale.requestFocus();
				} else {
					visualizza(layoutScheda, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		ragioneSociale = (EditText) alertShare.findViewById(R.id.business_name);
		ragioneSociale.setText(variePreferenze.getString("rag_soc", ""));
		switchIncludiIndirizzi = (SwitchCompat) alertShare.findViewById(R.id.switch_indirizzi);

		// Copies the periods array and adds the "choose" label as one extra, final option.
		String[] opzioni = new String[res.getStringArray(R.array.periods).length + 1];
		int iterazione = 0;
		for (String opzione : res.getStringArray(R.array.periods)) {
			opzioni[iterazione] = res.getStringArray(R.array.periods)[iterazione];
			iterazione++;
		}
		opzioni[iterazione] = getContext().getString(R.string.choose);

		MyArrayAdapter arrayAdapter = new MyArrayAdapter(activity, activity.getResources().getString(R.string.period), opzioni, R.layout.custom_spinner);
		spinnerPeriodo.setAdapter(arrayAdapter);

		MyArrayAdapter arrayTipi = new MyArrayAdapter(activity, activity.getResources().getString(R.string.type), res.getStringArray(R.array.exports), R.layout.custom_spinner);
		spinnerTipo.setAdapter(arrayTipi);

		dialogShare.show();
	}

	/**
	 * Sorts the list in place by brand using case-sensitive String order, so the empty brand comes
	 * first and its label appears right after the all-stations entry.
	 */
	private ArrayList<StazioniPerPrezzi> ordinaPrezzi(ArrayList<StazioniPerPrezzi> inputList) {
		Collections.sort(inputList, new Comparator<StazioniPerPrezzi>() {
			@Override
			public int compare(StazioniPerPrezzi p1, StazioniPerPrezzi p2) {
				return p1.getMarca().compareTo(p2.getMarca());
			}
		});
		return inputList;
	}

	/**
	 * Makes the layout visible before a fade-in so it can be seen, and sets the final visibility
	 * when the animation ends, so a fade-out leaves it GONE.
	 */
	private void visualizza(final LinearLayout linearLayout, final boolean visualizza) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
		if (visualizza) {
			linearLayout.setVisibility(View.VISIBLE);
		}
		linearLayout.animate().setDuration(shortAnimTime).alpha(
				visualizza ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				linearLayout.setVisibility(visualizza ? View.VISIBLE : View.GONE);
			}
		});
		return;
	}

	/**
	 * Any close of the record dialog reloads the list, whatever the arguments.
	 */
	@Override
	public void onFinishRifornimentoDialog(String inputText, int modificato) {
		rinfrescaRifornimenti();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Removes the scroll listeners so the menu button is no longer driven by a list that is
		// being destroyed.
		if (mRecyclerView != null) {
			mRecyclerView.clearOnScrollListeners();
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		// Starts from the stored value for that tag and replaces only year, month and day. The
		// time of day is kept, so a filter start at 00:00 or an end at 23:59:59.999 keeps covering
		// whole days.
		Calendar gc = Calendar.getInstance(Locale.getDefault());
		if (dialog.getTag().equals("DatePickerDialog")) {
			gc.setTimeInMillis(currentRif.getDataRif());
		} else {
			if (dialog.getTag().equals("data1")) {
				gc.setTimeInMillis(dataDaValue);
			}
			if (dialog.getTag().equals("data2")) {
				gc.setTimeInMillis(dataAValue);
			}
			if (dialog.getTag().equals("data3")) {
				gc.setTimeInMillis(dataDaFiltroValue);
			}
			if (dialog.getTag().equals("data4")) {
				gc.setTimeInMillis(dataAFiltroValue);
			}
		}
		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.MONTH, month);
		gc.set(Calendar.DAY_OF_MONTH, day);
		if (dialog.getTag().equals("data1")) {
			dataDa.setText(df.format(gc.getTimeInMillis()));
			dataDaValue = gc.getTimeInMillis();
		} else if (dialog.getTag().equals("data2")) {
			dataA.setText(df.format(gc.getTimeInMillis()));
			dataAValue = gc.getTimeInMillis();
		} else if (dialog.getTag().equals("data3")) {
			// Changing either filter date clears the reversed-range marks on both fields.
			dataDaFiltro.setText(df.format(gc.getTimeInMillis()));
			dataDaFiltro.setError(null);
			dataAFiltro.setError(null);
			dataDaFiltroValue = gc.getTimeInMillis();
		} else if (dialog.getTag().equals("data4")) {
			dataAFiltro.setText(df.format(gc.getTimeInMillis()));
			dataDaFiltro.setError(null);
			dataAFiltro.setError(null);
			dataAFiltroValue = gc.getTimeInMillis();
		}
	}

	/**
	 * cosa 1 to 4 picks which stored value seeds the picker, and the tag "data" + cosa tells
	 * onDateSet where to write the result.
	 */
	private void prendiData(View v, int cosa) {
		Calendar gc = Calendar.getInstance(Locale.getDefault());
		if (cosa == 1) {
			gc.setTimeInMillis(dataDaValue);
		}
		if (cosa == 2) {
			gc.setTimeInMillis(dataAValue);
		}
		if (cosa == 3) {
			gc.setTimeInMillis(dataDaFiltroValue);
		}
		if (cosa == 4) {
			gc.setTimeInMillis(dataAFiltroValue);
		}
		DatePickerDialog mDatePicker = DatePickerDialog.newInstance(ListaRifFragment.this,
				gc.get(Calendar.YEAR),
				gc.get(Calendar.MONTH),
				gc.get(Calendar.DAY_OF_MONTH));
		// The picker is shown through the activity's framework fragment manager.
		mDatePicker.show(activity.getFragmentManager(), "data" + cosa);
	}

	@Override
	public void onMenuExpanded() {
		// The overlay follows the menu state, so a tap anywhere outside the menu collapses it.
		cassettoAperto.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMenuCollapsed() {
		cassettoAperto.setVisibility(View.GONE);
	}


}
