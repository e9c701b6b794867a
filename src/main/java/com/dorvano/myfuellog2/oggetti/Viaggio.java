/*
 * Holds the data of one trip as a mutable, serializable bean: private fields, each exposed by a
 * plain getter and setter pair. No method computes, validates or links one field to another, so
 * odometer readings, distances, times and costs are kept exactly as callers set them. Any totals
 * or differences must be derived by the code that reads them. Primitive fields start at zero and
 * object fields at null until set.
 */
package com.dorvano.myfuellog2.oggetti;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements Serializable with no explicit serialVersionUID, so Java derives the id from the class
 * shape. Adding, removing or retyping a field therefore makes previously serialized instances fail
 * to deserialize with an InvalidClassException.
 */
public class Viaggio implements Serializable
{
    private String id;
    private String nome;
    /**
     * Both Date fields are stored and returned by reference, so changing a Date after passing it
     * in, or one obtained from a getter, also changes this object's value.
     */
    private Date dataStart;
    private Date dataEnd;
    private String indirizzoStart;
    private String indirizzoEnd;
    private long inizioTratta;
    /**
     * Odometer values are plain ints with no ordering check: odoEnd can be set below odoStart, and
     * a difference computed from them would then be negative.
     */
    private int odoStart;
    private int odoEnd;
    private long tempoGuida;
    private int numTappe;
    private double spesaKm;
    private double spesaAltro;
    private double spesaRif;
    /**
     * viaggioADistanza, tipoRif, tipoViaggio and conRimborsoKm are ints that the setters accept
     * unchecked, so callers alone keep whatever codes they use consistent.
     */
    private int viaggioADistanza;
    /**
     * Distance is an int count of metres, so it holds at most Integer.MAX_VALUE, 2,147,483,647 m;
     * a caller summing past that wraps to a negative value.
     */
    private int totaleDistanzaMetri;
    private double velocitaMassima;
    private String varie;
    private int tipoRif;
    private int tipoViaggio;

    private double rimborsoKm;
    private double prezzoKmFissato;
    private int conRimborsoKm;

    public String getIndirizzoStart()
    {
        return indirizzoStart;
    }

    public void setIndirizzoStart(String indirizzoStart)
    {
        this.indirizzoStart = indirizzoStart;
    }

    public String getIndirizzoEnd()
    {
        return indirizzoEnd;
    }

    public void setIndirizzoEnd(String indirizzoEnd)
    {
        this.indirizzoEnd = indirizzoEnd;
    }

    public long getInizioTratta()
    {
        return inizioTratta;
    }

    public void setInizioTratta(long inizioTratta)
    {
        this.inizioTratta = inizioTratta;
    }

    public long getTempoGuida()
    {
        return tempoGuida;
    }

    public void setTempoGuida(long tempoGuida)
    {
        this.tempoGuida = tempoGuida;
    }

    public int getViaggioADistanza()
    {
        return viaggioADistanza;
    }

    public void setViaggioADistanza(int viaggioADistanza)
    {
        this.viaggioADistanza = viaggioADistanza;
    }

    public int getTotaleDistanzaMetri()
    {
        return totaleDistanzaMetri;
    }

    public void setTotaleDistanzaMetri(int totaleDistanzaMetri)
    {
        this.totaleDistanzaMetri = totaleDistanzaMetri;
    }

    public double getVelocitaMassima()
    {
        return velocitaMassima;
    }

    public void setVelocitaMassima(double velocitaMassima)
    {
        this.velocitaMassima = velocitaMassima;
    }

    public String getVarie()
    {
        return varie;
    }

    public void setVarie(String varie)
    {
        this.varie = varie;
    }

    public int getTipoRif()
    {
        return tipoRif;
    }

    public void setTipoRif(int tipoRif)
    {
        this.tipoRif = tipoRif;
    }

    public int getTipoViaggio()
    {
        return tipoViaggio;
    }

    public void setTipoViaggio(int tipoViaggio)
    {
        this.tipoViaggio = tipoViaggio;
    }

    public double getRimborsoKm()
    {
        return rimborsoKm;
    }

    public void setRimborsoKm(double rimborsoKm)
    {
        this.rimborsoKm = rimborsoKm;
    }

    public double getPrezzoKmFissato()
    {
        return prezzoKmFissato;
    }

    public void setPrezzoKmFissato(double prezzoKmFissato)
    {
        this.prezzoKmFissato = prezzoKmFissato;
    }

    public int getConRimborsoKm()
    {
        return conRimborsoKm;
    }

    public void setConRimborsoKm(int conRimborsoKm)
    {
        this.conRimborsoKm = conRimborsoKm;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getNumTappe()
    {
        return numTappe;
    }

    public void setNumTappe(int numTappe)
    {
        this.numTappe = numTappe;
    }

    public int getOdoStart()
    {
        return odoStart;
    }

    public void setOdoStart(int odoStart)
    {
        this.odoStart = odoStart;
    }

    public int getOdoEnd()
    {
        return odoEnd;
    }

    public void setOdoEnd(int odoEnd)
    {
        this.odoEnd = odoEnd;
    }

    public String getNome()
    {
        return nome;
    }

    public void setNome(String nome)
    {
        this.nome = nome;
    }

    public Date getDataStart()
    {
        return dataStart;
    }

    public void setDataStart(Date dataStart)
    {
        this.dataStart = dataStart;
    }

    public Date getDataEnd()
    {
        return dataEnd;
    }

    public void setDataEnd(Date dataEnd)
    {
        this.dataEnd = dataEnd;
    }

    public double getSpesaKm()
    {
        return spesaKm;
    }

    public void setSpesaKm(double spesaKm)
    {
        this.spesaKm = spesaKm;
    }

    public double getSpesaAltro()
    {
        return spesaAltro;
    }

    public void setSpesaAltro(double spesaAltro)
    {
        this.spesaAltro = spesaAltro;
    }

    public double getSpesaRif()
    {
        return spesaRif;
    }

    public void setSpesaRif(double spesaRif)
    {
        this.spesaRif = spesaRif;
    }
}
