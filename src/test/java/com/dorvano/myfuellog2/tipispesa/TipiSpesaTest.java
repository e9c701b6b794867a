/*
 * Drives the expense-type screens of an app started through SpeseUi.start. apri opens the type
 * list from the drawer and keeps the active vehicle; nuovo and icone open the edit screen and the
 * icon grid, and tipo and nomi read back what the database and the list hold. The tests create a
 * type with a grid icon or a picked image, check the refusals on save and removal, and copy a type
 * to every vehicle. Each test calls apri first, since the fields below are set only there.
 */
package com.dorvano.myfuellog2.tipispesa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.spese.SpeseUi;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Expense types, from the drawer's Expense types item. */
@RunWith(RobolectricTestRunner.class)
public class TipiSpesaTest {

    private MainActivity main;
    private String mezzo;
    /**
     * Stays null if SpeseUi.frammento finds no added list fragment.
     */
    private ListaTipiFragment lista;

    private void apri() {
        main = SpeseUi.start();
        mezzo = SpeseUi.veicolo(main);
        Host.tapDrawer(main, MainActivity.DRAWER_TIPISPESA);
        lista = SpeseUi.frammento(main, ListaTipiFragment.class);
    }

    private RecyclerView righe() {
        return lista.getView().findViewById(R.id.recyclerView);
    }

