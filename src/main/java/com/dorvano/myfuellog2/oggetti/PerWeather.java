/*
 * Mutable holder for display data: a boolean flag, two icon typefaces from the Iconics library
 * each with a matching name string, a text string, and a temperature kept both as a boxed Double
 * and as an int. It only stores what callers set and derives nothing.
 */
package com.dorvano.myfuellog2.oggetti;

import com.mikepenz.iconics.typeface.ITypeface;

public class PerWeather {
    private boolean nonRappresentabile;
    /**
     * Each typeface and its name string are set separately, and nothing keeps them consistent with
     * each other.
     */
    private ITypeface iconaWeather;
    private ITypeface iconaMisura;
    private String iconaWeatherName;
    private String iconaMisuraName;
    private String stringaTempo;
    /**
     * temperatura is a boxed Double that may be null, whereas temperaturaInt is a primitive that
     * defaults to 0. Setting one never updates the other.
     */
    private Double temperatura;
    private int temperaturaInt;

    public boolean isNonRappresentabile() {
        return nonRappresentabile;
    }

    public void setNonRappresentabile(boolean nonRappresentabile) {
        this.nonRappresentabile = nonRappresentabile;
    }

    public String getIconaWeatherName() {
        return iconaWeatherName;
    }

    public void setIconaWeatherName(String iconaWeatherName) {
        this.iconaWeatherName = iconaWeatherName;
    }

    public String getIconaMisuraName() {
        return iconaMisuraName;
    }

    public void setIconaMisuraName(String iconaMisuraName) {
        this.iconaMisuraName = iconaMisuraName;
    }

    public ITypeface getIconaWeather() {
        return iconaWeather;
    }

    public void setIconaWeather(ITypeface iconaWeather) {
        this.iconaWeather = iconaWeather;
    }

    public ITypeface getIconaMisura() {
        return iconaMisura;
    }

    public void setIconaMisura(ITypeface iconaMisura) {
        this.iconaMisura = iconaMisura;
    }

    public int getTemperaturaInt() {
        return temperaturaInt;
    }

    public void setTemperaturaInt(int temperaturaInt) {
        this.temperaturaInt = temperaturaInt;
    }

    public Double getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(Double temperatura) {
        this.temperatura = temperatura;
    }

    public String getStringaTempo() {
        return stringaTempo;
    }

    public void setStringaTempo(String stringaTempo) {
        this.stringaTempo = stringaTempo;
    }
}
