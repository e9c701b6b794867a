/*
 * Tests the photo gallery activity, which is reached through the main screen's drawer. Each test
 * seeds records and image files in the setup runnable, opens the gallery, and checks the grid's
 * item count. It also checks the slideshow fragment found under the tag "slideshow", with its
 * counter, title and date. Photo files are tied to records only through their file names, built
 * from the ids that the register calls return.
 */
package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.photos.ActivityViewPhotos;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The photo gallery, its grid and slideshow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FotoTest {

    /**
     * Gives 10:00 local time on the given day of March 2024; clear drops leftover seconds and
     * milliseconds.
     */
    private static long marzo(int giorno) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, giorno, 10, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts a refuel with brand "Esso", dated 5 March, and returns what registraRifornimento
     * gives back. The tests use that value as the stem of the photo file name.
     */
    private static String rifornimento() {
        DbRif r = new DbRif();
        r.init();
        r.setMezzoId(RecordsUi.activeCar());
        r.setTipoRif(1);
        r.setOdo(1000);
        r.setPrezzo(54);
        r.setQuantita(30);
        r.setMarca("Esso");
        r.setDataRif(marzo(5));
        return new SqlRif(true).registraRifornimento(r);
    }

    /**
     * Opens the main screen with the given seed data, taps drawer entry 10, and returns the
     * gallery activity that was started.
     */
    private static ActivityViewPhotos galleria(Runnable dati) {
        MainActivity main = RecordsUi.open(1, dati);
        Host.tapDrawer(main, 10);
        return Host.nextActivity(ActivityViewPhotos.class);
    }

    /**
     * Taps grid cell i and returns the fragment registered as "slideshow", which is null if none
     * was added.
     */
    private static DialogFragment apri(ActivityViewPhotos ph, int i) {
        RecordsUi.tapRow(ph.findViewById(R.id.recycler_view), i);
        return (DialogFragment) ph.getSupportFragmentManager().findFragmentByTag("slideshow");
    }

    @Test
    public void showsARefuelPhotoInTheGridAndInTheSlideshow() {
        ActivityViewPhotos ph = galleria(() -> RecordsUi.foto(rifornimento() + ".jpg"));
        RecyclerView rv = ph.findViewById(R.id.recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        View slide = apri(ph, 0).getView();
        assertEquals("1 / 1", ((TextView) slide.findViewById(R.id.lbl_count)).getText().toString());
        // The slide title is the refuel's brand, and its date text includes the year 2024.
        assertEquals("Esso", ((TextView) slide.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) slide.findViewById(R.id.date)).getText().toString().contains("2024"));
    }

    @Test
    public void listsDocumentsExpensesAndRefuelsNewestFirstAndSkipsStrayFiles() {
        ActivityViewPhotos ph = galleria(() -> {
            RecordsUi.foto(rifornimento() + ".jpg");
            DbManutenzione m = new DbManutenzione();
            m.init();
            m.setMezzoId(RecordsUi.activeCar());
            m.setIcona("tagliando.png");
            m.setDataManutenzione(marzo(8));
            m.setNote("");
            RecordsUi.foto(new SqlManutenzione(true).registraManutenzione(m, false) + "_1.jpg");
            // Four files are created: refuel id + ".jpg", expense id + "_1.jpg", active car +
            // "#1#.jpg", and a name matching no record.
            RecordsUi.foto(RecordsUi.activeCar() + "#1#.jpg");
            RecordsUi.foto("sconosciuta.jpg");
        });
        // Only three photos are listed, because the file whose name matches no record is left out.
        assertEquals(3, ((RecyclerView) ph.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        View slide = apri(ph, 0).getView();
        assertEquals("1 / 3", ((TextView) slide.findViewById(R.id.lbl_count)).getText().toString());
        // The first slide carries the documents title. After paging to the second slide, the title
        // is the description of the "tagliando.png" expense type.
        assertEquals(ph.getString(R.string.documents), ((TextView) slide.findViewById(R.id.title)).getText().toString());
        androidx.viewpager.widget.ViewPager pager = slide.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        Host.idle();
        assertEquals("2 / 3", ((TextView) slide.findViewById(R.id.lbl_count)).getText().toString());
        assertEquals(DBAdapter.getInstance().getDescrizioneSpesa("tagliando.png"), ((TextView) slide.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void withoutPhotosItSaysSo() {
        // With no files seeded, the grid is empty and the nessuna_foto view is shown.
        ActivityViewPhotos ph = galleria(() -> { });
        assertEquals(0, ((RecyclerView) ph.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ph.findViewById(R.id.nessuna_foto).getVisibility());
    }
}
