/*
 * Minimal holder of an icon string and a boxed amount that stays null until set, so unboxing the
 * amount without a guard throws NullPointerException.
 */
package com.dorvano.myfuellog2.oggetti;

public class RigaSpesa {
    private String icona;
    private Double importo;

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public Double getImporto() {
        return importo;
    }

    public void setImporto(Double importo) {
        this.importo = importo;
    }
}
