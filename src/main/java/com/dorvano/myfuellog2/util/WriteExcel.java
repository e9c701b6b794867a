/*
 * Builds a one-sheet Excel workbook with the JExcel (jxl) library. Callers set the path with
 * `setOutputFile` and the sheet name with `setNomeSheet`, then call `createSheet`, which opens the
 * workbook and keeps the `Context`. `createLabel` then builds the shared cell formats. The `add*`
 * methods place cells by column (`fieldStart`) and row (`numVal`). `closeSheet` sizes the columns
 * to their content, writes the file and closes it. The label, caption, header and decimal methods
 * use formats from `createLabel`, and `addDate` uses the context from `createSheet`, so that order
 * matters.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class WriteExcel {

    /**
     * Shared formats, all created by `createLabel` and reused for every cell of their kind.
     */
    private WritableCellFormat timesBold;
    private WritableCellFormat testata;
    private WritableCellFormat times;
    private WritableCellFormat times22;
    private WritableCellFormat formatDefault;
    private WritableCellFormat formatYellow;
    private String inputFile;
    private String nomeSheet;
    private CellView cv;
    private WritableWorkbook workbook;
    private WritableSheet sheet;

    private String[] letters = { "", "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z" };

    private Context context;

    public void setOutputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * Opens the workbook at the path from `setOutputFile` with the given locale. It creates the
     * sheet at index 0 and reads it back, so every later cell goes to that single sheet.
     */
    public void createSheet(Locale locale, Context context) throws IOException, WriteException {
        // create a File object for the output file
        File outputFile = new File(inputFile);
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(locale);

        // create an Excel file

        workbook = Workbook.createWorkbook(outputFile, ws);

        // create an Excel sheet
        workbook.createSheet(nomeSheet, 0);
        sheet = workbook.getSheet(0);

        this.context = context;
    }

    public void closeSheet() throws IOException, WriteException {
        // Column widths are set before `write`, so they are part of the saved file.
        sheetAutoFitColumns(sheet);
        try {
            workbook.write();
        } finally {
            workbook.close();
        }
    }

    /**
     * Builds the shared formats: 10pt Times, 22pt Times for captions, 10pt Arial for plain labels
     * and decimals, and a yellow-background variant. It also builds bold Times and a header style
     * with a light green fill, a thin green top border and a medium green bottom border.
     */
    public void createLabel(int numVal) throws WriteException {
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10);
        times = new WritableCellFormat(times10pt);
        times.setWrap(false);

        WritableFont times22pt = new WritableFont(WritableFont.TIMES, 22);
        times22 = new WritableCellFormat(times22pt);
        times22.setWrap(false);
        times22.setShrinkToFit(false);

        WritableFont ariale10pt = new WritableFont(WritableFont.ARIAL, 10);
        formatDefault = new WritableCellFormat(ariale10pt);
        formatDefault.setWrap(false);
        formatDefault.setShrinkToFit(false);

        formatYellow = new WritableCellFormat(ariale10pt);
        formatYellow.setWrap(false);
        formatYellow.setShrinkToFit(false);
        formatYellow.setBackground(Colour.YELLOW);

        WritableFont timesbd10pt = new WritableFont(WritableFont.TIMES, 10,WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(timesbd10pt);
        timesBold.setWrap(false);

        testata = new WritableCellFormat(timesbd10pt);
        testata.setWrap(false);
        testata.setBackground(Colour.LIGHT_GREEN);
        testata.setBorder(Border.TOP,BorderLineStyle.THIN,Colour.GREEN);
        testata.setBorder(Border.BOTTOM,BorderLineStyle.MEDIUM,Colour.GREEN);
    }

    /**
     * Widens each column to its longest non-empty trimmed text. For example, a longest value of 10
     * characters gives 10 × 256 + 200 = 2760 units. Columns with no cells or only empty text keep
     * their current width.
     */
    private void sheetAutoFitColumns(WritableSheet sheet) {
        for (int i = 0; i < sheet.getColumns(); i++)
        {
            Cell[] cells = sheet.getColumn(i);

            if (cells.length == 0)
                continue;

            int longestStrLen = -1;

            for (int i2 = 0; i2 < cells.length; i2++) {
                int thisCell = cells[i2].getContents().length();
                if (thisCell > longestStrLen) {
                    String cellValue = cells[i2].getContents();
                    if (cellValue == null || cellValue.isEmpty())
                        continue;

                    longestStrLen = cellValue.trim().length();
                }
            }

            if (longestStrLen == -1)
                continue;

            // The cap keeps the widest column at 255 × 256 + 200 = 65480 units.
            if (longestStrLen > 255)
                longestStrLen = 255;

            CellView cv = sheet.getColumnView(i);
            int width = 200;
            cv.setSize(longestStrLen * 256 + width /* Every character is 256 units wide, so scale it by 256 */);
            sheet.setColumnView(i, cv);
        }
    }

    /**
     * Takes the date pattern from the device's Android date setting. `wDate` equal to 1 appends
     * the time pattern after a space and uses the default font. Any other value writes the date
     * alone in 22pt Times.
     */
    public void addDate(int fieldStart, int numVal, Date currentDate, int wDate) throws WriteException {
        DateTime label = null;
        String dateFormat;
        dateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
        if (wDate == 1) {
            String timeFormat;
            timeFormat = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context)).toLocalizedPattern();
            jxl.write.DateFormat customDateFormat = new jxl.write.DateFormat(dateFormat + " " + timeFormat);

            WritableCellFormat dateFormatCell = new WritableCellFormat(customDateFormat);
            label = new DateTime(fieldStart, numVal, currentDate, dateFormatCell);
        } else {
            WritableFont font = new WritableFont(WritableFont.TIMES, 22);
            jxl.write.DateFormat customDateFormat = new jxl.write.DateFormat (dateFormat);
            WritableCellFormat dateFormatCell = new WritableCellFormat (font,customDateFormat);
            label = new DateTime(fieldStart, numVal, currentDate,dateFormatCell);
        }
        sheet.addCell(label);
    }

    public void addCaption(int fieldStart, int numVal, String dataToAdd) throws WriteException {
        Label label = new Label(fieldStart, numVal, dataToAdd, times22);
        sheet.addCell(label);
    }

    public void addTestata(int fieldStart, int numVal, String dataToAdd) throws WriteException {
        Label label = new Label(fieldStart, numVal, dataToAdd, testata);
        sheet.addCell(label);
    }



    /**
     * Builds a new integer format on each call. A null `dataToAdd` throws `NullPointerException`
     * when it is unboxed.
     */
    public void addNumber(int fieldStart, int numVal, Integer dataToAdd) throws WriteException {
		final WritableCellFormat integerFormat = new WritableCellFormat(NumberFormats.INTEGER);
        jxl.write.Number number = new jxl.write.Number(fieldStart, numVal, dataToAdd, integerFormat);
        sheet.addCell(number);

    }

    public void addDouble(int fieldStart, int numVal, double dataToAdd, int npost) throws WriteException {
		// Rounds half-up to `npost` decimals before storing, so 1.25 with `npost` 1 is stored as
		// 1.3 in the Arial format.
		double arrotondato = round(dataToAdd, npost, BigDecimal.ROUND_HALF_UP);
        jxl.write.Number number = new jxl.write.Number(fieldStart, numVal, arrotondato, formatDefault);
        sheet.addCell(number);

    }

	/**
	 * `new BigDecimal(double)` keeps the exact binary value, so a decimal like 2.345, stored
	 * slightly below its written value, can round down at 2 places. A negative `places` rounds to
	 * tens, hundreds and so on.
	 */
	public static double round(double value, int places, int mode) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, mode);
		return bd.doubleValue();
	}

    public void addLabel(int fieldStart, int numVal, String dataToAdd) throws WriteException {
        Label label = new Label(fieldStart, numVal, dataToAdd, formatDefault);
        sheet.addCell(label);
    }

    /**
     * Same as `addLabel` but uses the yellow-background format.
     */
    public void addLabelYellow(int fieldStart, int numVal, String dataToAdd) throws WriteException {
        Label label = new Label(fieldStart, numVal, dataToAdd, formatYellow);
        sheet.addCell(label);
    }

    public void setNomeSheet(String nomeSheet) {
        this.nomeSheet = nomeSheet;
    }
}
