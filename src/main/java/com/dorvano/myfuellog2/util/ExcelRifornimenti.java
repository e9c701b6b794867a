/*
 * Builds a spreadsheet of one vehicle's refuelling entries within a chosen period, writes it as
 * EXCEL/Entries-<vehicle name>.xls under the app's external files directory, and offers it through
 * a share chooser. preparaEXCEL loads the vehicle through SqlMezzo and works out the date window,
 * either from the two millisecond arguments (period "7") or from TabAdapter.calcolaIntervalloDate.
 * It then drives a single WriteExcel instance in a fixed order: output file and sheet name,
 * createSheet, createLabel, title row, header row, one row per matching SqlRif entry, and
 * closeSheet. The file is attached to an ACTION_SEND intent through FileProvider only if no
 * exception was raised during writing; otherwise a toast reports the error.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jxl.write.WriteException;

public class ExcelRifornimenti {


    /**
     * Period code from the last call. "0" exports every entry, "7" uses the explicit millisecond
     * range, and any other code is resolved by TabAdapter. The code is also parsed as an int and
     * used as an index into R.array.periods for the caption.
     */
    private String periodo;
    /**
     * Copy of the last call's ordering flag; inside preparaEXCEL the parameter of the same name is
     * the one that is read.
     */
    private boolean naturalOrder;

    /**
     * fip must be a numeric string, because it is parsed with Integer.parseInt outside the try
     * block, so a non-numeric code throws out of this method. dataInizio and dataFine matter only
     * when fip is "7". When naturalOrder is true, the list is passed through
     * SqlRif.ordinaArrayConsumo before it is written.
     */
    public void preparaEXCEL(Context mContext, String idMezzo, String fip, long dataInizio, long dataFine, boolean naturalOrder) {
        periodo = fip;
        this.naturalOrder = naturalOrder;
        SqlMezzo qMezzo = new SqlMezzo();
        DbMezzo mio = qMezzo.getMezzo(idMezzo);

        System.out.println("Questo periodo = '" + periodo + "'");
        Date inizio = new Date();
        Date fine = new Date();

        // Only code "7" takes the caller's range; every other code gets a two-element [start, end]
        // array from TabAdapter.
        boolean intervalloDate = periodo.equals("7");

        if (intervalloDate) {
            inizio.setTime(dataInizio);
            fine.setTime(dataFine);
        } else {
            Date[] di = TabAdapter.calcolaIntervalloDate(periodo);
            inizio = di[0];
            fine = di[1];
        }

        String rigaTitolo;
        String strMarca = "";
        try {
            // The brand is stored as a string resource name. If it does not resolve, getIdentifier
            // yields 0 and getString throws, and the catch leaves strMarca empty, so the title
            // simply omits the brand.
            int resourceId = mContext.getResources().getIdentifier(mio.getMarcaVeicolo(), "string", mContext.getPackageName());
            strMarca = " " + mContext.getResources().getString(resourceId) + ", ";
        } catch (Exception ex) {
        }
        String strAnnoVeicolo = "";
        // Year 0 means no year. For example, year 2015, brand "Fiat" and name "Panda" give "2015 -
        // Fiat, Panda"; there are two spaces because strMarca starts with one.
        if (mio.getAnno() != 0) {
            strAnnoVeicolo = mio.getAnno() + " - ";
        }
        rigaTitolo = strAnnoVeicolo + strMarca + mio.getNome();
        DecimalFormat nf2 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        nf2.setMaximumFractionDigits(4);

        DecimalFormat nf21 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        nf21.setMaximumFractionDigits(2);
        nf21.setMinimumFractionDigits(2);

        // The header for the distance column comes from TabAdapter and depends on the vehicle.
        String strChilometri = TabAdapter.getInstance().getStrChilometri(mio);

        String NomeMezzo = mio.getNome().trim();
        // The export path is assembled here and again when the share URI is built, so the EXCEL
        // folder name and the "Entries-" prefix must stay the same in both places.
        File SDCardRoot = mContext.getExternalFilesDir(null);
        File dir = new File(SDCardRoot.getAbsolutePath() + "/EXCEL");


        //Controllo che la SDCard sia scrivibile
        if (SDCardRoot.canWrite()) {
            // mkdirs does nothing when the folder already exists. Its result is not checked; a
            // failure surfaces later as a write exception.
            dir.mkdirs();

            int periodoDaEliminare = Integer.parseInt(periodo);

            WriteExcel test = new WriteExcel();
            test.setOutputFile(SDCardRoot.getAbsolutePath() + "/EXCEL/" + "Entries-" + NomeMezzo + ".xls");
            test.setNomeSheet(rigaTitolo);
            int conError = 0;

            try {
                // createSheet must come before any add call. The argument 9 equals the number of
                // header columns written below.
                test.createSheet(Locale.getDefault(), mContext);
                test.createLabel(9);

                // Do the titles.
                test.addCaption(0, 0, rigaTitolo);

                // Row 0 holds the title in column 0, today's date in column 1 and the period name
                // in column 2.
                test.addDate(1, 0, new Date(), 2);
                // The length guard leaves the period caption blank when the code has no matching
                // entry in the periods array, for example "7" when that array has seven items.
                if (periodoDaEliminare >= mContext.getResources().getStringArray(R.array.periods).length) {
                    test.addCaption(2, 0, "");
                } else {
                    test.addCaption(2, 0, mContext.getResources().getStringArray(R.array.periods)[periodoDaEliminare]);
                }

                // Headers sit on row 2, so row 1 stays empty as a spacer.
                test.addTestata(0, 2, mContext.getResources().getString(R.string.data));
                test.addTestata(1, 2, mContext.getResources().getString(R.string.odo));
                test.addTestata(2, 2, strChilometri);
                test.addTestata(3, 2, mContext.getResources().getString(R.string.parziale));
                test.addTestata(4, 2, mContext.getResources().getString(R.string.importo));
                test.addTestata(5, 2, mContext.getResources().getString(R.string.quantita));
                test.addTestata(6, 2, mContext.getResources().getString(R.string.Carburante));
                test.addTestata(7, 2, mContext.getResources().getString(R.string.Indirizzo));
                test.addTestata(8, 2, mContext.getResources().getString(R.string.Note));

                ArrayList<DbConsumo> mSource = new ArrayList<>();
                SqlRif qRif = new SqlRif();

                mSource = qRif.getArrayConsumo(2, idMezzo);
                if (naturalOrder) {
                    mSource = qRif.ordinaArrayConsumo(mSource);
                }

                // The row counter starts at the header row and is incremented before each write,
                // so the first entry lands on row 3.
                int indiceRiga = 2;
                for (DbConsumo consumo : mSource) {
                    // && binds tighter than ||, so this reads as "0" OR (inside the window). The
                    // bounds are inclusive: an entry dated exactly at inizio or fine is exported.
                    if (periodo.equals("0") || !consumo.getDataRif().before(inizio) && !consumo.getDataRif().after(fine)) {
                        indiceRiga++;

                        test.addDate(0, indiceRiga, consumo.getDataRif(), 1);
                        test.addNumber(1, indiceRiga, consumo.getOdo());
                        test.addNumber(2, indiceRiga, consumo.getDistanzaEffettiva());
                        // A realParziale of 0 is written as a plain "no". Any other value is
                        // written as "yes" through addLabelYellow, which highlights the partial
                        // fill.
                        if (consumo.getRealParziale() == 0) {
                            test.addLabel(3, indiceRiga, mContext.getResources().getString(R.string.no));
                        } else {
                            test.addLabelYellow(3, indiceRiga, mContext.getResources().getString(R.string.yes));
                        }
                        test.addDouble(4, indiceRiga, consumo.getImporto(), 2);
                        test.addDouble(5, indiceRiga, consumo.getQuantita(), 3);
                        String strCarburante;
                        // tipoRif 1 maps to the vehicle's first fuel type and any other value maps
                        // to the second. Each value is used as an index into the fuel_types array.
                        if (consumo.getTipoRif() == 1) {
                            strCarburante = mContext.getResources().getStringArray(R.array.fuel_types)[mio.getAlimentazione1()];
                        } else {
                            strCarburante = mContext.getResources().getStringArray(R.array.fuel_types)[mio.getAlimentazione2()];
                        }
                        test.addLabel(6, indiceRiga, strCarburante);
                        test.addLabel(7, indiceRiga, consumo.getIndirizzo());
                        // When a brand is present, it is prefixed to the notes, and trim drops the
                        // trailing space if the notes are empty.
                        if (consumo.getMarca().equals("")) {
                            test.addLabel(8, indiceRiga, consumo.getNote());
                        } else {
                            test.addLabel(8, indiceRiga, (consumo.getMarca() + " " + consumo.getNote()).trim());
                        }
                    }
                }
                // closeSheet is reached only if every row was written; an exception skips it and
                // sets the error flag.
                test.closeSheet();
            } catch (IOException e) {
                // All three handlers do the same thing: they flag the failure so that the share
                // step is skipped.
                conError = 1;
                e.printStackTrace();
            } catch (WriteException e) {
                conError = 1;
                e.printStackTrace();
            } catch (Exception e) {
                conError = 1;
                e.printStackTrace();
            }
            if (conError != 0) {
                Toast.makeText(mContext, "SD Card error.", Toast.LENGTH_SHORT).show();
            } else {
                File newFileSub = new File(dir, "Entries-" + NomeMezzo + ".xls");
                // The authority must match the FileProvider declared in the manifest, and the file
                // must lie under a path that provider exposes; otherwise getUriForFile throws.
                Uri path = FileProvider.getUriForFile(mContext, "com.dorvano.myfuellog2.fileprovider", newFileSub);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, rigaTitolo + ".xls");
                sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                sendIntent.setType("application/vnd.ms-excel");
                // Any exception from launching the chooser is caught and shown as a toast, so the
                // export does not crash the caller.
                try {
                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getText(R.string.emailEXCEL)));
                } catch (Exception ex) {
                    Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // The same toast is used when the external directory is not writable; in that case
            // nothing is written.
            Toast.makeText(mContext, "SD Card error.", Toast.LENGTH_SHORT).show();
        }
    }

}
