/*
 * Builds a landscape A4 PDF report of a vehicle's expenses, writes it to a PDF folder under the
 * app's external files directory, and hands it to a share chooser. The caller sets the period
 * code, an optional display text and an optional expense grouping through the setters, then calls
 * preparaPDF, which reads those fields. preparaPDF resolves the date range and embeds a saved pie
 * chart image if one exists. It then totals amounts per expense icon, either from the grouping's
 * rows or from maintenance records filtered by date, and derives the distance covered. Next it
 * writes a header table with period, distance and cost per distance unit, and a detail table
 * sorted by amount whose colour swatches come from a fixed palette. The insertCell helpers all
 * reuse and change each table's default cell, so formatting set for one cell carries over to the
 * next.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.oggetti.DbRigaSpesa;
import com.dorvano.myfuellog2.oggetti.RigaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Questa classe si occupa della creazione del file PDF relativamente
 * alla sezione spese.
 *
 * Se e' impostato un raggruppamento spese vengono usate le sue righe,
 * altrimenti vengono caricate le manutenzioni del mezzo nel periodo.
 */


public class PdfReportSpese {
    /**
     * Rebuilt on every preparaPDF call from the per-icon totals. Each entry holds the expense
     * description (stored through setIcona) and its amount, and after ordinaDatiSpesa the list is
     * sorted by amount, largest first.
     */
    private ArrayList<RigaSpesa> leRighe;
    /**
     * When non-null, its rows are the data source and its getMaxKm supplies the upper odometer
     * value. When null, the vehicle's maintenance records are queried and filtered by the period
     * instead.
     */
    private DbRaggruppamentoSpesa dbRaggruppamentoSpesa;
    /**
     * Must be set before preparaPDF, which calls equals on it. The text of R.string.choose selects
     * the dataInizio/dataFine range, and "0" means no date filter and an empty period label. Any
     * other value is passed to TabAdapter.calcolaIntervalloDate.
     */
    private String periodo;
    /**
     * When non-null, it replaces the computed period label in the title, the file name and the
     * email subject.
     */
    private String periodoText;


    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public void setDbRaggruppamentoSpesa(DbRaggruppamentoSpesa dbRaggruppamentoSpesa) {
        this.dbRaggruppamentoSpesa = dbRaggruppamentoSpesa;
    }

    public void setPeriodoText(String periodoText) {
        this.periodoText = periodoText;
    }

