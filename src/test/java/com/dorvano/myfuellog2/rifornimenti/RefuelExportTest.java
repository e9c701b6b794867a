/*
 * Robolectric tests of sharing the refuel list. Each of the four export types chosen in the share
 * dialog must produce a non-empty file offered through a chooser, and the CSV, Excel and PDF
 * contents are read back and compared. share drives the dialog and turns the content Uri handed to
 * the chooser back into a file path, so each test can open the file with the library for its
 * format.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.ListaRifFragmentTest.refuel;
import static com.dorvano.myfuellog2.rifornimenti.ListaRifFragmentTest.tab;
import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/** The refuel list shared as PDF, Excel, CSV and PDF sheet. */
@RunWith(RobolectricTestRunner.class)
public class RefuelExportTest {

    /**
     * Two refuels, Jan 10 at 1000 km and Jan 12 at 1500 km, then the List tab of the pager.
     */
    static ListaRifFragment listOfTwo(MainActivity main) {
        refuel(1, 10, 1000, 40, 60, "Eni");
        refuel(1, 12, 1500, 30, 48, "Q8");
        Host.tapDrawer(main, 2);
        settle();
        return (ListaRifFragment) tab(main, 1);
    }

    /** The share button, the type chosen, OK; returns the file handed to the share sheet. */
    static File share(MainActivity main, ListaRifFragment list, int type, String businessName) {
        list.getView().findViewById(R.id.share).performClick();
        settle();
        MaterialDialog dialog = latestMaterialDialog();
        ((Spinner) dialog.findViewById(R.id.spinTipo)).setSelection(type);
        settle();
        if (businessName != null) ((EditText) dialog.findViewById(R.id.business_name)).setText(businessName);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        // The share intent is the next activity Robolectric recorded as started; it must be a
        // chooser wrapping an ACTION_SEND.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorvano.myfuellog2.fileprovider", stream.getAuthority());
        // The Uri path begins with the provider's root name; dropping that first segment leaves
        // the path under the external files dir, so /root/a/b.csv becomes a/b.csv.
        File file = new File(main.getExternalFilesDir(null), stream.getPath().replaceFirst("^/[^/]+/", ""));
        return file;
    }

    @Test
    public void eachExportTypeWritesItsFileAndOffersItToShare() throws Exception {
        MainActivity main = start();
        ListaRifFragment list = listOfTwo(main);
        for (int type = 0; type < 4; type++) {
            // Only the sheet, type 3, takes a business name.
            File f = share(main, list, type, type == 3 ? "Rossi Srl" : null);
            assertTrue(f.toString(), f.length() > 0);
            assertTrue(f.getName(), f.getName().endsWith(new String[]{".pdf", ".xls", ".csv", ".pdf"}[type]));
        }
    }

    static List<String> lines(File f) throws Exception {
        List<String> lines = new ArrayList<>();
        // Narrow and non-breaking spaces from the date formats become plain spaces, so the lines
        // compare as written.
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) lines.add(l.replaceAll("[\u202f\u00a0]", " "));
        return lines;
    }

    static String pdfText(File f) throws Exception {
        PdfReader reader = new PdfReader(f.getAbsolutePath());
        // The export must fit on one page; only page 1 is read.
        assertEquals(1, reader.getNumberOfPages());
        return PdfTextExtractor.getTextFromPage(reader, 1).replaceAll("[\u202f\u00a0]", " ");
    }

    @Test
    public void theCsvAndExcelFilesHoldOneRowPerRefuelNewestFirst() throws Exception {
        MainActivity main = start();
        ListaRifFragment list = listOfTwo(main);
        // Tab-separated quoted fields, newest first; km is the distance since the previous refuel,
        // 0 for the first, and Notes holds the station name followed by a space.
        assertEquals(Arrays.asList(
                "\"Date\"\t\"Odometer\"\t\"km\"\t\"Partial\"\t\"Amount\"\t\"Quantity\"\t\"Fuel\"\t\"Address\"\t\"Notes\"",
                "\"1/12/23, 12:00 PM\"\t\"1500\"\t\"500\"\t\"No\"\t\"48.00\"\t\"30\"\t\"Other\"\t\"\"\t\"Q8 \"",
                "\"1/10/23, 12:00 PM\"\t\"1000\"\t\"0\"\t\"No\"\t\"60.00\"\t\"40\"\t\"Other\"\t\"\"\t\"Eni \""),
                lines(share(main, list, 2, null)));

        Sheet sheet = Workbook.getWorkbook(share(main, list, 1, null)).getSheet(0);
        // Five rows: the header is at index 2, followed by the two refuels.
        assertEquals(5, sheet.getRows());
        assertEquals("Date|Odometer|km|Partial|Amount|Quantity|Fuel|Address|Notes|", row(sheet, 2));
        // Starting after the first "|" drops the date cell, so only the other columns are
        // compared.
        assertEquals("1500|500|No|48|30|Other||Q8|", row(sheet, 3).substring(row(sheet, 3).indexOf('|') + 1));
        assertEquals("1000|0|No|60|40|Other||Eni|", row(sheet, 4).substring(row(sheet, 4).indexOf('|') + 1));
    }

    /**
     * Contents of every cell in row r, each followed by "|".
     */
    static String row(Sheet sheet, int r) {
        StringBuilder sb = new StringBuilder();
        for (Cell c : sheet.getRow(r)) sb.append(c.getContents()).append('|');
        return sb.toString();
    }

    @Test
    public void thePdfListsTheRefuelsWithTotalsAndTheSheetCarriesTheBusinessName() throws Exception {
        MainActivity main = start();
        ListaRifFragment list = listOfTwo(main);
        String entries = pdfText(share(main, list, 0, null));
        // The first refuel has no earlier odometer, so its consumption prints as (...); the totals
        // are 500 km, 60+48 = 108.00 and 40+30 = 70.000 l.
        assertTrue(entries, entries.contains("1/12/23, 12:00 PM 1500 500 48.00 30.000 6.00 l/100km Other Q8\n"
                + "1/10/23, 12:00 PM 1000 0 60.00 40.000 (...) Other Eni\nTotal 500 108.00 70.000"));

        String form = pdfText(share(main, list, 3, "Rossi Srl"));
        assertTrue(form, form.startsWith("Fuel purchase\nRossi Srl\n"));
        // The sheet lists the refuels oldest first, unlike the list export.
        assertTrue(form, form.contains("Jan 10, 2023 Other $60.00 40.000 l\nJan 12, 2023 Other $48.00 30.000 l"));
        // The total amount, then the odometers 1000 and 1500 of the two refuels.
        assertTrue(form, form.contains("$108.00 1000 1500"));
        list.getView().findViewById(R.id.share).performClick();   // the name is kept for the next time
        settle();
        assertEquals("Rossi Srl", ((EditText) latestMaterialDialog().findViewById(R.id.business_name)).getText().toString());
    }
}
