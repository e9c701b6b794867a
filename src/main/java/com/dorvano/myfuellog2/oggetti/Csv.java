package com.dorvano.myfuellog2.oggetti;

/**
 * One column of an imported CSV file: a sample value, the refuel field it is assigned to (index into
 * rif_fields minus one, null while unassigned) and the format text shown for it.
 */
public class Csv {
    private String dato;
    private Integer relativo;
    private String formato;

    public String getDato() {
        return dato;
    }

    public Integer getRelativo() {
        return relativo;
    }

    public String getFormato() {
        return formato;
    }
}
