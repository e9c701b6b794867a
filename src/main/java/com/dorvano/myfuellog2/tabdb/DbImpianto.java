/*
 * Holds one fuel station record as plain fields, with a getter and a setter for each field except
 * distanzaStazione, which has only a getter. No field is checked or derived from another: the
 * coordinate values and their sines and cosines are separate fields. They agree only when whoever
 * fills the object sets all of them from the same coordinates.
 */
package com.dorvano.myfuellog2.tabdb;

/**
 * One fuel station of tabImpianti (SqlImpianti), filled by PrezziWorker from the national price feeds.
 * The sine and cosine of latitude and longitude are stored so distance queries need no trigonometry in
 * SQL. preferito is 1 for a favourite station. distanzaStazione (metres) is only read: nothing sets it,
 * so it stays 0.
 */
public class DbImpianto {

    private String idImpianto;
    private String impianto;
    private String marca;
    private String tipo;
    private String nome;
    private String indirizzo;
    private String comune;
    private String provincia;
    private double latitudine;
    private double longitudine;
    /**
     * These four fields do not follow latitudine and longitudine: each must be set from the same
     * point. For example, latitude 45° gives sinLat and cosLat both about 0.7071.
     */
    private double cosLat;
    private double sinLat;
    private double cosLng;
    private double sinLng;
    /**
     * An int flag, not a boolean, so compare it with 1 rather than testing it for non-zero.
     */
    private int preferito;
    private String varie;
    private int distanzaStazione;

    public String getIdImpianto() {
        return idImpianto;
    }

    public void setIdImpianto(String idImpianto) {
        this.idImpianto = idImpianto;
    }

    public String getImpianto() {
        return impianto;
    }

    public void setImpianto(String impianto) {
        this.impianto = impianto;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getComune() {
        return comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public double getLatitudine() {
        return latitudine;
    }

    /**
     * Sets only the coordinate itself; cosLat and sinLat keep their old values until they are set
     * too.
     */
    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    /**
     * Sets only the coordinate itself; cosLng and sinLng keep their old values until they are set
     * too.
     */
    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    public double getCosLat() {
        return cosLat;
    }

    public void setCosLat(double cosLat) {
        this.cosLat = cosLat;
    }

    public double getSinLat() {
        return sinLat;
    }

    public void setSinLat(double sinLat) {
        this.sinLat = sinLat;
    }

    public double getCosLng() {
        return cosLng;
    }

    public void setCosLng(double cosLng) {
        this.cosLng = cosLng;
    }

    public double getSinLng() {
        return sinLng;
    }

    public void setSinLng(double sinLng) {
        this.sinLng = sinLng;
    }

    public int getPreferito() {
        return preferito;
    }

    public void setPreferito(int preferito) {
        this.preferito = preferito;
    }

    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }

    public int getDistanzaStazione() {
        return distanzaStazione;
    }
}
