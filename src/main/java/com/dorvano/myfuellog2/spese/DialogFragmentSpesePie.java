/*
 * Displays one expense grouping as a pie chart in a dialog, and can render a second, half-pie copy
 * for a PDF report. onCreateDialog inflates the layout, builds the on-screen chart with
 * getGrafico(..., false) and styles the print chart. The print button rebuilds the print chart
 * with getGrafico(..., true), which saves it as a PNG in the app's external temp folder, and then
 * asks PdfReportSpese to prepare the report. getGrafico calls setData, which fills speseTotali and
 * the slices from raggruppamentoSpesa, so setRaggruppamentoSpesa must be called before the dialog
 * is created. In portrait a hand-built legend is added to childlayout, which is cleared before
 * each rebuild.
 */
package com.dorvano.myfuellog2.spese;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.grafici.CustomMarkerViewPie;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.oggetti.DbRigaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.PdfReportSpese;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import toan.android.floatingactionmenu.FloatingActionButton;

public class DialogFragmentSpesePie extends DialogFragment implements TextView.OnEditorActionListener, OnChartValueSelectedListener {
    /**
     * Sum of every row amount, negatives included. setData writes it, and getGrafico reads it
     * afterwards in the same call for the centre text.
     */
    private Double speseTotali;
    private DbRaggruppamentoSpesa raggruppamentoSpesa;
    private int periodo;
    private String periodoString;
    private FloatingActionButton bottoneStampa;

    private PieChart mChartVisibile, mChartStampa;
    private String udid;
    private LinearLayout childlayout;
    /**
     * Currency formatter taken once, at construction. It formats the amounts in slice labels, the
     * centre text and the portrait legend.
     */
    private NumberFormat numberFormat =  TabAdapter.getInstance().getCurrencyFormatter();

    public int getPeriodo() {
        return periodo;
    }

    public void setPeriodo(int periodo) {
        this.periodo = periodo;
    }

    public void setRaggruppamentoSpesa(DbRaggruppamentoSpesa raggruppamentoSpesa) {
        this.raggruppamentoSpesa = raggruppamentoSpesa;
    }

    public DialogFragmentSpesePie() {
    }