    /**
     * dataInizio and dataFine are only unboxed when periodo matches R.string.choose, so for any
     * other period they may be null. The method returns silently if the external files directory
     * is not writable and shows a toast if building the PDF throws. Otherwise it opens a chooser
     * to send the file.
     */
    public void preparaPDF(Context context, String idMezzo, Long dataInizio, Long dataFine) {
        // carica dbMezzo con dati del mezzo
        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo dbMezzo = sqlMezzo.getMezzo(idMezzo);

        File file = null;
        Date inizioPeriod, finePeriod;
        Calendar cal;
        String StrPeriodo;

        // Rielaboro il periodo di interesse passato
        String mPeriodo = periodo;
        System.out.println("Questo periodo = '" + mPeriodo + "'");

        // verifico se il periodo richiesto era "da-a" nel qual caso alimento le date in quell'intervallo
        // elaboro la data di inizio e fine
        cal = Calendar.getInstance(Locale.getDefault());
        // A custom range takes its start and end from the passed millisecond values. Every other
        // period code is resolved to a two-element start/end array.
        if (mPeriodo.equals(context.getString(R.string.choose))) {
            cal.setTimeInMillis(dataInizio);
            inizioPeriod = cal.getTime();
            cal.setTimeInMillis(dataFine);
            finePeriod = cal.getTime();
        } else {
            // Determino il periodo di interesse in base al parametro di ingresso
            Date[] mData = TabAdapter.calcolaIntervalloDate(mPeriodo);
            inizioPeriod = mData[0];
            finePeriod = mData[1];
        }
        // Only the years are needed here, to decide whether the label must repeat the year on both
        // ends.
        cal.setTime(inizioPeriod);
        int inizioAnno = cal.get(Calendar.YEAR);
        cal.setTime(finePeriod);
        int fineAnno = cal.get(Calendar.YEAR);

        // Codes "1" and "2" print the start's full month name and the end's year, and "0" gives no
        // label. Other codes give, for a March to May range in one year in an English locale,
        // "Mar-May" followed by the year. If the range ends in a later year, each abbreviated
        // month gets its own year.
        if (mPeriodo.equals("1") || mPeriodo.equals("2")) {
            StrPeriodo = String.format("%tB %tY", inizioPeriod, finePeriod);
        } else if (mPeriodo.equals("0")) {
            StrPeriodo = "";
        } else if (inizioAnno == fineAnno) {
            StrPeriodo = String.format("%tb-%tb %tY", inizioPeriod, finePeriod, finePeriod);
        } else
            StrPeriodo = String.format("%tb %tY-%tb %tY", inizioPeriod, inizioPeriod, finePeriod, finePeriod);

        // Il testo del periodo passato ha priorita sulla data calcolata

        if (periodoText != null) {
            StrPeriodo = periodoText;
        }

        System.out.println("Uscito  " + inizioPeriod + " con " + finePeriod);

        // pure is the file-name suffix: " - " plus the trimmed label, or empty when the label is
        // empty. A label of only spaces still yields " - " because the test uses the untrimmed
        // string.
        String pure = StrPeriodo.trim();
        if (!StrPeriodo.equals("")) {
            pure = " - " + pure;
        }


        // Used only as the email subject. Unlike the stored file name, it keeps any "/" in the
        // vehicle name and includes the model year when that is not 0.
        String fileName = context.getString(R.string.expenses) + " " + dbMezzo.getNome() + (dbMezzo.getAnno() != 0 ? (" (" + dbMezzo.getAnno() + ")") : "") + pure + ".pdf";

        DecimalFormat df, df2;
        df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df2 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        // df2 prints amounts with exactly two decimals in the device locale, so 12.5 becomes 12.50
        // (or 12,50 where the comma is the decimal separator).
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        // strKm starts with a space so it can be appended straight after the distance number in
        // the header.
        StringBuilder sb = new StringBuilder().append(" ").append(TabAdapter.getInstance().getStrChilometri(dbMezzo));
        String strKm = sb.toString();

        // Landscape A4 with 10-point margins on every side; the page width read later for image
        // scaling is therefore the rotated width.
        Document document = new Document(PageSize.A4.rotate(), 10, 10, 10, 10);
        file = context.getExternalFilesDir(null);


        // Swatch palette for the detail table: the app's light colours first, then several
        // MPAndroidChart templates, then holo blue. idColore indexes it directly, so it must hold
        // at least as many entries as there are rows that receive a colour.
        ArrayList<Integer> colors = new ArrayList<Integer>();


        for (int c : Constants.MIEI_COLORI_CHIARI)
            colors.add(Integer.valueOf(c));

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(Integer.valueOf(c));

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(Integer.valueOf(c));

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(Integer.valueOf(c));

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(Integer.valueOf(c));

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(Integer.valueOf(c));

        colors.add(ColorTemplate.getHoloBlue());


        // If the directory cannot be written, nothing is produced and no message is shown.
        if (file.canWrite()) {
            String filePDF = "";
            // Set to true only after both tables are added. It decides between the failure toast
            // and sharing the file.
            boolean completato = false;
            try {
                // nuovo path
                File newFile = new File(file.getAbsolutePath() + File.separator + "PDF");
                newFile.mkdirs();

                BaseFont bf, normal;
                // The Roboto system fonts are embedded with Identity-H encoding so any Unicode
                // text renders. If they cannot be loaded, the built-in Helvetica fonts with Cp1252
                // encoding are used, unembedded.
                try {
                    normal = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", "Identity-H", true);
                    bf = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", "Identity-H", true);
                    BaseFont.createFont("/system/fonts/Roboto-Italic.ttf", "Identity-H", true);
                } catch (Exception e) {
                    BaseFont.createFont(
                            "Helvetica-Oblique", "Cp1252", false);
                    bf = BaseFont.createFont(
                            "Helvetica-Bold", "Cp1252", false);
                    normal = BaseFont.createFont(
                            "Helvetica", "Cp1252", false);
                }

                new Font(normal, 13, Font.NORMAL);
                new Font(normal, 16, Font.NORMAL);
                Font bfBold = new Font(bf);
                bfBold.setColor(BaseColor.WHITE);

                // A slash in the vehicle name would be read as a directory separator in the path,
                // so it is replaced with a dot.
                String carName = dbMezzo.getNome().replaceAll("/", ".");

                filePDF = context.getExternalFilesDir(null) + File.separator + "PDF" + File.separator + context.getString(R.string.expenses) + "-" + carName + pure + ".pdf";

                // The writer must be bound to the document before open(). The output stream is
                // closed when document.close() runs further down.
                PdfWriter.getInstance(document, new FileOutputStream(filePDF));

                document.open();

                // Recupero l'immagine della pagina precedente
                String myPath = context.getExternalFilesDir(null) + File.separator + "temp" + File.separator + "pie_image.png";
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(myPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    int dH = TabAdapter.dpToPx(bitmap.getHeight());
                    int dW = TabAdapter.dpToPx(bitmap.getWidth());
                    System.out.println("Immagine = " + TabAdapter.dpToPx(bitmap.getWidth()) + " " + document.getPageSize().getWidth());

                    // riduco la dimensione per aumentare c piazza ai dati
                    if (dW > document.getPageSize().getWidth() / 1.8) {
                        double fattore = dW / (document.getPageSize().getWidth() / 1.8);
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(dW / fattore), (int) Math.round(dH / fattore), true);
                    }
                }

                Image img = null;
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 100 so iText can read it from a
                    // byte array.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    img = Image.getInstance(stream.toByteArray());
                    // allineata a destra con testo a lato
                    img.setAlignment(6);
                    document.add(img);
                }

                /* Struttura eventuali dati */

                double totaleSpese = 0;
                // minSpese and maxSpese hold the earliest and latest expense dates in
                // milliseconds, and minKm and maxKm hold the odometer extremes. For all of them, 0
                // marks "not yet set", so a real reading of 0 is ignored.
                long maxSpese = 0;
                long minSpese = 0;
                int minKm = 0;
                int maxKm = 0;
                int kmTot = 0;
                Hashtable<String, Double> mSpeseMezzo;

                try {
                    mSpeseMezzo = new Hashtable<String, Double>(30);

                    if (dbRaggruppamentoSpesa != null) {
                        maxKm = dbRaggruppamentoSpesa.getMaxKm();
                        // totaleSpese adds every row, negative ones included, while minKm takes
                        // the smallest positive odometer value.
                        for (DbRigaSpesa dbRigaSpesa : dbRaggruppamentoSpesa.getRigaSpesa()) {
                            totaleSpese += dbRigaSpesa.getImporto();
                            System.out.println("mmm interno " + dbRigaSpesa.getOdo());
                            if (dbRigaSpesa.getOdo() > 0) {
                                if (minKm == 0) {
                                    minKm = dbRigaSpesa.getOdo();
                                } else {
                                    if (minKm > dbRigaSpesa.getOdo())
                                        minKm = dbRigaSpesa.getOdo();
                                }
                            }

                            // When the grouping has more than one row, a negative amount is left
                            // out of the table but still counted in totaleSpese. put replaces any
                            // previous value, so when two rows share an icon the table shows only
                            // the later amount.
                            if (dbRigaSpesa.getImporto() < 0 && dbRaggruppamentoSpesa.getRigaSpesa().size() > 1)
                                continue;
                            mSpeseMezzo.put(dbRigaSpesa.getIcona(), dbRigaSpesa.getImporto());
                        }
                    } else {
                        // carico le altre spese
                        ArrayList<DbManutenzione> mLeSpese;
                        SqlManutenzione sqlManutenzione = new SqlManutenzione();
                        mLeSpese = sqlManutenzione.getAllManutenzione(idMezzo, false, false, "s", null, 0L, 0L);

                        for (DbManutenzione dbManutenzione : mLeSpese) {
                            // carico la manutenzione e verifico la data
                            cal.setTimeInMillis(dbManutenzione.getDataManutenzione());
                            Date readDate = cal.getTime();

                            /* mi accodo se nel periodo ma non se ho richiesto tutte le date */
                            if (!mPeriodo.equals("0")) {
                                // Records exactly on the start or end instant are kept, since only
                                // dates strictly before or after the range are skipped.
                                if (readDate.before(inizioPeriod) || readDate.after(finePeriod))
                                    continue;
                            }

                            // Example: records with odometers 0, 15200 and 14800 give minKm 14800
                            // and maxKm 15200; the 0 is skipped.
                            if (dbManutenzione.getOdo() > 0) {
                                if (minKm == 0) {
                                    minKm = dbManutenzione.getOdo();
                                    maxKm = dbManutenzione.getOdo();
                                } else {
                                    if (dbManutenzione.getOdo() < minKm)
                                        minKm = dbManutenzione.getOdo();
                                    if (dbManutenzione.getOdo() > maxKm)
                                        maxKm = dbManutenzione.getOdo();
                                }
                            }

                            if (minSpese == 0) {
                                minSpese = (dbManutenzione.getDataManutenzione());
                                maxSpese = (dbManutenzione.getDataManutenzione());
                            } else {
                                if (dbManutenzione.getDataManutenzione() < minSpese)
                                    minSpese = (dbManutenzione.getDataManutenzione());
                                if (dbManutenzione.getDataManutenzione() > maxSpese)
                                    maxSpese = (dbManutenzione.getDataManutenzione());
                            }


                            // Amounts that share an icon are summed: 30 and then 20 under the same
                            // icon leave 50 in the map.
                            Double valueTot;
                            valueTot = dbManutenzione.getPrezzo();
                            totaleSpese += valueTot;

                            if (mSpeseMezzo.containsKey(dbManutenzione.getIcona()))
                                valueTot = mSpeseMezzo.get(dbManutenzione.getIcona()) + dbManutenzione.getPrezzo();
                            mSpeseMezzo.put(dbManutenzione.getIcona(), valueTot);
                        }
                    }

                    SqlRif sqlRif = new SqlRif();
                    if (dbRaggruppamentoSpesa != null) {
                        System.out.println("mmmm minSpese " + minKm + " max " + maxKm);
                    } else {
                        // When no expense carries an odometer, the odometer is looked up at the
                        // earliest and latest expense dates. For the start, element 0 is used
                        // unless it is 0, in which case element 1 is taken. If no record fell in
                        // the period, minSpese is still 0 and the lookup runs on that instant.
                        if (minKm == 0) {
                            // nessun odometro nelle spese: lo cerco alle date minima e massima
                            cal.setTimeInMillis(minSpese);
                            int[] vmOdo = sqlRif.cercaOdoInData(idMezzo, cal.getTime(), null);
                            System.out.println("mmm minimo " + vmOdo[0] + " " + vmOdo[1]);

                            minKm = vmOdo[0] == 0 ? vmOdo[1] : vmOdo[0];
                            cal.setTimeInMillis(maxSpese);
                            vmOdo = sqlRif.cercaOdoInData(idMezzo, cal.getTime(), null);
                            System.out.println("mmm maximo " + vmOdo[0] + " " + vmOdo[1]);
                            maxKm = vmOdo[0];
                        }
                        System.out.println("mmmm minReport " + minKm + " max " + maxKm);
                    }
                    // Example: minKm 12000 and maxKm 15500 give kmTot 3500. A zero or negative
                    // result hides both the distance and the cost per distance unit.
                    kmTot = maxKm - minKm;

                    String sAnno = "";
                    if (dbMezzo.getAnno() > 0) {
                        sAnno = String.format(Locale.getDefault(), " (%d)", dbMezzo.getAnno());
                    }

                    /* Set dimensioni */
                    PdfPTable table = new PdfPTable(2);
                    table.setSpacingBefore(10);
                    // The relative widths 40:20 give the left column two thirds of the 98% table
                    // width.
                    table.setWidths(new int[]{40, 20});
                    table.setTotalWidth(10);
                    table.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.setWidthPercentage(98);
                    table.getDefaultCell().setPadding(3);
                    table.getDefaultCell().setBorderWidth(0);
                    table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                    // Each insertCellTestata call changes the shared default cell, so alignment,
                    // colour and size are passed on every call. Cells fill the two columns left to
                    // right, making two rows.
                    insertCellTestata(table, context.getResources().getString(R.string.expenses) + " " + StrPeriodo, Element.ALIGN_LEFT, 1, bf, BaseColor.BLACK, 16);

                    String xxx = "";
                    if (kmTot > 0) {
                        xxx = kmTot + strKm;
                        insertCellTestata(table, xxx, Element.ALIGN_RIGHT, 1, bf, BaseColor.BLACK, 16);
                    } else insertCellTestata(table, "", Element.ALIGN_RIGHT, 1, bf, BaseColor.BLACK, 16);


                    insertCellTestata(table, dbMezzo.getNome() + sAnno + " " + context.getResources().getString(R.string.Targa) + ": " + dbMezzo.getTarga(), Element.ALIGN_LEFT, 1, bf, BaseColor.BLACK, 12);

                    // Costi per km
                    double costPerKm = totaleSpese / kmTot;
                    if (kmTot > 0 && totaleSpese > 0) {
                        // The "CPM: " prefix is added only when the vehicle's distance unit code
                        // is 1 and the currency symbol is "$". In both cases the amount uses the
                        // shared currency formatter.
                        if (dbMezzo.getUnitaDistanza() == 1 && TabAdapter.getInstance().getSimboloCurrency().equals("$")) {
                            insertCellTestata(table, "CPM: " + TabAdapter.getInstance().getCurrencyFormatter().format(costPerKm) + "/" + TabAdapter.getInstance().getStrChilometri(dbMezzo), Element.ALIGN_RIGHT, 1, bf, BaseColor.BLACK, 12);

                        } else insertCellTestata(table, TabAdapter.getInstance().getCurrencyFormatter().format(costPerKm) + "/" + TabAdapter.getInstance().getStrChilometri(dbMezzo), Element.ALIGN_RIGHT, 1, bf, BaseColor.BLACK, 12);
                    } else insertCellTestata(table, "", Element.ALIGN_RIGHT, 1, bf, BaseColor.BLACK, 12);

                    document.add(table);

                    table = new PdfPTable(3);
                    table.setSpacingBefore(10);
                    // The columns are a narrow colour swatch, the description and the amount, in a
                    // 3:40:17 ratio.
                    table.setWidths(new int[]{3, 40, 17});
                    table.setTotalWidth(10);
                    table.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.setWidthPercentage(98);
                    table.getDefaultCell().setPadding(3);
                    table.getDefaultCell().setBorderWidth(0);
                    table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                    // colore
                    insertCell(table, " ", Element.ALIGN_LEFT, 1, bf, BaseColor.WHITE);
                    table.getDefaultCell().setBackgroundColor(new BaseColor(0, 150, 0));

                    insertCell(table, context.getResources().getString(R.string.expense), Element.ALIGN_LEFT, 1, bf, BaseColor.WHITE);
                    insertCell(table, context.getResources().getString(R.string.importo), Element.ALIGN_RIGHT, 1, bf, BaseColor.WHITE);

                    // The first row is repeated as a header on every page the table spans.
                    table.setHeaderRows(1);
                    table.getDefaultCell().setBorderWidth(0);

                    // calcolo importo totale dataset
                    leRighe = new ArrayList<>(mSpeseMezzo.size());
                    Iterator<Map.Entry<String, Double>> iterator = mSpeseMezzo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Double> entry = iterator.next();
                        RigaSpesa rigaSpesa = new RigaSpesa();
                        rigaSpesa.setImporto(Double.parseDouble(entry.getValue().toString()));
                        rigaSpesa.setIcona(DBAdapter.getInstance().getDescrizioneSpesa(entry.getKey().toString()));
                        leRighe.add(rigaSpesa);
                        // qui ho il dato icona importo

                        System.out.println(entry.getKey() + " = " + entry.getValue());
                        iterator.remove();
                    }
                    // out sums the amounts actually listed and is the figure printed as the total.
                    // It may differ from totaleSpese, which feeds the cost per distance unit,
                    // because in the grouping case negative rows and overwritten duplicates are
                    // counted there but not here.
                    Iterator<RigaSpesa> iterator1 = leRighe.iterator();
                    double out = 0;
                    while (iterator1.hasNext()) {
                        out += iterator1.next().getImporto();
                    }

                    // riordino l'elenco
                    leRighe = ordinaDatiSpesa(leRighe);

                    // conto le voci sotto il 5% del totale
                    iterator1 = leRighe.iterator();
                    // A row counts as small below 5% of out; for example, 40 out of 1000 is 4%.
                    int piccole = 0;
                    while (iterator1.hasNext()) {
                        RigaSpesa rigaSpesa = iterator1.next();
                        double percent = rigaSpesa.getImporto() / out * 100;
                        if (percent < 5) piccole++;
                    }

                    // Rows are sorted largest first, so once one row falls under 5% all later rows
                    // do too, and colpa never needs resetting. Example with amounts 600, 300, 60,
                    // 25 and 15 (total 1000): piccole is 2, the first three rows take palette
                    // colours 0, 1 and 2, and the last two get striped grey swatches instead.
                    int idColore = 0;
                    iterator1 = leRighe.iterator();
                    // pari is incremented before each row, so the first row uses 2 and gets the
                    // 2.0 fill, the second gets 0.94, and so on alternately.
                    int pari = 1;
                    boolean colpa = false;
                    while (iterator1.hasNext()) {
                        RigaSpesa rigaSpesa = iterator1.next();
                        pari++;
                        int red = new BaseColor(colors.get(idColore)).getRed();
                        int green = new BaseColor(colors.get(idColore)).getGreen();
                        int blue = new BaseColor(colors.get(idColore)).getBlue();

                        double percent = rigaSpesa.getImporto() / out * 100;
                        /* se la percentuale è inferiore al 5% .... */
                        if (percent < 5) colpa = true;

                        // con almeno due voci piccole, da lì in poi niente colore ma righe alternate
                        if (colpa && piccole >= 2) {
                            if (pari % 2 == 1) table.getDefaultCell().setGrayFill(0.94f);
                            else table.getDefaultCell().setGrayFill(2.0f);
                        } else
                            table.getDefaultCell().setBackgroundColor(new BaseColor(red, green, blue));

                        insertCell(table, " ", Element.ALIGN_LEFT, 1, bf, BaseColor.WHITE);

                        // Setting a grey fill replaces the swatch background on the shared default
                        // cell, so the description and amount cells are always striped.
                        if (pari % 2 == 1) table.getDefaultCell().setGrayFill(0.94f);
                        else table.getDefaultCell().setGrayFill(2.0f);

                        insertCell(table, rigaSpesa.getIcona(), Element.ALIGN_LEFT, 1, normal);

                        insertCell(table, df2.format(rigaSpesa.getImporto()), Element.ALIGN_RIGHT, 1, normal);

                        // idColore advances only on rows of at least 5%, so a lone small row takes
                        // the next colour without consuming it.
                        if (percent < 5) colpa = true;
                        else idColore++;
                    }
                    // Clears the last row's fill. The total row is then shaded only when it
                    // continues the stripe pattern; for example, after five rows pari is 6 and the
                    // total row gets 0.94.
                    table.getDefaultCell().setBackgroundColor(BaseColor.WHITE);


                    if ((pari + 1) % 2 == 1) table.getDefaultCell().setGrayFill(0.94f);
                    insertCell(table, " ", Element.ALIGN_LEFT, 1, bf, BaseColor.WHITE);
                    // The total row uses the bold font and shows out, the sum of the listed rows.
                    insertCell(table, context.getString(R.string.total), Element.ALIGN_LEFT, 1, bf);
                    insertCell(table, df2.format(out), Element.ALIGN_RIGHT, 1, bf);

                    document.add(table);
                    completato = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // chiudo il documento
            document.close();
            // close() runs on both paths. On failure, the file may already exist on disk but is
            // not shared.
            if (!completato) {
                Toast.makeText(context, "The PDF could not be created.", Toast.LENGTH_SHORT).show();
                return;
            }

            // ora predispongo l'invio a mezzo email eventuale
            System.out.println("Questo path = " + filePDF);
            // The authority string must match a FileProvider declared by the app, and the file
            // must lie in a directory that provider exposes, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", new File(filePDF));

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);


