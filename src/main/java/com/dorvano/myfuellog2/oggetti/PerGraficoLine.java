package com.dorvano.myfuellog2.oggetti;

import com.github.mikephil.charting.data.LineData;

/**
 * Line chart data for the home chart page with the y range to show.
 */
public class PerGraficoLine {
    private LineData lineData;
    private double yMax;
    private double yMin;

    public LineData getLineData() {
        return lineData;
    }

    public void setLineData(LineData lineData) {
        this.lineData = lineData;
    }

    public double getyMax() {
        return yMax;
    }

    public void setyMax(double yMax) {
        this.yMax = yMax;
    }

    public double getyMin() {
        return yMin;
    }

    public void setyMin(double yMin) {
        this.yMin = yMin;
    }
}
