// Stand-in for MPAndroidChart's ChartTouchListener (not served by any registry): only the gesture type named in OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { }
}
