// Stand-in for MaterialViewPager's MaterialViewPagerHelper (not served by any registry): the stand-in header does not follow scrolling, so scroll views need no registration.
package com.github.florent37.materialviewpager;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class MaterialViewPagerHelper {
    private static final MaterialViewPagerAnimator ANIMATOR = new MaterialViewPagerAnimator();

    private MaterialViewPagerHelper() {
    }

    public static MaterialViewPagerAnimator getAnimator(Context context) {
        return ANIMATOR;
    }

    public static void registerRecyclerView(Context context, RecyclerView recyclerView) {
    }
}
