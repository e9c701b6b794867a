/*
 * Drives the home screen for the active vehicle: it shows the latest fill-up record, a header that
 * switches between a map pin at that record's location and a vehicle picture, a ViewPager of list
 * and chart pages, floating buttons for adding, editing and attaching photos, and flag buttons
 * that start, pause or stop GPS tracking and trips. Most state lives in fields shared by every
 * handler: the vehicle id udid, the loaded vehicle dbMezzo, the records iConsumi and ultimoRif,
 * the tracking state viaggioGps and the page offset aggiungiPagina. caricaDati reloads everything
 * and refreshes the pager. Local broadcasts on the "LOCALE" action, some sent by this class
 * itself, push tracking and button updates into the receiver, which updates the views.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.spese.DialogSpese;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.tooltip.OnDismissListener;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.GenerateGpx;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.viaggi.InserisciTappa;
import com.dorvano.myfuellog2.viaggi.ViaggioDettaglioActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import toan.android.floatingactionmenu.FloatingActionButton;

public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener,
        DialogRifornimento.DialogRifornimentoListener, DialogSpese.DialogSpeseListener {
    private DateFormat df;
    private NumberFormat nfPrezzo;
    private TextView tvData, tvOdo, tvConsumo, tvStazione, tvQta, tvImporto, tvPrezzoLitro;
    private LinearLayout datiGps, llRiga1, llRiga2;
    private TextView gpsDurata, gpsDistanza, gpsVelocita, gpsMaxVelocita;
    private IconicsImageView immagineConsumo;
    private IconicsTextView trending;
    private AppCompatImageButton switchMappa;
    private ImageView mappa;
    private ImageView strada;
    private DbMezzo dbMezzo;
    /**
     * Consumption records for the active vehicle as returned by getArrayConsumo; the code treats
     * the last element as the most recent record, so index size-1 becomes ultimoRif.
     */
    private ArrayList<DbConsumo> iConsumi;
    /**
     * Set as a side effect of the pager adapter's getCount: true when the vehicle has a second
     * fuel type, in which case a sixth chart page exists; avanzaGrafico skips relative page 4 when
     * it is false.
     */
    private boolean possibileQgrafico;
    /**
     * ultimoRif is the newest record; penultimoRif is the newest earlier record of the same type,
     * used only for the price trend arrow.
     */
    private DbRif ultimoRif, penultimoRif;
    private View mFab, mFabM, mFabF;
    private ImageView bandieraVerde;
    private ImageView bandieraBlu;
    private ImageView bandieraRossa;
    private RelativeLayout linearBandiere;
    private Context myContext;
    private NumberFormat doubleThreeDigits;
    private MapView mapView;
    /**
     * Either 0 or 1. When 1, pager position 0 holds the prices list, so every other page sits one
     * position later and code subtracts this value to get the page's logical index.
     */
    private int aggiungiPagina = 0;
    /**
     * Tracking state read by mettiViaggioGPS: 0 shows only the green flag, 1 (tracking) shows
     * pause and stop, 2 (paused) shows resume and stop.
     */
    private int viaggioGps = 0;

    @Override
    public View onCreateView(LayoutInflater inflated, ViewGroup container, Bundle icicle) {
        df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        getResources();
        mainHandler = new Handler();
        View v = inflated.inflate(R.layout.fragment_home, container, false);
        mappa = (ImageView) v.findViewById(R.id.mappa);
        mapView = (MapView) v.findViewById(R.id.map_detail);
        // The map gets no saved state here; getMapAsync delivers the GoogleMap later through
        // onMapReadyCallback2, which stores it and pins the last fill-up.
        if (mapView != null) {
            // Initialise the MapView
            mapView.onCreate(null);
            // Set the map ready callback to receive the GoogleMap object
            mapView.getMapAsync(onMapReadyCallback2());
        }

        switchMappa = (AppCompatImageButton) v.findViewById(R.id.switch_map);
        lineaStatus = v.findViewById(R.id.linea_status);
        linearBandiere = (RelativeLayout) v.findViewById(R.id.linear_bandiere);
        root = (ViewGroup) v.findViewById(R.id.root);

        // The preferences are loaded here because onCreateView runs before onActivityCreated, and
        // both this method and caricaDati read them straight away.
        if (variePreferenze == null) {
            variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        if (variePreferenze.getBoolean("pref_foto", false)) {
            vediFoto = true;
        }
        // An empty string means no vehicle is selected; every later block that touches the
        // database is guarded by this check.
        udid = variePreferenze.getString("veicoloAttivo", "");
        if (!udid.equals("")) {
            // The setting is a comma list; split with limit 30 yields at most 30 fields. Only
            // lists with more than 20 fields are used: field 0 is the setting for button 1 and
            // field 10 for button 2. A field that does not parse leaves the previous value;
            // elsewhere a value of 2 marks the button as lit and any value above 0 makes a click
            // call seguiImpostazioni.
            String vb = variePreferenze.getString("visual_prezzi_"+udid,"");
            String[] elemVb = vb.split(",",30);

            if (elemVb.length > 20) {
                try {
                    pref1BottoneAttivo = Integer.parseInt(elemVb[0]);
                } catch (NumberFormatException npe) {
                }
                try {
                    pref2BottoneAttivo = Integer.parseInt(elemVb[10]);
                } catch (NumberFormatException npe) {
                }
            }
        }
        // vediFoto true means the header shows the vehicle picture, so the map switch and the
        // status line are hidden.
        if (vediFoto) {
            switchMappa.setVisibility(View.INVISIBLE);
            lineaStatus.setVisibility(View.INVISIBLE);
        } else {
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);
            }
        }
        // The switch button and the header image both toggle between map and vehicle picture.
        switchMappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                haToccatoMappaOrVeicolo();
            }
        });

        mappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                haToccatoMappaOrVeicolo();
            }
        });
        mFab = v.findViewById(R.id.fab);
        mFabM = v.findViewById(R.id.fab_m);
        mFabF = v.findViewById(R.id.fab_f);
        tvData = (TextView) v.findViewById(R.id.data);
        tvOdo = (TextView) v.findViewById(R.id.dettagli3);
        tvConsumo = (TextView) v.findViewById(R.id.consumo);
        tvStazione = (TextView) v.findViewById(R.id.dettagli4);
        tvQta = (TextView) v.findViewById(R.id.qta);
        tvImporto = (TextView) v.findViewById(R.id.importo);
        tvPrezzoLitro = (TextView) v.findViewById(R.id.prezzoLitro);
        trending = (IconicsTextView) v.findViewById(R.id.trending);

        llRiga1 = (LinearLayout) v.findViewById(R.id.ll_riga1);
        llRiga2 = (LinearLayout) v.findViewById(R.id.ll_riga2);

        datiGps = (LinearLayout) v.findViewById(R.id.dati_gps);
        gpsDurata = (TextView) v.findViewById(R.id.gps_durata);
        gpsDistanza = (TextView) v.findViewById(R.id.gps_distanza);
        gpsVelocita = (TextView) v.findViewById(R.id.gps_velocità);
        gpsMaxVelocita = (TextView) v.findViewById(R.id.gps_max_velocità);

        immagineConsumo = (IconicsImageView) v.findViewById(R.id.immagine_consumo);

        bandieraVerde = (ImageView) v.findViewById(R.id.bandieraVerde);
        bandieraBlu = (ImageView) v.findViewById(R.id.bandieraBlu);
        bandieraRossa = (ImageView) v.findViewById(R.id.bandieraRossa);
        strada = (ImageView) v.findViewById(R.id.strada);
        if (bandieraVerde != null) {
            // A long press starts tracking whatever the current state. If the service is already
            // tracking a different vehicle it is stopped first and the restart is delayed by 2000
            // ms, so the stop is issued before the static GPSService fields are overwritten.
            bandieraVerde.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long attesa = 0;
                    if (GPSService.mezzoId != null) {
                        System.out.println("NOTINOTI Lancio manuale " + GPSService.mezzoId+" con " + udid);
                        if (!GPSService.mezzoId.equals(udid)) {
                            getActivity().stopService(new Intent(getActivity(), GPSService.class));
                            attesa = 2000;
                        }
                    }

                    startServiceTrack(attesa, 1, udid);
                    return true;
                }
            });
        }
        if (bandieraVerde != null) {
            bandieraVerde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabAdapter.getInstance().attendi1secondo(v);

                    // While tracking runs or is paused, the green flag resumes tracking for the
                    // active vehicle. Otherwise it opens the trip flow: with no trip in progress
                    // it asks InserisciTappa for a new trip (TIPO_TAPPA 101); with a trip whose
                    // record still exists it opens the trip detail; if the trip id no longer
                    // resolves to a record it falls back to starting a new trip.
                    if (viaggioGps > 0) {
                        long attesa = 0;
                        if (GPSService.mezzoId != null) {
                            System.out.println("NOTINOTI Lancio manuale " + GPSService.mezzoId+" con " + udid);
                            if (!GPSService.mezzoId.equals(udid)) {
                                getActivity().stopService(new Intent(getActivity(), GPSService.class));
                                attesa = 2000;
                            }
                        }
                        startServiceTrack(attesa, 1, udid);
                    } else {
                        // A null, empty or "0" current-trip id all mean no trip is in progress;
                        // the same three-way test recurs in the receiver, caricaDati and
                        // onActivityResult.
                        if (dbMezzo.getViaggioAttuale() == null || dbMezzo.getViaggioAttuale().equals("") || dbMezzo.getViaggioAttuale().equals("0")) {
                            Intent intent = new Intent(mainActivity, InserisciTappa.class);
                            intent.putExtra("TIPO_TAPPA", 101);
                            intent.putExtra("DA_HOME", 1);
                            mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                        } else {
                            SqlRif sqlRif = new SqlRif();
                            DbRif rif = sqlRif.getRif(dbMezzo.getViaggioAttuale());
                            if (rif != null) {
                                Intent intent;
                                intent = new Intent(getActivity(), ViaggioDettaglioActivity.class);
                                intent.putExtra("VIAGGIO", rif.getTabId());
                                // The trip being viewed is stored in preferences before the detail
                                // screen starts.
                                variePreferenze.edit().putString("viaggioVisione",rif.getTabId()).apply();
                                ActivityCompat.startActivity(getActivity(), intent, null);
                            } else {
                                Intent intent = new Intent(mainActivity, InserisciTappa.class);
                                intent.putExtra("TIPO_TAPPA", 101);
                                intent.putExtra("DA_HOME", 1);
                                mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                            }
                        }
                    }
                }
            });
        }

        bandieraBlu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While tracking, the blue flag asks to pause. On confirmation it tells the
                // service to ignore new fixes, marks the latest track point as paused (pause value
                // 1) if it has a vehicle and a positive time, stops the service and moves to state
                // 2.
                if (viaggioGps > 0) {
                    new MaterialDialog.Builder(mainActivity)
                            .content(String.format(getResources().getString(R.string.pause_track)))
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    GPSService.nonAccettareLocations = true;
                                    SqlTrack sqlTrack = new SqlTrack();
                                    DbTrack ultimaTrack = sqlTrack.getUltimaTrack(null);
                                    if (ultimaTrack != null && ultimaTrack.getMezzoId() != null && ultimaTrack.getTime() > 0) {
                                        sqlTrack.updatePauseTrack(ultimaTrack, 1);
                                        Toast.makeText(mainActivity, "Tracking Paused..", Toast.LENGTH_SHORT).show();
                                    }
                                    mainActivity.stopService(new Intent(mainActivity, GPSService.class));
                                    viaggioGps = 2;
                                    mettiViaggioGPS();
                                }
                            })
                            .show();
                } else {
                    // With no trip, the blue flag does nothing. With a trip it opens
                    // InserisciTappa for an intermediate stop (TIPO_TAPPA 102); trips whose brand
                    // field starts with "*AUTO*" pass the id of their last stop instead of the
                    // DA_HOME marker.
                    if (dbMezzo.getViaggioAttuale() == null || dbMezzo.getViaggioAttuale().equals("") || dbMezzo.getViaggioAttuale().equals("0")) {
                        // caso da non attivare
                    } else {
                        SqlRif sqlRif = new SqlRif();
                        DbRif rif = sqlRif.getRif(dbMezzo.getViaggioAttuale());
                        if (rif != null && rif.getMarca() != null && rif.getMarca().startsWith("*AUTO*")) {
                            TappaViaggio tappaViaggio = sqlRif.prendiUltimaTappaViaggio(dbMezzo.getViaggioAttuale());
                            Intent intent = new Intent(mainActivity, InserisciTappa.class);
                            intent.putExtra("TIPO_TAPPA", 102);
                            intent.putExtra("ID_VIAGGIO", dbMezzo.getViaggioAttuale());
                            intent.putExtra("ID_TAPPA", tappaViaggio.getId());
                            mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                        } else {
                            Intent intent = new Intent(mainActivity, InserisciTappa.class);
                            intent.putExtra("TIPO_TAPPA", 102);
                            intent.putExtra("ID_VIAGGIO", dbMezzo.getViaggioAttuale());
                            intent.putExtra("DA_HOME", 1);
                            mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                        }
                    }
                }
            }
        });
        bandieraRossa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Metti push rosso "+viaggioGps);
                // While tracking, the red flag asks to stop. On confirmation the latest track
                // point gets pause value 2; if the service is running it is just stopped,
                // otherwise the trip's last stop is rewritten as type 103 and a GPX file is
                // written, but only when the vehicle has track records.
                if (viaggioGps > 0) {
                    new MaterialDialog.Builder(mainActivity)
                            .content(String.format(getResources().getString(R.string.stop_track)))
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    SqlTrack sqlTrack = new SqlTrack();
                                    DbTrack ultimaTrack = sqlTrack.getUltimaTrack(null);
                                    if (ultimaTrack != null && ultimaTrack.getMezzoId() != null && ultimaTrack.getIdViaggio() != null) {
                                        System.out.println("Metti push rosso 1 "+ultimaTrack.getIdViaggio());
                                        GPSService.nonAccettareLocations = true;
                                        sqlTrack.updatePauseTrack(ultimaTrack, 2);

                                        if (isMyServiceRunning(GPSService.class, mainActivity)) {
                                            System.out.println("Metti push rosso running");
                                            mainActivity.stopService(new Intent(mainActivity, GPSService.class));
                                        } else {
                                            System.out.println("Metti push rosso non running");
                                            long quanti = sqlTrack.contaRecord(ultimaTrack.getMezzoId());
                                            System.out.println("metti Quanti = "+quanti);
                                            if (quanti > 0) {
                                                SqlRif sqlRif = new SqlRif(true);
                                                DbRif ultimaTappa = sqlRif.getUltimaTappa(ultimaTrack.getIdViaggio());
                                                ultimaTappa.setTipoRif(103);
                                                sqlRif.registraRifornimento(ultimaTappa);
                                                System.out.println("Metti push rosso ok ukltimaTappa "+ultimaTappa.getTipoRif());
                                                scriviFileGpx(ultimaTappa);
                                            }
                                        }
                                    }
                                    // Sent whether or not a track point was found; funzione 2
                                    // makes this fragment's receiver colour the readouts green and
                                    // reset the state to 0.
                                    Intent avanza = new Intent();
                                    avanza.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                                    avanza.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
                                    avanza.putExtra("funzione", 2);
                                    LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(avanza);
                                }
                            })
                            .show();
                } else {
                    // When not tracking, the red flag opens InserisciTappa with RICHIESTO_TERMINE
                    // set, for the stop that ends the current trip.
                    Intent intent = new Intent(mainActivity, InserisciTappa.class);
                    intent.putExtra("TIPO_TAPPA", 102);
                    intent.putExtra("ID_VIAGGIO", dbMezzo.getViaggioAttuale());
                    intent.putExtra("DA_HOME", 1);
                    intent.putExtra("RICHIESTO_TERMINE", 1);
                    mainActivity.startActivityForResult(intent, INSERISCI_TAPPA);
                }
            }
        });

        // Trip flags start hidden; mettiViaggioInCorso and mettiViaggioGPS reveal them once the
        // vehicle and tracking state are known.
        bandieraBlu.setVisibility(View.INVISIBLE);
        bandieraRossa.setVisibility(View.INVISIBLE);
        strada.setVisibility(View.INVISIBLE);

        // Opens a new fill-up dialog as a child fragment (no record id, active vehicle id); its
        // result arrives through onFinishRifornimentoDialog, which reloads the data.
        mFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TabAdapter.getInstance().attendi1secondo(mFab);
                FragmentManager fm = getChildFragmentManager();
                DialogRifornimento newFragment = DialogRifornimento.newInstance(null, udid);
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                newFragment.show(fm, "fragment_rifornimento");
            }
        });
        System.out.println("ssettorri "+pref1BottoneAttivo+" "+pref2BottoneAttivo);

        // On the prices page this button drives the prices list's second setting; on other pages
        // it opens the edit dialog for the latest fill-up, if there is one. In both cases the edit
        // tooltip flag is cleared so that tooltip is not offered again.
        mFabM.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (visualizzatoPrezzi) {
                    if (listaHomePrezziFragment != null) {
                        if (pref2BottoneAttivo > 0) {
                            listaHomePrezziFragment.seguiImpostazioni(2);
                        } else {
                            listaHomePrezziFragment.mettiImpostazioni(2);
                        }
                    }
                } else {
                    if (ultimoRif != null) {
                        TabAdapter.getInstance().attendi1secondo(view);
                        FragmentManager fm = getChildFragmentManager();
                        DialogRifornimento newFragment = DialogRifornimento.newInstance(ultimoRif.getTabId(), null);
                        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                        newFragment.show(fm, "fragment_rifornimento");
                    }
                }
                variePreferenze.edit().remove("tooltip_rif_edit").apply();
            }
        });

        // The long press is consumed only on the prices page; elsewhere returning false leaves the
        // event unconsumed.
        mFabM.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (visualizzatoPrezzi) {
                    if (listaHomePrezziFragment != null) {
                        listaHomePrezziFragment.mettiImpostazioni(2);
                    }
                    return true;
                }
                return false;
            }
        });

        mFabF.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (visualizzatoPrezzi) {
                    if (listaHomePrezziFragment != null) {
                        if (pref1BottoneAttivo > 0) {
                            listaHomePrezziFragment.seguiImpostazioni(1);
                        } else {
                            listaHomePrezziFragment.mettiImpostazioni(1);
                        }
                    }
                    return;
                }
                // A scale of 0 is how showFabF hides this button, so the photo popup opens only
                // while the button is scaled in.
                if (mFabF.getScaleX() > 0) {
                    TabAdapter.getInstance().attendi1secondo(view);
                    mettiPopupWindow(view);
                }
            }

        });

        mFabF.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (visualizzatoPrezzi) {
                    if (listaHomePrezziFragment != null) {
                        listaHomePrezziFragment.mettiImpostazioni(1);
                    }
                    return true;
                }
                return false;
            }
        });

        viewPagerGraf = (ViewPager) v.findViewById(R.id.pager);

        // Tells the hosting screen which navigation bar colour to use, picked by theme number 1
        // versus any other theme.
        Intent avanza = new Intent();
        avanza.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        avanza.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            avanza.putExtra("colore", ContextCompat.getColor(getContext(), R.color.blue_grey_800));
        } else {
            avanza.putExtra("colore", ContextCompat.getColor(getContext(), R.color.grey_200));
        }
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(avanza);

        // The prices page is added when "ora_schedule_prezzi" exists, when "ora_schedula_prezzi"
        // exists and prices are enabled, or when prices are enabled and the nation setting is "at"
        // in any letter case. onResume repeats this test, so both copies must change together.
        if (variePreferenze.contains("ora_schedule_prezzi") || (variePreferenze.contains("ora_schedula_prezzi") && variePreferenze.getBoolean("usa_prezzi", false)) || (variePreferenze.getBoolean("usa_prezzi", false) && variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at"))) {
            aggiungiPagina = 1;
        }
        caricaDati(true);

        // Until the user has swiped past page 1 (see onPageSelected), the swipe help has a 1 in 5
        // chance per view creation (nextInt(5) returns 4) and is shown only when a fill-up exists.
        if (!variePreferenze.getBoolean("visto_scorri_home", false)) {
            Random random = new Random();
            int r = random.nextInt(5);
            if (ultimoRif != null && r == 4) {
                try {
                    mostraHelp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If the service is already running, placeholder readouts are broadcast with funzione 3
        // and the flags move to state 1. LocalBroadcastManager delivers the broadcast later on the
        // main thread, and the receiver then greys the readouts and switches the flags to state 2.
        if (isMyServiceRunning(GPSService.class,getContext())) {
            System.out.println("NOTINOTI servizio running");
            Intent dialogIntent = new Intent();
            dialogIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            dialogIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
            dialogIntent.putExtra("durata", "...");
            dialogIntent.putExtra("distanza", "...");
            dialogIntent.putExtra("velocita", "...");
            dialogIntent.putExtra("max_velocita", "...");
            dialogIntent.putExtra("funzione", 3);
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(dialogIntent);
            viaggioGps = 1;
            mettiViaggioGPS();
        } else {
            // The service is not running but a timed track point exists. A point not yet paused
            // means tracking was cut short, so it is marked paused, a stop record (type 102) is
            // saved at its position and tracking is restarted for that point's vehicle. An already
            // paused point only restores state 2.
            SqlTrack sqlTrack = new SqlTrack();
            final DbTrack ultimaTrack = sqlTrack.getUltimaTrack(null);
            if (ultimaTrack != null && ultimaTrack.getMezzoId() != null && ultimaTrack.getTime() > 0) {
                if (ultimaTrack.getPause() < 1) {
                    sqlTrack.updatePauseTrack(ultimaTrack, 1);
                    SqlRif sqlRif = new SqlRif(true);
                    DbRif dbRif = new DbRif();
                    dbRif.setTabId(null);
                    dbRif.setMezzoId(ultimaTrack.getMezzoId());
                    dbRif.setNote("");
                    dbRif.setIndirizzo("");
                    dbRif.setPlaceId("");
                    dbRif.setMarca("");
                    dbRif.setViaggio(ultimaTrack.getIdViaggio());
                    // Stop timestamp: if the last point is less than 10 s old, now minus 1 ms is
                    // used; otherwise the point's time plus 4000 ms. Example: point at T and now
                    // T+60000 gives T+4000; now T+5000 gives T+4999.
                    if (ultimaTrack.getTime()+10000 > System.currentTimeMillis()) {
                        dbRif.setDataRif(System.currentTimeMillis() - 1);
                    } else {
                        dbRif.setDataRif(ultimaTrack.getTime() + 4000);
                    }
                    dbRif.setLatitudine(ultimaTrack.getLatitude());
                    dbRif.setLongitudine(ultimaTrack.getLongitude());
                    dbRif.setTipoRif(102);
                    try {
                        JSONObject varieDb = new JSONObject();
                        varieDb.put("latitude", ultimaTrack.getLatitude());
                        varieDb.put("longitude", ultimaTrack.getLongitude());
                        varieDb.put("time", ultimaTrack.getTime());
                        dbRif.setVarie(varieDb.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dbRif.setSpedito(2);
                    sqlRif.registraRifornimento(dbRif);

                    System.out.println("NOTINOTI Regi ripreso : "+ultimaTrack.getTime());
                    startServiceTrack(0, 3, ultimaTrack.getMezzoId());
                    viaggioGps = 1;
                    mettiViaggioGPS();

                } else {
                    viaggioGps = 2;
                    mettiViaggioGPS();
                }
            }
        }
        return v;
    }

    /**
     * Flips vediFoto and saves it as "pref_foto". The map is shown only when the latest record has
     * coordinates; without them the vehicle picture stays even when vediFoto becomes false.
     */
    private void haToccatoMappaOrVeicolo() {
        vediFoto = !vediFoto;
        variePreferenze.edit().putBoolean("pref_foto", vediFoto).apply();
        if (haMappa && !vediFoto) {
            calcolaSizeMappa();
            switchMappa.setImageResource(R.drawable.baseline_directions_car_orange_36);
            switchMappa.setBackgroundColor(Color.parseColor("#80a0a0a0"));
            switchMappa.setVisibility(View.VISIBLE);
            lineaStatus.setVisibility(View.VISIBLE);
            if (mapView != null) {
                if (ultimoRif != null && ultimoRif.getLongitudine() != 0) {
                    riposizionaMapHeader(ultimoRif.getLatitudine(), ultimoRif.getLongitudine());
                }
                mapView.setVisibility(View.VISIBLE);
            }
        } else {
            mappa.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
            switchMappa.setVisibility(View.INVISIBLE);
            lineaStatus.setVisibility(View.INVISIBLE);
            if (mapView != null) {
                mapView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps viaggioGps onto the flags: state 0 restores the trip flag images and shows only green;
     * any other state swaps in pause, stop and navigation icons, then state 1 hides green and
     * state 2 hides blue. Other values only swap icons. Exceptions are swallowed, so a call made
     * before the views are bound has no effect.
     */
    private void mettiViaggioGPS() {
        System.out.println("Metti viaggio gps "+viaggioGps);
        try {
            strada.setVisibility(View.GONE);
            if (viaggioGps == 0) {
                bandieraVerde.setVisibility(View.VISIBLE);
                bandieraBlu.setVisibility(View.INVISIBLE);
                bandieraRossa.setVisibility(View.INVISIBLE);
                bandieraBlu.setImageResource(R.drawable.bandiera_blu);
                bandieraRossa.setImageResource(R.drawable.bandiera_rossa);
            } else {
                bandieraBlu.setImageResource(R.drawable.ic_pause_blue_500_24dp);
                bandieraRossa.setImageResource(R.drawable.ic_stop_red_600_24dp);
                bandieraVerde.setImageResource(R.drawable.ic_near_me_green_600_24dp);
                if (viaggioGps == 1) {
                    bandieraVerde.setVisibility(View.INVISIBLE);
                    bandieraBlu.setVisibility(View.VISIBLE);
                    bandieraRossa.setVisibility(View.VISIBLE);
                } else if (viaggioGps == 2) {
                    bandieraVerde.setVisibility(View.VISIBLE);
                    bandieraBlu.setVisibility(View.INVISIBLE);
                    bandieraRossa.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Writes the vehicle's track to a new GPX file under the app's external "tracks" folder and
     * saves the file path into the record's varie JSON with spedito set to 0. If the folder cannot
     * be created nothing is written or saved. Without a vehicle name the stored track points are
     * deleted instead. Whitespace runs in the name become underscores, so "Blue  Van" gives
     * "Blue_Van" in the file name.
     */
    private void scriviFileGpx(DbRif dbRif) {
        SqlRif sqlRif = new SqlRif(true);

        SimpleDateFormat tsdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        File dir = new File(getContext().getExternalFilesDir(null) + File.separator + "tracks");
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return;
        }
        if (dbMezzo == null || dbMezzo.getNome() == null) {
            SqlTrack sqlTrack = new SqlTrack();
            sqlTrack.deleteTracks();
        } else {
            String nomeMezzo = dbMezzo.getNome().replaceAll("\\s+", "_");
            File myGpx = new File(getContext().getExternalFilesDir(null) + File.separator + "tracks" + File.separator + "track-" + tsdf.format(System.currentTimeMillis()) + "-" + nomeMezzo + ".gpx");
            try {
                // If varie is not valid JSON the path is not added, but the GPX file is still
                // generated and the record saved.
                JSONObject varieDb = new JSONObject(dbRif.getVarie());
                varieDb.put("file_gpx", myGpx.getAbsolutePath());
                dbRif.setVarie(varieDb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dbRif.setSpedito(0);
            GenerateGpx.generateGpx(mainActivity, myGpx, tsdf.format(System.currentTimeMillis()) + "_gpx", nomeMezzo, dbMezzo.getTabId());
            sqlRif.registraRifornimento(dbRif);
        }
    }

    /**
     * Matches the running services by fully qualified class name; this fragment uses it only for
     * GPSService.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service already","running");
                return true;
            }
        }
        Log.i ("Service not","running");
        return false;
    }

    /**
     * After attesa ms, configures the static GPSService fields (10000 ms interval, 7000 ms
     * fastest, 19000 ms max wait, vehicle id, notification text and a tap intent back to
     * MainActivity with id "vai_track") and then starts the service. Every field is assigned
     * before the start call, and a broadcast with funzione 1 follows so the receiver shows grey
     * placeholder readouts and state 1.
     */
    private void startServiceTrack(long attesa, final int tipo, final String mezzoId) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("NOTINOTI riparte? " + udid);

                GPSService.LocationInterval = 10000;
                GPSService.LocationFastestInterval = 7000;
                GPSService.LocationMaxWait = 19000;

                GPSService.mezzoId = mezzoId;
                GPSService.nonAccettareLocations = false;
                Intent hmainAct = new Intent(getContext(), MainActivity.class);
                hmainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                hmainAct.putExtra("id", "vai_track");
                // FLAG_IMMUTABLE is required for PendingIntents from API 31 on;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same
                // request code.
                GPSService.contentIntent = PendingIntent.getActivity(getContext(), 44553, hmainAct, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

                GPSService.NotificationTitle = "Tracking route for " + dbMezzo.getNome();
                GPSService.NotificationTxt = "";
                GPSService.drawable_small =  R.drawable.ic_directions_black_24dp;

                // From API 26 a background start must be a foreground service start; older
                // versions use startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    getActivity().startForegroundService(new Intent(getActivity(), GPSService.class));
                } else {
                    getActivity().startService(new Intent(getActivity(), GPSService.class));
                }

                Intent avanza = new Intent();
                avanza.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                avanza.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "GPS_RINFRESCA_TRACK");
                avanza.putExtra("durata", "...");
                avanza.putExtra("distanza", "...");
                avanza.putExtra("velocita", "...");
                avanza.putExtra("max_velocita", "...");
                avanza.putExtra("funzione", 1);
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(avanza);
            }
        }, attesa);
    }

    /**
     * Closes the navigation drawer by broadcast, then shows a full-window swipe hint image in a
     * borderless dialog with a semi-transparent background, centred and shifted 200 pixels down,
     * with no dimming behind it. Tapping the image dismisses it. It declares Exception, so every
     * caller wraps it in try/catch.
     */
    public void mostraHelp() throws Exception {
        Intent dialogIntent = new Intent();
        dialogIntent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        dialogIntent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "CHIUDI_DRAWER");
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(dialogIntent);
        builderHelp = new Dialog(getActivity());
        builderHelp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builderHelp.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.semiTrasparenteMenoMeno)));
        builderHelp.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        ImageView imageView = new ImageView(getActivity());
        imageView.setMinimumHeight(120);
        imageView.setMinimumWidth(120);
        imageView.setImageResource(R.drawable.scorri_wh);
        builderHelp.addContentView(imageView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        WindowManager.LayoutParams wmlp = builderHelp.getWindow()
                .getAttributes();
        wmlp.gravity = Gravity.CENTER;
        wmlp.y += 200;
        // y position
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        builderHelp.getWindow().setAttributes(wmlp);

        builderHelp.show();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (builderHelp != null) {
                    builderHelp.dismiss();
                }
            }
        });
    }

    /**
     * Works as a toggle: a second tap closes the open popup. With no photos it goes straight to
     * the picker; otherwise it shows up to three thumbnails above add-from-gallery and camera
     * buttons, decoding each file at full size.
     */
    public void mettiPopupWindow(View view) {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (images.size() < 1) {
            richiediFoto(false, false, true);
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_window_photo, null);

        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.animation_popup);

        ImageView immagine1 = (ImageView) popupView.findViewById(R.id.immagine_1);
        ImageView immagine2 = (ImageView) popupView.findViewById(R.id.immagine_2);
        ImageView immagine3 = (ImageView) popupView.findViewById(R.id.immagine_3);
        boolean inizia1 = false;
        boolean inizia2 = false;

        if (images.size() > 0) {
            inizia1 = true;
            Image image = images.get(0);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = BitmapFactory.decodeFile(image.getLarge(), options);
            immagine1.setImageBitmap(bm);
            immagine1.setVisibility(View.VISIBLE);
        } else {
            immagine1.setVisibility(View.GONE);
        }

        LinearLayout llImmagini = (LinearLayout) popupView.findViewById(R.id.ll_immagini);
        // The second image is shown whenever there are at least two, but a portrait second image
        // (height greater than width) clears inizia2 and so prevents the third one.
        if (inizia1) {
            if (images.size() > 1) {
                Image image = images.get(1);

                inizia2 = true;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeFile(image.getLarge(), options);
                if (bm.getHeight() > bm.getWidth()) {
                    inizia2 = false;
                }
                immagine2.setImageBitmap(bm);
                immagine2.setVisibility(View.VISIBLE);
                llImmagini.setVisibility(View.VISIBLE);
            } else {
                immagine2.setVisibility(View.GONE);
                llImmagini.setVisibility(View.GONE);
            }
        } else {
            llImmagini.setVisibility(View.GONE);

        }
        // The third image needs a landscape second image and must itself be landscape. Example:
        // photos landscape, portrait, landscape show only the first two.
        if (inizia2 ) {
            if (images.size() > 2) {
                Image image = images.get(2);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeFile(image.getLarge(), options);
                if (bm.getHeight() > bm.getWidth()) {
                    immagine3.setVisibility(View.GONE);
                } else {
                    immagine3.setImageBitmap(bm);
                    immagine3.setVisibility(View.VISIBLE);
                }
            } else {
                immagine3.setVisibility(View.GONE);
            }
        } else {
            immagine3.setVisibility(View.GONE);
        }
        // Each thumbnail opens the viewer at its own index after closing the popup.
        immagine1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                richiamaFoto(v, 0);
            }
        });
        immagine2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                richiamaFoto(v, 1);
            }
        });

        immagine3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                richiamaFoto(v, 2);
            }
        });

        Button immagineAdd = (Button) popupView.findViewById(R.id.immagine_add);
        immagineAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                richiediFoto(true, false, true);
            }
        });

        Button cameraAdd = (Button) popupView.findViewById(R.id.camera_add);
        cameraAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                richiediFoto(false, true, false);

            }
        });
        popupWindow.showAsDropDown(view);
    }

    /**
     * The three flags go to MyImagePicker as gallery, camera and document choices; the result
     * returns to onActivityResult under PICK_IMAGE_ID. The VM policy is replaced by one with no
     * detections before the picker runs.
     */
    private boolean richiediFoto(boolean gallery, boolean foto, boolean pDF) {
        if (chiedePermessoWrite()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            MyImagePicker.pickImage(HomeFragment.this, this.getString(R.string.choose), PICK_IMAGE_ID, gallery, foto, pDF);
        }
        return true;
    }

    /**
     * Builds the pager, moving a stored page of 0 to 1 first; mettiPager then reloads tipoGrafico
     * from preferences.
     */
    private void mettiGrafico() {
        System.out.println("Metti grefico");
        if (tipoGrafico == 0) {
            tipoGrafico = 1;
        }
        mettiPager();
    }

    /**
     * True while pager position 0 with the prices list is showing; it switches the two small
     * buttons to price-setting duty.
     */
    private boolean visualizzatoPrezzi;
    private static final int CAMERA = 938;
    private static final int GALLERY = 937;
    private static final int PDF = 939;
    private static final String tagPicker = "homeFragment";
    private static final int REQUEST_WRITE_STORAGE = 112;
    private MaterialDialog dialogFoto;
    private int selectedPosition = 0;
    private static final int PICK_IMAGE_ID = 234;
    private ViewPager viewPager, viewPagerGraf;
    private MyViewPagerAdapter myViewPagerAdapter;
    private boolean vediFoto = false;
    private TextView lblCount, lblTitle, lblDate;
    private GoogleMap googleMapHeader;
    private boolean haMappa = false;
    private ListaHomePrezziFragment listaHomePrezziFragment;
    private Handler mHandler;



    /**
     * The fill-up and expense dialogs both report back here, and the only reaction is a full
     * reload.
     */
    @Override
    public void onFinishRifornimentoDialog(String rifornimento, int requestCode) {
        caricaDati(true);

    }

    @Override
    public void onFinishSpeseDialog(String motivo, int selectedRadioButton) {
        caricaDati(true);
    }


    private Dialog builderHelp;
    public static final int DIALOG_FRAGMENT = 1556;
    private static final int INSERISCI_TAPPA = 12345;
    private String udid;
    /**
     * Key 1 is the photo button, any other key the edit button. Lighting one button gives it a
     * white icon and forces the other to its unlit icon, so only the last lit button appears lit;
     * unlighting touches only its own icon. Both views must be FloatingActionButton instances for
     * the casts.
     */
    private void sistemaBottoni(int key, boolean acceso) {
        if (key == 1) {
            if (mFabF != null) {
                FloatingActionButton fabF = (FloatingActionButton) mFabF;
                if (acceso) {
                    fabF.setIcon(R.drawable.ic_looks_one_white_18dp);
                    if (mFabM != null) {
                        ((FloatingActionButton) mFabM).setIcon(R.drawable.ic_looks_two_green_300_18dp);
                    }
                } else {
                    fabF.setIcon(R.drawable.ic_looks_one_blue_300_18dp);
                }
            }
        } else {
            if (mFabM != null) {
                FloatingActionButton fabM = (FloatingActionButton) mFabM;
                if (acceso) {
                    fabM.setIcon(R.drawable.ic_looks_two_white_18dp);
                    if (mFabF != null) {
                        ((FloatingActionButton) mFabF).setIcon(R.drawable.ic_looks_one_blue_300_18dp);
                    }
                } else {
                    fabM.setIcon(R.drawable.ic_looks_two_green_300_18dp);
                }
            }
        }
    }

    /**
     * Dispatches on the TIPO extra, which every broadcast on this action is expected to carry. The
     * checks are independent ifs, except that RINFRESCA_PDF and GPS funzione 2 return early.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("AVANZA_GRAFICO")) {
                avanzaGrafico();
            }
            if (tipo.equals("RINFRESCA_SOSTE")) {
                if (viewPagerGraf != null && viewPagerGraf.getAdapter() != null) {
                    viewPagerGraf.getAdapter().notifyDataSetChanged();
                }
            }
            // Reloads the vehicle so the trip flags follow a trip started or ended elsewhere.
            if (tipo.equals("RINFRESCA_VIAGGIO")) {
                SqlMezzo sqlMezzo = new SqlMezzo();
                dbMezzo = sqlMezzo.getMezzo(udid);
                if (dbMezzo.getViaggioAttuale() != null && !dbMezzo.getViaggioAttuale().equals("") && !dbMezzo.getViaggioAttuale().equals("0")) {
                    mettiViaggioInCorso();
                } else {
                    mettiNoViaggioInCorso();
                }
            }
            // Re-reads both button settings from preferences, applies the lit state for the named
            // button, and scales in either button that is currently hidden.
            if (tipo.equals("ACCENDI_BOTTONE")) {
                int bottone = intent.getIntExtra("bottone",0);
                boolean lavorato = intent.getBooleanExtra("acceso", false);

                String vb = variePreferenze.getString("visual_prezzi_"+udid,"");
                String[] elemVb = vb.split(",",30);
                if (elemVb.length > 20) {
                    try {
                        pref1BottoneAttivo = Integer.parseInt(elemVb[0]);
                    } catch (NumberFormatException npe) {
                    }
                    try {
                        pref2BottoneAttivo = Integer.parseInt(elemVb[10]);
                    } catch (NumberFormatException npe) {
                    }
                }

                System.out.println("showfab ab " + bottone + " e " + lavorato);
                sistemaBottoni(bottone, lavorato);
                if (mFabF.getScaleX() == 0) {
                    ViewPropertyAnimator.animate(mFabF).cancel();
                    ViewPropertyAnimator.animate(mFabF).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
                }
                if (mFabM.getScaleX() == 0) {
                    ViewPropertyAnimator.animate(mFabM).cancel();
                    ViewPropertyAnimator.animate(mFabM).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
                }
            }
            if (tipo.equals("RINFRESCA_PDF")) {
                rinfrescaImmagini();
                return;
            }
            // funzione codes: 0 white readouts and state 1, 1 grey and state 1, 2 green and state
            // 0, 3 grey and state 2, 4 cyan and state 2. mettiViaggioGPS runs only when the state
            // changes. Code 2 returns before any text is updated; unknown codes change no colour
            // or state but still update the text.
            if (tipo.equals("GPS_RINFRESCA_TRACK")) {
                int ottenuto = intent.getIntExtra("funzione", 0);
                System.out.println("Metti richiama viaggio gps "+viaggioGps+" "+ottenuto);

                if (ottenuto == 0) {
                    gpsDurata.setTextColor(Color.WHITE);
                    gpsDistanza.setTextColor(Color.WHITE);
                    gpsVelocita.setTextColor(Color.WHITE);
                    gpsMaxVelocita.setTextColor(Color.WHITE);
                    if (viaggioGps != 1) {
                        viaggioGps = 1;
                        mettiViaggioGPS();
                    }
                } else if (ottenuto == 1) {
                    gpsDurata.setTextColor(Color.GRAY);
                    gpsDistanza.setTextColor(Color.GRAY);
                    gpsVelocita.setTextColor(Color.GRAY);
                    gpsMaxVelocita.setTextColor(Color.GRAY);
                    if (viaggioGps != 1) {
                        viaggioGps = 1;
                        mettiViaggioGPS();
                    }
                } else if (ottenuto == 2) {
                    gpsDurata.setTextColor(Color.GREEN);
                    gpsDistanza.setTextColor(Color.GREEN);
                    gpsVelocita.setTextColor(Color.GREEN);
                    gpsMaxVelocita.setTextColor(Color.GREEN);
                    if (viaggioGps != 0) {
                        viaggioGps = 0;
                        mettiViaggioGPS();
                    }
                    return;
                } else if (ottenuto == 3) {
                    gpsDurata.setTextColor(Color.GRAY);
                    gpsDistanza.setTextColor(Color.GRAY);
                    gpsVelocita.setTextColor(Color.GRAY);
                    gpsMaxVelocita.setTextColor(Color.GRAY);
                    if (viaggioGps != 2) {
                        viaggioGps = 2;
                        mettiViaggioGPS();
                    }
                } else if (ottenuto == 4) {
                    gpsDurata.setTextColor(Color.CYAN);
                    gpsDistanza.setTextColor(Color.CYAN);
                    gpsVelocita.setTextColor(Color.CYAN);
                    gpsMaxVelocita.setTextColor(Color.CYAN);
                    if (viaggioGps != 2) {
                        viaggioGps = 2;
                        mettiViaggioGPS();
                    }
                }

                String durata = intent.getStringExtra("durata");
                String distanza = intent.getStringExtra("distanza");
                String velocita = intent.getStringExtra("velocita");
                String max_velocita = intent.getStringExtra("max_velocita");
                // For live updates (funzione 0), "aumentata" turns the max-speed readout yellow
                // for a new maximum and white otherwise.
                boolean diventatoMax = intent.getBooleanExtra("aumentata", false);
                if (ottenuto == 0) {
                    if (diventatoMax) {
                        gpsMaxVelocita.setTextColor(Color.YELLOW);
                    } else {
                        gpsMaxVelocita.setTextColor(Color.WHITE);
                    }
                }
                if (datiGps != null) {
                    datiGps.setVisibility(View.VISIBLE);
                }
                // Each readout is replaced only when its extra is present, so a partial broadcast
                // keeps the other values.
                if (gpsDurata != null && durata != null) {
                    gpsDurata.setText(durata);
                }
                if (gpsDistanza != null && distanza != null) {
                    gpsDistanza.setText(distanza);
                }
                if (gpsVelocita != null && velocita != null) {
                    gpsVelocita.setText(velocita);
                }
                if (gpsMaxVelocita != null && max_velocita != null) {
                    gpsMaxVelocita.setText(max_velocita);
                }

            }
        }
    };

    /**
     * Moves to the next chart page and wraps to chart 1 past the end, with tipoGrafico taken as
     * relative to aggiungiPagina. Example: 5 pages, no prices page, tipoGrafico 4: 4+0+1 = 5 > 4,
     * so it wraps to 1. From 3 it goes to 4, then to 5 when there is no second fuel.
     */
    private void avanzaGrafico() {
        System.out.println("Ok cliccato per avanzare " + tipoGrafico + " count " + adapter.getCount());
        if (tipoGrafico + aggiungiPagina + 1 > adapter.getCount() - 1) {
            tipoGrafico = 1;
        } else {
            tipoGrafico++;
            if (tipoGrafico == 4 && !possibileQgrafico) {
                tipoGrafico = 5;
            }
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                viewPagerGraf.setCurrentItem(tipoGrafico + aggiungiPagina, true);
            }
        };
        // The page change is posted to the handler created in onCreateView instead of being made
        // directly inside the receiver.
        mainHandler.post(task);
    }


    private ViewGroup root;
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        myContext = context;
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so it outlives view rebuilds
     * in onConfigurationChanged. mainActivity is set here only on restore; onActivityCreated and
     * caricaDati set it otherwise.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (savedInstanceState != null) {
            mStackLevel = savedInstanceState.getInt("level");
            mainActivity = (MainActivity) getActivity();
        }
        // The action string must match the one used by every sender in this class. onDestroy
        // unregisters from the same manager instance.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver((receiver),
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE")
        );
    }



    /**
     * mettiPager loads it as the absolute pager position saved in "tipoGraficoPrinc", while
     * onPageSelected and avanzaGrafico store it as position minus aggiungiPagina.
     */
    private int tipoGrafico;
    private SharedPreferences variePreferenze;
    /**
     * Only saved and restored across instance state; nothing else in this class reads them.
     */
    private double myLatitudine, myLongitudine;
    private MainActivity mainActivity;
    private PopupWindow popupWindow;
    private Handler mainHandler;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        if (savedInstanceState != null) {
            myLatitudine = savedInstanceState.getDouble("myLatitudine");
            myLongitudine = savedInstanceState.getDouble("myLongitudine");
        }
        // nfPrezzo allows up to four decimals for unit prices.
        tipoGrafico = variePreferenze.getInt("tipoGraficoPrinc", 1);
        nfPrezzo = NumberFormat.getNumberInstance();
        nfPrezzo.setMaximumFractionDigits(4);
    }


    @Override public void onStart() {
        super.onStart();
    }


    private int mStackLevel = 0;

    private int pref1BottoneAttivo;
    private int pref2BottoneAttivo;

    /**
     * Re-evaluates whether the prices page is wanted, since its settings can change on other
     * screens. When the answer changes, the existing pager is notified, and because
     * getItemPosition returns POSITION_NONE every page is rebuilt with the new offset.
     */
    @Override public void onResume() {
        super.onResume();

        if (variePreferenze.contains("ora_schedule_prezzi") || (variePreferenze.contains("ora_schedula_prezzi") && variePreferenze.getBoolean("usa_prezzi", false)) || (variePreferenze.getBoolean("usa_prezzi", false) && variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at"))) {
            System.out.println("Ecco schedule prezzi OK "+aggiungiPagina);
            if (aggiungiPagina != 1) {
                aggiungiPagina = 1;
                if (viewPagerGraf != null) {
                    viewPagerGraf.getAdapter().notifyDataSetChanged();
                } else {
                    mettiPager();
                }
            }
        } else {
            System.out.println("Ecco schedule prezzi NO "+aggiungiPagina);
            if (aggiungiPagina > 0) {
                aggiungiPagina = 0;
                if (viewPagerGraf != null) {
                    viewPagerGraf.getAdapter().notifyDataSetChanged();
                } else {
                    mettiPager();
                }
            }
        }

        // A one-shot help request from preferences; the flag is cleared only after the dialog was
        // shown without an exception.
        if (variePreferenze.getBoolean("visualizza_help_home", false)) {
            try {
                mostraHelp();
                variePreferenze.edit().putBoolean("visualizza_help_home", false).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        TabAdapter.getInstance().stopLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("myLatitudine", myLatitudine);
        outState.putDouble("myLongitudine", myLongitudine);
        outState.putInt("level", mStackLevel);
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilds the whole view in place instead of letting the activity recreate the fragment: the
     * old children are removed, onCreateView inflates and wires a fresh layout, and the flag row,
     * price buttons and map are restored from fields. The map refresh waits 500 ms.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        ViewGroup vgSource = (ViewGroup) getView();
        if (vgSource != null) {
            vgSource.removeAllViewsInLayout();
            vgSource.addView(onCreateView(getActivity().getLayoutInflater(), vgSource, null));
            if (visibileTastiera) {
                lineaStatus.setVisibility(View.VISIBLE);
            }
            caricaDati(true);
            // The trip flag row belongs only to chart pages, so it is hidden when the logical page
            // is the list or the prices page.
            if (tipoGrafico - aggiungiPagina < 1) {
                linearBandiere.setVisibility(View.GONE);
            } else {
                linearBandiere.setVisibility(View.VISIBLE);
            }
            if (visualizzatoPrezzi) {
                if (mFabF != null && mFabF.getScaleX() == 0) {
                    mFabF.setScaleX(1);
                    mFabF.setScaleY(1);
                }
                String vb = variePreferenze.getString("visual_prezzi_"+udid,"");
                String[] elemVb = vb.split(",",30);
                if (elemVb.length > 20) {
                    try {
                        pref1BottoneAttivo = Integer.parseInt(elemVb[0]);
                    } catch (NumberFormatException npe) {}
                    try {
                        pref2BottoneAttivo = Integer.parseInt(elemVb[10]);
                    } catch (NumberFormatException npe) {}
                }
                sistemaBottoni(1, pref1BottoneAttivo == 2);
                sistemaBottoni(2, pref2BottoneAttivo == 2);
            }
            if (haMappa && !vediFoto) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calcolaSizeMappa();
                    }
                }, 500);
            }
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
    }

    @Override public void onDetach() {
        super.onDetach();
    }


    private PagerAdapter adapter;
    /**
     * Reloads the active vehicle, its records and photos and refreshes every header view, the
     * buttons and the pager. The parziale argument is not read. It requires variePreferenze and
     * the view fields to be set, so it runs only after onCreateView has bound them.
     */
    public void caricaDati(boolean parziale) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        doubleThreeDigits = NumberFormat.getNumberInstance();
        doubleThreeDigits.setMaximumFractionDigits(3);
        NumberFormat numberFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        NumberFormat integerFormatter = NumberFormat.getIntegerInstance(Locale.getDefault());

        udid = variePreferenze.getString("veicoloAttivo", "");
        // Unlike the other parsers of this setting, the button values are reset to 0 first, so a
        // short or missing list leaves both buttons off.
        pref1BottoneAttivo = 0;
        pref2BottoneAttivo = 0;
        if (!udid.equals("")) {
            String vb = variePreferenze.getString("visual_prezzi_"+udid,"");
            String[] elemVb = vb.split(",",30);

            if (elemVb.length > 20) {
                try {
                    pref1BottoneAttivo = Integer.parseInt(elemVb[0]);
                } catch (NumberFormatException npe) {
                }
                try {
                    pref2BottoneAttivo = Integer.parseInt(elemVb[10]);
                } catch (NumberFormatException npe) {
                }
            }
        }
        if (immagineConsumo != null) {
            immagineConsumo.setVisibility(View.GONE);
        }
        if (tvConsumo != null) {
            tvConsumo.setText("");
        }
        if (!udid.equals("")) {
            SqlMezzo sqlMezzo = new SqlMezzo();
            dbMezzo = sqlMezzo.getMezzo(udid);

            if (dbMezzo != null) {
                penultimoRif = null;
                ultimoRif = null;
                SqlRif sqlRif = new SqlRif();
                iConsumi = sqlRif.getArrayConsumo(1, udid);
                if (iConsumi.size() > 0) {
                    int tipoUltimo = 0;
                    // Walks from the newest record: the first iteration loads it as ultimoRif and
                    // remembers its type, and the first earlier record of the same type becomes
                    // penultimoRif. Example: types 1, 2, 1, 2 from oldest to newest give ultimo
                    // index 3 and penultimo index 1.
                    for (int c = iConsumi.size() - 1; c >= 0; c--) {
                        DbConsumo consUltimo = iConsumi.get(iConsumi.size()-1);
                        System.out.println("Consumo "+consUltimo.getConsumoMedio());
                        if (ultimoRif == null) {
                            ultimoRif = sqlRif.getRif(iConsumi.get(c).getTabId());
                            tipoUltimo = ultimoRif.getTipoRif();
                            continue;
                        }
                        String id = iConsumi.get(c).getTabId();
                        int tipoRif = iConsumi.get(c).getTipoRif();
                        if (tipoRif == tipoUltimo) {
                            penultimoRif = sqlRif.getRif(id);
                            break;
                        }
                    }
                    if (tvConsumo != null) {
                        DbConsumo cons = iConsumi.get(iConsumi.size()-1);
                        System.out.println("Consumo "+cons.getConsumoMedio());

                        // Consumption is shown only for a newest record of type 1 or lower that is
                        // not the first fill-up, not partial and has a non-zero tank value;
                        // otherwise the text stays empty and the icon hidden.
                        if (cons.getTipoRif() > 1 || cons.isPrimoRifornimento() || cons.getParziale() == 1 || cons.getSerbatoio() == 0) {
                            tvConsumo.setText("");
                        } else {
                            PerCalcoloConsumo perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, cons.getSerbatoio(), cons.getDistanza(), cons.getImporto(), cons.getTipoRif());
                            tvConsumo.setText(perCalcolo.getDescrizione());
                            if (immagineConsumo != null) {
                                immagineConsumo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                if (dbMezzo.getViaggioAttuale() != null && !dbMezzo.getViaggioAttuale().equals("") && !dbMezzo.getViaggioAttuale().equals("0")) {
                    mettiViaggioInCorso();
                } else {
                    mettiNoViaggioInCorso();
                }
            }
        }

        // Starts empty so the photo buttons have a list even when there is no record; it is
        // replaced by the record's photos below.
        images = new ArrayList<>(4);
        if (ultimoRif != null) {
            tvData.setText(DateUtils.formatDateTime(mainActivity, ultimoRif.getDataRif(), DateUtils.FORMAT_ABBREV_ALL));
            tvOdo.setText(integerFormatter.format(ultimoRif.getOdo()));
            tvStazione.setText(ultimoRif.getMarca());
            tvQta.setText(doubleThreeDigits.format(ultimoRif.getQuantita()));
            tvImporto.setText(TabAdapter.getInstance().getCurrencyFormatter().format(ultimoRif.getPrezzo()));
            // Unit price is amount divided by quantity, e.g. 60.00 over 40 shows "(1.5)".
            tvPrezzoLitro.setText("("+numberFormatter.format(ultimoRif.getPrezzo()/ultimoRif.getQuantita())+")");

            images = TabAdapter.fetchImages(ultimoRif.getTabId(), getContext());
            // For distance unit 2 a positive odometer value is formatted by getPeriodoDaMinuti
            // instead of as an integer.
            if (dbMezzo.getUnitaDistanza() == 2 && ultimoRif.getOdo() > 0) {
                tvOdo.setText(TabAdapter.getPeriodoDaMinuti(ultimoRif.getOdo()));
            }

            if (penultimoRif != null) {
                double prezzoPen = penultimoRif.getPrezzo()/penultimoRif.getQuantita();
                double prezzoUl = ultimoRif.getPrezzo()/ultimoRif.getQuantita();

                // Compares unit prices with the previous record of the same type: cheaper shows a
                // green downward arrow, dearer a red upward one, equal a grey neutral one.
                // Example: 1.60 then 1.50 shows green down.
                if (prezzoPen > prezzoUl) {
                    trending.setText("{cmd-trending-down}");
                    trending.setTextColor(Color.GREEN);
                } else if (prezzoPen < prezzoUl) {
                    trending.setText("{cmd-trending-up}");
                    trending.setTextColor(Color.RED);
                } else {
                    trending.setText("{cmd-trending-neutral}");
                    trending.setTextColor(Color.LTGRAY);
                }
            } else {
                trending.setText("");
            }
            if (llRiga1 != null) {
                llRiga1.setVisibility(View.VISIBLE);
                llRiga2.setVisibility(View.VISIBLE);
            }
        } else {

            tvData.setText("--");
            tvOdo.setText("--");
            tvStazione.setText("");
            tvQta.setText("--");
            tvImporto.setText("--");
            tvPrezzoLitro.setText("");
            trending.setText("");
            if (llRiga1 != null) {
                llRiga1.setVisibility(View.GONE);
                llRiga2.setVisibility(View.GONE);
            }
        }
        // Without a vehicle an empty DbMezzo stands in, so the pager and header code can still
        // call its getters.
        if (dbMezzo == null) {
            dbMezzo = new DbMezzo();
            dbMezzo.setOrdinamento(0);
        }
        // A latitude or longitude of exactly 0 counts as no position and disables the map.
        if (ultimoRif == null || ultimoRif.getLatitudine() == 0 || ultimoRif.getLongitudine() == 0) {
            haMappa = false;
        } else {
            haMappa = true;
        }
        if (haMappa) {
            mapView.setVisibility(View.VISIBLE);
            if (isAdded() && !vediFoto) {
                calcolaSizeMappa();
                switchMappa.setVisibility(View.VISIBLE);
            } else if (vediFoto) {
                mapView.setVisibility(View.GONE);
                if (mappa != null) {
                    mappa.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
                }
            }
        } else {
            mapView.setVisibility(View.GONE);
            switchMappa.setVisibility(View.GONE);
            if (mappa != null) {
                mappa.setOnClickListener(null);
                mappa.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
            }
        }
        showFab();
        showFabF();
        showFabM();
        // With no records at all, the add-first-fill-up tooltip is scheduled 500 ms later; once
        // records exist, any visible one is dismissed.
        if (iConsumi != null) {
            if (iConsumi.size() == 0) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        visualizzaTooltipAdd();
                    }
                }, 500);
            } else {
                if (tooltipAdd != null && tooltipAdd.isShowing()) {
                    tooltipAdd.dismiss();
                }
            }
        }
        // An existing pager is only notified, which rebuilds all pages from the fields just
        // loaded; the first call builds it through mettiGrafico.
        if (viewPagerGraf.getAdapter() != null) {
            viewPagerGraf.getAdapter().notifyDataSetChanged();
        } else {
            mettiGrafico();
        }
    }

    /**
     * Creates an adapter whose methods read dbMezzo, iConsumi and aggiungiPagina at call time, so
     * notifyDataSetChanged alone reflects new data. The new adapter is attached only when the
     * pager has none, then the saved page, flag row and price buttons are restored.
     */
    public void mettiPager() {
        System.out.println("GetGraf richiama "+tipoGrafico);
        adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                int rit = 0;
                if (dbMezzo.getAlimentazione2() > 0) {
                    rit = 6;
                    possibileQgrafico = true;
                } else {
                    rit = 5;
                    possibileQgrafico = false;
                }
                return rit+aggiungiPagina;
            }

            @Override
            public Fragment getItem(int position) {
                // A logical index of -1 only occurs at position 0 with the prices page; logical 0
                // is the mixed list; all higher indexes are charts.
                if (position-aggiungiPagina == -1) {
                    listaHomePrezziFragment = ListaHomePrezziFragment.newInstance(dbMezzo);
                    return listaHomePrezziFragment;
                } else if (position-aggiungiPagina == 0) {
                    // The list page shows the last N records (setting "pref_fuel_home_list",
                    // default 10) newest first. Example: 14 records with N 10 skip the first 4 and
                    // insert indexes 4 to 13 at the front, giving 13 down to 4.
                    ArrayList<DbConsumo> totConsumi = new ArrayList<>();
                    if (iConsumi != null) {
                        int quanti = 10;
                        try {
                            quanti = Integer.parseInt(variePreferenze.getString("pref_fuel_home_list", "10"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (quanti > 0) {
                            int saltare = 0;
                            if (iConsumi.size() > quanti) {
                                saltare = iConsumi.size()-quanti;
                            }
                            int conta = 0;
                            for (DbConsumo cn : iConsumi) {
                                if (conta >= saltare) {
                                    totConsumi.add(0, cn);
                                }
                                conta++;
                            }
                        }
                    }
                    // A blank type 0 entry goes first as the list header, but only when there are
                    // fill-ups.
                    DbConsumo vuoto = new DbConsumo();
                    vuoto.setTipoRif(0);
                    if (totConsumi.size() > 0) {
                        totConsumi.add(0, vuoto);
                    }
                    // The expense count comes from "pref_expense_home_list" with a default of 5,
                    // and falls back to 10 only if that text does not parse.
                    int quantiS = 10;
                    try {
                        quantiS = Integer.parseInt(variePreferenze.getString("pref_expense_home_list", "5"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (quantiS > 0) {
                        SqlManutenzione sqlManutenzione = new SqlManutenzione();

                        ArrayList<DbManutenzione> spese = sqlManutenzione.getUltimeSpese(udid, quantiS);
                        boolean primo = true;
                        Calendar myCal = Calendar.getInstance(Locale.getDefault());
                        // Expenses follow a single type 1000 header entry, each converted to a
                        // type 1001 DbConsumo that carries date, icon, amount, odometer, workshop
                        // and address.
                        for (DbManutenzione vuouto : spese) {
                            DbConsumo spesa = new DbConsumo();
                            if (primo) {
                                spesa.setTipoRif(1000);
                                totConsumi.add(spesa);
                                spesa = new DbConsumo();
                                primo = false;
                            }
                            myCal.setTimeInMillis(vuouto.getDataManutenzione());
                            spesa.setTabId(vuouto.getTabId());
                            spesa.setDataRif(myCal.getTime());
                            spesa.setIcona(vuouto.getIcona());
                            spesa.setImporto(vuouto.getPrezzo());
                            spesa.setTipoRif(1001);
                            spesa.setOdo(vuouto.getOdo());
                            spesa.setMarca(vuouto.getOfficina());
                            spesa.setIndirizzoStazione(vuouto.getIndirizzo());
                            totConsumi.add(spesa);
                        }
                    }
                    return ListaHomeFragment.newInstance(totConsumi,dbMezzo);
                }  else {
                    int tipoFiltro = 0;
                    ArrayList<DbConsumo> totConsumi = new ArrayList<>();
                    if (iConsumi != null) {
                        // With fewer than 11 records a chart gets all of them unfiltered.
                        // Otherwise it keeps the 10 most recent in original order, filtered to
                        // type 1 at raw position 3 and to type 2 at raw position 5 when a second
                        // fuel exists.
                        if (iConsumi.size() < 11) {
                            totConsumi.addAll(iConsumi);
                        } else {
                            if (possibileQgrafico && position == 5) {
                                tipoFiltro = 2;
                            } else if (position == 3) {
                                tipoFiltro = 1;
                            }
                            int conta = 0;
                            for (int c = iConsumi.size() - 1; c >= 0; c--) {
                                if (tipoFiltro == 0) {
                                    totConsumi.add(0, iConsumi.get(c));
                                    conta++;
                                    if (conta == 10) {
                                        break;
                                    }
                                } else {
                                    if (iConsumi.get(c).getTipoRif() == tipoFiltro) {
                                        totConsumi.add(0, iConsumi.get(c));
                                        conta++;
                                        if (conta == 10) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    System.out.println("Lanciato tipo grafico "+position);
                    Fragment fragment = GrafHomeFragment.newInstance(totConsumi, dbMezzo, position-aggiungiPagina);
                    return fragment;
                }
            }

            @Override
            public int getItemPosition(Object object) {
                // always recreate the pages when the data set changes
                return POSITION_NONE;
            }

        };
        if (viewPagerGraf.getAdapter() == null) {
            viewPagerGraf.setAdapter(adapter);
        }
        viewPagerGraf.getAdapter().notifyDataSetChanged();
        // Keeps two pages on each side alive, so neighbouring charts are not rebuilt on every
        // swipe.
        viewPagerGraf.setOffscreenPageLimit(2);

        // Restores the last page as an absolute pager position; the flag row hides when that
        // position is the list or the prices page.
        tipoGrafico = variePreferenze.getInt("tipoGraficoPrinc", 1);
        viewPagerGraf.setCurrentItem(tipoGrafico);
        viewPagerGraf.addOnPageChangeListener(this);
        System.out.println("GetGraf "+tipoGrafico);
        if (tipoGrafico - aggiungiPagina < 1) {
            linearBandiere.setVisibility(View.GONE);
        }
        // Starting on the prices page puts both small buttons into price mode with their lit
        // states from preferences.
        if (aggiungiPagina == 1 && tipoGrafico == 0) {
            String vb = variePreferenze.getString("visual_prezzi_"+udid,"");
            String[] elemVb = vb.split(",",30);

            pref1BottoneAttivo = 0;
            pref2BottoneAttivo = 0;
            if (elemVb.length > 20) {
                try {
                    pref1BottoneAttivo = Integer.parseInt(elemVb[0]);
                } catch (NumberFormatException npe) {
                }
                try {
                    pref2BottoneAttivo = Integer.parseInt(elemVb[10]);
                } catch (NumberFormatException npe) {
                }
            }
            sistemaBottoni(1, pref1BottoneAttivo == 2);
            sistemaBottoni(2, pref2BottoneAttivo == 2);
            visualizzatoPrezzi = true;
        }
    }

    @Override

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override

    public void onPageSelected(int position) {
        if (position > 1) {
            variePreferenze.edit().putBoolean("visto_scorri_home", true).apply();
        }
        variePreferenze.edit().putInt("tipoGraficoPrinc", position).apply();
        tipoGrafico = position - aggiungiPagina;
        // The flag row slides away on arrival at the list page and slides back on arrival at the
        // first chart page if it was gone.
        if (position - aggiungiPagina == 0 && linearBandiere.getVisibility() == View.VISIBLE) {
            slideDown(linearBandiere);
        } else if (position - aggiungiPagina == 1 && linearBandiere.getVisibility() == View.GONE) {
            slideUp(linearBandiere);
        }
        // With a prices page, page 0 puts both buttons into price mode, and any other page gives
        // them pencil icons and lets showFabM and showFabF decide visibility and the photo
        // button's icon.
        if (aggiungiPagina == 1) {
            if (position == 0) {
                visualizzatoPrezzi = true;
                hideFabM();
                hideFabF();

            } else {
                visualizzatoPrezzi = false;
                ((FloatingActionButton) mFabM).setIcon(R.drawable.ic_mode_edit_white_18dp);
                showFabM();
                ((FloatingActionButton) mFabF).setIcon(R.drawable.ic_mode_edit_white_18dp);
                showFabF();
            }
        }
    }

    @Override

    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Slides the view up from one view height below into place over 500 ms; it becomes visible
     * when the animation starts.
     */
    public void slideUp(final View view){
        System.out.println("ele slideUp");
        TranslateAnimation animate = new TranslateAnimation(0,0,view.getHeight(),0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slides the view down by its height. At the end it slides back up if a chart page was
     * selected meanwhile (tipoGrafico above 0), otherwise it becomes GONE.
     */
    public void slideDown(final View view){
        System.out.println("ele slidedown");
        TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (tipoGrafico > 0) {
                    slideUp(view);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }


    /**
     * Puts the vehicle picture into the header image and, in map mode, re-pins the map on the
     * latest record once the map is ready. Map mode needs ultimoRif, which caricaDati guarantees
     * by setting haMappa only when a positioned record exists.
     */
    private void calcolaSizeMappa() {
        if (mappa == null) return;
        if (vediFoto) {
            mappa.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
        } else {
            double latitudine = ultimoRif.getLatitudine();
            double longitudine = ultimoRif.getLongitudine();
            try {
                mappa.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (haMappa && !vediFoto && googleMapHeader != null) {
                riposizionaMapHeader(latitudine, longitudine);
            }
        }
    }

    /**
     * Scale 0 means hidden throughout this class; the add button is scaled in over 400 ms only
     * from a fully hidden state.
     */
    private void showFab() {
        if (mFab.getScaleX() == 0) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(1).scaleY(1).setDuration(400).setListener(null).start();
        }
    }

    /**
     * Used on the prices page: it applies button 2's lit state and scales the button in if it is
     * hidden.
     */
    private void hideFabM() {
        sistemaBottoni(2, pref2BottoneAttivo == 2);
        if (mFabM.getScaleX() == 0) {
            ViewPropertyAnimator.animate(mFabM).cancel();
            ViewPropertyAnimator.animate(mFabM).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
        }
    }

    private void hideFabF() {
        sistemaBottoni(1, pref1BottoneAttivo == 2);
        if (mFabF.getScaleX() == 0) {
            ViewPropertyAnimator.animate(mFabF).cancel();
            ViewPropertyAnimator.animate(mFabF).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
        }
    }

    /**
     * The edit button is hidden when there is no record and the prices page is not showing. Only
     * exact scales of 1 or 0 trigger an animation, so a button mid-animation is left alone; the
     * edit tooltip is tried only on the hidden-to-shown change.
     */
    private void showFabM() {
        if (ultimoRif == null && !visualizzatoPrezzi) {
            if (mFabM.getScaleX() == 1) {
                ViewPropertyAnimator.animate(mFabM).cancel();
                ViewPropertyAnimator.animate(mFabM).scaleX(0).scaleY(0).setDuration(200).setListener(null).start();
            }
        } else {
            if (mFabM.getScaleX() == 0) {
                ViewPropertyAnimator.animate(mFabM).cancel();
                ViewPropertyAnimator.animate(mFabM).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
                visualizzaTooltipEdit();
            }
        }
    }

    private void showFabF() {
        if (visualizzatoPrezzi) {
            if (mFabF != null) {
                mFabF.setVisibility(View.VISIBLE);
            }
        } else {
            // if the camera check fails, the button is still handled as usable
            boolean possibile = true;
            try {
                MyApplication application = MyApplication.getInstance();
                Context con = application.getAppContext();
                PackageManager pm = con.getPackageManager();
                // Without any camera the photo button is scaled out.
                if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    possibile = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!possibile) {
                if (mFabF.getScaleX() == 1) {
                    ViewPropertyAnimator.animate(mFabF).cancel();
                    ViewPropertyAnimator.animate(mFabF).scaleX(0).scaleY(0).setDuration(200).setListener(null).start();
                }
            } else if (ultimoRif != null) {
                FloatingActionButton fabF = (FloatingActionButton) mFabF;
                if (images.size() > 0) {
                    fabF.setIcon(R.drawable.ic_camera_alt_white_18dp);
                } else {
                    fabF.setIcon(R.drawable.ic_add_a_photo_white_18dp);
                }
                if (mFabF.getScaleX() == 0) {
                    ViewPropertyAnimator.animate(mFabF).cancel();
                    ViewPropertyAnimator.animate(mFabF).scaleX(1).scaleY(1).setDuration(200).setListener(null).start();
                }
            } else {
                if (mFabF.getScaleX() == 1) {
                    ViewPropertyAnimator.animate(mFabF).cancel();
                    ViewPropertyAnimator.animate(mFabF).scaleX(0).scaleY(0).setDuration(200).setListener(null).start();
                }
            }
        }
    }

    private Tooltip tooltipAdd;
    /**
     * Shared by both tooltips so only one is shown or pending at a time; each dismissal or failure
     * clears it.
     */
    private boolean tooltipVisualizzato;
    /**
     * Skipped before the view is bound, while another tooltip is up, or while the navigation
     * drawer is open.
     */
    private void visualizzaTooltipAdd() {
        if (root == null) {
            return;
        }
        if (tooltipVisualizzato) {
            return;
        }
        if (mainActivity != null && mainActivity.getResult().isDrawerOpen()) {
            return;
        }
        tooltipVisualizzato = true;
        try {
            tooltipAdd = new Tooltip.Builder(mFab)
                    .setText(getContext().getString(R.string.home_first_fillup))
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.deep_orange_500))
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                    .setCornerRadius(6f)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setDismissOnClick(true)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            tooltipVisualizzato = false;
                        }
                    }).show();
        } catch (Exception e) {
            tooltipVisualizzato = false;
            e.printStackTrace();
        }
    }

    private Tooltip tooltipEdit;
    private void visualizzaTooltipEdit() {
        if (root == null) {
            return;
        }
        // The edit tooltip appears only while "tooltip_rif_edit" is "1"; dismissing it or tapping
        // the edit button removes the key, so it is offered only once.
        String tooltipRifAttivo = variePreferenze.getString("tooltip_rif_edit", "");
        if (!tooltipRifAttivo.equals("1")) {
            return;
        }
        if (tooltipVisualizzato) {
            return;
        }
        if (mainActivity != null && mainActivity.getResult().isDrawerOpen()) {
            return;
        }
        tooltipVisualizzato = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFabM != null) {
                    try {
                        tooltipEdit = new Tooltip.Builder(mFabM)
                                .setText(getContext().getString(R.string.edit_fillup))
                                .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_500))
                                .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                                .setCornerRadius(6f)
                                .setCancelable(true)
                                .setGravity(Gravity.BOTTOM)
                                .setDismissOnClick(true)
                                .setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        variePreferenze.edit().remove("tooltip_rif_edit").apply();
                                        tooltipVisualizzato = false;
                                    }
                                }).show();
                    } catch (Exception e) {
                        tooltipVisualizzato = false;
                        e.printStackTrace();
                    }
                } else {
                    tooltipVisualizzato = false;
                }
            }
        }, 500);
    }

    private View lineaStatus;
    private boolean visibileTastiera;

    /**
     * Restores the trip flag images, because mettiViaggioGPS may have replaced them with pause and
     * stop icons, and shows the road and both flags.
     */
    private void mettiViaggioInCorso() {
        strada.setImageResource(R.drawable.strada);
        bandieraBlu.setImageResource(R.drawable.bandiera_blu);
        bandieraRossa.setImageResource(R.drawable.bandiera_rossa);
        strada.setVisibility(View.VISIBLE);
        bandieraBlu.setVisibility(View.VISIBLE);
        bandieraRossa.setVisibility(View.VISIBLE);
    }

    private void mettiNoViaggioInCorso() {
        bandieraBlu.setVisibility(View.INVISIBLE);
        bandieraRossa.setVisibility(View.INVISIBLE);
        strada.setVisibility(View.INVISIBLE);
        strada.setImageResource(R.drawable.strada);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        System.out.println("HomeFragment " + requestCode+" res "+responseCode);
        if (requestCode == DIALOG_FRAGMENT) {
            visibileTastiera = false;
            if (haMappa && !vediFoto) {
                lineaStatus.setVisibility(View.VISIBLE);
            } else {
                lineaStatus.setVisibility(View.INVISIBLE);
            }
            if (responseCode == -1) {
                caricaDati(true);
            }
        }

        // New photos are named after the record id: the first as id.jpg, later ones id_n with n
        // one above the highest suffix found. Example: "abc.jpg", "abc_1.jpg" and "abc_3.jpg" give
        // "abc_4". A name set by the viewer's redo button is used instead, so the result is stored
        // under the photo being redone.
        if (requestCode == PICK_IMAGE_ID) {
            String titoloAttuale = fotoDaRifare;
            fotoDaRifare = null;
            if (responseCode == -1) {
                if (ultimoRif == null || ultimoRif.getTabId() == null) {
                    Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                    return;
                }
                String id = ultimoRif.getTabId();
                int iMax = 0;
                for (Image image : images) {
                    if (image.getName().contains("_")) {
                        String[] split = image.getName().split("_");
                        if (split.length > 1) {
                            String corretto = split[1].replaceAll("\\..*", "");
                            int imagine;
                            try {
                                imagine = Integer.parseInt(corretto);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                                imagine = 0;
                            }
                            if (imagine > iMax) {
                                iMax = imagine;
                            }
                        }
                    }
                }
                if (images.size() > 0) {
                    id = id + "_" + (iMax + 1);
                }
                if (titoloAttuale == null) {
                    titoloAttuale = id+".jpg";
                }
                System.out.println("Questa sarebbe foto: " + titoloAttuale);
                // A result of 0 shows a retry message, 1 returns silently, and 2 or more reloads
                // the photos.
                int ritorno = MyImagePicker.registerImageFromResult(getActivity(), requestCode, responseCode, intent, titoloAttuale);
                if (ritorno < 2) {
                    if (ritorno == 0) {
                        Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    rinfrescaImmagini();
                }
            }
        }

        // Result from the list page's screen for request code 7554; a cancelled result jumps back
        // to page 1.
        if (requestCode == 7554) {
            System.out.println("listahome arrivato a homefragment "+requestCode);
            if (responseCode == Activity.RESULT_OK) {
                System.out.println("listahome risposto OK "+responseCode);
            } else if (responseCode == Activity.RESULT_CANCELED) {
                System.out.println("listahome risposto NO "+responseCode);
                if (viewPagerGraf != null) {
                    viewPagerGraf.setCurrentItem(1);
                }
            }
            return;
        }

        // After a stop has been entered, the vehicle is reloaded so the flags reflect whether the
        // trip is still open.
        if (requestCode == INSERISCI_TAPPA) {
            System.out.println("Ok tornato da tappa "+responseCode);
            if (responseCode == Activity.RESULT_OK) {
                System.out.println("Ok tornato da tappa con OK");
                SqlMezzo sqlMezzo = new SqlMezzo();
                dbMezzo = sqlMezzo.getMezzo(dbMezzo.getTabId());
                if (dbMezzo.getViaggioAttuale() == null || dbMezzo.getViaggioAttuale().equals("") || dbMezzo.getViaggioAttuale().equals("0")) {
                    mettiNoViaggioInCorso();
                } else {
                    mettiViaggioInCorso();
                }
            }
        }
    }

    /**
     * Needs ultimoRif. The photo list is cleared and refilled in place, then any open viewer
     * adapter is notified and the photo button shows the camera icon.
     */
    private void rinfrescaImmagini() {
        ArrayList<Image> usciteImages = TabAdapter.fetchImages(ultimoRif.getTabId(), getContext());
        images.clear();
        images.addAll(usciteImages);
        FloatingActionButton fabF = (FloatingActionButton) mFabF;
        if (myViewPagerAdapter != null) {
            myViewPagerAdapter.notifyDataSetChanged();
        }
        if (fabF != null) {
            fabF.setIcon(R.drawable.ic_camera_alt_white_18dp);
        }
    }

    private String fotoDaRifare;
    /**
     * Shows the photos in a paged dialog whose buttons stay in control because autoDismiss is off:
     * OK closes it, redo opens the picker for the current photo, and remove deletes it and closes
     * the dialog once none are left.
     */
    private void visualizzaFoto(final int position) {
        fotoDaRifare = null;
        dialogFoto = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
                .negativeColorRes(R.color.grey_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialogFoto.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new File(images.get(viewPager.getCurrentItem()).getLarge());
                        fotoDaRifare = images.get(viewPager.getCurrentItem()).getName();
                        richiediFoto(false, false, true);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Files are deleted by name with the extension stripped, then the list is
                        // reloaded from storage.
                        String daCancellare = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                        TabAdapter.getInstance().cancellaFoto(daCancellare);
                        fotoDaRifare = null;
                        ArrayList<Image> usciteImages = TabAdapter.fetchImages(ultimoRif.getTabId(), getContext());
                        images.clear();
                        images.addAll(usciteImages);
                        FloatingActionButton fabF = (FloatingActionButton) mFabF;
                        if (images.size() > 0) {
                            myViewPagerAdapter.notifyDataSetChanged();
                            fabF.setIcon(R.drawable.ic_camera_alt_white_18dp);
                        } else {
                            fabF.setIcon(R.drawable.ic_add_a_photo_white_18dp);
                            dialogFoto.dismiss();
                        }

                    }
                })
                .build();

        View rootview = dialogFoto.getCustomView();
        dialogFoto.show();

        viewPager = (ViewPager) rootview.findViewById(R.id.viewpager);

        lblCount = (TextView) rootview.findViewById(R.id.lbl_count);
        lblTitle = (TextView) rootview.findViewById(R.id.title);
        lblDate = (TextView) rootview.findViewById(R.id.date);

        final ImageView mano = (ImageView) rootview.findViewById(R.id.mano);
        LinearLayout barraScura = (LinearLayout) rootview.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);

        // An out-of-range start position falls back to the first photo.
        if (images.size() > position) {
            selectedPosition = position;
        } else {
            selectedPosition = 0;
        }

        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), images);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setCurrentItem(selectedPosition);
        displayMetaInfo(selectedPosition);

        // With more than one photo a hand hint appears and fades out after 400 ms.
        if (images.size() > 1) {
            mano.setVisibility(View.VISIBLE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // anima la manina
                    ViewPropertyAnimator.animate(mano).cancel();
                    ViewPropertyAnimator.animate(mano).alpha(0).setDuration(300).setListener(null).start();
                }
            }, 400);
        }
    }

    /**
     * Turning to another photo clears any pending redo name.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override

        public void onPageSelected(int position) {
        displayMetaInfo(position);
        fotoDaRifare = null;
    }


        @Override

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }


        @Override

    public void onPageScrollStateChanged(int arg0) {


    }

    };

    private ArrayList<Image> images;


    /**
     * Does nothing without a latest record; with photos it opens the viewer, otherwise the picker
     * with camera and document choices.
     */
    public void richiamaFoto(View view, int position) {
        if (ultimoRif == null) {
            return;
        }
        if (images.size() > 0) {
            visualizzaFoto(position);
        } else {
            richiediFoto(false, true, true);
        }
    }

    /**
     * Stores the map once it is ready and pins the latest record if it has a non-zero longitude;
     * until then riposizionaMapHeader does nothing.
     */
    public OnMapReadyCallback onMapReadyCallback2(){return new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            googleMapHeader = googleMap;
            if (ultimoRif != null && ultimoRif.getLongitudine() != 0) {
                riposizionaMapHeader(ultimoRif.getLatitudine(), ultimoRif.getLongitudine());
            }
        }
    };
    }

    /**
     * Clears earlier markers so only one pin remains, then moves the camera to it without changing
     * the zoom.
     */
    private void riposizionaMapHeader(double latitudine, double longitudine) {
        if (googleMapHeader == null) return;
        googleMapHeader.clear();
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.pin);
        final LatLng myPos = new LatLng(latitudine, longitudine);
        googleMapHeader.addMarker(new MarkerOptions().position(myPos).title(ultimoRif.getMarca()).icon(bitmap));
        googleMapHeader.moveCamera(CameraUpdateFactory.newLatLng(myPos));
    }

    private boolean chiedePermessoWrite() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private void displayMetaInfo(int position) {
    }


}
