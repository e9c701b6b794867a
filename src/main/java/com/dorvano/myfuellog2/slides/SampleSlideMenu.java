/*
 * Menu slide, built the same way as the other sample slides. newInstance puts the layout id into
 * the arguments, and onCreate reads it. onCreateView inflates the layout and keeps its R.id.main
 * LinearLayout for recoloring. The default colour is indigo.
 */
package com.dorvano.myfuellog2.slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

/**
 * A sample slide fragment implementation. 
 */
public class SampleSlideMenu  extends Fragment implements ISlideBackgroundColorHolder{

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;
    private LinearLayout layoutContainer;

    /**
     * Storing the id as an argument means a recreated fragment reads the same layout in onCreate.
     */
    public static SampleSlideMenu newInstance(int layoutResId) {
        SampleSlideMenu sampleSlide = new SampleSlideMenu();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the key is missing, layoutResId stays 0 and inflating it fails.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);


        // A missing R.id.main leaves this null, and a non-LinearLayout view fails the cast.
        layoutContainer = (LinearLayout) view.findViewById(R.id.main) ;

        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // This needs an attached activity, since getActivity supplies the context.
        return ContextCompat.getColor(getActivity(), R.color.indigo_400);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // The call made in MyIntro.onCreate happens before onCreateView, so there it finds null
        // and leaves the colour to the layout.
        if (layoutContainer != null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }
}
