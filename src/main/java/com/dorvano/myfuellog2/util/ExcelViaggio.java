/*
 * Exports the stages of a vehicle's trip to EXCEL/Travel-<vehicle name>.xls under the app's
 * external files directory and shares the file. SqlRif.getViaggio receives the period code and the
 * ordering flag and returns the stages; this class applies no date filter of its own and writes
 * every returned stage in order. The title, header row and share steps follow the same sequence as
 * the other exports: WriteExcel is set up, createSheet and createLabel are called, rows are added,
 * closeSheet is called, and then FileProvider and ACTION_SEND are used only if no exception
 * occurred.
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

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.write.WriteException;

public class ExcelViaggio {


    /**
     * fip is passed straight to getViaggio and is never parsed here, so this export has no numeric
     * requirement on it.
     */
    public void preparaEXCEL(Context mContext, String idMezzo, String fip, boolean naturalOrder) {
        SqlMezzo qMezzo = new SqlMezzo();
        DbMezzo mio = qMezzo.getMezzo(idMezzo);

        SqlRif qRif = new SqlRif();

        ArrayList<TappaViaggio> mSource = new ArrayList<>();
        mSource = qRif.getViaggio(idMezzo, fip, naturalOrder, 0);

        String rigaTitolo;
        String strMarca = "";
        try {
            // A brand that does not resolve to a string resource throws, and the empty catch keeps
            // the title without it.
            int resourceId = mContext.getResources().getIdentifier(mio.getMarcaVeicolo(), "string", mContext.getPackageName());
            strMarca = " " + mContext.getResources().getString(resourceId) + ", ";
        } catch (Exception ex) {
        }
        String strAnnoVeicolo = "";
        if (mio.getAnno() != 0) {
            strAnnoVeicolo = mio.getAnno() + " - ";
        }
        rigaTitolo = strAnnoVeicolo + strMarca + mio.getNome();
        DecimalFormat nf2 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        nf2.setMaximumFractionDigits(4);

        DecimalFormat nf21 = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        nf21.setMaximumFractionDigits(2);
        nf21.setMinimumFractionDigits(2);

        TabAdapter.getInstance().getStrChilometri(mio);

        String NomeMezzo = mio.getNome().trim();
        File SDCardRoot = mContext.getExternalFilesDir(null);
        File dir = new File(SDCardRoot.getAbsolutePath() + "/EXCEL");

        //Controllo che la SDCard sia scrivibile
        if (SDCardRoot.canWrite()) {
            dir.mkdirs();
            // One Calendar is reused for every stage to turn its millisecond date into a Date.
            Calendar miaData = Calendar.getInstance(Locale.getDefault());
            WriteExcel test = new WriteExcel();
            test.setOutputFile(SDCardRoot.getAbsolutePath() + "/EXCEL/" + "Travel-" + NomeMezzo + ".xls");
            test.setNomeSheet(rigaTitolo);
            int conError = 0;

            try {
                test.createSheet(Locale.getDefault(), mContext);
                // The argument 8 equals the number of header columns written below.
                test.createLabel(8);

                // Do the titles.
                test.addCaption(0, 0, rigaTitolo);
                test.addDate(1, 0, new Date(), 2);

                test.addTestata(0, 2, mContext.getResources().getString(R.string.data));
                test.addTestata(1, 2, mContext.getResources().getString(R.string.odo));
                test.addTestata(2, 2, mContext.getResources().getString(R.string.importo));
                test.addTestata(3, 2, mContext.getResources().getString(R.string.quantita));
                test.addTestata(4, 2, mContext.getResources().getString(R.string.total));
                test.addTestata(5, 2, mContext.getResources().getString(R.string.Carburante));
                test.addTestata(6, 2, mContext.getResources().getString(R.string.Indirizzo));
                test.addTestata(7, 2, mContext.getResources().getString(R.string.Note));

                // The counter is incremented before each write, so the first stage lands on row 3
                // under the headers.
                int indiceRiga = 2;
                for (TappaViaggio tappaViaggio : mSource) {
                    indiceRiga++;

                    miaData.setTimeInMillis(tappaViaggio.getDataTappa());
                    test.addDate(0, indiceRiga, miaData.getTime(), 1);
                    test.addNumber(1, indiceRiga, tappaViaggio.getOdo());
                    // Column 2 receives the stage's getSpesaKm value with 2 decimals, and column 3
                    // the litres with 3 decimals.
                    test.addDouble(2, indiceRiga, tappaViaggio.getSpesaKm(), 2);
                    test.addDouble(3, indiceRiga, tappaViaggio.getLitri(), 3);
                    // The stage type selects the total: values below 100 take the refuel spend and
                    // 100 or above take the other spend. For example, type 150 writes
                    // getSpesaAltro.
                    if (tappaViaggio.getTipoTappa() < 100) {
                        test.addDouble(4, indiceRiga, tappaViaggio.getSpesaRif(), 2);
                    } else {
                        test.addDouble(4, indiceRiga, tappaViaggio.getSpesaAltro(), 2);
                    }
                    // A fuel label is written only for types below 3. Type 1 uses the first fuel
                    // type and any other such type uses the second, so type 2 maps to
                    // getAlimentazione2. Types 3 and above leave column 5 empty.
                    if (tappaViaggio.getTipoTappa() < 3) {
                        String strCarburante;
                        if (tappaViaggio.getTipoTappa() == 1) {
                            strCarburante = mContext.getResources().getStringArray(R.array.fuel_types)[mio.getAlimentazione1()];
                        } else {
                            strCarburante = mContext.getResources().getStringArray(R.array.fuel_types)[mio.getAlimentazione2()];
                        }
                        test.addLabel(5, indiceRiga, strCarburante);
                    }
                    // Address and notes are written for every stage, whatever its type.
                    test.addLabel(6, indiceRiga, tappaViaggio.getIndirizzo());
                    test.addLabel(7, indiceRiga, tappaViaggio.getNote());
                }
                test.closeSheet();
            } catch (IOException e) {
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
                // Rebuilds the written path; the "Travel-" prefix must match setOutputFile.
                File newFileSub = new File(dir, "Travel-" + NomeMezzo + ".xls");
                Uri path = FileProvider.getUriForFile(mContext, "com.dorvano.myfuellog2.fileprovider", newFileSub);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, rigaTitolo + ".xls");
                sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                sendIntent.setType("application/vnd.ms-excel");
                try {
                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getText(R.string.emailEXCEL)));
                } catch (Exception ex) {
                    Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(mContext, "SD Card error.", Toast.LENGTH_SHORT).show();
        }
    }


}
