/*
 * Fills the rows of a trip list: one method binds a single trip or stage, and another binds a
 * summary row with totals or averages. Each row gets date range and duration, average and maximum
 * speed, distance, driving time and costs. The vehicle's distance unit steers every conversion: 1
 * gives miles/mph, 2 divides odometer values by 60, and any other value gives kilometres. The
 * vehicle is set in the constructor and can be swapped with `setDbMezzo` before binding.
 * `doubleFormatter` has its maximum fraction digits changed inside the bind methods, and the
 * setting stays on the field between calls.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.mikepenz.iconics.view.IconicsImageView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ViaggiHolder extends RecyclerView.ViewHolder {

    /**
     * Not final so a recycled holder can be pointed at another vehicle; both bind methods read its
     * distance unit and need it non-null.
     */
    private DbMezzo dbMezzo;

    private final Context context;

    private final TextView dataStart;
    private final TextView dataEnd;
    private final TextView tempoGuida;
    private final TextView odoStart;
    private final TextView odoEnd;
    private final TextView km;
    private final TextView nome;
    private final TextView totaleKm;
    private final TextView totaleRif;
    private final TextView totaleAltro;
    private final IconicsImageView ivRoad;
    private final IconicsImageView iconOdo;
    private final IconicsImageView iconCarSports;
    private final LinearLayout rigaRimborso;
    private final TextView scrittaTotali;

    private final IconicsImageView iconTempoViaggio;

    private NumberFormat integerFormatter = NumberFormat.getIntegerInstance();
    /**
     * The currency formatter is obtained once from the `TabAdapter` singleton when the holder is
     * built.
     */
    private NumberFormat currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
    private NumberFormat doubleFormatter = NumberFormat.getNumberInstance(Locale.getDefault());

    /**
     * A day-only pattern, used to tell whether a trip starts and ends on the same calendar day by
     * comparing the two strings.
     */
    private SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());;

    public ViaggiHolder(View view, DbMezzo m) {
        super(view);
        dbMezzo         = m;
        context        = DBAdapter.getInstance().getContext();

        dataStart       = view.findViewById(R.id.data_start);
        dataEnd         = view.findViewById(R.id.data_end);
        tempoGuida      = view.findViewById(R.id.tempo_viaggio);
        odoStart        = view.findViewById(R.id.odo_start);
        odoEnd          = view.findViewById(R.id.odo_end);
        km              = view.findViewById(R.id.km);
        nome            = view.findViewById(R.id.nome);
        totaleKm        = view.findViewById(R.id.totale_km);
        totaleRif       = view.findViewById(R.id.totale_rif);
        totaleAltro     = view.findViewById(R.id.totale_altro);
        ivRoad          = view.findViewById(R.id.road);
        iconOdo         = view.findViewById(R.id.icon_odo);
        iconCarSports   = view.findViewById(R.id.icon_velocita);
        rigaRimborso    = view.findViewById(R.id.riga_rimborso);
        scrittaTotali   = view.findViewById(R.id.scritta_totali);
        iconTempoViaggio= view.findViewById(R.id.icon_tempo_viaggio);


    }


    public void setDbMezzo(DbMezzo m) {
        this.dbMezzo = m;
    }

    /**
     * Binds a summary row, reusing the trip views with different meanings. The end-odometer field
     * holds a time in seconds, the start-odometer field holds a distance, and the fixed price per
     * km holds a speed.
     */
    public void bindViaggiTotaleLista (Viaggio m) {

        // Seconds are turned into milliseconds with a long multiplication so large totals do not
        // overflow int.
        long mill = m.getOdoEnd()*1000L;
        Period myPeriod;

        // Above one week (604,800,000 ms) the period is split into weeks, days and hours; for
        // example, 10 days prints as 1 week, 3 days. Shorter spans use days, hours and minutes.
        if (mill > 7*24*60*60*1000) {
            myPeriod = new Period (
                mill,
                PeriodType.forFields(
                    new DurationFieldType[]{
                        DurationFieldType.weeks(),
                        DurationFieldType.days(),
                        DurationFieldType.hours()}));
        } else {
            myPeriod = new Period (
                mill,
                PeriodType.forFields(
                    new DurationFieldType[]{
                        DurationFieldType.days(),
                        DurationFieldType.hours(),
                        DurationFieldType.minutes()}));
        }

        PeriodFormatter myFormatter = PeriodFormat.wordBased(Locale.getDefault());

        dataStart.setText (myFormatter.print(myPeriod));
        // Two fraction digits are the default for this row; unit 2 lowers it to one just below.
        doubleFormatter.setMaximumFractionDigits(2);

        if (dbMezzo.getUnitaDistanza() == 2) {
            doubleFormatter.setMaximumFractionDigits(1);
            // For unit 2 the value is divided by 60 with one decimal; for example, 150 becomes
            // 2.5.
            odoStart.setText(String.format("%s %s", doubleFormatter.format(((m.getOdoStart() + 0.0) / 60)), TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo)));
        } else {
            odoStart.setText(String.format("%s %s", integerFormatter.format(m.getOdoStart()), TabAdapter.getInstance().getStrChilometri(dbMezzo)));
            // A zero time total means no speed can be shown, so "..." replaces it.
            if (m.getOdoEnd() > 0) {
                double tempVel = m.getPrezzoKmFissato();
                if (dbMezzo.getUnitaDistanza() == 1) {
                    odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel), "mph"));
                } else {
                    odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel), "km/h"));
                }
            } else {
                odoEnd.setText("...");            }
        }

        // When prices are hidden, the per-distance cost and its road icon are removed from the
        // row.
        if (TabAdapter.hidePriceEurInTrips) {
            totaleKm.setVisibility(View.GONE);
            ivRoad.setVisibility(View.GONE);
        } else {

            totaleKm.setText(currencyFormatter.format(m.getSpesaKm()));
        }
        totaleAltro.setText (currencyFormatter.format(m.getSpesaAltro()));
        totaleRif.setText (currencyFormatter.format(m.getSpesaRif()));


        // The reimbursement row appears only for a positive amount; zero or negative hides the
        // whole row.
        if (m.getRimborsoKm() > 0d) {
            km.setText(currencyFormatter.format(m.getRimborsoKm()));
            rigaRimborso.setVisibility(View.VISIBLE);
        } else {
            rigaRimborso.setVisibility(View.GONE);
        }

        // Theme number 1 gets the black rounded background behind the totals label; every other
        // theme gets grey.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            scrittaTotali.setBackgroundResource(R.drawable.round_bg_black);
        } else {
            scrittaTotali.setBackgroundResource(R.drawable.round_bg_grey);
        }

        String mNomeTotale = m.getNome();
        // The row name must be exactly "TOTALI" to be labelled as a total; any other name is
        // labelled as an average.
        if (mNomeTotale.equals ("TOTALI")) {
            scrittaTotali.setText(context.getString(R.string.total));
        } else {
            scrittaTotali.setText(context.getString(R.string.media));
        }

    }


    /**
     * Binds one trip. A non-null end date takes the completed path, with date range, duration,
     * average speed and, for distance-tracked trips, driving time; a null end date shows the start
     * and an in-progress label. The speed or odometer area, distance and costs are then filled the
     * same way for both paths.
     */
    public void bindViaggiLista (final Viaggio m) {

        nome.setText (m.getNome());

        System.out.println ("TAPPA holder "+ m.getNome() + " dataEnd " + m.getDataEnd() + " aDistanza? " + m.getViaggioADistanza() + " maxVal " + m.getVelocitaMassima() + " rif " + m.getSpesaRif());

        // The calendar is set to the start date here, and the in-progress branch relies on it
        // still holding that instant.
        Calendar calendario = Calendar.getInstance(Locale.getDefault());
        calendario.setTime(m.getDataStart());
        long startTime = calendario.getTimeInMillis();
        Date dataDiFine = m.getDataEnd();

        if (dataDiFine != null) {
            // DATA

            calendario.setTime(m.getDataEnd());
            long endTime = calendario.getTimeInMillis();
            String inizio = sdfDay.format(startTime);
            String fine = sdfDay.format(endTime);
            int flag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            // When the start and end fall on different days, the time of day is left out of the
            // range; for the same day it is kept.
            if (!inizio.equals(fine)) { // giorni diversi -> senza orario
                flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            }
            dataStart.setText(DateUtils.formatDateRange(context, startTime, endTime, flag));

            // Durata
            calendario.setTime(m.getDataStart());
            startTime = calendario.getTimeInMillis();
            calendario.setTime(m.getDataEnd());
            endTime = calendario.getTimeInMillis();
            // The absolute difference in seconds picks the duration granularity; the order check
            // below keeps the period positive when the end precedes the start.
            long millis = Math.abs((endTime - startTime) / 1000);

            DateTime date1;
            DateTime date2;

            if (endTime < startTime) {
                date1 = new DateTime(endTime);
                date2 = new DateTime(startTime);
            } else {
                date1 = new DateTime(startTime);
                date2 = new DateTime(endTime);
            }

            PeriodFormatter formatter = PeriodFormat.getDefault().withLocale(Locale.getDefault());

            Period periodo;

            // Under a day shows days, hours and minutes; under a week shows days and hours; longer
            // shows years, weeks and days. For example, 90,000 s (25 h) takes the second branch
            // and prints one day and one hour.
            if (millis < 24*60*60) { // meno di un giorno -> non mostriamo secondi e millis
                periodo = new Period(date1, date2, PeriodType.dayTime().withSecondsRemoved().withMillisRemoved());
            } else if (millis < 7*24*60*60) { // meno di una settimana -> non mostriamo i minuti
                periodo = new Period(date1, date2, PeriodType.dayTime().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            } else { // solo anni, settimane e giorni
                periodo = new Period (date1, date2, PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
            }




            dataEnd.setText(formatter.print(periodo));

            // VELOCITA MEDIA
            if (m.getViaggioADistanza() == 1) { // A Distanza: mostro velocita' media calcolata

                // A driving time of 0 would divide by zero, so "..." is shown instead.
                if (m.getTempoGuida() == 0) {
                    odoEnd.setText("...");
                } else {
                    System.out.println("viaggio distanzaMetri = " + m.getTotaleDistanzaMetri() + " tempoGuida " + m.getTempoGuida()/1000.0);

                    // Metres divided by seconds gives metres per second; for example, 9,000 m in
                    // 600,000 ms is 15 m/s. Times 3.6 that shows 54 km/h, and times 2.2369 it
                    // shows about 33.55 mph.
                    double tempVel = (m.getTotaleDistanzaMetri() / (m.getTempoGuida()/1000.0));

                    if (dbMezzo.getUnitaDistanza() == 1) {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel*2.2369), "mph"));
                    } else {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format(tempVel*3600/1000), "km/h"));
                    }
                }

            } else { // X Distanza: mostro velocita' media calcolata
                // Odometer-based trips use the odometer difference over wall-clock time, and only
                // when both increase. For example, 100 to 160 over 3,600 s gives 60.
                if ((m.getOdoEnd() > m.getOdoStart()) && (endTime>startTime)) {
                    System.out.println("viaggio x distanzaMetri = " + m.getTotaleDistanzaMetri() + " tempoGuida " + m.getTempoGuida()/1000.0);

                    int tempoViaggio = (int)(Math.round((endTime - startTime+0.0) / 1000));

                    System.out.println ("Sarebbe "+ tempoViaggio);

                    double tempVel = ((m.getOdoEnd() - m.getOdoStart()) / (tempoViaggio/3600.0));

                    if (dbMezzo.getUnitaDistanza() == 1) {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel), "mph"));
                    } else {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel), "km/h"));
                    }
                } else {
                    odoEnd.setText("...");
                }
            }

            //TEMPO VIAGGIO - solo per i viaggi a distanza mostro il tempo totale di guida
            if (m.getViaggioADistanza() == 1 && m.getTempoGuida() > 0) {

                // The division is on a long, so the seconds are truncated before rounding; for
                // example, 59,999 ms gives 59 s and still takes the seconds branch.
                long secondi = Math.round(m.getTempoGuida()/1000);
                long millisecondi = m.getTempoGuida();
                Period periodoVisualizzato;

                // The same granularity steps as the duration above, plus a step under one minute
                // that keeps the seconds.
                if (secondi < 60) { // meno di un minuto -> mostriamo anche i secondi
                    periodoVisualizzato = new Period (0, millisecondi, PeriodType.dayTime().withMillisRemoved());
                } else if (secondi < 24*60*60) { // meno di un giorno -> non mostriamo secondi e millis
                    periodoVisualizzato = new Period (0, millisecondi, PeriodType.dayTime().withSecondsRemoved().withMillisRemoved());
                } else if (secondi < 7*24*60*60) { // meno di una settimana -> non mostriamo i minuti
                    periodoVisualizzato = new Period (0, millisecondi, PeriodType.dayTime().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
                } else { // solo anni, settimane e giorni
                    periodoVisualizzato = new Period (0, millisecondi, PeriodType.yearWeekDay().withHoursRemoved().withMinutesRemoved().withSecondsRemoved().withMillisRemoved());
                }

                // If the layout has no view with the `tempo_viaggio` id, `findViewById` returned
                // null, so every use of it is guarded.
                if (tempoGuida != null) {

                    Duration dur = new Duration(millisecondi);

                    Period mp = dur.toPeriod();
                    PeriodFormatter formatterX = new PeriodFormatterBuilder()
                        .appendDays()
                        .appendSuffix("d")
                        .appendHours()
                        .appendSuffix("h")
                        .appendMinutes()
                        .appendSuffix("m")
                        .appendSeconds()
                        .appendSuffix("s")
                        .toFormatter();

                    String elapsed = formatter.print(mp);

                    // The displayed driving time comes from `timeStringSmallScale`, which can add
                    // seconds for periods under an hour.
                    String guida = timeStringSmallScale(periodoVisualizzato);

                    tempoGuida.setText(guida);
                    iconTempoViaggio.setVisibility(View.VISIBLE);
                }
            } else {
                if (tempoGuida != null) {
                    tempoGuida.setText("");
                    iconTempoViaggio.setVisibility(View.GONE);
                }
            }
        } else { // viaggio ancora in corso -> niente tempo di guida, niente data di fine
            if (tempoGuida != null) {
                tempoGuida.setText("");
                iconTempoViaggio.setVisibility(View.GONE);
            }
            // `calendario` still holds the start instant here, so the trip's start date and time
            // are shown alone.
            dataStart.setText(DateUtils.formatDateTime(context, calendario.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            dataEnd.setText(context.getString(R.string.on_progress));
            // In-progress distance trips still get a running average from the driving time
            // recorded so far; odometer trips show "..." because they have no end reading yet.
            if (m.getViaggioADistanza() == 1) {
                if (m.getTempoGuida() == 0) {
                    odoEnd.setText("...");

                } else {
                    System.out.println("viaggio distanzaMetri = " + m.getTotaleDistanzaMetri() + " tempoGuida " + m.getTempoGuida()/1000.0);

                    double tempVel = (m.getTotaleDistanzaMetri() / (m.getTempoGuida()/1000.0));

                    if (dbMezzo.getUnitaDistanza() == 1) {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel*2.2369), "mph"));
                    } else {
                        odoEnd.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format (tempVel*3600/1000), "km/h"));
                    }
                }
            } else {
                odoEnd.setText("...");
            }
        }


        // BANDIERINE E ICONE
        if (m.getViaggioADistanza() > 0) {

            double velocitaMax;
            if (dbMezzo.getUnitaDistanza() == 1) {
                velocitaMax = m.getVelocitaMassima() * 2.2369;

                odoStart.setText (String.format(Locale.getDefault(), "%s %s", doubleFormatter.format(velocitaMax), "mph"));
            } else {
                velocitaMax = m.getVelocitaMassima() * 3.6;

                odoStart.setText(String.format(Locale.getDefault(), "%s %s", doubleFormatter.format(velocitaMax), "km/h"));
            }

            iconOdo.setVisibility(View.GONE);
            iconCarSports.setVisibility(View.VISIBLE);

        } else {
            iconOdo.setVisibility(View.VISIBLE);
            iconCarSports.setVisibility(View.GONE);

            // BANDIERINE ODOMETRO
            if (m.getOdoEnd() > 0) {
                if (dbMezzo.getUnitaDistanza() == 2) {
                    odoStart.setText(String.format(Locale.getDefault(), "%.1f - %.1f", ((m.getOdoStart() + 0.0) / 60), ((m.getOdoEnd() + 0.0) / 60)));
                } else {
                    odoStart.setText(String.format(Locale.getDefault(), "%d - %d", m.getOdoStart(), m.getOdoEnd()));
                }
            } else {
                if (dbMezzo.getUnitaDistanza() == 2) {
                    odoStart.setText(String.format(Locale.getDefault(), "%.1f", ((m.getOdoStart() + 0.0) / 60)));
                } else {
                    odoStart.setText(String.format(Locale.getDefault(), "%d", m.getOdoStart()));
                }
            }
        }

        // The distance travelled is computed from the odometer difference for unit 2 and for
        // non-distance trips, and from tracked metres for distance trips. The unit label is
        // printed before the number.
        if (dbMezzo.getUnitaDistanza() == 2) {
            doubleFormatter.setMaximumFractionDigits(1);
            km.setText(String.format("%s %s", TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo), doubleFormatter.format ( (m.getOdoEnd() - m.getOdoStart() + 0.0) / 60)));
        } else {
            if (m.getViaggioADistanza() == 1) {
                double distanza;
                String nomeUnita;
                if (dbMezzo.getUnitaDistanza() == 1) {
                    // Metres are converted to yards, and above 1,500 yards the value switches to
                    // miles. For example, 2,000 m is about 2,187 yd, so it shows about 1.24 mi.
                    distanza = (m.getTotaleDistanzaMetri() + 0.0) * 1.09361;
                    if (distanza > 1500) {
                        distanza = (m.getTotaleDistanzaMetri() / 1000.0) / 1.609344;
                        nomeUnita = " mi";
                    } else {
                        nomeUnita = " yd.";
                    }
                } else {
                    distanza = m.getTotaleDistanzaMetri();
                    // Metric distances switch to kilometres only above 2,600 m; for example, 2,500
                    // m prints as metres and 3,000 m as 3 km.
                    if (m.getTotaleDistanzaMetri() > 2600) {
                        distanza = m.getTotaleDistanzaMetri() / 1000.0;
                        nomeUnita = " km";
                    } else {
                        nomeUnita = " m.";
                    }
                }
                doubleFormatter.setMaximumFractionDigits(2);
                km.setText(String.format("%s %s", nomeUnita, doubleFormatter.format (distanza)));
            } else {
                km.setText(String.format("%s %s", TabAdapter.getInstance().getStrChilometri(dbMezzo), integerFormatter.format(m.getOdoEnd() - m.getOdoStart())));
            }
        }

        // The same cost block as in the summary binding, so trip rows and total rows show costs
        // alike.
        if (TabAdapter.hidePriceEurInTrips) {
            totaleKm.setVisibility(View.GONE);
            ivRoad.setVisibility(View.GONE);
        } else {

            totaleKm.setText(currencyFormatter.format(m.getSpesaKm()));
        }
        totaleAltro.setText (currencyFormatter.format(m.getSpesaAltro()));
        totaleRif.setText (currencyFormatter.format(m.getSpesaRif()));

    }


    /**
     * Builds a compact text with days, hours and minutes, each with a space and a one-letter
     * suffix, joined by commas. `printZeroNever` leaves out zero fields, so 65 minutes prints as
     * "1 h, 5 m".
     */
    private String timeStringSmallScale(Period period) {
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
            .printZeroNever()
            .appendDays()
            .appendSuffix(" ")
            .appendSuffix("d")
            .appendSeparator(", ")
            .appendHours()
            .appendSuffix(" ")
            .appendSuffix("h")
            .appendSeparator(", ")
            .appendMinutes()
            .appendSuffix(" ")
            .appendSuffix("m");

        // Seconds are added only for periods under one standard hour. `toStandardHours` throws for
        // periods holding years or months, such as the year-week-day ones; the catch then builds
        // the formatter without seconds.
        try {
            // sotto l'ora mostriamo anche i secondi
            if (period.toStandardHours().getHours() == 0) {
                builder
                    .appendSeparator(", ")
                    .appendSeconds()
                    .appendSuffix(" ")
                    .appendSuffix("s");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        PeriodFormatter formatter = builder.toFormatter();

        return formatter.print(period);

    }
}
