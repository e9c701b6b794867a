// Stand-in for MPAndroidChart's Easing (not served by any registry): only the easing names the app passes to animateX/animateY.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad, EaseInOutCubic, EaseInOutQuart }
}
