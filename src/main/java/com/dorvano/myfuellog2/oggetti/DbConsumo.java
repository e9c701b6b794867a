/*
 * Carries one refuel row as a mutable set of fields that other code fills through the setters, and
 * lets it travel between Android components as a Parcelable. The no-argument constructor leaves
 * every field at its Java default (null, 0, 0.0, false), so a value that is never set stays at
 * that default. Parceling is the only logic. writeToParcel flattens the fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order. On the
 * way, the nullable dates map to a -1 marker and the booleans map to 1 or 0.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;

/**
 * One refuel row prepared for the lists, charts and statistics: the stored values of the refuel
 * plus what is worked out from the rows around it (distances since the previous fill, tank
 * quantity counted for consumption, computed and average consumption, weather text).
 */
public class DbConsumo implements Parcelable {
    private String tabId;
    private String rifId;
    /**
     * Nullable. Across a Parcel it travels as epoch milliseconds, with -1 standing for null;
     * dataPrec is handled the same way.
     */
    private Date dataRif;
    private Date dataPrec;
    /**
     * A plain long kept apart from dataRif. Nothing in this class derives one from the other, so
     * setting one leaves the other unchanged.
     */
    private long dataRifLong;
    private int tipoRif;
    /**
     * Parcelled as the int 1 or 0, because this class writes no boolean directly; haFoto is
     * handled the same way.
     */
    private boolean primoRifornimento;
    private int odo;
    private int distanzaOdo;
    private int distanza;
    private int distanzaEffettiva;
    private int distanzaCarburante2;
    private int parziale;
    private int realParziale;
    private int categoria;
    private String icona;
    private String placeId;
    private String fuelcard;
    private String fuelcardId;
    private String note;
    private double importo;
    private double importoPerCalcolo;
    private double quantita;
    private double serbatoio;
    private String indirizzo;
    private String indirizzoStazione;
    private double latitudine;
    private double longitudine;
    private int spedito;
    private String marca;
    private String iconaMeteo;
    private String iconaMisuraMeteo;
    private int temperatura;
    private String visualizzaMeteoESteps;
    private double consumoCalcolato;
    private double consumoCalcolatoMedio;
    private double consumoMedio;
    private boolean haFoto;

    /**
     * Leaves every field at its default. A row built here and then parcelled writes null strings,
     * -1 for both dates, zeros for the numbers and 0 for both booleans.
     */
    public DbConsumo() {
    }

