package com.dorvano.myfuellog2.oggetti;

/**
 * The amount of one expense type (icon and amount) in one month of one year.
 */
public class SpesePeriodo {
    private String icona;
    private double importo;
    private int anno;
    private int mese;

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public int getMese() {
        return mese;
    }

    public void setMese(int mese) {
        this.mese = mese;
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
