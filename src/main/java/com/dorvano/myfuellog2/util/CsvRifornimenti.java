/*
 * Exports one vehicle's refuelings to a tab-separated file in the app's external files CSV folder,
 * then offers it through a share chooser. preparaCSV stores the period and order in fields, works
 * out the date window, and builds a title from the year, the localized make and the vehicle name.
 * It then writes a header row and one row per refueling inside the window. The finished file is
 * passed to ACTION_SEND through a FileProvider URI. Each call overwrites both fields before
 * reading them, so no setup call is needed.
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
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CsvRifornimenti {
	
	/**
	 * Period code: "7" selects the custom range from dataInizio/dataFine, "0" disables date
	 * filtering, and any other value is resolved by TabAdapter.calcolaIntervalloDate.
	 */
	private String periodo; 
	private boolean naturalOrder;
    
	/**
	 * mezzoM is dereferenced without a check, so mezzoId must name an existing vehicle; errors are
	 * reported only as toasts, never thrown.
	 */
	public void preparaCSV(Context context, String mezzoId, String periodo, long dataInizio, long dataFine, boolean natOrder) {
		
		
		this.periodo = periodo;
		this.naturalOrder = natOrder;
		
		DateFormat formatoData = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		// Quantities keep up to 4 decimals (35.123456 prints as 35.1235 in an English locale).
		// Amounts always show exactly 2 (42.5 prints as 42.50).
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
		
		// Custom range: both bounds are taken as given, and they are inclusive because the loop
		// skips only dates strictly before or after them.
		if (this.periodo.equals("7")) {
			testDa.setTime(dataInizio);
			testA.setTime(dataFine);
		} else {
    		// The helper returns a two-element array, start date first and end date second.
    		Date[] dateTest = TabAdapter.calcolaIntervalloDate(this.periodo);
    		testDa = dateTest[0];
    		testA = dateTest[1];
		}		
		
		String veicolo = "";
		try {
			// getIdentifier returns 0 when no string resource has the stored make's name, and
			// getString(0) then throws, which is caught and leaves veicolo empty. For example,
			// year 2015, make "X" and name "Car" give "2015 -  X, Car".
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
		
        // The distance column header comes from the vehicle-specific label returned here, not from
        // a fixed string.
        String test = TabAdapter.getInstance().getStrChilometri(mezzoM);
        
		File folder = new File(context.getExternalFilesDir(null), "/CSV" );
		// The file name is built from the vehicle name and rebuilt later for the FileProvider URI,
		// so both places must stay in step.
		String csvFile = context.getExternalFilesDir(null).getAbsolutePath() + "/CSV/Entries-" + mezzoM.getNome() + ".csv";
		
		CSVWriter writer = null;
		
		// external files dir not writable
		if (!context.getExternalFilesDir(null).canWrite() ){
			Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
		} else {
			folder.mkdirs();
			
			int errore = 0;
			try{
				// Tab is the separator and double quote the quote character. FileWriter truncates
				// any existing file, so each export replaces the previous one.
				writer = new CSVWriter(new FileWriter(csvFile),'\t','"');
				
				// One array is reused for the header and every row; all nine slots are rewritten
				// per row, so no value carries over.
				String[] scritta = new String[9];
				
				
				scritta[0] = context.getResources().getString(R.string.data);
				scritta[1] = context.getResources().getString(R.string.odo);
				scritta[2] = test;
				scritta[3] = context.getResources().getString(R.string.parziale);
				scritta[4] = context.getResources().getString(R.string.importo);
				scritta[5] = context.getResources().getString(R.string.quantita);
				scritta[6] = context.getResources().getString(R.string.Carburante);
				scritta[7] = context.getResources().getString(R.string.Indirizzo);
				scritta[8] = context.getResources().getString(R.string.Note);
	    		writer.writeNext(scritta);
	

                ArrayList<DbConsumo> mConsumoItems = new ArrayList<>(); //inizializzo l'array list

                SqlRif sqlR = new SqlRif();
                mConsumoItems = sqlR.getArrayConsumo(2,mezzoId);
                
				// With natural order the list is re-sorted by ordinaArrayConsumo before writing;
				// otherwise the query's order is kept.
				if (this.naturalOrder) {
					mConsumoItems = sqlR.ordinaArrayConsumo(mConsumoItems);
				}
				
                for (DbConsumo dbConsumo : mConsumoItems) {
                    //LEGGO L'ARRAYLIST
                	
                	if (!this.periodo.equals("0")) {
                		// Filtering applies unless the period is "0"; rows dated strictly before
                		// the start or after the end are skipped.
                		if (dbConsumo.getDataRif().before(testDa)) {
                			continue;
                		}
                 		if (dbConsumo.getDataRif().after(testA)) {
                			continue;
                		}
					}
					
					System.out.println("Con data e time " + formatoData.format(dbConsumo.getDataRif()));
					scritta[0] = formatoData.format(dbConsumo.getDataRif());
					scritta[1] = "" + dbConsumo.getOdo();
					scritta[2] = "" + dbConsumo.getDistanzaEffettiva();

					// A zero partial flag is exported as the localized "no", any other value as
					// "yes".
					if (dbConsumo.getRealParziale() == 0) {
						scritta[3] = context.getResources().getString(R.string.no);
					} else {
						scritta[3] = context.getResources().getString(R.string.yes);
					}

					scritta[4] = formatoImporto.format(dbConsumo.getImporto());
					scritta[5] = formatoImporto4.format(dbConsumo.getQuantita());

					// Type 1 takes the vehicle's first fuel type as an index into the fuel_types
					// array; every other type uses the second.
					if (dbConsumo.getTipoRif()== 1){
						scritta[6] = context.getResources().getStringArray(R.array.fuel_types)[mezzoM.getAlimentazione1()];
					} else {
						scritta[6] = context.getResources().getStringArray(R.array.fuel_types)[mezzoM.getAlimentazione2()];
					}

					scritta[7] = dbConsumo.getIndirizzo();

					// A non-empty brand is prefixed to the note, and the note is trimmed only in
					// that case.
					if (dbConsumo.getMarca().equals("")){
						scritta[8] = dbConsumo.getNote();
					} else {
						scritta[8] = dbConsumo.getMarca() + " " + dbConsumo.getNote().trim();
					}
					
					writer.writeNext(scritta);
				}
				writer.close();
			} catch (IOException e) {
				// The flag decides after the try block whether to show the error toast or share
				// the file.
				errore = 1;
				e.printStackTrace();
			}
				
			if (errore != 0) {
				Toast.makeText(context, "SD Card error.", Toast.LENGTH_SHORT).show();
			} else {
				Uri attachment = null;
				// The URI points at the same folder and file name just written, so the receiving
				// app reads it through the provider under this authority.
				attachment  = FileProvider.getUriForFile(context,
						"com.dorvano.myfuellog2.fileprovider",
						new File(folder, "Entries-" + mezzoM.getNome() + ".csv"));
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  stampaMezzo + ".csv");
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
				emailIntent.setType("application/text");
				try {
					// If no activity can handle the chooser, the exception is caught and a toast
					// is shown instead.
					context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.emailEXCEL)));
				} catch (Exception e) {
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}	
}