    /**
     * Rebuilds a row from a Parcel filled by writeToParcel. A Parcel carries no field names, so
     * each read must match the write at the same position in both type and order. A single shifted
     * or missing read would misread every value after it.
     */
    protected DbConsumo(Parcel in) {
        tabId = in.readString();
        rifId = in.readString();
        long tmpDataRif = in.readLong();
        // Turns the -1 marker back into null. Any other value, for example 1000, becomes new
        // Date(1000), that many milliseconds after the epoch.
        dataRif = tmpDataRif == -1L ? null : new Date(tmpDataRif);
        long tmpDataPrec = in.readLong();
        dataPrec = tmpDataPrec == -1L ? null : new Date(tmpDataPrec);
        dataRifLong = in.readLong();
        tipoRif = in.readInt();
        // Only the int 1 reads back as true; writeToParcel writes only 1 or 0 here.
        primoRifornimento = in.readInt() == 1;
        odo = in.readInt();
        distanzaOdo = in.readInt();
        distanza = in.readInt();
        distanzaEffettiva = in.readInt();
        distanzaCarburante2 = in.readInt();
        parziale = in.readInt();
        realParziale = in.readInt();
        categoria = in.readInt();
        // A string written as null reads back as null, so these text fields can still be null
        // after the round trip.
        icona = in.readString();
        placeId = in.readString();
        fuelcard = in.readString();
        fuelcardId = in.readString();
        note = in.readString();
        importo = in.readDouble();
        importoPerCalcolo = in.readDouble();
        quantita = in.readDouble();
        serbatoio = in.readDouble();
        indirizzo = in.readString();
        indirizzoStazione = in.readString();
        latitudine = in.readDouble();
        longitudine = in.readDouble();
        spedito = in.readInt();
        marca = in.readString();
        iconaMeteo = in.readString();
        iconaMisuraMeteo = in.readString();
        temperatura = in.readInt();
        visualizzaMeteoESteps = in.readString();
        consumoCalcolato = in.readDouble();
        consumoCalcolatoMedio = in.readDouble();
        consumoMedio = in.readDouble();
        haFoto = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tabId);
        dest.writeString(rifId);
        // A Date becomes its epoch milliseconds and null becomes -1. For example, a Date at 1000
        // ms writes 1000 and reads back as new Date(1000).
        dest.writeLong(dataRif != null ? dataRif.getTime() : -1L);
        dest.writeLong(dataPrec != null ? dataPrec.getTime() : -1L);
        // Written as is, with no null marker, because a primitive long cannot be null.
        dest.writeLong(dataRifLong);
        dest.writeInt(tipoRif);
        // Encodes the boolean as 1 or 0, which the reader turns back with == 1.
        dest.writeInt(primoRifornimento ? 1 : 0);
        dest.writeInt(odo);
        dest.writeInt(distanzaOdo);
        dest.writeInt(distanza);
        dest.writeInt(distanzaEffettiva);
        dest.writeInt(distanzaCarburante2);
        dest.writeInt(parziale);
        dest.writeInt(realParziale);
        dest.writeInt(categoria);
        dest.writeString(icona);
        dest.writeString(placeId);
        dest.writeString(fuelcard);
        dest.writeString(fuelcardId);
        dest.writeString(note);
        dest.writeDouble(importo);
        dest.writeDouble(importoPerCalcolo);
        dest.writeDouble(quantita);
        dest.writeDouble(serbatoio);
        dest.writeString(indirizzo);
        dest.writeString(indirizzoStazione);
        dest.writeDouble(latitudine);
        dest.writeDouble(longitudine);
        dest.writeInt(spedito);
        dest.writeString(marca);
        dest.writeString(iconaMeteo);
        dest.writeString(iconaMisuraMeteo);
        dest.writeInt(temperatura);
        dest.writeString(visualizzaMeteoESteps);
        dest.writeDouble(consumoCalcolato);
        dest.writeDouble(consumoCalcolatoMedio);
        dest.writeDouble(consumoMedio);
        dest.writeInt(haFoto ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract. Android looks up this static CREATOR to turn parcelled
     * data back into DbConsumo objects, one row at a time or as an array.
     */
    public static final Creator<DbConsumo> CREATOR = new Creator<DbConsumo>() {
        @Override
        public DbConsumo createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which is the only place that knows
            // the read order.
            return new DbConsumo(in);
        }

        @Override
        public DbConsumo[] newArray(int size) {
            return new DbConsumo[size];
        }
    };

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getRifId() {
        return rifId;
    }

    public void setRifId(String rifId) {
        this.rifId = rifId;
    }

    /**
     * May return null, both on a fresh row and after a parcel carried the -1 marker for this date.
     */
    public Date getDataRif() {
        return dataRif;
    }

    public void setDataRif(Date dataRif) {
        this.dataRif = dataRif;
    }

    /**
     * May return null for the same reasons as getDataRif, because it shares the same -1 encoding.
     */
    public Date getDataPrec() {
        return dataPrec;
    }

    public void setDataPrec(Date dataPrec) {
        this.dataPrec = dataPrec;
    }

    public long getDataRifLong() {
        return dataRifLong;
    }

    /**
     * Changes only this long; dataRif keeps whatever Date it already had.
     */
    public void setDataRifLong(long dataRifLong) {
        this.dataRifLong = dataRifLong;
    }

    public int getTipoRif() {
        return tipoRif;
    }

    public void setTipoRif(int tipoRif) {
        this.tipoRif = tipoRif;
    }

