// Stand-in for MPAndroidChart's ColorTemplate (not served by any registry): the colour palettes the app picks from.
// The colours are our own: mid-tone, so that white or dark text stays readable on them, with each palette's
// colours spread round the colour wheel and each palette shifted from the others, so that series can be told apart.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(158, 83, 71), Color.rgb(129, 158, 71), Color.rgb(71, 158, 118),
            Color.rgb(71, 94, 158), Color.rgb(152, 71, 158)};
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(204, 102, 51), Color.rgb(122, 204, 51), Color.rgb(51, 204, 163),
            Color.rgb(51, 61, 204), Color.rgb(204, 51, 184)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(199, 162, 119), Color.rgb(141, 199, 119), Color.rgb(119, 199, 194),
            Color.rgb(130, 119, 199), Color.rgb(199, 119, 172)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(178, 138, 27), Color.rgb(37, 178, 27), Color.rgb(27, 158, 178),
            Color.rgb(77, 27, 178), Color.rgb(178, 27, 98)};
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(184, 177, 92), Color.rgb(92, 184, 104), Color.rgb(92, 153, 184),
            Color.rgb(141, 92, 184), Color.rgb(184, 92, 116)};
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(140, 153, 54), Color.rgb(54, 153, 117), Color.rgb(67, 54, 153), Color.rgb(153, 54, 90)};

    public static int getHoloBlue() {
        return Color.rgb(40, 120, 200);
    }
}