    public static DialogFragmentSpesePie newInstance() {
        return new DialogFragmentSpesePie();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system after the process ended, the grouping set by the list is gone:
        // the dialog closes instead of building a chart without it.
        if (raggruppamentoSpesa == null) {
            // Turning off showsDialog before dismiss keeps the fragment from trying to build its
            // dialog window, and so from running chart code that needs the grouping.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("onCreateView");
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance, with its grouping field, across configuration changes;
        // onDestroyView relies on this flag.
        setRetainInstance(true);
        System.out.println("onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_pie, null);
        mChartVisibile = view.findViewById(R.id.expanded_image);
        childlayout = view.findViewById(R.id.child_layout);
        // The hand-built legend rows land in childlayout, so it is emptied before the first chart
        // build adds them.
        childlayout.removeAllViews();
        getGrafico(mChartVisibile, false);
        builder.setView(view);
        bottoneStampa = view.findViewById(R.id.print);
        bottoneStampa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The print chart is rebuilt on every tap, which also rewrites pie_image.png
                // before the report is prepared.
                mChartStampa = getGrafico(mChartStampa, true);
                udid = "";
                SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
                // Id of the active vehicle from the default shared preferences, or "" when none is
                // stored.
                udid = globalPreferences.getString("veicoloAttivo", "");
                PdfReportSpese pdfReportSpese = new PdfReportSpese();
                pdfReportSpese.setPeriodo("0");
                pdfReportSpese.setPeriodoText(raggruppamentoSpesa.getPeriodo());
                pdfReportSpese.setDbRaggruppamentoSpesa(raggruppamentoSpesa);
                pdfReportSpese.preparaPDF(getContext(), udid, null, null);
            }
        });
        // The click listener reads this field only when tapped, by which time it holds the chart
        // found here. A maximum angle of 180 with a starting rotation of 180 draws only the upper
        // half of the pie.
        mChartStampa = view.findViewById(R.id.chart_stampa);
        mChartStampa.setBackgroundColor(Color.WHITE);
        mChartStampa.setUsePercentValues(true);
        mChartStampa.setMaxAngle(180f);
        mChartStampa.setRotationAngle(180f);
        final Dialog dialog = builder.create();
        view.setBackgroundColor(Color.WHITE);
        // Window features must be requested before the dialog's content is installed, which
        // happens when it is first shown, so they are requested right after create().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        return  dialog ;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width and content height. The transparent window background leaves only the
            // layout's own white background visible.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(d);
        }
    }

    /**
     * Builds the slice values, labels and colours for one chart. On screen every row gets its own
     * slice, except negative rows when there is more than one row. In print, rows under 5% of the
     * total are merged into one "other" slice.
     */
    private PieData setData(boolean isStampa) {
        speseTotali = 0d;
        for (DbRigaSpesa dbRigaSpesa : raggruppamentoSpesa.getRigaSpesa()) {
            speseTotali += dbRigaSpesa.getImporto();
        }
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        // Slice i takes the palette colour at index i. In print the light colours therefore come
        // first; on screen the library palettes come first, followed by holo blue and the light
        // colours.
        if(isStampa) {
            for (int c : Constants.MIEI_COLORI_CHIARI)
                colorList.add(c);
        }
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colorList.add(c);
        colorList.add(ColorTemplate.getHoloBlue());
        for (int c : Constants.MIEI_COLORI_CHIARI)
            colorList.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colorList.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colorList.add(c);
        int i = 0;
        double altro = 0;
        int nSpeseAltro = 0;
        for (DbRigaSpesa dbRigaSpesa : raggruppamentoSpesa.getRigaSpesa()) {
            // Example in print: with a total of 200, a row of 6 is 3% and goes to altro, while a
            // row of 20 is 10% and gets its own slice. When the total is positive, a negative row
            // in print is also under 5%, so it is merged here before the negative-row check.
            if(((isStampa && (dbRigaSpesa.getImporto()/speseTotali*100) < 5))) {
                altro += dbRigaSpesa.getImporto();
                nSpeseAltro++;
            } else if (dbRigaSpesa.getImporto() < 0 && raggruppamentoSpesa.getRigaSpesa().size() > 1) {
                // negative amounts are left out of the pie when there are other rows
                continue;
            } else {
                colors.add(colorList.get(i));
                // i counts only the slices kept, so each entry's x index matches its label and
                // colour at the same position.
                yVals.add(new Entry((float) dbRigaSpesa.getImporto(), i));
                xVals.add(numberFormat.format(dbRigaSpesa.getImporto()) + " " + DBAdapter.getInstance().getDescrizioneSpesa(dbRigaSpesa.getIcona().replaceAll(".png", "")));
                i++;
            }
        }
        // The merged slice is added only when its sum is positive, and it gets an empty label in
        // print. It is grey when more than one row was merged; a single merged row takes the next
        // palette colour, like a normal slice.
        if(altro > 0) {
            yVals.add(new Entry((float) altro, i));
            if(!isStampa) xVals.add(getResources().getString(R.string.altro_png)  );
            else xVals.add("");
            if(nSpeseAltro > 1)
                colors.add(ContextCompat.getColor(getContext(), R.color.grey_500));
            else
                colors.add(colorList.get(i));
        }
        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        // With percent values turned on in getGrafico, each slice value is shown as a percentage
        // of the drawn total.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        // The report image uses small black value text in place of the white text used on screen.
        if(isStampa) {
            data.setValueTextSize(6f);
            data.setValueTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        return data;
    }

    /**
     * Both orientations rebuild the same way. The hand-built legend is cleared and the on-screen
     * chart rebuilt, and getGrafico then re-reads the display rotation to choose between the
     * library legend and the hand-built one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            childlayout.removeAllViews();
            getGrafico(mChartVisibile, false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            childlayout.removeAllViews();
            getGrafico(mChartVisibile, false);
        }
    }

    /**
     * Applies the shared styling and the data from setData to the chart passed in, and returns
     * that same chart. For print it saves a bitmap and returns early. Otherwise it adds the marker
     * view and the legend.
     */
    private PieChart getGrafico(PieChart myChart, boolean stampa) {
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMaximumFractionDigits(1);
        myChart.setUsePercentValues(true);
        myChart.setExtraOffsets(5.f, 10.f, 5.f, 5.f);
        myChart.setDragDecelerationFrictionCoef(0.95f);
        myChart.setDrawHoleEnabled(true);
        // Colour and opacity of the ring around the hole: white for print, black at alpha 90 for
        // theme 1, otherwise dark grey at alpha 60.
        if(stampa) {
            myChart.setTransparentCircleColor(Color.WHITE);
            myChart.setTransparentCircleAlpha(90);
        } else if (MyApplication.getInstance().getNumeroTema() == 1) {
            myChart.setTransparentCircleColor(Color.BLACK);
            myChart.setTransparentCircleAlpha(90);
        } else {
            myChart.setTransparentCircleColor(Color.DKGRAY);
            myChart.setTransparentCircleAlpha(60);
        }
        myChart.setTransparentCircleRadius(61f);
        myChart.setHoleRadius(58f);
        myChart.setDrawCenterText(true);
        if(stampa)
            myChart.setCenterTextSize(6f);
        myChart.setRotationEnabled(true);
        myChart.setHighlightPerTapEnabled(false);
        myChart.setData(setData(stampa));

        if (!stampa)
            myChart.setDescription(getString(R.string.expenses));
        if (!stampa && MyApplication.getInstance().getNumeroTema() == 1) {
            myChart.setDescriptionColor(Color.LTGRAY);
        }
        // Clears any highlight left over from earlier data on this chart.
        myChart.highlightValues(null);
        myChart.setDrawSliceText(false);
        // Centre text is set only when the total is non-zero. In print, the trailing newlines push
        // the visible text upward inside the hole.
        if (speseTotali.doubleValue() != 0.0) {
            if (stampa)
                myChart.setCenterText(getResources().getString(R.string.expenses) + " " + raggruppamentoSpesa.getPeriodo() + "\n\n\n\n");
            else {
                myChart.setCenterText(raggruppamentoSpesa.getPeriodo() + "\n" + numberFormat.format(speseTotali));
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    myChart.setCenterTextColor(Color.LTGRAY);
                }
            }
        }
        myChart.setHoleColor(Color.TRANSPARENT);
        myChart.setHighlightPerTapEnabled(true);
        myChart.setOnChartValueSelectedListener(this);
        // The print chart is redrawn at once because its bitmap is taken just below; the on-screen
        // chart animates in over 700 ms.
        if(stampa) {
            myChart.invalidate();
        } else
            myChart.animateY(700, Easing.EasingOption.EaseInOutQuad);
        if(stampa) {
            // The print chart gets a bottom offset from the half_pie_offset dimension and no
            // legend, then is saved to external-files/temp/pie_image.png, overwriting earlier
            // prints.
            myChart.setExtraOffsets(0f,0f,0f,getContext().getResources().getDimension(R.dimen.half_pie_offset));
            myChart.getLegend().setEnabled(false);
            String new_path = getContext().getExternalFilesDir(null)
                    + File.separator +"temp";
            File dir = new File(new_path);
            // Create the storage directory if it does not exist
            if (!dir.exists()){
                // When the folder cannot be created, the chart is returned without an image being
                // written.
                if(!dir.mkdirs()){
                    return myChart;
                }
            }
            String fileName = new_path + File.separator + "pie_image.png";
            // A write failure only prints the stack trace; the chart is still returned.
            try {
                FileOutputStream out = new FileOutputStream(fileName);
                myChart.getChartBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return myChart;
        }
        CustomMarkerViewPie mv = new CustomMarkerViewPie(getActivity(), R.layout.tv_content_view_pie, raggruppamentoSpesa);
        myChart.setMarkerView(mv);
        // Rotation 1 or 3 means the display is turned sideways. The library legend then shows
        // right of the chart; otherwise it is hidden and rows are built into childlayout.
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Legend l = myChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            l.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        if(rotation == 1 || rotation == 3) {
            myChart.getLegend().setEnabled(true);
        } else {
            myChart.getLegend().setEnabled(false);
            Legend legend = myChart.getLegend();
            int[] colors = legend.getColors();
            // Builds one row per legend colour except the last, pairing colour j with expense row
            // j. Each row has a 40x40 px swatch with 20 px margins, the formatted amount, and the
            // description in bold italic.
            for (int j = 0; j < legend.getColors().length - 1; j++ ) {
                LinearLayout.LayoutParams paramsRiga = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                paramsRiga.weight = 1;
                LinearLayout linearLayoutRiga = new LinearLayout(getActivity());
                linearLayoutRiga.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutRiga.setGravity(Gravity.START);
                linearLayoutRiga.setLayoutParams(paramsRiga);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        40,40);
                params.setMargins(20,20,20,20);
                LinearLayout linearCanvas = new LinearLayout(getActivity());
                linearCanvas.setLayoutParams(params);
                linearCanvas.setOrientation(LinearLayout.HORIZONTAL);
                linearCanvas.setBackgroundColor(colors[j]);
                linearCanvas.setPadding(20, 20, 0,0);
                linearCanvas.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                linearLayoutRiga.setVerticalGravity(Gravity.CENTER_VERTICAL);
                linearLayoutRiga.addView(linearCanvas);
                TextView textViewImporto = new TextView(getActivity());
                textViewImporto.setText(numberFormat.format(raggruppamentoSpesa.getRigaSpesa().get(j).getImporto()));
                textViewImporto.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                linearLayoutRiga.addView(textViewImporto);
                TextView textViewDescrizione = new TextView(getActivity());
                textViewDescrizione.setPadding(30,0,0,0);
                textViewDescrizione.setText(DBAdapter.getInstance().getDescrizioneSpesa(raggruppamentoSpesa.getRigaSpesa().get(j).getIcona().replaceAll(".png", "")));
                textViewDescrizione.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textViewDescrizione.setTypeface(null, Typeface.BOLD_ITALIC);
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    textViewDescrizione.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    textViewDescrizione.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                }
                linearLayoutRiga.addView(textViewDescrizione);
                childlayout.addView(linearLayoutRiga);
            }
        }
        return myChart;
    }

    /**
     * Both selection callbacks are empty; a tap on a slice only shows the CustomMarkerViewPie set
     * in getGrafico.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the view teardown during a
        // configuration change from delivering a dismissal for the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Returning false leaves every editor action to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

}
