package com.dorvano.myfuellog2.oggetti;

/**
 * Plain holder for one card record with its settings, balances and dates. It has no Parcelable
 * support and no logic beyond getters and setters, so nothing here keeps valoreAttuale,
 * ultimaRicarica or primoMovimento consistent with each other. Built with the implicit
 * constructor, its strings start as null and its numbers as zero.
 */
public class Fuelcard {

	private int tipo;
	private String nome;
	private String numero;
	/**
	 * Stored as an int rather than a boolean, and this class defines no named values for it.
	 */
	private int attivo;
	private double valoreIniziale, valoreAttuale;
	private int ordinamento;
	private String tabId;
	private String mezzoId;
	private String immagine;
	private int tipoRicarica;
	private long ultimaRicarica, primoMovimento;
	private String abbreviazione;
	private String note;
	private int giornoRicarica;
	/**
	 * Also an int, like attivo; this class gives no meaning to particular values.
	 */
	private int ricaricaAutomatica;
	private double importoRicarica;
	
	
	public long getPrimoMovimento() {
		return primoMovimento;
	}
	public void setPrimoMovimento(long primoMovimento) {
		this.primoMovimento = primoMovimento;
	}

	/**
	 * Named values for tipoRicarica. Because the field starts at 0, a new Fuelcard reports
	 * TIPO_RICARICA_VALORE until setTipoRicarica is called, and the setter does not reject other
	 * numbers.
	 */
	public static final int TIPO_RICARICA_VALORE = 0;
	public static final int TIPO_RICARICA_QUANTITA = 100;
	
	public int getTipoRicarica() {
		return tipoRicarica;
	}
	public void setTipoRicarica(int tipoRicarica) {
		this.tipoRicarica = tipoRicarica;
	}
	public long getUltimaRicarica() {
		return ultimaRicarica;
	}
	public void setUltimaRicarica(long ultimaRicarica) {
		this.ultimaRicarica = ultimaRicarica;
	}
	public double getValoreAttuale() {
		return valoreAttuale;
	}
	/**
	 * Overwrites the stored value directly; no arithmetic with importoRicarica or valoreIniziale
	 * happens here.
	 */
	public void setValoreAttuale(double valoreAttuale) {
		this.valoreAttuale = valoreAttuale;
	}
	
	public String getAbbreviazione() {
		return abbreviazione;
	}
	public void setAbbreviazione(String abbreviazione) {
		this.abbreviazione = abbreviazione;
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
	public String getImmagine() {
		return immagine;
	}
	public void setImmagine(String immagine) {
		this.immagine = immagine;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public int getAttivo() {
		return attivo;
	}
	public void setAttivo(int attivo) {
		this.attivo = attivo;
	}
	public double getValoreIniziale() {
		return valoreIniziale;
	}
	public void setValoreIniziale(double valoreIniziale) {
		this.valoreIniziale = valoreIniziale;
	}
	public int getOrdinamento() {
		return ordinamento;
	}
	public void setOrdinamento(int ordinamento) {
		this.ordinamento = ordinamento;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getGiornoRicarica() {
		return giornoRicarica;
	}
	public void setGiornoRicarica(int giornoRicarica) {
		this.giornoRicarica = giornoRicarica;
	}
	public int getRicaricaAutomatica() {
		return ricaricaAutomatica;
	}
	public void setRicaricaAutomatica(int ricaricaAutomatica) {
		this.ricaricaAutomatica = ricaricaAutomatica;
	}
	public double getImportoRicarica() {
		return importoRicarica;
	}
	public void setImportoRicarica(double importoRicarica) {
		this.importoRicarica = importoRicarica;
	}


}
