/*
 * Shows a full-screen dialog that charts the active vehicle's refuel history: a type spinner picks
 * the chart, a year spinner filters it, and a share button exports it as an image. The static code
 * currentGraf names the chart. Types 1–3 and 5–8 go to the line chart through setupChart, 4 and 11
 * to the bar chart, and 9, 10 and 12 to the scatter chart through scatConsumi, scatKmGg and
 * scatYearConsumo. The spinners, the two chart buttons and update() all end in rinfrescaGraf,
 * which reloads the vehicle from preferences, loads its records into iConsumi or iChilometri, and
 * redraws only the chart view that matches currentGraf. The scatter and monthly builders read
 * iConsumi, so rinfrescaGraf must fill it before they run, and primaVolta keeps the first
 * selection event from redrawing.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.oggetti.ValoreElineData;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsTextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Implements Updateable so other screens can ask it to reload through update(); all chart state is
 * per instance except currentGraf, which is static.
 */
public class DialogConsumo extends DialogFragment implements Updateable {

	/**
	 * Key of the active vehicle, read from the "veicoloAttivo" preference by onCreateDialog,
	 * rinfrescaAuto and rinfrescaGraf; it is an empty string when the preference is unset.
	 */
	private String udid;
	/**
	 * Active vehicle, used for the unit labels and by every calcolaConsumo call; it is reloaded at
	 * the start of rinfrescaGraf.
	 */
	private DbMezzo dbMezzo;
	/**
	 * Refuel records of the active vehicle, loaded by rinfrescaGraf for every type except 4 and
	 * read by the three scatter builders and by datiConsumoMese.
	 */
	private ArrayList<DbConsumo> iConsumi;
	/**
	 * Mileage records, loaded only when currentGraf is 4 and passed to generateDataBarChilometri.
	 */
	private ArrayList<Chilometraggio> iChilometri;
	private LineChart lineChart;
	private ScatterChart scatterChart;
	private BarChart barChart;
	/**
	 * 0 until the first spinner selection or chart-button click, which only records the choice and
	 * sets it to 1; later events call rinfrescaGraf. Both spinners and both chart buttons share
	 * this one flag.
	 */
	private int primaVolta = 0;
	private CardView laCard;
	private Spinner spinAnno;
	private Spinner spinTipo;
	/**
	 * Year filter passed to every chart builder; 0 means all years, and it is set by the year
	 * spinner's position 0 and reset by update().
	 */
	private int annoScelto;
	/**
	 * Year spinner labels: position 0 is the localized all-years text and the rest are years as
	 * strings, parsed back with Integer.parseInt when selected.
	 */
	private String[] gliAnni;
	/**
	 * Locale number format with at most three decimals, used for the average-line label and by
	 * MyYAxisValueFormatter; onCreateDialog sets it before any chart is built.
	 */
	private NumberFormat doubleThreeDigits;
	/**
	 * Layout inflated on its own and only passed to mettiNellaVista when a chart image is shared.
	 */
	private View shareView;
	/**
	 * X labels of the current line data, handed to the marker views built in setupChart;
	 * rinfrescaGraf assigns it just before calling setupChart.
	 */
	private ArrayList<String> leDate;
	/**
	 * Static, so it is shared by every instance and keeps the last chart type after the dialog
	 * closes. The spinner and buttons set 1–4 and 7–12, while 5 and 6 are set only through
	 * newInstance. The pairs 7/9, 8/10 and 11/12 share one spinner position and one label.
	 */
	private static int currentGraf = 1;
	/**
	 * The line and scatter buttons switch between the two views of a pair; the type spinner hides
	 * them for positions 0–3, and sharing hides them during the capture.
	 */
	private IconicsButton bottoneLine;
	private IconicsButton bottoneScatter;
	private IconicsTextView bottoneInfo;
	/**
	 * Last tooltip opened by the info button, kept so that a second tap can dismiss it.
	 */
	private Tooltip tooltipInfo;

	/**
	 * Empty public constructor, which the fragment framework needs to re-create the dialog;
	 * callers choose the chart through newInstance.
	 */
	public DialogConsumo() {
	}


