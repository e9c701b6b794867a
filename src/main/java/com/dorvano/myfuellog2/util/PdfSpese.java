/*
 * Builds a landscape A4 expense report PDF for one vehicle and offers it through a send chooser.
 * Callers set the period, the optional explicit bounds, the refuel flag, the order flag and
 * optionally the item list, then call preparaPDF. It resolves the date window, then writes a
 * five-column table of the matching entries with a running total to the PDF subfolder of the app's
 * external files folder. It then shares the file through FileProvider. insertCell reuses the
 * table's single default cell, so fill, border and height set between calls carry over to every
 * later cell.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfSpese {
    private long dataInizio;
    private long dataFine;
    private String periodo;
    private boolean includeRefuelings;
    private boolean naturalOrder;
    private String vediFuel = "";
    /**
     * Defaults to an empty list, so preparaPDF uses this list instead of the database query unless
     * it is set to null; an empty list yields a table with only the header and total rows.
     */
    private List <DbManutenzione> mContentItems = new ArrayList<>();

    public List <DbManutenzione> getmContentItems() {
        return mContentItems;
    }
    public void setmContentItems(List <DbManutenzione> cItems) {
        this.mContentItems = cItems;
    }

    public void setDataInizio(long dataInizio) { this.dataInizio = dataInizio;    }
    public void setDataFine(long dataFine) { this.dataFine = dataFine;    }
    public void setIncludeRefuelings(boolean includeRefuelings) { this.includeRefuelings = includeRefuelings;    }
    public void setNaturalOrder(boolean naturalOrder) { this.naturalOrder = naturalOrder;    }
    public void setPeriodo(String periodo) { this.periodo = periodo;}


    /**
     * Requires setPeriodo to have been called, because periodo is read before anything else.
     * Nothing at all happens when the external files folder is not writable.
     */
    public  void preparaPDF(Context context, String mezzoId) {


        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo = sqlMezzo.getMezzo(mezzoId);

        Date d1;
        Date d2;
        // Period "7" takes its bounds from dataInizio and dataFine; any other value asks
        // TabAdapter for an interval, whose first and second elements become the lower and upper
        // bounds.
        if (periodo.equals("7")) {
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTimeInMillis(dataInizio);
            d1 = c.getTime();
            c.setTimeInMillis(dataFine);
            d2 = c.getTime();
        } else {
            Date[] da = TabAdapter.calcolaIntervalloDate(periodo);
            d1 = da[0];
            d2 = da[1];
        }


        // With anno 0 and name Van the subject is "'Van'.pdf"; with any non-zero anno N it becomes
        // "N - 'Van'.pdf".
        String prefixTitle = mezzo.getAnno()!=0 ? mezzo.getAnno() + " - ":"";
        String nomeFile = "'" + mezzo.getNome() + "'" + ".pdf";
        String eMailsubject = prefixTitle + nomeFile;

        DecimalFormat litriFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        litriFormat.setMaximumFractionDigits(4);
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        // Amounts get exactly two decimals: 7.5 is shown as 7.50, or 7,50 under a comma-decimal
        // locale.
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        String strChilometri = TabAdapter.getInstance().getStrChilometri(mezzo);


        Font font;
        // Rotating A4 gives a landscape page; the four 10-point values are the left, right, top
        // and bottom margins.
        Document document = new Document(PageSize.A4.rotate(), 10, 10, 10, 10);

        File folder = context.getExternalFilesDir(null);
        if (folder.canWrite()) {
            try {
                File file2 = new File(folder.getAbsolutePath() + File.separator + "PDF");
                // The result of mkdirs is not checked, so a missing folder only surfaces when the
                // output stream is opened below and the outer catch reports it.
                file2.mkdirs();

                BaseFont bf = null;
                BaseFont bfB = null;
                BaseFont bfI = null;


                // Loads the device's Roboto files, embedded with Identity-H encoding; if any of
                // the three fails, all three are replaced by non-embedded Helvetica variants in
                // CP1252, so the report keeps one typeface family.
                try {
                    bf = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", "Identity-H", true);
                    bfB = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", "Identity-H", true);
                    bfI = BaseFont.createFont("/system/fonts/Roboto-Italic.ttf", "Identity-H", true);

                } catch (Exception exception) {
                    bfI = BaseFont.createFont(BaseFont.HELVETICA_OBLIQUE, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                    bfB = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                    bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                }
                font = new Font(bf, 13.0f, Font.NORMAL);

                ///////////////////////////////////////////////////////////
                PdfWriter.getInstance(document, new FileOutputStream(String.valueOf(context.getExternalFilesDir(null)) + File.separator + "PDF" + File.separator + "" + "Expenses-" + mezzo.getNome().trim() + ".pdf"));

                // The writer must be attached before open. The same output path is rebuilt later
                // for the share URI, so both expressions must stay identical.
                document.open();

                Paragraph paragraph = new Paragraph(context.getResources().getString(R.string.Targa) + ": " + mezzo.getTarga() + " " + mezzo.getNome(), font);
                document.add(paragraph);


                //table
                PdfPTable table = new PdfPTable(5);
                table.setSpacingBefore(10);

                // Set size in percents.
                int[] header = {15, 21, 12, 12, 40};
                // Relative widths summing to 100, in the order the header cells are added: date
                // 15, expense 21, odometer 12, amount 12, notes 40.
                table.setWidths(header);

                //Table total width 100%.
                table.setWidthPercentage(100);

                // These defaults reach every cell because insertCell adds the default cell itself.
                table.getDefaultCell().setPadding(3);
                table.getDefaultCell().setBorderWidth(1.5f);
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);


                //write the table header
                insertCell(table, context.getResources().getString(R.string.data), Element.ALIGN_CENTER, 1, bfB);
                insertCell(table, context.getResources().getString(R.string.expense), Element.ALIGN_LEFT, 1, bfB);
                insertCell(table, context.getResources().getString(R.string.odo), Element.ALIGN_RIGHT, 1, bfB);
                insertCell(table, context.getResources().getString(R.string.importo), Element.ALIGN_RIGHT, 1, bfB);
                insertCell(table, context.getResources().getString(R.string.Note), Element.ALIGN_LEFT, 1, bfB);
                // The first row repeats at the top of each page the table spills onto.
                table.setHeaderRows(1);

                // Header cells were added with the 1.5 border; lowering it now gives every data
                // and total cell a 0.5 border.
                table.getDefaultCell().setBorderWidth(0.5f);

                Calendar c = Calendar.getInstance(Locale.getDefault());
                boolean soloAcquisti = false;
                SqlManutenzione sqlManutenzione = new SqlManutenzione();
                // The refuel flag is handed to the query as "t" or "n".
                String incFR = includeRefuelings ? "t" : "n";
                double tot = 0;
                // Counts printed rows and drives the alternating shading.
                int t = 0;
                List<DbManutenzione> elencoCompleto;
                // A supplied list bypasses both the query and the date filter. periodo is
                // overwritten with "0", and that value stays in the field for later calls. The
                // copy, not the caller's list, is reversed when naturalOrder is set.
                if (mContentItems != null) {
                    elencoCompleto = new ArrayList(mContentItems);
                    if (naturalOrder) Collections.reverse(elencoCompleto);
                    periodo = "0";
                } else
                    elencoCompleto = sqlManutenzione.getAllManutenzione(mezzoId, naturalOrder, soloAcquisti, incFR, null, 0,0);
                for (DbManutenzione db : elencoCompleto) {
                    c.setTimeInMillis(db.getDataManutenzione());
                    Date d = c.getTime();

                    // Rows with no tab id, or with tab id "T", are left out of both the table and
                    // the total.
                    if (db.getTabId() != null) {
                        if (!db.getTabId().equals("T")) {


                            // Bounds are inclusive: a row dated exactly at d1 or d2 is kept.
                            if (!periodo.equals("0")) {
                                if (d.before(d1))
                                    continue;
                                if (d.after(d2))
                                    continue;
                            }

                            // The icon name with its .png text removed is the key used to look up
                            // the expense description.
                            String imageFile = db.getIcona().replaceAll(".png", "");
                            String descrizione = DBAdapter.getInstance().getDescrizioneSpesa(imageFile);
                            t++;
                            // Rows 1, 3, 5 and so on get a light grey fill. It is set before their
                            // five cells and reset to white after them, so the shading alternates.
                            if (t % 2 == 1)
                                table.getDefaultCell().setGrayFill(0.9f);
                            // Only rows that pass the filters add to the total.
                            tot += db.getPrezzo();
                            System.out.println("Questa data " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d));
                            // Short date and time in the device locale.
                            insertCell(table, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d), Element.ALIGN_CENTER, 1, bf);
                            insertCell(table, descrizione, Element.ALIGN_LEFT, 1, bf);
                            // The odometer is printed as a raw integer string, without grouping.
                            insertCell(table, db.getOdo()+"", Element.ALIGN_RIGHT, 1, bf);
                            insertCell(table, df.format(db.getPrezzo()), Element.ALIGN_RIGHT, 1, bf);
                            insertCell(table, db.getNote(), Element.ALIGN_LEFT, 1, bf);

                            if (t % 2 == 1)
                                table.getDefaultCell().setGrayFill(1f);

                        }
                    }
                }
                // The label spans three columns and the amount one, so the borderless empty cell
                // below completes the five-column row: 3 + 1 + 1 = 5.
                insertCell(table, context.getString(R.string.total), Element.ALIGN_RIGHT, 3, bfB);
                insertCell(table, df.format(tot), Element.ALIGN_RIGHT, 1, bfB);

                table.getDefaultCell().setBorderWidth(0);
                // Empty text triggers insertCell's 10-point minimum height.
                insertCell(table, "", Element.ALIGN_RIGHT, 1, bf);

                try {
                    // A failure while adding the table is only printed, so the file is still
                    // closed and offered.
                    document.add(table);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                // Any other failure while building closes the document if it was opened and
                // returns before sharing.
                e.printStackTrace();
                Toast.makeText(context, "The PDF could not be created.", Toast.LENGTH_SHORT).show();
                if (document.isOpen())
                    document.close();
                return;
            }

            // Reached only when building the content above did not throw.
            document.close();


            // The authority must match the FileProvider declared for the app, and the path must
            // equal the one the writer used above.
            Uri uri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", new File(String.valueOf(context.getExternalFilesDir(null)) + File.separator + "PDF" + File.separator + "" + "Expenses-" + mezzo.getNome().trim() + ".pdf"));

            // Sends the PDF as a stream with the subject built earlier; any app that accepts
            // application/pdf can be picked.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, eMailsubject);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setType("application/pdf");

            try {
                // the user can choose the email client
                context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.emailPDF)));

            } catch (Exception e) {
                // Reached when starting the chooser throws, for example when no activity accepts
                // it.
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Mutates and re-adds the table's default cell, so alignment, colspan and any minimum height
     * set here remain on it for later calls. text must be non-null, because it is trimmed. Text is
     * always set at 10 points, and boldness comes only from passing the bold base font.
     */
    private void insertCell(PdfPTable table, String text, int align, int colspan, BaseFont bf) {

        //reuse the table's default cell with the specified Text and Font
        PdfPCell cell = table.getDefaultCell();

        Font f = new Font(bf, 10.0f, Font.NORMAL);
        Phrase p = new Phrase(text.trim(), f);
        cell.setPhrase(p);


        //set the cell alignment
        cell.setHorizontalAlignment(align);
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan);
        //in case there is no text and you want to create an empty row
        if (text.trim().equalsIgnoreCase("")) {
            // Gives an empty cell some height so its row does not collapse; the setting stays on
            // the default cell afterwards.
            cell.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cell);

    }


}
