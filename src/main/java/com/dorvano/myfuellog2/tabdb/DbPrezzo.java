/*
 * Carries one fuel price for a station, identified by idImpianto, as a plain bean whose setters
 * store values unchanged. Unlike the other beans it has no init or clone and is not Serializable,
 * so its strings start null and its numbers start at 0.
 */
package com.dorvano.myfuellog2.tabdb;

public class DbPrezzo {

    private String idImpianto;
    private String carburante;
    private double prezzo;
    /**
     * isSelf is an int rather than a boolean, and dataAggiornamento is a primitive long, so
     * neither is ever null.
     */
    private int isSelf;
    private long dataAggiornamento;
    private int tipoCarburante;

    public String getIdImpianto() {
        return idImpianto;
    }

    public void setIdImpianto(String idImpianto) {
        this.idImpianto = idImpianto;
    }

    public String getCarburante() {
        return carburante;
    }

    public void setCarburante(String carburante) {
        this.carburante = carburante;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public int getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(int isSelf) {
        this.isSelf = isSelf;
    }

    public long getDataAggiornamento() {
        return dataAggiornamento;
    }

    public void setDataAggiornamento(long dataAggiornamento) {
        this.dataAggiornamento = dataAggiornamento;
    }

    public int getTipoCarburante() {
        return tipoCarburante;
    }

    public void setTipoCarburante(int tipoCarburante) {
        this.tipoCarburante = tipoCarburante;
    }
}
