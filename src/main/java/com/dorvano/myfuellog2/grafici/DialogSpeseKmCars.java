/*
 * Shows, in a full-screen dialog, a pie chart that compares every vehicle's cost per distance
 * unit, where the switches choose which of fuel, other expenses and depreciation count toward the
 * cost. setDataPie computes each vehicle's cost, sorts the list and rebuilds the chart, so a
 * slice's x index is also the vehicle's position in leSpeseGenerali. Tapping a slice opens a
 * draggable popup with that vehicle's breakdown. The open popups are kept in iPopup and matched by
 * the slice index stored as the tag of each popup's handle_title view. mPopupWindow, mCurrentX and
 * mCurrentY are shared scratch state: each handler first reloads them from the matching record
 * before it moves or closes a popup.
 */
package com.dorvano.myfuellog2.grafici;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.PopupGraficoSpese;
import com.dorvano.myfuellog2.oggetti.SpeseGeneraliMezzo;
import com.dorvano.myfuellog2.spese.Updateable;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the chart's selection listener, so taps and deselections go to onValueSelected and
 * onNothingSelected. Acts as an Updateable, so callers can ask it to reload its data.
 */
public class DialogSpeseKmCars extends DialogFragment implements OnChartValueSelectedListener, Updateable {


    /**
     * Pie chart that setDataPie fills with one slice per vehicle, using the same colours the
     * legend and the popups read back.
     */
    private PieChart allCarPie;
    private SwitchCompat switchCarburante, switchSpese, switchAmmortamento;

    /**
     * Popup that the current handler is working on. It is reassigned from the iPopup record before
     * each drag, close or share, because several popups can be open at once.
     */
    private PopupWindow mPopupWindow;
    private Dialog dialog;

    /**
     * Vehicle cost records from the database. setDataPie sorts them in place, so an index here
     * equals a chart entry's x index.
     */
    private ArrayList<SpeseGeneraliMezzo> leSpeseGenerali;
    private View rootView, shareView;

    private int xp = -1, yp = -1;
    /**
     * Position for the next new popup. X starts at 80. Y stays -1 until onValueSelected replaces
     * it with the popup_graph_y dimension. togliPopup and the (long) togliPopup move it to the
     * position of a popup that was just closed.
     */
    private int  mCurrentX=80, mCurrentY=-1;

    /**
     * Records of the open popups. Each record holds the PopupWindow, its slice index and its last
     * stored position.
     */
    private ArrayList<PopupGraficoSpese> iPopup;
    private int idPopup=0;

    /**
     * Chooses where setDataPie places the legend. It is read in onCreateDialog and updated in
     * onConfigurationChanged.
     */
    private boolean isLandscape;

    /**
     * Formats the amounts in the popup breakdown.
     */
    private NumberFormat currencyFormat = TabAdapter.getInstance().getCurrencyFormatter();
    /**
     * Formats the popup's cost per distance unit. onCreateDialog fixes it at 4 fraction digits.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    private NumberFormat integerFormat =NumberFormat.getIntegerInstance(Locale.getDefault());

    private ArrayList<Integer> colors;
    /**
     * Unit abbreviation of the last vehicle in the sorted list. It is used in the chart
     * description and in the share caption.
     */
    private String strKm;

    /**
     * Reloads from the database and redraws when the rest of the app signals that the data
     * changed.
     */
    @Override
    public void update() {
        rinfrescaGraf();
    }

    /**
     * Stretches the dialog window to the full screen each time it starts. getDialog() is null when
     * the fragment is not shown as a dialog, so the check skips that case.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Factory with no arguments. All data is read from the database in onCreateDialog, not passed
     * in.
     */
    public static DialogSpeseKmCars newInstance() {
        DialogSpeseKmCars frag = new DialogSpeseKmCars();
        return frag;
    }

