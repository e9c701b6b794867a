/*
 * Plain holder of three values, an icona string, an int selezione and a risultato string, each
 * read and written only through its getter and setter.
 */
package com.dorvano.myfuellog2.oggetti;

public class IconaWeather {

	private String icona;
	private int selezione;
	private String risultato;
	
	public String getIcona() {
		return icona;
	}
	public void setIcona(String icona) {
		this.icona = icona;
	}
	public int getSelezione() {
		return selezione;
	}
	public void setSelezione(int selezione) {
		this.selezione = selezione;
	}
	public String getRisultato() {
		return risultato;
	}
	public void setRisultato(String risultato) {
		this.risultato = risultato;
	}
	
}
