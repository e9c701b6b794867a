/*
 * Mutable record for one trip stop, filled field by field and copied with clone; the class holds
 * values only and computes none of them, so every distance, cost and running total is whatever its
 * caller stored. Unset strings read back as null and unset numbers as 0, so code showing a stop
 * must handle a null note, photo path or place id.
 */
package com.dorvano.myfuellog2.oggetti;

/**
 * One stop of a trip (start 101, stop 102, arrival 103, trip expense 120) as shown in the trip
 * detail: where and when, the costs of the leg and the running totals up to it.
 */
public class TappaViaggio implements Cloneable {
    /**
     * Neither id nor idViaggio is checked for null, format or uniqueness here.
     */
    private String id;
    private String idViaggio;
    private String nome;
    private String label;
    private String icona;
    private String note;
    private String indirizzo;
    private String indirizzoGestore;
    private String gestoreBenzina;
    private String placeId;
    private String pathFoto;
    private String varie;
    /**
     * tipoTappa, sottoTipo, tipoViaggio and tipoSpesa are plain ints: any value is accepted, so
     * the codes are checked only by the code that reads them.
     */
    private int tipoTappa;
    private int sottoTipo;
    private int tipoViaggio;
    private int tipoSpesa;
    /**
     * An int rather than a boolean, so values other than 0 and 1 can be stored; nothing here
     * limits it.
     */
    private int accettatoSpesa;
    /**
     * No ordering between dataTappa and dataFineTappa is enforced; a stop whose end was never set
     * has dataFineTappa 0.
     */
    private long dataTappa;
    private long dataFineTappa;
    /**
     * odoFineTappa is not required to be at least odo; when unset it stays 0, so with odo 12000
     * the difference odoFineTappa - odo would come out as -12000.
     */
    private int odo;
    private int odoFineTappa;
    /**
     * Stored, not computed: daPartenza is not kept equal to the sum of the daPrecedente values, so
     * inserting or removing a stop leaves both stale on the later stops until they are recomputed.
     */
    private int daPartenza;
    private int daPrecedente;
    private int distanzaMetri;
    /**
     * Two separate coordinate pairs: aLatitudine and aLongitudine are stored independently of
     * latitudine and longitudine, and all default to 0.0, itself a valid point, so 0.0 cannot tell
     * an unset position from a set one.
     */
    private double latitudine;
    private double longitudine;
    private double aLatitudine;
    private double aLongitudine;
    private double litri;
    /**
     * Per-stop amounts; the matching tot fields below are not updated when these change, so after
     * editing spesaRif the caller must also refresh totSpesaRif on this stop and every later one.
     */
    private double spesaRif;
    private double spesaAltro;
    private double spesaKm;
    /**
     * Running totals are plain stored values: for stops with spesaRif 30.0 and 20.0, the second
     * shows totSpesaRif 50.0 only if the code building the list summed them.
     */
    private double totSpesaRif;
    private double totSpesaAltro;
    private double totSpesaKm;
    /**
     * An int rather than a boolean; setting it does not clear or change rimborsoKm or
     * prezzoKmFissato.
     */
    private int conRimborsoKm;
    private double rimborsoKm;
    private double prezzoKmFissato;
    /**
     * Both ints: a total in metres reaches the int limit of 2,147,483,647 only past about 2.1
     * million km, and no overflow check is made.
     */
    private int totaleKm;
    private int totaleMetri;
    /**
     * Stored as a double with no link to totaleKm or totSpesaKm here; it is not recomputed when
     * they change.
     */
    private double eKm;
    /**
     * Per-category totals for the stop, each independent: this class does not sum them into
     * totSpesaAltro or any other field.
     */
    private double totaleSpMeal;
    private double totaleSpHotel;
    private double totaleSpDivertimento;
    private double totaleSpSpese;
    private double totaleSpVarie;

