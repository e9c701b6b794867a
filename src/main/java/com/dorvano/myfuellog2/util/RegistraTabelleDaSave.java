/*
 * Applies records stored as JSON in a file to the app's local tables, dispatching each record by a
 * table code and an action code. registraDaFile reads the whole file, parses it as an array or
 * else as a single object, and hands each object to esegui. esegui picks the Sql helper for the
 * code and, depending on the action, deletes by tabId, clears tables, or decodes and stores the
 * record. The result is false when the file can't be opened or parsed or when any record fails,
 * but the other records are still applied.
 */
package com.dorvano.myfuellog2.util;

import android.util.Log;

import com.dorvano.myfuellog2.tabdb.DbFoto;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistraTabelleDaSave {

    /**
     * The same azione and tipo are applied to every record in the file, and a false return does
     * not undo records already written.
     */
    public static boolean registraDaFile(File fileDaLeggere, String azione, String tipo) {

        FileInputStream inputStream;

        try {
            inputStream = new FileInputStream(fileDaLeggere);
        } catch (FileNotFoundException e) {
            return false;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        boolean isJson = false;
        String jsonResult;

        try {
            // Lines are joined without separators, which is harmless for JSON because newlines are
            // only whitespace between tokens.
            while ((line = reader.readLine())!=null) {
                sb.append(line);
            }
            jsonResult = sb.toString();
        }
        catch (IOException e) {
            Log.e("xxxx", "IOException while reading from the stream", e);
            jsonResult = null;
        }
        finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("xxxx", "IOException while closing the stream", e);
            }
        }

        JSONArray jsonMainArr = null;
        JSONObject jsonObjMain = null;
        try {
            jsonMainArr = new JSONArray(jsonResult);
        } catch (JSONException e) {
        }
        // isJson set to true means the content is a single object rather than an array. Text that
        // is neither makes the method return false before anything is written.
        if (jsonMainArr == null) {
            isJson = true;
            try {
                jsonObjMain = new JSONObject(jsonResult);
            } catch (JSONException e) {
                return false;
            }
        }

        boolean err = false;

        if (!isJson) {
            // A malformed element marks the result as failed but does not stop the remaining
            // elements.
            for (int a1 = 0; a1 < jsonMainArr.length(); a1++) {
                JSONObject JA = null;
                try {
                    JA = jsonMainArr.getJSONObject(a1);
                    if (!esegui(JA, azione, tipo)) err = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    err = true;
                }
            }
        } else
            if (!esegui(jsonObjMain, azione, tipo)) err = true;

        if (err) return false;
        return true;
    }

    /**
     * Returns true for a null tipo or for a code that no branch matches. The ifs test distinct
     * codes, so at most one branch runs.
     */
    private static boolean esegui(JSONObject JA, String azione, String tipo) {
        if (tipo == null) return true;
        boolean err = false;
        if (tipo.equals("MEZ")) {
            String tabId = "";

            SqlMezzo sqlMezzo = new SqlMezzo();
            DbMezzo dbMezzo = new DbMezzo();
            // Actions E and A need only the record's tabId; any other action decodes the full
            // record. A missing tabId leaves it empty. A decode failure leaves the freshly built
            // empty object, which is then stored.
            if (azione.equals("E") || azione.equals("A")) {
                try {
                    tabId = JA.getString("tabId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                try {
                    dbMezzo = sqlMezzo.decodeJson(JA);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            if (azione.equals("E") || azione.equals("A")) {
                // A clears every vehicle without using tabId. E deletes one row, and a false
                // result fails the record.
                if (azione.equals("A")) sqlMezzo.deleteAllMezzi();
                else if (!sqlMezzo.deleteMezzo(tabId)) err = true;
            } else {
                if (!sqlMezzo.registraMezzoDaSave(dbMezzo)) err = true;
            }
        }

        if (tipo.equals("RES")) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            SqlRif sqlRif = new SqlRif();
            SqlManutenzione sqlManutenzione = new SqlManutenzione();
            SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();

            // RES carries no per-record data. Only action A does anything: it clears vehicles,
            // references, maintenance entries and expense types, and their results are not
            // checked.
            if (azione.equals("A")) {
                sqlMezzo.deleteAllMezzi();
                sqlRif.deleteAllRif();
                sqlManutenzione.deleteAllManutenzione();
                sqlTipoSpesa.deleteAllTipoSpesa();
            }
        }

        if (tipo.equals("RIF")) {
            String tabId = "";

            SqlRif sqlRif = new SqlRif();
            DbRif dbRif = new DbRif();
            if (azione.equals("E") || azione.equals("A")) {
                try {
                    tabId = JA.getString("tabId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                try {
                    dbRif = sqlRif.decodeJson(JA);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            if (azione.equals("E") || azione.equals("A")) {
                // Unlike the vehicle branch, A here passes tabId to the clear-all call.
                if (azione.equals("A")) sqlRif.deleteAllRif(tabId);
                else if (!sqlRif.deleteRif(tabId)) err = true;
            } else {
                if (!sqlRif.registraRifDaSave(dbRif)) err = true;
            }
        }

        if (tipo.equals("MAN")) {
            String tabId = "";

            SqlManutenzione sqlMan = new SqlManutenzione();
            DbManutenzione dbMan = new DbManutenzione();
            if (azione.equals("E") || azione.equals("A")) {
                try {
                    tabId = JA.getString("tabId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                try {
                    dbMan = sqlMan.decodeJson(JA);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            if (azione.equals("E") || azione.equals("A")) {
                if (azione.equals("A")) sqlMan.deleteAllManutenzione(tabId);
                else if (!sqlMan.deleteManutenzione(tabId, 8)) err = true;
            } else {
                // The action code is passed through to the maintenance insert, which no other
                // table's insert receives.
                if (!sqlMan.registraManutenzioneDaSave(dbMan, azione)) err = true;
            }
        }

        if (tipo.equals("TIP")) {
            String tabId = "";

            SqlTipoSpesa sqlTip = new SqlTipoSpesa();
            DbTipoSpesa dbTip = new DbTipoSpesa();
            if (azione.equals("E") || azione.equals("A")) {
                try {
                    tabId = JA.getString("tabId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                try {
                    dbTip = sqlTip.decodeJson(JA);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            if (azione.equals("E") || azione.equals("A")) {
                if (azione.equals("A")) sqlTip.deleteAllTipoSpesa(tabId);
                else if (!sqlTip.deleteTipoSpesa(tabId)) err = true;
            } else {
                if (!sqlTip.registraTipoSpesaDaSave(dbTip)) err = true;
            }
        }

        // Only action E is handled; any other action on this code does nothing and counts as
        // success.
        if (tipo.equals("VIA")) {
            SqlRif sqlRif = new SqlRif();
            if (azione.equals("E")) {
                try {
                    sqlRif.eliminaViaggioDaSave(JA.getString("tabId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Photos ignore the action. A record that fails to decode fails at once, while the result
        // of storing it is not checked.
        if (tipo.equals("FOT")) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            DbFoto dbFoto = new DbFoto();
            try {
                dbFoto = sqlMezzo.decodeJsonFoto(JA);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            sqlMezzo.registraFoto(dbFoto);
        }

        return !err;
    }
}
