/*
 * Onboarding slide that lets the user create a first vehicle by tapping a region of an image, then
 * ends the intro. When a touch on the bottom mask image is released, the slide reads the colour of
 * the pixel under the finger. A colour near pure red creates a motorcycle record, and any other
 * colour creates a car record, but only if no vehicle exists yet. checkSeVeicoli is the shared
 * gate: it queries the vehicles, switches the host MyIntro's done button and swaps the label text.
 * It runs on resume and whenever a local refresh broadcast arrives. The host activity must be a
 * MyIntro, because creation and the gate call back into it.
 */
package com.dorvano.myfuellog2.slides;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import java.util.List;

public class SlideChoose extends Fragment implements ISlideBackgroundColorHolder {

    private MyIntro mi;
    private LinearLayout layoutContainer;
    private View view;
    private TextView getStarted;

    /**
     * Both refresh kinds on the app's local broadcast action rerun the vehicle check, and any
     * other TIPO value is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            String tipo = arg1.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("RINFRESCA_MEZZI") || tipo.equals("RINFRESCA"))
                checkSeVeicoli();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and this registration run once per fragment,
        // matched by the unregister in onDestroy. The broadcast manager is taken from the
        // DBAdapter singleton's context, as are all other sends and unregisters in this class.
        setRetainInstance(true);
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("Slide choose");
        view = inflater.inflate(R.layout.slide_choose, container, false);
        layoutContainer = view.findViewById(R.id.main);
        getStarted = view.findViewById(R.id.get_started);

        // The mask image works as a hit map: the colour at the tap point chooses the vehicle type.
        final ImageView iv = view.findViewById(R.id.bottom_mask);
        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int color;
                int posX = (int) motionEvent.getX();
                int posY = (int) motionEvent.getY();
                // Only ACTION_UP acts, and returning true for every event consumes the DOWN event
                // so that the UP event is still delivered here.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    color = getHotspotColor(R.id.bottom_mask, posX, posY);

                    // The colour is compared as one raw int within 9 of Color.RED (0xFFFF0000).
                    // For example, 0xFFFF0000 and 0xFFFF0005 match, while the Color.BLUE fallback
                    // from getHotspotColor does not, so a failed pixel read creates a car.
                    if (inInterval(color, Color.RED, 10)) {
                        System.out.println("Toccato Moto");
                        creaMoto();
                    } else {
                        System.out.println("Toccato Auto");
                        creaAuto();
                    }

                }
                return true;
            }
        });
        return view;
    }

    /**
     * Both bounds are exclusive. With a width of 10, the nine values on each side of the centre,
     * plus the centre itself, match.
     */
    private boolean inInterval(int value, int centro, int larghezza) {
        return (value > centro - larghezza && value < centro + larghezza);
    }

    /**
     * Registers a "Moto" vehicle only when none exists. In either case it broadcasts
     * RINFRESCA_MEZZI and ends the presentation. This slide's own receiver also hears the
     * broadcast and reruns checkSeVeicoli.
     */
    private boolean creaMoto() {
        if (!checkSeVeicoli()) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            DbMezzo dbMezzo = new DbMezzo();
            riempiMezzo(dbMezzo);
            dbMezzo.setTipo("Moto");
            dbMezzo.setMarcaVeicolo("moto.png");
            dbMezzo.setNome(getResources().getString(R.string.nomemoto));
            sqlMezzo.registraMezzo(dbMezzo);
            mi.siDoneButton();
        }
        Intent dataToSend = new Intent();
        dataToSend.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        dataToSend.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(dataToSend);
        mi.finePresentazione(null);
        return true;
    }

    /**
     * Same flow as creaMoto, differing only in type, icon file name and name string.
     */
    private boolean creaAuto() {
        if (!checkSeVeicoli()) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            DbMezzo dbMezzo = new DbMezzo();
            riempiMezzo(dbMezzo);
            dbMezzo.setTipo("Auto");
            dbMezzo.setMarcaVeicolo("auto.png");
            dbMezzo.setNome(getResources().getString(R.string.nomeauto));
            sqlMezzo.registraMezzo(dbMezzo);
            mi.siDoneButton();
        }
        Intent dataToSend = new Intent();
        dataToSend.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        dataToSend.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(dataToSend);
        mi.finePresentazione(null);
        return true;
    }


    /**
     * Defaults common to both presets: first in ordering, active, zero value, price-per-km and
     * consumption figures, 30 km per day average, and opaque white colour.
     */
    private void riempiMezzo(DbMezzo dbMezzo) {
        dbMezzo.init();
        dbMezzo.setOrdinamento(1);
        dbMezzo.setAttivo(1);
        dbMezzo.setValoreAttuale(0);
        dbMezzo.setNote("");
        dbMezzo.setUltimoPrezzoAlKm(0);
        dbMezzo.setUltimoConsumo(0);
        dbMezzo.setValore(0);
        dbMezzo.setMediaKmGiorno(30);
        dbMezzo.setColore("#FFFFFFFF");
    }

    /**
     * Renders the image view through its drawing cache, so x and y are view pixels, not pixels of
     * the drawable's own bitmap. A touch outside the bitmap makes getPixel throw, and the catch
     * turns that into Color.BLUE.
     */
    public int getHotspotColor(int hotspotId, int x, int y) {
        ImageView img = view.findViewById(hotspotId);
        img.setDrawingCacheEnabled(true);
        // The copy is taken while the cache is still enabled, before the next line turns the cache
        // off.
        Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
        img.setDrawingCacheEnabled(false);
        try {
            return hotspots.getPixel(x, y);
        } catch (Exception e) {
            return Color.BLUE;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity is cast to MyIntro, so a different host activity throws ClassCastException
        // here.
        if (context instanceof Activity) {
            mi = (MyIntro) context;
        }
    }

    /**
     * Read by the intro library for colour transitions between slides, and it needs the fragment
     * to be attached.
     */
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getActivity(), R.color.teal_400);
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Set the background color of the view within your slide to which the transition should be applied.
        if (layoutContainer != null) {
            // Before onCreateView runs, the container is null and the colour is dropped.
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }

    public void onResume() {
        super.onResume();
        // Rechecks on every resume so the label and the done button match vehicles created
        // elsewhere.
        checkSeVeicoli();
    }

    /**
     * Returns true when at least one vehicle is listed. It touches getStarted and mi, so it needs
     * the view created and the host attached.
     */
    private boolean checkSeVeicoli() {
        SqlMezzo sqlMezzo = new SqlMezzo();
        List<DbMezzo> lista;
        lista = sqlMezzo.getAllMezzi(true, true);
        if (lista.size() > 0) {
            mi.siDoneButton();
            getStarted.setText(getResources().getText(R.string.get_started));
            return true;
        }
        getStarted.setText(getResources().getText(R.string.slide_start));
        mi.noDoneButton();
        // Non si può andare avanti perchè serve creare almeno un mezzo
        return false;
    }

    @Override
    public void onDestroy() {
        // Make sure you unregister your broadcasts here
        if (receiver != null)
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
