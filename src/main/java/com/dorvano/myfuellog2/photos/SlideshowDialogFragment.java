/*
 * Builds the full-screen slideshow in order: onCreate sets the dialog style, onCreateView reads
 * the arguments, attaches the pager and jumps to the start page, and displayMetaInfo refreshes the
 * caption bar from the shared images list on each page change.
 */
package com.dorvano.myfuellog2.photos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Full-screen pager over the photos of the gallery, opened on the tapped one. The arguments hold
 * the list ("images", serializable) and the start index ("position"). The pages are those of
 * MyViewPagerAdapter; the bar below shows the counter, caption and date of the current photo.
 */
public class SlideshowDialogFragment extends DialogFragment {

    private ArrayList<Image> images;
    private TextView lblCount, lblTitle, lblDate;

    public static SlideshowDialogFragment newInstance() {
        return new SlideshowDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the dialog is created, which happens after onCreate, so that the
        // full-screen style takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_slider, container, false);
        ViewPager viewPager = v.findViewById(R.id.viewpager);
        lblCount = v.findViewById(R.id.lbl_count);
        lblTitle = v.findViewById(R.id.title);
        lblDate = v.findViewById(R.id.date);

        // A missing or null list becomes an empty one, so the pager shows nothing and
        // displayMetaInfo returns at once.
        images = (ArrayList<Image>) requireArguments().getSerializable("images");
        if (images == null) images = new ArrayList<>();
        // getInt returns 0 when the key is absent, so the slideshow then opens on the first photo.
        int selectedPosition = requireArguments().getInt("position");

        viewPager.setAdapter(new MyViewPagerAdapter(requireActivity(), images));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                displayMetaInfo(position);
            }
        });
        viewPager.setCurrentItem(selectedPosition, false);
        // Needed because ViewPager fires onPageSelected only when the page changes: with a start
        // index of 0 nothing changes, and the bar would stay empty.
        displayMetaInfo(selectedPosition);
        return v;
    }

    private void displayMetaInfo(int position) {
        // Skips an empty list or an index outside it, such as 5 with three photos, leaving the
        // labels as inflated.
        if (position < 0 || position >= images.size()) return;
        // Shown one-based: index 0 of three photos reads "1 / 3".
        lblCount.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, images.size()));
        Image image = images.get(position);
        lblTitle.setText(image.getName());
        lblDate.setText(image.getTimestamp());
    }
}
