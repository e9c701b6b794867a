package com.dorvano.myfuellog2.holders;

/**
 * One entry of a check-box filter list: its label and value (1 checked, 0 not).
 */
public class Filtro {
    private String name;
    private int value;

    public Filtro(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
