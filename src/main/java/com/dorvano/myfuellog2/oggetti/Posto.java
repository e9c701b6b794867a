/*
 * Plain mutable record of a saved place: each setter stores its argument unchanged and each getter
 * returns it, with no validation, so null strings and any coordinate values are kept as given.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * A saved place, found by its place id: name, address and coordinates.
 */
public class Posto {
    /**
     * Not checked for null or uniqueness here; equals is not overridden, so two Posto objects with
     * the same id are still different objects.
     */
    private String postoId;
    private String nome;
    private String indirizzo;
    private double latitudine;
    private double longitudine;

    public String getPostoId() {
        return postoId;
    }

    public void setPostoId(String postoId) {
        this.postoId = postoId;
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
}
