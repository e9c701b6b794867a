/*
 * Tests the refuel form DialogRifornimento, opened from the home screen's floating buttons or from
 * the WidgetRifornimento shortcut. The covered flows are adding, editing and deleting, the
 * odometer check and its "+" relative form, the input order and decimal settings, and choosing a
 * vehicle. They also cover conversion from a foreign currency, a fuel card, an extra expense with
 * a discount, a discount that is not a number, and a picked photo. The helpers newRefuel, type,
 * accept and errorOf are package-visible static methods for use from other tests. start, home,
 * dialog, field, settle, refuels, car, addFromHome and latestMaterialDialog come from RifUi.
 */
package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding, editing and deleting a refuel, and the parts of its form. */
@RunWith(RobolectricTestRunner.class)
public class DialogRifornimentoTest {

    static View newRefuel(MainActivity main) {
        // The home fragment's fab opens a new form; its root view is returned for filling in.
        home(main).getView().findViewById(R.id.fab).performClick();
        settle();
        return dialog(home(main)).getView();
    }

    static void type(View form, String odo, String quantity, String price) {
        // Fields are looked up by label through field, because their position in the form can
        // change with the settings.
        field(form, "Odometer").setText(odo);
        field(form, "Quantity").setText(quantity);
        field(form, "Price").setText(price);
    }

    static void accept(View form) {
        // The click alone does not finish saving; settle runs before callers read the database.
        form.findViewById(R.id.bottone_accept).performClick();
        settle();
    }

    @Test
    public void aRefuelIsAddedEditedAndDeletedFromHome() {
        MainActivity main = start();
        addFromHome(main, "1000", "40", "1.5");
        DbRif added = refuels().get(0);
        assertEquals(1000, added.getOdo());
        assertEquals(40.0, added.getQuantita(), 0.0);
        // 40 × 1.5 typed as a unit price gives 60, stored as the total.
        assertEquals(60.0, added.getPrezzo(), 0.0);   // the total paid
        assertEquals(0, added.getParziale());         // full tank

        // fab_m opens the latest refuel for editing.
        home(main).getView().findViewById(R.id.fab_m).performClick();   // edit the last refuel
        settle();
        View form = dialog(home(main)).getView();
        assertEquals("1000", field(form, "Odometer").getText().toString());
        field(form, "Amount").setText("66");
        accept(form);
        // Editing updates the same row, so the count stays at one while the total becomes 66.
        assertEquals(1, refuels().size());
        assertEquals(66.0, refuels().get(0).getPrezzo(), 0.0);

        home(main).getView().findViewById(R.id.fab_m).performClick();
        settle();
        dialog(home(main)).getView().findViewById(R.id.bottone_delete).performClick();
        settle();
        MaterialDialog confirm = latestMaterialDialog();
        assertEquals("Remove Refueling", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(refuels().isEmpty());
    }

    @Test
    public void anOdometerBelowTheLastOneIsRefusedAndAPlusCountsFromIt() {
        MainActivity main = start();
        addFromHome(main, "1000", "40", "1.5");
        View form = newRefuel(main);
        type(form, "900", "30", "1.5");
        // Typing 900 after a last reading of 1000 shows the -100 difference before any save.
        assertEquals("km: -100", ((TextView) form.findViewById(R.id.segnalazione)).getText().toString());
        accept(form);
        // The form stays open after a refused save and nothing new is stored.
        assertNotNull(dialog(home(main)));
        assertEquals("Invalid value: Odometer", errorOf(form, "Odometer"));
        assertEquals(1, refuels().size());

        field(form, "Odometer").setText("+500");
        accept(form);
        assertEquals(2, refuels().size());
        // "+500" is counted from the last reading: 1000 + 500 = 1500.
        assertEquals(1500, refuels().get(1).getOdo());
    }

    static String errorOf(View form, String label) {
        // The four input layouts are matched by hint prefix because the settings can reorder them.
        for (int id : new int[]{R.id.layout_edOdo, R.id.layout_edQuantita, R.id.layout_edImporto, R.id.layout_edPrezzo}) {
            TextInputLayout l = form.findViewById(id);
            // String.valueOf turns a missing error into the text "null"; the method returns null
            // only when no hint matches the label.
            if (l.getHint().toString().startsWith(label)) return String.valueOf(l.getError());
        }
        return null;
    }

    @Test
    public void theSettingsOrderTheInputsAndFixTheirDecimals() {
        MainActivity main = start();
        newRefuel(main);
        dialog(home(main)).dismiss();
        settle();
        View form = newRefuel(main);   // from the second opening the stored order 1-4 applies
        form.findViewById(R.id.bottone_settings).performClick();
        settle();
        MaterialDialog settings = latestMaterialDialog();
        ((CheckBox) settings.getCustomView().findViewById(R.id.auto_dec_quantita)).setChecked(true);   // default 3 decimals
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("autoDecimal_quantita", -1));
        assertEquals("Odometer", ((TextInputLayout) form.findViewById(R.id.layout_edOdo)).getHint().toString());
        assertTrue(((TextInputLayout) form.findViewById(R.id.layout_edQuantita)).getHint().toString().startsWith("Quantity"));
        field(form, "Quantity").setText("40125");
        // With 3 auto decimals, the digits 40125 read as 40.125: the last three digits go after
        // the point.
        assertEquals("40.125", field(form, "Quantity").getText().toString());
    }

