/*
 * Plain holder of six values set from outside: importo, quantita, chilometri, nomeVero,
 * quanteVolte and quantitaPerCalcolo. None of them is derived from another.
 */
package com.dorvano.myfuellog2.oggetti;

public class MarcheBenzinaConsumo {

	private double importo;
	private double quantita;
	private int chilometri;
	private String nomeVero;
	private int quanteVolte;
	/**
	 * Separate from quantita, and the setters never copy one into the other, so both must be set
	 * when both are used.
	 */
	private double quantitaPerCalcolo;

	
	public double getImporto() {
		return importo;
	}
	public void setImporto(double importo) {
		this.importo = importo;
	}
	public double getQuantita() {
		return quantita;
	}
	public void setQuantita(double quantita) {
		this.quantita = quantita;
	}
	public int getChilometri() {
		return chilometri;
	}
	public void setChilometri(int chilometri) {
		this.chilometri = chilometri;
	}
	public String getNomeVero() {
		return nomeVero;
	}
	public void setNomeVero(String nomeVero) {
		this.nomeVero = nomeVero;
	}
	public int getQuanteVolte() {
		return quanteVolte;
	}
	public void setQuanteVolte(int quanteVolte) {
		this.quanteVolte = quanteVolte;
	}
	public double getQuantitaPerCalcolo() {
		return quantitaPerCalcolo;
	}
	public void setQuantitaPerCalcolo(double quantitaPerCalcolo) {
		this.quantitaPerCalcolo = quantitaPerCalcolo;
	} 

	
	
	
	
}
