/*
 * Exports one vehicle's expense entries to a tab-separated file and shares it the same way as the
 * refuelings export. Settings come from setters that must run before preparaCSV: period, custom
 * dates, natural order, refuelings flag and an optional preselected list. When mContentItems is
 * non-null, those items are exported with the period forced to "0". Otherwise SqlManutenzione is
 * queried. Because the list starts empty rather than null, the query runs only after
 * setmContentItems(null); an empty list yields a header-only file.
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
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CsvSpese {
	
	private String periodo; 
	private boolean naturalOrder;
	/**
	 * Turned into the "t"/"n" flag passed to the expense query.
	 */
	private boolean includeRefuelings;
	
    private long dataInizio;
	private long dataFine;
	private String vediFuel =""; 
	
    /**
     * Preselected entries to export; non-null takes precedence over the database query.
     */
    private List<DbManutenzione> mContentItems = new ArrayList<>();    	
    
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

	public void setIncludeRefuelings(boolean includeRef) {
		this.includeRefuelings = includeRef;
	}    
	
	public void setNaturalOrder(boolean natOrder) {
		this.naturalOrder = natOrder;
	}   
	
	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}
	
	/**
	 * setPeriodo must be called first, because periodo is compared with equals and a null value
	 * would throw.
	 */
	public void preparaCSV(Context context, String mezzoId) {
		
		
		DateFormat formatoData = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        DecimalFormat formatoImporto4 = (DecimalFormat) DecimalFormat.getInstance( Locale.getDefault());
        formatoImporto4.setMaximumFractionDigits(4);
        DecimalFormat formatoImporto = (DecimalFormat) DecimalFormat.getInstance( Locale.getDefault());
        formatoImporto.setMaximumFractionDigits(2);
        formatoImporto.setMinimumFractionDigits(2);
		
		
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(DBAdapter.getInstance().getContext());
		
    	DbMezzo mezzoM = new SqlMezzo().getMezzo(mezzoId);


		System.out.println("Questo periodo = '" + this.periodo +"'");
		Date testDa = new Date();
		Date testA = new Date();

		// Custom range: the millis set through setDataInizio/setDataFine become Date bounds,
		// inclusive on both ends.
		if (this.periodo.equals("7")) {
			Calendar mInizio = Calendar.getInstance(Locale.getDefault());
			mInizio.setTimeInMillis(dataInizio);
			testDa = mInizio.getTime();
			
			Calendar mFine = Calendar.getInstance(Locale.getDefault());
			mFine.setTimeInMillis(dataFine);
			testA = mFine.getTime();
		} else {
    		Date[] dateTest = TabAdapter.calcolaIntervalloDate(this.periodo);
    		testDa = dateTest[0];
    		testA = dateTest[1];
		}		
		    
		String veicolo = "";

        try {
        	int marca = context.getResources().getIdentifier(mezzoM.getMarcaVeicolo(), "string",context.getPackageName());
        	veicolo = " " + context.getResources().getString(marca) + ", ";
		}
        catch (Exception ignored) {
        	
        }
		    
        String anno = "";
        if (mezzoM.getAnno() != 0){ 
        	anno =  mezzoM.getAnno() + " - ";
        }    
        String stampaMezzo = anno + veicolo + mezzoM.getNome();
        
        TabAdapter myFuel = TabAdapter.getInstance(); 
        myFuel.getStrChilometri(mezzoM);
        
		File folder = new File(context.getExternalFilesDir(null), "/CSV" );
		String csvFile = context.getExternalFilesDir(null).getAbsolutePath() + "/CSV/Expenses-" + mezzoM.getNome() + ".csv";
		
		CSVWriter writer = null;
		
		if (!context.getExternalFilesDir(null).canWrite()) {
			Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
		} else {
			folder.mkdirs();
			
			int errore = 0;
			try{
				writer = new CSVWriter(new FileWriter(csvFile),'\t','"');	
				// Five columns: date, expense description, odometer, amount and note.
				String[] scritta = new String[5];
				
				
				scritta[0] = context.getResources().getString(R.string.data);
				scritta[1] = context.getResources().getString(R.string.expense);
				scritta[2] = context.getResources().getString(R.string.odo);
				scritta[3] = context.getResources().getString(R.string.importo);
				scritta[4] = context.getResources().getString(R.string.Note);
	    		writer.writeNext(scritta);

				Calendar mCalendar = Calendar.getInstance(java.util.Locale.getDefault());
				SqlManutenzione sql = new SqlManutenzione();

				String includeRif = "n";
				if (this.includeRefuelings) {
					includeRif = "t";
			    }	    		    

				ArrayList<DbManutenzione> lista;
				// The copy keeps the caller's list unchanged when it is reversed. Setting periodo
				// to "0" here stays in the field for later calls on the same instance.
				if (mContentItems != null) {
					// preselected items are exported whole, without the period filter
					this.periodo="0";
					lista = new ArrayList<>(mContentItems);
					if (this.naturalOrder) {
						Collections.reverse(lista);
					}
				} else {
					// The database path honours natural order in the query itself, so no reversal
					// is done here.
					lista = sql.getAllManutenzione(mezzoId, this.naturalOrder, false, includeRif, null, 0L, 0L);				
				}	        	    
				
				
				for (DbManutenzione mDbManutenzione : lista) {

					// One Calendar is reused for every entry; each iteration resets its time from
					// the entry's millis.
					mCalendar.setTimeInMillis(mDbManutenzione.getDataManutenzione());
				    Date dataMan = mCalendar.getTime();
				    
	        		
					// Entries with a null tabId are skipped entirely, and those tagged "T" are
					// skipped as well.
					if (mDbManutenzione.getTabId() != null) {
						if (mDbManutenzione.getTabId().equals("T")){
							continue;
						} 

						if (!this.periodo.equals("0")) {
							if (dataMan.before(testDa)) {
								continue;
							}
							if (dataMan.after(testA)) {
								continue;
							}
						}

						String descrMan;
						// replaceAll takes a regex, so the dot matches any character; "tyre.png"
						// becomes "tyre", which then keys the description lookup.
						descrMan = DBAdapter.getInstance().getDescrizioneSpesa(mDbManutenzione.getIcona().replaceAll(".png", ""));
						
						scritta[0] = formatoData.format(dataMan);
						scritta[1] = descrMan;
						scritta[2] = "" + mDbManutenzione.getOdo();
						scritta[3] = formatoImporto.format(mDbManutenzione.getPrezzo());
						scritta[4] = mDbManutenzione.getNote().trim();
		        		writer.writeNext(scritta);
					}
				}  
				
				// On success the writer is closed here and again in finally. On an IOException,
				// only the finally block closes it.
				writer.close();
			} catch (IOException e) {
				errore = 1;
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ignored) {
					}
				}
			}
			// A failure shows the same toast as an unwritable directory; success shares the file
			// through the chooser.
			if (errore != 0) {
				Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
			} else {
				Uri attachment = null;
				attachment  = FileProvider.getUriForFile(context,
						"com.dorvano.myfuellog2.fileprovider",
						new File(folder, "Expenses-" + mezzoM.getNome() + ".csv"));
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  stampaMezzo + ".csv");
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
				emailIntent.setType("application/text");
				try {
					context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.emailEXCEL)));
				} catch (Exception e) {
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}	

}
