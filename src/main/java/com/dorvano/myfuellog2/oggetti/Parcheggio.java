/*
 * Mutable data holder for one record that combines a map position, an address string, vehicle
 * labels, two long values, an int type code, an int notification setting, free-text notes and a
 * set of weather readings. Every field is private and reached only through a plain getter and
 * setter pair, with no validation, derivation or cross-field checks. Callers fill it field by
 * field after the implicit no-argument constructor, so any field left unset keeps its Java default
 * of null, 0 or 0.0.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * No equals or hashCode is overridden, so two instances with identical field values still compare
 * unequal and act as distinct keys in hash-based collections.
 */
public class Parcheggio {
    private String tabId;
    private String mezzoId;
    /**
     * Latitude and longitude are stored exactly as given, and no range check keeps them within
     * valid coordinate bounds.
     */
    private double latitude;
    private double longitude;
    private String indirizzo;
    private int tipo;
    private String marcaVeicolo;
    private String nomeVeicolo;
    /**
     * The two long fields are independent, and nothing here enforces that one precedes the other
     * or relates them in any way.
     */
    private long quando;
    private long scadenzaParcheggio;
    private int notificaQuando;
    private String note;
    /**
     * The weather doubles default to 0.0, so a record whose weather was never set cannot be told
     * apart from one that really read zero.
     */
    private double weatherTemperature;
    private double meanTemperature;
    private double weatherHumidity;
    private double weatherFeelsLike;
    private String weatherConditions;

    public long getScadenzaParcheggio() {
        return scadenzaParcheggio;
    }

    public void setScadenzaParcheggio(long scadenzaParcheggio) {
        this.scadenzaParcheggio = scadenzaParcheggio;
    }

    public int getNotificaQuando() {
        return notificaQuando;
    }

    public void setNotificaQuando(int notificaQuando) {
        this.notificaQuando = notificaQuando;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getMarcaVeicolo() {
        return marcaVeicolo;
    }

    public void setMarcaVeicolo(String marcaVeicolo) {
        this.marcaVeicolo = marcaVeicolo;
    }

    public String getNomeVeicolo() {
        return nomeVeicolo;
    }

    public void setNomeVeicolo(String nomeVeicolo) {
        this.nomeVeicolo = nomeVeicolo;
    }

    public long getQuando() {
        return quando;
    }

    public void setQuando(long quando) {
        this.quando = quando;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getWeatherTemperature() {
        return weatherTemperature;
    }

    public void setWeatherTemperature(double weatherTemperature) {
        this.weatherTemperature = weatherTemperature;
    }

    public double getMeanTemperature() {
        return meanTemperature;
    }

    public void setMeanTemperature(double meanTemperature) {
        this.meanTemperature = meanTemperature;
    }

    public double getWeatherHumidity() {
        return weatherHumidity;
    }

    public void setWeatherHumidity(double weatherHumidity) {
        this.weatherHumidity = weatherHumidity;
    }

    public double getWeatherFeelsLike() {
        return weatherFeelsLike;
    }

    public void setWeatherFeelsLike(double weatherFeelsLike) {
        this.weatherFeelsLike = weatherFeelsLike;
    }

    public String getWeatherConditions() {
        return weatherConditions;
    }

    public void setWeatherConditions(String weatherConditions) {
        this.weatherConditions = weatherConditions;
    }
}