    /**
     * Object.clone gives a shallow copy; since every field is a primitive or an immutable String,
     * changing the copy never changes the original. Because the class implements Cloneable the
     * exception does not occur, but the declared throws still forces callers to catch it.
     */
    @Override
    public TappaViaggio clone() throws CloneNotSupportedException {
        return (TappaViaggio) super.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdViaggio() {
        return idViaggio;
    }

    public void setIdViaggio(String idViaggio) {
        this.idViaggio = idViaggio;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getIndirizzoGestore() {
        return indirizzoGestore;
    }

    public void setIndirizzoGestore(String indirizzoGestore) {
        this.indirizzoGestore = indirizzoGestore;
    }

    public String getGestoreBenzina() {
        return gestoreBenzina;
    }

    public void setGestoreBenzina(String gestoreBenzina) {
        this.gestoreBenzina = gestoreBenzina;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPathFoto() {
        return pathFoto;
    }

    public void setPathFoto(String pathFoto) {
        this.pathFoto = pathFoto;
    }

    public String getVarie() {
        return varie;
    }

    public void setVarie(String varie) {
        this.varie = varie;
    }

    public int getTipoTappa() {
        return tipoTappa;
    }

    public void setTipoTappa(int tipoTappa) {
        this.tipoTappa = tipoTappa;
    }

    public int getSottoTipo() {
        return sottoTipo;
    }

    public void setSottoTipo(int sottoTipo) {
        this.sottoTipo = sottoTipo;
    }

    public int getTipoViaggio() {
        return tipoViaggio;
    }

    public void setTipoViaggio(int tipoViaggio) {
        this.tipoViaggio = tipoViaggio;
    }

    public int getTipoSpesa() {
        return tipoSpesa;
    }

    public void setTipoSpesa(int tipoSpesa) {
        this.tipoSpesa = tipoSpesa;
    }

    public int getAccettatoSpesa() {
        return accettatoSpesa;
    }

    public void setAccettatoSpesa(int accettatoSpesa) {
        this.accettatoSpesa = accettatoSpesa;
    }

    public long getDataTappa() {
        return dataTappa;
    }

    public void setDataTappa(long dataTappa) {
        this.dataTappa = dataTappa;
    }

    public long getDataFineTappa() {
        return dataFineTappa;
    }

    public void setDataFineTappa(long dataFineTappa) {
        this.dataFineTappa = dataFineTappa;
    }

    public int getOdo() {
        return odo;
    }

    public void setOdo(int odo) {
        this.odo = odo;
    }

    public int getOdoFineTappa() {
        return odoFineTappa;
    }

    public void setOdoFineTappa(int odoFineTappa) {
        this.odoFineTappa = odoFineTappa;
    }

    public int getDaPartenza() {
        return daPartenza;
    }

    public void setDaPartenza(int daPartenza) {
        this.daPartenza = daPartenza;
    }

    public int getDaPrecedente() {
        return daPrecedente;
    }

    public void setDaPrecedente(int daPrecedente) {
        this.daPrecedente = daPrecedente;
    }

    public int getDistanzaMetri() {
        return distanzaMetri;
    }

    public void setDistanzaMetri(int distanzaMetri) {
        this.distanzaMetri = distanzaMetri;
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

    public double getaLatitudine() {
        return aLatitudine;
    }

    public void setaLatitudine(double aLatitudine) {
        this.aLatitudine = aLatitudine;
    }

    public double getaLongitudine() {
        return aLongitudine;
    }

    public void setaLongitudine(double aLongitudine) {
        this.aLongitudine = aLongitudine;
    }

    public double getLitri() {
        return litri;
    }

    public void setLitri(double litri) {
        this.litri = litri;
    }

    public double getSpesaRif() {
        return spesaRif;
    }

    public void setSpesaRif(double spesaRif) {
        this.spesaRif = spesaRif;
    }

    public double getSpesaAltro() {
        return spesaAltro;
    }

    public void setSpesaAltro(double spesaAltro) {
        this.spesaAltro = spesaAltro;
    }

    public double getSpesaKm() {
        return spesaKm;
    }

    public void setSpesaKm(double spesaKm) {
        this.spesaKm = spesaKm;
    }

    public double getTotSpesaRif() {
        return totSpesaRif;
    }

    public void setTotSpesaRif(double totSpesaRif) {
        this.totSpesaRif = totSpesaRif;
    }

    public double getTotSpesaAltro() {
        return totSpesaAltro;
    }

    public void setTotSpesaAltro(double totSpesaAltro) {
        this.totSpesaAltro = totSpesaAltro;
    }

    public double getTotSpesaKm() {
        return totSpesaKm;
    }

    public void setTotSpesaKm(double totSpesaKm) {
        this.totSpesaKm = totSpesaKm;
    }

    public int getConRimborsoKm() {
        return conRimborsoKm;
    }

    public void setConRimborsoKm(int conRimborsoKm) {
        this.conRimborsoKm = conRimborsoKm;
    }

    public double getRimborsoKm() {
        return rimborsoKm;
    }

    public void setRimborsoKm(double rimborsoKm) {
        this.rimborsoKm = rimborsoKm;
    }

    public double getPrezzoKmFissato() {
        return prezzoKmFissato;
    }

    public void setPrezzoKmFissato(double prezzoKmFissato) {
        this.prezzoKmFissato = prezzoKmFissato;
    }

    public int getTotaleKm() {
        return totaleKm;
    }

    public void setTotaleKm(int totaleKm) {
        this.totaleKm = totaleKm;
    }

    public int getTotaleMetri() {
        return totaleMetri;
    }

    public void setTotaleMetri(int totaleMetri) {
        this.totaleMetri = totaleMetri;
    }

    public double geteKm() {
        return eKm;
    }

    public void seteKm(double eKm) {
        this.eKm = eKm;
    }

    public double getTotaleSpMeal() {
        return totaleSpMeal;
    }

    public void setTotaleSpMeal(double totaleSpMeal) {
        this.totaleSpMeal = totaleSpMeal;
    }

    public double getTotaleSpHotel() {
        return totaleSpHotel;
    }

    public void setTotaleSpHotel(double totaleSpHotel) {
        this.totaleSpHotel = totaleSpHotel;
    }

    public double getTotaleSpDivertimento() {
        return totaleSpDivertimento;
    }

    public void setTotaleSpDivertimento(double totaleSpDivertimento) {
        this.totaleSpDivertimento = totaleSpDivertimento;
    }

    public double getTotaleSpSpese() {
        return totaleSpSpese;
    }

    public void setTotaleSpSpese(double totaleSpSpese) {
        this.totaleSpSpese = totaleSpSpese;
    }

    public double getTotaleSpVarie() {
        return totaleSpVarie;
    }

    public void setTotaleSpVarie(double totaleSpVarie) {
        this.totaleSpVarie = totaleSpVarie;
    }
}
