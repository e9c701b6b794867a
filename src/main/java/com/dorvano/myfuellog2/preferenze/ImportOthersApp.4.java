package com.dorvano.myfuellog2.preferenze;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Imports vehicle events, trips and expenses from another app's XML export into this app's tables.
 * Each read method starts on an element's start tag and returns on its matching end tag.
 */
public class ImportOthersApp {


    /**
     * Null namespace means parser.require does not check the namespace.
     */
    private static final String ns = null;
    /**
     * Lookup tables from codes to icon and name. perNote and iServizi serve services and notes
     * (type 1), and leSpese serves expenses (type 2).
     */
    private List<PerServizio> iServizi, leSpese, perNote;
    /**
     * An empty id makes readEvent and readSpesa store nothing. readTrip still writes its records.
     */
    private String idMezzo = "";



    private void readEvent(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        List lsubType = new ArrayList<String[]>();
        String sType=null,sData=null,sCost=null,sLong=null,sLatit=null,sOdo=null;
        String sIcona = null, sCentroNome=null, sCentroIndir=null, sServices = "";
        String[] elemSubtype;
        // Every child element is consumed entirely by readString or skip. So the next END_TAG seen
        // here is this element's own closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("type")) {
                sType = readString(parser,name);
            } else if (name.equals("service-center-name") || name.equals("place-name")){
                sCentroNome = readString(parser,name);
            } else if (name.equals("service-center-address") || name.equals("place-full-address")) {
                sCentroIndir = readString(parser,name);
            } else if (name.equals("date")) {
                sData = readString(parser,name);
            } else if (name.equals("odometer-reading")) {
                sOdo = readString(parser,name);
            } else if (name.equals("total-cost")) {
                sCost = readString(parser,name);
            } else if (name.equals("longitude") || name.equals("place-longitude")) {
                sLong = readString(parser,name);
            } else if (name.equals("latitude") || name.equals("place-latitude")) {
                sLatit = readString(parser,name);
            } else if (name.equals("notes")) {
                String notes = readString(parser,name);
                if (!sServices.equals("")) {
                    // Several notes elements are joined with ",".
                    notes = sServices + "," + notes;
                }
                sServices = notes;
            } else if (name.equals("services")) {
                sIcona = readStringService(parser,name,1);
            } else if (name.equals("subtypes")) {
                // Expects the type element to come before subtypes inside the record, since sType
                // is only set when type is read.
                if (sType.equals("expense")) {
                    lsubType = readStringSubtype(parser, name, 2);
                    if (lsubType.size() > 0) {
                        elemSubtype = (String[]) lsubType.get(0);
                        sIcona = elemSubtype[0];
                    } else {
                        sIcona = "altro.png";
                        // An expense with no subtype children still gets one fallback entry, so
                        // the loop below writes one record with the full cost.
                        lsubType.add(new String[]{sIcona, ""});
                    }
                } else if (sType.equals("note")) {
                    lsubType = readStringSubtype(parser,name, 1);
                    sIcona = "note.png";
                } else if (sType.equals("accident")) {
                    lsubType = readStringSubtype(parser,name, 1);
                    String note = "accident";
                    if (!sServices.equals("")) {
                        // Accident records are marked by the "accident" prefix in the note text.
                        note = "accident - " + sServices;
                    }
                    sServices = note;
                    sIcona = "note.png";
                } else {
                    lsubType = readStringSubtype(parser, name, 1);
                    sIcona = "";
                }
            } else {
                skip(parser);
            }
        }
        Date oggi = new Date();
        try {
            // Dates are month/day/four-digit year, then " - " and 24-hour time. If parsing fails,
            // the current time is used.
            oggi = simpleDateFormat.parse(sData);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double prezzo, lati, longi;
        int kmMan;
        // With no vehicle id set, the event is parsed and then dropped, and nothing is stored.
        if (!idMezzo.equals("")) {
            try {
                prezzo = Double.parseDouble(sCost);
            } catch (NumberFormatException e) {
                prezzo = 0.0;
            }
            try {
                lati = Double.parseDouble(sLatit);
            } catch (NumberFormatException e) {
                lati = 0.0;
            }
            try {
                longi = Double.parseDouble(sLong);
            } catch (NumberFormatException e) {
                longi = 0.0;
            }
            try {
                // The odometer is rounded to the nearest whole unit, so 12345.6 becomes 12346.
                kmMan = (int) Math.round(Double.parseDouble(sOdo));
            } catch (NumberFormatException e) {
                kmMan = 0;
            }

            calendario.setTime(oggi);
            // Note and accident records go to the SqlRif table as a single entry instead of one
            // per subtype.
            if (sIcona.equals("note.png")) {
                //nota
                SqlRif sql = new SqlRif();
                DbRif dbRif = new DbRif();
                dbRif.init();
                dbRif.setMezzoId(idMezzo);
                dbRif.setTipoRif(502);
                dbRif.setOdo(kmMan);
                dbRif.setDataRif(calendario.getTimeInMillis());
                dbRif.setNote(sServices);
                dbRif.setPrezzo(prezzo);
                sql.registraRifornimento(dbRif);
            } else {
                int quanti = 0;
                // For anything other than a note, one maintenance record is written per subtype
                // entry, each with that entry's icon.
                for (String[] elemSub : (List<String[]>) lsubType) {
                    String sicona = elemSub[0];
                    if (sServices.equals("")) {
                        sServices = elemSub[1];
                    } else {
                        // Each subtype description is put in front of the running note with a
                        // newline, so a record's note starts with its own subtype.
                        sServices = elemSub[1] + "\n" + sServices;
                    }
                    SqlManutenzione sql = new SqlManutenzione();
                    DbManutenzione dbManutenzione = new DbManutenzione();
                    dbManutenzione.setDataManutenzione(calendario.getTimeInMillis());
                    dbManutenzione.setMezzoId(idMezzo);
                    dbManutenzione.setPrezzo(prezzo);
                    dbManutenzione.setOdo(kmMan);
                    dbManutenzione.setIcona(sicona);
                    dbManutenzione.setIndirizzo(sCentroIndir);
                    dbManutenzione.setOfficina(sCentroNome);
                    dbManutenzione.setLatitudine(lati);
                    dbManutenzione.setLongitudine(longi);
                    dbManutenzione.setNote(sServices);
                    dbManutenzione.setToDo(0);
                    dbManutenzione.setProssimoKM(0);
                    dbManutenzione.setProssimoData(0L);
                    dbManutenzione.setAnteriore(0);
                    dbManutenzione.setPosteriore(0);
                    dbManutenzione.setQuantita(1.0);
                    sql.registraManutenzione(dbManutenzione, true);
                    quanti++;
                    if (quanti > 0) {
                        // After the first record, the price moves into the note text and later
                        // records get 0. So the records together add up to total-cost exactly
                        // once. For example, 120 over three subtypes stores 120, 0 and 0, and the
                        // second and third notes end with the localized total and price words
                        // followed by 120.0.
                        sServices = MyApplication.getInstance().getAppContext().getString(R.string.total) + " " +
                                MyApplication.getInstance().getAppContext().getString(R.string.price) + " " + prezzo;
                        prezzo = 0.0;
                    }

                }
            }

        }
    }

    private void readTrips(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, eventType);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Only trip-record children are imported, and any other child element is skipped
            // whole.
            if (name.equals("trip-record")) {
                readTrip(parser,name);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Each trip becomes two SqlRif records, a start stop and an end stop.
     */
    private void readTrip(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");

        // All fields start as "" instead of null, so a missing tag makes parseDouble throw
        // NumberFormatException, and that value falls back to 0.
        String sOdoIni = "", sLatIni = "", sLongIni = "", sDataIni = "",sNIni = "", sNFin = "", sChiave = "", sViaIni = "",
            sCityIni = "", sCountryIni = "", sOdoFin = "", sLatFin = "", sLongFin = "", sDataFin = "",
            sViaFin = "", sCityFin = "", sCountryFin = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            //tag inizio
            if (name.equals("start-date")) {
                sDataIni = readString(parser,name);
            } else if(name.equals("start-odometer-reading")) {
                sOdoIni = readString(parser,name);
            } else if(name.equals("start-location-name")) {
                sNIni = readString(parser,name);
            } else if(name.equals("start-location-street")) {
                sViaIni = readString(parser,name);
            } else if(name.equals("start-location-state")) {
                sCityIni = readString(parser,name);
            } else if(name.equals("start-location-country")) {
                sCountryIni = readString(parser,name);
            } else if(name.equals("start-location-postal-code")) {
                sCountryIni = readString(parser,name);
            } else if(name.equals("start-location-latitude")) {
                sLatIni = readString(parser,name);
            } else if(name.equals("start-location-longitude")) {
                sLongIni = readString(parser,name);
            }
            //fine
            else if (name.equals("end-date")) {
                sDataFin = readString(parser,name);
            } else if(name.equals("end-odometer-reading")) {
                sOdoFin = readString(parser,name);
            } else if(name.equals("end-location-name")) {
                sNFin = readString(parser,name);
            } else if(name.equals("end-location-street")) {
                sViaFin = readString(parser,name);
            } else if(name.equals("end-location-state")) {
                sCityFin = readString(parser,name);
            } else if(name.equals("end-location-country")) {
                sCountryFin = readString(parser,name);
            } else if(name.equals("end-location-postal-code")) {
                sCountryFin = readString(parser,name);
            } else if(name.equals("end-location-latitude")) {
                sLatFin = readString(parser,name);
            } else if(name.equals("end-location-longitude")) {
                sLongFin = readString(parser,name);
            }

            //comune
            else if (name.equals("notes")) {
                sChiave = readString(parser,name);
            }  else {
                skip(parser);
            }
        }
        //inizio
        int kmman;
        double lati,longi;
        Date oggi = new Date();

        try {
            kmman = (int) Math.round(Double.parseDouble(sOdoIni));
        } catch (NumberFormatException e) {
            kmman = 0;
        }
        try {
            lati = Double.parseDouble(sLatIni);
        } catch (NumberFormatException e) {
            lati = 0.0;
        }
        try {
            longi = Double.parseDouble(sLongIni);
        } catch (NumberFormatException e) {
            longi = 0.0;
        }

        try {
            oggi = simpleDateFormat.parse(sDataIni);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendario.setTime(oggi);
        String sViaggio = sNIni +  " - " + sNFin;
        DbRif dbr = new DbRif();
        dbr.init();
        dbr.setDataRif(calendario.getTimeInMillis());
        dbr.setMezzoId(idMezzo);
        dbr.setNote(sChiave);
        dbr.setOdo(kmman);
        dbr.setTipoSpesa(0);
        dbr.setPrezzo(0.0);
        dbr.setTipoRif(101);
        dbr.setSpedito(1);

        // When street, state and country are all empty, the location name is used as the address.
        // Otherwise it is "street, state country".
        if (sViaIni.equals("") && sCityIni.equals("") && sCountryIni.equals("")) {
            dbr.setIndirizzo(sNIni);
        } else {
            dbr.setIndirizzo(sViaIni + ", " + sCityIni + " " + sCountryIni);
        }
        dbr.setLatitudine(lati);
        dbr.setLongitudine(longi);
        dbr.setPlaceId("");
        dbr.setMarca(sNIni);
        dbr.setViaggio(sViaggio);
        dbr.setTipoViaggio(0);
        System.out.println("Tappa " + dbr.getMarca() +  "'" + dbr.getIndirizzo() + "'" + dbr.getIndirizzoStation() );
        SqlRif sql = new SqlRif();
        // The start stop must be registered first, because its returned id is what links the end
        // stop to the same trip.
        String viaggioId = sql.registraRifornimento(dbr);

        //fine

        try {
            kmman = (int) Math.round(Double.parseDouble(sOdoFin));
        } catch (NumberFormatException e) {
            kmman = 0;
        }
        try {
            lati = Double.parseDouble(sLatFin);
        } catch (NumberFormatException e) {
            lati = 0.0;
        }
        try {
            longi = Double.parseDouble(sLongFin);
        } catch (NumberFormatException e) {
            longi = 0.0;
        }

        // Reset so that an end date that fails to parse falls back to the current time, not to the
        // start date.
        oggi = new Date();
        try {
            oggi = simpleDateFormat.parse(sDataFin);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendario.setTime(oggi);
        dbr = new DbRif();
        dbr.init();
        dbr.setDataRif(calendario.getTimeInMillis());
        dbr.setMezzoId(idMezzo);
        dbr.setNote("");
        dbr.setOdo(kmman);
        dbr.setTipoSpesa(0);
        dbr.setPrezzo(0.0);
        dbr.setTipoRif(103);
        dbr.setSpedito(4);
        if (sViaFin.equals("") && sCityFin.equals("") && sCountryFin.equals("")) {
            dbr.setIndirizzo(sNFin);
        } else {
            dbr.setIndirizzo(sViaFin + ", " + sCityFin + " " + sCountryFin);
        }
        dbr.setLatitudine(lati);
        dbr.setLongitudine(longi);
        dbr.setPlaceId("");
        dbr.setMarca(sNFin);
        // The end stop stores the start record's id here, while the start stop stores the readable
        // "start - end" names.
        dbr.setViaggio(viaggioId);
        dbr.setTipoRif(103);
        System.out.println("Tappa " + dbr.getMarca() +  "'" + dbr.getIndirizzo() + "'" + dbr.getIndirizzoStation() );
        sql.registraRifornimento(dbr);
    }

    /**
     * Each expense becomes exactly one maintenance record, with its icon looked up in the expense
     * table.
     */
    private void readSpesa(XmlPullParser parser, String eventType) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, ns, eventType);
        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
        String sData=null,sCost=null,sLong=null,sLatit=null,sOdo=null;
        String sIcona = null, sCentroNome=null, sCentroIndir=null, sServices = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("expense-center-name")) {
                sCentroNome = readString(parser,name);
            } else if (name.equals("expense-center-address")) {
                sCentroIndir = readString(parser,name);
            } else if (name.equals("date")) {
                sData = readString(parser,name);
            } else if (name.equals("odometer-reading")) {
                sOdo = readString(parser,name);
            } else if (name.equals("total-cost")) {
                sCost = readString(parser,name);
            } else if (name.equals("longitude") || name.equals("place-longitude")) {
                sLong = readString(parser,name);
            } else if (name.equals("latitude") || name.equals("place-latitude")) {
                sLatit = readString(parser,name);
            } else if (name.equals("notes")) {
                // A later notes element replaces an earlier one here instead of being joined.
                sServices = readString(parser,name);
            } else if (name.equals("expenses")) {
                sIcona = readStringService(parser,name,2);
            } else {
                skip(parser);
            }
        }
        Date oggi = new Date();
        try {
            oggi = simpleDateFormat.parse(sData);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        double prezzo, lati, longi;
        int kmMan;
        if (!idMezzo.equals("")) {
            try {
                prezzo = Double.parseDouble(sCost);
            } catch (NumberFormatException e) {
                prezzo = 0.0;
            }
            try {
                lati = Double.parseDouble(sLatit);
            } catch (NumberFormatException e) {
                lati = 0.0;
            }
            try {
                longi = Double.parseDouble(sLong);
            } catch (NumberFormatException e) {
                longi = 0.0;
            }
            try {
                kmMan = (int) Math.round(Double.parseDouble(sOdo));
            } catch (NumberFormatException e) {
                kmMan = 0;
            }

            SqlManutenzione sql = new SqlManutenzione();
            DbManutenzione dbManutenzione = new DbManutenzione();
            calendario.setTime(oggi);
            dbManutenzione.setDataManutenzione(calendario.getTimeInMillis());
            dbManutenzione.setMezzoId(idMezzo);
            dbManutenzione.setPrezzo(prezzo);
            dbManutenzione.setOdo(kmMan);
            dbManutenzione.setIcona(sIcona);
            dbManutenzione.setIndirizzo(sCentroIndir);
            dbManutenzione.setOfficina(sCentroNome);
            dbManutenzione.setLatitudine(lati);
            dbManutenzione.setLongitudine(longi);
            dbManutenzione.setNote(sServices);
            dbManutenzione.setToDo(0);
            dbManutenzione.setProssimoKM(0);
            dbManutenzione.setProssimoData(0L);
            dbManutenzione.setAnteriore(0);
            dbManutenzione.setPosteriore(0);
            dbManutenzione.setQuantita(1.0);
            sql.registraManutenzione(dbManutenzione,true);
        }
    }

    private String readStringReminder(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        String icon = "altro.png";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String attributiC=null,attributoN=null,attributoT=null;
            if (parser.getAttributeCount() > 2) {

                attributiC = parser.getAttributeValue(0);
                attributoN = parser.getAttributeValue(1);
                attributoT = parser.getAttributeValue(2);
                System.out.println("reminder id=" + attributiC + " tipo=" + attributoN + " sub=" + attributoT);
            }
            skip(parser);
        }
        // Matches only entries whose code is empty. The attributes read above are logged and not
        // used for the lookup.
        if (tipo == 1) {
            for (PerServizio elem : perNote) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }
            }
            for (PerServizio elem : iServizi) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }
            }
        } else if (tipo == 2) {
            for (PerServizio elem : leSpese) {
                if (elem.getCode().equals("")) {
                    icon = elem.getIcon();
                    break;
                }

            }

        }
        return icon;
    }

    private String readStringService(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        System.out.println("rea service");
        String icon = "altro.png";
        String desc = "";
        String attributiC="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Only the first child element's first attribute is used as the code; later children
            // are skipped.
            if (attributiC.equals("")) {
                attributiC = parser.getAttributeValue(0);
             }

            skip(parser);
        }
        // Type 1 searches perNote, then iServizi, and a match in iServizi overrides one in
        // perNote. Type 2 searches only leSpese. An unknown code keeps "altro.png".
        if (tipo == 1) {
            for (PerServizio elem : perNote) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
            for (PerServizio elem : iServizi) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
        } else if (tipo == 2) {
            for (PerServizio elem : leSpese) {
                if (elem.getCode().equals(attributiC)) {
                    icon = elem.getIcon();
                    desc = elem.getNome();
                    break;
                }
            }
        }
        System.out.println("Con " + icon + " desc=" + desc);
        return icon;
    }


    private List<String[]> readStringSubtype(XmlPullParser parser,String eventType,int tipo) throws IOException, XmlPullParserException {
        List<String[]> result = new ArrayList<String[]>();
        String icon = "";
        // desc is not reset per entry: an unmatched code keeps the previous description
        String desc = "";
        String notes = "";
        int quanti = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            quanti++;
            String attributiC=null;
            icon = "altro.png";
            // The first attribute of each child is taken as the code. Icon resets to "altro.png"
            // for every child, so an unmatched code gets the default icon.
            attributiC = parser.getAttributeValue(0);
            if (tipo == 1) {
                for (PerServizio elem : perNote) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
                for (PerServizio elem : iServizi) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
            } else if (tipo == 2) {
                for (PerServizio elem : leSpese) {
                    if (elem.getCode().equals(attributiC)) {
                        icon = elem.getIcon();
                        desc = elem.getNome();
                        break;
                    }
                }
            }
            // One {icon, description} pair per child element, in document order. An empty element
            // gives an empty list.
            result.add(new String[]{icon,desc});
            if (quanti == 1)
                notes = desc;
            else
                notes = notes + ",\n" + desc;
            skip(parser);
        }
        return result;
    }

    /**
     * Returns "" for an element with no text, leaving the parser on its end tag. Otherwise nextTag
     * moves past the text onto the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