            // The subject is the display name built earlier, which may differ from the stored file
            // name.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);

            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("application/pdf");

            try {
                // Any exception from starting the chooser is reported as a lack of email clients.
                context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.emailPDF)));
            } catch (Exception ex) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Sort ArrayList
    private ArrayList<RigaSpesa> ordinaDatiSpesa(ArrayList<RigaSpesa> dati) {
        // Sorts the passed list in place and returns the same reference, so the assignment at the
        // call site only restates it.
        Collections.sort(dati,
                new Comparator<RigaSpesa>() {
                    @Override
                    public int compare(RigaSpesa o1, RigaSpesa o2) {
                        // Sorts by amount, largest first. Collections.sort is stable, so equal
                        // amounts keep the order they came out of the Hashtable in, which
                        // is unspecified.
                        return Double.compare(o2.getImporto(), o1.getImporto());
                    }
                });
        return dati;
    }

    /**
     * Writes text at size 10 into the table's default cell and adds that cell. Because the default
     * cell itself is changed, the alignment, the colspan and the 10-point minimum height set for
     * empty text stay on it for later cells until changed. text must not be null.
     */
    private void insertCell(PdfPTable table, String text, int align, int colspan, BaseFont bf) {
        //create a new cell with the specified Text and Font
        PdfPCell cell = table.getDefaultCell();
        Font font = new Font(bf, 10, Font.NORMAL);
        cell.setPhrase(new Phrase(text.trim(), font));
        //set the cell alignment
        cell.setHorizontalAlignment(align);
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan);
        //in case there is no text and you wan to create an empty row
        if (text.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cell);

    }


    /**
     * Also sets the font colour; it is used for white text on the green header and on the swatch
     * cells.
     */
    private void insertCell(PdfPTable table, String text, int align, int colspan, BaseFont bf, BaseColor baseColor) {
        //create a new cell with the specified Text and Font
        PdfPCell cell = table.getDefaultCell();
        Font font = new Font(bf, 10, Font.NORMAL);
        font.setColor(baseColor);
        cell.setPhrase(new Phrase(text.trim(), font));
        //set the cell alignment
        cell.setHorizontalAlignment(align);
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan);
        //in case there is no text and you wan to create an empty row
        if (text.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cell);

    }


    /**
     * Header variant with a caller-chosen colour and font size. It has the same default-cell side
     * effects as the insertCell overloads.
     */
    private void insertCellTestata(PdfPTable table, String text, int align, int colspan, BaseFont bf, BaseColor c, float s) {
        //create a new cell with the specified Text and Font
        PdfPCell cell = table.getDefaultCell();
        Font font = new Font(bf, s, Font.NORMAL);
        font.setColor(c);
        cell.setPhrase(new Phrase(text.trim(), font));
        //set the cell alignment
        cell.setHorizontalAlignment(align);
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan);
        //in case there is no text and you wan to create an empty row
        if (text.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cell);

    }
}
