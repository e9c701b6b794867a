/*
 * Plain holder for a span between two points, each given by a long value (dataDa, dataA) and an
 * int value (odoDa, odoA), together with a quantity, a price and the count quantiPersi.
 */
package com.dorvano.myfuellog2.oggetti;

public class MissingEntry {
    
    /**
     * Nothing here checks that dataDa comes before dataA or that odoDa is below odoA; the values
     * are stored exactly as given.
     */
    private long dataDa;
    
    private long dataA;
    
    private double quantita;
    
    private double prezzo;
    
    private int quantiPersi;
    
    private int odoDa;
    
    private int odoA;

    
	
	public long getDataDa() {
		return dataDa;
	}

	public void setDataDa(long dataDa) {
		this.dataDa = dataDa;
	}

	public long getDataA() {
		return dataA;
	}

	public void setDataA(long dataA) {
		this.dataA = dataA;
	}

	public double getQuantita() {
		return quantita;
	}

	public void setQuantita(double quantita) {
		this.quantita = quantita;
	}

	public double getPrezzo() {
		return prezzo;
	}

	public void setPrezzo(double prezzo) {
		this.prezzo = prezzo;
	}

	public int getQuantiPersi() {
		return quantiPersi;
	}

	public void setQuantiPersi(int quantiPersi) {
		this.quantiPersi = quantiPersi;
	}

	public int getOdoDa() {
		return odoDa;
	}

	public void setOdoDa(int odoDa) {
		this.odoDa = odoDa;
	}

	public int getOdoA() {
		return odoA;
	}

	public void setOdoA(int odoA) {
		this.odoA = odoA;
	}
    
    
}
