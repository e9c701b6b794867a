/*
 * Runs the widget's quick actions for the active vehicle, chosen by the intent's "TIPO" extra.
 * "MAN" opens the expense dialog, "VIA" hands off to InserisciTappa for a trip stop, and any other
 * value opens the refuelling dialog full screen. Both dialogs are shown through the support
 * fragment manager, and onDismiss closes this activity when a dialog reports that it was
 * dismissed.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.tabdb.DbFoto;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.viaggi.InserisciTappa;

public class WidgetRifornimento extends BaseActivity implements DialogInterface.OnDismissListener {

    private String udid;

    private DbMezzo dbMezzo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int th_resource;
        // Theme number 1 switches to the WidgetDark style; other numbers keep the current theme.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            th_resource = R.style.WidgetDark;
            setTheme(th_resource);
        }

        setTitle("");

        SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty when no vehicle is active; the id is passed unchanged to whichever dialog or
        // lookup runs.
        udid = variePreferenze.getString("veicoloAttivo", "");

        String tipo = getIntent().getStringExtra("TIPO");
        // Without a TIPO extra, nothing is shown and the activity stays open.
        if (tipo == null) return;

        if (tipo.equals("MAN")) {
            perSpesa();
        } else if (tipo.equals("VIA")) {
            perViaggio();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // The full-screen style is set before show so that the dialog is created with it.
            DialogRifornimento dialogoRifornimento = DialogRifornimento.newInstance(null, udid);
            dialogoRifornimento.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            dialogoRifornimento.show(fm, "fragment_rifornimento_widget");
        }


    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.finish();
    }

    private void perSpesa() {

        FragmentManager fm = getSupportFragmentManager();
        DialogSpese dialogoSpese = DialogSpese.newInstance(null, udid, false);

        dialogoSpese.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        dialogoSpese.show(fm, "dialog_spese_widget");
    }

    /**
     * Chooses how InserisciTappa starts, based on the vehicle's current trip id. No trip (null,
     * empty or "0") starts it with TIPO_TAPPA 101. A trip whose record brand starts with "*AUTO*"
     * opens it on that trip's last stop, and any other trip opens it with TIPO_TAPPA 102 for that
     * trip. Each path then finishes this activity.
     */
    public void perViaggio() {

        System.out.println("Per viaggio widget");

        // getMezzo must return a vehicle here, since the result is used without a null check.
        dbMezzo = new SqlMezzo().getMezzo(udid);

        if (dbMezzo.getViaggioAttuale() == null || dbMezzo.getViaggioAttuale().equals("") ||  dbMezzo.getViaggioAttuale().equals("0")) {
            Intent intent = new Intent(MyApplication.getInstance().getAppContext(), InserisciTappa.class);
            intent.putExtra("TIPO_TAPPA", 101);
            intent.putExtra("DA_HOME", 1);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().getAppContext().startActivity(intent);
            this.finish();
            return;
        }


        SqlRif sqlRif = new SqlRif();
        // The current trip id is also looked up as a refuelling record, and its brand prefix
        // decides the branch.
        DbRif ultimoRif = sqlRif.getRif(dbMezzo.getViaggioAttuale());
        if (ultimoRif != null && ultimoRif.getMarca() != null && ultimoRif.getMarca().startsWith("*AUTO*")) {
            TappaViaggio tappa = sqlRif.prendiUltimaTappaViaggio(dbMezzo.getViaggioAttuale());
            Intent intent = new Intent(MyApplication.getInstance().getAppContext(),
                    InserisciTappa.class);
            intent.putExtra("TIPO_TAPPA", 102);
            intent.putExtra("ID_VIAGGIO", dbMezzo.getViaggioAttuale());
            // prendiUltimaTappaViaggio must return a stop here, because its id is read without a
            // check.
            intent.putExtra("ID_TAPPA", tappa.getId());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().getAppContext().startActivity(intent);
            this.finish();
            return;
        }

        ///ESCO

        Intent intent = new Intent(MyApplication.getInstance().getAppContext(),
                InserisciTappa.class);
        intent.putExtra("TIPO_TAPPA", 102);
        intent.putExtra("ID_VIAGGIO", dbMezzo.getViaggioAttuale());
        intent.putExtra("DA_HOME", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().getAppContext().startActivity(intent);

        this.finish();

    }

    /**
     * Returns the vehicle's stored photo as a drawable when one exists for tabId. Otherwise it
     * returns a built-in picture: motorcycle_dash for type "Moto", and dashboard for anything
     * else, including a null type.
     */
    public Drawable drawableVehicle(String tabId, String tipo) {

        SqlMezzo sqlMezzo = new SqlMezzo();
        DbFoto dbFoto;

        if (tabId != null) {
            dbFoto = sqlMezzo.getFoto(tabId);
            if (dbFoto != null && dbFoto.getLaFoto() != null) {
                Drawable immagine = new BitmapDrawable(getResources(), dbFoto.getLaFoto());
                return immagine;
            }
        }

        if (tipo != null && tipo.equals("Moto")) {
           return ContextCompat.getDrawable(this, R.drawable.motorcycle_dash);
        }

        return ContextCompat.getDrawable(this, R.drawable.dashboard);

    }

}
