/*
 * Extends the price row DbPrezzo with station and placement fields, so one object can feed one
 * line of a nearby-station list. Everything here is a plain mutable field with accessors. The only
 * behaviour is clone, which is public and returns this subclass type. super.clone reaches
 * DbPrezzo's clone or, if DbPrezzo has none, Object.clone, which copies fields one by one. Either
 * way, the fields declared here are copied as values or shared references and are never
 * deep-copied.
 */
package com.dorvano.myfuellog2.oggetti;

import com.dorvano.myfuellog2.tabdb.DbPrezzo;

/**
 * A fuel station with one of its prices (the price part is the DbPrezzo it extends), as listed
 * nearby: station data, distance and direction from the user, favourite flag. A tipoCarburante of
 * 999 marks a zone header row.
 */
public class ImpiantoEPrezzi extends DbPrezzo implements Cloneable {
    private String impianto;
    private int tipoImpianto;
    private String marca;
    private String tipo;
    private String nome;
    private String indirizzo;
    private String comune;
    private String provincia;
    private String nazione;
    private double latitudine;
    private double longitudine;
    /**
     * Starts false on a new object, and a clone copies the flag as it stands at that moment.
     */
    private boolean preferito;
    /**
     * An int, so fractions of a metre are not kept; for example, 1500 stands for 1.5 km.
     */
    private int distanzaMetri;
    /**
     * Null until set; a clone shares the same String reference, which cannot change, so the copies
     * never affect each other.
     */
    private String direzione;
    private String note;
    private String url;

    @Override
    public ImpiantoEPrezzi clone() throws CloneNotSupportedException {
        return (ImpiantoEPrezzi) super.clone();
    }

    public String getImpianto() {
        return impianto;
    }

    public void setImpianto(String impianto) {
        this.impianto = impianto;
    }

    public int getTipoImpianto() {
        return tipoImpianto;
    }

    public void setTipoImpianto(int tipoImpianto) {
        this.tipoImpianto = tipoImpianto;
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

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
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

    public boolean isPreferito() {
        return preferito;
    }

    public void setPreferito(boolean preferito) {
        this.preferito = preferito;
    }

    public int getDistanzaMetri() {
        return distanzaMetri;
    }

    public void setDistanzaMetri(int distanzaMetri) {
        this.distanzaMetri = distanzaMetri;
    }

    public String getDirezione() {
        return direzione;
    }

    public void setDirezione(String direzione) {
        this.direzione = direzione;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
