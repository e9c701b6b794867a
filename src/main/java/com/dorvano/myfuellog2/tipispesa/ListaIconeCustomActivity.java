/*
 * Shows a searchable grid of every icon name from the registered Iconics fonts, except names
 * starting with "wic". The starting icon passed in the intent sits at index 0. A chosen grid icon
 * or a picked image goes back through a local broadcast with type SCELTA_ICONA, after which the
 * activity finishes. The tint is chosen in a palette dialog, pushed into the adapter, sent with
 * grid choices and kept across recreation through the saved instance state. Typing in the search
 * field drives the adapter's filter.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.ITypeface;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class ListaIconeCustomActivity extends BaseActivity {

    /**
     * Request code that ties the picker launched in prendiImmagine to the check in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 234;
    private ArrayList<String> icons;

    CustomGridIconViewAdapter customGridAdapter;

    private EditText search;
    GridView gridView;
    /**
     * Current tint. It defaults to the first dark palette color and is restored from the "color"
     * key written in onSaveInstanceState.
     */
    private int color;
    private int iconaStart;
    private String stringStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.getInstance().getNumeroTema() == 1) setTheme(R.style.FullscreenThemeDark);
        setContentView(R.layout.activity_grid_icon);
        // Both extras are joined into the "icona,tipo" entry at index 0; a missing ICONA_START
        // reads as 0.
        iconaStart = getIntent().getIntExtra("ICONA_START", 0);
        stringStart = getIntent().getStringExtra("STRING_START");


        color = Constants.MIEI_COLORI_SCURI[0];

        if (savedInstanceState != null) {
            color = savedInstanceState.getInt("color");

        }

        // 120 is only the starting capacity; the list grows to fit every collected icon.
        icons = new ArrayList<>(120);
        for (ITypeface font : Iconics.getRegisteredFonts(this)) {
            // some typefaces may return null icons
            if (font.getIcons() != null) {
                for (String c : font.getIcons()) {
                    if (!c.startsWith("wic"))
                        icons.add(c);
                }
            }
        }
        // Inserted after collection so that it sits at index 0, where the adapter and its filter
        // treat it specially.
        icons.add(0, iconaStart + "," + stringStart);

        gridView = findViewById(R.id.gridView1);
        customGridAdapter = new CustomGridIconViewAdapter(this, R.layout.row_grid_icon, icons, color);
        gridView.setAdapter(customGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent();
                //Parte delicata spedisco il broadcast all'activity che sta dietro
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCELTA_ICONA");
                // The filter always keeps the first entry, so position 0 is always the starting
                // icon, reported as an empty ICONA. Other cells report the raw name kept in their
                // originale view.
                if (position == 0) {
                    intent.putExtra("ICONA", "");

                } else {
                    TextView header = v.findViewById(R.id.originale);
                    intent.putExtra("ICONA", header.getText().toString());
                }
                // The current tint is sent with every grid choice.
                intent.putExtra("COLORE", color);
                // Sent through the manager for DBAdapter's context, the same one ListaTipiFragment
                // registers on. That fragment reacts only to the RINFRESCA types.
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                finish();
            }
        });

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Any replaced chars mean the text is not just extended. Since the filter
                // narrows the current list, the full list must be restored first.
                if (before > 0) {
                    // We're deleting char so we need to reset the adapter data
                    customGridAdapter.resetData();
                }
                // Filtering runs off the UI thread; the grid changes when publishResults swaps in
                // the new list.
                customGridAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ImageView cambioColore = findViewById(R.id.cambia_colore);
        cambioColore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paletteColori(view);
            }
        });
        ImageView imageSelect = findViewById(R.id.prendi_immagine);
        imageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prendiImmagine(view);
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, and cancelled picks, go to the base class.
        if (requestCode == PICK_IMAGE_ID && resultCode == RESULT_OK) {
            Bitmap bitmap = MyImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            Bundle extras = data != null ? data.getExtras() : null;
            System.out.println("data.getExtras " + extras);
            // Center-cropped to 128x128 before encoding, which caps the size of the Base64 text
            // carried in the broadcast.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
            if (bitmap != null) {
                String testo = SqlMezzo.encodeTobase64(bitmap);
                Intent intent = new Intent();
                //Parte delicata spedisco il broadcast all'activity che sta dietro
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "SCELTA_ICONA");
                // Image choices carry ICONA_BASE64 instead of ICONA and include no COLORE extra.
                intent.putExtra("ICONA_BASE64", testo);
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void prendiImmagine(View view) {
        // Installs a VM policy built with no checks, replacing any policy set earlier, before the
        // picker is launched.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The result comes back in onActivityResult under PICK_IMAGE_ID.
        MyImagePicker.pickImage(this, getString(R.string.choose), PICK_IMAGE_ID, false, false, false);
    }

    /**
     * Qui scelgo colore icona
     *
     * @param view passa view
     */
    public void paletteColori(View view) {
        // Offers the dark colors followed by the medium-light ones, with the current tint
        // preselected.
        int[] colors = ArrayUtils.addAll(Constants.MIEI_COLORI_SCURI, Constants.MIEI_COLORI_MEDIO_CHIARI);
        SpectrumDialog.Builder builder = new SpectrumDialog.Builder(this);
        builder.setColors(colors).setSelectedColor(color)
                .setDismissOnColorSelected(true).setOutlineWidth(2).setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean positiveResult, int col) {
                // Only a positive selection changes the tint. notifyDataSetChanged redraws the
                // grid so icons after index 0 take the new color, and the field keeps it for
                // saving and for the next broadcast.
                if (positiveResult) {
                    customGridAdapter.setColor(col);
                    customGridAdapter.notifyDataSetChanged();
                    color = col;
                }
            }
        });

        SpectrumDialog dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "tag_colori");

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Read back in onCreate so a recreated screen keeps the chosen tint.
        outState.putInt("color", color);

        super.onSaveInstanceState(outState);
    }
}
