// Stand-in for MaterialViewPager's MaterialViewPagerAnimator (not served by any registry): the stand-in header does not follow the page scroll, so a reported scroll changes nothing.
package com.github.florent37.materialviewpager;

public class MaterialViewPagerAnimator {
    public void onMaterialScrolled(Object source, float yOffset) {
    }
}
