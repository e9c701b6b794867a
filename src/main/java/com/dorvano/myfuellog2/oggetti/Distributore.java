/*
 * Holds the data of one record as plain fields and lets it travel between Android components
 * through Parcelable. The no-argument constructor leaves the fields at their Java defaults: null
 * strings, zero numbers and false. init() then replaces the strings with empty text and the
 * numbers with zero. writeToParcel and the Parcel constructor form a pair: the constructor reads
 * the same twelve values, with the same types, in the same order they are written, so any field
 * that is added or moved has to be changed in both places.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;

public class Distributore implements Parcelable {

	private String nome;
	private double latitudine;
	private double longitudine;
	private String indirizzo;
	private boolean usaAncheIndirizzo;
	private int distanza;
	private String idStazione;
	private boolean utilizzato;
	private int unitaMisura;
	private int idNumerico;
	/**
	 * Plain int, so nothing limits it to the PROVENIENZA_ constants below; any value is stored and
	 * parcelled as given.
	 */
	private int provenienzaDato;
	private String countryCode;
	
	/**
	 * Named values for provenienzaDato. They are plain ints, so setProvenienzaDato still accepts a
	 * value such as 7.
	 */
	public static final int PROVENIENZA_RIF_PRECEDENTE = 5;
	public static final int PROVENIENZA_DB_PREZZI = 10;
	public static final int PROVENIENZA_FOURSQUARE = 15;
	
	/**
	 * Call this after the no-argument constructor when empty strings are needed instead of null,
	 * so that, for example, getNome() returns "" rather than null.
	 */
	public void init() {
		this.nome = "";
		this.latitudine = 0;
		this.longitudine = 0;
		this.indirizzo = "";
		this.usaAncheIndirizzo = false;
		this.distanza = 0;
		this.idStazione = "";
		this.utilizzato = false;
		this.unitaMisura = 0;
		this.idNumerico = 0;
		this.countryCode = "";
	}

	
	
	public String getCountryCode() {
		return countryCode;
	}



	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}



	public int getProvenienzaDato() {
		return provenienzaDato;
	}



	public void setProvenienzaDato(int provenienzaDato) {
		this.provenienzaDato = provenienzaDato;
	}



	public int getIdNumerico() {
		return idNumerico;
	}

	public void setIdNumerico(int idNumerico) {
		this.idNumerico = idNumerico;
	}

	public boolean isUtilizzato() {
		return utilizzato;
	}

	public void setUtilizzato(boolean utilizzato) {
		this.utilizzato = utilizzato;
	}

	public int getUnitaMisura() {
		return unitaMisura;
	}

	public void setUnitaMisura(int unitaMisura) {
		this.unitaMisura = unitaMisura;
	}

	public String getIdStazione() {
		return idStazione;
	}

	public void setIdStazione(String idStazione) {
		this.idStazione = idStazione;
	}
	
	public int getDistanza() {
		return distanza;
	}

	public void setDistanza(int distanza) {
		this.distanza = distanza;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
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

	public String getIndirizzo() {
		return indirizzo;
	}

	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public boolean isUsaAncheIndirizzo() {
		return usaAncheIndirizzo;
	}

	public void setUsaAncheIndirizzo(boolean usaAncheIndirizzo) {
		this.usaAncheIndirizzo = usaAncheIndirizzo;
	}
	
	/**
	 * Leaves every field at its Java default, so getNome(), getIndirizzo(), getIdStazione() and
	 * getCountryCode() return null until they are set or init() runs.
	 */
	public Distributore() {

	}

	/**
	 * The Android framework uses this to rebuild instances and arrays from a Parcel;
	 * createFromParcel delegates to the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<Distributore> CREATOR = new Parcelable.Creator<Distributore>() {
		public Distributore createFromParcel(Parcel in) {
			return new Distributore(in);
		}

		public Distributore[] newArray(int size) {
			return new Distributore[size];
		}
	};

	
	
	@Override
	public int describeContents() {
		// 0 means that no special objects such as file descriptors are written.
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.nome);
		dest.writeDouble(this.latitudine);
		dest.writeDouble(this.longitudine);
		dest.writeString(this.indirizzo);
		// Each boolean is written as one byte, 1 for true and 0 for false, and the reader treats
		// any non-zero byte as true.
		dest.writeByte(this.usaAncheIndirizzo ? (byte) 1 : (byte) 0);
		dest.writeInt(this.distanza);
		dest.writeString(this.idStazione);
		dest.writeByte(this.utilizzato ? (byte) 1 : (byte) 0);
		dest.writeInt(this.unitaMisura);
		dest.writeInt(this.idNumerico);
		dest.writeInt(this.provenienzaDato);
		dest.writeString(this.countryCode);
	}
	
	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them; reading latitudine
	 * before nome, for example, would shift every following value onto the wrong field.
	 */
	protected Distributore(Parcel in) {
		this.nome = in.readString();
		this.latitudine = in.readDouble();
		this.longitudine = in.readDouble();
		this.indirizzo = in.readString();
		this.usaAncheIndirizzo = in.readByte() != 0;
		this.distanza = in.readInt();
		this.idStazione = in.readString();
		this.utilizzato = in.readByte() != 0;
		this.unitaMisura = in.readInt();
		this.idNumerico = in.readInt();
		this.provenienzaDato = in.readInt();
		this.countryCode = in.readString();
	}
	
}
