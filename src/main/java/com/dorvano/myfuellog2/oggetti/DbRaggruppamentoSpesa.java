package com.dorvano.myfuellog2.oggetti;

import java.util.ArrayList;

/**
 * A group of expenses for one period (week, month, year or total, see tipoPeriodo) with its label,
 * the odometer range it covers and its rows, one per expense type.
 */
public class DbRaggruppamentoSpesa {
    private int tipoPeriodo;
    private String periodo;
    private int anno;
    private int mese;
    private int settimana;
    private int minKm;
    private int maxKm;
    private ArrayList<DbRigaSpesa> rigaSpesa;

    public int getTipoPeriodo() {
        return tipoPeriodo;
    }

    public void setTipoPeriodo(int tipoPeriodo) {
        this.tipoPeriodo = tipoPeriodo;
    }

    public String getPeriodo() {
        return periodo;
    }

    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public void setMese(int mese) {
        this.mese = mese;
    }

    public void setSettimana(int settimana) {
        this.settimana = settimana;
    }

    public int getMinKm() {
        return minKm;
    }

    public void setMinKm(int minKm) {
        this.minKm = minKm;
    }

    public int getMaxKm() {
        return maxKm;
    }

    public void setMaxKm(int maxKm) {
        this.maxKm = maxKm;
    }

    public ArrayList<DbRigaSpesa> getRigaSpesa() {
        return rigaSpesa;
    }

    public void setRigaSpesa(ArrayList<DbRigaSpesa> rigaSpesa) {
        this.rigaSpesa = rigaSpesa;
    }
}
