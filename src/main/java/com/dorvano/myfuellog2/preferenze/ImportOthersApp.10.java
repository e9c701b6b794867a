package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import java.io.File;
import java.util.HashMap;

public class ImportOthersApp
{


    private class MySQLiteOpenHelper
    {
        /**
         * Reads the cars from dbfile and returns their names. When REGISTRA is true, it also
         * registers the cars with their refuelings, expenses, maintenance, insurance, oil changes
         * and reminders.
         */
        public String readCars(File dbfile,boolean REGISTRA)
        {
            // Maintenance icons, indexed by the type code in column 2 of "maintenance". Repeated
            // file names are intentional because several codes share an icon.
            String[] ICONEMANU ={
                    "altro.png",
                    "condizionatore.png",
                    "filtroaria.png",
                    "batteria.png",
                    "cinghia.png",
                    "carrozzeria.png",
                    "olio.png",
                    "freni.png",
                    "freni.png",
                    "filtroaria.png",
                    "olio.png",
                    "frizione.png",
                    "condizionatore.png",
                    "pistone.png",
                    "altro.png",
                    "filtrogasolio.png",
                    "altro.png",
                    "altro.png",
                    "altro.png",
                    "tagliando.png",
                    "lampadine.png",
                    "cambiopneu.png",
                    "filtroolio.png",
                    "altro.png",
                    "ruote.png",
                    "candele.png",
                    "altro.png",
                    "ammortizzatori.png",
                    "equilibratura.png",
                    "altro.png",
                    "convergenza.png",
                    "tergicristallo.png",
                    "prestazioni.png",
                    "altro.png"
            };
            // Expense icons, indexed by the type code in column 2 of "expense".
            String[] ICONESPESA =
                    {
                            "altro.png",
                            "prontointervento.png",
                            "lavaggio.png",
                            "money.png",
                            "multa.png",
                            "parcheggio.png",
                            "money.png",
                            "revisione.png",
                            "addmoney.png",
                            "tasse.png",
                            "autostrada.png"
                    };
            String ris="";

            SqlMezzo hmezzi= new SqlMezzo();
            // Source car ids from the previous call are dropped, so rows in the later tables can
            // only attach to vehicles registered by this call.
            iMezziTab.clear();
            // Opened read-write although this method only reads from it. The caller supplies the
            // file, which must be a SQLite database with the tables queried below.
            SQLiteDatabase mydatabase = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

            // A null column list returns every column in table order. All getX(n) calls below rely
            // on that fixed column order of each source table.
            Cursor mCursor = mydatabase.query(false, "car", null, null, null, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                do
                {
                    String nome = mCursor.getString(1);
                    System.out.println("Trovato " + nome);
                    // Builds the comma-separated list of car names that is returned. For example,
                    // "Panda" then "Golf" gives "Panda, Golf". It is built even when REGISTRA is
                    // false, so the call can serve as a preview.
                    if (ris.equals(""))
                        ris = nome;
                    else
                        ris += ", " + nome;

                    DbMezzo m = new DbMezzo();
                    m.init();
                    m.setNome(mCursor.getString(1));
                    m.setMarcaVeicolo(vediMarca(mCursor.getString(2)));
                    m.setNote(mCursor.getString(3));
                    // Every imported vehicle starts with fuel type 1 and as active.
                    m.setAlimentazione1(1);
                    m.setAttivo(1);
                    if(REGISTRA)
                    {
                        // Keys are the source car id as a decimal string. Rows in later tables
                        // find their vehicle through this key; rows whose car id is not a key are
                        // skipped.
                        m.setTabId(hmezzi.registraMezzo(m));
                        iMezziTab.put("" + mCursor.getInt(0), m);
                    }

                } while (mCursor.moveToNext());
            }

            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();

            // Refuelings, expenses and maintenance are imported only when registering and at least
            // one car was found.
            if(REGISTRA && !iMezziTab.isEmpty())
            {
                SqlRif handler = new SqlRif();
                mCursor = mydatabase.query(false, "refueling", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    int alim1=1;
                    int alim2=0;
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbRif r = new DbRif();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataRif(mCursor.getLong(2));
                            r.setPrezzo(TabAdapter.round(mCursor.getDouble(3),2));
                            // Quantity is derived as total price divided by column 4, the unit
                            // price, rounded to 3 decimals. For example, 50.00 / 1.789 = 27.9486,
                            // stored as 27.949.
                            r.setQuantita(TabAdapter.round(r.getPrezzo() / mCursor.getDouble(4),3));
                            r.setOdo(mCursor.getInt(5));
                            // A positive value in column 6 is stored as a full fill (parziale 0).
                            // Zero or a negative value is stored as a partial fill (1).
                            if (mCursor.getInt(6) > 0)
                                r.setParziale(0);
                            else
                                r.setParziale(1);
                            r.setTipoRif(1);
                            int a = 1;
                            // Source fuel codes 0 and 3 map to type 1. Every other code maps to
                            // type 2.
                            if (mCursor.getInt(7) == 3 || mCursor.getInt(7) == 0)
                                a = 1;
                            else
                                a = 2;

                            if (m.getAlimentazione1() == 0)
                                alim1=a;
                            else
                            {
                                if (m.getAlimentazione1() != a)
                                    alim2 = a;

                            }
                                m.setAlimentazione1(alim1);
                                m.setAlimentazione2(alim2);
                            r.setMarca(mCursor.getString(8));
                            // Notes are copied only when present, so a null column leaves the
                            // value set by init().
                            if(!mCursor.isNull(9))
                                r.setNote(mCursor.getString(9));
                            handler.registraRifornimento(r);
                        }
                    } while (mCursor.moveToNext());
                }

                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();