    /**
     * False on a new row until setPrimoRifornimento(true) is called.
     */
    public boolean isPrimoRifornimento() {
        return primoRifornimento;
    }

    public void setPrimoRifornimento(boolean primoRifornimento) {
        this.primoRifornimento = primoRifornimento;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getDistanzaOdo() {
        return distanzaOdo;
    }

    public void setDistanzaOdo(int distanzaOdo) {
        this.distanzaOdo = distanzaOdo;
    }

    public int getDistanza() {
        return distanza;
    }

    public void setDistanza(int distanza) {
        this.distanza = distanza;
    }

    public int getDistanzaEffettiva() {
        return distanzaEffettiva;
    }

    public void setDistanzaEffettiva(int distanzaEffettiva) {
        this.distanzaEffettiva = distanzaEffettiva;
    }

    public int getDistanzaCarburante2() {
        return distanzaCarburante2;
    }

    public void setDistanzaCarburante2(int distanzaCarburante2) {
        this.distanzaCarburante2 = distanzaCarburante2;
    }

    public int getParziale() {
        return parziale;
    }

    public void setParziale(int parziale) {
        this.parziale = parziale;
    }

    public int getRealParziale() {
        return realParziale;
    }

    public void setRealParziale(int realParziale) {
        this.realParziale = realParziale;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getIcona() {
        return icona;
    }

    public void setIcona(String icona) {
        this.icona = icona;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getFuelcard() {
        return fuelcard;
    }

    public void setFuelcard(String fuelcard) {
        this.fuelcard = fuelcard;
    }

    public String getFuelcardId() {
        return fuelcardId;
    }

    public void setFuelcardId(String fuelcardId) {
        this.fuelcardId = fuelcardId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public double getImportoPerCalcolo() {
        return importoPerCalcolo;
    }

    public void setImportoPerCalcolo(double importoPerCalcolo) {
        this.importoPerCalcolo = importoPerCalcolo;
    }

    public double getQuantita() {
        return quantita;
    }

    public void setQuantita(double quantita) {
        this.quantita = quantita;
    }

    public double getSerbatoio() {
        return serbatoio;
    }

    public void setSerbatoio(double serbatoio) {
        this.serbatoio = serbatoio;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getIndirizzoStazione() {
        return indirizzoStazione;
    }

    public void setIndirizzoStazione(String indirizzoStazione) {
        this.indirizzoStazione = indirizzoStazione;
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

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getIconaMeteo() {
        return iconaMeteo;
    }

    public void setIconaMeteo(String iconaMeteo) {
        this.iconaMeteo = iconaMeteo;
    }

    public void setIconaMisuraMeteo(String iconaMisuraMeteo) {
        this.iconaMisuraMeteo = iconaMisuraMeteo;
    }

    public void setTemperatura(int temperatura) {
        this.temperatura = temperatura;
    }

    public String getVisualizzaMeteoESteps() {
        return visualizzaMeteoESteps;
    }

    public void setVisualizzaMeteoESteps(String visualizzaMeteoESteps) {
        this.visualizzaMeteoESteps = visualizzaMeteoESteps;
    }

    public double getConsumoCalcolato() {
        return consumoCalcolato;
    }

    public void setConsumoCalcolato(double consumoCalcolato) {
        this.consumoCalcolato = consumoCalcolato;
    }

    public double getConsumoCalcolatoMedio() {
        return consumoCalcolatoMedio;
    }

    public void setConsumoCalcolatoMedio(double consumoCalcolatoMedio) {
        this.consumoCalcolatoMedio = consumoCalcolatoMedio;
    }

    public double getConsumoMedio() {
        return consumoMedio;
    }

    public void setConsumoMedio(double consumoMedio) {
        this.consumoMedio = consumoMedio;
    }

    public boolean isHaFoto() {
        return haFoto;
    }

    public void setHaFoto(boolean haFoto) {
        this.haFoto = haFoto;
    }
}
