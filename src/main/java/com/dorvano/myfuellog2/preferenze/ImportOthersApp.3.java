package com.dorvano.myfuellog2.preferenze;

import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads vehicles and their records from an XML export and saves them.
 */
public class ImportOthersApp {
    /**
     * A null namespace makes require() skip the namespace check, so elements match by name only.
     */
    private static final String ns = null;
    private boolean carica;
    private String iMezzi;
    private List<PerServizio> iServizi;
    private ArrayList<String> leIdMezzi;
    private List<PerServizio> leSpese;
    private List<PerServizio> perNote;
    private String idMezzo = "";

    /**
     * Builds one vehicle from a vehicle element and imports the record blocks nested in it. The
     * parser must be on the vehicle start tag.
     */
    private void readVehicle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(2, ns, "vehicle");
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo dbMezzo = new DbMezzo();
        // These defaults are set before the XML is read; any matching element overrides them.
        dbMezzo.init();
        dbMezzo.setMarcaVeicolo("auto.png");
        dbMezzo.setAttivo(1);
        dbMezzo.setTipo("Auto");
        dbMezzo.setColore("");
        dbMezzo.setMediaKmGiorno(30.0d);
        dbMezzo.setDataAcquisto(0L);
        dbMezzo.setDataVendita(0L);
        dbMezzo.setViaggioAttuale(null);
        // the vehicle is saved (or listed) only once, at the first records block
        boolean mezzoRegistrato = false;
        while (true) {
            // Event 3 is END_TAG and 2 is START_TAG. The first end tag seen at this level closes
            // the vehicle element.
            if (parser.next() == 3) {
                return;
            }
            if (parser.getEventType() == 2) {
                String name = parser.getName();
                if (name.equals("name")) {
                    dbMezzo.setNome(readName(parser));
                } else if (name.equals("notes")) {
                    dbMezzo.setNote(readNotes(parser));
                } else if (name.equals("model")) {
                    dbMezzo.setModel(readString(parser, name));
                } else if (name.equals("insurance-policy")) {
                    dbMezzo.setInsuranceId(readString(parser, name));
                } else if (name.equals("vin")) {
                    dbMezzo.setVin(readString(parser, name));
                } else if (name.equals("make")) {
                    dbMezzo.setMarcaVeicolo(controllaMarca(readString(parser, name)));
                } else if (name.equals("year")) {
                    // An unparseable year is stored as 0. The price fields below fall back to 0
                    // the same way.
                    String readString = readString(parser, name);
                    int i = 0;
                    try {
                        i = Integer.parseInt(readString);
                    } catch (NumberFormatException unused) {
                    }
                    dbMezzo.setAnno(i);
                } else if (name.equals("license-plate")) {
                    dbMezzo.setTarga(readString(parser, name));
                } else if (name.equals("purchase-price")) {
                    String readString2 = readString(parser, name);
                    double d = 0.0d;
                    try {
                        d = Double.parseDouble(readString2);
                    } catch (NumberFormatException unused2) {
                    }
                    dbMezzo.setValore(d);
                } else if (name.equals("distance-unit")) {
                    // Any unit text containing "ilomet" maps to 0 and anything else to 1.
                    // volume-unit below works the same way with "iter".
                    dbMezzo.setUnitaDistanza(!readString(parser, name).contains("ilomet") ? 1 : 0);
                } else if (name.equals("volume-unit")) {
                    dbMezzo.setUm1(!readString(parser, name).contains("iter") ? 1 : 0);
                } else if (name.equals("selling-price")) {
                    String readString3 = readString(parser, name);
                    double d2;
                    try {
                        d2 = Double.parseDouble(readString3);
                    } catch (NumberFormatException unused3) {
                        d2 = 0.0d;
                    }
                    dbMezzo.setValoreAttuale(d2);
                } else if (name.equals("active")) {
                    String readString4 = readString(parser, name);
                    // Only the exact text "false" deactivates the vehicle. Missing or other values
                    // keep it active.
                    if (readString4 == null || !readString4.equals("false")) {
                        dbMezzo.setAttivo(1);
                    } else {
                        dbMezzo.setAttivo(0);
                    }
                } else if (name.equals("fillup-records")) {
                    if (!mezzoRegistrato) {
                        // With carica set, the vehicle is saved and its id becomes the target for
                        // the records that follow. Otherwise only its name is appended to iMezzi,
                        // e.g. two vehicles give "First, Second".
                        if (this.carica) {
                            String registraMezzo = sqlMezzo.registraMezzo(dbMezzo);
                            this.idMezzo = registraMezzo;
                            this.leIdMezzi.add(registraMezzo);
                            modificaRegistraTipiSpesa(this.idMezzo);
                        } else if (this.iMezzi == null) {
                            this.iMezzi = dbMezzo.getNome();
                        } else {
                            this.iMezzi += ", " + dbMezzo.getNome();
                        }
                        mezzoRegistrato = true;
                    }
                    readFillups(parser, name);
                } else if (name.equals("reminders")) {
                    if (!mezzoRegistrato) {
                        if (this.carica) {
                            String registraMezzo2 = sqlMezzo.registraMezzo(dbMezzo);
                            this.idMezzo = registraMezzo2;
                            this.leIdMezzi.add(registraMezzo2);
                            modificaRegistraTipiSpesa(this.idMezzo);
                        } else if (this.iMezzi == null) {
                            this.iMezzi = dbMezzo.getNome();
                        } else {
                            this.iMezzi += ", " + dbMezzo.getNome();
                        }
                        mezzoRegistrato = true;
                    }
                    readReminders(parser, name);
                } else if (name.equals("service-records")) {
                    readServices(parser, name);
                } else if (name.equals("expense-records")) {
                    readExpenses(parser, name);
                } else if (name.equals("event-records")) {
                    readEvents(parser, name);
                } else if (name.equals("trip-records")) {
                    readTrips(parser, name);
                } else {
                    skip(parser);
                }
            }
        }
    }

    private void modificaRegistraTipiSpesa(String str) {
        for (PerServizio perServizio : this.iServizi) {
            SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
            // An icon starting with "NEW-" creates a fresh expense type bound to this vehicle. Any
            // other icon renames and reactivates the type this vehicle already has for that icon.
            if (perServizio.getIcon().startsWith("NEW-")) {
                DbTipoSpesa dbTipoSpesa = new DbTipoSpesa();
                dbTipoSpesa.init();
                dbTipoSpesa.setIcona(perServizio.getIcon());
                dbTipoSpesa.setMezzoId(str);
                dbTipoSpesa.setNome(perServizio.getNome());
                dbTipoSpesa.setNote("cmd-wrench,-3139818");
                dbTipoSpesa.setAttivo(1);
                sqlTipoSpesa.registraTipoSpesa(dbTipoSpesa);
            } else {
                DbTipoSpesa dbTipoSpesa2 = new DbTipoSpesa();
                DbTipoSpesa tipoSpesa = sqlTipoSpesa.getTipoSpesa(str, perServizio.getIcon());
                tipoSpesa.setNome(perServizio.getNome());
                tipoSpesa.setAttivo(1);
                sqlTipoSpesa.registraTipoSpesa(tipoSpesa);
            }
        }
    }

    private void skip(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        // Precondition: the parser must sit on a start tag (event 2). Any other position throws
        // IllegalStateException.
        if (xmlPullParser.getEventType() != 2) {
            throw new IllegalStateException();
        }
        // Depth counter: nested start tags raise it and end tags lower it. The loop ends right
        // after the end tag matching the start tag the parser was on, so the whole subtree is
        // consumed.
        int i = 1;
        while (i != 0) {
            int next = xmlPullParser.next();
            if (next == 2) {
                i++;
            } else if (next == 3) {
                i--;
            }
        }
    }

    private String readName(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str = ns;
        xmlPullParser.require(2, str, "name");
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str, "name");
        return readText;
    }

    private String readNotes(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str = ns;
        xmlPullParser.require(2, str, "notes");
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str, "notes");
        return readText;
    }

    private int readNumber(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        String readText = readText(xmlPullParser);
        // An empty element counts as 0. The value is rounded, so "12.6" gives 13, and unparseable
        // text also gives 0.
        if (readText.equals("")) {
            readText = "0";
        }
        int i;
        try {
            i = (int) Math.round(Double.parseDouble(readText));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            i = 0;
        }
        xmlPullParser.require(3, ns, str);
        return i;
    }

    /**
     * Reads the text of a simple element and leaves the parser on its end tag. require() throws if
     * the current element is not the one named.
     */
    private String readString(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        String str2 = ns;
        xmlPullParser.require(2, str2, str);
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, str2, str);
        return readText;
    }

    /**
     * Walks the children of the given block, handing each fillup-record to readFillup and skipping
     * anything else.
     */
    private void readFillups(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("fillup-record")) {
                    readFillup(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Collects one fill-up's fields as text first, then converts and saves them under the current
     * vehicle id.
     */
    private void readFillup(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        double d;
        double d2;
        double d3;
        double d4;
        int i;
        xmlPullParser.require(2, ns, str);
        Calendar calendar = Calendar.getInstance();
        // Dates are expected as month/day/year, then space, dash, space, then 24-hour time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String str2 = "";
        String str3 = str2;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        String str8 = null;
        String str9 = null;
        String str10 = null;
        String str11 = null;
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("fuel-brand")) {
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("date")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("fueling-station-address")) {
                    str11 = readString(xmlPullParser, name);
                } else if (name.equals("odometer-reading")) {
                    str7 = readString(xmlPullParser, name);
                } else if (name.equals("total-cost")) {
                    str6 = readString(xmlPullParser, name);
                } else if (name.equals("volume")) {
                    str5 = readString(xmlPullParser, name);
                } else if (name.equals("longitude") || name.equals("place-longitude")) {
                    str4 = readString(xmlPullParser, name);
                } else if (name.equals("latitude") || name.equals("place-latitude")) {
                    str10 = readString(xmlPullParser, name);
                } else if (name.equals("notes")) {
                    str3 = readString(xmlPullParser, name);
                } else if (name.equals("partial")) {
                    str2 = readString(xmlPullParser, name);
                } else if (name.equals("place-name")) {
                    // fuel-brand and place-name both fill the brand, and place-full-address and
                    // fueling-station-address both fill the address. Whichever appears later in
                    // the record wins.
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("place-full-address")) {
                    str11 = readString(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        // If the date text does not match the pattern, the record is dated at the moment of
        // import.
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(str8);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Nothing is stored unless a vehicle id has been set by an earlier registration.
        if (!this.idMezzo.equals("")) {
            // Every Exception is caught, so a missing element (null string) and bad text both
            // yield 0.
            try {
                d = Double.parseDouble(str6);
            } catch (Exception unused) {
                d = 0.0d;
            }
            try {
                d2 = Double.parseDouble(str5);
            } catch (Exception unused2) {
                d2 = 0.0d;
            }
            try {
                d3 = Double.parseDouble(str10);
            } catch (Exception unused3) {
                d3 = 0.0d;
            }
            try {
                d4 = Double.parseDouble(str4);
            } catch (Exception unused4) {
                d4 = 0.0d;
            }
            // The odometer is rounded to the nearest whole unit, e.g. "12345.6" becomes 12346.
            try {
                i = (int) Math.round(Double.parseDouble(str7));
            } catch (Exception unused5) {
                i = 0;
            }
            SqlRif sqlRif = new SqlRif();
            DbRif dbRif = new DbRif();
            calendar.setTime(date);
            dbRif.setDataRif(calendar.getTimeInMillis());
            dbRif.setMezzoId(this.idMezzo);
            dbRif.setPrezzo(d);
            dbRif.setQuantita(d2);
            dbRif.setOdo(i);
            dbRif.setTipoRif(1);
            dbRif.setIcona("");
            dbRif.setIndirizzoStation(str11);
            dbRif.setMarca(str9);
            dbRif.setLatitudine(d3);
            dbRif.setLongitudine(d4);
            dbRif.setNote(str3);
            // Only the exact text "true" marks the fill-up as partial. Anything else, including a
            // missing element, counts as full.
            if (str2 == null || !str2.equals("true")) {
                dbRif.setParziale(0);
            } else {
                dbRif.setParziale(1);
            }
            dbRif.setViaggio(null);
            sqlRif.registraRifornimento(dbRif);
        }
    }

    private void readReminders(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("reminder")) {
                    readReminder(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Applies a reminder's repeat intervals to the matching expense type of the current vehicle,
     * and only when carica is set.
     */
    private void readReminder(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        Iterator<PerServizio> it;
        xmlPullParser.require(2, ns, str);
        int attributeCount = xmlPullParser.getAttributeCount();
        double d = 0.0d;
        String icona = null;
        // Attribute 1 is read as the reminder kind ("service" or "expense") and attribute 2 as its
        // code. With two or fewer attributes no icon is matched and the reminder is ignored.
        if (attributeCount > 2) {
            if (xmlPullParser.getAttributeValue(1).equals("service")) {
                Iterator<PerServizio> it2 = this.perNote.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    PerServizio next = it2.next();
                    if (next.getCode().equals(xmlPullParser.getAttributeValue(2))) {
                        icona = next.getIcon();
                        break;
                    }
                }
                // The iServizi list is searched after perNote, so a code found in both takes its
                // icon from iServizi.
                it = this.iServizi.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PerServizio next2 = it.next();
                    if (next2.getCode().equals(xmlPullParser.getAttributeValue(2))) {
                        icona = next2.getIcon();
                        break;
                    }
                }
            } else if (xmlPullParser.getAttributeValue(1).equals("expense")) {
                it = this.leSpese.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PerServizio next3 = it.next();
                    if (next3.getCode().equals(null)) {
                        icona = next3.getIcon();
                        break;
                    }
                }
            }
        }
        double d2 = 0.0d;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("time-interval")) {
                    String readString = readString(xmlPullParser, name);
                    if (readString.equals("")) {
                        i2 = 0;
                    } else {
                        try {
                            i2 = Integer.parseInt(readString);
                        } catch (NumberFormatException unused) {
                        }
                    }
                } else if (name.equals("time-unit")) {
                    // The value from the preceding time-interval element is copied here, so
                    // time-interval must come before time-unit. An interval of 6 followed by
                    // "months" sets the months to 6 and leaves days and years at 0.
                    String readString2 = readString(xmlPullParser, name);
                    if (readString2.equals("months")) {
                        i = i2;
                    } else if (readString2.equals("days")) {
                        i3 = i2;
                    } else if (readString2.equals("years")) {
                        i4 = i2;
                    } else {
                        // Unknown time units are only printed, so that interval is dropped.
                        System.out.println("Misura ogni " + readString2);
                    }
                } else if (name.equals("distance-interval")) {
                    // Unparseable distance leaves it at 0. It is rounded to whole units when
                    // saved, e.g. 10000.4 becomes 10000.
                    String readString3 = readString(xmlPullParser, name);
                    try {
                        d2 = Double.parseDouble(readString3);
                    } catch (NumberFormatException unused2) {
                    }
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        // Because d is always 0 here, the reminder is stored only when an icon was matched, that
        // icon is not "altro.png", and at least one of days, months, years or distance is nonzero.
        if (icona != null && !icona.equals("altro.png") && (i3 != 0 || i != 0 || i4 != 0 || d2 != d)) {
            if (this.carica) {
                SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();
                // Nothing is written when the vehicle has no expense type with this icon; the
                // intervals apply only to an existing type.
                DbTipoSpesa tipoSpesa = sqlTipoSpesa.getTipoSpesa(this.idMezzo, icona);
                if (tipoSpesa != null) {
                    tipoSpesa.setAttivo(1);
                    tipoSpesa.setAnni(i4);
                    tipoSpesa.setGiorni(i3);
                    tipoSpesa.setMesi(i);
                    tipoSpesa.setOdo((int) Math.round(d2));
                    sqlTipoSpesa.registraTipoSpesa(tipoSpesa);
                    return;
                }
                return;
            }
            return;
        }
    }

    private void readServices(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("service-record")) {
                    readService(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    /**
     * Collects one service record's fields, then saves it under the current vehicle id with
     * coordinates and cost defaulting to 0.
     */
    private void readService(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        double d;
        double d2;
        double d3;
        int i;
        xmlPullParser.require(2, ns, str);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String servizi = null;
        String str7 = null;
        String str8 = null;
        String str9 = "";
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("service-center-name")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("service-center-address")) {
                    str7 = readString(xmlPullParser, name);
                } else if (name.equals("date")) {
                    str6 = readString(xmlPullParser, name);
                } else if (name.equals("odometer-reading")) {
                    str5 = readString(xmlPullParser, name);
                } else if (name.equals("total-cost")) {
                    str4 = readString(xmlPullParser, name);
                } else if (name.equals("longitude") || name.equals("place-longitude")) {
                    str2 = readString(xmlPullParser, name);
                } else if (name.equals("latitude") || name.equals("place-latitude")) {
                    str3 = readString(xmlPullParser, name);
                } else if (name.equals("notes")) {
                    str9 = readString(xmlPullParser, name);
                } else if (name.equals("services")) {
                    servizi = readStringService(xmlPullParser, name, 1);
                } else if (name.equals("place-name")) {
                    str8 = readString(xmlPullParser, name);
                } else if (name.equals("place-full-address")) {
                    str7 = readString(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(str6);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Services are skipped when no vehicle id is set. The element contents are still consumed
        // above, which keeps the parser in step.
        if (this.idMezzo.equals("")) {
            return;
        }
        try {
            d = Double.parseDouble(str4);
        } catch (Exception unused) {
            d = 0.0d;
        }
        try {
            d2 = Double.parseDouble(str3);
        } catch (Exception unused2) {
            d2 = 0.0d;
        }
        try {
            d3 = Double.parseDouble(str2);
        } catch (Exception unused3) {
            d3 = 0.0d;
        }
        try {
            i = (int) Math.round(Double.parseDouble(str5));
        } catch (Exception unused4) {
            i = 0;
        }
        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        DbManutenzione dbManutenzione = new DbManutenzione();
        calendar.setTime(date);
        dbManutenzione.setDataManutenzione(calendar.getTimeInMillis());
        dbManutenzione.setMezzoId(this.idMezzo);
        dbManutenzione.setPrezzo(d);
        dbManutenzione.setOdo(i);
        dbManutenzione.setIcona(servizi);
        dbManutenzione.setIndirizzo(str7);
        dbManutenzione.setOfficina(str8);
        dbManutenzione.setLatitudine(d2);
        dbManutenzione.setLongitudine(d3);
        dbManutenzione.setNote(str9);
        // Imported services are stored as done, with quantity 1 and no next-due distance or date.
        dbManutenzione.setToDo(0);
        dbManutenzione.setProssimoKM(0);
        dbManutenzione.setProssimoData(0L);
        dbManutenzione.setAnteriore(0);
        dbManutenzione.setPosteriore(0);
        dbManutenzione.setQuantita(1.0d);
        sqlManutenzione.registraManutenzione(dbManutenzione, true);
    }

    private void readExpenses(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("expense-record")) {
                    readSpesa(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }

    private void readEvents(XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, ns, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                if (name.equals("event-record")) {
                    readEvent(xmlPullParser, name);
                } else {
                    skip(xmlPullParser);
                }
            }
        }
    }
}
