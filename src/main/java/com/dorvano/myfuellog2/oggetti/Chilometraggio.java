package com.dorvano.myfuellog2.oggetti;

/**
 * One odometer reading for the mileage chart: row id ("" for a computed point), odometer, time in
 * milliseconds and reale (1 read or interpolated from real rows, 0 projected forward).
 */
public class Chilometraggio {
    private String id;
    private int odo;
    private long quando;
    private int reale;

    public void setId(String id) {
        this.id = id;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public long getQuando() {
        return quando;
    }

    public void setQuando(long quando) {
        this.quando = quando;
    }

    public int getReale() {
        return reale;
    }

    public void setReale(int reale) {
        this.reale = reale;
    }
}
