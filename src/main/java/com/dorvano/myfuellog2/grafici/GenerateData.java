/*
 * Turns the app's fuel records, odometer readings and monthly spending into MPAndroidChart line
 * and bar data, with one method per kind of chart, for a single vehicle or for all vehicles.
 * Per-vehicle colours live in two shared fields, a map keyed by vehicle tab id and a list in
 * vehicle order, both filled by scegliColoriMezzi. The all-vehicles methods fill them only when
 * the field they read is still null, so later calls keep the first assignment.
 * generateDataLineConsumo computes one or two series and hands styling to calcolaSet, while
 * generateDataBarMensiliCars runs generateDataBarMensili once per vehicle and merges the bars into
 * one stacked set. Several methods switch colours when MyApplication reports theme number 1, the
 * dark theme.
 */
package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Chilometraggio;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.oggetti.SpesaMese;
import com.dorvano.myfuellog2.oggetti.SpeseMensili;
import com.dorvano.myfuellog2.oggetti.StazioniPerPrezzi;
import com.dorvano.myfuellog2.oggetti.ValoreElineData;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.Constants;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class GenerateData {

    private HashMap<String,Integer> coloriVetture; // Mantiene l'associazione fra ID del veicolo e colore unico
    private ArrayList<Integer> coloriScelti;  // Mantiene i colori associati ai veicoli nell'ordine

    public HashMap<String, Integer> getColoriVetture() {
        return coloriVetture;
    }

    /**
     * Replaces the map alone and leaves coloriScelti untouched, so the id-to-colour map and the
     * ordered list agree only when both come from scegliColoriMezzi or are set together.
     */
    public void setColoriVetture(HashMap<String, Integer> coloriVetture) {
        this.coloriVetture = coloriVetture;
    }

    public ArrayList<Integer> getColoriScelti() {
        return coloriScelti;
    }

    /**
     * A non-null list set here stops generateDataBarMensiliCars from choosing colours itself. Its
     * order must match the vehicle list passed there, because stack segments are coloured by
     * position.
     */
    public void setColoriScelti(ArrayList<Integer> coloriScelti) {
        this.coloriScelti = coloriScelti;
    }

    /**
     * Gives the i-th vehicle of mezzi the i-th colour of one long palette, stored both by tab id
     * and in list order. The palette is rebuilt the same way on every call, so the same vehicle
     * order yields the same colours. The palette's length is fixed by the constant and library
     * arrays, and more vehicles than palette entries make colori.get(i) throw
     * IndexOutOfBoundsException.
     */
    public void scegliColoriMezzi(Context context, ArrayList<DbMezzo> mezzi) {
        ArrayList<Integer> colori = new ArrayList<>();
        this.coloriScelti = new ArrayList<>(mezzi.size());
        int i = 0;
        // The base medium palette is appended twelve times. The first vehicles therefore cycle
        // through those colours, and the theme colours and library palettes below are reached only
        // with a long vehicle list.
        for(int j = 0; j < 12; j++) {
            for (int c : Constants.MIEI_COLORI_MEDI) colori.add(c);
        }
        // ContextCompat resolves each resource id to an ARGB int through the given context, so the
        // stored colours can be used later without a context.
        colori.add(ContextCompat.getColor(context, R.color.teal_700));
        colori.add(ContextCompat.getColor(context, R.color.orange_700));
        colori.add(ContextCompat.getColor(context, R.color.red_700));
        colori.add(ContextCompat.getColor(context, R.color.light_blue_700));
        colori.add(ContextCompat.getColor(context, R.color.purple_700));
        colori.add(ContextCompat.getColor(context, R.color.green_700));
        colori.add(ContextCompat.getColor(context, R.color.yellow_700));
        colori.add(ContextCompat.getColor(context, R.color.blue_700));
        colori.add(ContextCompat.getColor(context, R.color.brown_700));
        colori.add(ContextCompat.getColor(context, R.color.grey_700));
        for (int c : ColorTemplate.COLORFUL_COLORS) colori.add(c);
        for (int c : ColorTemplate.VORDIPLOM_COLORS) colori.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS) colori.add(c);
        for (int c : ColorTemplate.MATERIAL_COLORS) colori.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS) colori.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS) colori.add(c);

        // Both fields are replaced, which discards any earlier assignment. With duplicate tab ids
        // the map keeps the later colour, while the ordered list still holds one entry per
        // vehicle.
        this.coloriVetture = new HashMap<>(mezzi.size());
        for(DbMezzo mezzo : mezzi) {
            this.coloriVetture.put(mezzo.getTabId(), colori.get(i));
            this.coloriScelti.add(colori.get(i));
            i++;
        }
    }

    /**
     * Genera i dati di una linea
     * 0= nessuno, 1 = prezzo, 2 = consumo, 3 = spesa, 6 = distanza al giorno
     * Se c'e' un secondo tipo, i suoi valori vengono riscalati sul primo e affiancati come secondo tracciato
     */
    public ValoreElineData generateDataLineConsumo( Context context,
                                             int tipo, DbMezzo mezzo, boolean conValori, int anno,
                                             ArrayList<DbConsumo> dati, int secondoTipo) {

        // Works in two passes over dati. The first pass only finds the largest value of each
        // series. The ratio rapportoScala of those two maxima is then applied to every
        // second-series value in the second pass, so the second line peaks at the first line's
        // height. Example: prices up to 2.0 and consumptions up to 20 give a ratio of 0.1, and a
        // consumption of 15 is plotted at 1.5.
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<Entry> yValsPlus = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        ValoreElineData valEli = new ValoreElineData();
        double rapportoScala = 0;
        boolean fatto1 = true; // true quando il valore del primo tracciato e' pronto
        boolean calcolaScala = true; // Il primo passaggio serve solo a calcolare il rapporto di scala
        boolean ripeti;
        boolean addDato; // true quando il valore del secondo tracciato e' pronto
        // One Calendar is reused for every date-to-millis conversion and year lookup below.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The loop always runs exactly twice: the first pass sets ripeti true and the second sets
        // it false. Every accumulator is declared inside the loop, so the second pass starts from
        // the same empty state as the first.
        do {
            java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
            float vero;
            // When price is paired with consumption, each record's price is carried to the next
            // record, and a partial refuel's price is averaged into the following one, instead of
            // each record plotting its own price.
            boolean puntiMisti = ((tipo == 2) && (secondoTipo == 1)) || ((tipo == 1) && (secondoTipo == 2));
            double minimo1 = Double.MAX_VALUE;
            double massimo1 = Double.MIN_VALUE;
            double massimo2 = Double.MIN_VALUE;
            float consumoPrec = 0;
            float prezzoPrec = 0;
            int precParziale = 0; // 0 se il precedente non e' parziale, altrimenti 1
            float consumoAvg = 0;
            float altraSpesa = 0;
            float prezzoAvg = 0;
            float spesa = 0;
            double svuota = 0;
            int index = 0;
            double minimo2 = Double.MAX_VALUE;
            // Each record either emits one point or is dropped with continue. A continue ends only
            // the current record: state already changed in prezzoPrec, consumoPrec, svuota and the
            // averages carries on to the next one.
            for (DbConsumo consumo : dati) {
                // addDato is reset for each record, so the second value must be computed in the
                // same iteration as the first for the record to be plotted.
                addDato = false;
                if ((tipo == 1) || (secondoTipo == 1)) {
                    // Odometer-only records (tipo rif 2) carry no price and are dropped from price
                    // charts, even when price is only the second series.
                    if (consumo.getTipoRif() == 2) {
                        continue; // Salta l'odometro
                    } else {
                        if (tipo == 1) {
                            if (!puntiMisti) {
                                // Plain price per unit, importo divided by quantita: 60.00 for 40
                                // litres gives 1.50.
                                spesa = (float) (consumo.getImporto() / consumo.getQuantita());
                                fatto1 = true;
                            } else {
                                // In mixed mode the first record only primes prezzoPrec and is not
                                // plotted. After that a point is ready unless the previous record
                                // was partial.
                                if (prezzoPrec != 0) {
                                    if (precParziale == 0) {
                                        fatto1 = true;
                                    } else {
                                        fatto1 = false;
                                    }
                                } else {
                                    prezzoPrec = spesa;
                                    fatto1 = false;
                                }
                                // Trace: a full refuel at 1.80, then a partial at 1.90, then a
                                // full refuel at 2.00. The partial stores 1.90 in prezzoAvg, and
                                // the next full refuel averages to (2.00 + 1.90) / 2 = 1.95. The
                                // following record plots that blended value, because spesa always
                                // takes the previous record's prezzoPrec.
                                vero = (float) (consumo.getImporto() / consumo.getQuantita());
                                if (prezzoAvg > 0) {
                                    vero = (vero + prezzoAvg) / 2;
                                    prezzoAvg = 0;
                                }
                                System.out.println("oldprezzo1 = " + vero + " " + fatto1 + " " + prezzoAvg + " = " + prezzoPrec);
                                // Both branches move this record's price into prezzoPrec for the
                                // next record. Only a partial refuel also keeps the price in
                                // prezzoAvg for averaging and sets precParziale, which stops the
                                // next record from being plotted.
                                if (consumo.getParziale() != 1) {
                                    precParziale = 0;
                                    spesa = prezzoPrec;
                                    prezzoPrec = vero;
                                } else {
                                    precParziale = 1;
                                    spesa = prezzoPrec;
                                    prezzoPrec = vero;
                                    prezzoAvg = prezzoPrec;
                                }
                            }
                        } else {
                            // Price as the second series. Outside mixed mode it is ready on every
                            // priced record and clears fatto1; the first series' own branch
                            // further down sets fatto1 again.
                            if (!puntiMisti) {
                                altraSpesa = (float) (consumo.getImporto() / consumo.getQuantita());
                                fatto1 = false;
                                addDato = true;
                            } else {
                                // The same one-record shift and partial averaging as in the price
                                // branch above, applied to the price when consumption is the first
                                // series. Here fatto1 is cleared on every record, and only the
                                // consumption branch sets it again.
                                if (consumoPrec != 0) {
                                    if (precParziale == 0) {
                                        addDato = true;
                                    } else {
                                        addDato = false;
                                    }
                                } else {
                                    consumoPrec = altraSpesa;
                                    addDato = false;
                                }
                                vero = (float) (consumo.getImporto() / consumo.getQuantita());
                                if (consumoAvg > 0) {
                                    vero = (vero + consumoAvg) / 2;
                                    consumoAvg = 0;
                                }
                                System.out.println("oldprezzo2 = " + vero + " " + addDato + " " + consumoAvg + " = " + consumoPrec);
                                if (consumo.getParziale() != 1) {
                                    precParziale = 0;
                                    altraSpesa = consumoPrec;
                                    consumoPrec = vero;
                                    fatto1 = false;
                                } else {
                                    precParziale = 1;
                                    altraSpesa = consumoPrec;
                                    consumoPrec = vero;
                                    consumoAvg = consumoPrec;
                                    fatto1 = false;
                                }
                            }
                        }
                    }
                } else {
                    // With no price series involved, fatto1 starts false for this record, so the
                    // branch of the first series must set it.
                    fatto1 = false;
                }
                // Consumption needs a full refuel that is not the first one, with a positive
                // distance and a tank value. Any record failing these tests is dropped from the
                // whole chart, even when consumption is only the second series.
                if ((tipo == 2) || (secondoTipo == 2)) {
                    if ((consumo.getDistanza() <= 0) || !(consumo.getSerbatoio() > 0)
                            || ((consumo.getQuantita() > 0) && ((consumo.getParziale() == 1) || (consumo.getTipoRif() == 2)))
                            || consumo.isPrimoRifornimento()) {
                        // Non calcola
                        fatto1 = true;
                        continue;
                    }
                    // Only getRisultato of the returned object is read here. calcolaSet calls the
                    // same method with zero inputs and the same final argument 1 to build the
                    // series label.
                    PerCalcoloConsumo calcola = TabAdapter.getInstance().calcolaConsumo(mezzo,
                            consumo.getSerbatoio(), consumo.getDistanza(), consumo.getImporto(), 1);
                    if (tipo == 2) {
                        spesa = (float) calcola.getRisultato();
                        fatto1 = true;
                    } else {
                        altraSpesa = (float) calcola.getRisultato();
                        addDato = true;
                    }
                }
                // Cost per distance. Partial refuels are summed into svuota and added to the next
                // full refuel's amount. Example: a partial of 20, then a full refuel whose
                // getImportoPerCalcolo is 40 over a distance of 600, gives (40 + 20) / 600 = 0.1.
                if ((tipo == 3) || (secondoTipo == 3)) {
                    double importoRif = consumo.getQuantita() * 0;
                    if (importoRif == 0)
                        importoRif = consumo.getImporto();
                    // Records without an effective distance, and record types above 1, are dropped
                    // and leave svuota unchanged.
                    if ((consumo.getDistanzaEffettiva() == 0) || (consumo.getTipoRif() > 1)) {
                        fatto1 = true;
                        continue;
                    }
                    if (consumo.getParziale() == 1) {
                        svuota = svuota + importoRif;
                        fatto1 = true;
                        continue;
                    }
                    // A record without a tank value is dropped but does not clear svuota, so the
                    // accumulated partial amounts roll on to the next usable refuel.
                    if (!(consumo.getSerbatoio() > 0)) {
                        fatto1 = true;
                        continue;
                    }
                    if (tipo == 3) {
                        // For distance unit 2 the distance is divided by 60 before the cost is
                        // divided by it. generateDataLineOdo applies the same conversion when its
                        // label switches to hours.
                        if (mezzo.getUnitaDistanza() == 2 ) {
                            spesa = (float) ((consumo.getImportoPerCalcolo()+svuota)/(consumo.getDistanza()/60.0));
                            fatto1 = true;
                        } else {
                            spesa = (float) ((consumo.getImportoPerCalcolo() + svuota) / (consumo.getDistanza()));
                            fatto1 = true;
                        }
                    } else {
                        altraSpesa = (float) ((consumo.getImportoPerCalcolo() + svuota) / (mezzo.getUnitaDistanza() == 2 ? consumo.getDistanza() / 60.0 : consumo.getDistanza()));
                        addDato = true;
                    }
                    // svuota is reset only after a value has been computed, so each partial amount
                    // goes into at most one computed value.
                    svuota = 0;
                }
                // Distance per day since the previous refuel. Records without a previous date are
                // dropped, and so are records with zero elapsed time, which avoids a division by
                // zero.
                if ((tipo == 6) || (secondoTipo == 6)) {
                    if (consumo.getDataPrec() == null) {
                        fatto1 = true;
                        continue;
                    }
                    calendar.setTime(consumo.getDataPrec());
                    long dataPrec = calendar.getTimeInMillis();
                    calendar.setTime(consumo.getDataRif());
                    long dataRif = calendar.getTimeInMillis();
                    // Elapsed time in fractional days, using 86400000 ms per day: 36 hours give
                    // 1.5, so an effective distance of 300 yields 200 per day.
                    double divisore = (dataRif - dataPrec) / 86400000f;
                    if (divisore == 0) {
                        fatto1 = true;
                        continue;
                    }
                    System.out.println("Calcolato per "+dataRif+" prec "+dataPrec+ " divisore = " +divisore);
                    if (tipo == 6) {
                        spesa = (float) (consumo.getDistanzaEffettiva() / divisore);
                        fatto1 = true;
                    } else {
                        altraSpesa = (float) (consumo.getDistanzaEffettiva() / divisore);
                        System.out.println("Calcolato = " +altraSpesa+" che era "+consumo.getDistanza()+ " divisore "+divisore);
                        addDato = true;
                    }
                }

                // The year filter comes after the calculations. Records of other years therefore
                // still update the carried state (previous price, partial amounts, averages), so a
                // December partial refuel can feed the first January point.
                if (anno != 0) {
                    calendar.setTime(consumo.getDataRif());
                    if (calendar.get(Calendar.YEAR) != anno) {
                        // Non lo tiene perche' di un altro anno e richiesto solo quell'anno
                        fatto1 = true;
                        continue;
                    }
                }

                // Without a second type, every surviving record emits a point; with one, both
                // fatto1 and addDato must be true. The x position is the running count of emitted
                // points, not a date.
                if ((secondoTipo == 0) || (fatto1 && addDato)) { // Dato spesa completo
                    yVals.add(new Entry(spesa, index));
                    if (secondoTipo != 0) {
                        if (!calcolaScala)
                            altraSpesa *= (float) rapportoScala;
                        yValsPlus.add(new Entry(altraSpesa, index));
                    }
                    // One short-date label is added per emitted point, at the same index as the
                    // entries, because LineData pairs labels and entries by x index.
                    xVals.add(dateFormat.format(consumo.getDataRif()));
                    if (spesa < minimo1)
                        minimo1 = spesa;
                    if (spesa > massimo1)
                        massimo1 = spesa;
                    if (secondoTipo != 0) {
                        if (altraSpesa < minimo2)
                            minimo2 = altraSpesa;
                        if (altraSpesa > massimo2)
                            massimo2 = altraSpesa;
                    }
                    index++;
                    fatto1 = true;
                    continue;
                }
                fatto1 = true;
            }
            // The maxima come from the first pass's raw values. The lists are cleared so that only
            // the rescaled second pass reaches the chart.
            if (calcolaScala) {
                // Dopo il primo passaggio riparte da capo con il rapporto di scala calcolato
                rapportoScala = (float) massimo1 / (float) massimo2;
                System.out.println("Calcola = " + rapportoScala);
                yVals.clear();
                yValsPlus.clear();
                xVals.clear();
                ripeti = true;
                calcolaScala = false;
            } else {
                ripeti = false;
            }
            fatto1 = true;
        } while (ripeti);
        // With no plottable record, the returned object holds an empty LineData and a value of 0
        // instead of the scaling ratio.
        if (yVals.size() < 1) {
            valEli.setValore(0);
            valEli.setLineData(new LineData());
            return valEli;
        }
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // When there is a second series, each call gets the other type as altroTipo, so both lines
        // take the thinner secondary styling in calcolaSet. A lone series gets altroTipo 0 and the
        // filled primary style.
        dataSets.add(calcolaSet(context, tipo, yVals, xVals, mezzo, conValori, secondoTipo));
        if (secondoTipo != 0) {
            dataSets.add(calcolaSet(context, secondoTipo, yValsPlus, xVals, mezzo, conValori, tipo));
        }
        // setValore receives the ratio used to scale the second series. Dividing a second-series y
        // value by it gives back the raw value.
        valEli.setLineData(new LineData(xVals, dataSets));
        valEli.setValore(rapportoScala);
        return valEli;
    }

    /**
     * Styles one line according to tipo. Labels are chained: each starts from the previous one and
     * only the block matching tipo replaces it, so tipi other than 1, 2, 3 and 6 get an empty
     * label. altroTipo 0 means a lone series, drawn with a gradient of colours and a full fill;
     * otherwise the line gets one mid colour and a light fill, which is left out in the dark
     * theme.
     */
    private LineDataSet calcolaSet(Context context, int tipo, ArrayList<Entry> yVals, ArrayList<String> xVals, DbMezzo mezzo, boolean conValori, int altroTipo) {
        String etiqPrezzo = "";
        if(tipo == 1) {
            String simbolo = TabAdapter.getInstance().getSimboloCurrency();
            String litro = TabAdapter.getInstance().getStrLitri1(mezzo);
            etiqPrezzo = String.format("%s/%s", simbolo, litro);
        }

        String etiqConsumo = etiqPrezzo;
        if(tipo == 2) {
            // The consumption label comes from the same calculator as the values, called with zero
            // inputs only to read getSoloDescrizione.
            etiqConsumo = TabAdapter.getInstance().calcolaConsumo(mezzo, 0,0, 0, 1).getSoloDescrizione();
        }

        String etiqSpesa = etiqConsumo;
        if(tipo == 3) {
            String simbolo = TabAdapter.getInstance().getSimboloCurrency();
            String distanza = TabAdapter.getInstance().getStrChilometri(mezzo);
            etiqSpesa = String.format("%s/%s", simbolo, distanza);
        }

        String etiqAutonomia = etiqSpesa;
        if(tipo == 6) {
            String distanza = TabAdapter.getInstance().getStrChilometri(mezzo);
            etiqAutonomia = String.format("%s %s", distanza, context.getString(R.string.algg));
        }

        LineDataSet linea1 = new LineDataSet(yVals, etiqAutonomia);
        // Lines get thinner with many points: over 50 entries 1 dp; otherwise 2.5 for a lone
        // series and 2 for one line of a pair.
        if (yVals.size() > 50) {
            linea1.setLineWidth(1f);
        } else {
            if (altroTipo == 0) {
                linea1.setLineWidth(2.5f);
            } else {
                linea1.setLineWidth(2f);
            }
        }
        linea1.setHighLightColor(Color.rgb(244, 117, 117));
        if (tipo == 1) { // prezzo
            if (altroTipo == 0) {
                // This setColors overload takes colour resource ids and resolves them with the
                // application context. With several colours, the chart cycles through them along
                // the line.
                linea1.setColors(new int[]{R.color.yellow_800, R.color.yellow_900}, MyApplication.getInstance().getAppContext());
                linea1.setDrawFilled(true);
                if (Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_orange);
                    linea1.setFillDrawable(drawable);
                } else {
                    linea1.setFillColor(ContextCompat.getColor(context, R.color.orange_200));
                }
            } else {
                linea1.setColor(ContextCompat.getColor(context, R.color.orange_500));
                // In the dark theme (number 1) a secondary line gets no fill at all, leaving only
                // its stroke.
                if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                    linea1.setDrawFilled(true);
                    if (Utils.getSDKInt() >= 18) {
                        // fill drawable only supported on api level 18 and above
                        Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_orange_lite);
                        linea1.setFillDrawable(drawable);
                    } else {
                        linea1.setFillColor(ContextCompat.getColor(context, R.color.orange_50));
                    }
                }
            }
        }
        if (tipo == 2) { // Consumo
            if (altroTipo == 0) {
                linea1.setColors(new int[]{R.color.green_600, R.color.green_700, R.color.green_800, R.color.green_900}, MyApplication.getInstance().getAppContext());
                linea1.setDrawFilled(true);
                if (Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_green);
                    linea1.setFillDrawable(drawable);
                } else {
                    linea1.setFillColor(ContextCompat.getColor(context, R.color.green_200));
                }
            } else {
                linea1.setColor(ContextCompat.getColor(context, R.color.green_500));
                if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                    linea1.setDrawFilled(true);
                    if (Utils.getSDKInt() >= 18) {
                        // fill drawable only supported on api level 18 and above
                        Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_green_lite);
                        linea1.setFillDrawable(drawable);
                    } else {
                        linea1.setFillColor(ContextCompat.getColor(context, R.color.green_50));
                    }
                }
            }
        }
        if (tipo == 3) { // Costo chilometrico
            if (altroTipo == 0) {
                linea1.setColors(new int[] { R.color.blue_600, R.color.blue_700, R.color.blue_800, R.color.blue_900 }, MyApplication.getInstance().getAppContext());
                linea1.setDrawFilled(true);
                if (Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_blue);
                    linea1.setFillDrawable(drawable);
                } else {
                    linea1.setFillColor(ContextCompat.getColor(context, R.color.blue_200));
                }
            } else {
                linea1.setColor(ContextCompat.getColor(context, R.color.purple_500));
                if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                    linea1.setDrawFilled(true);
                    if (Utils.getSDKInt() >= 18) {
                        // fill drawable only supported on api level 18 and above
                        Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_blue_lite);
                        linea1.setFillDrawable(drawable);
                    } else {
                        linea1.setFillColor(ContextCompat.getColor(context, R.color.blue_50));
                    }
                }
            }
        }
        if (tipo == 6) { // Distanza al giorno
            if (altroTipo == 0) {
                linea1.setColors(new int[] { R.color.brown_600, R.color.brown_700, R.color.brown_800, R.color.brown_900 }, MyApplication.getInstance().getAppContext());
                linea1.setDrawFilled(true);
                if (Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_brown);
                    linea1.setFillDrawable(drawable);
                } else {
                    linea1.setFillColor(ContextCompat.getColor(context, R.color.brown_200));
                }
            } else {
                linea1.setColor(ContextCompat.getColor(context, R.color.brown_500));
                if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                    linea1.setDrawFilled(true);
                    if (Utils.getSDKInt() >= 18) {
                        // fill drawable only supported on api level 18 and above
                        Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance().getAppContext(), R.drawable.fade_brown);
                        linea1.setFillDrawable(drawable);
                    } else {
                        linea1.setFillColor(ContextCompat.getColor(context, R.color.blue_50));
                    }
                }
            }
        }
        // Circles and value labels appear only when conValori is set and there are at most 8 x
        // labels, so 9 points already hide them. The circle colour reuses the first line colour,
        // which for a lone series is the first colour of its gradient.
        if ((xVals.size() > 8) || !conValori) {
            linea1.setDrawCircles(false);
            linea1.setDrawValues(false);
        } else {
            linea1.setDrawCircles(true);
            linea1.setDrawValues(true);
            linea1.setCircleRadius(5f);
            linea1.setCircleColor(linea1.getColors().get(0));
        }
        return linea1;
    }

    /**
     * Builds one bar per station in list order, with getPrezzo as the height. With black set,
     * getMarca carries a two-character prefix: its first character chooses the bar colour (green
     * for "1", red otherwise), and the prefix is stripped from the label. Without black, the label
     * is the whole getMarca and the default colour applies.
     */
    public BarData generateDataBarPrice(Context context,  DbMezzo mezzo, ArrayList<StazioniPerPrezzi> prezzi, boolean black, int decimali) {
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        int index = 0;
        // colori holds one colour resource id per station, resolved later by setColors with the
        // context.
        int[] colori = new int[prezzi.size()];
        float prezzo1;

        for (StazioniPerPrezzi stazione : prezzi) {
            String testo;
            if (black) {
                if (stazione.getMarca().startsWith("1")) {
                    colori[index] = R.color.green_100;
                } else {
                    colori[index] = R.color.red_100;
                }
                // substring(2) throws StringIndexOutOfBoundsException for a getMarca shorter than
                // two characters, so in this mode every entry must carry the prefix.
                testo = stazione.getMarca().substring(2);
            } else {
                testo = stazione.getMarca();
            }
            xVals.add(testo);
            prezzo1 = (float) stazione.getPrezzo();
            yVals.add(new BarEntry(prezzo1, index));
            index++;
        }
        String label = String.format(Locale.getDefault(), "%s (%s)",
                context.getResources().getString(R.string.prezzo),
                context.getResources().getString(R.string.media));
        BarDataSet set1 = new BarDataSet(yVals, label);
        if (black) {
            set1.setColors(colori, context);
        }
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        return data;
    }

    /**
     * Plots the average distance per day over roughly ten equal periods between the first and last
     * odometer readings. Readings with getReale() 0 are removed first, and when anno is not 0 so
     * are readings from other years. Both filters rewrite the caller's odometri list in place.
     */
    public BarData generateDataBarChilometri(Context context, int tipo, DbMezzo mezzo, boolean conValori, int anno, ArrayList<Chilometraggio> odometri) {
        final NumberFormat formatter = NumberFormat.getIntegerInstance();
        int kmTot;
        int kmPrec = 0;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        ArrayList<Chilometraggio> tmp = new ArrayList<>(20);
        // The bucketing below assumes odometri is ordered by getQuando, oldest first: the span is
        // taken between the last and the first element.
        for (Chilometraggio odo : odometri) {
            if (odo.getReale() == 0) continue;
            tmp.add(odo);
        }
        odometri.clear();
        odometri.addAll(tmp);
        if (anno != 0) {
            tmp = new ArrayList<>(10);
            for (Chilometraggio odo : odometri) {
                calendar.setTimeInMillis(odo.getQuando());
                if (calendar.get(Calendar.YEAR) != anno) continue;
                tmp.add(odo);
            }
            odometri.clear();
            odometri.addAll(tmp);
        }
        if (odometri.size() > 0) {
            long diff = odometri.get(odometri.size() - 1).getQuando() - odometri.get(0).getQuando();
            // Period length in whole days: a span of 100 days gives passoD 10. Spans under 10 days
            // give 0, which is raised to 1 below so the division and the calendar steps still
            // work.
            int passoD = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) / 10;
            java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());

            ArrayList<BarEntry> yVals = new ArrayList<>();
            ArrayList<String> xVals = new ArrayList<>();
            int index = 0;
            if (passoD == 0)
                passoD = 1;
            kmTot = 0;
            double odo;

            calendar.setTimeInMillis(odometri.get(0).getQuando());
            calendar.add(Calendar.DAY_OF_MONTH, passoD);
            for (Chilometraggio odometro : odometri) {
                odo = odometro.getOdo();
                if (mezzo.getUnitaDistanza() == 2)
                    odo = odometro.getOdo() / 60.0;
                // kmPrec 0 means no starting reading yet, so the current reading becomes the base.
                // A reading that rounds to 0 also leaves the base unset for the next reading.
                if (kmPrec == 0)
                    kmPrec = (int) Math.round(odo);
                // Readings before the current period end only update kmTot, the distance since the
                // period's starting reading. The first reading at or after the end closes the
                // period and is included in it. The bar height is kmTot / passoD in integer
                // division (95 km over 10 days gives 9), the label is the period end date, and
                // kmPrec moves to this reading.
                if (odometro.getQuando() < calendar.getTimeInMillis()) {
                    kmTot = (int) Math.round(odo - kmPrec);
                    continue; // accoda
                }
                kmTot = (int) Math.round(odo - kmPrec); // Chilometri fatti nel periodo
                yVals.add(new BarEntry(kmTot / passoD, index));
                xVals.add(dateFormat.format(calendar.getTime()));
                // The period end advances by a single step for each closing reading. A gap
                // spanning several periods therefore produces one bar whose distance is still
                // divided by passoD alone.
                calendar.add(Calendar.DAY_OF_MONTH, passoD);
                kmPrec = (int) Math.round(odo);
                index++;
            }
            // If no period ever closed, one bar still shows the distance gathered so far, labelled
            // with the first period end. Otherwise, distance after the last closed period is not
            // shown.
            if (kmTot > 0) {
                if (index < 1) {
                    yVals.add(new BarEntry(kmTot / passoD, index));
                    xVals.add(dateFormat.format(calendar.getTime()));
                }
            }

            BarDataSet set1;
            set1 = new BarDataSet(yVals, "");
            set1.setBarSpacePercent(20f);
            // Ten brown shades given as resource ids; the chart cycles them over the bars.
            set1.setColors(new int[]{R.color.brown_200, R.color.brown_300, R.color.brown_400,
                    R.color.brown_500, R.color.brown_600, R.color.brown_700, R.color.brown_800,
                    R.color.brown_700, R.color.brown_600, R.color.brown_500} , MyApplication.getInstance().getAppContext());
            set1.setHighLightAlpha(255);
            if (!conValori) set1.setDrawValues(false);
            BarData data = new BarData(xVals, set1);

            // Whole-number value labels are used only when the distance unit is not 2; unit 2
            // keeps the chart's default number format.
            if (conValori) {
                data.setValueTextSize(10f);
                if (mezzo.getUnitaDistanza() != 2)
                    data.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return formatter.format(value);
                    }
                });
            }
            return data;
        } else {
            // No readings left after filtering yields an empty BarData.
            return new BarData();
        }
    }

    /**
     * @param context   context della pagina interessata per recuperare i colori
     * @param colorful  true per colori con continuita' cromatica
     * @return          colori in frequenza cromatica
     */
    private ArrayList<Integer> getColors(Context context, boolean colorful) {
        // Supplies the fill colours for the yearly areas of generateDataLineMensili. The graded
        // set is ten light-blue shades from 900 down to 50 plus holo blue, 11 entries in the light
        // theme, or 27 copies of one parsed colour in the dark theme. The other set concatenates
        // library and constant palettes, with LIBERTY_COLORS included twice.
        ArrayList<Integer> colori = new ArrayList<>();

        if(colorful) {// Colore con continuita' cromatica
            if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                colori.add(ContextCompat.getColor(context, R.color.light_blue_900));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_800));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_700));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_600));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_500));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_400));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_300));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_200));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_100));
                colori.add(ContextCompat.getColor(context, R.color.light_blue_50));
                colori.add(ColorTemplate.getHoloBlue());
            } else {
                String scuro = "#02039be5"; // Azzurro scuro
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
                colori.add(Color.parseColor(scuro));
            }
        } else {
            for(int c : ColorTemplate.LIBERTY_COLORS) colori.add(c);
            for(int c : ColorTemplate.COLORFUL_COLORS) colori.add(c);
            for(int c : ColorTemplate.MATERIAL_COLORS) colori.add(c);
            for(int c : ColorTemplate.LIBERTY_COLORS) colori.add(c);
            for(int c : ColorTemplate.JOYFUL_COLORS) colori.add(c);
            for(int c : ColorTemplate.VORDIPLOM_COLORS) colori.add(c);
            for(int c : ColorTemplate.PASTEL_COLORS) colori.add(c);
            for(int c : Constants.MIEI_COLORI_MEDI) colori.add(c);
            for(int c : Constants.MIEI_COLORI_CHIARI) colori.add(c);
            for(int c : Constants.MIEI_COLORI_MEDIO_CHIARI) colori.add(c);
            for(int c : Constants.MIEI_COLORI_SCURI) colori.add(c);
            colori.add(ColorTemplate.getHoloBlue());
        }
        return colori;
    }

    /**
     * Draws one filled area per year over twelve month labels. Each year's monthly values are
     * added to the previous year's series, so the areas stack: January 100 in the first year and
     * 50 in the second plots the second year at 150. Years after the current one are skipped.
     * Stacking follows list order, so speseAnni must already be sorted by ascending year; this
     * method does not sort it.
     */
    public LineData generateDataLineMensili(Context context, ArrayList<SpeseMensili> speseAnni, boolean continuare) {
        ArrayList<Integer> colori;
        colori = getColors(context, continuare);
        ArrayList<LineDataSet> set1 = new ArrayList<>();
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();

        String mese;
        final Locale loc = Locale.getDefault();
        SimpleDateFormat sdfmese = new SimpleDateFormat("MMM", loc);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Day 3 keeps every month valid. With today's day, for example the 31st, setting February
        // would roll over into March and repeat a label.
        calendar.set(Calendar.DAY_OF_MONTH, 3);
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            mese = sdfmese.format(calendar.getTime());
            xVals.add(mese);
        }
        float valore;
        int anno = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
        int index = 0;
        for (SpeseMensili spese : speseAnni) {
            if (spese.getAnno() > anno) continue; // Scarta gli anni futuri
            Double[] valori = spese.getSpese();
            List<Entry> oldYvals = new ArrayList<>(12);
            // oldYvals is the previous year's stacked series, not its raw values, so each area
            // includes all earlier years.
            if (set1.size() > 0) {
                oldYvals = set1.get(set1.size()-1).getYVals();
            }
            // Valori cumulati con quelli dell'anno precedente
            for (int i = 0; i < valori.length; i++) {
                valore = valori[i].floatValue();
                // A previous series with only one point is not added.
                if (oldYvals.size() > 1) {
                    valore += oldYvals.get(i).getVal();
                }
                yVals.add(new Entry(valore, i));
            }
            String label = String.format(Locale.getDefault(), "%d", spese.getAnno());
            LineDataSet setcomp = new LineDataSet(yVals, label);
            setcomp.setDrawFilled(true);
            // The colour list is used as a ring: index wraps to 0 after the last entry, so years
            // beyond the list's length reuse colours from the start.
            setcomp.setFillColor(colori.get(index));
            setcomp.setLineWidth(1f);
            setcomp.setDrawCircles(false);
            // In the dark theme every year's outline uses the same parsed colour instead of its
            // own fill colour.
            if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
                setcomp.setColor(colori.get(index)); // linea allo stesso colore
            } else {
                String scuro = "#400277bd"; // Blu con trasparenza.
                setcomp.setColor(Color.parseColor(scuro));
            }
            setcomp.setHighlightEnabled(false);
            setcomp.setDrawValues(false);
            set1.add(setcomp);
            yVals = new ArrayList<>();
            index++;
            if (index > colori.size() -1) index =0;
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Data sets are added newest first, so the largest cumulative area is drawn first and the
        // older, lower areas are painted over it and stay visible.
        for(int i = (set1.size() -1); i >= 0; i--) {
            dataSets.add(set1.get(i));
        }
        return new LineData(xVals, dataSets);
    }

    /**
     * Sorts the list in place by ascending year and returns the same instance, so every holder of
     * that list sees the new order.
     */
    private ArrayList<SpeseMensili> ordinaLeSpeseMensili(ArrayList<SpeseMensili> speseAnni) {
        Collections.sort(speseAnni, new Comparator<SpeseMensili>() {
            public int compare(SpeseMensili a, SpeseMensili b) {
                return a.getAnno() - b.getAnno();
            }
        });
        return speseAnni;
    }

    /**
     * Builds one bar per month, from the first month with spending to the last one, zero months in
     * between included, labelled "MMMyy". annomeCorrente, found first, is the "year-month" key of
     * the newest month with a positive value, with the month counted from 0; the main loop stops
     * right after emitting that month. When no month has spending, no bar is emitted and the data
     * set is removed, leaving a BarData without data sets.
     */
    public BarData generateDataBarMensili(Context context,  DbMezzo mezzo, ArrayList<SpeseMensili> speseAnni,
                                          Integer coloreFisso) {
        final NumberFormat formatter = NumberFormat.getIntegerInstance();

        List<BarEntry> yVals = new ArrayList<>();
        List<String> xVals = new ArrayList<>();
        int index = 0;
        List<String> chiaviMesi = new ArrayList<>(60);
        float speseMese = 0;
        String annomeCorrente = "";

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        Date dataOggi = new Date();
        calendar.setTime(dataOggi);
        // Day 10 avoids roll-over when calendar.set(MONTH) is applied below, for the same reason
        // as day 3 in generateDataLineMensili.
        calendar.set(Calendar.DAY_OF_MONTH, 10);
        SimpleDateFormat sdfmese = new SimpleDateFormat("MMMyy", Locale.getDefault());
        // Both loops rely on ascending years: the first scans from the end for the newest
        // spending, and the second walks forward in time.
        speseAnni = ordinaLeSpeseMensili(speseAnni);

        for (int j = (speseAnni.size() -1); j >= 0 ; j--) {
            SpeseMensili spesaMese = speseAnni.get(j);
            int anno = spesaMese.getAnno();
            Double[] spese = spesaMese.getSpese();

            for (int i = (spese.length -1); i >= 0 ; i--) {
                if (spese[i] > 0) {
                    // For example, the last spending in March 2023 gives the key "2023-2".
                    annomeCorrente = String.format(Locale.getDefault(), "%d-%d", anno, i);
                    break;
                }
            }
            // The search stops at the newest year that has any spending.
            if (!annomeCorrente.equals("")) break;
        }
        boolean aPartireDa = false;
        int numValori = 0;
        anni:
        for (SpeseMensili spesaMese : speseAnni) {
            Double[] spese = spesaMese.getSpese();
            for (int i = 0; i < spese.length ; i++) {
                // Leading months without spending are skipped. Once the first positive month is
                // found, every later month is kept, zeros included, so the bars form a continuous
                // timeline.
                if (!aPartireDa) {
                    if (spese[i] > 0) {
                        aPartireDa = true;
                    } else {
                        continue;
                    }
                }
                yVals.add(new BarEntry((float) spese[i].floatValue(), index));
                // The month label produced here is what generateDataBarMensiliCars later uses
                // inside its keys and parses back, so both methods must use the same "MMMyy"
                // pattern and locale.
                calendar.set(Calendar.MONTH, i);
                calendar.set(Calendar.YEAR, spesaMese.getAnno());
                speseMese = (float) spese[i].floatValue();
                if (speseMese > 0)
                    numValori++;
                String sdfmes = sdfmese.format(calendar.getTime());
                xVals.add(sdfmes);
                String chiave = String.format(Locale.getDefault(), "%d-%d", spesaMese.getAnno(), i);
                chiaviMesi.add(String.format(Locale.getDefault(), "%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)));
                // The labelled break leaves both loops after the newest month with spending, so
                // later zero months of that year get no bar.
                if (chiave.equals(annomeCorrente)) break anni; // ultimo mese con spesa
                index++;
            }
        }

        BarDataSet set1;
        set1 = new BarDataSet(yVals, TabAdapter.getInstance().getStrChilometri(mezzo)
                + " " +context.getResources().getString(R.string.algg));
        set1.setHighLightColor(ContextCompat.getColor(context, R.color.blue_900));
        set1.setHighLightAlpha(30);
        set1.setBarSpacePercent(20f);
        // Without a fixed colour, the constant month palette is repeated twelve times ahead of the
        // library palettes, and the chart cycles this list by bar index. coloreFisso instead gives
        // every bar the same colour.
        if (coloreFisso == null) {
            ArrayList<Integer> colori = new ArrayList<>();
            for (int j = 0; j < 12; j++) for (int c : Constants.MIEI_COLORI_MESI)
                colori.add(c); // x i 12 mesi
            for (int c : ColorTemplate.MATERIAL_COLORS) colori.add(c);
            for (int c : ColorTemplate.VORDIPLOM_COLORS) colori.add(c);
            for (int c : ColorTemplate.JOYFUL_COLORS) colori.add(c);
            for (int c : ColorTemplate.LIBERTY_COLORS) colori.add(c);
            for (int c : ColorTemplate.COLORFUL_COLORS) colori.add(c);
            for (int c : ColorTemplate.PASTEL_COLORS) colori.add(c);
            set1.setColors(colori);
        } else {
            System.out.println("Utilizza i colori stabiliti");
            set1.setColor(coloreFisso);
        }
        set1.setHighLightAlpha(255);

        BarData data = new BarData(xVals, set1);
        data.setValueTextSize(10f);
        // Zero months keep their bar slot but show no value text.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry,
                                            int dataSetIndex, ViewPortHandler viewPortHandler) {
                if (value > 0)
                    return formatter.format(value);
                else
                    return "";
            }
        });

        System.out.println("uno numValori = " + numValori);
        // More than 16 months with a positive value hide all value labels; zero months do not
        // count.
        if (numValori > 16)
            data.setDrawValues(false);
        // Removing the only set leaves getDataSets() empty for a vehicle without spending, and
        // generateDataBarMensiliCars checks exactly that.
        if ((numValori == 0) && (data.getDataSetCount() > 0)) {
            data.removeDataSet(0);
        }
        return data;
    }

    /**
     * Plots every reading in list order, with no filtering, dividing unit 2 values by 60 to match
     * the hours label. Each point gets its own colour resource: deep purple for getReale() 1 and
     * orange for anything else, with a lighter purple in the dark theme.
     */
    public LineData generateDataLineOdo(Context context, int tipo, DbMezzo mezzo, boolean conValori, ArrayList<Chilometraggio> odometri) {
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT,Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        int index = 0;
        // One colour slot per reading, indexed like the entries and resolved by setColors with the
        // application context.
        int[] colori = new int[odometri.size()];
        for (Chilometraggio odo : odometri) {
            calendar.setTimeInMillis(odo.getQuando());
            if (mezzo.getUnitaDistanza() == 2)
                yVals.add(new Entry((float) (odo.getOdo() / 60.0), index));
            else
                yVals.add(new Entry(odo.getOdo(), index));
            xVals.add(dateFormat.format(calendar.getTime()));
            if (MyApplication.getInstance().getNumeroTema() == 1) { // Dark
                if (odo.getReale() == 1) {
                    colori[index] = R.color.deep_purple_400;
                } else {
                    colori[index] = R.color.orange_400;
                }
            } else {
                if (odo.getReale() == 1) {
                    colori[index] = R.color.deep_purple_900;
                } else {
                    colori[index] = R.color.orange_400;
                }
            }
            index++;
        }
        // No readings gives an empty LineData rather than a set with no entries.
        if (yVals.size() < 1)
            return new LineData();

        String label;
        if (mezzo.getUnitaDistanza() == 2) {

            label = context.getString(R.string.time_hours);
        } else {
            label = context.getString(R.string.odo);
        }
        LineDataSet linea1 = new LineDataSet(yVals, label);
        if (yVals.size() > 50) {
            linea1.setLineWidth(2.5f);
        } else {
            linea1.setLineWidth(2.5f);
        }
        linea1.setHighLightColor(Color.rgb(244, 117, 117));
        linea1.setColors(colori, MyApplication.getInstance().getAppContext());
        // Only the light theme fills the area under the line.
        if (MyApplication.getInstance().getNumeroTema() != 1) { // Non e' Dark
            linea1.setDrawFilled(true);
            linea1.setFillColor(ContextCompat.getColor(context, R.color.grey_400));
        }
        linea1.setDrawCircles(false);
        linea1.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(linea1);

        return new LineData(xVals, dataSets);
    }

    /**
     * Draws one line per vehicle of distance per unit of cost, month by month, on a shared x axis.
     * speseMesi must be grouped by vehicle: a new mezzo id closes the previous vehicle's line, so
     * a vehicle appearing in two separate runs gets two lines. Records whose vehicle id is not in
     * coloriVetture are skipped, and each record's distance is converted in place to the unit used
     * by most vehicles.
     */
    public LineData generateDataLineAllCarConsumo(Context context, boolean conValori,
                                           ArrayList<SpesaMese> speseMesi, ArrayList<DbMezzo> mezzi) {

        ArrayList<Entry> yVals = new ArrayList<>();
        SimpleDateFormat sdfmesenum = new SimpleDateFormat("yyyyMM", Locale.getDefault());
        SimpleDateFormat sdfmese = new SimpleDateFormat("MMMyy", Locale.getDefault());
        Calendar calendario = Calendar.getInstance(Locale.getDefault());
        ArrayList<String> xVals = new ArrayList<>();
        String label;
        // Colours are chosen here only on first use. If they were set earlier from another vehicle
        // list, ids missing from that map are skipped below.
        if (coloriVetture == null) scegliColoriMezzi(context, mezzi);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        HashMap<String, DbMezzo> mezziPerId = new HashMap<>(10);
        int unitaKm = 0;
        int unitaMi = 0;
        for(DbMezzo m : mezzi) {
            mezziPerId.put(m.getTabId(), m);
            if (m.getUnitaDistanza() == 0) unitaKm++; else unitaMi++;
        }
        // The majority unit decides: more mile vehicles than km vehicles switch the chart to
        // miles, and a tie stays in km.
        int distKm = unitaMi > unitaKm ? 1 : 0; // 0 km, 1 miles
        HashMap<String, Integer> indiciPerMese = new HashMap<>(50);
        int min = 999999;
        int max = 0;
        Date dataInizio, dataFine;
        // Keys are "yyyyMM" strings read as integers, so numeric order is month order (202312 <
        // 202401). With no records, min stays 999999 and max stays 0, the month loop never runs,
        // no line is built and an empty LineData is returned.
        for (SpesaMese consumoMese : speseMesi) {
            int chiave = Integer.parseInt(consumoMese.getAnnoMese());
            if (chiave < min) min = chiave;
            if (chiave > max) max = chiave;
        }
        // Creo tutti i valori x
        try {
            // The key is parsed back to a date only so it can be printed as "MMMyy". On a parse
            // failure the numeric key itself becomes the label.
            dataInizio = sdfmesenum.parse(min + "");
        } catch (ParseException e) {
            e.printStackTrace();
            dataInizio = null;
        }
        // Se la conversione genera errore, si usa comunque la chiave numerica
        String label2 = min + "";
        if (dataInizio != null) {
            calendario.setTime(dataInizio);
            label2 = sdfmese.format(calendario.getTime());
        }
        xVals.add(0, label2);
        indiciPerMese.put(min + "", 0);
        int indice = 0;
        // Every month from min to max gets an x label and an index in indiciPerMese, months
        // without records included, so all vehicles share one axis. Each following key comes from
        // SqlRif.addMese.
        while (min < max) {
            min = Integer.parseInt(SqlRif.addMese(min + ""));
            indice ++;
            try {
                dataFine = sdfmesenum.parse(min + "");
            } catch (ParseException e) {
                e.printStackTrace();
                dataFine = null;
            }
            label2 = min + ""; // Se la conversione genera errore, si usa comunque la chiave numerica
            if (dataFine != null) {
                calendario.setTime(dataFine);
                label2 = sdfmese.format(calendario.getTime());
            }
            xVals.add(indice, label2);
            indiciPerMese.put(min + "", indice);
        }

        int indiceMese = 0;
        String idMezzoCorrente = "";
        LineDataSet linea1;
        DbMezzo m = null;
        for(SpesaMese consumoMesi : speseMesi) {
            if (! coloriVetture.containsKey(consumoMesi.getMezzoId())) continue; // Senza colore associato mezzo non utilizzabile
            // A change of id flushes the collected points of the previous vehicle into a data set.
            // It then starts a new list at the x index of this record's month, or at 0 when the
            // key is unknown.
            if (!idMezzoCorrente.equals(consumoMesi.getMezzoId())) { // Con nuovo id
                if (!idMezzoCorrente.equals("")) {
                    label = StringUtils.abbreviate(m.getNome(), 12);
                    linea1 = new LineDataSet(yVals, label);
                    linea1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    linea1.setCubicIntensity(0.1f); // minimo per curvettine
                    if (!coloriVetture.containsKey(m.getTabId())) continue; // saltato perche' colore x il mezzo inesistente
                    linea1.setColor(coloriVetture.get(m.getTabId()));
                    linea1.setLineWidth(2.5f);
                    linea1.setDrawValues(false);
                    // A single point cannot form a line, so a one-month vehicle is drawn as a
                    // filled circle in its colour.
                    if (yVals.size() < 2) {
                        linea1.setDrawCircles(true);
                        linea1.setCircleColor(linea1.getColor(0));
                        linea1.setCircleColorHole(linea1.getColor(0));
                    } else {
                        linea1.setDrawCircles(false);
                    }
                    dataSets.add(linea1);
                }
                idMezzoCorrente = consumoMesi.getMezzoId();
                if (mezziPerId.containsKey(idMezzoCorrente)) {
                    m = mezziPerId.get(idMezzoCorrente);
                } else {
                    // An id not found among mezzi gets a default DbMezzo, from which the line's
                    // name and unit are then taken.
                    m = new DbMezzo();
                }
                yVals = new ArrayList<>();
                if (indiciPerMese.containsKey(consumoMesi.getAnnoMese()))
                    indiceMese = indiciPerMese.get(consumoMesi.getAnnoMese());
                else
                    indiceMese = 0;
            }
            // Conversion factor of 1.609344 km per mile, rounded to whole units: 100 miles become
            // 161 km, and 100 km become 62 miles.
            if (distKm != m.getUnitaDistanza()) { // 0 km, 1 miles
                if (m.getUnitaDistanza() == 1) {
                    // N.B.  if xm miles * 1.609344 it's km
                    consumoMesi.setDistanza((int) Math.round(consumoMesi.getDistanza()*1.609344));
                } else {
                    // xm km / 1.609344 it's miles
                    consumoMesi.setDistanza((int) Math.round(consumoMesi.getDistanza()/1.609344));
                }
            }
            // Later records of the same vehicle take consecutive indices from its first month
            // regardless of their own keys, so each vehicle's months must come without gaps. Value
            // example: 1200 km for a cost of 150 gives 8 km per unit of cost.
            yVals.add(new Entry((float) (consumoMesi.getDistanza() / consumoMesi.getCosto()), indiceMese));
            indiceMese++;
        }
        // The last vehicle's points are flushed after the loop, since no further id change
        // triggers the flush.
        if (!idMezzoCorrente.equals("")) {
            if (mezziPerId.containsKey(idMezzoCorrente)) {
                m = mezziPerId.get(idMezzoCorrente);
            } else {
                m = new DbMezzo();
            }
            label = StringUtils.abbreviate(m.getNome(), 12);
            linea1 = new LineDataSet(yVals, label);
            linea1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            linea1.setCubicIntensity(0.1f); // minimo per curvettine
            linea1.setColor(coloriVetture.get(m.getTabId()));
            linea1.setLineWidth(2.5f);
            linea1.setDrawValues(false);
            if (yVals.size() < 2) {
                linea1.setDrawCircles(true);
                linea1.setCircleColor(linea1.getColor(0));
                linea1.setCircleColorHole(linea1.getColor(0));
            } else {
                linea1.setDrawCircles(false);
            }
            dataSets.add(linea1);
        }
        // If every record was skipped, an empty LineData is returned instead of one holding only x
        // labels.
        if (dataSets.size() < 1) {
            return new LineData();
        } else {
            return new LineData(xVals, dataSets);
        }
    }

    /**
     * Builds one stacked bar per month across all vehicles, each stack holding one value per
     * vehicle in mezzi order. Each vehicle's monthly spending is loaded through SqlManutenzione
     * and turned into bars by generateDataBarMensili. The bar values are keyed by tab id plus
     * month label, then read back month by month from the earliest to the latest month found, with
     * 0 where a vehicle has no bar.
     */
    public BarData generateDataBarMensiliCars( Context context,
                                                     ArrayList<DbMezzo> mezzi) {
        // Stack colours are applied by position, so coloriScelti must follow the same vehicle
        // order as mezzi. Colours are chosen here only when the list is still unset.
        if (coloriScelti == null)
            scegliColoriMezzi(context, mezzi);
        SimpleDateFormat sdfmese = new SimpleDateFormat("MMMyy", Locale.getDefault());
        Calendar calendario = Calendar.getInstance(Locale.getDefault());
        HashMap<String, DbMezzo> mezziPerId = new HashMap<>(10);
        Date now = new Date();
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        SqlManutenzione sql = new SqlManutenzione();
        ArrayList<SpeseMensili> speseMensili;
        BarData barDati;
        HashMap<String, Float> dKmMesi = new HashMap<>(500);
        String[] stackedsLabel = new String[mezzi.size()];
        int index = 0;
        Date dataMin = null;
        Date dataMax = null;
        // stackedsLabel, like the values below, is indexed by position in mezzi, so each stack
        // label lines up with its colour and its value.
        for(DbMezzo m : mezzi) {
            stackedsLabel[index] = StringUtils.abbreviate(m.getNome(), 12);
            index ++;
            mezziPerId.put(m.getTabId(), m);
            speseMensili = sql.getSpeseMensili(m.getTabId(), null);
            speseMensili = ordinaLeSpeseMensili(speseMensili);
            barDati = generateDataBarMensili(context, m,
                    speseMensili,null);
            ArrayList<String> dateMesi = new ArrayList<>();
            if (barDati.getDataSets().size() > 0) {
                IBarDataSet independente = barDati.getDataSets().get(0);
                List<String> sMese = barDati.getXVals();
                // Each bar value is stored under the tab id, a slash and the bar's "MMMyy" label
                // from generateDataBarMensili. Entry j matches label j because that method adds
                // one label per bar.
                for (int j = 0; j < independente.getEntryCount(); j++) {
                    BarEntry barra = independente.getEntryForIndex(j);
                    dKmMesi.put(m.getTabId() + "/" + sMese.get(j), barra.getVal());
                }
                // The first and last labels are the vehicle's oldest and newest months, since
                // generateDataBarMensili emits months in ascending order, and parsing them back
                // gives the overall range. SimpleDateFormat places the two-digit "yy" year within
                // about 80 years before and 20 years after now.
                if (sMese.size() != 0) {
                    String mesestr = sMese.get(0);
                    Date data;
                    try {
                        data = sdfmese.parse(mesestr);
                        if (dataMin == null || data.before(dataMin))
                            dataMin = data;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mesestr = sMese.get(sMese.size() - 1);
                    try {
                        data = sdfmese.parse(mesestr);
                        if (dataMax == null || data.after(dataMax))
                            dataMax = data;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dataSets.add(independente);
                }
            }
        }
        // If no vehicle has a labelled month there is nothing to stack, and an empty BarData is
        // returned.
        if (dataMax == null)
            return new BarData();
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        // The end is day 2 of the newest month, while dataMin, parsed without a day, falls on day
        // 1, so the loop below still includes the newest month.
        calendario.setTime(dataMax);
        calendario.set(Calendar.DAY_OF_MONTH, 2);
        Date dataFine = calendario.getTime();
        index = 0;
        // Walks forward one month at a time. Each label is formatted again from the date so that
        // it matches the keys stored above.
        while(dataMin.before(dataFine)) {
            // Cerco il mese e costruisco la chiave
            String mesestr = sdfmese.format(dataMin);
            xVals.add(mesestr);
            float kilometri[] = new float[mezzi.size()];
            int indm = 0;
            String chiave;
            for(DbMezzo m : mezzi) {
                chiave = m.getTabId() + "/" + mesestr;
                float km = 0;
                if (dKmMesi.containsKey(chiave))
                    km = dKmMesi.get(chiave);
                kilometri[indm] = km;
                indm ++;
            }
            // A BarEntry built from an array makes a stacked bar: one segment per vehicle in mezzi
            // order, with zero height where the key is missing.
            yVals.add(new BarEntry(kilometri , index));
            calendario.setTime(dataMin);
            calendario.add(Calendar.MONTH, 1);
            dataMin = calendario.getTime();
            index ++;
        }
        BarDataSet set1 = new BarDataSet(yVals, "");
        // coloriScelti colours the stack segments by position, and the stack labels name those
        // segments in the legend.
        set1.setColors(coloriScelti);
        set1.setStackLabels(stackedsLabel);
        set1.setDrawValues(false);
        dataSets = new ArrayList<>();
        dataSets.add(set1);
        return new BarData(xVals, dataSets);
    }

}
