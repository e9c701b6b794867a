// Stand-in for MPAndroidChart's ViewPortHandler (not served by any registry): only the type named in ValueFormatter.getFormattedValue.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
