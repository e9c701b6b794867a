// Stand-in for MaterialViewPager (not served by any registry): a column built in code of a header image area (shown once an image is set), a PagerSlidingTabStrip and a ViewPager; the page listener's HeaderDesign is applied when a page is selected.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.github.florent37.materialviewpager.header.HeaderDesign;

public class MaterialViewPager extends LinearLayout {
    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }

    private final FrameLayout header;
    private final ImageView headerImage;
    private final PagerSlidingTabStrip tabStrip;
    private final ViewPager viewPager;
    private Listener listener;

    public MaterialViewPager(Context context) {
        this(context, null);
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        header = new FrameLayout(context);
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(headerImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (200 * density)));

        tabStrip = new PagerSlidingTabStrip(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        tabStrip.setBackgroundColor(a.getColor(0, 0xFF607D8B));
        a.recycle();
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));

        viewPager = new ViewPager(context);
        // Pages are fragments placed by id: the id must stay the same when the layout is inflated again.
        viewPager.setId(getId() != NO_ID ? ~getId() : generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                HeaderDesign design = listener == null ? null : listener.getHeaderDesign(position);
                if (design != null) {
                    setColor(design.getColor(), 0);
                    setImageDrawable(design.getDrawable(), 0);
                }
            }
        });
    }

    public ViewPager getViewPager() { return viewPager; }

    public PagerSlidingTabStrip getPagerTitleStrip() { return tabStrip; }

    public void setMaterialViewPagerListener(Listener listener) { this.listener = listener; }

    // The change is immediate: fadeDuration is not used.
    public void setColor(int color, int fadeDuration) {
        header.setBackgroundColor(color);
        tabStrip.setBackgroundColor(color);
    }

    public void setImageDrawable(Drawable drawable, int fadeDuration) {
        headerImage.setImageDrawable(drawable);
        header.setVisibility(drawable == null ? GONE : VISIBLE);
    }
}
