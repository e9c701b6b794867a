/*
 * Builds an A4 PDF listing a vehicle's trips that carry a mileage reimbursement, then offers it
 * through a share chooser. preparaPDF loads the vehicle and its trips and writes the file under
 * the app's external files directory. It fills a seven-column table through insertCell, appends a
 * totals row, and closes the document before sending it. MyFooter is attached to the writer and
 * stamps a line at the bottom of every page. Nothing is written or sent when that directory is not
 * writable.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Prepara il file PDF per il rimborso chilometrico
 *
 */

public class PdfRimborsoKm {


    private long dataInizio, dataFine;
    private String periodo;
    private boolean includeRefuelings;
    private boolean naturalOrder;


    public PdfRimborsoKm() {
    }


    /**
     * filtroViaggi limits the table to the trip with that id, or includes all trips when null.
     * dtFrom and dtTo are exclusive bounds on the trip start time in milliseconds, and a dtTo of 0
     * means no upper bound.
     */
    public void preparaPDF(Context context, String mezzoId, String filtroViaggi, long dtFrom, long dtTo, int ordineArg, int includi) {

        DbMezzo automobile = new SqlMezzo().getMezzo(mezzoId);

        ArrayList<Viaggio> viaggi = new SqlRif().getAllViaggi(mezzoId);
        // Rows follow the reverse of the order returned by getAllViaggi.
        Collections.reverse(viaggi);
        // For example, year 2015 and name Van give "2015 - 'Van'.pdf"; a year of 0 leaves only the
        // quoted name.
        String mailSubject = (automobile.getAnno() != 0 ? automobile.getAnno() + " - " : "") + "'" + automobile.getNome() + "'" + ".pdf";
        DecimalFormat format0 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        format0.setMaximumFractionDigits(4);
        // Rates print with zero to four decimals, so 0.42 prints as 0.42 and 1.0 as 1.
        format0 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        format0.setMaximumFractionDigits(4);
        format0.setMinimumFractionDigits(0);

        Rectangle ra = PageSize.A4;
        // 10-point margins on all four sides.
        Document document = new Document(ra, 10, 10, 10, 10);

        File path = context.getExternalFilesDir(null);
        // The file name depends only on the vehicle name, so each run overwrites the earlier
        // report for that vehicle.
        String base = context.getExternalFilesDir(null) + File.separator + "PDF" + File.separator + context.getString(R.string.mileage_reimbursement) + "-" + automobile.getNome().trim() + ".pdf";
        String icona = TabAdapter.getInstance().getStrChilometriEsteso(automobile);
        String strChilometri = TabAdapter.getInstance().getStrChilometri(automobile);
        BaseFont bf1 = null;
        BaseFont bf2 = null;
        BaseFont bf3 = null;

        File f;
        /* Controllo se la directory scrivibile */
        if (path.canWrite()) {
            FileOutputStream fil = null;
            try {
                f = new File((path.getAbsolutePath()) + File.separator + "PDF");
                // Creates the PDF subdirectory that base points into; the FileOutputStream below
                // would fail without it.
                f.mkdirs();

                try {
                    // Roboto from the system fonts with Identity-H encoding covers Unicode text.
                    // If any of the three fails to load, all three are replaced by the built-in
                    // Helvetica family with Cp1252.
                    bf1 = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", "Identity-H", true);
                    bf2 = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", "Identity-H", true);
                    bf3 = BaseFont.createFont("/system/fonts/Roboto-Italic.ttf", "Identity-H", true);

                } catch (Exception ef) {
                    bf3 = BaseFont.createFont("Helvetica-Oblique", "Cp1252", false);
                    bf2 = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);
                    bf1 = BaseFont.createFont("Helvetica", "Cp1252", false);
                }
                Font ttf = new Font(bf1, 13, Font.NORMAL);

                fil = new FileOutputStream(base);

                // MyFooter runs at the end of every page, including the last one, which ends on
                // document.close.
                PdfWriter.getInstance(document, fil).setPageEvent(new MyFooter());


                document.open();
                String titolo = context.getResources().getString(R.string.mileage_reimbursement);
                titolo += ": " + automobile.getTarga() + " " + automobile.getNome();
                Paragraph par = new Paragraph(titolo, ttf);
                document.add(par);
                // The relative widths sum to 73, so the date column gets 13/73, about 18%, of the
                // full table width.
                final int WIDTHS[] = {13, 20, 5, 5, 10, 10, 10};              //larghezza di ogni singola colonna
                {
                    // create a 7 column table
                    PdfPTable bontable = new PdfPTable(7);

                    // spacing before the table
                    bontable.setSpacingBefore(10f);
                    // insertCell fills and adds the table's default cell, so these padding, border
                    // and alignment settings apply to every cell.
                    bontable.setWidths(WIDTHS);
                    bontable.setWidthPercentage(100f);
                    bontable.getDefaultCell().setPadding(3f);
                    // Header cells get a 1.5 border; once the header row is set, the border drops
                    // to 0.5 for data and totals rows.
                    bontable.getDefaultCell().setBorderWidth(1.5f);
                    bontable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                    insertCell(bontable, context.getResources().getString(R.string.data), Element.ALIGN_CENTER, 1, bf2);
                    insertCell(bontable, context.getResources().getString(R.string.trip), Element.ALIGN_LEFT, 1, bf2);
                    insertCell(bontable, context.getResources().getString(R.string.km_iniziali, strChilometri), Element.ALIGN_LEFT, 1, bf2);
                    insertCell(bontable, context.getResources().getString(R.string.km_finali, strChilometri), Element.ALIGN_LEFT, 1, bf2);
                    insertCell(bontable, icona, Element.ALIGN_RIGHT, 1, bf2);
                    insertCell(bontable, context.getResources().getString(R.string.mileage_reimbursement), Element.ALIGN_RIGHT, 1, bf2);
                    insertCell(bontable, context.getResources().getString(R.string.total), Element.ALIGN_RIGHT, 1, bf2);
                    // The first row repeats as a header on each new page.
                    bontable.setHeaderRows(1);
                    bontable.getDefaultCell().setBorderWidth(.5f);
                    double totimb = 0, vv;
                    int kmTot = 0;
                    Calendar c = Calendar.getInstance(Locale.getDefault());
                    if (dtTo == 0) dtTo = Long.MAX_VALUE;
                    for (Viaggio v: viaggi) {
                        if (filtroViaggi!=null && !v.getId().equals(filtroViaggi)) continue;
                        if (v.getConRimborsoKm() > 0) {
                            c.setTime(v.getDataStart());
                            long daq = c.getTimeInMillis();
                            // Both bounds are strict, so a trip starting exactly at dtFrom is left
                            // out.
                            if ((daq > dtFrom) && (daq < dtTo)) {
                                double kmtot = v.getOdoEnd()-v.getOdoStart();
                                double rimb = kmtot * v.getRimborsoKm() ;
                                System.out.println("ABABAB Viaggio "+v.getNome()+ "  rimb:"+v.getConRimborsoKm() + " km ="+kmtot + " rimborso Km "+v.getRimborsoKm()+" = "+rimb);
                                // The amount is distance times rate: odometer 12000 to 12150 at
                                // 0.42 gives 150 × 0.42 = 63.0.
                                vv = (v.getOdoEnd() - v.getOdoStart()) * v.getRimborsoKm();
                                insertCell(bontable, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(v.getDataStart()), Element.ALIGN_CENTER, 1, bf1);
                                insertCell(bontable, v.getNome(), Element.ALIGN_LEFT, 1, bf1);
                                insertCell(bontable, v.getOdoStart()+"", Element.ALIGN_RIGHT, 1, bf1);
                                insertCell(bontable, v.getOdoEnd()+"", Element.ALIGN_RIGHT, 1, bf1);
                                insertCell(bontable, (v.getOdoEnd()- v.getOdoStart())+"", Element.ALIGN_RIGHT, 1, bf1);
                                insertCell(bontable, format0.format(v.getRimborsoKm()), Element.ALIGN_RIGHT, 1, bf1);
                                insertCell(bontable, TabAdapter.getInstance().getCurrencyFormatter().format(vv), Element.ALIGN_RIGHT, 1, bf1);
                                kmTot += v.getOdoEnd()- v.getOdoStart();
                                totimb += vv;

                            }
                        }
                    }
                    // In the totals row, the label spans the date, trip and two odometer columns.
                    // The distance sits under the distance column, and the amount spans the last
                    // two columns, filling exactly seven.
                    insertCell(bontable, context.getString(R.string.total), Element.ALIGN_RIGHT, 4, bf2);
                    insertCell(bontable, ""+kmTot, Element.ALIGN_RIGHT, 1, bf2);
                    insertCell(bontable, TabAdapter.getInstance().getCurrencyFormatter().format(totimb), Element.ALIGN_RIGHT, 2, bf2);

                    document.add(bontable);
                }
            } catch (Exception ef) {
                ef.printStackTrace();
            }

            // Closing finishes the PDF file, which must happen before it is shared.
            document.close();

            /* Mando la mail */
            Uri attachmentUri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", new File(base));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            i.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            i.setType("application/pdf");
            try {
                context.startActivity(Intent.createChooser(i, context.getText(R.string.emailPDF)));
            } catch (Exception ex) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * At the end of each page, draws the shared_by text, formatted with the app name, centred at
     * the bottom margin in 7-point italic. On A4 with 10-point margins, x = (585 − 10) / 2 + 10 =
     * 297.5, the page centre, and y = bottom() = 10.
     */
    class MyFooter extends PdfPageEventHelper {
        Font ffont = new Font(Font.FontFamily.UNDEFINED, 7, Font.ITALIC);

        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            String text = MyApplication.getInstance().getAppContext().getResources().getString(R.string.shared_by);

            text = String.format(Locale.getDefault(), text, MyApplication.getInstance().getAppContext().getResources().getString(R.string.app_name));
            float textSize = 0;
            float x = (((document.right() - document.left()) / 2) + document.leftMargin());
            float y = document.bottom() - textSize;

            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(text, ffont), x, y, 0);

        }

    }


    /**
     * Reuses the table's default cell. Each call sets its phrase in 10-point type, its alignment
     * and its column span before adding it, so every cell also carries the table defaults set
     * earlier. Blank text gets a minimum height of 10 so the cell keeps some height.
     */
    private void insertCell(PdfPTable table, String text, int align, int colspan, BaseFont bf) {
        PdfPCell cella = table.getDefaultCell();
        Font ttf2 = new Font(bf, 10, Font.NORMAL);


        cella.setPhrase(new Phrase(text.trim(), ttf2));
        cella.setHorizontalAlignment(align);
        cella.setColspan(colspan);

        if (text.trim().equalsIgnoreCase("")) {
            cella.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cella);

    }



}
