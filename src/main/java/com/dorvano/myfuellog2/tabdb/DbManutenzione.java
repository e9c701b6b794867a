/*
 * Holds one maintenance or expense record of a vehicle, linked to it by mezzoId, as a plain bean
 * of private fields with a getter and a setter each. A new instance has null strings, zero
 * numbers, false flags and null dataManutenzione and prossimoData. init replaces all of these with
 * empty strings, zeros and false, and leaves only tabId untouched. The class is Serializable and
 * Cloneable, so an instance can be written to an object stream or copied field for field with
 * clone.
 */
package com.dorvano.myfuellog2.tabdb;

import java.io.Serializable;

public class DbManutenzione implements Cloneable, Serializable {
	
	private String tabId;
	private String mezzoId;
	private int odo;
	private int anteriore;
	private int posteriore;
	private String icona;
	private String note;
	/**
	 * Price, coordinates and quantity are doubles stored exactly as passed, with no rounding or
	 * range check.
	 */
	private double prezzo;
	private double latitudine;
	private double longitudine;
	private double quantita;
	private String indirizzo;
	private String ricambio;
	private int prossimoKM;
	private int toDo;
	private String intervento;
	private String officina;
	private int daQuantiGiorni;
	private int daQuantiKm;
	private String periodo;
	/**
	 * createdAt and modifiedAt are primitive longs, so they read 0 rather than null before any
	 * setter runs.
	 */
	private long createdAt;
	private long modifiedAt;
    /**
     * Unlike the other numeric fields, the two dates are boxed Long values, so they are null until
     * set or until init stores 0; unboxing a null value into a long throws NullPointerException.
     */
    private Long dataManutenzione;
    private Long prossimoData;
    private boolean scaduta;
    private boolean haFoto;
    private String fuelCardId;
    private String placeId;
    private String viaggio;
    private int esclusoDaViaggio;
    private String varie;
    private int tipoSpesa;

    public int getTipoSpesa() {
        return tipoSpesa;
    }

    public void setTipoSpesa(int tipoSpesa) {
        this.tipoSpesa = tipoSpesa;
    }


    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }

    public String getViaggio() {
        return viaggio;
    }

    public void setViaggio(String viaggio) {
        this.viaggio = viaggio;
    }


    public int getEsclusoDaViaggio() {
        return esclusoDaViaggio;
    }

    public void setEsclusoDaViaggio(int esclusoDaViaggio) {
        this.esclusoDaViaggio = esclusoDaViaggio;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getFuelCardId() {
        return fuelCardId;
    }

    public void setFuelCardId(String fuelCardId) {
        this.fuelCardId = fuelCardId;
    }

    public boolean isHaFoto() {
        return haFoto;
    }

    public void setHaFoto(boolean haFoto) {
        this.haFoto = haFoto;
    }

    public boolean isScaduta() {
        return scaduta;
    }

    public void setScaduta(boolean scaduta) {
        this.scaduta = scaduta;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getDataManutenzione() {
        return dataManutenzione;
    }

    public void setDataManutenzione(Long dataManutenzione) {
        this.dataManutenzione = dataManutenzione;
    }

    public Long getProssimoData() {
        return prossimoData;
    }

    public void setProssimoData(Long prossimoData) {
        this.prossimoData = prossimoData;
    }

    public long getModifiedAt() {
		return modifiedAt;
	}
	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
	public int getAnteriore() {
		return anteriore;
	}
	public void setAnteriore(int anteriore) {
		this.anteriore = anteriore;
	}
	public int getPosteriore() {
		return posteriore;
	}
	public void setPosteriore(int posteriore) {
		this.posteriore = posteriore;
	}
	public String getMezzoId() {
		return mezzoId;
	}
	public void setMezzoId(String mezzoId) {
		this.mezzoId = mezzoId;
	}
	public double getQuantita() {
		return quantita;
	}
	public void setQuantita(double quantita) {
		this.quantita = quantita;
	}
	public String getIndirizzo() {
		return indirizzo;
	}
	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}
	public String getRicambio() {
		return ricambio;
	}
	public void setRicambio(String ricambio) {
		this.ricambio = ricambio;
	}
	
	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public int getProssimoKM() {
		return prossimoKM;
	}

	public void setProssimoKM(int prossimoKM) {
		this.prossimoKM = prossimoKM;
	}

	public int getOdo() {
		return odo;
	}

	public void setOdo(int odo) {
		this.odo = odo;
	}

	
	public String getIcona() {
		return icona;
	}

	public void setIcona(String icona) {
		this.icona = icona;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getPrezzo() {
		return prezzo;
	}

	public void setPrezzo(double prezzo) {
		this.prezzo = prezzo;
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

	public int getToDo() {
		return toDo;
	}

	public void setToDo(int toDo) {
		this.toDo = toDo;
	}

	public String getIntervento() {
		return intervento;
	}

	public void setIntervento(String intervento) {
		this.intervento = intervento;
	}

	public String getOfficina() {
		return officina;
	}

	public void setOfficina(String officina) {
		this.officina = officina;
	}

	public int getDaQuantiGiorni() {
		return daQuantiGiorni;
	}

	public void setDaQuantiGiorni(int daQuantiGiorni) {
		this.daQuantiGiorni = daQuantiGiorni;
	}

	public int getDaQuantiKm() {
		return daQuantiKm;
	}

	public void setDaQuantiKm(int daQuantiKm) {
		this.daQuantiKm = daQuantiKm;
	}

	public String getPeriodo() {
		return periodo;
	}

	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	/**
	 * Resets every field except tabId to an empty string, zero or false, so afterwards the strings
	 * and dates can be used without null checks; tabId keeps its value, which is null on a new
	 * object. It always returns true.
	 */
	public boolean init()
	{
		mezzoId = "";
		prossimoKM = 0;
		odo = 0;
		anteriore = 0;
		posteriore = 0;
		icona = "";
		note = "";
		prezzo = 0;
		latitudine = 0;
		longitudine = 0;
		// The literal 0l is boxed to a Long of 0, so after init both date getters return a
		// non-null value.
		dataManutenzione = 0l;
		ricambio = "";
		toDo = 0;
		prossimoData = 0l;
		officina = "";
		quantita = 0;
		indirizzo = "";
		daQuantiGiorni = 0;
		daQuantiKm = 0;
		periodo = "";
		createdAt = 0l;
		modifiedAt = 0l;
		scaduta = false;
		haFoto = false;
		intervento = "";
		placeId = "";
		fuelCardId = "";
		viaggio = "";
		esclusoDaViaggio = 0;
		varie = "";
		tipoSpesa = 0;
        return true;
	}
	
	/**
	 * Object.clone makes a shallow copy, which is allowed because the class implements Cloneable.
	 * Every field is a primitive, a String or a Long, and those are immutable, so setting a field
	 * on the copy leaves the original unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
