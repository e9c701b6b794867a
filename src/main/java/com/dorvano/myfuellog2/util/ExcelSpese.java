/*
 * Exports one vehicle's expense records to EXCEL/Expenses-<vehicle name>.xls under the app's
 * external files directory and shares the file, using the same write-then-share flow as the
 * refuelling export. The setters configure the instance before preparaEXCEL runs: period code,
 * explicit range, ordering, whether refuels are included, and an optional ready-made record list.
 * A non-null list is copied and exported without any date filter. Only when the list is null are
 * the records queried from SqlManutenzione and filtered by the period window. For each exported
 * row, the expense description is looked up in DBAdapter using the record's icon name.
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

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.write.WriteException;

public class ExcelSpese {

    /**
     * Period code; it must be set before preparaEXCEL, because periodo.equals is called on it. It
     * is overwritten with "0" when a record list is supplied, and that value persists on the
     * instance for later calls.
     */
    private String periodo;
    /**
     * Start of the range in milliseconds; it is read only when periodo is "7".
     */
    private long dataInizio;
    /**
     * End of the range in milliseconds; it is read only when periodo is "7", and the bound is
     * inclusive.
     */
    private long dataFine;
    private boolean naturalOrder;
    /**
     * Mapped to fuel option "t" when true and "n" when false. It affects only the database query
     * path.
     */
    private boolean includeRefuelings;
    /**
     * Starts as an empty non-null list, so a default instance exports this list (producing no
     * rows) rather than querying the database. Set it to null to have records read from
     * SqlManutenzione.
     */
    private List<DbManutenzione> mContentItems = new ArrayList<>();
    private String vediFuel = "";

    public ExcelSpese() {
        super();
    }

    public List<DbManutenzione> getmContentItems() {
        return mContentItems;
    }

    public void setmContentItems(List<DbManutenzione> mContentItems) {
        this.mContentItems = mContentItems;
    }

    public void setDataInizio(long dataInizio) {
        this.dataInizio = dataInizio;
    }

    public void setDataFine(long dataFine) {
        this.dataFine = dataFine;
    }

    public void setIncludeRefuelings(boolean includeRefuelings) {
        this.includeRefuelings = includeRefuelings;
    }

    public void setNaturalOrder(boolean naturalOrder) {
        this.naturalOrder = naturalOrder;
    }

    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    /**
     * Requires the period to be set beforehand, and to be numeric, because it is parsed before the
     * try block. If the export succeeds, this method ends by opening a share chooser.
     */
    public void preparaEXCEL(Context mContext, String idMezzo) {
        SqlMezzo qMezzo = new SqlMezzo();
        DbMezzo mio = qMezzo.getMezzo(idMezzo);

        System.out.println("Questo periodo = '" + periodo + "'");
        Date inizio;
        Date fine;

        // "7" builds the window from the stored milliseconds through a Calendar; any other code
        // asks TabAdapter for a [start, end] pair.
        boolean intervalloDate = periodo.equals("7");

        if (intervalloDate) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeInMillis(dataInizio);
            inizio = cal.getTime();
            cal.setTimeInMillis(dataFine);
            fine = cal.getTime();
        } else {
            Date[] di = TabAdapter.calcolaIntervalloDate(periodo);
            inizio = di[0];
            fine = di[1];
        }
        String rigaTitolo;
        String strMarca = "";
        try {
            // An unresolvable brand resource throws, and the catch leaves the brand out of the
            // title.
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


            // Here the period index is used only on the database path. Unlike the refuelling
            // export there is no length check, so an out-of-range index is caught by the generic
            // handler and reported as an error toast.
            int periodoDaEliminare = Integer.parseInt(periodo);

            WriteExcel test = new WriteExcel();
            test.setOutputFile(SDCardRoot.getAbsolutePath() + "/EXCEL/" + "Expenses-" + NomeMezzo + ".xls");
            test.setNomeSheet(rigaTitolo);
            int conError = 0;

            try {
                test.createSheet(Locale.getDefault(), mContext);
                test.createLabel(9);

                // Do the titles.
                test.addCaption(0, 0, rigaTitolo);
                test.addDate(1, 0, new Date(), 2);
                // The period caption is written only on the database path; a supplied list gets no
                // caption.
                if (mContentItems == null) {
                    test.addCaption(2, 0, mContext.getResources().getStringArray(R.array.periods)[periodoDaEliminare]);
                }

                test.addTestata(0, 2, mContext.getResources().getString(R.string.data));
                test.addTestata(1, 2, mContext.getResources().getString(R.string.expense));
                test.addTestata(2, 2, mContext.getResources().getString(R.string.odo));
                test.addTestata(3, 2, mContext.getResources().getString(R.string.importo));
                test.addTestata(4, 2, mContext.getResources().getString(R.string.Note));

                List<DbManutenzione> mSource;
                Calendar miaData = Calendar.getInstance(Locale.getDefault());

                SqlManutenzione qMan = new SqlManutenzione();
                String fuelOption = "n";
                if (includeRefuelings) fuelOption = "t";
                //se esiste nella chiamata l'array di riferimento estraggo i record da lì
                if (mContentItems != null) {
                    periodo = "0";
                    mSource = new ArrayList<>(mContentItems);
                    if (naturalOrder) {
                        Collections.reverse(mSource);
                    }
                } else {
                    mSource = qMan.getAllManutenzione(idMezzo, naturalOrder, false, fuelOption, null, 0L, 0L);
                }

                // Incremented before each write, so the first expense goes on row 3, just under
                // the headers.
                int indiceRiga = 2;

                for (DbManutenzione manutenzione : mSource) {
                    // A single Calendar is reused to turn each record's millisecond date into a
                    // Date.
                    miaData.setTimeInMillis(manutenzione.getDataManutenzione());
                    Date dataSpesa = miaData.getTime();
                    // Records with a null tabId or a tabId of "T" are never exported, whichever
                    // list they come from.
                    if ((manutenzione.getTabId() != null) && (!manutenzione.getTabId().equals("T"))) {
                        // Inclusive window: a record dated exactly at inizio or fine is kept. Code
                        // "0" keeps everything.
                        if (periodo.equals("0") || (!dataSpesa.before(inizio) && !dataSpesa.after(fine))) {
                            DBAdapter dbAdapter = DBAdapter.getInstance();
                            // The pattern is a regular expression, so its dot matches any
                            // character; "oil.png" becomes the key "oil".
                            String NGriglia = manutenzione.getIcona().replaceAll(".png", "");
                            String vediSpesa = dbAdapter.getDescrizioneSpesa(NGriglia);
                            indiceRiga++;
                            test.addDate(0, indiceRiga, dataSpesa, 1);
                            test.addLabel(1, indiceRiga, vediSpesa);
                            test.addNumber(2, indiceRiga, manutenzione.getOdo());
                            test.addDouble(3, indiceRiga, manutenzione.getPrezzo(), 2);
                            // A null note is written as an empty label so that column 4 always
                            // gets a cell.
                            if (manutenzione.getNote() == null) {
                                test.addLabel(4, indiceRiga, "");
                            } else {
                                test.addLabel(4, indiceRiga, manutenzione.getNote());
                            }
                        }
                    }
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
                // Rebuilds the path that was written above; the "Expenses-" prefix and the folder
                // must stay in step with setOutputFile.
                File newFileSub = new File(dir, "Expenses-" + NomeMezzo + ".xls");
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
