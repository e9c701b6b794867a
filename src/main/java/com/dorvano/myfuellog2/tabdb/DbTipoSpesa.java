/*
 * Holds one record as a mutable bean with getter and setter pairs for identifiers, icon, the
 * counts anni, mesi, giorni and odo, ordering, a yearly flag, price, names, notes, a usage count,
 * recharge amount and type, and created and modified timestamps. Setters store values with no
 * checks. init() fills the fields with "", zero or false. clone() gives an independent copy, and
 * Serializable lets instances go through Java object serialization.
 */
package com.dorvano.myfuellog2.tabdb;

import java.io.Serializable;

/**
 * Cloneable must stay in this list: Object.clone, called by clone() below, throws
 * CloneNotSupportedException for classes that don't implement it.
 */
public class DbTipoSpesa implements Serializable, Cloneable {

    private String mezzoId;
    private String tabId;
    private String icona;
    private int attivo;
    private int anni;
    private int mesi;
    private int giorni;
    private int odo;
    private int ordinamento;
    private boolean spesaAnnuale;
    private int anteriorePosteriore;
    private double prezzo;
    private String nome;
    private String note;
    private int quantoUsato;

    private double importoRicarica;
    private int tipoRicarica;

    private long createdAt;
    private long modifiedAt;

    private String nomeScelto;
    private String varie;

    /**
     * Sets every field except tabId and always returns true. On a new object tabId stays null, and
     * on a reused object it keeps its old value, so callers that need a fresh id must call
     * setTabId separately.
     */
    public boolean init(){
        mezzoId = "";
        icona = "";
        attivo = 0;
        anni = 0;
        mesi = 0;
        giorni = 0;
        odo = 0;
        ordinamento = 0;
        spesaAnnuale = false;
        anteriorePosteriore = 0;
        prezzo = 0;
        nome = "";
        note = "";
        quantoUsato = 0;
        importoRicarica = 0;
        tipoRicarica = 0;
        createdAt = 0L;
        modifiedAt = 0L;
        nomeScelto = "";
        varie = "";
        return true;
    }

    public int getTipoRicarica() {
        return tipoRicarica;
    }

    public void setTipoRicarica(int tipoRicarica) {
        this.tipoRicarica = tipoRicarica;
    }

    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }

    public double getImportoRicarica() {
        return importoRicarica;
    }

    public void setImportoRicarica(double importoRicarica) {
        this.importoRicarica = importoRicarica;
    }

    public String getNomeScelto() {
        return nomeScelto;
    }

    public void setNomeScelto(String nomeScelto) {
        this.nomeScelto = nomeScelto;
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

    public int getAnteriorePosteriore() {
        return anteriorePosteriore;
    }

    public void setAnteriorePosteriore(int anteriorePosteriore) {
        this.anteriorePosteriore = anteriorePosteriore;
    }

    public String getMezzoId() {
        return mezzoId;
    }

    public void setMezzoId(String mezzoId) {
        this.mezzoId = mezzoId;
    }

    public int getQuantoUsato() {
        return quantoUsato;
    }

    public void setQuantoUsato(int quantoUsato) {
        this.quantoUsato = quantoUsato;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public int getAttivo() {
        return attivo;
    }

    public void setAttivo(int attivo) {
        this.attivo = attivo;
    }

    public int getAnni() {
        return anni;
    }

    public void setAnni(int anni) {
        this.anni = anni;
    }

    public int getMesi() {
        return mesi;
    }

    public void setMesi(int mesi) {
        this.mesi = mesi;
    }

    public int getGiorni() {
        return giorni;
    }

    public void setGiorni(int giorni) {
        this.giorni = giorni;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public void setOrdinamento(int ordinamento) {
        this.ordinamento = ordinamento;
    }

    /**
     * The boolean getter is named with the "is" prefix, so bean-style code that looks for
     * getSpesaAnnuale will not find it.
     */
    public boolean isSpesaAnnuale() {
        return spesaAnnuale;
    }

    public void setSpesaAnnuale(boolean spesaAnnuale) {
        this.spesaAnnuale = spesaAnnuale;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Object.clone makes a shallow field-by-field copy. Primitive fields are copied, and the
     * String fields point to the same instances, which are immutable. Because every field is a
     * primitive or a String, a setter on the copy never changes the original. The return type is
     * Object, so callers cast to DbTipoSpesa. The checked exception must still be handled,
     * although with Cloneable in place super.clone() does not throw it here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
