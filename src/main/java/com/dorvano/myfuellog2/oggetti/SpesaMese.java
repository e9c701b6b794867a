/*
 * Serializable holder of two strings, an int, a double and a boolean flag, which callers set and
 * read through plain accessors.
 */
package com.dorvano.myfuellog2.oggetti;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class structure. Changing
 * the fields alters that value, and instances serialized before the change then fail to
 * deserialize.
 */
public class SpesaMese implements Serializable {
    private String annoMese;
    private String mezzoId;
    private int distanza;
    private double costo;
    private boolean creato;

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public String getAnnoMese() {
        return annoMese;
    }

    public void setAnnoMese(String annoMese) {
        this.annoMese = annoMese;
    }

    public int getDistanza() {
        return distanza;
    }

    public void setDistanza(int distanza) {
        this.distanza = distanza;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public boolean isCreato() {
        return creato;
    }

    public void setCreato(boolean creato) {
        this.creato = creato;
    }
}