                SqlManutenzione mhandler = new SqlManutenzione();
                mCursor = mydatabase.query(false, "expense", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        // The note joins column 3 and column 7 with a newline. If only one of them
                        // is non-null, that one is used alone.
                        String a="";
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(4));
                            r.setPrezzo(mCursor.getDouble(5));
                            r.setOdo(mCursor.getInt(6));
                            if(!mCursor.isNull(3))
                                a= mCursor.getString(3);
                            if(!mCursor.isNull(7))
                            a=(a.equals("")? mCursor.getString(7) : a + "\n" + mCursor.getString(7));
                            r.setNote(a);
                            r.setOfficina(mCursor.getString(8));
                            int tp = mCursor.getInt(2);
                            // Column 2 is used as an index into ICONESPESA. Any index past the end
                            // falls back to "altro.png".
                            if(ICONESPESA.length>tp)
                                r.setIcona(ICONESPESA[tp]);
                            else
                                r.setIcona("altro.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();


                mCursor = mydatabase.query(false, "maintenance", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(3));
                            r.setPrezzo(mCursor.getDouble(4));
                            r.setOdo(mCursor.getInt(5));
                            r.setNote(mCursor.getString(6));
                            r.setOfficina(mCursor.getString(7));
                            int tp =mCursor.getInt(2);
                            // Same lookup as for expenses, but into ICONEMANU. The entry at each
                            // position matters, so reordering either array changes the icons
                            // assigned.
                            if(ICONEMANU.length>tp)
                            r.setIcona(ICONEMANU[tp]);
                            else
                                r.setIcona("altro.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();




                mCursor = mydatabase.query(false, "insurance", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        String a="";
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(2));
                            r.setPrezzo(mCursor.getDouble(4));
                            // Insurance rows carry no odometer reading, so 0 is stored.
                            r.setOdo(0);
                            if(!mCursor.isNull(5))
                                a=mCursor.getString(5);
                            if(!mCursor.isNull(6))
                                a=(a.equals("")? mCursor.getString(6) : a + "\n" + mCursor.getString(6));
                            if(!mCursor.isNull(7))
                                a=(a.equals("")? mCursor.getString(7) : a + "\n" + mCursor.getString(7));
                            if(!mCursor.isNull(8))
                                a=(a.equals("")? mCursor.getString(8) : mCursor.getString(8));
                            r.setIcona("assicurazione.png");
                            mhandler.registraManutenzione(r, true);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();

                mCursor = mydatabase.query(false, "oilchange", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            r.setMezzoId(m.getTabId());
                            r.setDataManutenzione(mCursor.getLong(2));
                            r.setPrezzo(mCursor.getDouble(3));
                            r.setQuantita(mCursor.getDouble(4));
                            r.setOdo(mCursor.getInt(5));
                            r.setOfficina(mCursor.getString(7));
                            r.setIcona("olio.png");
                            // A positive value in column 6 is treated as the next due reading. The
                            // row is stored as a to-do with that reading and registered with false
                            // instead of true.
                            if(mCursor.getInt(6)>0)
                            {
                                r.setToDo(1);
                                r.setProssimoKM(mCursor.getInt(6));
                                mhandler.registraManutenzione(r, false);
                            }
                            else
                                mhandler.registraManutenzione(r, true);

                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();


                mCursor = mydatabase.query(false, "reminder", null, null, null, null, null, null, null);
                if (mCursor.moveToFirst())
                {
                    do
                    {
                        int c=mCursor.getInt(1);
                        if(iMezziTab.containsKey("" + c))
                        {
                            DbMezzo m = iMezziTab.get("" + c);
                            DbManutenzione r = new DbManutenzione();
                            r.init();
                            // Only reminders with column 3 null are imported. All other rows are
                            // ignored.
                            if(mCursor.isNull(3))
                            {
                                System.out.println("Questo passa 1");
                                if(!mCursor.isNull(4))
                                {
                                    long f=mCursor.getLong(4);
                                    // A due date already in the past drops the reminder. Inside
                                    // do/while, continue still runs moveToNext(), so the loop goes
                                    // on to the next row.
                                    if(f<System.currentTimeMillis())
                                    {
                                        System.out.println("Questo non passa 1");
                                        continue;
                                    }
                                    r.setProssimoData(f);
                                }
                                if(!mCursor.isNull(5))
                                    r.setProssimoKM(mCursor.getInt(5));
                                if(r.getProssimoData()==null && r.getProssimoKM()==0)
                                {
                                    System.out.println("Questo non passa 2");
                                }
                                // Reminders are stored with to-do code 10 and registered with
                                // false, unlike completed entries.
                                r.setToDo(10);
                                r.setMezzoId(m.getTabId());
                                // Source type 1 gets the service icon. Any other type gets the
                                // generic one.
                                if(mCursor.getInt(2)==1)
                                    r.setIcona("tagliando.png");
                                else
                                    r.setIcona("altro.png");
                                if(!mCursor.isNull(6))
                                    r.setNote(mCursor.getString(6));
                                System.out.println("Questo registra reminder "+r.getMezzoId());
                                mhandler.registraManutenzione(r, false);
                            }
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                // Runs once all rows are written, so each vehicle's odometer can be updated from
                // the imported records.
                for (DbMezzo m : iMezziTab.values())
                {
                    hmezzi.aggiornaOdoDaImport(m.getTabId());
                }
                // A local broadcast of type RINFRESCA_MEZZI notifies in-process receivers that the
                // vehicle list changed. It is sent only when vehicles were registered.
                Intent intent= new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO","RINFRESCA_MEZZI");
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

            }
            return ris;

        }

    }
    /**
     * Maps the source car id (as a string) to the vehicle registered for it. It is shared by all
     * calls to readCars and cleared at the start of each one.
     */
    private HashMap<String,DbMezzo> iMezziTab = new HashMap<>();
    /**
     * A plain value holder with public fields and accessors. Its constructor is private, so only
     * ImportOthersApp can create instances.
     */
    public static class PerServizio
    {
        public String code;
        public String nome;
        public String icon;
        public String tipo;
        public int ogni;
        public int distanza;

        private PerServizio(String code,String nome,String icon,String tipo,int ogni,int distanza)
        {
            this.code=code;
            this.nome=nome;
            this.icon=icon;
            this.tipo=tipo;
            this.ogni=ogni;
            this.distanza=distanza;
        }

        public int getOgni() {
            return ogni;
        }

        public void setOgni(int ogni) {
            this.ogni = ogni;
        }

        public int getDistanza() {
            return distanza;
        }

        public void setDistanza(int distanza) {
            this.distanza = distanza;
        }

        public String getTipo() {
            return tipo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public String getCode() {
            return code;
        }
        public String getNome() {
            return nome;
        }
        public String getIcon() {
            return icon;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }


}
