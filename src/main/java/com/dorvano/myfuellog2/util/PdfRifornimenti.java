/*
 * Builds two PDF reports of one vehicle's refuelling entries, saves each in a PDF folder under the
 * app's external files directory, and offers it through a share chooser. preparaPDF lays the
 * entries out as a landscape table with a totals row. preparaPDFScheda places them at absolute
 * coordinates on a ruled portrait form, two columns of eight per page, with the total spent and
 * the odometer range at the bottom of the last page. Both load the vehicle through SqlMezzo, turn
 * a period code into a date range, and skip entries outside it. Each then writes the file before
 * building a FileProvider URI for an ACTION_SEND intent. Each call overwrites the periodo field,
 * which the rest of that call reads.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;


public class PdfRifornimenti {

    private boolean naturalOrder;

    /**
     * Period code of the call in progress. "0" turns date filtering off, "7" uses the start and
     * end milliseconds passed in, and any other code is resolved by
     * TabAdapter.calcolaIntervalloDate.
     */
    private String periodo;

    /**
     * Default font created at the start of preparaPDFScheda; if that creation throws, the method
     * returns before any file is opened.
     */
    protected BaseFont bf;

    /**
     * Writes Entries-<vehicle name>.pdf and then starts the share chooser. The two interval longs
     * are read only when sPeriodo is "7". Any exception while building the document closes it,
     * shows a toast and returns without sharing.
     */
    public void preparaPDF(Context ctx, String sId, String sPeriodo, long sIntervalloInizio, long sIntervalloFine, boolean rif_naturalOrder){
        Date DataInizio = new Date();
        Date DataFine = new Date();
        Document document;
        PdfPTable table;
        SqlRif AdbRif;
        SqlMezzo AdbMezzo = new SqlMezzo();
        int totR;
        String strSubject;
        double totImporto, totQuantita;
        int totKm;
        String strIntestazione;
        Uri uri;

        periodo = sPeriodo;
        naturalOrder = rif_naturalOrder;

        // Every later step reads this DbMezzo, both for the header and for the fuel-type and unit
        // array indexes.
        DbMezzo dbMezzo = AdbMezzo.getMezzo(sId);

        System.out.println("Questo periodo = '" + periodo + "'");
        // Code "7" is an explicit interval; both bounds come straight from the epoch-millisecond
        // arguments.
        if(periodo.equals("7"))
        {
            DataInizio.setTime(sIntervalloInizio);
            DataFine.setTime(sIntervalloFine);
        }
        else
        {
            // Element 0 is taken as the start of the range and element 1 as its end.
            Date[] aData = TabAdapter.calcolaIntervalloDate(periodo);
            DataInizio = aData[0];
            DataFine = aData[1];
        }

        strSubject = "";
        // A year of 0 means no year prefix, so the subject is just the quoted vehicle name
        // followed by ".pdf".
        if(dbMezzo.getAnno() != 0)
            strSubject = dbMezzo.getAnno() + " - ";

        strSubject += "'" + dbMezzo.getNome() + "'.pdf";

        DecimalFormat decimalFormatLit = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        decimalFormatLit.setMaximumFractionDigits(4);

        // Amounts always show two decimals in the device locale, so 12.5 prints as 12.50, or as
        // 12,50 with a comma-decimal locale.
        DecimalFormat decimalFormatEu = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        decimalFormatEu.setMaximumFractionDigits(2);
        decimalFormatEu.setMinimumFractionDigits(2);

        // Quantities always show three decimals, so 30.5 prints as 30.500.
        DecimalFormat decimalFormatLt = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        decimalFormatLt.setMaximumFractionDigits(3);
        decimalFormatLt.setMinimumFractionDigits(3);

        TabAdapter adapter = TabAdapter.getInstance();

        // The distance column header is taken from TabAdapter for this vehicle rather than from a
        // fixed string.
        String strKm = adapter.getStrChilometri(dbMezzo);

        // A4 turned to landscape with 10-point margins on every side, giving the wide nine-column
        // table room.
        document = new Document(PageSize.A4.rotate(), 10, 10, 10, 10);
        File file = ctx.getExternalFilesDir(null);
        // An unwritable directory ends the method silently, with no toast and no file.
        if (!file.canWrite())
            return;

        try
        {
            File file1 = new File(file.getAbsolutePath() + File.separator + "PDF");
            // mkdirs also succeeds in effect when the folder already exists, so repeated exports
            // reuse it.
            file1.mkdirs();

            BaseFont bfBold;
            BaseFont bfNormal;

            // The system TTFs are embedded with Identity-H encoding so any Unicode text prints. If
            // either file fails to load, both fonts fall back to the built-in Helvetica faces in
            // CP1252, which are not embedded.
            try {
                bfNormal = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                bfBold = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            } catch (Exception e1) {
                bfBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
                bfNormal = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            }

            Font titolo = new Font(bfNormal, 13, Font.NORMAL);

            // This path must stay identical to the one rebuilt for the FileProvider URI after the
            // document closes, or the share would point at a different file.
            PdfWriter.getInstance(document, new FileOutputStream(ctx.getExternalFilesDir(null)+ File.separator + "PDF" + File.separator + "Entries-" + dbMezzo.getNome() + ".pdf"));

            document.open();

            strIntestazione = ctx.getResources().getString(R.string.Targa) + ": " + dbMezzo.getTarga() +
                    " " + dbMezzo.getNome();
            document.add(new Paragraph(strIntestazione, titolo));

            table = new PdfPTable(9);
            table.setSpacingBefore(10);
            // Widths are relative: they sum to 84, so the date column gets 12/84, about 14% of the
            // page width.
            table.setWidths(new int[]{12, 6, 5, 6, 7, 10, 8,
                      15, 15});

            table.setWidthPercentage(100);
            // insertCell fills in and adds this default cell. Padding, border and fill set on it
            // here apply to every cell added until they are changed again.
            PdfPCell cell1 = table.getDefaultCell();
            cell1.setPadding(3);
            cell1.setBorderWidth(1.5f);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);

            // The int after the text is the iText alignment: 0 left, 1 center, 2 right.
            insertCell(table, ctx.getResources().getString(R.string.data),1,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.odo),2,1,bfBold);
            insertCell(table, strKm,2,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.importo),2,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.quantita),2,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.consumption),2,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.Carburante),1,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.Indirizzo),0,1,bfBold);
            insertCell(table, ctx.getResources().getString(R.string.Note),0,1,bfBold);
            // The first row is marked as a header, so iText repeats it at the top of each page the
            // table spans.
            table.setHeaderRows(1);

            // From here on, the data rows get thin gray borders instead of the heavier header
            // border.
            cell1.setBorderColor(BaseColor.GRAY);
            cell1.setBorderWidth(.5f);

            AdbRif = new SqlRif();
            ArrayList<DbConsumo> arrayConsumo2 = AdbRif.getArrayConsumo(2, dbMezzo.getTabId());
            // Only when the order flag is set is the list replaced by SqlRif.ordinaArrayConsumo's
            // result; otherwise getArrayConsumo's order is kept.
            if(rif_naturalOrder)
                arrayConsumo2 = AdbRif.ordinaArrayConsumo(arrayConsumo2);
            Iterator<DbConsumo> it = arrayConsumo2.iterator();

            totImporto = 0;
            totQuantita = 0;
            totR = 0;
            totKm = 0;

            while(it.hasNext()) {
                DbConsumo dbConsumo = it.next();

                // Both bounds are inclusive: only entries strictly before the start or strictly
                // after the end are skipped.
                if(!periodo.equals("0")) {
                    if(dbConsumo.getDataRif().before(DataInizio))
                        continue;
                    if(dbConsumo.getDataRif().after(DataFine))
                        continue;
                }

                // totR counts only the entries that passed the filter, so the stripe parity
                // follows printed rows, with the 1st, 3rd and 5th rows shaded.
                totR++;
                // alternate rows get a light gray background
                if(totR % 2 == 1)
                    cell1.setGrayFill(0.9f);

                String strLeg;

                // All three totals cover the filtered entries only and end up in the totals row.
                totKm += dbConsumo.getDistanzaEffettiva();
                totImporto += dbConsumo.getImporto();
                totQuantita += dbConsumo.getQuantita();

                // Date and time both use the device locale's SHORT style.
                insertCell(table,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(dbConsumo.getDataRif()),
                        1, 1, bfNormal);

                insertCell(table,
                        String.format(Locale.getDefault(), "%d", dbConsumo.getOdo()),
                        2, 1, bfNormal);

                insertCell(table,
                        String.format(Locale.getDefault(), "%d", dbConsumo.getDistanzaEffettiva()),
                        2, 1, bfNormal);

                insertCell(table,
                        decimalFormatEu.format(dbConsumo.getImporto()),
                        2, 1, bfNormal);
                insertCell(table,
                        decimalFormatLt.format(dbConsumo.getQuantita()),
                        2, 1, bfNormal);

                // Consumption column rules. A partial fill shows the partial label. Types 0 and 1
                // with a tank value of 0 show "(...)", and otherwise show the description
                // TabAdapter.calcolaConsumo computes. Any higher type shows the name of the
                // vehicle's second fuel.
                if(dbConsumo.getParziale() == 1)
                    strLeg = ctx.getResources().getString(R.string.parziale);
                else {
                    if(dbConsumo.getTipoRif() <= 1) {
                        if(dbConsumo.getSerbatoio() == 0)
                            strLeg = "(...)";
                        else {
                            strLeg = adapter.calcolaConsumo(dbMezzo, dbConsumo.getSerbatoio(),
                                    dbConsumo.getDistanza(),dbConsumo.getImporto(),
                                    dbConsumo.getTipoRif()).getDescrizione();
                        }
                    } else
                        strLeg = ctx.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()];
                }
                insertCell(table,strLeg,2,1,bfNormal);

                // Type 1 takes the first fuel's name; every other type, 0 included, takes the
                // second fuel's.
                if (dbConsumo.getTipoRif() == 1)
                    strLeg = ctx.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()];
                else
                    strLeg = ctx.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()];
                insertCell(table,strLeg,1,1,bfNormal);

                // A null address becomes an empty string, because insertCell calls trim on its
                // text.
                if(dbConsumo.getIndirizzo()==null)
                    insertCell(table,"",0,1,bfNormal);
                else
                    insertCell(table,dbConsumo.getIndirizzo(),0,1,bfNormal);

                // With a brand, the cell holds brand and note on two lines, trimmed so an empty
                // note leaves no trailing newline.
                if(dbConsumo.getMarca()==null || dbConsumo.getMarca().equals(""))
                    insertCell(table,dbConsumo.getNote(),0,1,bfNormal);
                else
                    insertCell(table,
                            (dbConsumo.getMarca()+"\n"+dbConsumo.getNote()).trim(),
                            0,1,bfNormal);

                // After an odd row the fill goes back to white, so the even row that follows is
                // unshaded.
                if(totR % 2 == 1)
                    cell1.setGrayFill(1.0f);
            }

            // Totals row: the label spans 2 columns and the three sums take 1 each, using 5 of the
            // 9. The four empty cells below fill the rest so the row is complete.
            insertCell(table,ctx.getString(R.string.total),2,2,bfBold);

            insertCell(table,
                    String.format(Locale.getDefault(), "%d", totKm),
                    2, 1, bfBold);

            insertCell(table,
                    decimalFormatEu.format(totImporto),
                    2, 1, bfBold);

            insertCell(table,
                    decimalFormatLt.format(totQuantita),
                    2, 1, bfBold);

            // Zero border width makes the four filler cells invisible; insertCell gives each empty
            // cell a 10-point minimum height.
            cell1.setBorderWidth(0);
            insertCell(table,"",2,1,bfNormal);
            insertCell(table,"",2,1,bfNormal);
            insertCell(table,"",2,1,bfNormal);
            insertCell(table,"",2,1,bfNormal);

            // The table is added only after all rows exist, so the exception path never adds a
            // partial table.
            document.add(table);

        } catch (Exception e) {
            // The document is closed here too, because the writer was already bound to the file
            // stream.
            e.printStackTrace();
            document.close();
            Toast.makeText(ctx, "The PDF could not be created.", Toast.LENGTH_SHORT).show();
            return;
        }
        document.close();

        // The authority string must match the FileProvider declared for the app, otherwise
        // getUriForFile throws.
        uri = FileProvider.getUriForFile(ctx, "com.dorvano.myfuellog2.fileprovider",
                new File(ctx.getExternalFilesDir(null)+ File.separator + "PDF" + File.separator + "Entries-" + dbMezzo.getNome() + ".pdf"));

        // The PDF goes as EXTRA_STREAM and the file-style subject as EXTRA_SUBJECT, for mail
        // clients or any other app that accepts application/pdf.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setType("application/pdf");

        try {
            // When no app can handle the chooser intent, the exception is caught and a toast shows
            // instead.
            ctx.startActivity(Intent.createChooser(emailIntent, ctx.getText(R.string.emailPDF)));
        } catch (Exception e1) {
            String reportStr = "There are no email clients installed.";
            Toast.makeText(ctx, reportStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Form grid geometry in PDF points. The outer rectangle runs from (26,36) to (570,716) on the
     * 595-point-wide A4 page.
     */
    private static final float OFFSET_LEFT = 26;
    private static final float OFFSET_BOTTOM = 36;
    private static final float WIDTH = 544;
    private static final float HEIGHT = 680;
    public static final int TIMESLOTS  = 32;
    /**
     * 544 / 32 = 17 points.
     */
    public static final float WIDTH_TIMESLOT  = (float) ((float) WIDTH/(float) TIMESLOTS);
    public static final int LOCATIONS  = 9;
    /**
     * Entry rows per column; with two columns, one page holds 16 entries.
     */
    private static final int NUM_RIGHE  = 8;
    public static final float WIDTH_LOCATION  = 48;
    /**
     * 680 / 9 ≈ 75.56 points, the height of each band drawn by drawPaginaScheda.
     */
    public static final float HEIGHT_LOCATION  = (float) ((float) HEIGHT/(float) LOCATIONS);
    public static final float OFFSET_LOCATION = OFFSET_LEFT;
    public static final float FIRST_ROW = 700;

    /**
     * Writes TAX-<mezzoId>.pdf as a printable form and then shares it. bAddress adds a wrapped
     * station line under each entry. test swaps in placeholder sender lines and synthetic amounts
     * and prefixes the title.
     */
    public void preparaPDFScheda(Context ctx, String mezzoId, String periodo, boolean bAddress, boolean test,
                                 long sIntervalloInizio, long sIntervalloFine) {
        SqlMezzo AdbMezzo = new SqlMezzo();
        Date DataInizio = new Date();
        Date DataFine = new Date();

        this.periodo = periodo;

        DbMezzo dbMezzo = AdbMezzo.getMezzo(mezzoId);
        PreferenceManager.getDefaultSharedPreferences(ctx);
        String strKm;

        String[] a = ctx.getResources().getStringArray(R.array.distance_unit_abbrev);
        // The vehicle's distance unit index picks the abbreviation used in the initial and final
        // odometer labels.
        strKm = a[dbMezzo.getUnitaDistanza()];

        if(this.periodo.equals("7"))
        {
            DataInizio.setTime(sIntervalloInizio);
            DataFine.setTime(sIntervalloFine);
        }
        else
        {
            Date[] aData = TabAdapter.calcolaIntervalloDate(this.periodo);
            DataInizio = aData[0];
            DataFine = aData[1];
        }

        // The start and end years decide whether the period text repeats the year.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTime(DataInizio);
        int annoInizio = c.get(Calendar.YEAR);
        c.setTime(DataFine);
        int annoFine = c.get(Calendar.YEAR);

        String strPeriodo;
        // Codes "1" and "2" print the start date's full month name and the end date's year. "0"
        // prints no period. Other codes print a month range, with the year shown once when both
        // ends share it, and with days added for the explicit interval "7".
        if(this.periodo.equals("1")) {
            strPeriodo = String.format("%tB %tY", DataInizio, DataFine);
        }
        else if(this.periodo.equals("2")) {
            strPeriodo = String.format("%tB %tY", DataInizio, DataFine);
        }
        else if(this.periodo.equals("0")) {
            strPeriodo = "";
        }
        else {
            if(annoInizio == annoFine) {
                if(this.periodo.equals("7"))
                    strPeriodo = String.format("%te %tb - %te %tb %tY", DataInizio, DataInizio, DataFine, DataFine, DataFine);
                else
                    strPeriodo = String.format("%tb-%tb %tY", DataInizio, DataFine, DataFine);
            } else {
                if(this.periodo.equals("7"))
                    strPeriodo = String.format("%te %tb %tY - %te %tb %tY", DataInizio, DataInizio, DataInizio, DataFine, DataFine, DataFine);
                else
                    strPeriodo = String.format("%tb %tY-%tb %tY", DataInizio, DataInizio, DataFine, DataFine);
            }
        }

        try {
            // Failure to create the default font ends the method before any file is created.
            bf = BaseFont.createFont();
            Font inWhiteFont = new Font(bf, 37.77778f);
            inWhiteFont.setColor(BaseColor.BLACK);
        } catch (DocumentException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Document document;
        String strPath;
        String strTitolo, strSubject;
        Uri uri;

        strTitolo = ctx.getString(R.string.acquisto_carburante);
        if(test)
            strTitolo = "*TEST* "+strTitolo;
        // The subject combines the tax-module label, the period text and the quoted vehicle name.
        strSubject = ctx.getString(R.string.tax_module) + " "+ strPeriodo + " '" + dbMezzo.getNome() + "'.pdf";

        // This formatter, unlike the ones in preparaPDF, uses the default-locale getInstance()
        // overload; quantities still always show three decimals.
        DecimalFormat decimalFormatLt = (DecimalFormat) NumberFormat.getInstance();
        decimalFormatLt.setMaximumFractionDigits(3);
        decimalFormatLt.setMinimumFractionDigits(3);

        NumberFormat currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();

        // Portrait A4, matching the 544 × 680 grid drawn on each page.
        document = new Document(PageSize.A4, 10, 10, 10, 10);
        File file = ctx.getExternalFilesDir(null);
        // The file is named after the vehicle id, not its name, so each vehicle has one tax form
        // file that each export overwrites.
        strPath = ctx.getExternalFilesDir(null)+ File.separator + "PDF" + File.separator + "TAX-" + mezzoId + ".pdf";

        if (!file.canWrite())
            return;

        try
        {
            File file1 = new File(file.getAbsolutePath() + File.separator + "PDF");
            file1.mkdirs();

            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(strPath));

            document.open();
            // The grid goes on the under-content layer, so every text placed with absText sits
            // above the lines.
            drawPaginaScheda(writer.getDirectContentUnder());

            BaseFont bfItalic;
            BaseFont bfNormal;
            BaseFont bfBold;

            try {
                bfNormal = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                bfBold = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                bfItalic = BaseFont.createFont("/system/fonts/Roboto-Italic.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            } catch (Exception e1) {
                bfItalic = BaseFont.createFont(BaseFont.HELVETICA_OBLIQUE, BaseFont.CP1252, false);
                bfBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
                bfNormal = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            }

            // Small italic credit line at the bottom-left of page one.
            absText(writer, "MyFuelLog2: https://goo.gl/cnTDhF", 32, 24, bfItalic, 8);

            String mittente = PreferenceManager.getDefaultSharedPreferences(ctx).getString("rag_soc", "");
            // Sender lines come from the "rag_soc" preference split on newlines, each 12 points
            // below the last starting at y 800. An empty preference draws one empty line.
            String[] righeMittente = (test ? "Societa\nVia\nCitt\u00e0\nPartita IVA" : mittente).split("\n");
            int yMittente = 800;
            for (String riga : righeMittente) {
                absText(writer, riga, 32, yMittente, bfBold, 12);
                yMittente -= 12;
            }

            // Title, period and plate are stacked in the right half of the header at x 320.
            absText(writer, strTitolo, 320, 820, bfNormal, 10);
            absText(writer, strPeriodo, 320, 785, bfNormal, 14);
            absText(writer, dbMezzo.getTarga(), 320, 760, bfBold, 14);

            String[] righeNote;
            String strNote;
            // Only the first line of the vehicle note is shown; it is cut to 44 characters plus
            // "..." when longer. strNote keeps the result for the later-page headers.
            if (dbMezzo.getNote() != null && !dbMezzo.getNote().equals("")
                    && (righeNote = dbMezzo.getNote().split("\n")).length > 0) {
                strNote = righeNote[0];
                if (strNote.length() > 44)
                    strNote = strNote.substring(0, 44) + "...";
                absText(writer, strNote, 320, 736, bfNormal, 11);
            } else {
                strNote = "";
            }

            // First pass over the list only counts in-range entries, so the page total is known
            // before any page number is printed.
            ArrayList<DbConsumo> arrayConsumo = new SqlRif().getArrayConsumo(1, dbMezzo.getTabId());
            Iterator<DbConsumo> it = arrayConsumo.iterator();
            int totR = 0;
            while (it.hasNext()) {
                DbConsumo dbConsumo = it.next();
                if (!this.periodo.equals("0")) {
                    if (dbConsumo.getDataRif().before(DataInizio))
                        continue;
                    if (dbConsumo.getDataRif().after(DataFine))
                        continue;
                }
                totR++;
            }

            // each page holds two columns of NUM_RIGHE entries
            int totPagine = (totR - 1) / (2 * NUM_RIGHE) + 1;
            // Worked example: 17 entries give 16/16 + 1 = 2 pages, and 16 give 15/16 + 1 = 1. With
            // none, -1/16 truncates to 0, so it still reads "1/1".
            absText(writer, "1/" + totPagine, 540, 24, bfNormal, 10);

            // Second pass walks the same list with the same inclusive date filter, now placing
            // each entry.
            Iterator<DbConsumo> it1 = arrayConsumo.iterator();
            double spesaTotale = 0;
            int colonna = 1;
            int odoIniziale = 0;
            int pagina = 1;
            int riga = 0;
            int posY = 775;
            int odoFinale = 0;
            while (it1.hasNext()) {
                DbConsumo dbConsumo = it1.next();
                if (this.periodo.equals("0")
                        || !dbConsumo.getDataRif().before(DataInizio) && !dbConsumo.getDataRif().after(DataFine)) {
                    riga++;
                    // In test mode each entry's amount and quantity are overwritten with the row
                    // counter and half of it, before the wrap check resets the counter.
                    if (test) {
                        dbConsumo.setImporto(riga);
                        dbConsumo.setQuantita(riga / 2.0f);
                    }
                    // The first in-range entry whose odometer is nonzero sets the starting
                    // reading; every entry updates the final reading, so the list order decides
                    // both.
                    if (odoIniziale == 0)
                        odoIniziale = dbConsumo.getOdo();
                    odoFinale = dbConsumo.getOdo();

                    // A ninth row moves to the right column. A ninth row in the right column
                    // starts a new page, back in the left column.
                    if (riga > NUM_RIGHE) {
                        if (colonna < 2) {
                            colonna++;
                            riga = 1;
                        } else {
                            // Header text, footer and grid are redrawn because each new page
                            // starts empty; the page number uses the totPagine from the counting
                            // pass.
                            pagina++;
                            document.newPage();
                            drawPaginaScheda(writer.getDirectContentUnder());
                            absText(writer,
                                    "MyFuelLog2: https://play.google.com/store/apps/details?id=com.dorvano.myfuellog2",
                                    32, 24, bfItalic, 8);
                            int yRiga = 800;
                            for (String rigaMittente : righeMittente) {
                                absText(writer, rigaMittente, 32, yRiga, bfBold, 12);
                                yRiga -= 12;
                            }
                            absText(writer, strTitolo, 320, 820, bfNormal, 10);
                            absText(writer, strPeriodo, 320, 785, bfNormal, 14);
                            absText(writer, dbMezzo.getTarga(), 320, 760, bfBold, 14);
                            absText(writer, strNote, 320, 736, bfNormal, 11);
                            absText(writer, pagina + "/" + totPagine, 540, 24, bfNormal, 10);
                            riga = 1;
                            colonna = 1;
                        }
                        // posY returns to 775 so the first entry of a fresh column lands at y 700.
                        posY = 775;
                    }

                    // Rows step down 75 points, close to one 75.56-point band. From posY 775 the
                    // eight rows sit at y 700, 625 and so on down to 175.
                    int nuovaY = posY - 75;
                    spesaTotale += dbConsumo.getImporto();
                    int posX;
                    // The right column starts at x 304, a few points past the separator at x 298.
                    if (colonna == 1)
                        posX = 32;
                    else
                        posX = 304;

                    // Within a column, the date is at offset 0, the fuel type at +80, the amount
                    // at +150 and the quantity with its unit at +205.
                    absText(writer,
                            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(dbConsumo.getDataRif()),
                            posX, nuovaY, bfNormal, 10);

                    String strLeg;
                    if (dbConsumo.getTipoRif() == 1)
                        strLeg = ctx.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()];
                    else
                        strLeg = ctx.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()];
                    absText(writer, strLeg, posX + 80, nuovaY, bfNormal, 10);

                    String strUnita;
                    // The unit abbreviation follows the same rule as the fuel name: type 1 uses
                    // the first unit, any other type the second.
                    if (dbConsumo.getTipoRif() == 1)
                        strUnita = ctx.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];
                    else
                        strUnita = ctx.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm2()];

                    absText(writer, currencyFormatter.format(dbConsumo.getImporto()), posX + 150, nuovaY, bfNormal, 10);
                    absText(writer, decimalFormatLt.format(dbConsumo.getQuantita()) + " " + strUnita, posX + 205, nuovaY, bfNormal, 10);

                    // Address text is the brand, if any, followed by the station address. The
                    // entry's own address is used only when the station address is empty.
                    if (bAddress) {
                        String strIndirizzo;
                        if (dbConsumo.getMarca() != null && !dbConsumo.getMarca().equals(""))
                            strIndirizzo = dbConsumo.getMarca() + " ";
                        else
                            strIndirizzo = "";
                        if (dbConsumo.getIndirizzoStazione() != null && !dbConsumo.getIndirizzoStazione().equals(""))
                            strIndirizzo = strIndirizzo + dbConsumo.getIndirizzoStazione();
                        else if (dbConsumo.getIndirizzo() != null && !dbConsumo.getIndirizzo().equals(""))
                            strIndirizzo = strIndirizzo + dbConsumo.getIndirizzo();
                        // posY - 89 is 14 points under the entry's baseline. The text wraps every
                        // 62 characters, going down 12 points per line.
                        absText(writer, strIndirizzo, posX, posY - 89, bfItalic, 8, 62);
                    }
                    posY = nuovaY;
                }
            }

            // Totals labels go in the bottom band, which the column separator does not split. They
            // are written after the loop, so they land only on the last page.
            absText(writer, ctx.getString(R.string.imponibile), 46, 70, bfNormal, 7);
            absText(writer, ctx.getString(R.string.VAT) + " %", 122, 70, bfNormal, 7);
            absText(writer, ctx.getString(R.string.imposta), 202, 70, bfNormal, 7);
            absText(writer, ctx.getString(R.string.total), 312, 70, bfNormal, 7);
            absText(writer, String.format(ctx.getString(R.string.km_iniziali), strKm), 412, 70, bfNormal, 7);
            absText(writer, String.format(ctx.getString(R.string.km_finali), strKm), 512, 70, bfNormal, 7);

            // The total covers every placed entry across all pages, not just the last page.
            absText(writer, currencyFormatter.format(spesaTotale), 312, 58, bfBold, 11);

            absText(writer, "" + odoIniziale, 412, 58, bfBold, 11);
            absText(writer, "" + odoFinale, 512, 58, bfBold, 11);

        } catch (Exception e) {
            e.printStackTrace();
            document.close();
            Toast.makeText(ctx, "The PDF could not be created.", Toast.LENGTH_SHORT).show();
            return;
        }

        document.close();

        uri = FileProvider.getUriForFile(ctx, "com.dorvano.myfuellog2.fileprovider", new File(strPath));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setType("application/pdf");

        try {
            ctx.startActivity(Intent.createChooser(emailIntent, ctx.getText(R.string.emailPDF)));
        } catch (Exception e1) {
            String reportStr = "There are no email clients installed.";
            Toast.makeText(ctx, reportStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the form grid on the given layer. First comes a 1.2-point outer rectangle of WIDTH ×
     * HEIGHT at (OFFSET_LEFT, OFFSET_BOTTOM). Then 0.4-point inner lines follow, all stroked
     * together at the end. The state is saved and restored so these line widths do not reach later
     * drawing.
     */
    private void drawPaginaScheda(PdfContentByte cb) {
        cb.saveState();
        cb.setLineWidth(1.2f);

        // DELTA ≈ 75.56 splits HEIGHT into 9 bands; eight inner lines are drawn, at DELTA times 1
        // to 8 above the bottom.
        final float DELTA = HEIGHT_LOCATION;
        cb.moveTo(OFFSET_LEFT, OFFSET_BOTTOM);
        cb.lineTo(WIDTH+OFFSET_LEFT, OFFSET_BOTTOM);
        cb.lineTo(WIDTH+OFFSET_LEFT, HEIGHT+OFFSET_BOTTOM);
        cb.lineTo(OFFSET_LEFT, HEIGHT+OFFSET_BOTTOM);
        cb.closePath();
        cb.stroke();

        cb.setLineWidth(0.4f);

        // vertical separator between the two columns
        cb.moveTo(OFFSET_LEFT+WIDTH/2f, OFFSET_BOTTOM+DELTA);
        cb.lineTo(OFFSET_LEFT+WIDTH/2f, OFFSET_BOTTOM+HEIGHT);
        // For i from 1 to 8, y runs from about 111.6 up to about 640.4. The top band above 640.4
        // holds the header text and the bottom band below 111.6 holds the totals.
        for(int i=1;i<9;i++) {
            float y= i*DELTA+OFFSET_BOTTOM;
            // Bands 2 and 6 start their short left segment at the rectangle edge; the others start
            // 24 points in. Both end at WIDTH_LOCATION.
            if((i==2) || (i==6)) {
                cb.moveTo(OFFSET_LEFT, y);
                cb.lineTo(OFFSET_LEFT+WIDTH_LOCATION, y);
            } else {
                cb.moveTo(OFFSET_LEFT+24, y);
                cb.lineTo(OFFSET_LEFT+WIDTH_LOCATION, y);
            }
            cb.moveTo(OFFSET_LEFT, y);
            cb.lineTo(OFFSET_LEFT+WIDTH, y);
        }
        cb.stroke();

        cb.restoreState();
    }

    /**
     * Sets the table's default cell to the trimmed text in a 10-point font and adds it. Settings
     * such as fill and border are left as the caller set them. text must not be null, since trim
     * is called on it.
     */
    private void insertCell(PdfPTable table1, String text, int align, int colspan, BaseFont bf1) {
        PdfPCell cell;

        cell = table1.getDefaultCell();
        Font fon1 = new Font(bf1, 10, Font.NORMAL);
        cell.setPhrase(new Phrase(text.trim(),fon1));
        cell.setHorizontalAlignment(align);
        cell.setColspan(colspan);
        // Empty or whitespace-only text gets a 10-point minimum height so the row does not
        // collapse.
        if(text.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10f);
        }
        table1.addCell(cell);

    }

    /**
     * Draws one line of text with its baseline at absolute page coordinates on the over-content
     * layer. The state is saved and restored so the font change stays local.
     */
    private static void absText(PdfWriter wri, String s, int _x, int _y, BaseFont bf1, int size) {
        PdfContentByte cb = wri.getDirectContent();
        cb.saveState();
        cb.beginText();
        cb.moveText(_x, _y);
        cb.setFontAndSize(bf1, size);
        cb.showText(s);
        cb.endText();
        cb.restoreState();
    }

    // writes the text in lines of at most max characters, each 12 points below the previous one
    private static void absText(PdfWriter wri, String s, int _x, int _y, BaseFont bf1, int size, int max) {
        // A do-while, so an empty string still draws one empty line. With 130 characters and max
        // 62, three lines of 62, 62 and 6 characters are drawn at y, y-12 and y-24.
        PdfContentByte cb = wri.getDirectContent();
        String riga;
        String resto = s;
        int y = _y;
        do {
            if(resto.length() > max) {
                riga = resto.substring(0, max);
                resto = resto.substring(max);
            } else {
                riga = resto;
                resto = null;
            }
            cb.saveState();
            cb.beginText();
            cb.moveText(_x, y);
            cb.setFontAndSize(bf1, size);
            cb.showText(riga);
            cb.endText();
            cb.restoreState();
            y -= 12;
        } while(resto != null);
    }

    /**
     * Draws one line in 9-point Helvetica (CP1252) at absolute coordinates. A font-creation or
     * document error is printed and nothing is drawn.
     */
    private static void absText(PdfWriter wri, String s, int _x, int _y) {
        PdfContentByte cb;

        try {
            cb = wri.getDirectContent();
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

            cb.saveState();
            cb.beginText();
            cb.moveText(_x, _y);
            cb.setFontAndSize(bf, 9);
            cb.showText(s);
            cb.endText();
            cb.restoreState();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
