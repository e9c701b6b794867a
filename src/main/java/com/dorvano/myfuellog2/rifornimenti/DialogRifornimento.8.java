package com.dorvano.myfuellog2.rifornimenti;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Full-screen dialog for one DbRif record, with currency choice, photo preview and viewer,
 * location updates and calendar credentials.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class DialogRifornimento extends DialogFragment implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};

    private String tabId;
    private DbRif currentRif;
    private SharedPreferences variePreferenze;
    private boolean usaValuta1, usaValuta2, usaValuta3;
    private String valuta1, valuta2, valuta3;
    private ArrayList<String> altreValute;
    private ArrayList<String> altreValuteIso;

    // Taken from the DBAdapter singleton when the fragment is constructed, not from the fragment's
    // own host.
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

    private TextView valu1, valu2, valu3;
    private TextView lblDate, lblCount, lblTitle;

    private AppCompatEditText edOdo, edOdo2, edQuantita, edPrezzo, edImporto;
    private AppCompatEditText edNote;
    private AutoCompleteTextView edStazione;

    private View view;
    private String cheCampoFocus = null;
    private ImageView laFoto;

    private MaterialDialog dialogFoto;
    private int selectedPosition = 0;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ArrayList<Image> images;

    private String fotoDaRifare;
    private String valutaHome;

    private String simboloCurrency;
    private int coloreCategoriaSelezionata, coloreCategoriaDeselezionata;
    private int coloreCategoriaTestoSelezionato, coloreCategoriaTestoDeselezionato = 0;

    private RelativeLayout parteFoto;

    GoogleAccountCredential mCredential;

    private void listaValute() {
        altreValute = new ArrayList<>();
        altreValuteIso = new ArrayList<>();
        altreValute.add(DBAdapter.getInstance().getContext().getString(android.R.string.cancel));
        // Index 0 is the cancel entry with an empty code, which keeps altreValute and
        // altreValuteIso aligned index by index with the dialog items.
        altreValuteIso.add("");
        String[] valuteWeb = getResources().getStringArray(R.array.pref_currency_iso);
        int i = 0;
        for (String nomeValuta : valuteWeb) {
            // Reads the code array at the same index as the name array, so both resources must
            // list currencies in the same order and length.
            String listaIso = getResources().getStringArray(R.array.pref_currency_cod_iso)[i];
            // Currencies already offered as valuta1, valuta2 or the home currency are left out.
            // valuta3 is not excluded, so it can be picked again.
            if (!listaIso.equals(valuta1) && !listaIso.equals(valuta2) && !listaIso.equals(valutaHome)) {
                altreValute.add(nomeValuta);
                altreValuteIso.add(listaIso);
            }
            i++;
        }

        new MaterialDialog.Builder(activity)
                .items(altreValute)
                .backgroundColor(ContextCompat.getColor(activity, R.color.grey_800))
                .contentColor(ContextCompat.getColor(activity, R.color.white))

                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int scelta, CharSequence testo) {

                        // Cancel only resets the third currency when one is set. The display falls
                        // back to the default symbol with no currency highlighted.
                        if (scelta == 0) {
                            if (valuta3 != null && !valuta3.equals("")) {
                                valu3.setText("+");
                                valuta3 = "";
                                usaValuta1 = false;
                                usaValuta2 = false;
                                usaValuta3 = false;
                                simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
                                sistemaGliHint();
                                valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                                valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                                valu3.setBackgroundResource(coloreCategoriaDeselezionata);
                                valu3.setTextColor(coloreCategoriaTestoDeselezionato);
                            }
                        } else {
                            System.out.println("Scelta " + altreValuteIso.get(scelta));
                            valu3.setText(altreValuteIso.get(scelta));
                            valuta3 = altreValuteIso.get(scelta);
                            usaValuta1 = false;
                            usaValuta2 = false;
                            usaValuta3 = true;
                            simboloCurrency = valuta3;
                            sistemaGliHint();
                            valu1.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu1.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu2.setBackgroundResource(coloreCategoriaDeselezionata);
                            valu2.setTextColor(coloreCategoriaTestoDeselezionato);
                            valu3.setBackgroundResource(coloreCategoriaSelezionata);
                            valu3.setTextColor(coloreCategoriaTestoSelezionato);
                        }
                    }
                })
                .show();
    }

    // Photos of an entry without a tab id are looked up under "temp". Returns null, with the
    // preview hidden, when there are none.
    private File cercaFoto(DbRif che) {
        String nomeRif;
        if (che == null || che.getTabId() == null)
            nomeRif = "temp";
        else
            nomeRif = che.getTabId();

        images = TabAdapter.fetchImages(nomeRif, getContext());
        if (images.size() == 0) {
            laFoto.setVisibility(View.GONE);
            return null;
        }
        File mostraImg = new File(images.get(0).getLarge());
        laFoto.setVisibility(View.VISIBLE);
        parteFoto.setVisibility(View.VISIBLE);

        // Both caches are skipped because a redone photo is saved under the same file name, so a
        // cached bitmap for that path would show the old picture.
        Glide.with(this).asBitmap().load(mostraImg)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(new SimpleTarget<Bitmap>(SIZE_ORIGINAL, SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        laFoto.setImageBitmap(resource);
                        // Transparent images get a background matched to the theme so they do not
                        // show through to the layout.
                        if (resource.hasAlpha()) {
                            if (MyApplication.getInstance().getNumeroTema() == 1) laFoto.setBackgroundColor(Color.WHITE);
                            else laFoto.setBackgroundColor(Color.parseColor("#fffffb"));
                        }
                        laFoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TabAdapter.getInstance().attendi1secondo(v);
                                visualizzaFoto(0);
                            }
                        });
                    }
                });
        return mostraImg;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Only a new entry, with no tabId, opens with the keyboard forced visible.
            if (tabId == null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The calendar credential is built only when both switches allow it. The second one is on
        // unless it has been set.
        if (variePreferenze.getBoolean("useCalendar", false) && variePreferenze.getBoolean("useCalendarRif", true)) {
            // Initialize credentials and service object.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());

            String nomeVecchioGoogle = variePreferenze.getString("accountName", null);
            if  (nomeVecchioGoogle != null)
                mCredential.setSelectedAccountName(nomeVecchioGoogle);
        }
    }


    private LocationManager mLocationManager;
    @Override
    public void onResume() {
        // Restores focus to the field named by its three-letter code. Unknown codes leave focus
        // unchanged.
        if (cheCampoFocus != null) {
            if (cheCampoFocus.equals("ODO")) edOdo.requestFocus();
            else if (cheCampoFocus.equals("OD2")) edOdo2.requestFocus();
            else if (cheCampoFocus.equals("QTA")) edQuantita.requestFocus();
            else if (cheCampoFocus.equals("PRE")) edPrezzo.requestFocus();
            else if (cheCampoFocus.equals("IMP")) edImporto.requestFocus();
            else if (cheCampoFocus.equals("STA")) edStazione.requestFocus();
            else if (cheCampoFocus.equals("NOT")) edNote.requestFocus();
        }
        mLocationManager = (LocationManager) MyApplication.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // && binds tighter than ||, so this reads (API 23+ and fine granted) or coarse granted or
        // below API 23.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(MyApplication.getInstance().getAppContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < 23) {
            boolean gpsEnable = false;
            boolean networkEnable = false;
            // A provider that throws on the check is treated as disabled rather than stopping
            // onResume.
            try { gpsEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {}
            try { networkEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {}
            if (gpsEnable){
                // Updates at most every 1000 ms and only after 100 m of movement.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mLocationListener);
            }
            if (networkEnable) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, mLocationListener);
            }
        }
        super.onResume();
    }

    private void visualizzaFoto(int position) {
        // Cleared on every opening so a redo that was abandoned earlier cannot overwrite a photo
        // later.
        fotoDaRifare = null;

        dialogFoto = new MaterialDialog.Builder(activity)
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500).negativeColorRes(R.color.grey_500)
                .neutralText(getResources().getString(R.string.remove))
                .positiveText(getResources().getString(android.R.string.ok))
                .negativeText(getResources().getString(R.string.redo))
                .autoDismiss(false)
                .onPositive((dialog, which) -> dialogFoto.dismiss())
                .onNegative((dialog, which) -> {
                    // Remembers which photo to replace. registraImmagine reads and clears this
                    // name when the new bitmap arrives.
                    fotoDaRifare = images.get(viewPager.getCurrentItem()).getName();
                    richiediFoto(false, false, true);   // guardare registraImmagine
                })
                .onNeutral((dialog, which) -> {
                    try {
                        // The extension is stripped because cancellaFoto takes the bare name.
                        String nome = images.get(viewPager.getCurrentItem()).getName().replaceAll("\\..*", "");
                        System.out.println("aabaab1 cancella foto: " + nome);
                        TabAdapter.getInstance().cancellaFoto(nome);
                        fotoDaRifare = null;
                        ArrayList<Image> trovaImmagini;
                        if (currentRif != null && currentRif.getTabId() != null)
                            trovaImmagini = TabAdapter.fetchImages(currentRif.getTabId(), getContext());
                        else
                            trovaImmagini = TabAdapter.fetchImages("temp", getContext());
                        // The list is refilled in place because the pager adapter was built on
                        // this same list instance. cercaFoto then reloads the preview.
                        images.clear();
                        images.addAll(trovaImmagini);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    cercaFoto(currentRif);
                    // Once the last photo is removed, the viewer closes because nothing is left to
                    // page through.
                    if (images.size() > 0)
                        myViewPagerAdapter.notifyDataSetChanged();
                    else
                        dialogFoto.dismiss();
                })
                .build();

        View view = dialogFoto.getCustomView();
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        lblCount = (TextView) view.findViewById(R.id.lbl_count);
        lblTitle = (TextView) view.findViewById(R.id.title);
        lblDate = (TextView) view.findViewById(R.id.date);

        final ImageView mano = (ImageView) view.findViewById(R.id.mano);
        final LinearLayout barraScura = (LinearLayout) view.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);

        // Posizione di partenza
        if (images.size() > position)
            selectedPosition = position;
        else
            selectedPosition = 0;

        System.out.println("accaxa qui 1 images.size " + images.size() + " " + position + " " + images.get(position).getLarge());
        myViewPagerAdapter = new MyViewPagerAdapter(activity, images);
        viewPager.setAdapter(myViewPagerAdapter);

        // page change listener
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // refreshing the first image
        viewPager.setCurrentItem(selectedPosition, false);

        // With more than one photo, the hand hint shows that the pager swipes. It fades over 300
        // ms after 400 ms.
        if (images.size() > 1) {
            // Mostro la manina perché si capisca che la foto si muove con swipe laterale
            mano.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                ViewPropertyAnimator.animate(mano).cancel();
                ViewPropertyAnimator.animate(mano).alpha(0).setDuration(300).start();
                myViewPagerAdapter.notifyDataSetChanged();
            }, 400);
        }
        dialogFoto.show();
    }

    private boolean richiediFoto(boolean soloCamera, boolean ritaglio, boolean extra) {
        // With the alternate photo preference on, the other picture dialog is used and the picker
        // below is skipped. The method always returns true.
        if (variePreferenze.getBoolean("alternate_photos", false)) {
            showPictureDialog();
            return true;
        }

        chiedePermessi();

        // Replaces the VM policy with one that has no checks before the picker starts.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Choosing from the gallery is offered only when the call is not camera-only.
        boolean scattaConCamera = !soloCamera;

        try {
            MyImagePicker.pickImage(DialogRifornimento.this, getString(R.string.choose), 234, ritaglio, soloCamera, scattaConCamera);
        } catch (Exception ex) {
            Toast.makeText(activity, "" + activity.getString(R.string.retry), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void registraImmagine(Bitmap foto) {
        String nomeFoto = fotoDaRifare;
        // Cleared at once so a following capture adds a new photo unless redo is pressed again.
        fotoDaRifare = null;
        String nomeRif;
        int ind = 0;
        if (currentRif != null && currentRif.getTabId() != null) {
            nomeRif = currentRif.getTabId();
        } else {
            nomeRif = "temp";
        }
        images = TabAdapter.fetchImages(nomeRif, activity);
        // Cerca il numero progressivo più alto fra le foto già presenti
        for (Image intCheImmagini : images) {
            // Only names with "_" carry a progressive number. A part that does not parse counts as
            // 0, so it never raises ind.
            if (intCheImmagini.getName().contains("_")) {
                String[] splittato = intCheImmagini.getName().split("_");
                if (splittato.length > 1) {
                    String posFile = splittato[1].replaceAll("\\..*", "");
                    int posFileInt = 0;
                    try {
                        posFileInt = Integer.parseInt(posFile);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (posFileInt > ind) ind = posFileInt;
                }
            }
        }
        // Numbering example: with "abc.jpg" and "abc_2.jpg" present, ind is 2 and the new file is
        // "abc_3.jpg". With no photos yet, the name is just "abc.jpg".
        if (images.size() > 0)
            nomeRif = nomeRif + "_" + (ind + 1);
        // A name kept in fotoDaRifare by the "redo" button wins, so the new bitmap overwrites that
        // photo instead of adding one.
        if (nomeFoto == null)
            nomeFoto = nomeRif + ".jpg";
        System.out.println("Questa sarebbe foto: " + nomeFoto);
        int success = MyImagePicker.registerImageFromBmp(activity, foto, nomeFoto);
        // Only a result of 2 or more refreshes the preview. 0 shows a retry toast and 1 returns
        // silently.
        if (success < 2) {
            if (success == 0)
                Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            return;
        }
        cercaFoto(currentRif);
    }
}
