/*
 * Plain holder for an aggregated group: a period given by two Date values plus week, month and
 * year numbers, running totals, counts and averages, and two preformatted strings. Every value is
 * set from outside and the class computes none of them; for example, mediaConsumo is not derived
 * from kmPerConsumo and litriPerConsumo. It is not Parcelable.
 */
package com.dorvano.myfuellog2.oggetti;

import java.util.Date;

public class GruppoRifornimento {

	private String rifId;
	private String titolo;
	/**
	 * The Date objects are stored and returned by reference, so changing a Date obtained from
	 * getInizioData or getFineData also changes this group.
	 */
	private Date inizioData;
	private Date fineData;
	private double importoPrimoRif;
	private int  numeroSettimana , mese, anno;
	/**
	 * Each total has a twin with the suffix 1. The twins are independent fields, and no code here
	 * keeps the two related.
	 */
	private double totLitri, totLitri1, totImporto, totImporto1;
	private int totChilometri;
	/**
	 * The counts follow the same pattern, so numeroRifornimenti and numeroRifornimenti1 are set
	 * separately.
	 */
	private int numeroRifornimenti, numeroRifornimenti1;
	private String rifAutomobile;
	/**
	 * Three doubles that are set independently; with no constructor, each reads 0.0 until it is
	 * set.
	 */
	private double kmPerConsumo, litriPerConsumo, mediaConsumo;
	
	private double kmAlGiorno;
	/**
	 * consumo and costoDistanza are kept as text, unlike the numeric fields, and this class stores
	 * them exactly as given without formatting them.
	 */
	private String consumo; 
	private String costoDistanza;
	
	/**
	 * Plain int, with no named values in this class.
	 */
	private int funzione;
	
	/**
	 * A new group reads false here until setDaRipassare(true) is called.
	 */
	private boolean daRipassare; 
	
	public boolean isDaRipassare() {
		return daRipassare;
	}

	public void setDaRipassare(boolean daRipassare) {
		this.daRipassare = daRipassare;
	}

	public String getConsumo() {
		return consumo;
	}

	public void setConsumo(String consumo) {
		this.consumo = consumo;
	}

	public String getCostoDistanza() {
		return costoDistanza;
	} 

	public void setCostoDistanza(String costoDistanza) {
		this.costoDistanza = costoDistanza;
	}

	public double getKmAlGiorno() {
		return kmAlGiorno;
	}

	public void setKmAlGiorno(double kmAlGiorno) {
		this.kmAlGiorno = kmAlGiorno;
	}


	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getRifId() {
		return rifId;
	}

	public void setRifId(String rifId) {
		this.rifId = rifId;
	}

	public double getMediaConsumo() {
		return mediaConsumo;
	}

	public void setMediaConsumo(double mediaConsumo) {
		this.mediaConsumo = mediaConsumo;
	}

	public Date getFineData() {
		return fineData;
	}

	public void setFineData(Date fineData) {
		this.fineData = fineData;
	}

	public Date getInizioData() {
		return inizioData;
	}

	public void setInizioData(Date inizioData) {
		this.inizioData = inizioData;
	}

	public double getImportoPrimoRif() {
		return importoPrimoRif;
	}

	public void setImportoPrimoRif(double importoPrimoRif) {
		this.importoPrimoRif = importoPrimoRif;
	}

	public int getNumeroSettimana() {
		return numeroSettimana;
	}

	public void setNumeroSettimana(int numeroSettimana) {
		this.numeroSettimana = numeroSettimana;
	}

	public int getMese() {
		return mese;
	}

	public void setMese(int mese) {
		this.mese = mese;
	}

	public int getAnno() {
		return anno;
	}

	public void setAnno(int anno) {
		this.anno = anno;
	}

	public int getTotChilometri() {
		return totChilometri;
	}

	public void setTotChilometri(int totChilometri) {
		this.totChilometri = totChilometri;
	}

	public int getNumeroRifornimenti() {
		return numeroRifornimenti;
	}

	public void setNumeroRifornimenti(int numeroRifornimenti) {
		this.numeroRifornimenti = numeroRifornimenti;
	}

	public int getNumeroRifornimenti1() {
		return numeroRifornimenti1;
	}

	public void setNumeroRifornimenti1(int numeroRifornimenti1) {
		this.numeroRifornimenti1 = numeroRifornimenti1;
	}

	public double getTotLitri() {
		return totLitri;
	}

	public void setTotLitri(double totLitri) {
		this.totLitri = totLitri;
	}

	public double getTotLitri1() {
		return totLitri1;
	}

	public void setTotLitri1(double totLitri1) {
		this.totLitri1 = totLitri1;
	}

	public double getTotImporto() {
		return totImporto;
	}

	public void setTotImporto(double totImporto) {
		this.totImporto = totImporto;
	}
	public double getTotImporto1() {
		return totImporto1;
	}

	public void setTotImporto1(double totImporto1) {
		this.totImporto1 = totImporto1;
	}

	public double getKmPerConsumo() {
		return kmPerConsumo;
	}

	public void setKmPerConsumo(double kmPerConsumo) {
		this.kmPerConsumo = kmPerConsumo;
	}

	public double getLitriPerConsumo() {
		return litriPerConsumo;
	}

	public void setLitriPerConsumo(double litriPerConsumo) {
		this.litriPerConsumo = litriPerConsumo;
	}

	public int getFunzione() {
		return funzione;
	}

	public void setFunzione(int funzione) {
		this.funzione = funzione;
	}

	public String getRifAutomobile() {
		return rifAutomobile;
	}

	public void setRifAutomobile(String rifAutomobile) {
		this.rifAutomobile = rifAutomobile;
	}

	
	
	
	
}
