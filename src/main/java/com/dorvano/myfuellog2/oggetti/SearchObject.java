/*
 * Parcelable holder of ten values (eight strings, a long and an int) that Android can flatten into
 * a Parcel and rebuild through CREATOR, so instances can pass between components. Callers build it
 * with the public no-argument constructor and setters. The protected Parcel constructor is what
 * CREATOR.createFromParcel calls. Nothing here validates the fields or relates them to each other.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchObject implements Parcelable {
    /**
     * tipo is a String while subTipo is an int, and neither is checked against any fixed set of
     * values.
     */
    private String tipo;
    private String tabId;
    private String mezzoId;
    private String titolo;
    private long dataEle;
    private String icona;
    private String iconaVeicolo;
    private String nomeVeicolo;
    private String cheTesto;
    private int subTipo;

    public int getSubTipo() {
        return subTipo;
    }

    public void setSubTipo(int subTipo) {
        this.subTipo = subTipo;
    }

    public String getIconaVeicolo() {
        return iconaVeicolo;
    }

    public void setIconaVeicolo(String iconaVeicolo) {
        this.iconaVeicolo = iconaVeicolo;
    }

    public String getNomeVeicolo() {
        return nomeVeicolo;
    }

    public void setNomeVeicolo(String nomeVeicolo) {
        this.nomeVeicolo = nomeVeicolo;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public long getDataEle() {
        return dataEle;
    }

    public void setDataEle(long dataEle) {
        this.dataEle = dataEle;
    }

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public String getCheTesto() {
        return cheTesto;
    }

    public void setCheTesto(String cheTesto) {
        this.cheTesto = cheTesto;
    }

    public SearchObject() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence of writes defines the parcel layout: four strings, a long, four strings,
        // then an int. The Parcel constructor must read in exactly this order, because parcel
        // values carry no field names.
        dest.writeString(this.tipo);
        dest.writeString(this.tabId);
        dest.writeString(this.mezzoId);
        dest.writeString(this.titolo);
        dest.writeLong(this.dataEle);
        dest.writeString(this.icona);
        dest.writeString(this.iconaVeicolo);
        dest.writeString(this.nomeVeicolo);
        dest.writeString(this.cheTesto);
        dest.writeInt(this.subTipo);
    }

    protected SearchObject(Parcel in) {
        // Each read mirrors writeToParcel one for one, and a string written as null comes back as
        // null.
        this.tipo = in.readString();
        this.tabId = in.readString();
        this.mezzoId = in.readString();
        this.titolo = in.readString();
        this.dataEle = in.readLong();
        this.icona = in.readString();
        this.iconaVeicolo = in.readString();
        this.nomeVeicolo = in.readString();
        this.cheTesto = in.readString();
        this.subTipo = in.readInt();
    }

    public static final Parcelable.Creator<SearchObject> CREATOR = new Parcelable.Creator<SearchObject>() {
        @Override
        public SearchObject createFromParcel(Parcel source) {
            return new SearchObject(source);
        }

        @Override
        public SearchObject[] newArray(int size) {
            // Allocates an array of nulls for the framework to fill.
            return new SearchObject[size];
        }
    };
}
