package com.dorvano.myfuellog2.oggetti;

import com.github.mikephil.charting.data.LineData;

/**
 * Line chart data together with one value computed while building it.
 */
public class ValoreElineData {
    private LineData lineData;
    private double valore;

    public LineData getLineData() {
        return lineData;
    }

    public void setLineData(LineData lineData) {
        this.lineData = lineData;
    }

    public double getValore() {
        return valore;
    }

    public void setValore(double valore) {
        this.valore = valore;
    }
}
