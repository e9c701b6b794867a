/*
 * Plain mutable result holder that pairs three double values with four strings; callers fill it
 * through setters and read it back through getters, and it computes nothing of its own.
 */
package com.dorvano.myfuellog2.oggetti;

public class PerCalcoloConsumo {
    /**
     * The three numeric fields are independent, so setting one never updates another. Any field
     * left unset reads back as 0.0, which a caller cannot distinguish from a genuine zero result.
     */
    private double risultato;
    private double risultatoAlt;
    private double prezzoPerDistanza;
    /**
     * String fields stay null until set, so callers that format them must handle a missing value.
     */
    private String descrizione;
    private String descrizioneAlt;
    private String descrizionePerDistanza;
    private String soloDescrizione;

    public double getRisultato() {
        return risultato;
    }

    public void setRisultato(double risultato) {
        this.risultato = risultato;
    }

    public double getRisultatoAlt() {
        return risultatoAlt;
    }

    public void setRisultatoAlt(double risultatoAlt) {
        this.risultatoAlt = risultatoAlt;
    }

    public double getPrezzoPerDistanza() {
        return prezzoPerDistanza;
    }

    public void setPrezzoPerDistanza(double prezzoPerDistanza) {
        this.prezzoPerDistanza = prezzoPerDistanza;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getDescrizioneAlt() {
        return descrizioneAlt;
    }

    public void setDescrizioneAlt(String descrizioneAlt) {
        this.descrizioneAlt = descrizioneAlt;
    }

    public String getDescrizionePerDistanza() {
        return descrizionePerDistanza;
    }

    public void setDescrizionePerDistanza(String descrizionePerDistanza) {
        this.descrizionePerDistanza = descrizionePerDistanza;
    }

    public String getSoloDescrizione() {
        return soloDescrizione;
    }

    public void setSoloDescrizione(String soloDescrizione) {
        this.soloDescrizione = soloDescrizione;
    }
}
