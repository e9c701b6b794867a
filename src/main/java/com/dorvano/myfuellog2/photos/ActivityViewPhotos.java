/*
 * Shows the active vehicle's photos from the app's external photos folder in a two-column grid,
 * newest first. On creation it sets up the toolbar and grid, then fetchImages fills the images
 * list. Each file is labelled from the rif or manutenzione record whose tabId matches its name, or
 * as a document when the name starts with the vehicle id. The adapter holds that same list
 * instance, so fetchImages clears and refills it in place and then notifies the adapter. Tapping a
 * cell opens a slideshow dialog with the list and the tapped position.
 */
package com.dorvano.myfuellog2.photos;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityViewPhotos extends BaseActivity
{
    private RecyclerView recyclerView;
    private GalleryAdapter mAdapter;
    private ArrayList<Image> images;
    private TextView noFoto;

    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dark theme is set before setContentView because Android applies a theme only to
        // views inflated after it is set.
        if (MyApplication.getInstance().getNumeroTema() == 1)
            setTheme(R.style.FullscreenThemeDark);
        setContentView(R.layout.activity_view_photos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.photos));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_800));
        }

        recyclerView = findViewById(R.id.recycler_view);
        noFoto = findViewById(R.id.nessuna_foto);

        images = new ArrayList<>();
        mAdapter = new GalleryAdapter(getApplicationContext(), images);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new GalleryAdapter.ClickListener()
        {
            @Override
            public void onClick(View view, final int position)
            {
                // The dialog receives the whole list plus the tapped index through its arguments,
                // so it can open on the tapped photo and page through the others.
                Bundle bundle = new Bundle();
                bundle.putSerializable("images", images);
                bundle.putInt("position", position);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance();
                newFragment.setArguments(bundle);
                newFragment.show(ft, "slideshow");
            }

            @Override
            public void onLongClick(View view, int position)
            {
            }
        }));

        if (MyApplication.getInstance().getNumeroTema() == 1)
            coloraNavBar(Color.BLACK);
        else
            coloraNavBar(ContextCompat.getColor(this, R.color.green_800));

        fetchImages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            {
                // Photos are reloaded only when the first requested permission was granted; a
                // denial, or an empty result as when the request is cancelled, leaves the screen
                // unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    fetchImages();
            }
        }
    }

    protected void coloraNavBar(int colore)
    {
        Window window = getWindow();
        window.setNavigationBarColor(colore);
    }

    /**
     * Loads the photos of the active vehicle from the app's photos folder
     */
    private void fetchImages()
    {
        SharedPreferences prefCar = PreferenceManager.getDefaultSharedPreferences(this);
        // The active vehicle id is both the prefix that marks document files and the filter for
        // the database lookups below.
        String ID = prefCar.getString("veicoloAttivo", "");
        images.clear();

        SqlRif sqlR = new SqlRif();
        ArrayList<DbRif> lista = sqlR.getAllRifAll(ID, true);
        // Records are indexed by tabId so each file name needs one map lookup; if two records
        // share a tabId, the later one in the list wins.
        Map<String, DbRif> hashRif = new HashMap<>(20);
        for (DbRif rif : lista)
            hashRif.put(rif.getTabId(), rif);

        SqlManutenzione sqlM = new SqlManutenzione();
        ArrayList<DbManutenzione> lista2 = sqlM.getAllManutenzione(ID, true, true, "s", null, 0L, 0L);
        Map<String, DbManutenzione> hashManutenzione = new HashMap<>(20);
        for (DbManutenzione man : lista2)
            hashManutenzione.put(man.getTabId(), man);

        // listFiles returns null when the folder does not exist or cannot be read, and the check
        // below treats that like an empty folder.
        String path = getExternalFilesDir(null).toString() + "/photos/";
        File directory = new File(path);
        File[] files = directory.listFiles();
        if ((files != null ? files.length : 0) > 0)
        {
            for (File file : files)
            {
                // The extension test is case-sensitive, so a file ending in .JPG is skipped.
                if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg"))
                {
                    // Drops the last extension, then any "..pdf" left inside: "abc..pdf.jpg"
                    // becomes "abc..pdf" and then "abc", while "abc.jpg" simply becomes "abc".
                    String nomeFile = file.getName().replaceFirst("[.][^.]+$", "").replace("..pdf", "");
                    Image image = new Image();
                    image.setName(file.getName());
                    image.setLarge(file.getAbsolutePath());
                    image.setTimestamp("");

                    // Files whose base name starts with the vehicle id are shown as documents and
                    // dated by the file's last-modified time, skipping the record lookups.
                    if (nomeFile.startsWith(ID))
                    {
                        image.setName(getString(R.string.documents));
                        Calendar calendar = Calendar.getInstance(Locale.getDefault());
                        calendar.setTimeInMillis(file.lastModified());
                        image.setTimestampLong(calendar.getTimeInMillis());
                        image.setTimestamp(DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME));
                        images.add(image);
                        continue;
                    }

                    // Only the first 36 characters form the lookup key, so a 40-character base
                    // name matches the record whose tabId equals its first 36 characters; shorter
                    // names are looked up whole.
                    if (nomeFile.length() > 36)
                        nomeFile = nomeFile.substring(0, 36);

                    if (hashRif.containsKey(nomeFile))
                    {
                        DbRif rif = hashRif.get(nomeFile);
                        // With tipoRif above 99 the label is the note, or the address when the
                        // note is null or empty; otherwise it is the marca, or the note when marca
                        // is empty.
                        if (rif.getTipoRif() > 99)
                        {
                            if (rif.getNote() == null || rif.getNote().equals(""))
                                image.setName(rif.getIndirizzo());
                            else
                                image.setName(rif.getNote());
                        }
                        else
                        {
                            if (rif.getMarca().equals(""))
                                image.setName(rif.getNote());
                            else
                                image.setName(rif.getMarca());
                        }
                        // A null label, coming from a null note or address, is logged and replaced
                        // by an empty string, so this image carries no null name.
                        if (image.getName() == null)
                        {
                            System.out.println("immagine null " + rif.getTipoRif() + " " + rif.getIndirizzo() + " " + rif.getTabId());
                            image.setName("");
                        }
                        image.setTimestampLong(rif.getDataRif());
                        image.setTimestamp(DateUtils.formatDateTime(this, rif.getDataRif(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME));
                        images.add(image);
                        // Skipping the maintenance lookup means a key present in both maps is
                        // labelled from the rif record.
                        continue;
                    }
                    // A file whose key matches no record in either map is not added to the grid.
                    if (hashManutenzione.containsKey(nomeFile))
                    {
                        DbManutenzione man = hashManutenzione.get(nomeFile);
                        // The label is the expense description looked up by the icon name with
                        // ".png" removed, so "x.png" gives "x".
                        image.setName(DBAdapter.getInstance().getDescrizioneSpesa(man.getIcona().replaceAll(".png", "")));
                        image.setTimestampLong(man.getDataManutenzione());
                        // Without FORMAT_SHOW_TIME this timestamp shows only the date, unlike the
                        // other two branches.
                        image.setTimestamp(DateUtils.formatDateTime(this, man.getDataManutenzione(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME));
                        images.add(image);
                    }
                }
            }

            if (images.size() > 0)
            {
                // ordinaFoto sorts the same list in place and returns it, so the adapter, which
                // holds that list, sees the new order when notified.
                images = ordinaFoto(images);
                mAdapter.notifyDataSetChanged();
            }
            else
                noFoto.setVisibility(View.VISIBLE);
        }
        else
            noFoto.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts by timestampLong in descending order, newest first: for values 100 and 200,
     * compare(100, 200) returns 1, so 200 comes first. Equal timestamps return 0, and because
     * Collections.sort is stable, those keep the order listFiles gave them.
     */
    private ArrayList<Image> ordinaFoto(ArrayList<Image> lista)
    {
        Collections.sort(lista, new Comparator<Image>()
        {
            public int compare(Image o1, Image o2)
            {
                if (o2.getTimestampLong() < o1.getTimestampLong())
                    return -1;
                else if (o2.getTimestampLong() > o1.getTimestampLong())
                    return 1;
                else
                    return 0;
            }
        });
        return lista;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow closes the activity; the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
