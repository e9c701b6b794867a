/*
 * Mutable holder for one diary row: its fields are filled through the setters and there is no
 * logic beyond the accessors. tipo tells the kinds of row apart, and other code chooses its
 * values. The row's time is held several ways at once: quando as a long, giorno, mese and anno as
 * separate ints, and data as a string. The class does not keep these in step, so each setter
 * changes only its own field.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * One entry of the vehicle diary: a dated note, or a period summary (day, month, year) with the
 * distance driven, the amount spent and the distance expected.
 */
public class Diario {
    private String tabId;
    private int tipo;
    /**
     * A long set and read as is; nothing here derives it from, or copies it into, giorno, mese,
     * anno or data.
     */
    private long quando;
    private int giorno;
    private int mese;
    private int anno;
    private int periodo;
    private String data;
    private int odo;
    private int daPrecedente;
    private double importo;
    /**
     * A double, unlike the int distances odo and daPrecedente, so it can hold a fractional
     * distance.
     */
    private double kmPrevisti;
    private String note;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public long getQuando() {
        return quando;
    }

    public void setQuando(long quando) {
        this.quando = quando;
    }

    public int getGiorno() {
        return giorno;
    }

    public void setGiorno(int giorno) {
        this.giorno = giorno;
    }

    public int getMese() {
        return mese;
    }

    public void setMese(int mese) {
        this.mese = mese;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public int getPeriodo() {
        return periodo;
    }

    public void setPeriodo(int periodo) {
        this.periodo = periodo;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getDaPrecedente() {
        return daPrecedente;
    }

    public void setDaPrecedente(int daPrecedente) {
        this.daPrecedente = daPrecedente;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public double getKmPrevisti() {
        return kmPrevisti;
    }

    public void setKmPrevisti(double kmPrevisti) {
        this.kmPrevisti = kmPrevisti;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