    @Test
    public void theShortcutFormLetsTheUserPickTheVehicle() {
        MainActivity main = start();
        DbMezzo van = new SqlMezzo().getMezzo(car());
        // Clearing the id makes registraMezzo store the copy as a second vehicle with its own new
        // id.
        van.setTabId(null);
        van.setNome("Van");
        String vanId = new SqlMezzo().registraMezzo(van);

        WidgetRifornimento shortcut = Robolectric.buildActivity(WidgetRifornimento.class,
                new Intent(main, WidgetRifornimento.class).putExtra("TIPO", "RIF")).setup().get();
        settle();
        DialogRifornimento d = (DialogRifornimento) shortcut.getSupportFragmentManager().findFragmentByTag("fragment_rifornimento_widget");
        TextView name = d.getView().findViewById(R.id.nome_veicolo);
        // The form starts on the active car, named "My car".
        assertEquals("My car", name.getText().toString());
        name.performClick();
        settle();
        MaterialDialog list = latestMaterialDialog();
        // The list must be measured and laid out before it has view holders to click; the row is
        // found by the position of "Van" among the items.
        list.getRecyclerView().measure(0, 0);
        list.getRecyclerView().layout(0, 0, 500, 500);
        list.getRecyclerView().findViewHolderForAdapterPosition(list.getItems().indexOf("Van")).itemView.performClick();
        settle();

        assertEquals("Van", ((TextView) d.getView().findViewById(R.id.nome_veicolo)).getText().toString());
        type(d.getView(), "500", "20", "2");
        accept(d.getView());
        // The refuel goes to the chosen van, none goes to the active car, and the shortcut closes
        // after saving.
        assertEquals(1, new SqlRif().getAllRif(vanId, true).size());
        assertTrue(refuels().isEmpty());
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void anAmountInAForeignCurrencyIsSavedInTheHomeOneWithANote() {
        MainActivity main = start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("useCurrency", "y").putString("homeCurrency", "EUR")
                .putString("currency_1", "USD").putString("valuteRates", "[{\"Iso\":\"USD\",\"Rate\":2.0}]").apply();
        View form = newRefuel(main);
        form.findViewById(R.id.valuta1).performClick();
        type(form, "1000", "40", "2.5");
        // 40 × 2.5 = 100 USD, divided by the rate 2.0, gives the $50.00 shown before saving.
        assertEquals("Amount $50.00", ((TextView) form.findViewById(R.id.segnalazione)).getText().toString());
        accept(form);

        DbRif saved = refuels().get(0);
        assertEquals(50.0, saved.getPrezzo(), 0.0);
        // The amount is stored in home currency, and the note keeps the original sum and rate.
        assertEquals("USD 100.00 (2.0000 USD/EUR)", saved.getNote());
    }

    @Test
    public void aFuelCardChosenInTheFormIsSavedWithTheRefuel() {
        MainActivity main = start();
        Fuelcard card = new Fuelcard();
        card.setAbbreviazione("DKV");
        card.setNome("DKV card");
        // registraFuelCard returns the id the saved refuel must point to.
        String cardId = new SqlTipoSpesa().registraFuelCard(card);
        View form = newRefuel(main);
        form.findViewById(R.id.fuelcard).performClick();
        settle();
        ListView cards = latestMaterialDialog().getCustomView().findViewById(android.R.id.list);
        // Row 0 is the card just registered, the only one shown in the list.
        cards.performItemClick(null, 0, 0);
        settle();
        assertTrue(((TextView) form.findViewById(R.id.fuelcard)).getText().toString().contains("DKV"));
        type(form, "1000", "40", "1.5");
        accept(form);

        assertEquals(cardId, refuels().get(0).getFuelCardId());
    }

    @Test
    public void anExtraExpenseIsSavedBesideTheRefuelAndADiscountLowersItsTotal() {
        MainActivity main = start();
        View form = newRefuel(main);
        // sconto opens a dialog for an extra expense tied to this refuel.
        form.findViewById(R.id.sconto).performClick();
        settle();
        View extra = latestMaterialDialog().getCustomView();
        AutoCompleteTextView kind = extra.findViewById(R.id.edTipoSpesa);
        // Clearing the text and showing the drop-down lists every expense type, and the first one
        // is chosen.
        kind.setText("");          // the full list of expense types
        kind.showDropDown();
        settle();
        kind.setListSelection(0);
        kind.performCompletion();
        ((EditText) extra.findViewById(R.id.edImporto)).setText("12");
        ((RadioButton) extra.findViewById(R.id.sconto_perc)).setChecked(true);
        ((EditText) extra.findViewById(R.id.edSconto)).setText("10");
        extra.findViewById(R.id.bottone_accept).performClick();
        settle();
        type(form, "1000", "40", "1.5");
        accept(form);

        DbRif saved = refuels().get(0);
        assertEquals(54.0, saved.getPrezzo(), 0.001);   // 60 less 10%
        // The extra expense is saved on its own at 12 and carries the refuel's odometer of 1000.
        List<DbManutenzione> expenses = new SqlManutenzione().getUltimeSpese(car(), 10);
        assertEquals(1, expenses.size());
        assertEquals(12.0, expenses.get(0).getPrezzo(), 0.0);
        assertEquals(1000, expenses.get(0).getOdo());
    }

    @Test
    public void aDiscountThatIsNoNumberIsRefusedAndItsDialogStaysOpen() {
        MainActivity main = start();
        View form = newRefuel(main);
        form.findViewById(R.id.sconto).performClick();
        settle();
        MaterialDialog extra = latestMaterialDialog();
        ((EditText) extra.getCustomView().findViewById(R.id.edSconto)).setText(".");
        extra.getCustomView().findViewById(R.id.bottone_accept).performClick();
        settle();
        assertTrue(extra.isShowing());
        // The toast names the rejected text, and the dialog stays open for correction.
        assertEquals(main.getString(R.string.errore_dato, "."), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoPickedWhileAddingIsKeptUnderTheSavedRefuel() throws Exception {
        MainActivity main = start();
        // A camera and a gallery app must be present, or the photo button offers no chooser.
        shadowOf(main.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        Host.installaGalleria(main);
        View form = newRefuel(main);
        form.findViewById(R.id.bottone_foto).performClick();
        settle();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File shot = new File(main.getCacheDir(), "shot.jpg");
        // A 40 × 30 red JPEG comes back as the picked photo through a file URI.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        settle();
        File photos = new File(main.getExternalFilesDir(null), "photos");
        // Before saving, the photo is kept as photos/temp.jpg.
        assertTrue(new File(photos, "temp.jpg").exists());
        type(form, "1000", "40", "1.5");
        accept(form);

        List<String> names = new ArrayList<>(Arrays.asList(photos.list()));
        // After saving, it is named after the new refuel's id and the temp file is gone.
        assertTrue(names.toString(), names.contains(refuels().get(0).getTabId() + ".jpg"));
        assertFalse(names.contains("temp.jpg"));
    }
}