    /**
     * Removes the title bar and makes the dialog cancelable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        // Creates the popup registry that onValueSelected and the togli/metti/aggiorna helpers
        // share.
        iPopup = new ArrayList<>(5);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the whole dialog content. It reads the orientation, inflates the chart layout and a
     * separate share layout, loads the data and draws or clears the chart, then wires the three
     * switches.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState ) {

        // The orientation is read only here and in onConfigurationChanged. setDataPie relies on
        // this flag instead of querying the configuration again.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            isLandscape = true;
        else
            isLandscape = false;

        // Fixing both the minimum and the maximum at 4 digits keeps small costs readable. For
        // example, 0.08 shows as 0.0800 in an English locale.
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setMinimumFractionDigits(4);

        dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        // A retained fragment keeps this instance across activity recreation, so its fields
        // outlive an orientation change.
        setRetainInstance(true);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.ThemeAnimKeyboard);

        b.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.fragment_graf_spese_km_cars, null);
        shareView = inflater.inflate(R.layout.print_share_view, null);
        CardView la_card = rootView.findViewById(R.id.la_card);
        // Theme 1 makes the card transparent. The same theme check also chooses colours in
        // setDataPie and in share.
        if (MyApplication.getInstance().getNumeroTema() == 1)
            la_card.setCardBackgroundColor(Color.TRANSPARENT);

        switchCarburante = rootView.findViewById(R.id.switch_carburante);
        switchSpese = rootView.findViewById(R.id.switch_spese);
        switchAmmortamento = rootView.findViewById(R.id.switch_ammortamento);
        allCarPie = rootView.findViewById(R.id.pie_chart);

        SqlManutenzione sM = new SqlManutenzione();
        leSpeseGenerali = sM.getAllSpeseMezzi();

        // With no vehicles the chart is cleared instead of being given an empty data set.
        if (leSpeseGenerali.size() > 0) {
            setDataPie();
        }
        else {
            allCarPie.clear();
            allCarPie.invalidate();
        }

        b.setView(rootView);

        // Each switch changes which costs count. Open popups would then show stale totals, so all
        // of them are closed before the chart is redrawn.
        switchCarburante.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togliTuttiPopup();
                setDataPie();
            }
        });

        switchSpese.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togliTuttiPopup();
                setDataPie();
            }
        });

        switchAmmortamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                togliTuttiPopup();
                setDataPie();
            }
        });


        return b.create();
    }


    /**
     * Sorts the list in place by considered cost, from highest to lowest, and returns the same
     * list. Collections.sort is stable, so vehicles with equal cost keep their database order.
     */
    private ArrayList<SpeseGeneraliMezzo> ordinaSpese(ArrayList<SpeseGeneraliMezzo> listSpese) {
        Collections.sort(listSpese, new Comparator<SpeseGeneraliMezzo>() {
            @Override
            public int compare(SpeseGeneraliMezzo o1, SpeseGeneraliMezzo o2) {
                // A comparison by hand instead of subtraction keeps the sign correct for
                // fractional costs. Subtracting, then casting to int, would turn 0.3 into 0.
                if (o1.getSpesaConsiderata() > o2.getSpesaConsiderata())
                    return -1;
                else if (o1.getSpesaConsiderata() < o2.getSpesaConsiderata())
                    return 1;
                else
                    return 0;
            }
        });
        return listSpese;
    }


    /**
     * Recomputes each vehicle's cost per distance unit from the enabled switches, sorts the list
     * and builds the pie data with matching legend labels. It then styles the chart and clears any
     * highlight.
     */
    private void setDataPie() {
        boolean showCarburante = switchCarburante.isChecked();
        boolean showSpese = switchSpese.isChecked();
        boolean showAmmortamento = switchAmmortamento.isChecked();

        float tot = 0;

        // tot is reset for each vehicle. For example, fuel 600, other 200 and depreciation 1000
        // over 10000 km, with only fuel and other switched on, give 800 / 10000 = 0.08.
        for (SpeseGeneraliMezzo speseMezzo : leSpeseGenerali){
            tot = 0;
            if (showCarburante) tot+=speseMezzo.getSpesaCarburante();
            if (showSpese) tot+=speseMezzo.getSpesaAltro();
            if (showAmmortamento) tot+=speseMezzo.getAmmortamento();
            speseMezzo.setSpesaConsiderata(tot/speseMezzo.getTotKm());
        }

        // Sorting must happen before the entries are built, because each entry's x index (count)
        // is then used in onValueSelected to look up the vehicle by position.
        leSpeseGenerali = ordinaSpese(leSpeseGenerali);

        int count = 0;
        int unitaDistanza = 0;

        NumberFormat numF = NumberFormat.getNumberInstance(Locale.getDefault());

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        // Each legend label is the cost in the default number format (at most 3 fraction digits,
        // so 0.08 prints as 0.08) followed by the vehicle name. StringUtils.abbreviate shortens
        // the name to 20 characters, ending in "...".
        for (SpeseGeneraliMezzo speseMezzo : leSpeseGenerali){
            yVals1.add(new Entry((float) speseMezzo.getSpesaConsiderata() , count));
            xVals.add(numF.format(speseMezzo.getSpesaConsiderata()) + " " +
                    StringUtils.abbreviate(speseMezzo.getNomeMezzo(),20));
            // Overwritten on each pass, so the description uses the distance unit of the last,
            // cheapest vehicle. It stays 0 when the list is empty.
            unitaDistanza = speseMezzo.getUnitaDistanza();
            count++;
        }

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Five template palettes and holo blue, in this order, give the slice colours.
        // onValueSelected reads them back from the legend by slice index to tint the popup title
        // and exit button.
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);
        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setDrawValues(false);
        allCarPie.setData(data);

