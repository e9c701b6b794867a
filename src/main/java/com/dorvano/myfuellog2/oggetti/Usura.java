package com.dorvano.myfuellog2.oggetti;

/**
 * Wear of one tyre set: its icon, the distance and time it has been mounted, and whether the set is in use.
 */
public class Usura {
    private String icona;
    private int quantiOdo;
    private long quantiTime;
    private boolean presente;

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public int getQuantiOdo() {
        return quantiOdo;
    }

    public void setQuantiOdo(int quantiOdo) {
        this.quantiOdo = quantiOdo;
    }

    public long getQuantiTime() {
        return quantiTime;
    }

    public void setQuantiTime(long quantiTime) {
        this.quantiTime = quantiTime;
    }

    public boolean isPresente() {
        return presente;
    }

    public void setPresente(boolean presente) {
        this.presente = presente;
    }
}
