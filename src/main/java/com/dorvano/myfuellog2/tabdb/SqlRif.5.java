package com.dorvano.myfuellog2.tabdb;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SqlRif
{	
	private SQLiteDatabase db = DBAdapter.getInstance().getDb();

	// memorizza gli indici delle colonne per non ricalcolarli ad ogni riga
	public class ColumnIndexCache
	{
		private HashMap<String, Integer> mMap = new HashMap<>();

		/**
		 * Keyed by name only, so one cache serves one column layout. A missing column is cached as
		 * -1.
		 */
		public int getColumnIndex(Cursor cursor, String columnName)
		{
			if (!mMap.containsKey(columnName))
				mMap.put(columnName, cursor.getColumnIndex(columnName));
			return mMap.get(columnName);
		}

		public void clear()
		{
			mMap.clear();
		}
	}
	
	
	/**
	 * Sorts the given list in place by date, then odometer, then stop type, and returns the same
	 * list.
	 */
	private ArrayList<TappaViaggio> ordinaViaggio(ArrayList<TappaViaggio> tappe)
	{

		Collections.sort(tappe, new Comparator<TappaViaggio>() {
			@Override
			public int compare(final TappaViaggio r1, final TappaViaggio r2) {
				
				if(r1.getDataTappa()==r2.getDataTappa())
				{
					if(r1.getOdo()==r2.getOdo())
					{
						return r1.getTipoTappa()-r2.getTipoTappa();						
					}
					else
						return r1.getOdo()-r2.getOdo();
				}
				else
					return Long.valueOf(r1.getDataTappa()).compareTo(r2.getDataTappa()) ;
			}
		});
		return tappe;
		
	}
	
	public boolean deleteRif(String tabId)
	{
		// True only if at least one row was deleted.
		return db.delete("tabRif", "tabId=?", new String[]{tabId})>0;
	}
	
	public boolean deleteAllRif(String mezzoId)
	{
		return db.delete("tabRif", "mezzoId=?", new String[]{mezzoId})>0;
	}
	
	public boolean deleteAllRif()
	{
		// The null where clause deletes every row.
		return db.delete("tabRif", null, null)>0;
	}


	/**
	 * ordine 2 returns a reversed copy. Any other value returns the list in cursor order.
	 */
	public ArrayList<DbConsumo> getArrayConsumo(int ordine, String mezzoId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DBAdapter.getInstance().getContext());
		boolean m_calcolo_consumo = prefs.getBoolean("calcolo_consumo_"+mezzoId, false);
		prefs.getBoolean("vedi_dati_bluetooth", false);
		String temperatureUnit = prefs.getString("temperature_unit", "2");
		SqlTipoSpesa st=new SqlTipoSpesa();
		ArrayList<Fuelcard> fuelcardList = st.getAllFuelcard();

		ArrayList<DbConsumo> arr=new ArrayList<>();
		Cursor c=null;
		ColumnIndexCache cache= new ColumnIndexCache();
		c=getAllRifCurs(mezzoId,true);


		double totV=0;
		double impCons=0;
		int odoini=0;
		int odo=0;
		int kmPrec=0;
		Date dataPrec=null;
		String weatherValue="";


		double serb=0;
		double serbTmp=0;
		double serbTot=0;
		boolean bSerbPieno=false;
		boolean tipoRifPrec1=false;
		boolean tipoRifPrec2=false;
		boolean rifPrec=false;
		boolean rifPrec2=false;
		boolean rifProtetto=false;

		// ultimo odometro per distanza effettiva e per distanza da pieno, per tipo di rifornimento
		int odoEff1=0;
		int odoEff2=0;
		int odoPieno1=0;
		int odoPieno2=0;

		int odoIni=-1;
		double prezzoLitro=0;

		if(c.moveToFirst())
		{

			do {

				// A missing date falls back to the current time.
				Date dataRif = loadDate(c,8);
				if(dataRif==null) dataRif= new Date();
				DbConsumo con=new DbConsumo();
				int tipoRif = c.getInt(cache.getColumnIndex(c, "tipoRif"));
				if(tipoRif==2)
				{
					totV+=c.getDouble(cache.getColumnIndex(c, "quantita"));
					impCons+=c.getDouble(cache.getColumnIndex(c, "importo"));
				}
				if(tipoRif==1 && c.getInt(cache.getColumnIndex(c, "spedito"))!=0)
				{
					rifProtetto=true;
				}
				if(tipoRif==1)
				{
					bSerbPieno =  c.getInt(cache.getColumnIndex(c, "parziale")) == 1 ? true : false;
				}
				else
				{
					rifPrec2 = c.getInt(cache.getColumnIndex(c, "parziale")) == 1 ? true : false;
				}
				odo=c.getInt(cache.getColumnIndex(c, "odo"));
				if(odoini==0) odoini=odo;
				// kmPrec 0 means there is no previous row.
				if(kmPrec==0)
					con.setDistanzaOdo(0);
				else
					con.setDistanzaOdo(odo-kmPrec);

				con.setTabId(c.getString(0));
				con.setRifId(c.getString(0));
				con.setDataRif(dataRif);
				con.setDataPrec(dataPrec);
				con.setTipoRif(tipoRif);

				// Each fuel type keeps its own counters. With type 1 at 10000, type 2 at 10200 and
				// type 1 at 10500, the second type-1 row gets distance 500.
				if(!c.isFirst() && !bSerbPieno)
				{
					con.setPrimoRifornimento(false);
					if(tipoRif==2)
					{
						if(rifPrec)
							con.setDistanzaEffettiva(odo-odoEff2);
						else
							con.setDistanzaEffettiva(odo-odoEff2);
						con.setDistanza(odo-odoPieno2);
						odoEff2=odo;
						odoPieno2=odoEff2;
					}
					else
					{
						if(rifPrec)
							con.setDistanzaEffettiva(odo-odoEff1);
						else
						{
							int distEff=odo-odoEff1;
							con.setDistanzaEffettiva(distEff);
							System.out.println("ezza  " + distEff);
						}
						con.setDistanza(odo-odoPieno1);
						odoEff1=odo;
						odoPieno1=odoEff1;
					}
				}
				else
				{
					con.setDistanza(0);
					if(c.isFirst()) {
						con.setPrimoRifornimento(true);
						if(tipoRif!=2)
						{
							odoPieno1+=odo;
							odoEff1=odo;
						}
						else
						{
							odoPieno2+=odo;
							odoEff2=odo;
						}
					}
					else
					{
						con.setPrimoRifornimento(false);
						if(tipoRif!=2)
						{
							con.setDistanzaEffettiva(odo-odoEff1);
							odoEff1=odo;
						}
						else
						{
							con.setDistanzaEffettiva(odo-odoEff2);
							odoEff2=odo;
						}
					}
				}

				// The first row of each type is marked as a first refuel, even when it is not the
				// cursor's first row.
				if(!tipoRifPrec1 && tipoRif==1)
				{
					con.setPrimoRifornimento(true);
					tipoRifPrec1 = true;
				}
				if(!tipoRifPrec2 && tipoRif==2)
				{
					con.setPrimoRifornimento(true);
					tipoRifPrec2=true;
				}
				con.setOdo(odo);
				con.setParziale(c.getInt(cache.getColumnIndex(c, "parziale")));
				con.setRealParziale(c.getInt(cache.getColumnIndex(c, "parziale")));
				String tmp=c.getString(cache.getColumnIndex(c, "icona"));
				con.setCategoria(0);
				if(tmp==null)
					tmp=",0,,";
				// split drops trailing empty fields, so ",0,," yields only "" and "0". The full
				// layout is icon,category,placeId,cardNo:id.
				String[] k2=tmp.split(",");
				if(k2.length>0)
					con.setIcona(k2[0]);
				if(k2.length>1)
				{
					try {
						// A category that is not a number keeps 0.
						con.setCategoria(Integer.parseInt(k2[1]));
					} catch (Exception e) {
					}
				}
				if(k2.length>2)
					con.setPlaceId(k2[2]);
				if(k2.length>3)
				{
					tmp=k2[3];
					if(tmp.startsWith("cardNo:"))
						tmp=tmp.substring(7);
					for(Fuelcard f: fuelcardList) {
						if(f.getTabId().equalsIgnoreCase(tmp))
						{
							con.setFuelcard(f.getAbbreviazione());
							con.setFuelcardId(tmp);
							break;
						}
					}
				}
				con.setNote(c.getString(cache.getColumnIndex(c, "note")));
				con.setImporto(c.getDouble(cache.getColumnIndex(c, "importo")));
				// Uses the previous row's price per unit, which is 0 on the first row. If the
				// previous row was 60.0 for 40, then 30 here gives 45.0.
				con.setImportoPerCalcolo(c.getDouble(cache.getColumnIndex(c, "quantita")) * prezzoLitro);

				con.setIndirizzo(c.getString(cache.getColumnIndex(c, "indirizzo")));
				con.setLatitudine(c.getDouble(cache.getColumnIndex(c, "latitudine")));
				con.setLongitudine(c.getDouble(cache.getColumnIndex(c, "longitudine")));
				con.setSpedito(c.getInt(cache.getColumnIndex(c, "spedito")));
				con.setQuantita(c.getDouble(cache.getColumnIndex(c, "quantita")));
				con.setMarca(c.getString(cache.getColumnIndex(c, "marca")));
				if(con.getMarca()==null)con.setMarca("");
				con.setIndirizzoStazione(c.getString(cache.getColumnIndex(c, "indirizzo_station")));
				if(con.getIndirizzoStazione()==null) con.setIndirizzoStazione("");



				// The tank value on a full fill is the fuel counted since the previous full fill:
				// full 40, partial 10, full 35 gives 0, 0, 50 with this flag on, and 40, 0, 45
				// with it off. Partial rows always get 0.
				if (m_calcolo_consumo) {
					if (tipoRif == 1) {
						if (bSerbPieno) {

							con.setSerbatoio(0D);
							serb += c.getDouble(cache.getColumnIndex(c, "quantita"));

						} else {
							con.setSerbatoio(serb);
							serb = c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
					}
					else
					{
						if(rifPrec2) {
							con.setSerbatoio(0);
							serbTmp += c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
						else
						{
							con.setSerbatoio(serbTmp);
							serbTmp=c.getDouble(cache.getColumnIndex(c, "quantita"));
						}
					}
				} else {
					if (tipoRif == 1) {
						if (bSerbPieno) {
							serb += c.getDouble(cache.getColumnIndex(c, "quantita"));
							con.setSerbatoio(0);
						} else {
							con.setSerbatoio(c.getDouble(cache.getColumnIndex(c, "quantita")) + serb);
							serb = 0;
						}
					}

					else
					{
						if (rifPrec2) {
							serbTmp+=c.getDouble(cache.getColumnIndex(c, "quantita"));
							con.setSerbatoio(0);
						}
						else
						{
							con.setSerbatoio(c.getDouble(cache.getColumnIndex(c, "quantita")) + serbTmp);
							serbTmp = 0;
						}

					}
				}

					// Until a non-partial row has been added, the tank is forced to 0. So the
					// first full fill never counts as fuel burned.
					if (rifPrec==false)
						con.setSerbatoio(0);

					// The first row's odometer is the baseline for fmpg, and its tank is left out.
					// For example, 10000 to 10900 with a 60 tank total gives 15.
					if(odoIni==-1) odoIni=con.getOdo();
					else
						serbTot+=con.getSerbatoio();

				odo=con.getOdo();


				String wz="";
				if(c.getString(cache.getColumnIndex(c, "weather_conditions"))!=null && !c.getString(cache.getColumnIndex(c, "weather_conditions")).equals(""))
				{

					PerWeather sw=TabAdapter.stringaTempo(temperatureUnit,c.getDouble(cache.getColumnIndex(c, "weather_temperature")),c.getString(cache.getColumnIndex(c, "weather_conditions")),c.getLong(cache.getColumnIndex(c, "dataRif")), false );
					if(sw.getStringaTempo()!=null)
					{
						wz = sw.getStringaTempo();
						con.setIconaMeteo(sw.getIconaWeatherName());
						con.setIconaMisuraMeteo(sw.getIconaMisuraName());
						con.setTemperatura(sw.getTemperaturaInt());
					}
				}


				// il meteo precede passi e tempo di guida rimasti dal rifornimento precedente
				if(!wz.equals(""))
					weatherValue = wz + " " + weatherValue;
				con.setVisualizzaMeteoESteps(weatherValue);

				// Rebuilt from this row for the next row. The last row's steps and driving time
				// are never shown.
				if(c.getInt(cache.getColumnIndex(c, "num_steps"))>0)
        					weatherValue = "{cmd-power} " + c.getInt(cache.getColumnIndex(c, "num_steps"));
				else
					weatherValue = "";

				if(c.getInt(cache.getColumnIndex(c, "time_driving"))>0)
				{
					String ore = calcolaOreMinutiPeriodo(c.getInt(cache.getColumnIndex(c, "time_driving")));
					if(weatherValue.equals(""))
						weatherValue = "{cmd-steering} " + ore;
					else
						weatherValue = weatherValue + " {cmd-steering} " + ore;

				}

				arr.add(con);

				if(!bSerbPieno)
					rifPrec=true;

				dataPrec=dataRif;
				kmPrec=odo;
				// A quantity of 0 makes the price Infinity or NaN, and that value carries into the
				// next row.
				prezzoLitro=con.getImporto()/con.getQuantita();

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		int dist= odo-odoini;
		double fmpg=(odo-odoIni)/serbTot;


		double ultimoValore=0;
		// calcolo consumi mancanti
		boolean tuttiNull=false;
		int m=0;
		for (DbConsumo d : arr) {
			if(d.getTipoRif()==1 && d.getConsumoCalcolato()==0) tuttiNull=true;
			if(d.getConsumoCalcolato()>0 && tuttiNull==true)
			{
				arr=calcolaConsumiZeroPrecedenti(m,arr,ultimoValore);
			}
			d.setConsumoMedio(fmpg);
			if(d.getConsumoCalcolato()>0) ultimoValore=d.getConsumoCalcolato();
			m++;

		}


		// Runs when there are type-2 rows or a type-1 row with spedito set. A total distance of 0
		// makes the per-distance rates Infinity or NaN.
		if(totV>0 || rifProtetto)
		{
			SqlMezzo smezzi=new SqlMezzo();
			DbMezzo mezzo=smezzi.getMezzo(mezzoId);
			double um;
			double carburanteKm;
			double importoKm;
			double Vtmp;
			double distanzaTotale;
			if(mezzo.getUm2()==1) um=60.5665872;
			else
				um=16.0;
			if(mezzo.getUm2()==2) um*=4.54609188;
			Vtmp=(int)Math.round(totV*(mezzo.getUnitaDistanza()==1 ? um/1.609344 : um));
			distanzaTotale=dist;
			carburanteKm=Vtmp/distanzaTotale;
			importoKm=impCons/distanzaTotale;


			boolean primo=true;
			int resto=0;
			for (DbConsumo d : arr) {

				if(d.getTipoRif()==1) {
					d.setImportoPerCalcolo(d.getImporto()+(d.getDistanzaEffettiva()*importoKm));
					// A value equal to odo was measured from the starting value 0 of its counter,
					// so it is cleared.
					if(d.getDistanzaEffettiva()==d.getOdo())
					{
						System.out.println("ezza uno " + d.getDistanzaEffettiva() + " " + d.getImporto());
						d.setDistanzaEffettiva(0);

					}
					// The first type-1 row is skipped. A positive spedito overrides the distance
					// driven on the other fuel, and -1 forces it to 0.
					if(primo)
						primo=false;
					else {
						if(d.getSpedito()>0)
							d.setDistanzaCarburante2(d.getSpedito());
						else if(d.getSpedito()==-1)
							d.setDistanzaCarburante2(0);
						else
						d.setDistanzaCarburante2((int)Math.round(d.getDistanza() * carburanteKm));

						System.out.println("grp xy " + d.getOdo() + " ser " + d.getSerbatoio() + " " + d.getDistanza() + " " + d.getDistanzaEffettiva() + " qt " + d.getQuantita() + " " + d.getDistanzaCarburante2());

						// Distance 500, other-fuel distance 120 and resto 0 give 380. After a
						// partial row, its other-fuel distance is subtracted again from the next
						// row.
						d.setDistanza(d.getDistanza()-d.getDistanzaCarburante2()-resto);
						if(d.getParziale()==1)
							resto=d.getDistanzaCarburante2();
						else
							resto=0;

						 }

				}
				else {
					if(d.getDistanzaEffettiva()==d.getOdo())
					{
						d.setDistanzaEffettiva(0);
					}
				}
				System.out.println("grp xx " + d.getOdo() + " ser " + d.getSerbatoio() + " " + d.getDistanza() + " " + d.getDistanzaEffettiva() + " qt " + d.getQuantita() + " " + d.getDistanzaCarburante2());

			}

		}


		System.out.println("grp iniziooooo");
		for (DbConsumo d : arr) {
			// Computed only for type-1 rows with both values positive.
			if(d.getSerbatoio()>0 && d.getDistanza()>0 && d.getTipoRif()==1) {
				d.setConsumoCalcolato(d.getDistanza() / d.getSerbatoio());
				d.setConsumoCalcolatoMedio(d.getDistanza() / d.getSerbatoio());
			}
		}


		// tuttiNull and ultimoValore carry over from the first pass and are not reset.
		m=0;
		for (DbConsumo d : arr) {
			if(d.getTipoRif()==1 && d.getConsumoCalcolato()==0) tuttiNull=true;
			if(d.getConsumoCalcolato()>0 && tuttiNull==true)
			{
				arr=calcolaConsumiZeroPrecedenti(m,arr,ultimoValore);
			}
			d.setConsumoMedio(fmpg);
			m++;
			if(d.getConsumoCalcolato()>0) ultimoValore=d.getConsumoCalcolato();

		}


		System.out.println("grp iniziiio fine");
		for(DbConsumo d:arr)
			System.out.println("grp sistema "+d.getConsumoCalcolatoMedio()+" "+d.getDistanza()+" "+d.getSerbatoio()+" "+d.getDistanzaCarburante2());

		if(ordine==2)
		{
			ArrayList<DbConsumo> nuovoArray = new ArrayList<>(arr);
			Collections.reverse(nuovoArray);
			return nuovoArray;
		}
		else
			return arr;
	}
	/**
	 * Writes the average of the value at pos and the previous known value to the run of earlier
	 * rows with no consumption and tipoRif below 2. For example, 12 and 14 give 13. At pos 0, or
	 * with no previous value, nothing changes.
	 */
	private ArrayList<DbConsumo> calcolaConsumiZeroPrecedenti(int pos, ArrayList<DbConsumo>arr,double precedentevValore)
	{
		if(pos>0)
		{
			double ultimoValore=arr.get(pos).getConsumoCalcolato();
			if(precedentevValore>0)
			{
				double val = (ultimoValore + precedentevValore) / 2;
				for(int m=pos-1;m>-1;m--)
				{
					if(arr.get(m).getConsumoCalcolato()==0 && arr.get(m).getTipoRif()<2)
						arr.get(m).setConsumoCalcolatoMedio(val);
					else
						break;
				}
			}

		}
		return arr;
	}

	/**
	 * 135 minutes gives "2h 15m".
	 */
	private String calcolaOreMinutiPeriodo(int minuti)
	{
		return String.format(Locale.getDefault(),"%dh %02dm",minuti / 60, (minuti % 60));
	}

	public long[] getMinMaxData(String mezzoId)
	{
		long[] arr=new long[2];
		// The aggregate query yields a single row holding the min and max dataRif of rows with
		// tipoRif below 500.
		Cursor cl=db.query(false, "tabRif", new String[]{String.format(Locale.getDefault(),"min(%s), max(%s)","dataRif","dataRif")},"mezzoId=? and tipoRif<500", new String[]{mezzoId},null,null,null,null);
		if(cl.moveToFirst())
		{

			do{
				arr[0]=cl.getLong(0);
				arr[1]=cl.getLong(1);

			}while(cl.moveToNext());
		}
		if (cl != null && !cl.isClosed()) {
			cl.close();
		}
		return arr;
	}
}
