// Stand-in for MaterialViewPager's MaterialViewPagerHeaderDecorator (not served by any registry): the stand-in MaterialViewPager puts its header above the pages, not over them, so no room is added above the first row.
package com.github.florent37.materialviewpager.header;

import androidx.recyclerview.widget.RecyclerView;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {
}
