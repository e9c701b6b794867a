/*
 * Holds one record made of a long date value, several text fields, two amounts, an int reading, a
 * photo flag and a list of RigaFattura lines, and makes it Parcelable so it can pass between
 * Android components. writeToParcel and the Parcel constructor must stay in step: each handles
 * twelve values in the same order and with the same types. The lines travel as a typed list, so
 * RigaFattura must itself be Parcelable and expose a CREATOR.
 */
package com.dorvano.myfuellog2.oggetti;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Fattura implements Parcelable {

	private long dataSpesa;
	private String mezzoId;
	private String tabId;
	private String icona;
	private String officina;
	private String indirizzo;
	private String note;
	/**
	 * Stored apart from importoTotale; nothing in this class checks that the two amounts agree.
	 */
	private double importoTotale;
	private double importo;
	private int odo;
	private boolean haFoto;
	/**
	 * Can be null, because the no-argument constructor leaves it unset and a null list written by
	 * writeTypedList comes back as null from createTypedArrayList.
	 */
	private ArrayList<RigaFattura> leRighe;

	public boolean isHaFoto() {
		return haFoto;
	}

	public void setHaFoto(boolean haFoto) {
		this.haFoto = haFoto;
	}

	public int getOdo() {
		return odo;
	}

	public void setOdo(int odo) {
		this.odo = odo;
	}

	public long getDataSpesa() {
		return dataSpesa;
	}

	public void setDataSpesa(long dataSpesa) {
		this.dataSpesa = dataSpesa;
	}

	public String getMezzoId() {
		return mezzoId;
	}

	public void setMezzoId(String mezzoId) {
		this.mezzoId = mezzoId;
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

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getImportoTotale() {
		return importoTotale;
	}

	public void setImportoTotale(double importoTotale) {
		this.importoTotale = importoTotale;
	}

	public double getImporto() {
		return importo;
	}

	public void setImporto(double importo) {
		this.importo = importo;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it also change this object.
	 */
	public ArrayList<RigaFattura> getLeRighe() {
		return leRighe;
	}

	public void setLeRighe(ArrayList<RigaFattura> leRighe) {
		this.leRighe = leRighe;
	}

	public Fattura() {

	}

	public static final Parcelable.Creator<Fattura> CREATOR = new Parcelable.Creator<Fattura>() {
		public Fattura createFromParcel(Parcel in) {
			return new Fattura(in);
		}

		public Fattura[] newArray(int size) {
			return new Fattura[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.dataSpesa);
		dest.writeString(this.mezzoId);
		dest.writeString(this.tabId);
		dest.writeString(this.icona);
		dest.writeString(this.officina);
		dest.writeString(this.indirizzo);
		dest.writeString(this.note);
		dest.writeDouble(this.importoTotale);
		dest.writeDouble(this.importo);
		dest.writeInt(this.odo);
		// haFoto travels as one byte, 1 or 0, and is read back as true for any non-zero byte.
		dest.writeByte(this.haFoto ? (byte) 1 : (byte) 0);
		dest.writeTypedList(this.leRighe);
	}

	protected Fattura(Parcel in) {
		this.dataSpesa = in.readLong();
		this.mezzoId = in.readString();
		this.tabId = in.readString();
		this.icona = in.readString();
		this.officina = in.readString();
		this.indirizzo = in.readString();
		this.note = in.readString();
		this.importoTotale = in.readDouble();
		this.importo = in.readDouble();
		this.odo = in.readInt();
		this.haFoto = in.readByte() != 0;
		// Rebuilds each line with RigaFattura.CREATOR into a new ArrayList. This read comes last
		// because leRighe is the last value written.
		this.leRighe = in.createTypedArrayList(RigaFattura.CREATOR);
	}
}
