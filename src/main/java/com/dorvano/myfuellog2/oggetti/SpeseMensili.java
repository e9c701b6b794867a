/*
 * Holds a year int and an array of boxed Doubles. The array is stored and returned by reference,
 * so its length and any null entries go unchecked.
 */
package com.dorvano.myfuellog2.oggetti;

public class SpeseMensili {
    private int anno;
    private Double[] spese;

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public Double[] getSpese() {
        return spese;
    }

    public void setSpese(Double[] spese) {
        this.spese = spese;
    }
}
