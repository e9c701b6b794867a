/*
 * Mutable row record for the timeline list, set field by field by whatever builds the list; it
 * computes nothing, so the preformatted texts, coordinates and amounts read back exactly as
 * stored, and unset strings come back null.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * One row of the vehicle timeline: a refuel, expense, trip event or parking, with its time, place,
 * amount and the texts shown for it. tipo: 1 refuel, 2 expense, 3/4 rows 501/502, 5 trip start,
 * 6 parked or trip stop, 7 in car, 8 trip end, 9 parking.
 */
public class Timeline {
    /**
     * Neither tabId nor veicolo is checked for null or format; rows with equal ids are still
     * distinct objects, as equals is not overridden.
     */
    private String tabId;
    private String veicolo;
    /**
     * Any int is accepted; the meanings of the codes are applied only by readers of the row, so an
     * unknown code is stored without error.
     */
    private int tipo;
    /**
     * A long with no range check; rows are not sorted or compared by it here, so ordering the
     * timeline is left to the code that builds the list.
     */
    private long quando;
    private String titolo;
    private String descrizione;
    private String icona;
    private String note;
    private String officina;
    private String indirizzo;
    /**
     * Two coordinate pairs stored independently; each defaults to 0.0, which is itself a valid
     * point, so 0.0 does not mark a missing position.
     */
    private double latitudine;
    private double longitudine;
    private double aLatitudine;
    private double aLongitudine;
    private double importo;
    private double quantita;
    /**
     * odoEnd is not required to be at least odo and stays 0 when unset.
     */
    private int odo;
    private int odoEnd;
    /**
     * Texts kept apart from odo, odoEnd and quantita: changing those numbers later does not
     * rewrite these strings, so both must be set together.
     */
    private String scrittaKm;
    private String scrittaLitri;
    private String pathFoto;
    /**
     * An int, not a boolean, so any value can be stored; the class does not restrict it.
     */
    private int vediData;
    private boolean hideMaps;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getVeicolo() {
        return veicolo;
    }

    public void setVeicolo(String veicolo) {
        this.veicolo = veicolo;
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

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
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

    public String getOfficina() {
        return officina;
    }

    public void setOfficina(String officina) {
        this.officina = officina;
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

    public double getaLatitudine() {
        return aLatitudine;
    }

    public void setaLatitudine(double aLatitudine) {
        this.aLatitudine = aLatitudine;
    }

    public double getaLongitudine() {
        return aLongitudine;
    }

    public void setaLongitudine(double aLongitudine) {
        this.aLongitudine = aLongitudine;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public double getQuantita() {
        return quantita;
    }

    public void setQuantita(double quantita) {
        this.quantita = quantita;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getOdoEnd() {
        return odoEnd;
    }

    public void setOdoEnd(int odoEnd) {
        this.odoEnd = odoEnd;
    }

    public String getScrittaKm() {
        return scrittaKm;
    }

    public void setScrittaKm(String scrittaKm) {
        this.scrittaKm = scrittaKm;
    }

    public String getScrittaLitri() {
        return scrittaLitri;
    }

    public void setScrittaLitri(String scrittaLitri) {
        this.scrittaLitri = scrittaLitri;
    }

    public String getPathFoto() {
        return pathFoto;
    }

    public void setPathFoto(String pathFoto) {
        this.pathFoto = pathFoto;
    }

    public int getVediData() {
        return vediData;
    }

    public void setVediData(int vediData) {
        this.vediData = vediData;
    }

    public void setHideMaps(boolean hideMaps) {
        this.hideMaps = hideMaps;
    }
}
