/*
 * Mutable summary holder with two strings, four int values, four double amounts and a long, all
 * filled by setters with no computation or checks.
 */
package com.dorvano.myfuellog2.oggetti;

public class SpeseGeneraliMezzo {
    private String nomeMezzo;
    private int unitaDistanza;
    /**
     * totKm is stored independently of kmIniziale and kmFinale, and the class never computes it as
     * their difference, so callers must keep the three consistent themselves. As ints they cap at
     * 2,147,483,647 and wrap silently if a caller's arithmetic goes past that.
     */
    private int totKm;
    private int kmIniziale;
    private int kmFinale;
    /**
     * spesaConsiderata is not derived from the other three amounts. For example, setting
     * spesaCarburante to 50.0 and spesaAltro to 20.0 leaves it at 0.0 until it is set explicitly.
     */
    private double spesaConsiderata;
    private double spesaCarburante;
    private double spesaAltro;
    private double ammortamento;
    private String mezzoId;
    private long inizioData;

    public long getInizioData() {
        return inizioData;
    }

    public void setInizioData(long inizioData) {
        this.inizioData = inizioData;
    }

    public double getSpesaConsiderata() {
        return spesaConsiderata;
    }

    public void setSpesaConsiderata(double spesaConsiderata) {
        this.spesaConsiderata = spesaConsiderata;
    }

    public int getTotKm() {
        return totKm;
    }

    public void setTotKm(int totKm) {
        this.totKm = totKm;
    }

    public String getNomeMezzo() {
        return nomeMezzo;
    }

    public void setNomeMezzo(String nomeMezzo) {
        this.nomeMezzo = nomeMezzo;
    }

    public int getUnitaDistanza() {
        return unitaDistanza;
    }

    public void setUnitaDistanza(int unitaDistanza) {
        this.unitaDistanza = unitaDistanza;
    }

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public double getSpesaCarburante() {
        return spesaCarburante;
    }

    public void setSpesaCarburante(double spesaCarburante) {
        this.spesaCarburante = spesaCarburante;
    }

    public double getSpesaAltro() {
        return spesaAltro;
    }

    public void setSpesaAltro(double spesaAltro) {
        this.spesaAltro = spesaAltro;
    }

    public double getAmmortamento() {
        return ammortamento;
    }

    public void setAmmortamento(double ammortamento) {
        this.ammortamento = ammortamento;
    }

    public int getKmIniziale() {
        return kmIniziale;
    }

    public void setKmIniziale(int kmIniziale) {
        this.kmIniziale = kmIniziale;
    }

    public int getKmFinale() {
        return kmFinale;
    }

    public void setKmFinale(int kmFinale) {
        this.kmFinale = kmFinale;
    }
}
