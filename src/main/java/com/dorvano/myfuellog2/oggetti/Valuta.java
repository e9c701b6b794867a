package com.dorvano.myfuellog2.oggetti;

/**
 * A currency of the currency list: ISO code, description and whether the user has chosen it.
 */
public class Valuta {
    private String iso;
    private String descrizione;
    private boolean scelta;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public boolean isScelta() {
        return scelta;
    }

    public void setScelta(boolean scelta) {
        this.scelta = scelta;
    }
}
