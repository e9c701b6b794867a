package com.dorvano.myfuellog2.oggetti;

import java.util.Date;

/**
 * One expense type inside a group of expenses (icon and amount) with how many
 * expenses it sums, the days the period spans, its end, the lowest odometer and whether the amount
 * is hidden (the vehicle's purchase row).
 */
public class DbRigaSpesa {
    private String icona;
    private double importo;
    private int quanti;
    private int giorni;
    private Date dataMaxPeriodo;
    private int odo;
    private boolean noVisualizzaImporti;

    public void setQuanti(int quanti) {
        this.quanti = quanti;
    }

    public int getGiorni() {
        return giorni;
    }

    public void setGiorni(int giorni) {
        this.giorni = giorni;
    }

    public void setDataMaxPeriodo(Date dataMaxPeriodo) {
        this.dataMaxPeriodo = dataMaxPeriodo;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public boolean isNoVisualizzaImporti() {
        return noVisualizzaImporti;
    }

    public void setNoVisualizzaImporti(boolean noVisualizzaImporti) {
        this.noVisualizzaImporti = noVisualizzaImporti;
    }

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }
}
