/*
 * Builds a landscape A4 trip report PDF for one vehicle and one trip, then offers it through a
 * send chooser. preparaPDF loads the vehicle and the trip's stops and writes a title. Each stop
 * then gets a run of phrases with its time, distance, refuel and expense details, followed by
 * running totals of distance, volume and spending. The document is closed whether or not building
 * succeeded, and only a successful build is shared through FileProvider. absText draws one small
 * line at fixed page coordinates, outside the normal paragraph flow.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PdfViaggio {

    public PdfViaggio() {

    }

    /**
     * tappe must be non-empty: get(0) otherwise throws inside the try, and the empty file is still
     * closed but not offered.
     */
    public  void preparaPDF(final Context context, String mezzoId, String idViaggio, boolean soloTot) {
        Font fontBlueBold;
        Font fontBlue;
        Font font;
        Font fontBlueUL;
        Document document = new Document(PageSize.A4.rotate(), 10, 10, 10, 10);
        // Prints the rotated A4 size, with the landscape width before the height.
        System.out.println("Questo pagesize = " + document.getPageSize().getWidth()+"x"+document.getPageSize().getHeight());


        SqlMezzo sqlMezzo = new SqlMezzo();
        DbMezzo mezzo = sqlMezzo.getMezzo(mezzoId);
        SqlRif sqlRif = new SqlRif();
        // soloTot is handed to the query unchanged; the returned stop list drives everything
        // written below.
        List<TappaViaggio> tappe = sqlRif.getViaggio(mezzoId, idViaggio, soloTot,0);


        String prefixTitle = mezzo.getAnno()!=0 ? mezzo.getAnno() + " - ":"";
        // Same year prefix rule as the subject elsewhere, plus the localized trip word: anno 0 and
        // name Van give "'Van' " followed by that word and ".pdf".
        String nomeFile = "'" + mezzo.getNome() + "' " + context.getResources().getString(R.string.trip) + ".pdf";
        String eMailsubject = prefixTitle + nomeFile;

        DecimalFormat litriFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        litriFormat.setMaximumFractionDigits(4);
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        NumberFormat nf = NumberFormat.getNumberInstance();
        // The currency formatter is used for every amount; nf prints distances with the default
        // locale's grouping.
        NumberFormat numberFormat = TabAdapter.getInstance().getCurrencyFormatter();
        String strChilometri = TabAdapter.getInstance().getStrChilometri(mezzo);

        File folder = context.getExternalFilesDir(null);
        if (folder.canWrite()) {
            // Set by any exception, so the document can still be closed before deciding whether to
            // share.
            boolean fallito = false;
            try {
                File file2 = new File(folder.getAbsolutePath() + File.separator + "PDF");
                file2.mkdirs();


                // The path uses the untrimmed vehicle name; the share URI below repeats the same
                // expression.
                PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(context.getExternalFilesDir(null) + File.separator + "PDF" + File.separator + "Travel-" + mezzo.getNome()+".pdf"));

                document.open();

                BaseFont bf = null;
                BaseFont bfB = null;
                BaseFont bfI = null;


                // Same Roboto-then-Helvetica fallback: one failed load replaces all three base
                // fonts.
                try {
                    bf = BaseFont.createFont("/system/fonts/Roboto-Regular.ttf", "Identity-H", true);
                    bfB = BaseFont.createFont("/system/fonts/Roboto-Bold.ttf", "Identity-H", true);
                    bfI = BaseFont.createFont("/system/fonts/Roboto-Italic.ttf", "Identity-H", true);

                } catch (Exception exception) {
                    bfI = BaseFont.createFont(BaseFont.HELVETICA_OBLIQUE, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                    bfB = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                    bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                }
                // The title uses the italic base at 24 points; the three 11-point fonts serve stop
                // values, labels and total labels.
                font = new Font(bfI, 24.0f, Font.ITALIC);
                fontBlueBold = new Font(bfB, 11.0f, Font.BOLD);
                fontBlue = new Font(bf, 11.0f, Font.NORMAL);
                fontBlueUL = new Font(bfI, 11.0f, Font.ITALIC);

                // Drawn directly on the page content 16 points from the left and bottom edges of
                // the current page, independent of the paragraph flow.
                absText(pdfWriter,"MyFuelLog2: https://download.example/app", 16, 16);

                // The title combines the first stop's trip id with its date in long form.
                Paragraph paragraph = new Paragraph(context.getResources().getString(R.string.Viaggio) + ": " + tappe.get(0).getIdViaggio() + ", " + DateFormat.getDateInstance(DateFormat.LONG).format(tappe.get(0).getDataTappa()), font);
                document.add(paragraph);
                document.addTitle(context.getResources().getString(R.string.Viaggio));
                // t is 0 only for the first stop, which records the departure odometer.
                int t = 0;

                double totLitri = 0;
                double totSpesaRif = 0;
                double totSpesaViaggio = 0;
                int odoPartenza = 0;
                for (TappaViaggio tappa : tappe) {
                    document.add(new Phrase(tappa.getLabel()+" "));
                    document.add(new Phrase(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(tappa.getDataTappa()), fontBlueBold));
                    // Example: a departure at 10000 sets odoPartenza. A later stop at 10250 makes
                    // t 250, so that stop prints a distance total of 250.
                    if (t == 0) {
                        odoPartenza = tappa.getOdo();
                        document.add(new Phrase(" "+context.getResources().getString(R.string.Partenza), fontBlue));
                    }
                    else {
                        // from here on t holds the distance from the departure, which decides whether the km total is shown
                        t = tappa.getOdo()-odoPartenza;
                        // For tipo 120 the distance label is omitted, but the distance from the
                        // previous stop is still printed.
                        if (tappa.getTipoTappa() != 120)
                        document.add(new Phrase(" "+strChilometri+": ", fontBlue));
                        document.add(new Phrase(nf.format(tappa.getDaPrecedente()),  fontBlueBold));
                        String note = tappa.getNote();
                        if (!note.equals(""))
                            document.add(new Phrase(" "+note+" -",fontBlue));
                    }
                    if (!tappa.getIndirizzo().equals(""))
                        document.add(new Phrase(" "+tappa.getIndirizzo(),fontBlue));
                    boolean prefix = false;
                    boolean refuel = false;

                    // Any tipo below 99 counts as a refuel. Tipo 1 uses the first volume label and
                    // any other uses the second, and the stop's volume and refuel spend are added
                    // to the totals.
                    if (tappa.getTipoTappa() < 99) {
                        String tipo1String = tappa.getTipoTappa() == 1 ? TabAdapter.getInstance().getStrLitri1(mezzo).toLowerCase():TabAdapter.getInstance().getStrLitri2(mezzo).toLowerCase();
                        document.add(new Phrase(". "+context.getResources().getString(R.string.sostaPerRif) + ", " + tipo1String, fontBlue));
                        document.add(new Phrase(" " + litriFormat.format(tappa.getLitri()), fontBlueBold));
                        totLitri += tappa.getLitri();
                        totSpesaRif += tappa.getSpesaRif();
                        prefix = true;
                        refuel = true;
                    }
                    // Other spending is printed for this stop only and is not added to any total.
                    if (tappa.getSpesaAltro()>0) {
                        document.add(new Phrase( " " + context.getResources().getString(R.string.SpesaViaggio).toLowerCase() + ": ", fontBlue));
                        document.add(new Phrase(numberFormat.format(tappa.getSpesaAltro()), fontBlueBold));
                        prefix=true;
                    }
                    // The trip spending total adds getSpesaKm from every stop, whether or not it
                    // refuelled.
                    totSpesaViaggio += tappa.getSpesaKm();
                    // The totals label appears when this stop refuelled or spent, lies beyond the
                    // departure odometer, or has tipo 103; tipo 103 also pushes the label two
                    // lines down.
                    if (prefix || t > 0 || tappa.getTipoTappa() == 103) {
                        document.add(new Phrase(". ", fontBlue));
                        if (tappa.getTipoTappa()==103) {
                            document.add(Chunk.NEWLINE);
                            document.add(Chunk.NEWLINE);
                        }
                        document.add(new Phrase(context.getResources().getString(R.string.Totali) + ":", fontBlueUL));
                    }
                    // The distance total is measured from the departure odometer, not summed from
                    // the per-stop distances.
                    if (t > 0 || tappa.getTipoTappa() == 103) {
                        int km = tappa.getOdo() - odoPartenza;
                        document.add(new Phrase(" " + strChilometri + " ", fontBlueUL));
                        document.add(new Phrase(nf.format(km), fontBlueBold));
                    }
                    // The running volume is labelled with the first volume label even when the
                    // stop used the second one.
                    if (refuel || tappa.getTipoTappa() == 103) {
                        document.add(new Phrase(" " + TabAdapter.getInstance().getStrLitri1(mezzo).toLowerCase() + " ", fontBlueUL));
                        document.add(new Phrase(litriFormat.format(totLitri), fontBlueBold));
                    }
                    if (prefix || (tappa.getTipoTappa() == 103)) {
                        document.add(new Phrase(" " + context.getResources().getString(R.string.SpesaViaggio).toLowerCase()+" ", fontBlueUL));
                        document.add(new Phrase(numberFormat.format(totSpesaViaggio), fontBlueBold));
                        // Only tipo 103 adds the refuel spending subtotal in parentheses.
                        if (tappa.getTipoTappa() == 103) {
                            document.add(new Phrase(" (" + context.getResources().getString(R.string.carburante_png) + " ", fontBlue));
                            document.add(new Phrase(numberFormat.format(totSpesaRif), fontBlueBold));
                            document.add(new Phrase(")", fontBlue));
                        }
                    }
                    // A tipo 3 stop gets no line break, so the next stop continues on the same
                    // line.
                    if (tappa.getTipoTappa() != 3)
                        document.add(Chunk.NEWLINE);
                    // Moves t past 0 after the first stop; every later stop overwrites t before
                    // reading it.
                    t++;
                }


            } catch (Exception e) {
                e.printStackTrace();
                fallito = true;
            }

            // Runs even after an exception; a partial file is then not shared.
            document.close();

            if (fallito) {
                Toast.makeText(context, "The PDF could not be created.", Toast.LENGTH_SHORT).show();
                return;
            }


            // Must repeat the writer's path exactly and use the authority declared for the app's
            // FileProvider.
            Uri uri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", new File(context.getExternalFilesDir(null) + File.separator + "PDF" + File.separator + "Travel-" + mezzo.getNome()+".pdf"));

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,eMailsubject);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setType("application/pdf");

            try {
                // the user can choose the email client
                context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.emailPDF)));

            } catch (Exception e) {
                // Shown when starting the chooser throws, for example when no activity accepts the
                // PDF.
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * Uses its own non-embedded Helvetica at 9 points. saveState and restoreState leave the direct
     * content's graphics state as it was for later drawing. Coordinates are in points from the
     * page's bottom-left corner. On a font or document error the trace is printed and nothing is
     * drawn.
     */
    private static void absText (PdfWriter pdfWriter, String tx, int x, int y){
        BaseFont bf = null;
        try {
            PdfContentByte cb = pdfWriter.getDirectContent();
            bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            cb.saveState();
            cb.beginText();
            cb.moveText(x, y);
            cb.setFontAndSize(bf, 9);
            cb.showText(tx);
            cb.endText();
            cb.restoreState();
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }

    }
}
