/*
 * Mutable holder with no logic: the three values are set one by one, and any left unset read back
 * as 0 or 0.0.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * A refuel estimated from the previous ones: odometer, quantity and amount.
 */
public class RifornimentoAutomatico {
    /**
     * An int, so the reading holds whole units only.
     */
    private int odo;
    private double quantita;
    private double importo;

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public double getQuantita() {
        return quantita;
    }

    public void setQuantita(double quantita) {
        this.quantita = quantita;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }
}