	/**
	 * Resets annoScelto before anything else so the redraw is not filtered by a year the vehicle
	 * may lack. It then rebuilds the year spinner for the current vehicle and redraws.
	 */
	@Override
	public void update() {
		annoScelto = 0;
		rinfrescaAuto();
		System.out.println("aaasssaaa inUpdate");

		rinfrescaGraf();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	/**
	 * Stretches the dialog window to fill the screen once it exists; any exception from a missing
	 * window is printed and ignored.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			try {
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the type in the static currentGraf rather than in fragment arguments, so it applies
	 * to whichever instance builds its view next and is not kept in a saved state.
	 */
	public static DialogConsumo newInstance(int mCurrentGraf) {
		DialogConsumo dialog = new DialogConsumo();
		currentGraf = mCurrentGraf;
		return dialog;
	}

	/**
	 * Drops the title bar before the view is created; the content itself comes from the
	 * AlertDialog built in onCreateDialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
    /**
     * Builds the whole UI: it inflates the layout and wires the chart, info and share buttons and
     * both spinners, then selects the spinner position for currentGraf, whose listener sets the
     * visible chart. setRetainInstance(true) keeps this instance, and so its fields, across
     * configuration changes.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = super.onCreateDialog(savedInstanceState);
        try {
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRetainInstance(true);
        AlertDialog.Builder answer = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);
        answer.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View mView = inflater.inflate(R.layout.fragment_graf_consumo, null);
        shareView = inflater.inflate(R.layout.print_share_view, null);
        laCard = mView.findViewById(R.id.la_card);
        // With theme number 1 the card is transparent; for other themes setupChart or the bar
        // methods give it a background later.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
			laCard.setCardBackgroundColor(Color.TRANSPARENT);
		}
		doubleThreeDigits = NumberFormat.getNumberInstance();
		doubleThreeDigits.setMaximumFractionDigits(3);

		final NumberFormat twoDigits = NumberFormat.getNumberInstance();
		twoDigits.setMaximumFractionDigits(2);

		final NumberFormat oneDigitExactly = NumberFormat.getNumberInstance();
		oneDigitExactly.setMaximumFractionDigits(1);
		oneDigitExactly.setMinimumFractionDigits(1);
		// Area captured as a bitmap by the share button.
		final LinearLayout llShareView = mView.findViewById(R.id.share_view);
		final IconicsButton shareButton = mView.findViewById(R.id.share_button);
		bottoneScatter = mView.findViewById(R.id.bottone_scatter);
		// Switches to the scatter view of the current pair: 11/12 give 12, 7/9 give 9 and any
		// other value gives 10. For example, a tap while on line type 8 sets 10, and rinfrescaGraf
		// then calls scatKmGg.
		bottoneScatter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (currentGraf == 12 || currentGraf == 11) {
					currentGraf = 12;
				} else if (currentGraf == 7 || currentGraf == 9) {
					currentGraf = 9;
				} else {
					currentGraf = 10;
				}
				if (primaVolta > 0) {
					System.out.println("aaasssaaa inClick1");

					rinfrescaGraf();
				}
				primaVolta = 1;
			}
		});
		bottoneLine = mView.findViewById(R.id.bottone_line);
		// Mirrors the scatter button: 11/12 give 11 (the monthly bar chart), 7/9 give 7 and any
		// other value gives 8. For example, a tap while on scatter type 12 sets 11, and
		// rinfrescaGraf then calls mettiBarConsumoMese.
		bottoneLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentGraf == 12 || currentGraf == 11) {
					currentGraf = 11;
				} else if (currentGraf == 7 || currentGraf == 9) {
					currentGraf = 7;
				} else {
					currentGraf = 8;
				}
				if (primaVolta > 0) {
					System.out.println("aaasssaaa inClick2");

					rinfrescaGraf();
				}
				primaVolta = 1;

			}
		});

		bottoneInfo = mView.findViewById(R.id.info_graph);
		// Picks the help text for the current pair; the three tests cannot overlap, and types 1–4
		// match none of them, so no tooltip opens for those types.
		bottoneInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("Cliccato");
				if (currentGraf == 12 || currentGraf == 11) {
					viewTooltipInfo(v, getContext().getString(R.string.info_graph_consumption_month));
				}
				if (currentGraf == 10 || currentGraf == 8) {
					viewTooltipInfo(v, getContext().getString(R.string.info_graph_consumption_distance_day));
				}
				if (currentGraf == 7 || currentGraf == 9) {
					viewTooltipInfo(v, getContext().getString(R.string.info_graph_consumption_price));
				}
			}
		} );


		// Exports the visible chart in order. It sets an opaque background, hides the pair
		// buttons, captures llShareView, builds a unit description for currentGraf, lets
		// mettiNellaVista add the vehicle name and description, shares the result, and then
		// restores the transparent background and the buttons. The capture must sit between hiding
		// and restoring, or the buttons would appear in the image.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String descrizione = "";
				// The colour depends on the theme and only affects the image, since llShareView is
				// set back to transparent right after sharing.
				if (MyApplication.getInstance().getNumeroTema() != 1) {
					llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

				} else {
					llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_grey_900));
				}
				if (currentGraf == 9 || currentGraf == 7 || currentGraf == 10 || currentGraf == 8 || currentGraf == 12|| currentGraf == 11) {
					if (bottoneLine != null && bottoneScatter != null && bottoneInfo != null) {
						bottoneLine.setVisibility(View.INVISIBLE);
						bottoneScatter.setVisibility(View.INVISIBLE);
						bottoneInfo.setVisibility(View.INVISIBLE);
					}
				}
				final Bitmap bitmap = TabAdapter.loadBitmapFromView(llShareView, v);
				// Each description matches the tipiConsumo spinner label for the same type, so the
				// shared title names the chart as the spinner does.
				if (currentGraf == 1) {
					descrizione = String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrLitri1(dbMezzo));
				} else if (currentGraf == 2) {
					descrizione = TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione();
				} else if (currentGraf == 3) {
					descrizione = String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo));
				} else if (currentGraf == 4) {
					descrizione = String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), getResources().getString(R.string.algg));

				} else if (currentGraf == 9 || currentGraf == 7) {
					descrizione = String.format("%s - %s/%s",
								TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
								TabAdapter.getInstance().getSimboloCurrency(),
								TabAdapter.getInstance().getStrLitri1(dbMezzo));
				} else if (currentGraf == 10 || currentGraf == 8) {
					descrizione = String.format("%s - %s %s",
						TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
						TabAdapter.getInstance().getStrChilometri(dbMezzo),
						getContext().getString(R.string.algg));
				}  else if (currentGraf == 12 || currentGraf == 11) {
					descrizione = String.format("%s - %s",
							TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
							getContext().getString(R.string.month));
				}
				// The bitmap title reads "vehicle - description", and the share text puts the app
				// name in front of the same two parts.
				final Bitmap bitConTesto = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bitmap,
						String.format(Locale.getDefault(),"%s - %s", dbMezzo.getNome(), descrizione)
						);
				TabAdapter.getInstance().shareBitmap(getContext(), bitConTesto, "share",
						String.format(Locale.getDefault(),"%s - %s %s",
								getContext().getString(R.string.app_name),
								dbMezzo.getNome(), descrizione),
						getContext().getResources().getString(R.string.Statistiche), "DialogConsumo");
				llShareView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
				// Types 1–4 are left alone because the spinner has already hidden their buttons;
				// restoring those buttons to VISIBLE would show them on charts that have no second
				// view.
				if (currentGraf == 9 || currentGraf == 7 || currentGraf == 10 || currentGraf == 8|| currentGraf == 12|| currentGraf == 11) {
					if (bottoneLine != null && bottoneScatter != null && bottoneInfo != null) {
						bottoneLine.setVisibility(View.VISIBLE);
						bottoneScatter.setVisibility(View.VISIBLE);
						bottoneInfo.setVisibility(View.VISIBLE);
					}
				}

			}
		});


		// Reads the active vehicle here to build the spinner labels; rinfrescaGraf reads it again
		// on each redraw.
		udid = "";
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		udid = mPreferences.getString("veicoloAttivo", "");
		SqlMezzo mezzoAttivo = new SqlMezzo();
		dbMezzo = mezzoAttivo.getMezzo(udid);
		SqlRif rif = new SqlRif();
		lineChart = mView.findViewById(R.id.line_chart);
		barChart = mView.findViewById(R.id.bar_chart);



		barChart.setNoDataText(getString(R.string.no_chart_data));
		scatterChart = mView.findViewById(R.id.scatter_chart);
		scatterChart.setNoDataText(getString(R.string.no_chart_data));
		// Styles the chart's info paint, which draws the no-data message.
		Paint pozBar = barChart.getPaint(PieChart.PAINT_INFO);
		pozBar.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
		pozBar.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));

		spinAnno = mView.findViewById(R.id.spinner_anno);
		spinTipo = mView.findViewById(R.id.spinner_tipo);
		// Years that have records for this vehicle. A placeholder is put at position 0 and
		// replaced by the localized all-years label, so only positions above 0 hold parseable
		// years. rinfrescaAuto repeats this block, so the two must stay in step.
		ArrayList<Integer> dieciAnni = rif.getGliAnniTutti(udid);
		ArrayList<String> dieciAnniString = new ArrayList<>();
		dieciAnniString.add(0, "all_years");
		for (Integer i : dieciAnni) {
			dieciAnniString.add(String.format("%s", i ));
		}
		gliAnni = new String[dieciAnniString.size()];
		int conta = 0;
		for (String s : dieciAnniString) {
			if (conta == 0) {
				gliAnni[conta] = getString(R.string.All_years);
			} else {
				gliAnni[conta] = s;
			}
			conta++;
		}
		MyArrayAdapter mam = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.year), gliAnni, R.layout.custom_spinner);
		spinAnno.setAdapter(mam);
		// Position 0 maps to annoScelto 0, meaning no filter; any other position holds a year
		// label, which is parsed into the int that the chart builders compare with Calendar.YEAR.
		spinAnno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View vv, int i, long l) {
				if (i == 0) {
					annoScelto = 0;
				} else {
					annoScelto = Integer.parseInt(gliAnni[i]);
				}
				if (primaVolta > 0) {
					System.out.println("aaasssaaa inClick3");

					rinfrescaGraf();
				}
				primaVolta = 1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// Seven labels. Positions 0–3 select types 1–4, and positions 4, 5 and 6 select types 9,
		// 10 and 12, as decided in the listener below. calcolaConsumo is called with zero amounts
		// and only its getSoloDescrizione text is used.
		String[] tipiConsumo = {
				String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrLitri1(dbMezzo)),
				TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
				String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrChilometri(dbMezzo)),
				String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), getResources().getString(R.string.algg)),
				String.format("%s - %s/%s",
						TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
						TabAdapter.getInstance().getSimboloCurrency(),
						TabAdapter.getInstance().getStrLitri1(dbMezzo)),
				String.format("%s - %s %s",
						TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
						TabAdapter.getInstance().getStrChilometri(dbMezzo),
						getContext().getString(R.string.algg)),
				String.format("%s - %s",
						TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1).getSoloDescrizione(),
						getContext().getString(R.string.month)),


		};

		MyArrayAdapter tipoAdapter = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.type), tipiConsumo, R.layout.custom_spinner);
		// Shows the chart view for the chosen position, hides the others, then sets currentGraf.
		// Positions 4–6 show the scatter view and the pair buttons. Position 6 gives the line
		// button a bar icon because its partner, type 11, is drawn as bars. Positions 0–3 hide the
		// buttons, since those types have no second view.
		spinTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
				if (i == 3) {
					lineChart.setVisibility(View.GONE);
					scatterChart.setVisibility(View.GONE);
					barChart.setVisibility(View.VISIBLE);
					bottoneLine.setVisibility(View.GONE);
					bottoneScatter.setVisibility(View.GONE);
					bottoneInfo.setVisibility(View.GONE);
					currentGraf = 4;
				} else if (i == 4) {
					bottoneLine.setText("{cmd-chart-line}");
					bottoneLine.setVisibility(View.VISIBLE);
					bottoneScatter.setVisibility(View.VISIBLE);
					bottoneInfo.setVisibility(View.VISIBLE);
					lineChart.setVisibility(View.GONE);
					barChart.setVisibility(View.GONE);
					scatterChart.setVisibility(View.VISIBLE);
					currentGraf = 9;
				} else if (i == 5) {
					bottoneLine.setText("{cmd-chart-line}");
					bottoneLine.setVisibility(View.VISIBLE);
					bottoneScatter.setVisibility(View.VISIBLE);
					bottoneInfo.setVisibility(View.VISIBLE);
					scatterChart.setVisibility(View.VISIBLE);
					lineChart.setVisibility(View.GONE);
					barChart.setVisibility(View.GONE);
					currentGraf = 10;
				} else if (i == 6) {
					bottoneLine.setText("{cmd-chart-bar}");
					bottoneLine.setVisibility(View.VISIBLE);
					bottoneScatter.setVisibility(View.VISIBLE);
					bottoneInfo.setVisibility(View.VISIBLE);
					scatterChart.setVisibility(View.VISIBLE);
					lineChart.setVisibility(View.GONE);
					barChart.setVisibility(View.GONE);
					currentGraf = 12;
				} else {
					bottoneLine.setVisibility(View.GONE);
					bottoneScatter.setVisibility(View.GONE);
					bottoneInfo.setVisibility(View.GONE);
					scatterChart.setVisibility(View.GONE);
					lineChart.setVisibility(View.VISIBLE);
					barChart.setVisibility(View.GONE);
					// Only positions 0, 1 and 2 reach this branch, which maps them to types 1, 2
					// and 3.
					currentGraf = i+1;
				}
				if (primaVolta > 0) {
					System.out.println("aaasssaaa inClick4");
					rinfrescaGraf();
				}
				primaVolta = 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		spinTipo.setAdapter(tipoAdapter);
		lineChart.setNoDataText(getString(R.string.no_chart_data));
		lineChart.setOnChartGestureListener(null);
		Paint poz = lineChart.getPaint(PieChart.PAINT_INFO);
		poz.setTextSize(getResources().getDimension(R.dimen.no_chart_data));
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
		} else {
			poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
		}

		if (currentGraf == 0) currentGraf = 1;
		// Selects position currentGraf - 1, e.g. currentGraf 4 selects the km-per-day item at
		// index 3. A value of 0 is first mapped to 1 so the index is never negative. The
		// line/scatter pairs 7/9, 8/10 and 11/12 select positions 4, 5 and 6.
		int posTipo = currentGraf - 1;
		if (currentGraf == 7 || currentGraf == 9) {
			posTipo = 4;
		} else if (currentGraf == 8 || currentGraf == 10) {
			posTipo = 5;
		} else if (currentGraf == 11 || currentGraf == 12) {
			posTipo = 6;
		}
		// When the listener runs for this position it resets currentGraf from the position. For
		// example, currentGraf 7 selects position 4, and the listener then sets 9, the scatter
		// view of that pair.
		spinTipo.setSelection(posTipo);


		answer.setView(mView);
		return answer.create();
	}

	/**
	 * Works as a toggle: a tap while a tooltip is showing only dismisses it, and otherwise a new
	 * cancelable tooltip with the given text opens at the bottom gravity of v.
	 */
	private void viewTooltipInfo(View v, String text) {
		if (tooltipInfo != null && tooltipInfo.isShowing()) {
			tooltipInfo.dismiss();
			return;
		}
		tooltipInfo = new Tooltip.Builder(v)
				.setText(text)
				.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue_500))
				.setTextColor(ContextCompat.getColor(getContext(), R.color.white))
				.setCornerRadius(6f)
				.setCancelable(true)
				.setGravity(Gravity.BOTTOM)
				.setDismissOnClick(true)
				.show();
	}

	/**
	 * Puts data on the line chart and styles it for tipo, which is the currentGraf value from
	 * rinfrescaGraf. Types 5–8 get a right axis whose labels are the plotted value divided by
	 * calcolaAsse2, plus a two-value marker. Other types get one axis, a one-value marker and a
	 * limit line at the mean. Callers pass only data with at least one data set, because the mean
	 * loop reads data set 0.
	 */
	private void setupChart(final LineChart pChart, LineData data, int tipo, final double calcolaAsse2) {
		System.out.println("aaasssaaa setupChart");
		// Only the first data set gets white circle holes.
		if (data.getDataSetCount() >  0)
			((LineDataSet) data.getDataSetByIndex(0)).setCircleColorHole(Color.WHITE);
		pChart.setDescription("");
		pChart.setDrawGridBackground(true);
		pChart.setTouchEnabled(true);
		pChart.setDragEnabled(true);
		pChart.setScaleEnabled(true);
		pChart.setPinchZoom(false);
		pChart.setBackgroundColor(Color.WHITE);
		pChart.setData(data);

		pChart.getAxisLeft().setEnabled(true);
		pChart.getAxisLeft().setSpaceTop(20f);
		pChart.getAxisLeft().setSpaceBottom(10f);
		// Worked right-axis label: with calcolaAsse2 = 20, a grid value of 130 shows as 6.500 (in
		// a point-decimal locale), since 130 / 20 = 6.5 and "%.3f" keeps three decimals.
		if (tipo == 5) {
			pChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.orange_500));
			pChart.getAxisRight().setSpaceTop(20f);
			pChart.getAxisRight().setSpaceBottom(10f);
			pChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.purple_500));
			pChart.getAxisRight().setEnabled(true);
			pChart.getAxisRight().setValueFormatter(new YAxisValueFormatter() {

				@Override
				public String getFormattedValue(float value, YAxis yAxis) {

					return String.format(Locale.getDefault(), "%.3f",  value / calcolaAsse2);
				}
			});

		} else if (tipo == 6) {
			pChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_500));
			pChart.getAxisRight().setSpaceTop(20f);
			pChart.getAxisRight().setSpaceBottom(10f);
			pChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.purple_500));
			pChart.getAxisRight().setEnabled(true);
			pChart.getAxisRight().setValueFormatter(new YAxisValueFormatter() {

				@Override
				public String getFormattedValue(float value, YAxis yAxis) {
					return String.format(Locale.getDefault(), "%.3f",  value / calcolaAsse2);
				}
			});

		} else if (tipo == 7) {
			pChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_500));
			pChart.getAxisRight().setSpaceTop(20f);
			pChart.getAxisRight().setSpaceBottom(10f);
			pChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.orange_500));
			pChart.getAxisRight().setEnabled(true);
			pChart.getAxisRight().setValueFormatter(new YAxisValueFormatter() {

				@Override
				public String getFormattedValue(float value, YAxis yAxis) {

					return String.format(Locale.getDefault(), "%.3f",  value / calcolaAsse2);
				}
			});

		} else if (tipo == 8) {
			pChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_500));
			pChart.getAxisRight().setSpaceTop(20f);
			pChart.getAxisRight().setSpaceBottom(10f);
			pChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.brown_500));
			pChart.getAxisRight().setEnabled(true);
			// Type 8 uses "%.0f", so the same 130 / 20 = 6.5 is labelled 7.
			pChart.getAxisRight().setValueFormatter(new YAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, YAxis yAxis) {

					return String.format(Locale.getDefault(), "%.0f",  value / calcolaAsse2);
				}
			});
		} else {
			// The same lineChart is reused across redraws, so disabling the right axis here keeps
			// a formatter from an earlier type 5–8 draw from showing.
			pChart.getAxisRight().setEnabled(false);
		}
		XAxis xAxis = pChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);
		if (tipo == 1) {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_900));
		}
		if (tipo == 2) {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		}
		if (tipo == 3) {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_600));
		}
		// For types 5–8 the X label colour depends only on the theme: white for theme 1 and black
		// otherwise.
		if (tipo == 5 || tipo == 6 || tipo == 7 || tipo == 8) {
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			} else {
				xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			}
		}
		if (tipo == 9 || tipo == 10 || tipo == 12) {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.indigo_600));
		}

		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);


		pChart.getXAxis().setEnabled(true);

		Legend l = pChart.getLegend();
		// The legend is on only for tipo 7 and above, which among the values rinfrescaGraf passes
		// means types 7 and 8.
		if (tipo < 7)
			l.setEnabled(false);
		else
			l.setEnabled(true);
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			l.setTextColor(Color.WHITE);
		}
		// Only types 1–3 get a fade drawable; for other types myFadeDrawable stays null, so
		// setBackground removes the card background outside theme 1.
		Drawable myFadeDrawable = null;
		if (tipo == 1) {
			myFadeDrawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_orange_lite);

		}
		if (tipo == 2) {
			myFadeDrawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_green_lite);
		}
		if (tipo == 3) {
			myFadeDrawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_blue_lite);
		}
		if (MyApplication.getInstance().getNumeroTema() != 1) {
			laCard.setBackground(myFadeDrawable);
		} else {
			laCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
		}
		pChart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		pChart.setDrawBorders(false);
		pChart.setBorderColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.grey_500));

		pChart.setDrawGridBackground(true);
		pChart.setGridBackgroundColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), android.R.color.transparent));

		// Marker view
		if (tipo == 5) {
			pChart.setMarkerView(new CustomMarkerViewConsumoDouble(getActivity(), R.layout.tv_content_view_consumo_double, leDate, calcolaAsse2, R.color.orange_500, R.color.purple_500));
		} else if (tipo == 6) {
			pChart.setMarkerView(new CustomMarkerViewConsumoDouble(getActivity(), R.layout.tv_content_view_consumo_double, leDate, calcolaAsse2, R.color.green_500, R.color.purple_500));
		} else if (tipo == 7) {
			pChart.setMarkerView(new CustomMarkerViewConsumoDouble(getActivity(), R.layout.tv_content_view_consumo_double, leDate, calcolaAsse2, R.color.green_500, R.color.orange_500));
		} else if (tipo == 8) {
			pChart.setMarkerView(new CustomMarkerViewConsumoDouble(getActivity(), R.layout.tv_content_view_consumo_double, leDate, calcolaAsse2, R.color.green_500, R.color.brown_500));
		} else  {
			pChart.setMarkerView(new CustomMarkerViewConsumo(getActivity(), R.layout.tv_content_view_consumo, leDate));
		}

		l.setForm(Legend.LegendForm.CIRCLE);
		pChart.getAxisLeft().setValueFormatter(new MyYAxisValueFormatter());
		// Mean of the first data set, used for the average line. For example, values 6.0, 7.5 and
		// 9.0 give somma 22.5 and contaNum 3, so the line sits at 7.5 and is labelled with up to
		// three decimals.
		Float somma = 0f;
		int contaNum = 0;
		for (Entry s : ((LineDataSet) data.getDataSetByIndex(0)).getYVals()) {
			somma += s.getVal();
			contaNum++;
		}
		// Earlier limit lines are removed first because the same chart is reused on every redraw;
		// without this step, averages from previous draws would pile up.
		pChart.getAxisLeft().removeAllLimitLines();
		// Types 5–8 get no average line.
		if (tipo != 5 && tipo != 6 && tipo != 7 && tipo != 8) {
			System.out.println("aaasssaaa media " + somma + "/" + contaNum);
			LimitLine erre = new LimitLine((float) somma / contaNum, doubleThreeDigits.format((float) somma / contaNum));
			erre.setLineWidth(0.4f);
			erre.setTextSize(10f);
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				erre.setTextColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.orange_100));
			}
			if (tipo == 2) {
				erre.setLineColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.green_300));
			} else if (tipo == 1) {
				erre.setLineColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.orange_300));

			} else if (tipo == 3) {
				erre.setLineColor(ContextCompat.getColor(MyApplication.getInstance().getAppContext(), R.color.blue_300));
			}
			pChart.getAxisLeft().addLimitLine(erre);
		}
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			pChart.getAxisLeft().setTextColor(Color.LTGRAY);
			pChart.getAxisLeft().setTextColor(Color.LTGRAY);
		}
		pChart.invalidate();
	}

	/**
	 * Rebuilds the year list for the active vehicle and gives the year spinner a fresh adapter,
	 * the same way onCreateDialog does. It does not redraw, which update() does next, and it needs
	 * spinAnno from onCreateDialog.
	 */
	public void rinfrescaAuto() {
		udid = "";
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		udid = mPreferences.getString("veicoloAttivo", "");
		SqlRif rif = new SqlRif();
		ArrayList<Integer> dieciAnni = rif.getGliAnniTutti(udid);
		ArrayList<String> dieciAnniString = new ArrayList<>();
		dieciAnniString.add(0, "all_years");
		for (Integer i : dieciAnni) {
			dieciAnniString.add(String.format("%s", i ));
		}
		gliAnni = new String[dieciAnniString.size()];
		int conta = 0;
		for (String s : dieciAnniString) {
			if (conta == 0) {
				gliAnni[conta] = getString(R.string.All_years);
			} else {
				gliAnni[conta] = s;
			}
			conta++;
		}
		MyArrayAdapter mam = new MyArrayAdapter(getActivity(), getActivity().getResources().getString(R.string.year), gliAnni, R.layout.custom_spinner);
		spinAnno.setAdapter(mam);
	}

	/**
	 * Redraws the chart chosen by currentGraf with the year filter annoScelto. It reloads dbMezzo
	 * and the records from SqlMezzo and SqlRif on every call, and shows only the chart view that
	 * matches the type. Types 9, 10 and 12 go to the scatter builders, 11 to the monthly bars, 4
	 * to the mileage bars, and all other types to generateDataLineConsumo and setupChart.
	 */
	public void rinfrescaGraf() {
		udid = "";
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		udid = mPreferences.getString("veicoloAttivo", "");
		SqlMezzo mezzoAttivo = new SqlMezzo();
		dbMezzo = mezzoAttivo.getMezzo(udid);
		SqlRif rif = new SqlRif();
		// Type 4 loads only mileage and leaves iConsumi as it was; every other type reloads
		// iConsumi.
		if (currentGraf == 4) {
			iChilometri = rif.getChilometraggio(0, udid);
		} else {
			iConsumi = rif.getArrayConsumo(1, udid);
		}

        GenerateData gd = new GenerateData();
        if (currentGraf == 4) {
            scatterChart.setVisibility(View.GONE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
            BarData dati = gd.generateDataBarChilometri(getContext(), 4, dbMezzo, true, annoScelto, iChilometri);
            mettiBar(barChart, dati);
        } else if (currentGraf == 9) {
            scatterChart.setVisibility(View.VISIBLE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);
            scatConsumi(annoScelto);
        } else if (currentGraf == 10) {
            scatterChart.setVisibility(View.VISIBLE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);
            scatKmGg(annoScelto);
        } else if (currentGraf == 12) {
            scatterChart.setVisibility(View.VISIBLE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);
            scatYearConsumo(annoScelto);
        } else if (currentGraf == 11) {
            scatterChart.setVisibility(View.GONE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
            mettiBarConsumoMese(annoScelto, barChart);
        } else {
            scatterChart.setVisibility(View.GONE);
            lineChart.setVisibility(View.VISIBLE);
            barChart.setVisibility(View.GONE);
            // Types 5–8 pass a fixed type code and a fixed last argument to
            // generateDataLineConsumo, while types 1–3 pass currentGraf and 0.
            ValoreElineData edl;
			if (currentGraf == 5) {
				edl = gd.generateDataLineConsumo(getContext(), 1, dbMezzo, false, annoScelto, iConsumi, 3);
			} else if (currentGraf == 6) {
				edl = gd.generateDataLineConsumo(getContext(), 2, dbMezzo, false, annoScelto, iConsumi, 3);
			} else if (currentGraf == 7) {
				edl = gd.generateDataLineConsumo(getContext(), 2, dbMezzo, false, annoScelto, iConsumi, 1);

			} else if (currentGraf == 8) {
				edl = gd.generateDataLineConsumo(getContext(), 2, dbMezzo, false, annoScelto, iConsumi, 6);

			} else {
				edl = gd.generateDataLineConsumo(getContext(), currentGraf, dbMezzo, false, annoScelto, iConsumi, 0);
			}
			// leDate must be set before setupChart, because the marker views built there receive
			// it.
			leDate = (ArrayList<String>) edl.getLineData().getXVals();
            // With no data set the chart is cleared, so it shows its no-data text instead of the
            // previous lines.
            if (edl.getLineData().getDataSetCount() > 0) {
                setupChart(lineChart, edl.getLineData(), currentGraf, edl.getValore());
            } else {
                lineChart.clear();
                lineChart.invalidate();
            }
        }
    }

	/**
	 * Plots the consumption of each qualifying refuel against the unit price of the previous
	 * qualifying refuel, then sorts the points by that price. A record qualifies when it is inside
	 * the year filter, has positive distance and tank amount, and is not one with a quantity that
	 * is partial or of tipoRif 2. The unit price is importo / quantita. A partial refuel's price
	 * is kept in mediaCorrente and averaged into the next one, and abbinamentoParzialePrima stops
	 * the point that would follow it.
	 */
	private void scatConsumi(int anno) {
		ArrayList<Integer> coloriDaUsareGrigio = new ArrayList<>();

			// Twenty-three colours from dark green through orange to dark red. Points get colours
			// by their position after sorting, so the lowest prices take greens and the highest
			// take reds.
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_900));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_900));

		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<Entry> yVals = new ArrayList<>();

		ArrayList<PerOrdinamentoScatter> perAverage = new ArrayList<>();
		java.util.Calendar ultimaData = java.util.Calendar.getInstance();
		float litriToccata = 0f;
		float mediaCorrente = 0f;
		float mediaPrecedente = 0f;
		boolean mandare = false;
		boolean abbinamentoParziale;
		boolean abbinamentoParzialePrima = false;
		for (DbConsumo dbc: iConsumi) {
			ultimaData.setTime(dbc.getDataRif());
			// anno 0 keeps every year.
			if (anno == 0 || (ultimaData.get(Calendar.YEAR) == anno)) {
				if (dbc.getDistanza() > 0 && dbc.getSerbatoio() > 0) {
					if (!(dbc.getQuantita() > 0 && (dbc.getParziale() == 1 || dbc.getTipoRif() == 2))) {
						// each point pairs the consumption with the unit price of the previous refuel
						if (litriToccata != 0) {
							mediaPrecedente = litriToccata;
							mandare = !abbinamentoParzialePrima;
						} else {
							mandare = false;
						}
						litriToccata = (float) (dbc.getImporto() / dbc.getQuantita());
						// If the previous refuel was partial, this price is averaged with it:
						// 1.700 and 1.900 give 1.800. mediaCorrente is then cleared so the average
						// applies only once.
						if (mediaCorrente > 0) {
							litriToccata = ((litriToccata + mediaCorrente) / 2);
							mediaCorrente = 0f;
						}
						abbinamentoParziale = dbc.getParziale() == 1;
						if (abbinamentoParziale) {
							mediaCorrente = litriToccata;
							abbinamentoParzialePrima = true;
						} else {
							abbinamentoParzialePrima = false;
						}
						// Worked trace with two full refuels, A at 1.800 and B at 1.900. On A,
						// litriToccata is still 0, so mandare is false and litriToccata becomes
						// 1.800. On B, mediaPrecedente becomes 1.800, mandare becomes true and
						// litriToccata becomes 1.900, so a point is added with B's consumption at
						// price 1.800.
						if (mandare) {
							// Consumption comes from this refuel's tank amount, distance and cost,
							// and getRisultato becomes the y value.
							PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo, dbc.getSerbatoio(), dbc.getDistanza(), dbc.getImporto(), 1);
							PerOrdinamentoScatter pos = new PerOrdinamentoScatter();
							pos.setConsumo(pcc.getRisultato());
							pos.setPrezzo(mediaPrecedente);
							pos.setVisualizza(String.format(" %s ",
									DateUtils.formatDateTime(getContext(), ultimaData.getTimeInMillis(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL))));
							perAverage.add(pos);
						}
					}
				}
			}
		}
		// With no points the method returns before touching scatterChart, so the scatter view
		// keeps whatever it last showed.
		if (perAverage.size() < 1) return;
		// Consumption, price and date label travel together in one object through the sort, so
		// xVals, yVals and visual stay aligned by index for the marker.
		perAverage = ordinaIDatiScatter(perAverage);
		ArrayList<String> visual = new ArrayList<>();
		int conta = 0;
		for (PerOrdinamentoScatter pos : perAverage) {
			// The X axis is categorical: each point gets its own slot labelled with its price to
			// three decimals, so equal prices appear as separate slots.
			xVals.add(String.format(Locale.getDefault(), "%.3f", pos.getPrezzo()));
			float chil = (float) pos.getConsumo();
			yVals.add(new Entry(chil, conta));
			visual.add(pos.getVisualizza());
			conta++;
		}

		// Called with zero amounts only for its unit description, which names the data set and the
		// legend.
		PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1);
		String nomeScatter = String.format("%s vs %s/%s",
				pcc.getSoloDescrizione(),
				TabAdapter.getInstance().getSimboloCurrency(),
				TabAdapter.getInstance().getStrLitri1(dbMezzo));
		ScatterDataSet set1 = new ScatterDataSet(yVals, nomeScatter);
		set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);
		//compute colors
        int[] coloriHexa = new int[xVals.size()];
			// More points than colours: each colour covers about conta3 consecutive points. With
			// 46 points conta3 is 2, so i = 0 and 1 get colour 0, i = 2 and 3 get colour 1, and so
			// on, with conta2 stopping at the last colour.
			if (xVals.size() > coloriDaUsareGrigio.size()) {
				double conta3 = (double) xVals.size() / coloriDaUsareGrigio.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round((double) i/conta3) > conta2) && (conta2 < coloriDaUsareGrigio.size() - 1)) conta2++;
				}
			} else {
				// Fewer points than colours: conta2 jumps by round(conta3) to sample the palette.
				// With 5 points conta3 is 4.6 and each jump is 5, so the points get colours 0, 0,
				// 5, 10 and 15, because round(4.6)=5 > 0, round(9.2)=9 > 5, round(13.8)=14 > 10
				// and round(18.4)=18 > 15.
				double conta3 = (double) coloriDaUsareGrigio.size() / xVals.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round(i * conta3)) > conta2 && (conta2 < coloriDaUsareGrigio.size()) ) conta2+=Math.round(conta3);
				}
			}

        // set the colors
        set1.setColors(coloriHexa);
        set1.setScatterShapeSize(8f);
        set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);
        set1.setValueTextSize(8f);
        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        ScatterData scatterData = new ScatterData(xVals, dataSets);

        // Both Y axes show the same consumption scale in green_600; the X labels use yellow_900,
        // the colour the legend gives to price.
        scatterChart.getAxisLeft().setEnabled(true);
		scatterChart.getAxisLeft().setSpaceTop(20f);
		scatterChart.getAxisLeft().setSpaceBottom(10f);
		scatterChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		scatterChart.getAxisRight().setEnabled(true);
		scatterChart.getAxisRight().setSpaceTop(20f);
		scatterChart.getAxisRight().setSpaceBottom(10f);
		scatterChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		XAxis xAxis = scatterChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_900));
		scatterChart.getXAxis().setEnabled(true);

        ArrayList<Integer> listaColoriPerLegende = new ArrayList<>();
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.green_600));
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.yellow_900));

        ArrayList<String> listaDiStringhe = new ArrayList<>();
        listaDiStringhe.add(String.format("%s", pcc.getSoloDescrizione()));
        listaDiStringhe.add(String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(), TabAdapter.getInstance().getStrLitri1(dbMezzo)));

        // A custom legend names the two axes instead of the data set: consumption in green_600 and
        // price per unit in yellow_900.
        scatterChart.getLegend().setCustom(listaColoriPerLegende,listaDiStringhe );
        scatterChart.setDescription("");
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			scatterChart.getLegend().setTextColor(Color.WHITE);
		}

		// The marker receives visual, which holds the refuel date label for each slot in slot
		// order.
		CustomMarkerViewConsumo mv = new CustomMarkerViewConsumo(getActivity(), R.layout.tv_content_view_scatter, visual);
		scatterChart.setMarkerView(mv);
        scatterChart.setData(scatterData);
        scatterChart.invalidate();

    }

	/**
	 * Plots consumption against distance per day since the previous refuel. It uses the same
	 * filter, sorting and colour spreading as scatConsumi, with the palette reversed so the lowest
	 * rates are red and the highest green. Records with no previous date, or no time elapsed, are
	 * skipped. The X value uses getDistanzaEffettiva, while consumption uses getDistanza.
	 */
	private void scatKmGg(int anno) {
		ArrayList<Integer> coloriDaUsareGrigio = new ArrayList<>();
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_900));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_900));

		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<Entry> yVals = new ArrayList<>();

		ArrayList<PerOrdinamentoScatter> perAverage = new ArrayList<>();
		java.util.Calendar ultimaData = java.util.Calendar.getInstance();
		for (DbConsumo dbc: iConsumi) {
			ultimaData.setTime(dbc.getDataRif());
			if (anno == 0 || (ultimaData.get(Calendar.YEAR) == anno)) {
				if (dbc.getDistanza() > 0 && dbc.getSerbatoio() > 0) {
					if (!(dbc.getQuantita() > 0 && (dbc.getParziale() == 1 || dbc.getTipoRif() == 2))) {
						if (dbc.getDataPrec() == null) continue;
						// ultimaData is reused: it first gives the previous date's millis and is
						// then reset to this refuel's date, which the marker label below uses.
						ultimaData.setTime(dbc.getDataPrec());
						long timePrecedente = ultimaData.getTimeInMillis();
						ultimaData.setTime(dbc.getDataRif());
						// days elapsed since the previous refuel
						double tempo = (float) (ultimaData.getTimeInMillis() - timePrecedente) / (1000 * 3600 * 24);
						// Skipped only when both dates give the same millisecond; refuels on the
						// same day at different times still pass, with a fractional tempo.
						if (tempo == 0) continue;
						int distanzaDaUsare = dbc.getDistanzaEffettiva();
						PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo, dbc.getSerbatoio(), dbc.getDistanza(), dbc.getImporto(),1);
						PerOrdinamentoScatter pos = new PerOrdinamentoScatter();
						pos.setConsumo(pcc.getRisultato());
						// For example, 450 distance units over a tempo of 7.0 give 64.286 on the X
						// axis; a span of 7 days minus one hour gives a tempo of about 6.958 and
						// an X value of about 64.67.
						pos.setPrezzo((float) (distanzaDaUsare / tempo));
						pos.setVisualizza(String.format(" %s ",
								DateUtils.formatDateTime(getContext(), ultimaData.getTimeInMillis(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL))));
						perAverage.add(pos);
					}
				}
			}
		}
		if (perAverage.size() < 1) return;
		perAverage = ordinaIDatiScatter(perAverage);
		ArrayList<String> visual = new ArrayList<>();
		int conta = 0;
		for (PerOrdinamentoScatter pos : perAverage) {
			xVals.add(String.format(Locale.getDefault(), "%.3f", pos.getPrezzo()));
			float chil = (float) pos.getConsumo();
			yVals.add(new Entry(chil, conta));
			visual.add(pos.getVisualizza());
			conta++;
		}

		PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1);
		String nomeScatter = String.format("%s vs %s/%s",
				pcc.getSoloDescrizione(),
				TabAdapter.getInstance().getSimboloCurrency(),
				TabAdapter.getInstance().getStrLitri1(dbMezzo));
		ScatterDataSet set1 = new ScatterDataSet(yVals, nomeScatter);
		set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);

		//compute colors
        int[] coloriHexa = new int[xVals.size()];
			if (xVals.size() > coloriDaUsareGrigio.size()) {
				double conta3 = (double) xVals.size() / coloriDaUsareGrigio.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round((double) i/conta3) > conta2) && (conta2 < coloriDaUsareGrigio.size() - 1)) conta2++;
				}
			} else {
				double conta3 = (double) coloriDaUsareGrigio.size() / xVals.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round(i * conta3)) > conta2 && (conta2 < coloriDaUsareGrigio.size()) ) conta2+=Math.round(conta3);
				}
			}

        // set the colors
        set1.setColors(coloriHexa);
        set1.setScatterShapeSize(8f);
        set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);
        set1.setValueTextSize(8f);
        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        ScatterData scatterData = new ScatterData(xVals, dataSets);

        scatterChart.getAxisLeft().setEnabled(true);
		scatterChart.getAxisLeft().setSpaceTop(20f);
		scatterChart.getAxisLeft().setSpaceBottom(10f);
		scatterChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		scatterChart.getAxisRight().setEnabled(true);
		scatterChart.getAxisRight().setSpaceTop(20f);
		scatterChart.getAxisRight().setSpaceBottom(10f);
		scatterChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		XAxis xAxis = scatterChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);
		// X label colour follows the theme (brown_50 for theme 1, brown_500 otherwise), while the
		// legend entry stays brown_500.
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.brown_50));
		} else {
			xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.brown_500));
		}
		scatterChart.getXAxis().setEnabled(true);

        ArrayList<Integer> listaColoriPerLegende = new ArrayList<>();
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.green_600));
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.brown_500));

        ArrayList<String> listaDiStringhe = new ArrayList<>();
        listaDiStringhe.add(String.format("%s", pcc.getSoloDescrizione()));
        listaDiStringhe.add(String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), getResources().getString(R.string.algg)));

        scatterChart.getLegend().setCustom(listaColoriPerLegende,listaDiStringhe );
        scatterChart.setDescription("");

		if (MyApplication.getInstance().getNumeroTema() == 1) {
			scatterChart.getLegend().setTextColor(Color.WHITE);
		}

		CustomMarkerViewConsumo mv = new CustomMarkerViewConsumo(getActivity(), R.layout.tv_content_view_scatter, visual);
		scatterChart.setMarkerView(mv);
        scatterChart.setData(scatterData);
        scatterChart.invalidate();

    }

    /**
     * Plots each qualifying refuel's consumption by its place in the year, pooling all years into
     * one calendar. The sort key is the date's millis with the year replaced by one fixed year,
     * and the X label is that date as day and short month. The palette of 45 colours runs red,
     * orange, green and back through orange to red, spread over the sorted points as in
     * scatConsumi.
     */
    private void scatYearConsumo(int anno) {
        ArrayList<Integer> coloriDaUsareGrigio = new ArrayList<>();
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_900));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_900));

			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.green_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_100));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_200));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_300));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.orange_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_400));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_500));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_600));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_700));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_800));
			coloriDaUsareGrigio.add(ContextCompat.getColor(getContext(), R.color.red_900));

		Locale loc = Locale.getDefault();
		// Day number followed by the abbreviated month name in the default locale; no year, since
		// all keys share one year.
		SimpleDateFormat xFormat = new SimpleDateFormat("d MMM", loc);
		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<Entry> yVals = new ArrayList<>();

		ArrayList<PerOrdinamentoScatter> perAverage = new ArrayList<>();
		java.util.Calendar ultimaData = java.util.Calendar.getInstance();
		for (DbConsumo dbc: iConsumi) {
			ultimaData.setTime(dbc.getDataRif());
			if (anno == 0 || (ultimaData.get(Calendar.YEAR) == anno)) {
				if (dbc.getDistanza() > 0 && dbc.getSerbatoio() > 0) {
					if (!(dbc.getQuantita() > 0 && (dbc.getParziale() == 1 || dbc.getTipoRif() == 2))) {
						ultimaData.setTime(dbc.getDataRif());
						PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo, dbc.getSerbatoio(), dbc.getDistanza(), dbc.getImporto(),1);
						PerOrdinamentoScatter pos = new PerOrdinamentoScatter();
						pos.setConsumo(pcc.getRisultato());
						// same fixed year for all points so they sort by day of year
						ultimaData.set(Calendar.YEAR, 2012);
						// prezzo holds the millis as a double so that PerOrdinamentoScatter and
						// its sort can be reused; the value is formatted back into a date below.
						pos.setPrezzo(ultimaData.getTimeInMillis());

						// Restored to the real date so the marker label keeps the actual year.
						ultimaData.setTime(dbc.getDataRif());
						pos.setVisualizza(String.format(" %s ",
								DateUtils.formatDateTime(getContext(), ultimaData.getTimeInMillis(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL))));

						perAverage.add(pos);
					}
				}
			}
		}
		if (perAverage.size() < 1) return;
		perAverage = ordinaIDatiScatter(perAverage);
		ArrayList<String> visual = new ArrayList<>();
		int conta = 0;
		for (PerOrdinamentoScatter pos : perAverage) {
			// DateFormat.format accepts a Number and reads it as millis, so the boxed double
			// prints as a date.
			xVals.add(xFormat.format(pos.getPrezzo()));
			float chil = (float) pos.getConsumo();
			yVals.add(new Entry(chil, conta));
			visual.add(pos.getVisualizza());
			conta++;
		}

		PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo,0d,0d,0d, 1);
		String nomeScatter = String.format("%s vs %s/%s",
				pcc.getSoloDescrizione(),
				TabAdapter.getInstance().getSimboloCurrency(),
				TabAdapter.getInstance().getStrLitri1(dbMezzo));
		ScatterDataSet set1 = new ScatterDataSet(yVals, nomeScatter);
		set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);

		//compute colors
        int[] coloriHexa = new int[xVals.size()];
			if (xVals.size() > coloriDaUsareGrigio.size()) {
				double conta3 = (double) xVals.size() / coloriDaUsareGrigio.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round((double) i/conta3) > conta2) && (conta2 < coloriDaUsareGrigio.size() - 1)) conta2++;
				}
			} else {
				double conta3 = (double) coloriDaUsareGrigio.size() / xVals.size();
				int conta2 = 0;
				for (int i = 0; i < xVals.size(); i++) {
					coloriHexa[i] = coloriDaUsareGrigio.get(conta2);
					if ((Math.round(i * conta3)) > conta2 && (conta2 < coloriDaUsareGrigio.size()) ) conta2+=Math.round(conta3);
				}
			}

        // set the colors
        set1.setColors(coloriHexa);
        set1.setScatterShapeSize(8f);
        set1.setScatterShape(ScatterChart.ScatterShape.SQUARE);
        set1.setValueTextSize(8f);
        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        ScatterData scatterData = new ScatterData(xVals, dataSets);

        scatterChart.getAxisLeft().setEnabled(true);
		scatterChart.getAxisLeft().setSpaceTop(20f);
		scatterChart.getAxisLeft().setSpaceBottom(10f);
		scatterChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		scatterChart.getAxisRight().setEnabled(true);
		scatterChart.getAxisRight().setSpaceTop(20f);
		scatterChart.getAxisRight().setSpaceBottom(10f);
		scatterChart.getAxisRight().setTextColor(ContextCompat.getColor(getContext(), R.color.green_600));
		XAxis xAxis = scatterChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue_700));
		scatterChart.getXAxis().setEnabled(true);

        ArrayList<Integer> listaColoriPerLegende = new ArrayList<>();
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.green_600));
        listaColoriPerLegende.add(ContextCompat.getColor(getContext(), R.color.light_blue_700));

        ArrayList<String> listaDiStringhe = new ArrayList<>();
        listaDiStringhe.add(String.format("%s", pcc.getSoloDescrizione()));
        listaDiStringhe.add(String.format("%s", getResources().getString(R.string.month)));

        scatterChart.getLegend().setCustom(listaColoriPerLegende,listaDiStringhe );
        scatterChart.setDescription("");

		if (MyApplication.getInstance().getNumeroTema() == 1) {
			scatterChart.getLegend().setTextColor(Color.WHITE);
		}

		CustomMarkerViewConsumo mv = new CustomMarkerViewConsumo(getActivity(), R.layout.tv_content_view_scatter, visual);
		scatterChart.setMarkerView(mv);
        scatterChart.setData(scatterData);
        scatterChart.invalidate();

    }

	/**
	 * Sorts the list in place by prezzo, ascending, and returns the same list. Collections.sort is
	 * stable, so points with equal prezzo keep their record order.
	 */
	private ArrayList<PerOrdinamentoScatter> ordinaIDatiScatter(ArrayList<PerOrdinamentoScatter> ordinamentoScatters) {
		Collections.sort(ordinamentoScatters, new Comparator<PerOrdinamentoScatter>() {
			@Override
			public int compare(PerOrdinamentoScatter item1, PerOrdinamentoScatter item2) {
				if (item1.getPrezzo() < item2.getPrezzo()) {
					return -1;
				} else if (item1.getPrezzo() > item2.getPrezzo()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return ordinamentoScatters;
	}

	/**
	 * Sorts in place by consumo, ascending, and returns the same list.
	 */
	private ArrayList<PerOrdineMese> ordinaConsumoMese(ArrayList<PerOrdineMese> ordinamentMesiQe) {
		Collections.sort(ordinamentMesiQe, new Comparator<PerOrdineMese>() {
			@Override
			public int compare(PerOrdineMese item1, PerOrdineMese item2) {
				if (item1.getConsumo() < item2.getConsumo()) {
					return -1;
				} else if (item1.getConsumo() > item2.getConsumo()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return ordinamentMesiQe;
	}

	/**
	 * Descending by consumo: the same tests as ordinaConsumoMese, with the two items swapped.
	 */
	private ArrayList<PerOrdineMese> ordinaConsumoMeseRev(ArrayList<PerOrdineMese> ordinamentMesiQe) {
		Collections.sort(ordinamentMesiQe, new Comparator<PerOrdineMese>() {
			@Override
			public int compare(PerOrdineMese item1, PerOrdineMese item2) {
				if (item2.getConsumo() < item1.getConsumo()) {
					return -1;
				} else if (item2.getConsumo() > item1.getConsumo()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return ordinamentMesiQe;
	}

	/**
	 * Builds one bar for each calendar month that has qualifying refuels in year aa; aa 0 pools
	 * all years into the same twelve months. Tank amounts and distances are summed per month and
	 * passed once to calcolaConsumo, so a bar is the consumption over the month's totals, not an
	 * average of per-refuel values. Bars are numbered one after another, so months without data
	 * are left out, and ranking the bars by consumption sets their colours.
	 */
	private BarData datiConsumoMese(int aa) {
		// Twelve colour resources, from red through orange and lime to green, applied in rank
		// order. colorSel starts white for each bar position and is overwritten for every ranked
		// bar.
		int[] coloris = {R.color.red_800, R.color.red_600, R.color.red_400, R.color.orange_700, R.color.orange_500,
				R.color.orange_200, R.color.lime_400, R.color.green_200, R.color.green_400,
				R.color.green_600, R.color.green_700, R.color.green_900};
				int[] colorSel = {R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
		R.color.white,
				R.color.white};
		java.util.Calendar cal = java.util.Calendar.getInstance();
        // Indexed by Calendar.MONTH, 0 to 11; a null slot means that month has no qualifying
        // refuel.
        PerBarData[] data = new PerBarData[12];
		for (DbConsumo dbc: iConsumi) {
			cal.setTime(dbc.getDataRif());
			if (aa == 0 || (cal.get(Calendar.YEAR) == aa)) {
				if (dbc.getDistanza() > 0 && dbc.getSerbatoio() > 0) {
					if (!(dbc.getQuantita() > 0 && (dbc.getParziale() == 1 || dbc.getTipoRif() == 2))) {
						cal.setTime(dbc.getDataRif());
						int mese = cal.get(Calendar.MONTH);
						PerBarData perBD = data[mese];
						// For example, two refuels in one month of 40 and 35 units over 600 and
						// 520 distance give a slot with quantita 75 and distanza 1120.
						if (perBD != null) {
							perBD.setQuantita(perBD.getQuantita() + dbc.getSerbatoio());
							perBD.setDistanza(perBD.getDistanza() + dbc.getDistanza());
							System.out.println("ecci messo " + mese + " " + perBD.getDistanza());
						} else {
							perBD = new PerBarData();
							perBD.setQuantita(dbc.getSerbatoio());
							perBD.setDistanza(dbc.getDistanza());
							perBD.setMese(mese);
							data[mese] = perBD;
							System.out.println("ecci creato " + mese + " " + perBD.getDistanza());
						}
					}
				}
			}
		}
		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<BarEntry> yVals1 = new ArrayList<>();
		Locale loc = Locale.getDefault();
		SimpleDateFormat meseNome = new SimpleDateFormat("MMM", loc);
		// The day is set to 5 before each month change so the lenient Calendar never rolls over.
		// On day 31, setting a 30-day month would move into the following month and print the
		// wrong name.
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.DAY_OF_MONTH, 5);
		ArrayList<PerOrdineMese> ordinamentoMeseQe = new ArrayList<>();
		int quantiMesi = 0;
		PerBarData perBD;
		for (int i = 0; i < 12; i++) {
			perBD = data[i];
			if (perBD != null) {
				final PerCalcoloConsumo pcc = TabAdapter.getInstance().calcolaConsumo(dbMezzo, perBD.getQuantita(), perBD.getDistanza(), 0d, 1);
				cal.set(Calendar.MONTH, perBD.getMese());
				// The X index is quantiMesi, the bar's position, not the calendar month;
				// PerOrdineMese.mese stores that same position, so colorSel is indexed by bar.
				yVals1.add(new BarEntry((float) pcc.getRisultato(), quantiMesi));
				xVals.add((meseNome.format(cal.getTime())));
				PerOrdineMese orm = new PerOrdineMese();
				orm.setConsumo(pcc.getRisultato());
				orm.setMese(quantiMesi);
				ordinamentoMeseQe.add(orm);
				quantiMesi++;
			}

		}
		int conta = 0;
		// colour ranking depends on whether a lower value means better consumption for this unit
		ordinamentoMeseQe =
		dbMezzo.getUnitaConsumo() != 0 &&
                dbMezzo.getUnitaConsumo() != 3 &&
                dbMezzo.getUnitaConsumo() != 4 &&
                dbMezzo.getUnitaConsumo() != 5 &&
                dbMezzo.getUnitaConsumo() != 10
                ? ordinaConsumoMese(ordinamentoMeseQe) : ordinaConsumoMeseRev(ordinamentoMeseQe);
        // Rank conta picks coloris[conta]. In ascending order, bars of 5.1, 6.3 and 5.8 rank 0, 2
        // and 1, so in bar order they get red_800, red_400 and red_600. In the reversed order the
        // highest value takes red_800.
        for (PerOrdineMese orm : ordinamentoMeseQe) {
			colorSel[orm.getMese()] = coloris[conta];
			System.out.println("mettex " + conta + " a " + orm. getMese() + " consumo " + orm.getConsumo());
			conta++;
		}
		BarDataSet set1 = new BarDataSet(yVals1, String.format(Locale.getDefault(), "%s", "testo"));
		// This setColors overload takes colour resource ids and resolves them through the given
		// context.
		set1.setColors(colorSel, MyApplication.getInstance().getAppContext());
		set1.setHighLightAlpha(255);

		ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(set1);
		BarData data1 = new BarData(xVals, dataSets);
		data1.setValueTextSize(10f);
		return data1;
	}

	/**
	 * Pairs a bar's consumption with its bar position, so ranking by consumption can still colour
	 * the right bar.
	 */
	private class PerOrdineMese {

		private double consumo;
		private int mese;

		public double getConsumo() {
			return consumo;
		}

		public void setConsumo(double consumo) {
			this.consumo = consumo;
		}

		public int getMese() {
			return mese;
		}

		public void setMese(int mese) {
			this.mese = mese;
		}
	}

	/**
	 * Running totals of tank amount and distance for one calendar month, plus that month's index.
	 */
	private class PerBarData {
        private int mese;

        private double quantita;

        private double distanza;

        public int getMese() {
            return mese;
        }

        public void setMese(int mese) {
            this.mese = mese;
        }

        public double getQuantita() {
            return quantita;
        }

        public void setQuantita(double quantita) {
            this.quantita = quantita;
        }

        public double getDistanza() {
            return distanza;
        }

        public void setDistanza(double distanza) {
            this.distanza = distanza;
        }
    }

    /**
     * Styles the shared barChart for mileage type 4 and sets its data. Y labels are whole numbers
     * on an axis starting at 0, the right axis and legend are hidden, and bars animate along X
     * over 400 ms. Clearing first drops the previous data. With theme 1 the card turns black;
     * otherwise it gets the brown fade.
     */
    private void mettiBar(final BarChart mChart, BarData data) {
		final NumberFormat nf1 = NumberFormat.getIntegerInstance();
		mChart.clear();
		mChart.setDescription("");

		mChart.setDrawGridBackground(false);
		mChart.setDrawBarShadow(false);
		XAxis xl = mChart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setDrawGridLines(false);
		xl.setDrawAxisLine(true);
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			xl.setTextColor(Color.LTGRAY);
		}

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setLabelCount(5, false);
		leftAxis.setSpaceTop(30f);
		// nf1 is final so the anonymous formatter can capture it; getIntegerInstance rounds labels
		// to whole numbers.
		leftAxis.setValueFormatter(new YAxisValueFormatter() {

			@Override
			public String getFormattedValue(float value, YAxis yAxis) {

				return nf1.format(value);
			}
		});
		leftAxis.setAxisMinValue(0f);
		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setLabelCount(5, false);
		rightAxis.setSpaceTop(30f);
		rightAxis.setEnabled(false);

		if (data.getDataSetCount() > 0) {


			mChart.setData(data);
			mChart.setDescription("");
			mChart.getLegend().setEnabled(false);
			mChart.setDrawGridBackground(false);
			mChart.setHighlightPerDragEnabled(false);
			if (MyApplication.getInstance().getNumeroTema() != 1) {
			    Drawable myFadeDrawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_brown);

				laCard.setBackground(myFadeDrawable);
			} else {
				barChart.setDrawGridBackground(false);
				laCard.setBackgroundColor(Color.BLACK);
			}
			barChart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

			mChart.setDrawBarShadow(false);
			mChart.setHighlightPerTapEnabled(false);
			Paint poz = mChart.getPaint(PieChart.PAINT_INFO);
			poz.setTextSize(getContext().getResources().getDimension(R.dimen.no_chart_data));
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
			} else {
				poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
			}
			mChart.animateX(400, Easing.EasingOption.EaseInOutQuart);
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				mChart.getAxisLeft().setTextColor(Color.LTGRAY);
				mChart.getAxisLeft().setTextColor(Color.LTGRAY);
			}
		} else {
			mChart.clear();
			mChart.invalidate();
		}
	}

	/**
	 * Draws the monthly consumption bars from datiConsumoMese. Unlike mettiBar, the Y axis starts
	 * a little below the lowest bar rather than at 0, so differences between months stay visible.
	 */
	private void mettiBarConsumoMese(int aa, final BarChart mChart) {
		final NumberFormat nf1 = NumberFormat.getIntegerInstance();
		mChart.clear();
		mChart.setDescription("");

		mChart.setDrawGridBackground(false);
		mChart.setDrawBarShadow(false);

		BarData data = datiConsumoMese(aa);
		Float minim = null, massi = null;
		// Scans every bar for the smallest and largest value; both stay null when no month has
		// data.
		for (IDataSet dataSet : data.getDataSets()) {
			for (int j = 0; j < dataSet.getEntryCount(); j++) {
				Entry pl = dataSet.getEntryForIndex(j);
				if (minim == null || minim > pl.getVal()) minim = pl.getVal();
				if (massi == null || massi < pl.getVal()) massi = pl.getVal();
			}
		}
		XAxis xl = mChart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setDrawGridLines(false);
		xl.setDrawAxisLine(true);
		if (MyApplication.getInstance().getNumeroTema() == 1) {
			xl.setTextColor(Color.WHITE);
		}

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setLabelCount(5, false);
		leftAxis.setSpaceTop(30f);
		leftAxis.setValueFormatter(new YAxisValueFormatter() {

			@Override
			public String getFormattedValue(float value, YAxis yAxis) {

				return nf1.format(value);
			}
		});
		// start the axis a bit below the lowest bar
		if (minim != null && massi != null) {
			// For example, bars from 5 to 8 give intervallo 0.6 and an axis minimum of 4.4. With
			// one bar, or all bars equal, intervallo is 0 and becomes minim, so the axis starts at
			// 0: a single bar of 6 gives 6 - 6 = 0.
			float intervallo = ((float) (massi - minim) / 5);
			if (intervallo == 0) intervallo = (float) (minim);
			leftAxis.setAxisMinValue(minim - intervallo);
		} else {
			leftAxis.setAxisMinValue(0f);
		}

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setLabelCount(5, false);
		rightAxis.setSpaceTop(30f);
		rightAxis.setEnabled(false);
		System.out.println("Ecci i dati " + data.getDataSetCount());
		// datiConsumoMese adds one data set unconditionally, so this test holds even when no month
		// has data.
		if (data.getDataSetCount() > 0) {


			mChart.setData(data);
			mChart.setDescription("");
			mChart.getLegend().setEnabled(false);
			mChart.setDrawGridBackground(false);
			mChart.setHighlightPerDragEnabled(false);
			if (MyApplication.getInstance().getNumeroTema() != 1) {
			    Drawable myFadeDrawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_brown);

				laCard.setBackground(myFadeDrawable);
			}
			barChart.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

			mChart.setDrawBarShadow(false);
			mChart.setHighlightPerTapEnabled(false);
			Paint poz = mChart.getPaint(PieChart.PAINT_INFO);
			poz.setTextSize(getContext().getResources().getDimension(R.dimen.no_chart_data));
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_50));
			} else {
				poz.setColor(ContextCompat.getColor(getContext(), R.color.indigo_800));
			}
			mChart.animateX(400, Easing.EasingOption.EaseInOutQuart);
			if (MyApplication.getInstance().getNumeroTema() == 1) {
				mChart.getAxisLeft().setTextColor(Color.LTGRAY);
				mChart.getXAxis().setTextColor(Color.LTGRAY);
				mChart.getBarData().setValueTextColor(Color.LTGRAY);
			}
		} else {
			mChart.clear();
			mChart.invalidate();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}



	/**
	 * One scatter point. prezzo is the X sort key (unit price, distance per day or date millis,
	 * depending on the builder), consumo is the Y value, and visualizza is the date label for the
	 * marker.
	 */
	private class PerOrdinamentoScatter {
        private double prezzo;
        private double consumo;
        private String visualizza;

        public double getPrezzo() {
            return prezzo;
        }

        public void setPrezzo(double prezzo) {
            this.prezzo = prezzo;
        }

        public double getConsumo() {
            return consumo;
        }

        public void setConsumo(double consumo) {
            this.consumo = consumo;
        }

		public String getVisualizza() {
			return visualizza;
		}

		public void setVisualizza(String visualizza) {
			this.visualizza = visualizza;
		}
	}

    /**
     * An inner class, so it formats with the enclosing dialog's doubleThreeDigits; it must be
     * created after onCreateDialog has set that field, as setupChart does.
     */
    public class MyYAxisValueFormatter implements YAxisValueFormatter {
        MyYAxisValueFormatter() {
		}

		@Override
		public String getFormattedValue(float value, YAxis yAxis) {

			return doubleThreeDigits.format(value);
		}
	}

}
