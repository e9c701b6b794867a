/*
 * Holds one record as a mutable bean: identifiers, a date, odometer and partial readings, price
 * and quantity, address and coordinates, weather readings, step and driving counts, timestamps and
 * free-text fields. Each field has a getter and setter pair that stores or returns the value with
 * no checks. init() puts most fields into an empty-string or zero state. Two fields are each
 * reached through two accessor pairs, so a write through either name changes what both names
 * return.
 */
package com.dorvano.myfuellog2.tabdb;

public class DbRif {
    private String mezzoId;
    private int noRif;
    private String marca;
    private String tabId;
    /**
     * Boxed Long, unlike the other numeric fields: it is null on a new object until init() or
     * setDataRif runs, and unboxing a null getDataRif() result into a long throws
     * NullPointerException.
     */
    private Long dataRif;
    private int odo;
    private int parziale;
    private String icona;

    private String note;
    private double prezzo;
    private String indirizzo;
    private double latitudine;
    private double longitudine;
    private int spedito;
    private double quantita;

    private int tipoRif;
    private String indirizzoStation;

    // dati Weather Api
    private double weatherTemperature;
    private double meanTemperature; // importoChilometrico
    private double weatherHumidity;
    private double weatherFeelsLike; // rimborsoChilometrico
    private String weatherConditions;

    private int numSteps;
    private int timeDriving;

    private String viaggio;

    // timestamp
    private long createdAt;
    private long modifiedAt;

    private int categoria;

    private String placeId;
    private String fuelCardId;
    private int tipoViaggio;
    private int tipoSpesa;
    private String varie;

    /**
     * Sets most fields to "" or zero and always returns true, so the result carries no
     * information. It does not touch noRif, tabId, the five weather fields, numSteps or
     * timeDriving. On a reused object those keep their previous values, and on a new one they keep
     * Java defaults (0, or null for tabId and weatherConditions).
     */
    public boolean init(){
        mezzoId = "";
        // 0L rather than null, so after init() callers can unbox getDataRif() without a
        // NullPointerException.
        dataRif = 0L;
        odo = 0 ;
        parziale = 0;
        icona = "";
        note = "";
        prezzo = 0;
        indirizzo = "";
        latitudine = 0;
        longitudine = 0;
        spedito = 0;
        quantita = 0;
        tipoRif = 0;
        marca = "";
        indirizzoStation = "";
        viaggio = "";
        createdAt = 0L;
        modifiedAt = 0L;
        categoria = 0;
        placeId = "";
        fuelCardId = "";
        tipoViaggio = 0;
        tipoSpesa = 0;
        varie = "";
        return true;
    }

    public int getTipoSpesa() {
        return tipoSpesa;
    }

    public void setTipoSpesa(int tipoSpesa) {
        this.tipoSpesa = tipoSpesa;
    }

    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }

    public int getTipoViaggio() {
        return tipoViaggio;
    }

    public void setTipoViaggio(int tipoViaggio) {
        this.tipoViaggio = tipoViaggio;
    }

    public String getFuelCardId() {
        return fuelCardId;
    }

    public void setFuelCardId(String fuelCardId) {
        this.fuelCardId = fuelCardId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getIndirizzoStation() {
        return indirizzoStation;
    }

    public void setIndirizzoStation(String indirizzoStation) {
        this.indirizzoStation = indirizzoStation;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public int getNoRif() {
        return noRif;
    }

    public void setNoRif(int noRif) {
        this.noRif = noRif;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    /**
     * Returns the Long object itself, so comparing two results with == compares references rather
     * than values; use equals or unbox first.
     */
    public Long getDataRif() {
        return dataRif;
    }

    public void setDataRif(Long dataRif) {
        this.dataRif = dataRif;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getParziale() {
        return parziale;
    }

    public void setParziale(int parziale) {
        this.parziale = parziale;
    }

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    public int getSpedito() {
        return spedito;
    }

    public void setSpedito(int spedito) {
        this.spedito = spedito;
    }

    public double getQuantita() {
        return quantita;
    }

    public void setQuantita(double quantita) {
        this.quantita = quantita;
    }

    public int getTipoRif() {
        return tipoRif;
    }

    public void setTipoRif(int tipoRif) {
        this.tipoRif = tipoRif;
    }

    public String getViaggio() {
        return viaggio;
    }

    public void setViaggio(String viaggio) {
        this.viaggio = viaggio;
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

    public int getNumSteps() {
        return numSteps;
    }

    public void setNumSteps(int numSteps) {
        this.numSteps = numSteps;
    }

    public int getTimeDriving() {
        return timeDriving;
    }

    public void setTimeDriving(int timeDriving) {
        this.timeDriving = timeDriving;
    }

    /**
     * Reads the same field as getMeanTemperature; there is no separate storage. For example,
     * setImportoChilometrico(0.35) makes getMeanTemperature() return 0.35.
     */
    public double getImportoChilometrico() {
        return meanTemperature;
    }

    /**
     * Writes meanTemperature, so it replaces any value stored by setMeanTemperature, and the
     * reverse also holds; whichever setter runs last decides what both getters return.
     */
    public void setImportoChilometrico(double meanTemperature) {
        this.meanTemperature = meanTemperature;
    }

    /**
     * Reads the same field as getWeatherFeelsLike. For example, setWeatherFeelsLike(12.5) makes
     * this return 12.5.
     */
    public double getRimborsoChilometrico() {
        return weatherFeelsLike;
    }

    /**
     * Writes weatherFeelsLike, so it and setWeatherFeelsLike overwrite each other; the parameter
     * is named after the shared field.
     */
    public void setRimborsoChilometrico(double weatherFeelsLike) {
        this.weatherFeelsLike = weatherFeelsLike;
    }

}
