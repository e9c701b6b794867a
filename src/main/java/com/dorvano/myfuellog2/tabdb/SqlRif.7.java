package com.dorvano.myfuellog2.tabdb;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.GruppoRifornimento;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SqlRif {


    /**
     * Builds consumption groups for one vehicle plus a final total row. Refuels dated after now
     * are ignored. The result is empty when none remain.
     */
    public ArrayList<GruppoRifornimento> getArrayGruppoRif(final int typeG, String mezzoId) {
        System.out.println("NNN old 1 " + System.currentTimeMillis());
        ArrayList<GruppoRifornimento> listGruppi = new ArrayList<GruppoRifornimento>();

        double totLitriRif = 0;
        double totKmRif = 0;
        Date minData = new Date();
        // Start at the extremes so the first group's start and end always replace them.
        minData.setTime(Long.MAX_VALUE);
        Date maxData = new Date();
        maxData.setTime(0);
        SimpleDateFormat spfmeseanno = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        Calendar calendarTemp = Calendar.getInstance(Locale.getDefault());
        long minDataRefuel = System.currentTimeMillis();
        long maxDataRefuel = 0;
        long dataMaxCheck = 0;
        long dataminCheck = 0;

        int iPrimoOdo = 0;
        int idOdoNonMostrato = 0;
        int lastOdo = 0;
        int lastOdoOld = 0;
        int lastOdoCurrent = 0;
        int refuelCounter = 0;
        int rifCounter1 = 0;
        double importoUltimoRifornimento = 0;

        GruppoRifornimento g1 = new GruppoRifornimento();
        double lastLiter = 0;

        ArrayList<DbRif> arrayTotale = getAllRif(mezzoId, false);
        int i = 0;
        boolean isFirst = true;
        int currentWeek = -1;
        int currentYear = -1;
        int currentMonth = -1;
        double currLiter = 0;

        int sizearrayTotale = arrayTotale.size();

        Calendar.getInstance(Locale.getDefault()).getTimeZone();

        // Single pass: each refuel either opens a new group, which closes the previous one, or
        // adds to the open group, so a group's refuels must be contiguous.
        for (DbRif currentRefuel : arrayTotale) {
            i++;
            // refuels dated in the future are skipped
            if (currentRefuel.getDataRif() > System.currentTimeMillis()) {
                continue;
            }

            // A value of 0 means no date has been seen yet.
            if (dataminCheck == 0) {
                dataminCheck = currentRefuel.getDataRif();
                dataMaxCheck = currentRefuel.getDataRif();
            } else {
                if (currentRefuel.getDataRif() < dataminCheck) {
                    dataminCheck = currentRefuel.getDataRif();
                }
                if (currentRefuel.getDataRif() > dataMaxCheck) {
                    dataMaxCheck = currentRefuel.getDataRif();
                }
            }
            // Odometer of the first refuel counted; with the newest first it is the highest
            // reading.
            if (iPrimoOdo == 0) {
                iPrimoOdo = currentRefuel.getOdo();
            }
            int odo = currentRefuel.getOdo();
            if (currentRefuel.getDataRif() < minDataRefuel) {
                minDataRefuel = currentRefuel.getDataRif();
            }
            if (currentRefuel.getDataRif() > maxDataRefuel) {
                maxDataRefuel = currentRefuel.getDataRif();
            }

            calendar.setTimeInMillis(currentRefuel.getDataRif());

            // Quantity of the last type 1 refuel seen, later left out of the total liters for
            // consumption.
            if (currentRefuel.getTipoRif() == 1) {
                lastLiter = currentRefuel.getQuantita();
            }

            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            // A week numbered above 50 that falls in January belongs to the previous year.
            // Lowering the year keeps the year test below from splitting that week into two
            // groups.
            if (week > 50 && month == 1 && typeG == 1) {
                year--;
            }
            // a new group starts when the week, month or year changes (or on the first refuel when grouping everything)
            if ((week != currentWeek && typeG == 1) || (month != currentMonth && typeG == 2) || (year != currentYear && typeG != 4)
                    || (typeG == 4 && isFirst)) {
                if (!isFirst) {

                    // Partial liters still pending when a group closes are added to the closing
                    // group so they are not carried into the next one.
                    if (currLiter > 0) {
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                        currLiter = 0;
                    }

                    // A group's distance is the odometer at its first refuel minus the odometer at
                    // the first refuel of the next group, e.g. 15000 - 14200 = 800 km. It is
                    // positive only when refuels arrive with the odometer decreasing.
                    g1.setTotChilometri(idOdoNonMostrato - currentRefuel.getOdo());
                    g1.setKmPerConsumo(idOdoNonMostrato - currentRefuel.getOdo());

                    g1.setNumeroRifornimenti(refuelCounter);
                    g1.setNumeroRifornimenti1(rifCounter1);

                    totKmRif += g1.getKmPerConsumo();
                    totLitriRif += g1.getLitriPerConsumo();

                    if (typeG == 1) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, currentYear);
                        cal.set(Calendar.MONTH, currentMonth - 1);
                        cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                        g1.setInizioData(cal.getTime());
                        // A weekly end is the start of the following week, while monthly and
                        // yearly ends are the last millisecond of the period.
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                        g1.setFineData(cal.getTime());
                    }
                    if (typeG == 2) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, currentYear);
                        cal.set(Calendar.MONTH, currentMonth - 1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                        g1.setInizioData(cal.getTime());

                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                        g1.setFineData(cal.getTime());
                    }
                    if (typeG == 3) {
                        calendarTemp.clear();
                        calendarTemp.set(Calendar.YEAR, currentYear);
                        g1.setInizioData(calendarTemp.getTime());
                        // The day is set to 31 while the month is still January. December also has
                        // 31 days, so the end lands on Dec 31 23:59:59.999.
                        calendarTemp.set(Calendar.DAY_OF_MONTH, calendarTemp.getActualMaximum(Calendar.DAY_OF_MONTH));
                        calendarTemp.set(Calendar.MONTH, calendarTemp.getActualMaximum(Calendar.MONTH));
                        calendarTemp.set(Calendar.HOUR_OF_DAY, calendarTemp.getActualMaximum(Calendar.HOUR_OF_DAY));
                        calendarTemp.set(Calendar.MINUTE, calendarTemp.getActualMaximum(Calendar.MINUTE));
                        calendarTemp.set(Calendar.SECOND, calendarTemp.getActualMaximum(Calendar.SECOND));
                        calendarTemp.set(Calendar.MILLISECOND, calendarTemp.getActualMaximum(Calendar.MILLISECOND));
                        g1.setFineData(calendarTemp.getTime());
                    }
                    if (g1.getInizioData().before(minData)) {
                        minData = g1.getInizioData();
                    }
                    if (g1.getFineData().after(maxData)) {
                        maxData = g1.getFineData();
                    }

                    listGruppi.add(g1);
                    refuelCounter = 0;
                    rifCounter1 = 0;
                }
                g1 = new GruppoRifornimento();
                g1.setFunzione(typeG);
                // Week 53 is relabelled as week 1 of the next year, only after the grouping
                // decision has been made.
                if (typeG == 1 && week > 52) {
                    year = year + 1;
                    week = 1;
                }
                g1.setNumeroSettimana(week);
                g1.setMese(month);
                g1.setAnno(year);
                Calendar.getInstance().setTimeInMillis(currentRefuel.getDataRif());

                int yearL = g1.getAnno();
                if (typeG == 1) {
                    // Week 1 that falls in December is titled with the following year.
                    if (week == 1 && month == 12)
                        yearL = yearL + 1;
                    else if (week > 50 && month == 1)
                        yearL = yearL - 1;
                }

                idOdoNonMostrato = currentRefuel.getOdo();
                if (typeG == 1) {
                    String titolo;
                    try {
                        // Title range runs from the first day of the week to six days later, both
                        // inclusive. Any failure gives the title "??".
                        Calendar calendartmp = Calendar.getInstance(Locale.getDefault());
                        calendartmp.set(Calendar.WEEK_OF_YEAR, week);
                        calendartmp.set(Calendar.YEAR, yearL);
                        calendartmp.set(Calendar.DAY_OF_WEEK, calendartmp.getFirstDayOfWeek());
                        Calendar calendarstart = Calendar.getInstance(Locale.getDefault());
                        calendarstart.setTime(calendartmp.getTime());
                        Calendar calendarend = Calendar.getInstance(Locale.getDefault());
                        calendarend.setTime(calendarstart.getTime());
                        calendarend.add(Calendar.DAY_OF_MONTH, 6);

                        titolo = DateUtils.formatDateRange(DBAdapter.getInstance().getContext(),
                                calendarstart.getTimeInMillis(),
                                calendarend.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        titolo = "??";
                    }
                    g1.setTitolo(String.format(Locale.getDefault(), "(%d) %s", g1.getNumeroSettimana(), titolo));
                } else if (typeG == 2) {
                    // clear() drops the current time so only day, month and year shape the title.
                    calendarTemp.clear();
                    calendarTemp.set(Calendar.DAY_OF_MONTH, 2);
                    calendarTemp.set(Calendar.MONTH, g1.getMese() - 1);
                    calendarTemp.set(Calendar.YEAR, g1.getAnno());
                    g1.setTitolo(spfmeseanno.format(calendarTemp.getTime()));
                } else if (typeG == 3) {
                    g1.setTitolo(String.format(Locale.getDefault(), "%d", g1.getAnno()));
                }

                // The last element of the list, counted even if it was skipped as a future refuel,
                // never adds liters for consumption; it only enters the plain totals below.
                if (i != sizearrayTotale) {
                    // Partial refuels hold their liters in currLiter until a full refuel, which
                    // adds them together to the group, e.g. partials of 10 and 15 followed by a
                    // full 30 add 55.
                    if (currentRefuel.getParziale() == 1) {
                        currLiter += currentRefuel.getQuantita();
                    } else {
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currentRefuel.getQuantita());
                        g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                        currLiter = 0;
                    }
                }
                currentYear = year;
                currentWeek = week;
                currentMonth = month;
            } else if (i != sizearrayTotale) {
                if (currentRefuel.getParziale() == 1) {
                    currLiter += currentRefuel.getQuantita();
                } else {
                    g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currentRefuel.getQuantita());
                    g1.setLitriPerConsumo(g1.getLitriPerConsumo() + currLiter);
                    currLiter = 0;
                }
            }
            // Plain totals include every counted refuel. Type 2 refuels are also tallied
            // separately with their own counter.
            g1.setTotLitri(g1.getTotLitri() + currentRefuel.getQuantita());
            g1.setTotImporto(g1.getTotImporto() + currentRefuel.getPrezzo());
            if (currentRefuel.getTipoRif() == 2) {
                g1.setTotLitri1(g1.getTotLitri1() + currentRefuel.getQuantita());
                g1.setTotImporto1(g1.getTotImporto1() + currentRefuel.getPrezzo());
                rifCounter1++;
            }
            importoUltimoRifornimento = currentRefuel.getPrezzo();
            refuelCounter++;
            lastOdo = currentRefuel.getOdo();
            lastOdoOld = lastOdoCurrent;
            lastOdoCurrent = odo;
            isFirst = false;
        }

        // Closes the group still open after the loop. Nothing is added when every refuel is in the
        // future or the list is empty.
        if (!isFirst && !g1.equals(null)) {

            // Only the final group gets this value: the price of the last refuel iterated.
            g1.setImportoPrimoRif(importoUltimoRifornimento);

            if (typeG == 1) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, currentYear);
                cal.set(Calendar.MONTH, currentMonth - 1);
                cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                g1.setInizioData(cal.getTime());
                cal.add(Calendar.DAY_OF_MONTH, 7);
                g1.setFineData(cal.getTime());
            }
            if (typeG == 2) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, currentYear);
                cal.set(Calendar.MONTH, currentMonth - 1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                g1.setInizioData(cal.getTime());

                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                g1.setFineData(cal.getTime());
            }
            if (typeG == 3) {
                calendarTemp.clear();
                calendarTemp.set(Calendar.YEAR, currentYear);
                g1.setInizioData(calendarTemp.getTime());
                calendarTemp.set(Calendar.DAY_OF_MONTH, calendarTemp.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendarTemp.set(Calendar.MONTH, calendarTemp.getActualMaximum(Calendar.MONTH));
                calendarTemp.set(Calendar.HOUR_OF_DAY, calendarTemp.getActualMaximum(Calendar.HOUR_OF_DAY));
                calendarTemp.set(Calendar.MINUTE, calendarTemp.getActualMaximum(Calendar.MINUTE));
                calendarTemp.set(Calendar.SECOND, calendarTemp.getActualMaximum(Calendar.SECOND));
                calendarTemp.set(Calendar.MILLISECOND, calendarTemp.getActualMaximum(Calendar.MILLISECOND));
                g1.setFineData(calendarTemp.getTime());
            }
            if (g1.getInizioData().before(minData)) {
                minData = g1.getInizioData();
            }
            if (g1.getFineData().after(maxData)) {
                maxData = g1.getFineData();
            }

            // The final group runs from its first odometer down to the odometer of the last refuel
            // seen.
            int min = idOdoNonMostrato - lastOdo;
            g1.setTotChilometri(min);
            g1.setKmPerConsumo(min);

            totKmRif += g1.getKmPerConsumo();
            totLitriRif += g1.getLitriPerConsumo();

            g1.setNumeroRifornimenti(refuelCounter);
            g1.setNumeroRifornimenti1(rifCounter1);
            listGruppi.add(g1);

            // Days between the earliest group start and the latest group end.
            DateTime dg1 = new DateTime(minData);
            DateTime dg2 = new DateTime(maxData);
            int longDays;
            try {
                longDays = Days.daysBetween(dg1.toLocalDate(), dg2.toLocalDate()).getDays();
            } catch (Exception e) {
                e.printStackTrace();
                longDays = 1;
            }

            // The day count cancels in txtTotKm / txtTotLitri, so their ratio is simply overall km
            // per liter, e.g. 6000 km / 500 l = 12.
            double txtTotLitri = totLitriRif / longDays;
            double txtTotKm = totKmRif / (double) longDays;

            GruppoRifornimento g2 = new GruppoRifornimento();
            Calendar.getInstance().setTimeInMillis(minDataRefuel);

            int totGiorni = 0;
            int z = 0;
            // each group's consumption is compared with the overall average, which counts as 100
            for (GruppoRifornimento iterator : listGruppi) {
                GruppoRifornimento c = iterator;

                DateTime d1 = new DateTime(c.getInizioData());
                DateTime d2 = new DateTime(c.getFineData());

                DateTime dginizio = new DateTime(dataminCheck);
                DateTime dgfine = new DateTime(dataMaxCheck);

                // The group range is clipped to now and to the span of the counted refuels before
                // it is turned into days.
                if (d2.isAfter(System.currentTimeMillis())) {
                    d2 = new DateTime(System.currentTimeMillis());
                }
                // A range ending after the last refuel is cut to 7 days (weeks), 10 days (months)
                // or 15 days past it, so the open current period is not spread over unused days.
                if (d2.isAfter(dgfine)) {
                    int set = 15;
                    if (typeG == 1)
                        set = 7;
                    else if (typeG == 2)
                        set = 10;
                    d2 = new DateTime(dgfine.plusDays(set));
                }
                if (d1.isBefore(dginizio)) {
                    d1 = new DateTime(dginizio);
                }
                // a valid group range replaces the range of all refuels
                if (!d2.isBefore(d1)) {
                    dginizio = d1;
                    dgfine = d2;
                }
                int a;
                try {
                    a = Days.daysBetween(dginizio.toLocalDate(), dgfine.toLocalDate()).getDays();
                } catch (Exception e) {
                    e.printStackTrace();
                    a = 1;
                }
                int shouldUse = a;

                // At least one day, so a group inside a single day still gives a finite per-day
                // rate.
                if (shouldUse < 1)
                    shouldUse = 1;
                totGiorni += shouldUse;
                double gg = c.getTotChilometri() / (double) shouldUse;
                double kml = c.getLitriPerConsumo() / (double) shouldUse;
                double litl = c.getKmPerConsumo() / (double) shouldUse;

                System.out.println("in data dataend " + shouldUse + " " + dgfine.toLocalDate() + " -> " + gg);

                // Group km per liter relative to the overall km per liter, scaled so the overall
                // figure is 100; days cancel. E.g. 600 km on 40 l is 15 km/l, and against 12 km/l
                // overall that gives 125.
                c.setMediaConsumo(litl / kml / (txtTotKm / txtTotLitri) * 100.0);
                c.setKmAlGiorno(gg);

                // Week, month and year values outside any real range mark this row as the total.
                // It is always added after all groups.
                g2.setAnno(9999);
                g2.setMese(99);
                g2.setNumeroSettimana(999);
                g2.setInizioData(minData);
                g2.setFineData(maxData);
                g2.setTitolo(DBAdapter.getInstance().getContext().getString(R.string.total));

                g2.setTotChilometri(g2.getTotChilometri() + c.getTotChilometri());

                g2.setNumeroRifornimenti(g2.getNumeroRifornimenti() + c.getNumeroRifornimenti());
                g2.setNumeroRifornimenti1(g2.getNumeroRifornimenti1() + c.getNumeroRifornimenti1());

                g2.setTotLitri(g2.getTotLitri() + c.getTotLitri());
                g2.setTotLitri1(g2.getTotLitri1() + c.getTotLitri1());
                g2.setTotImporto(g2.getTotImporto() + c.getTotImporto());
                g2.setTotImporto1(g2.getTotImporto1() + c.getTotImporto1());
                // On the last group the summed km and liters of the total row are replaced: km
                // become all km, and liters become all liters minus the last type 1 refuel seen.
                if (z == listGruppi.size() - 1) {
                    g2.setKmPerConsumo(g2.getTotChilometri());
                    g2.setLitriPerConsumo(g2.getTotLitri() - lastLiter);
                } else {
                    g2.setKmPerConsumo(g2.getKmPerConsumo() + c.getKmPerConsumo());
                    g2.setLitriPerConsumo(g2.getLitriPerConsumo() + c.getLitriPerConsumo());
                }

                g2.setImportoPrimoRif(g2.getImportoPrimoRif() + c.getImportoPrimoRif());

                z++;
            }

            DateTime dv1 = new DateTime(dataminCheck);
            DateTime dv2 = new DateTime(dataMaxCheck);

            int a;
            try {
                a = Days.daysBetween(dv1.toLocalDate(), dv2.toLocalDate()).getDays();
            } catch (Exception e) {
                e.printStackTrace();
                a = 1;
            }
            System.out.println("in data finale " + totGiorni + " " + a + " " + (iPrimoOdo - lastOdoOld));

            // Total km per day is the first odometer minus the last odometer, divided by the days
            // between the earliest and the latest refuel.
            g2.setKmAlGiorno((double) (iPrimoOdo - lastOdoCurrent) / a);
            // The total row is the reference that every group's mediaConsumo is measured against.
            g2.setMediaConsumo(100.0);

            listGruppi.add(g2);
        }

        System.out.println("NNN old 2 " + System.currentTimeMillis());
        return listGruppi;
    }

    /**
     * Reads a row by fixed column position 0 to 28, so the query's column order must match.
     */
    public DbRif riempiDb(Cursor rs) {
        DbRif c = new DbRif();
        c.setTabId(rs.getString(0));
        c.setMezzoId(rs.getString(1));
        c.setOdo(rs.getInt(2));
        c.setPrezzo(rs.getDouble(3));
        c.setQuantita(rs.getDouble(4));
        c.setParziale(rs.getInt(5));
        c.setSpedito(rs.getInt(6));
        c.setTipoRif(rs.getInt(7));
        c.setDataRif(rs.getLong(8));
        c.setLatitudine(rs.getDouble(9));
        c.setLongitudine(rs.getDouble(10));
        // Column 11 packs "icon,category,placeId,cardNo:id", e.g. "ic,3,abc,cardNo:42" gives icon
        // ic, category 3, place abc and card 42.
        String combinedString = rs.getString(11);
        c.setPlaceId("");
        c.setFuelCardId("");
        c.setCategoria(0);
        // split drops trailing empty strings, so this default yields only an empty icon and
        // category 0. The place and card keep the "" set above.
        if (combinedString == null) combinedString = ",0,,";
        String[] parts = combinedString.split(",");
        if (parts.length > 0) {
            c.setIcona(parts[0]);
        }
        if (parts.length > 1) {
            try {
                // A category that does not parse leaves the default of 0.
                c.setCategoria(Integer.parseInt(parts[1]));
            } catch (Exception e) {
            }
        }
        if (parts.length > 2) {
            c.setPlaceId(parts[2]);
            // The literal text "null" is stored as an empty place.
            if (c.getPlaceId() == null || c.getPlaceId().equals("null")) {
                c.setPlaceId("");
            }
        }
        if (parts.length > 3) {
            String fuelCard = parts[3];
            if (fuelCard.startsWith("cardNo:")) {
                fuelCard = fuelCard.substring("cardNo:".length());
            }
            c.setFuelCardId(fuelCard);
        }
        c.setIndirizzo(rs.getString(12));
        c.setNote(rs.getString(13));
        c.setMarca(rs.getString(14));
        c.setIndirizzoStation(rs.getString(15));
        c.setViaggio(rs.getString(16));
        c.setCreatedAt(rs.getLong(17));
        c.setModifiedAt(rs.getLong(18));
        c.setWeatherTemperature(rs.getDouble(19));
        c.setMeanTemperature(rs.getDouble(20));
        c.setWeatherConditions(rs.getString(21));
        c.setWeatherHumidity(rs.getDouble(22));
        c.setWeatherFeelsLike(rs.getDouble(23));
        c.setNumSteps(rs.getInt(24));
        c.setTimeDriving(rs.getInt(25));
        c.setTipoViaggio(rs.getInt(26));
        c.setTipoSpesa(rs.getInt(27));
        c.setVarie(rs.getString(28));
        // Brand and trip are never returned as null.
        if (c.getMarca() == null)
            c.setMarca("");
        if (c.getViaggio() == null)
            c.setViaggio("");
        return c;
    }

}