    private List<String> nomi() {
        RecyclerView rv = righe();
        List<String> out = new ArrayList<>();
        // Each row is bound into a fresh holder by the list's own adapter, so rows off screen are
        // read too.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
            rv.getAdapter().bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.nome)).getText().toString());
        }
        return out;
    }

    private TipoSpesaActivity nuovo() {
        lista.getView().findViewById(R.id.fab).performClick();
        Host.idle();
        return Host.nextActivity(TipoSpesaActivity.class);
    }

    /** Taps the icon, which opens the icon grid. */
    private ListaIconeCustomActivity icone(TipoSpesaActivity t) {
        t.findViewById(R.id.icona).performClick();
        Host.idle();
        return Host.nextActivity(ListaIconeCustomActivity.class);
    }

    private DbTipoSpesa tipo(String nome) {
        // Reads every type of the kept vehicle and returns the first with this name, or null when
        // none is left, which the removal test relies on.
        for (DbTipoSpesa t : new SqlTipoSpesa().getAllTipoSpesa(mezzo, true, 0, false))
            if (nome.equals(t.getNome())) return t;
        return null;
    }

    @Test
    public void newTypeGetsANameAndAnIconFromTheGridAndIsListed() {
        apri();
        int prima = righe().getAdapter().getItemCount();
        TipoSpesaActivity t = nuovo();
        ((EditText) t.findViewById(R.id.nomeSpesa)).setText("Ferry");
        ListaIconeCustomActivity ic = icone(t);
        GridView grid = ic.findViewById(R.id.gridView1);
        ((EditText) ic.findViewById(R.id.search)).setText("ferry");
        Host.idle();
        assertTrue(grid.getAdapter().getCount() > 1);
        // The chosen cell's value is kept to check that the stored note begins with it.
        String scelta = (String) grid.getAdapter().getItem(1);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Host.idle();
        assertTrue(ic.isFinishing());
        shadowOf(t).clickMenuItem(R.id.save);
        Host.idle();
        assertTrue(t.isFinishing());

        DbTipoSpesa ferry = tipo("Ferry");
        // The saved type gets a new icon name of the form NEW-….png, and the chosen grid value is
        // written to its note followed by a comma.
        assertTrue(ferry.getIcona(), ferry.getIcona().startsWith("NEW-") && ferry.getIcona().endsWith(".png"));
        assertTrue(ferry.getNote(), ferry.getNote().startsWith(scelta + ","));
        assertEquals(1, ferry.getAttivo());
        assertEquals(prima + 1, righe().getAdapter().getItemCount());
        assertTrue(nomi().contains("Ferry"));
        // The icon name maps back to the typed name.
        assertEquals("Ferry", DBAdapter.getInstance().getDescrizioneSpesa(ferry.getIcona()));
    }

    @Test
    public void anImagePickedForTheIconIsStoredAsBase64() throws Exception {
        apri();
        TipoSpesaActivity t = nuovo();
        ((EditText) t.findViewById(R.id.nomeSpesa)).setText("Toll tag");
        ListaIconeCustomActivity ic = icone(t);
        // allegaFoto hands the icon screen a 40×30 PNG from a gallery, which ends that screen.
        SpeseUi.allegaFoto(ic, ic.findViewById(R.id.prendi_immagine));
        assertTrue(ic.isFinishing());
        shadowOf(t).clickMenuItem(R.id.save);
        Host.idle();

        DbTipoSpesa tag = tipo("Toll tag");
        assertTrue(tag.getNote().startsWith("base64:"));
        new SqlTipoSpesa().prendiDescrizioniTipiSpesa(mezzo);
        // The 40×30 picture comes back as a bitmap 128 pixels wide.
        assertEquals(128, DBAdapter.getInstance().getIconaSpesa(tag.getIcona()).getBitmap().getWidth());
    }

    @Test
    public void customTypeNeedsNameAndImageAndCannotBeRemovedWhileAnExpenseUsesIt() {
        apri();
        TipoSpesaActivity t = nuovo();
        // Save is refused twice: with no name, which sets an error on the field, and then with a
        // name but no image; the screen stays open both times.
        shadowOf(t).clickMenuItem(R.id.save);
        Host.idle();
        assertFalse(t.isFinishing());
        assertNotNull(((EditText) t.findViewById(R.id.nomeSpesa)).getError());
        ((EditText) t.findViewById(R.id.nomeSpesa)).setText("Vignette");
        shadowOf(t).clickMenuItem(R.id.save);
        Host.idle();
        assertFalse("no image yet", t.isFinishing());
        ListaIconeCustomActivity ic = icone(t);
        GridView grid = ic.findViewById(R.id.gridView1);
        // Cell 3 of the unfiltered grid gives the type its image.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Host.idle();
        shadowOf(t).clickMenuItem(R.id.save);
        Host.idle();
        assertTrue(t.isFinishing());
        DbTipoSpesa vignette = tipo("Vignette");
        // A stored expense now uses the type's icon, which is what blocks the removal below.
        SpeseUi.spesa(mezzo, vignette.getIcona(), 40, System.currentTimeMillis(), 0, "");

        int tipi = righe().getAdapter().getItemCount();
        // The row is tapped at the position its name has in the bound list.
        SpeseUi.tocca(righe(), nomi().indexOf("Vignette"));
        t = Host.nextActivity(TipoSpesaActivity.class);
        t.findViewById(R.id.bottone_remove).performClick();
        Host.idle();
        // Removal is refused with a toast, the screen stays open and the type stays stored.
        assertEquals(main.getString(R.string.no_remove_with_expenses), ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());
        assertNotNull(tipo("Vignette"));

        // Once every expense of the vehicle is deleted, the same button removes the type and the
        // list shrinks by one.
        new com.dorvano.myfuellog2.tabdb.SqlManutenzione().deleteAllManutenzione(mezzo);
        t.findViewById(R.id.bottone_remove).performClick();
        Host.idle();
        assertTrue(t.isFinishing());
        assertNull(tipo("Vignette"));
        assertEquals(tipi - 1, righe().getAdapter().getItemCount());
    }

    @Test
    public void copyToAllVehiclesKeepsTheSourceTypesIdWhenItsVehicleIsListedSecond() {
        apri();
        DbMezzo van = new DbMezzo();
        van.init();
        van.setNome("Van");
        van.setAttivo(1);
        // Ordering 0 puts the van ahead of the car, so the source type's vehicle is the second one
        // listed.
        van.setOrdinamento(0); // listed before the car
        String vanId = new SqlMezzo().registraMezzo(van);

        SpeseUi.tocca(righe(), 0);
        TipoSpesaActivity t = Host.nextActivity(TipoSpesaActivity.class);
        // The icon comes from the serialized type passed to the screen as "TIPO"; the car's row id
        // is kept before the copy.
        String icona = ((DbTipoSpesa) t.getIntent().getSerializableExtra("TIPO")).getIcona();
        String tabId = new SqlTipoSpesa().getTipoSpesa(mezzo, icona).getTabId();
        ((EditText) t.findViewById(R.id.nomeSpesa)).setText("Wash and wax");
        t.findViewById(R.id.bottone_copia).performClick();
        Host.idle();

        // The van's type with the same icon takes the new name, while the car's row keeps the id
        // it had.
        assertEquals("Wash and wax", new SqlTipoSpesa().getTipoSpesa(vanId, icona).getNome());
        assertEquals(tabId, new SqlTipoSpesa().getTipoSpesa(mezzo, icona).getTabId());
    }
}
