/*
 * Plain holder for one movement linked to a card through fuelcardId, with a long date value,
 * several amounts, currency fields and descriptive text. It has only getters and setters, so
 * importo, importoIniziale, importoAttuale and importoProg hold whatever the caller sets; nothing
 * is derived or converted here.
 */
package com.dorvano.myfuellog2.oggetti;

public class FuelcardMovimento {

	private String fuelcardId;
	private String tabId;
	private long dataMov; 
	private double importo;
	/**
	 * cambio and divisa are stored next to importo, but this class never applies them to it.
	 */
	private double cambio;
	private String divisa;
	private String note;
	private String icona;
	/**
	 * tipo and tipoMovimento are two separate int fields, and setting one does not change the
	 * other.
	 */
	private int tipo;
	private double importoIniziale, importoAttuale;
	/**
	 * Declared together, and both stay null until they are set.
	 */
	private String descrizione, nomeMezzo;
	private double importoProg;
	private int tipoMovimento;
	
	public int getTipoMovimento() {
		return tipoMovimento;
	}

	public void setTipoMovimento(int tipoMovimento) {
		this.tipoMovimento = tipoMovimento;
	}

	public double getImportoProg() {
		return importoProg;
	}

	public void setImportoProg(double importoProg) {
		this.importoProg = importoProg;
	}

	public String getNomeMezzo() {
		return nomeMezzo;
	}

	public void setNomeMezzo(String nomeMezzo) {
		this.nomeMezzo = nomeMezzo;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public double getImportoAttuale() {
		return importoAttuale;
	}

	public void setImportoAttuale(double importoAttuale) {
		this.importoAttuale = importoAttuale;
	}

	public double getImportoIniziale() {
		return importoIniziale;
	}

	public void setImportoIniziale(double importoIniziale) {
		this.importoIniziale = importoIniziale;
	}

	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public String getFuelcardId() {
		return fuelcardId;
	}

	public void setFuelcardId(String fuelcardId) {
		this.fuelcardId = fuelcardId;
	}

	public long getDataMov() {
		return dataMov;
	}

	public void setDataMov(long dataMov) {
		this.dataMov = dataMov;
	}

	public double getImporto() {
		return importo;
	}

	public void setImporto(double importo) {
		this.importo = importo;
	}

	public double getCambio() {
		return cambio;
	}

	public void setCambio(double cambio) {
		this.cambio = cambio;
	}

	public String getDivisa() {
		return divisa;
	}

	public void setDivisa(String divisa) {
		this.divisa = divisa;
	}

	public String getIcona() {
		return icona;
	}

	public void setIcona(String icona) {
		this.icona = icona;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	
	

	
}
