/*
 * Draws one line chart of a vehicle's fill-up data, with the chart variant chosen by tipoGrafico.
 * newInstance stores the data list, the vehicle and the chart type as fragment arguments.
 * onCreateView reads them, or loads the active vehicle from shared preferences when no list was
 * given, and starts GraficoHomeAsyncTask with a new PerGraficoLine. The chart is drawn only when a
 * local broadcast arrives whose TIPO is "PUBBLICA_GRAFICO" followed by this fragment's type;
 * visualizzaGrafico then reads that same PerGraficoLine. A single tap on the chart sends an
 * AVANZA_GRAFICO broadcast on the same action.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerGraficoLine;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.text.NumberFormat;
import java.util.ArrayList;

public class GrafHomeFragment extends Fragment implements OnChartGestureListener {

    private int tipoGrafico;

    private LineChart mLineChart;
    private ArrayList<DbConsumo> iConsumi;
    private DbMezzo dbMezzo;
    private PerGraficoLine perGrafico;
    private Handler mainHandler;

    private NumberFormat doubleThreeDigits;
    private NumberFormat integerDigits;
    private NumberFormat doubleTwoDigits;

    public GrafHomeFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle rather than into fields, so Android can rebuild the
     * fragment with them after recreation.
     */
    public static GrafHomeFragment newInstance(ArrayList consumi, DbMezzo dbMezzo, int tipoGrafico) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("iConsumi", consumi);
        args.putSerializable("dbMezzo", dbMezzo);
        args.putInt("tipoGrafico", tipoGrafico);
        GrafHomeFragment fragment = new GrafHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The three formatters are rebuilt with the default locale on every call, and the y-axis
     * formatter defined below reads them when it labels the axis.
     */
    private void visualizzaGrafico(Context context) {
        doubleThreeDigits = NumberFormat.getNumberInstance();
        doubleThreeDigits.setMaximumFractionDigits(3);
        doubleThreeDigits.setMinimumFractionDigits(3);
        integerDigits = NumberFormat.getIntegerInstance();
        doubleTwoDigits = NumberFormat.getNumberInstance();
        doubleTwoDigits.setMaximumFractionDigits(2);
        doubleTwoDigits.setMinimumFractionDigits(2);

        // The chart counts as empty when there is no PerGraficoLine, it has no line data, or there
        // are zero x values; the gesture listener is then removed, so taps send no broadcast.
        if (perGrafico == null || perGrafico.getLineData() == null || perGrafico.getLineData().getXVals().size() == 0) {
            mLineChart.clear();
            mLineChart.setOnChartGestureListener(null);
            mLineChart.setNoDataText(context.getString(R.string.home_first_fillup_1));
            // paint used for the "no data" text
            Paint p = mLineChart.getPaint(7);
            p.setTextSize(context.getResources().getDimension(R.dimen.no_chart_data_small));
            // Theme number 1 gets the lighter blue_grey_400 text, and every other theme gets
            // indigo_800.
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                p.setColor(ContextCompat.getColor(context, R.color.blue_grey_400));
            } else
                p.setColor(ContextCompat.getColor(context, R.color.indigo_800));
            mLineChart.invalidate();
        } else {
            final double yMax = perGrafico.getyMax();
            final double yMin = perGrafico.getyMin();

            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);

            // Only chart type 4 shows the x axis and its labels; all other types hide it
            // completely.
            if(tipoGrafico==4)
            {
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);
            }else
            {
                xAxis.setDrawLabels(false);
                xAxis.setEnabled(false);
            }

            final YAxis axisLeft = mLineChart.getAxisLeft();
            // Five labels are forced, evenly spaced between the minimum and maximum set just
            // below.
            axisLeft.setLabelCount(5, true);
            axisLeft.setSpaceTop(15f);
            axisLeft.setGridLineWidth(0.5f);
            axisLeft.setGridColor(ContextCompat.getColor(context, R.color.indigo_100));
            // The floor sits a tenth of the range below yMin, so the lowest point does not sit on
            // the axis; with yMin 5 and yMax 7 the axis runs from 4.8 to 7.
            axisLeft.setAxisMinValue((float) (yMin - (yMax - yMin) / 10));
            axisLeft.setAxisMaxValue((float) yMax);
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                axisLeft.setTextColor(Color.LTGRAY);
                xAxis.setTextColor(Color.LTGRAY);
            }
            YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, YAxis yAxis) {
                    // Type 4 gets whole numbers; other types get three decimals when the range is
                    // under 2 (yMin 5.2, yMax 6.9 gives "5.200") and two decimals otherwise.
                    if(tipoGrafico==4)
                        return integerDigits.format(value);
                    else if (yMax - yMin < 2)
                        return doubleThreeDigits.format(value);
                    else
                        return doubleTwoDigits.format(value);
                }
            };
            mLineChart.getAxisLeft().setValueFormatter(yAxisValueFormatter);
            mLineChart.getAxisRight().setEnabled(false);
            mLineChart.setData(perGrafico.getLineData());
            mLineChart.setHighlightPerTapEnabled(false);

            // Types 1 and 5 show their point values with three decimals, and the other types keep
            // the library's default formatting.
            if (tipoGrafico == 1 || tipoGrafico == 5)
                mLineChart.getLineData().setValueFormatter(new DefaultValueFormatter(3));

            // Touch stays on so gestures reach this listener, but dragging, scaling, pinch zoom
            // and tap highlighting are off, so a tap only triggers onChartSingleTapped.
            mLineChart.setTouchEnabled(true);
            mLineChart.setDragEnabled(false);
            mLineChart.setScaleEnabled(false);
            mLineChart.setPinchZoom(false);
            mLineChart.setClickable(false);
            mLineChart.setOnChartGestureListener(this);
            String simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
            String strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);
            // The default text is the fuel_types entry indexed by getAlimentazione2; only type 5
            // keeps it, and only while that index is above 0.
            String description = context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()];

            if (tipoGrafico == 5) {
                if (dbMezzo.getAlimentazione2() <= 0)
                    description = context.getString(R.string.prezzo);
            } else {
                // Types 2 and 3 replace the price label: type 2 with the consumption unit
                // description and type 3 with currency over distance, e.g. "€/km".
                description = context.getString(R.string.prezzo);
                if (tipoGrafico == 2) {
                    description = TabAdapter.getInstance().calcolaConsumo(dbMezzo,
                            0, 0, 0, 1).getSoloDescrizione();
                }
                if (tipoGrafico == 3)
                    description = simboloCurrency + "/" + strChilometri;
            }
            // Type 4 first receives the price label from the branch above and then replaces it
            // with the odometer label, or with the hours name when getUnitaDistanza is 2.
            if(tipoGrafico==4)
            {
                description=context.getString(R.string.odo);
                if(dbMezzo.getUnitaDistanza()==2)
                    description=TabAdapter.getNomeOre();
            }
            mLineChart.setDescription(description);
            if (MyApplication.getInstance().getNumeroTema() == 1)
                mLineChart.setDescriptionColor(Color.LTGRAY);
            mLineChart.getLegend().setEnabled(false);
            mLineChart.invalidate();
        }
    }

    /**
     * Every chart fragment listens on the same action, so the TIPO suffix picks out the one whose
     * type matches; the drawing is posted to mainHandler so it runs on the looper captured in
     * onCreateView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("PUBBLICA_GRAFICO"+ tipoGrafico)) {
                System.out.println("Pubblico grafico " + tipoGrafico);
                Runnable executeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        visualizzaGrafico(context);
                    }
                };
                mainHandler.post(executeRunnable);
            }
        }

    };

    /**
     * The receiver is registered before any view exists, and a broadcast is acted on only through
     * mainHandler and the views that onCreateView sets up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The container's context is used to read preferences and is passed to the async task.
        View v = inflater.inflate(R.layout.fragment_graf_home, container, false);
        Context context = container.getContext();
        mLineChart = v.findViewById(R.id.chart);
        mLineChart.setNoDataText("...");
        // onCreateView runs on the main thread, so this handler lets the receiver redraw the chart
        // on the UI thread.
        mainHandler = new Handler(Looper.myLooper());
        if (getArguments() != null) {
            iConsumi = getArguments().getParcelableArrayList("iConsumi");
            dbMezzo = (DbMezzo) getArguments().getSerializable("dbMezzo");
            tipoGrafico = getArguments().getInt("tipoGrafico");
            System.out.println("Letto tipo grafico " + tipoGrafico);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String veicoloAttivo = preferences.getString("veicoloAttivo", "");
        // When the arguments carry no list, the vehicle whose id is stored under "veicoloAttivo"
        // is loaded; if it is not found, both dbMezzo and iConsumi stay null and the task still
        // starts.
        if (iConsumi == null) {
            System.out.println("ricarico i consumi");
            dbMezzo = new SqlMezzo().getMezzo(veicoloAttivo);
            if (dbMezzo != null) {
                SqlRif sqlRif = new SqlRif();
                iConsumi = sqlRif.getArrayConsumo(1, veicoloAttivo);
            }
        }
        // visualizzaGrafico reads this same instance, so each call to onCreateView replaces the
        // data the next broadcast will draw.
        perGrafico = new PerGraficoLine();
        System.out.println("Prima del lancio tipo grafico " + tipoGrafico);
        new GraficoHomeAsyncTask(container.getContext(),
                iConsumi, dbMezzo, tipoGrafico, perGrafico).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Integer[]{tipoGrafico});
        return v;
    }

    /**
     * The empty gesture callbacks are required by OnChartGestureListener; only the single tap does
     * anything.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    /**
     * The TIPO value AVANZA_GRAFICO does not match any "PUBBLICA_GRAFICO" value, so this
     * fragment's own receiver ignores the tap broadcast.
     */
    @Override
    public void onChartSingleTapped(MotionEvent me) {
        System.out.println("Toccata le grafico");
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "AVANZA_GRAFICO");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }


}
