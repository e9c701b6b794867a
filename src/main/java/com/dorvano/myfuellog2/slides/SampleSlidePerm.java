/*
 * Permission slide that blocks the first forward swipe through ISlidePolicy. On the first check it
 * shows a disclosure dialog and returns false; every later check returns true. On API 30+ the Yes
 * button requests fine location plus RECEIVE_BOOT_COMPLETED and leaves advancing to MyIntro's
 * permission-result handler. Below 30, Yes requests fine location and skips ahead at once. No, in
 * both versions, calls puoPassare and then skippaSlide on the hosting MyIntro so its page-2 gate
 * lets the user stay.
 */
package com.dorvano.myfuellog2.slides;

import android.Manifest;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

/**
 * A sample slide fragment implementation.
 */
public class SampleSlidePerm extends Fragment implements ISlideBackgroundColorHolder, ISlidePolicy{

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;
    /**
     * This is set true right after the dialog is first shown, so the second attempt to advance
     * passes whatever was answered.
     */
    private boolean haVistoPolicy = false ;
    private LinearLayout layoutContainer;

    public static SampleSlidePerm newInstance(int layoutResId) {
        SampleSlidePerm sampleSlide = new SampleSlidePerm();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);


        layoutContainer = (LinearLayout) view.findViewById(R.id.main) ;

        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getActivity(), R.color.blue_grey_800);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        if (layoutContainer != null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Example: first swipe shows the dialog and returns false, and the swipe is refused; the
     * second swipe returns true.
     */
    @Override
    public boolean isPolicyRespected(){

        if (!haVistoPolicy) {

            // API 30 and above use the variant that asks for two permissions and does not move the
            // pager itself.
            if (Build.VERSION.SDK_INT >= 30) {

                richiediBackgroundVerR(Manifest.permission.ACCESS_FINE_LOCATION) ;

            } else {

                richiediBackground(Manifest.permission.ACCESS_FINE_LOCATION);

            }

            haVistoPolicy = true ;
            return false ;

        } else {

            return true ;

        }

    }


    /**
     * Called when the policy refuses a swipe; it only logs.
     */
    @Override
    public void onUserIllegallyRequestedNextPage(){

        System.out.println( "richiesto permesso location 2");

    }


    private void richiediBackground(String permessoGps) {

        // Both buttons dismiss explicitly, because autoDismiss and cancelable are off.
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.alert_location_permission_title))
                .content(R.string.disclosure)
                .contentColorRes(R.color.accent_color)
                .icon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_parking))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                        // chiediamo permessi

                        System.out.println( "richiesto permesso location 0");


                        // Requested through the activity, so the result arrives in
                        // MyIntro.onRequestPermissionsResult under REQUEST_LOCATION.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{permessoGps},
                                MyIntro.REQUEST_LOCATION);

                        materialDialog.dismiss();
                        haVistoPolicy = true ;

                        // The cast assumes the host is MyIntro; a detached fragment gets null and
                        // skips navigation.
                        MyIntro parentMyIntro = ((MyIntro) getActivity()); // connessione all'attivity

                        if (parentMyIntro != null) {

                            // The pager moves without waiting for the result. If
                            // situazionePermission is still -1 when page 2 is reached, MyIntro's
                            // gate steps back, and the REQUEST_LOCATION result later sets 1 and
                            // advances.
                            parentMyIntro.skippaSlide();

                        }

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {


                        materialDialog.dismiss();
                        haVistoPolicy = true ;

                        MyIntro parentMyIntro = ((MyIntro) getActivity()); // connessione all'attivity

                        if (parentMyIntro != null) {

                            // puoPassare must run before skippaSlide so the gate on page 2 already
                            // sees 0 and does not push back.
                            parentMyIntro.puoPassare() ;
                            parentMyIntro.skippaSlide();

                        }

                    }
                })
                .show();
    }


    @TargetApi( Build.VERSION_CODES.R )
    private void richiediBackgroundVerR(String permessoGps) {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.alert_location_permission_title)
                .content(R.string.disclosure)
                .contentColorRes(R.color.accent_color)
                .icon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_parking))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                        // chiediamo permessi

                        System.out.println( "richiesto permesso location 1");

                        // Fine location is first in the array, so MyIntro's check of
                        // grantResults[0] reflects it. The pager is not moved here; MyIntro's
                        // REQUEST_LOCATION handling calls nextSlide.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED},
                                MyIntro.REQUEST_LOCATION);

                        materialDialog.dismiss();


                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {


                        materialDialog.dismiss();
                        // haVistoPolicy is already true from isPolicyRespected; setting it again
                        // keeps the later swipe allowed.
                        haVistoPolicy = true ;

                        MyIntro parentMyIntro = ((MyIntro) getActivity()); // connessione all'attivity

                        if (parentMyIntro != null) {

                            // As in the other variant, marking the step settled before skipping
                            // avoids being sent back from page 2.
                            parentMyIntro.puoPassare() ;
                            parentMyIntro.skippaSlide();


                        }

                    }
                })
                .show();
    }

}
