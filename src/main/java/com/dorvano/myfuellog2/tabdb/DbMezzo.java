/*
 * Holds one vehicle record as a plain bean, with a getter and a setter per field that store the
 * value as given. The fields cover identity and descriptive strings, purchase and sale figures,
 * odometer readings, unit and fuel codes, up to four named categories with their colours, and tank
 * measures. A new instance has null strings and zero numbers; init sets every field except tabId
 * to a default, with colore set to white. The class is Serializable and Cloneable, and clone
 * copies all the fields in one step.
 */
package com.dorvano.myfuellog2.tabdb;

import java.io.Serializable;

public class DbMezzo implements Serializable, Cloneable {
	
	private String tabId;
	private String nome;
	private String targa;
	private int anno;
	private double valore;
	/**
	 * valore and valoreAttuale are independent doubles; nothing in this class derives one from the
	 * other or from the purchase date.
	 */
	private double valoreAttuale;
	private double mediaKmGiorno;
	private double ultimoConsumo;
	/**
	 * alimentazione1, alimentazione2, um1, um2 and um1Alt are int codes; their setters take any
	 * int, and init sets each of them to 0.
	 */
	private int alimentazione1;
    private double ultimoPrezzoAlKm;
	private int alimentazione2;
	private int ordinamento;
	private String tipo;
    private String marcaVeicolo;
    private int attivo;
    /**
     * The three odometer fields, odoAttuale, odoAcquisto and odoVendita, are separate ints, and
     * nothing here checks that they are in order or non-negative.
     */
    private int odoAttuale;
    /**
     * Dates here are primitive longs, unlike the boxed Long dates of DbManutenzione, so they read
     * 0 and are never null, both before and after init.
     */
    private long dataAcquisto;
    private long dataVendita;
    private String note;
    private long createdAt;
    private long modifiedAt;
    /**
     * colore is a string, and init gives it "#FFFFFF", the only default that is neither empty nor
     * zero; the per-category colours below are ints instead and default to 0.
     */
    private String colore;
    private int unitaDistanza;
    private int unitaConsumo;
    private String viaggioAttuale;

    private int um1;
    private int um2;

    //campi per gestire le categorie
    private int usaCategorie;
    /**
     * Each of the four category slots has a name here and a colour in the matching coloreCat field
     * below; usaCategorie is an int, not a boolean, and is 0 after init.
     */
    private String categoria1;
    private String categoria2;
    private String categoria3;
    private String categoria4;

    private int coloreCat1;
    private int coloreCat2;
    private int coloreCat3;
    private int coloreCat4;
    private int um1Alt;
    private String model;
    private String vin;
    private String insuranceId;
    private String varie;
    private int odoAcquisto;
    private int odoVendita;
    /**
     * Tank measures are doubles stored as given and are 0 after init.
     */
    private double misuraSerbatoio1;
    private double misuraSerbatoio2;

    public int getOdoAcquisto() {
        return odoAcquisto;
    }

    public void setOdoAcquisto(int odoAcquisto) {
        this.odoAcquisto = odoAcquisto;
    }

    public int getOdoVendita() {
        return odoVendita;
    }

    public void setOdoVendita(int odoVendita) {
        this.odoVendita = odoVendita;
    }

    public double getMisuraSerbatoio1() {
        return misuraSerbatoio1;
    }

    public void setMisuraSerbatoio1(double misuraSerbatoio1) {
        this.misuraSerbatoio1 = misuraSerbatoio1;
    }

    public double getMisuraSerbatoio2() {
        return misuraSerbatoio2;
    }

