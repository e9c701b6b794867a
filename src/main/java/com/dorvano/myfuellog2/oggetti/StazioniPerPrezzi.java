/*
 * Mutable per-brand record; each setter only stores its value, and nothing here ties the fields
 * together.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * Totals per fuel brand: quantity, amount paid and the resulting price per unit.
 */
public class StazioniPerPrezzi {
    private String marca;
    /**
     * Not derived from totale and quantita: setting those leaves prezzo unchanged, so whoever
     * fills the object must set all three consistently.
     */
    private double prezzo;
    private double quantita;
    private double totale;

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public double getQuantita() {
        return quantita;
    }

    public void setQuantita(double quantita) {
        this.quantita = quantita;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }
}
