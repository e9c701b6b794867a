/*
 * Builds the data for one small line chart in a background AsyncTask and announces it through a
 * local broadcast. doInBackground picks the series by tipoGrafico: odometer readings over time
 * (4), price per quantity (1 and 5), consumption from TabAdapter (2), or cost per distance (any
 * other value). It keeps the last nine points and adds a second line, which is a weighted running
 * average, or a copy of the readings for type 4. It then pads the y range and writes the range and
 * the LineData into the PerGraficoLine passed to the constructor. onPostExecute sends
 * PUBBLICA_GRAFICO followed by the chart type, and a single tap on the chart sends AVANZA_GRAFICO;
 * the other gesture callbacks do nothing.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerGraficoLine;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GraficoHomeAsyncTask extends AsyncTask<Integer, Void, PerGraficoLine>
        implements OnChartGestureListener {

    /**
     * Used for preferences, colours, drawables and date labels, all read inside doInBackground.
     */
    private Context context;
    private int tipoGrafico;
    /**
     * May be null; doInBackground then reloads both the vehicle and its records for the active
     * vehicle id.
     */
    private ArrayList<DbConsumo> iConsumi;
    private DbMezzo dbMezzo;
    /**
     * The same object is filled in and returned by doInBackground, so any holder of this reference
     * sees the new range and data.
     */
    private PerGraficoLine perGrafico;

    public GraficoHomeAsyncTask(Context context, ArrayList<DbConsumo> iConsumi,
                                DbMezzo dbMezzo, int tipoGrafico, PerGraficoLine
                                        perGrafico) {
        this.context = context;
        this.iConsumi = iConsumi;
        this.tipoGrafico = tipoGrafico;
        this.dbMezzo = dbMezzo;
        this.perGrafico = perGrafico;
    }

    @Override
    protected PerGraficoLine doInBackground(Integer... integers) {

        // Active vehicle id from the default shared preferences, empty when unset; it is used only
        // when data must be reloaded.
        String IdMezzo = PreferenceManager.getDefaultSharedPreferences(context).getString("veicoloAttivo", "");

        if (iConsumi == null) {
            System.out.println("ricarico i consumi");
            dbMezzo = new SqlMezzo().getMezzo(IdMezzo);
            if (dbMezzo != null) {
                // The records are fetched only when the vehicle was found, so iConsumi can still
                // be null afterwards.
                iConsumi = new SqlRif().getArrayConsumo(1, IdMezzo);
            }
        }

        // Zero is treated as type 1, which also changes the number sent in the broadcast tag.
        if (this.tipoGrafico == 0) this.tipoGrafico = 1;
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);

        double valore_prec = 0;
        double valore = 0;
        double tc = 0;
        float consumo = 0;
        double imp_parziale = 0;
        List<Double> yVals = new ArrayList<Double>();
        List<Long> dateVals = new ArrayList<Long>();
        ArrayList<Entry> yVals_incrementali = new ArrayList<Entry>();
        ArrayList<Entry> yVals_media = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();

        // Type 4 ignores iConsumi and reads odometer entries instead, reloading the vehicle when
        // it has no table id.
        if (tipoGrafico == 4) {
            SqlRif db = new SqlRif();
            if (dbMezzo == null || dbMezzo.getTabId() == null) {
                dbMezzo = new SqlMezzo().getMezzo(IdMezzo);
            }
            ArrayList<Chilometraggio> arrayChilometraggio = dbMezzo == null
                    ? new ArrayList<Chilometraggio>() : db.getChilometraggio(1, dbMezzo.getTabId());
            // keep at most about 14 readings, taking one every x
            int x = 1;
            if (arrayChilometraggio.size() > 14) {
                // Example: 30 readings give round(30/14f) = round(2.14) = 2, so every second
                // reading is kept, 15 points.
                x = Math.round((arrayChilometraggio.size() / 14f));
            }
            int d = 0;
            // Walks backwards and inserts at index 0, so kept points stay in list order; d starts
            // at 0, so the last reading is always kept.
            for (int s = arrayChilometraggio.size() - 1; s >= 0; s--) {
                Chilometraggio chilometraggio = arrayChilometraggio.get(s);
                if (d == 0) {
                    dateVals.add(0, chilometraggio.getQuando());
                    // For distance unit 2 the reading is divided by 60, the same scaling applied
                    // to distance in the cost chart.
                    if (dbMezzo.getUnitaDistanza() == 2) yVals.add(0, chilometraggio.getOdo() / 60d);
                    else yVals.add(0, chilometraggio.getOdo() + 0d);
                }
                d++;
                if (d >= x) d = 0;
            }
        } else if (iConsumi != null) {
            for (DbConsumo EC : iConsumi) {
                // Type 2 needs a positive distance, type 1 drops tipoRif 2, and type 5 drops
                // tipoRif 0 and 1. Every type needs a quantity above zero (NaN fails too), so the
                // divisions by quantity below never divide by zero.
                if (tipoGrafico == 2 && EC.getDistanza() <= 0 ||
                        tipoGrafico == 1 && EC.getTipoRif() == 2 ||
                        (tipoGrafico == 5 && (EC.getTipoRif() == 1 || EC.getTipoRif() == 0)) ||
                        !(EC.getQuantita() > 0))
                    continue;
                if (tipoGrafico == 1 || tipoGrafico == 5) {
                    double importo = EC.getImporto();
                    double quant = EC.getQuantita();
                    Double rv = EC.getImporto() / EC.getQuantita();
                    // Rounds to three decimals through a string; Locale.US gives a dot separator
                    // that parseDouble accepts, e.g. 1.67891 becomes 1.679.
                    rv = Double.parseDouble(String.format(Locale.US, "%.3f", rv));
                    valore = rv;
                    yVals.add(valore);
                } else if (tipoGrafico == 2) {
                    // Consumption is computed only for full fills that are not tipoRif 2 and have
                    // a nonzero tank value.
                    if (EC.getParziale() == 1) continue;
                    if (EC.getTipoRif() == 2) continue;
                    if (EC.getSerbatoio() == 0) continue;
                    double quant = EC.getSerbatoio();
                    consumo = (float) TabAdapter.getInstance().calcolaConsumo(dbMezzo, EC.getSerbatoio(), EC.getDistanza(), EC.getImporto(), 1).getRisultato();
                    valore = consumo;
                    yVals.add(valore);
                } else {
                    System.out.println("In data " + EC.getDataRif() + " imp " + EC.getImporto() + " era " + (EC.getQuantita() * valore_prec));
                    // estimated cost at the previous unit price
                    double imp_calc = EC.getQuantita() * valore_prec;
                    // With no previous price yet, the product is 0 and the record's own amount is
                    // used instead.
                    if (imp_calc == 0) imp_calc = EC.getImporto();
                    // The previous price is updated only after these two checks, so records
                    // skipped here leave it unchanged.
                    if (EC.getDistanzaEffettiva() == 0) continue;
                    if (EC.getTipoRif() > 1) continue;
                    tc = (EC.getImporto() / EC.getQuantita());
                    valore_prec = tc;
                    // A partial fill adds its estimated cost to imp_parziale and plots nothing.
                    // Example: 20 units at a previous price of 1.5 add 30; a later full fill with
                    // ImportoPerCalcolo 50 over distance 400 plots (50+30)/400 = 0.2.
                    if (EC.getParziale() == 1) {
                        imp_parziale = imp_parziale + imp_calc;
                        continue;
                    }
                    // Records skipped here keep imp_parziale, so the sum carries on to a later
                    // full fill.
                    if (EC.getSerbatoio() <= 0) continue;
                    if (dbMezzo.getUnitaDistanza() == 2) {
                        // Same division by 60 of the distance as for odometer readings with unit
                        // 2.
                        consumo = (float) ((EC.getImportoPerCalcolo() + imp_parziale) / (EC.getDistanza() / 60d));
                        System.out.println("In data " + consumo + " " + (EC.getImportoPerCalcolo() + imp_parziale) + " " + (EC.getDistanza() / 60d));
                    } else {
                        consumo = (float) ((EC.getImportoPerCalcolo() + imp_parziale) / EC.getDistanza());
                    }
                    // The partial sum is reset only once it has been used in a plotted value.
                    imp_parziale = 0;
                    valore = consumo;
                    yVals.add(valore);
                }
            }
        }
        // Running extremes over the plotted values and, for types other than 4, over the averages
        // as well.
        double maxy = Double.MIN_VALUE;
        float sommaPesata = 0;
        double miny = Double.MAX_VALUE;
        int cv = 0;
        int cu = 0;
        int mc = 0;
        // only the last 9 values are plotted
        for (int i = 0; i < yVals.size(); i++) {
            // True only for i >= size-9; with 12 values i runs 3 to 11, and cv numbers the plotted
            // points from 0 as x indices.
            if ((i + 10) > yVals.size()) {
                yVals_incrementali.add(new Entry((float) yVals.get(i).floatValue(), cv));
                float mediaval = 0;
                if (tipoGrafico == 4) {
                    // Type 4 labels the x axis with abbreviated dates, and its second line just
                    // repeats the readings.
                    CharSequence ddate = DateUtils.formatDateTime(context, dateVals.get(i), DateUtils.FORMAT_ABBREV_ALL);
                    xVals.add(ddate.toString());
                    yVals_media.add(new Entry((float) yVals.get(i).floatValue(), cv));
                    mediaval = (float) yVals.get(i).floatValue();
                } else {
                    xVals.add("val" + cv);
                    // weighted average, more recent values weigh more
                    cu++;
                    mc = mc + cu;
                    sommaPesata = (float) (sommaPesata + (yVals.get(i).floatValue()) * (cu + 0d));
                    mediaval = (float) (sommaPesata / (mc + 0d));
                    yVals_media.add(new Entry(mediaval, cv));
                }
                if (yVals.get(i) < miny) miny = yVals.get(i);
                if (yVals.get(i) > maxy) maxy = yVals.get(i);
                if (tipoGrafico != 4) {
                    if (mediaval < miny) miny = mediaval;
                    if (mediaval > maxy) maxy = mediaval;
                }
                cv++;
            }
        }
        // A flat series would give a zero-height range, so it is widened by 0.1 on each side.
        if (miny == maxy) {
            miny = miny - 0.1d;
            maxy = maxy + 0.1d;
        }
        // Pads by a tenth of the range; maxy uses the already lowered miny, so 1 to 2 becomes 0.9
        // to 2.11.
        miny = miny - (maxy - miny) / 10;
        maxy = maxy + (maxy - miny) / 10;


        // Both branches build the raw-value line with an empty label.
        LineDataSet set1 = null;
        if (tipoGrafico == 2 || tipoGrafico == 1 || tipoGrafico == 5) {
            set1 = new LineDataSet(yVals_incrementali, "");
        } else {
            set1 = new LineDataSet(yVals_incrementali, "");
        }
        // Second line holds the weighted averages, or the readings for type 4, under the label
        // Media.
        LineDataSet set2 = new LineDataSet(yVals_media, "Media");

        // Raw-line colour depends on the type; a type with no branch here keeps the library's
        // default colours.
        if (tipoGrafico == 4) {
            set1.setColor(ContextCompat.getColor(context, R.color.brown_700));
            set1.setCircleColor(ContextCompat.getColor(context, R.color.brown_800));
        }
        if (tipoGrafico == 5) {
            set1.setColor(ContextCompat.getColor(context, R.color.red_700));
            set1.setCircleColor(ContextCompat.getColor(context, R.color.red_800));
        }
        if (tipoGrafico == 1) {
            set1.setColor(ContextCompat.getColor(context, R.color.amber_700));
            set1.setCircleColor(ContextCompat.getColor(context, R.color.amber_800));
        }
        if (tipoGrafico == 2) {
            set1.setColor(ContextCompat.getColor(context, R.color.green_500));
            set1.setCircleColor(ContextCompat.getColor(context, R.color.green_800));
        }
        if (tipoGrafico == 3) {
            set1.setColor(ContextCompat.getColor(context, R.color.indigo_500));
            set1.setCircleColor(ContextCompat.getColor(context, R.color.indigo_800));
        }
        set1.setLineWidth(2f);
        set1.setMode(LineDataSet.Mode.LINEAR);
        set1.setDrawValues(true);
        set1.setValueTextSize(10f);
        // Type 4 styles the second line in brown with smaller circles; the other types use purple.
        if (tipoGrafico == 4) {
            set2.setColor(ContextCompat.getColor(context, R.color.brown_700));
            set2.setCircleColor(ContextCompat.getColor(context, R.color.brown_800));
            set2.setCircleRadius(3.5f);
            set2.setCircleColorHole(ContextCompat.getColor(context, R.color.brown_300));
        } else {
            set2.setColor(ContextCompat.getColor(context, R.color.purple_300));
            set2.setCircleColor(ContextCompat.getColor(context, R.color.purple_400));
            set2.setCircleRadius(4.5f);
            set2.setCircleColorHole(ContextCompat.getColor(context, R.color.purple_100));
        }
        set2.setLineWidth(2.5f);
        set2.setHighLightColor(Color.rgb(244, 117, 117));
        set2.setDrawValues(false);
        set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set2.setDrawFilled(true);
        // Gradient fill drawables are set only from API 18; below that a flat indigo fill colour
        // is used. Theme 1 always gets the blue-gray fade.
        if (Utils.getSDKInt() >= 18) {
            if (tipoGrafico == 4) {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    set2.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_blue_gray_dark));
                } else {
                    set2.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_brown_dark));
                }
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    set2.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_blue_gray_dark));
                } else {
                    set2.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_indigo));
                }
            }
        } else {
            set2.setFillColor(ContextCompat.getColor(context, R.color.indigo_200));
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // Type 4 draws only the second set, since it would duplicate the raw line; under theme 1
        // the raw line's value text is light gray.
        if (tipoGrafico != 4) {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                set1.setValueTextColor(Color.LTGRAY);
            }
            dataSets.add(set1);
        }
        dataSets.add(set2);
        perGrafico.setyMax(maxy);
        perGrafico.setyMin(miny);
        // The x labels list and the entries' cv indices line up, because both grow once per
        // plotted point.
        perGrafico.setLineData(new LineData(xVals, dataSets));
        return perGrafico;
    }

    @Override
    protected void onPreExecute() {
        // Adds nothing beyond AsyncTask's own behaviour.
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(PerGraficoLine perGraficoLine) {
        super.onPostExecute(perGraficoLine);
        if (perGraficoLine == null) perGrafico = new PerGraficoLine();
        else perGrafico = perGraficoLine;
        perGrafico = perGraficoLine;
        // Announces through the local broadcast manager, using DBAdapter's context rather than
        // this.context, a tag such as PUBBLICA_GRAFICO3 so receivers know which chart type is
        // ready.
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "PUBBLICA_GRAFICO" + tipoGrafico);
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
    }

    /**
     * Gesture start, end, long press, double tap, fling, scale and translate are left empty; only
     * a single tap reacts.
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

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        // Sends AVANZA_GRAFICO on the same local action, leaving the receiver to decide what a tap
        // on the chart does.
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