        // In landscape the legend sits on the right without wrapping. In portrait it wraps below
        // the chart.
        if (isLandscape) {
            allCarPie.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
            allCarPie.getLegend().setWordWrapEnabled(false);
        }
        else {
            allCarPie.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
            allCarPie.getLegend().setWordWrapEnabled(true);
        }

        allCarPie.setDrawSliceText(false);
        allCarPie.getLegend().setTextColor(Color.LTGRAY);

        allCarPie.setTransparentCircleColor(Color.DKGRAY);
        allCarPie.setTransparentCircleAlpha(30);



        // The unit index selects the abbreviation from distance_unit_abbrev. The result is also
        // kept in strKm for the share caption.
        strKm = getContext().getResources().getStringArray(R.array.distance_unit_abbrev)[unitaDistanza] ;
        allCarPie.setDescription(String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(),
                strKm));
        Paint pDesc = allCarPie.getPaint(Chart.PAINT_DESCRIPTION);
        pDesc.setTextSize(getResources().getDimension(R.dimen.title_graf_size));
        pDesc.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_700));
        pDesc.setTextAlign(Paint.Align.LEFT);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            pDesc.setColor(ContextCompat.getColor(getActivity(), R.color.indigo_200));


        // Puts the description's left edge at x = 2 and its baseline one title text height plus 2
        // px from the top, so the text is not clipped. setExtraTopOffset leaves room for it.
        int mh = Math.round(getResources().getDimension(R.dimen.title_graf_size) + 2);
        allCarPie.setDescriptionPosition(2, mh);
        allCarPie.setOnChartValueSelectedListener(this);
        allCarPie.setExtraTopOffset(8f);

        allCarPie.setHighlightPerTapEnabled(true);
        allCarPie.setHoleColor(ContextCompat.getColor(getContext(), android.R.color.transparent));


        // Clears any old selection, because the entries may have been reordered and a stale
        // highlight would point at a different vehicle.
        allCarPie.highlightValues(null);

        // Theme 1 keeps the transparent background. Other themes get the gradient drawable behind
        // the chart.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(),
                    R.drawable.fade_blue_lite);

            allCarPie.setBackground(drawable);
        }
        allCarPie.invalidate();
    }

    /**
     * Closes every popup first, because their indexes refer to the old order of leSpeseGenerali.
     * It then reloads and redraws, or clears the chart when the list is empty.
     */
    public void rinfrescaGraf() {
        togliTuttiPopup();
        SqlManutenzione sM = new SqlManutenzione();
        leSpeseGenerali = sM.getAllSpeseMezzi();
        if (leSpeseGenerali.size() > 0) {
            setDataPie();
        }
        else {
            allCarPie.clear();
            allCarPie.invalidate();
        }
    }

    /**
     * Handles a slice tap. If that slice already has a popup, the popup is shown again at its
     * stored position. Otherwise unlocked popups are closed and a new popup with the vehicle's
     * cost breakdown is built, shown and registered.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // Slice index, equal to the vehicle's position in the sorted leSpeseGenerali. It is stored
        // as a Long tag on several views, so the handlers can find their record again.
        final long cheIndice = e.getXIndex();

        final int[] colorsGrafico = allCarPie.getLegend().getColors();
        PopupGraficoSpese pGP = cercaPopup(cheIndice);
        // cercaPopup returns an empty record when nothing matches. The null check on its popup
        // separates 'found' from 'not found'.
        if (pGP.getIlPopup()!=null) {
            mPopupWindow = pGP.getIlPopup();
            mCurrentX = pGP.getPosX();
            mCurrentY = pGP.getPosY();
            mPopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
        }
        else {
            // togliPopup closes the unlocked popups. It also sets mCurrentX and mCurrentY to the
            // position of a popup it closed, so the new popup takes that place.
            mPopupWindow = null;
            togliPopup();
            // A vehicle with zero considered cost gets no popup.
            if (e.getVal() == 0)
                return;

            LayoutInflater layoutInflater
                    = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            View popupView = layoutInflater.inflate(R.layout.spese_cars_al_km, (ViewGroup) getActivity().findViewById(R.id.root));

            if (mPopupWindow == null) {
                mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            }

            // The first popup ever starts at the popup_graph_y dimension. Later ones reuse the
            // position that togliPopup left.
            if (mCurrentY < 0)
                mCurrentY = Math.round(MyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.popup_graph_y));

            TextView title = mPopupWindow.getContentView().findViewById(R.id.about_title);
            // Takes the slice colour from the legend by index, so the title bar matches the slice.
            title.setBackgroundColor(colorsGrafico[(int) cheIndice]);

            final ImageView handleLock = mPopupWindow.getContentView().findViewById(R.id.handle_lock);
            ImageView handleTitle = mPopupWindow.getContentView().findViewById(R.id.handle_title);
            // The handle_title tag is the key that cercaPopup, mettiPopup, aggiornaPosizione,
            // aggiornaLock and the (long) togliPopup compare against. The handle_lock tag holds 0
            // or 1 as an Integer.
            handleTitle.setTag(cheIndice);
            handleLock.setTag(0);
            // Toggles the lock icon and the 0/1 tag. togliPopup reads this tag, not the record's
            // locked flag, to decide which popups survive the next slice tap.
            handleLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handleLock.getTag().toString().equals("0")) {
                        handleLock.setTag(1);
                        handleLock.setImageResource(R.drawable.ic_lock_white_24dp);
                        aggiornaLock(cheIndice, 1);
                    }
                    else {
                        handleLock.setTag(0);
                        handleLock.setImageResource(R.drawable.ic_lock_open_white_24dp);
                        aggiornaLock(cheIndice, 0);
                    }
                }
            });

            // The popup title shortens the vehicle name to 14 characters.
            title.setText(StringUtils.abbreviate(leSpeseGenerali.get(e.getXIndex()).getNomeMezzo(), 14));
            // Drags the popup. The touch handler first reloads mPopupWindow and the position from
            // the record of the touched popup, because the shared fields may belong to another
            // popup.
            View.OnTouchListener mainTouch = (new View.OnTouchListener() {

                private float mDx;
                private float mDy;
                private int intCurrX, intCurrY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    long cheIndice =(long) view.findViewById(R.id.handle_title).getTag();
                    PopupGraficoSpese pGP = cercaPopup(cheIndice);
                    if (pGP.getIlPopup()!=null) {
                        mPopupWindow = pGP.getIlPopup();
                        mCurrentX = pGP.getPosX();
                        mCurrentY = pGP.getPosY();
                    }


                    final int action = event.getAction();

                    // On down, the handler stores the offset between the popup corner and the
                    // finger. For example, a popup at (80, 300) touched at raw (120, 350) gives an
                    // offset of (-40, -50).
                    if (action == MotionEvent.ACTION_DOWN) {
                        mDx = mCurrentX - event.getRawX();
                        mDy = mCurrentY - event.getRawY();
                        intCurrX = mCurrentX;
                        intCurrY = mCurrentY;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        mCurrentX = (int) (event.getRawX() + mDx);
                        mCurrentY = (int) (event.getRawY() + mDy);
                        intCurrX = mCurrentX;
                        intCurrY = mCurrentY;
                        mPopupWindow.update(mCurrentX, mCurrentY, -1, -1, true);
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Only the release writes the position into the record, so a reopened
                        // popup appears where it was dropped.
                        aggiornaPosizione(cheIndice, intCurrX, intCurrY);
                    }

                    return true;
                }

            });
            mPopupWindow.getContentView().setOnTouchListener(mainTouch);

            LinearLayout ll = mPopupWindow.getContentView().findViewById(R.id.child_layout);
            colors = new ArrayList<Integer>();

            for (int c : ColorTemplate.MATERIAL_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.VORDIPLOM_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.LIBERTY_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.COLORFUL_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.PASTEL_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.MATERIAL_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.VORDIPLOM_COLORS)
                colors.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS)
                colors.add(c);


            // The amounts for all three components are always filled in. The components switched
            // off are greyed, and only the components switched on are added to the total.
            SpeseGeneraliMezzo speseMezzo = leSpeseGenerali.get(e.getXIndex());
            TextView scrittaCarburante = mPopupWindow.getContentView().findViewById(R.id.scritta_carburante);
            TextView carburanteTv = mPopupWindow.getContentView().findViewById(R.id.carburante);
            TextView scrittaSpese = mPopupWindow.getContentView().findViewById(R.id.scritta_spese);
            TextView speseTv = mPopupWindow.getContentView().findViewById(R.id.spese);
            TextView scrittaAmmortamento = mPopupWindow.getContentView().findViewById(R.id.scritta_ammortamento);
            TextView ammortamentoTv = mPopupWindow.getContentView().findViewById(R.id.ammortamento);
            TextView totale = mPopupWindow.getContentView().findViewById(R.id.totale);
            TextView scrittaChilometri = mPopupWindow.getContentView().findViewById(R.id.scritta_chilometri);
            TextView keMensiliTv = mPopupWindow.getContentView().findViewById(R.id.chilometri);
            TextView scrittaEKm = mPopupWindow.getContentView().findViewById(R.id.scritta_e_km);
            TextView eKmTv = mPopupWindow.getContentView().findViewById(R.id.e_km);
            carburanteTv.setText(currencyFormat.format(speseMezzo.getSpesaCarburante()));
            speseTv.setText(currencyFormat.format(speseMezzo.getSpesaAltro()));
            ammortamentoTv.setText(currencyFormat.format(speseMezzo.getAmmortamento()));

            boolean showCarburante = switchCarburante.isChecked();
            boolean showSpese = switchSpese.isChecked();
            boolean showAmmortamento = switchAmmortamento.isChecked();

            double tot = 0;


            if (showCarburante)
                tot+=speseMezzo.getSpesaCarburante();
            else {
                scrittaCarburante.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
                carburanteTv.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
            }
            if (showSpese)
                tot+=speseMezzo.getSpesaAltro();
            else {
                scrittaSpese.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
                speseTv.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
            }
            if (showAmmortamento)
                tot+=speseMezzo.getAmmortamento();
            else {
                scrittaAmmortamento.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
                ammortamentoTv.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
            }

            // This total equals the numerator of the chart's cost, but it is summed in double
            // here, while setDataPie sums it in float.
            totale.setText(currencyFormat.format(tot));
            keMensiliTv.setText(integerFormat.format(speseMezzo.getTotKm()));

            scrittaEKm.setText(String.format(Locale.getDefault(),"%s / %s",TabAdapter.getInstance().getSimboloCurrency(),
                    getContext().getResources().getStringArray(R.array.distance_unit)[speseMezzo.getUnitaDistanza()]));
            scrittaChilometri.setText(String.format(Locale.getDefault(),"/ %s",
                    getContext().getResources().getStringArray(R.array.distance_unit)[speseMezzo.getUnitaDistanza()]));

            // Shows the same value as the slice, with the four fixed fraction digits set in
            // onCreateDialog.
            eKmTv.setText(numberFormat.format(speseMezzo.getSpesaConsiderata()));

            final Button exit = mPopupWindow.getContentView().findViewById(R.id.exit);
            exit.setBackgroundColor(colorsGrafico[(int) cheIndice]);
            final ImageButton share = (ImageButton) mPopupWindow.getContentView().findViewById(R.id.share_button);
            exit.setTag(cheIndice);
            // Closes this popup. The record is found by the button's Long tag and removed, which
            // also clears the chart highlight, and then the window is dismissed.
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupGraficoSpese pGP = cercaPopup((long) v.getTag());
                    if (pGP.getIlPopup()!=null) {
                        mPopupWindow = pGP.getIlPopup();
                        long indice = (long) mPopupWindow.getContentView().findViewById(R.id.handle_title).getTag();
                        togliPopup(indice);
                        mPopupWindow.dismiss();
                    }
                }
            });

            share.setTag(cheIndice);
            // Shares an image of the popup. The order matters: the exit button is hidden and an
            // opaque background is set before the snapshot, and both are put back afterwards.
            // Otherwise the image would contain the button or a transparent background.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupGraficoSpese pGP = cercaPopup((long) v.getTag());
                    if (pGP.getIlPopup()!=null) {
                        mPopupWindow = pGP.getIlPopup();
                        LinearLayout root = (LinearLayout) mPopupWindow.getContentView().findViewById(R.id.root);
                        final Button exit = mPopupWindow.getContentView().findViewById(R.id.exit);

                        TextView ttMezzo = (TextView)mPopupWindow.getContentView().findViewById(R.id.about_title);
                        String nomeMezzo = ttMezzo.getText().toString();
                        exit.setVisibility(View.GONE);

                        if (MyApplication.getInstance().getNumeroTema() != 1)
                            root.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));
                        else
                            root.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.blue_grey_900));
                        // The snapshot is composed into shareView together with the currency/unit
                        // caption, and then passed on for sharing with the app name, vehicle name
                        // and unit in the subject.
                        Bitmap bitmap = TabAdapter.loadBitmapFromView(root, v);
                        String key = String.format("%s/%s", TabAdapter.getInstance().getSimboloCurrency(),
                                strKm);
                        Bitmap tt = TabAdapter.getInstance().mettiNellaVista(shareView, getContext(), bitmap, key );
                        TabAdapter.getInstance().shareBitmap(getContext(), tt, "share", String.format(Locale.getDefault(),"%s - %s %s",
                                getContext().getString(R.string.app_name), nomeMezzo, key), getContext().getResources().getString(R.string.Statistiche), "DialogSpeseKmCars");
                        root.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.transparent));
                        exit.setVisibility(View.VISIBLE);

                    }

                }
            });
            // The popup gets a white background and an elevation of 10 before it is shown relative
            // to the dialog's root view.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            mPopupWindow.setElevation(10);
            mPopupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            // Registers the new popup under its slice index at the position where it was just
            // shown. If a record with that index exists, its position is updated instead.
            mettiPopup(cheIndice, mPopupWindow, mCurrentX, mCurrentY);

        }
    }

    /**
     * Handles the deselection of a slice. The popup last handled is removed from the registry and
     * dismissed. togliPopup then closes any other showing popup that is not locked.
     */
    @Override
    public void onNothingSelected() {
        if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
            togliPopup(((long) mPopupWindow.getContentView().findViewById(R.id.handle_title).getTag()));
            mPopupWindow.dismiss();
            togliPopup();
        }
    }

    /**
     * Dismisses and forgets every popup when the dialog's view is torn down, so that none stays on
     * screen without its anchor.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        togliTuttiPopup();
    }

    /**
     * Closes every showing, unlocked popup and removes its record, while locked popups stay. If a
     * locked popup is found exactly at the default spot, the next position moves by (+30, +80).
     * For example, (80, y) becomes (110, y + 80).
     */
    private void togliPopup() {
        boolean tuttoFalse = false;
        int xTmp=0;
        int yTmp=0;

        for (Iterator<PopupGraficoSpese> iterator = iPopup.iterator(); iterator.hasNext(); ) {
            PopupGraficoSpese tmp = iterator.next();
            ImageView handleLock = tmp.getIlPopup().getContentView().findViewById(R.id.handle_lock);
            // Lock state is the Integer tag of handle_lock, set to 1 by the lock button or by
            // aggiornaLock.
            if ((int) handleLock.getTag() == 1) {
                tuttoFalse = true;
                xTmp = tmp.getPosX();
                yTmp = tmp.getPosY();
            }
            else if (tmp.getIlPopup() != null) {
                if (tmp.getIlPopup().isShowing()) {
                    // A popup that is not locked and is not showing keeps its record.
                    tmp.getIlPopup().dismiss();
                    //Tolgo quindi il popup e gli assegno le posizioni precedenti a quella del mio
                    mCurrentX = tmp.getPosX();
                    mCurrentY = tmp.getPosY();
                    iterator.remove();
                }
            }
        }

        // a locked popup sits at the default position: shift the next one so they don't overlap
        if ((tuttoFalse) && (yTmp == Math.round(MyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.popup_graph_y))) && (xTmp == 80)) {
            mCurrentY += 80;
            mCurrentX += 30;
        }
    }

    /**
     * Removes every record and dismisses each popup that is still showing. Unlike togliPopup, it
     * ignores locks and leaves mCurrentX and mCurrentY unchanged.
     */
    private void togliTuttiPopup() {
        for (Iterator<PopupGraficoSpese> iterator = iPopup.iterator(); iterator.hasNext(); ) {
            PopupGraficoSpese tmp = iterator.next();
            ImageView handleTitle = tmp.getIlPopup().getContentView().findViewById(R.id.handle_title);
            long indice = (long) handleTitle.getTag();
            iterator.remove();
            if (tmp.getIlPopup() != null) {
                if (tmp.getIlPopup().isShowing()) {
                    tmp.getIlPopup().dismiss();
                }
            }
        }
    }

    /**
     * Removes the record of the given slice index without dismissing its window. The caller does
     * that. The popup's position becomes the next popup's position, and the chart highlight is
     * cleared.
     */
    private void togliPopup(long indice) {
        for (Iterator<PopupGraficoSpese> iterator = iPopup.iterator(); iterator.hasNext(); ) {
            PopupGraficoSpese tmp = iterator.next();
            ImageView handleTitle = tmp.getIlPopup().getContentView().findViewById(R.id.handle_title);

            if ((long) handleTitle.getTag() == indice) {
                //Tolgo quindi il popup e gli assegno le posizioni precedenti a quella del mio
                mCurrentX = tmp.getPosX();
                mCurrentY = tmp.getPosY();
                iterator.remove();
                allCarPie.highlightValues(null);
            }
        }
    }

    /**
     * Stores a popup under its slice index, or updates the position if a record with that index
     * already exists. A new record takes its position from mCurrentX and mCurrentY, which equal
     * posX and posY at the only call site.
     */
    private void mettiPopup(long indice, PopupWindow iPop, int posX, int posY) {
        for (PopupGraficoSpese pops : iPopup) {
            ImageView handleTitle = pops.getIlPopup().getContentView().findViewById(R.id.handle_title);
            if ((long) handleTitle.getTag() == indice) {
                pops.setPosX(posX);
                pops.setPosY(posY);
                return;
            }
        }

        PopupGraficoSpese nPops = new PopupGraficoSpese();
        nPops.setIlPopup(iPop);
        nPops.setLocked(false);
        nPops.setNumId((int) indice);
        nPops.setPosX(mCurrentX);
        nPops.setPosY(mCurrentY);
        iPopup.add(nPops);
    }

    /**
     * Saves the position where a dragged popup was dropped into the record whose slice index
     * matches.
     */
    private void aggiornaPosizione(long indice, int x, int y) {
        for (PopupGraficoSpese pops : iPopup) {
            ImageView handleTitle = pops.getIlPopup().getContentView().findViewById(R.id.handle_title);
            if ((long) handleTitle.getTag() == indice) {
                pops.setPosX(x);
                pops.setPosY(y);
            }
        }
    }

    /**
     * Writes the 0/1 lock value onto the handle_lock view of the matching popup, where togliPopup
     * reads it.
     */
    private void aggiornaLock(long indice, int locked) {
        for (PopupGraficoSpese pops : iPopup) {
            ImageView handleTitle = pops.getIlPopup().getContentView().findViewById(R.id.handle_title);
            if ((long) handleTitle.getTag() == indice) {
                ImageView handleLock = pops.getIlPopup().getContentView().findViewById(R.id.handle_lock);
                handleLock.setTag(locked);
            }
        }
    }


    /**
     * Linear search by slice index over the open popups. When nothing matches, it returns a new
     * empty record, and callers detect this through its popup being null.
     */
    private PopupGraficoSpese cercaPopup(long indice) {
        PopupGraficoSpese toRet = new PopupGraficoSpese();

        for (PopupGraficoSpese pops : iPopup) {
            ImageView handleTitle = pops.getIlPopup().getContentView().findViewById(R.id.handle_title);
            if ((long)handleTitle.getTag() == indice)
                return pops;
        }
        return toRet;

    }





    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Moves the legend for the new orientation and stores the flag for later calls to setDataPie.
     * Null checks cover a call before the chart exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            if (allCarPie!= null && allCarPie.getLegend() != null) {
                allCarPie.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
                allCarPie.getLegend().setWordWrapEnabled(false);
            }

        }
        else {
            isLandscape = false;
            if (allCarPie != null && allCarPie.getLegend() !=null) {
                allCarPie.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
                allCarPie.getLegend().setWordWrapEnabled(true);
            }
        }
        // getView() is null when the fragment has no view, and then nothing is rebuilt.
        // onCreateView also assigns a new, empty iPopup list.
        ViewGroup rootView = (ViewGroup) getView();

        if (rootView != null) {
            rootView.removeAllViewsInLayout();
            rootView.addView(onCreateView(getActivity().getLayoutInflater(), rootView,null));
        }
    }

}