    public void setMisuraSerbatoio2(double misuraSerbatoio2) {
        this.misuraSerbatoio2 = misuraSerbatoio2;
    }

    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }
    public int getUm1Alt() {
        return um1Alt;
    }

    public void setUm1Alt(int um1Alt) {
        this.um1Alt = um1Alt;
    }



    public int getColoreCat1() {
        return coloreCat1;
    }

    public void setColoreCat1(int coloreCat1) {
        this.coloreCat1 = coloreCat1;
    }

    public int getColoreCat2() {
        return coloreCat2;
    }

    public void setColoreCat2(int coloreCat2) {
        this.coloreCat2 = coloreCat2;
    }

    public int getColoreCat3() {
        return coloreCat3;
    }

    public void setColoreCat3(int coloreCat3) {
        this.coloreCat3 = coloreCat3;
    }

    public int getColoreCat4() {
        return coloreCat4;
    }

    public void setColoreCat4(int coloreCat4) {
        this.coloreCat4 = coloreCat4;
    }

    public int getUsaCategorie() {
        return usaCategorie;
    }

    public void setUsaCategorie(int usaCategorie) {
        this.usaCategorie = usaCategorie;
    }

    public String getCategoria1() {
        return categoria1;
    }

    public void setCategoria1(String categoria1) {
        this.categoria1 = categoria1;
    }

    public String getCategoria2() {
        return categoria2;
    }

    public void setCategoria2(String categoria2) {
        this.categoria2 = categoria2;
    }

    public String getCategoria3() {
        return categoria3;
    }

    public void setCategoria3(String categoria3) {
        this.categoria3 = categoria3;
    }

    public String getCategoria4() {
        return categoria4;
    }

    public void setCategoria4(String categoria4) {
        this.categoria4 = categoria4;
    }

    public int getAlimentazione1() {
        return alimentazione1;
    }

    public int getAlimentazione2() {
        return alimentazione2;
    }

    public int getUm1() {
        return um1;
    }

    public int getUm2() {
        return um2;
    }

    public void setAlimentazione1(int alimentazione1) {
        this.alimentazione1 = alimentazione1;
    }

    public void setAlimentazione2(int alimentazione2) {
        this.alimentazione2 = alimentazione2;
    }

    public void setUm1(int um1) {
        this.um1 = um1;
    }

    public void setUm2(int um2) {
        this.um2 = um2;
    }

    public int getUnitaDistanza() {
        return unitaDistanza;
    }

    public void setUnitaDistanza(int unitaDistanza) {
        this.unitaDistanza = unitaDistanza;
    }

    public int getUnitaConsumo() {
        return unitaConsumo;
    }

    public void setUnitaConsumo(int unitaConsumo) {
        this.unitaConsumo = unitaConsumo;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * ordinamento is a plain int with no uniqueness check across instances; init sets it to 0.
	 */
	public int getOrdinamento() {
		return ordinamento;
	}

    /**
     * viaggioAttuale is null on a new object and an empty string after init.
     */
    public String getViaggioAttuale() {
        return viaggioAttuale;
    }

    public void setViaggioAttuale(String viaggioAttuale) {
        this.viaggioAttuale = viaggioAttuale;
    }

    public void setOrdinamento(int ordinamento) {
		this.ordinamento = ordinamento;
	}

    public double getUltimoPrezzoAlKm() {
        return ultimoPrezzoAlKm;
    }

    public void setUltimoPrezzoAlKm(double ultimoPrezzoAlKm) {
        this.ultimoPrezzoAlKm = ultimoPrezzoAlKm;
    }

    public String getMarcaVeicolo() {
        return marcaVeicolo;
    }

    public void setMarcaVeicolo(String marcaVeicolo) {
        this.marcaVeicolo = marcaVeicolo;
    }


    /**
     * attivo is an int flag whose setter accepts any value, not only 0 or 1; init sets it to 0.
     */
    public int getAttivo() {
        return attivo;
    }

    public void setAttivo(int attivo) {
        this.attivo = attivo;
    }

    public int getOdoAttuale() {
        return odoAttuale;
    }

    public void setOdoAttuale(int odoAttuale) {
        this.odoAttuale = odoAttuale;
    }

    public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTarga() {
		return targa;
	}

	public void setTarga(String targa) {
		this.targa = targa;
	}

	public int getAnno() {
		return anno;
	}

	public void setAnno(int anno) {
		this.anno = anno;
	}

	public double getValore() {
		return valore;
	}

	public void setValore(double valore) {
		this.valore = valore;
	}

	public double getValoreAttuale() {
		return valoreAttuale;
	}

	public void setValoreAttuale(double valoreAttuale) {
		this.valoreAttuale = valoreAttuale;
	}

	public double getMediaKmGiorno() {
		return mediaKmGiorno;
	}

	public void setMediaKmGiorno(double mediaKmGiorno) {
		this.mediaKmGiorno = mediaKmGiorno;
	}
	
	public double getUltimoConsumo() {
		return ultimoConsumo;
	}

	public void setUltimoConsumo(double ultimoConsumo) {
		this.ultimoConsumo = ultimoConsumo;
	}

	public long getDataAcquisto() {
		return dataAcquisto;
	}

	public void setDataAcquisto(long dataAcquisto) {
		this.dataAcquisto = dataAcquisto;
	}

	public long getDataVendita() {
		return dataVendita;
	}

	public void setDataVendita(long dataVendita) {
		this.dataVendita = dataVendita;
	}

	/**
	 * Shallow copy through Object.clone, which is allowed because the class implements Cloneable;
	 * every field is a primitive or an immutable String, so changing the copy does not change the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


	/**
	 * Resets every field except tabId: strings become empty, numbers and dates become 0, and
	 * colore becomes white. Afterwards no getter returns a null string except getTabId on a fresh
	 * object. It returns true in every case.
	 */
	public boolean init()
	{
		note = "";
		ordinamento = 0;
		nome = "";
		targa = "";
		anno = 0;
		valore = 0;
		valoreAttuale = 0;
		mediaKmGiorno = 0;
		ultimoConsumo = 0;
		tipo = "";
		alimentazione1 = 0;
		ultimoPrezzoAlKm = 0;
		alimentazione2 = 0;
		um1 = 0;
		marcaVeicolo = "";
		um2 = 0;
		viaggioAttuale = "";
		attivo = 0;
		odoAttuale = 0;
		dataAcquisto = 0l;
		dataVendita = 0l;
		createdAt = 0l;
		modifiedAt = 0l;
		colore = "#FFFFFF";
		unitaDistanza = 0;
		unitaConsumo = 0;
		usaCategorie = 0;
		categoria1 = "";
		categoria2 = "";
		categoria3 = "";
		categoria4 = "";
		coloreCat1 = 0;
		coloreCat2 = 0;
		coloreCat3 = 0;
		coloreCat4 = 0;
		um1Alt = 0;
		model = "";
		vin = "";
		insuranceId = "";
		varie = "";
		odoAcquisto = 0;
		odoVendita = 0;
		misuraSerbatoio1 = 0;
		misuraSerbatoio2 = 0;

        return true;
	}

	/**
	 * model, vin and insuranceId behave like the other string fields: they are null on a new
	 * object, empty after init, and stored unchanged by their setters.
	 */
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getInsuranceId() {
		return insuranceId;
	}

	public void setInsuranceId(String insuranceId) {
		this.insuranceId = insuranceId;
	}

}
