/*
 * A slide fragment whose layout id travels in its arguments bundle: newInstance stores it, and
 * onCreate reads it back. onCreateView inflates that layout and keeps its R.id.main LinearLayout
 * so the intro library can recolor it through the background-colour holder interface. The default
 * colour is black.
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
public class SampleSlideBlack extends Fragment implements ISlideBackgroundColorHolder{

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;
    private LinearLayout layoutContainer;

    /**
     * Passing the id through arguments rather than a field lets the fragment rebuild it when it is
     * recreated.
     */
    public static SampleSlideBlack newInstance(int layoutResId) {
        SampleSlideBlack sampleSlide = new SampleSlideBlack();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument, layoutResId stays 0 and the inflate below cannot find a layout.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);

        
        // This cast requires R.id.main to be a LinearLayout; if the id is absent, the container is
        // null and recoloring is skipped.
        layoutContainer = (LinearLayout) view.findViewById(R.id.main) ;

        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getActivity(), R.color.black);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // MyIntro calls this right after newInstance, before any view exists. At that point
        // layoutContainer is null and the call does nothing.
        if (layoutContainer != null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }
}
