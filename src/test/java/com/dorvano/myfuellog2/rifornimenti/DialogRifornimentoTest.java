package com.dorvano.myfuellog2.rifornimenti;

import static com.dorvano.myfuellog2.rifornimenti.RifUi.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvano.myfuellog2.Host;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogRifornimentoTest {

    @Test
    @org.junit.Ignore public void explore() {
        MainActivity main = start();
        addFromHome(main, "1000", "40", "1.5");
        HomeFragment home = home(main);
        home.getView().findViewById(R.id.fab).performClick();
        settle();
        DialogRifornimento d = dialog(home);
        View v = d.getView();
        System.out.println("XX segn=" + ((TextView) v.findViewById(R.id.segnalazione)).getText());
        field(v, "Odometer").setText("900");
        field(v, "Quantity").setText("40");
        field(v, "Price").setText("1.5");
        System.out.println("XX segn2=" + ((TextView) v.findViewById(R.id.segnalazione)).getText());
        v.findViewById(R.id.bottone_accept).performClick();
        settle();
        System.out.println("XX after refused: rows=" + refuels().size() + " dialog " + dialog(home) + " err=" + ((TextInputLayout) field(v, "Odometer").getParent().getParent()).getError());
        field(v, "Odometer").setText("+500");
        v.findViewById(R.id.bottone_accept).performClick();
        settle();
        for (DbRif r : refuels()) System.out.println("XX rif odo=" + r.getOdo() + " q=" + r.getQuantita() + " p=" + r.getPrezzo());
        // settings
        home.getView().findViewById(R.id.fab).performClick();
        settle();
        d = dialog(home);
        v = d.getView();
        v.findViewById(R.id.bottone_settings).performClick();
        settle();
        MaterialDialog s = latestMaterialDialog();
        View sv = s.getCustomView();
        RecyclerView rv = sv.findViewById(R.id.recyclerView);
        System.out.println("XX settings items " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) System.out.println("XX   " + dump(rv.getChildAt(i)));
        ((CheckBox) sv.findViewById(R.id.auto_dec_quantita)).setChecked(true);
        System.out.println("XX spinner q " + ((Spinner) sv.findViewById(R.id.spinner_dec_quantita)).getSelectedItemPosition());
        s.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        System.out.println("XX after settings: first slot hint " + ((TextInputLayout) v.findViewById(R.id.layout_edOdo)).getHint() + " / " + ((TextInputLayout) v.findViewById(R.id.layout_edQuantita)).getHint()+ " / " + ((TextInputLayout) v.findViewById(R.id.layout_edImporto)).getHint()+ " / " + ((TextInputLayout) v.findViewById(R.id.layout_edPrezzo)).getHint());
        field(v, "Quantity").setText("12345");
        settle();
        System.out.println("XX auto dec qty " + field(v, "Quantity").getText());
        // sconto
        v.findViewById(R.id.sconto).performClick();
        settle();
        MaterialDialog e = latestMaterialDialog();
        System.out.println("XX expense dialog " + (e != null ? dump(e.getCustomView()) : null));
    }

    @Test
    @org.junit.Ignore public void explore2() {
        MainActivity main = start();
        android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
        sp.edit().putString("useCurrency", "y").putString("homeCurrency", "EUR").putString("currency_1", "USD").putString("currency_2", "GBP")
            .putString("valuteRates", "[{\"Iso\":\"USD\",\"Rate\":2.0},{\"Iso\":\"GBP\",\"Rate\":0.8}]").apply();
        com.dorvano.myfuellog2.oggetti.Fuelcard fc = new com.dorvano.myfuellog2.oggetti.Fuelcard();
        fc.setAbbreviazione("DKV"); fc.setNome("DKV card");
        String fcId = new com.dorvano.myfuellog2.tabdb.SqlTipoSpesa().registraFuelCard(fc);
        System.out.println("XX fc id " + fcId + " all=" + new com.dorvano.myfuellog2.tabdb.SqlTipoSpesa().getAllFuelcard().size());
        HomeFragment home = home(main);
        home.getView().findViewById(R.id.fab).performClick();
        settle();
        DialogRifornimento d = dialog(home);
        View v = d.getView();
        System.out.println("XX valu1 " + ((TextView) v.findViewById(R.id.valuta1)).getText() + " vis " + v.findViewById(R.id.valuta1).getVisibility());
        v.findViewById(R.id.valuta1).performClick();
        field(v, "Odometer").setText("1000");
        field(v, "Quantity").setText("40");
        field(v, "Price").setText("2.5");
        System.out.println("XX segn " + ((TextView) v.findViewById(R.id.segnalazione)).getText() + " hint " + ((TextInputLayout) v.findViewById(R.id.layout_edImporto)).getHint());
        v.findViewById(R.id.fuelcard).performClick();
        settle();
        MaterialDialog fd = latestMaterialDialog();
        android.widget.ListView lv = fd.getCustomView().findViewById(android.R.id.list);
        System.out.println("XX fuelcards " + lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        settle();
        System.out.println("XX fuelcard text " + ((TextView) v.findViewById(R.id.fuelcard)).getText());
        v.findViewById(R.id.sconto).performClick();
        settle();
        MaterialDialog e = latestMaterialDialog();
        android.widget.AutoCompleteTextView tipo = e.getCustomView().findViewById(R.id.edTipoSpesa);
        System.out.println("XX tipi " + tipo.getAdapter().getCount());
        tipo.setText("");
        tipo.showDropDown();
        settle();
        System.out.println("XX tipi after " + tipo.getAdapter().getCount() + " item0 " + tipo.getAdapter().getItem(0));
        tipo.setListSelection(0);
        tipo.performCompletion();
        ((EditText) e.getCustomView().findViewById(R.id.edImporto)).setText("12");
        e.getCustomView().findViewById(R.id.bottone_accept).performClick();
        settle();
        System.out.println("XX abbrev " + ((TextView) v.findViewById(R.id.abbrev_azione)).getText());
        v.findViewById(R.id.bottone_accept).performClick();
        settle();
        for (DbRif r : refuels()) System.out.println("XX rif odo=" + r.getOdo() + " q=" + r.getQuantita() + " p=" + r.getPrezzo() + " note=" + r.getNote() + " fc=" + r.getFuelCardId());
        for (com.dorvano.myfuellog2.tabdb.DbManutenzione m : new com.dorvano.myfuellog2.tabdb.SqlManutenzione().getUltimeSpese(car(), 10)) System.out.println("XX spesa " + m.getRicambio() + " " + m.getPrezzo() + " " + m.getIcona());
        // vehicle picker via shortcut
        com.dorvano.myfuellog2.tabdb.DbMezzo van = new com.dorvano.myfuellog2.tabdb.SqlMezzo().getMezzo(car());
        van.setTabId(null); van.setNome("Van");
        String vanId = new com.dorvano.myfuellog2.tabdb.SqlMezzo().registraMezzo(van);
        android.content.Intent it = new android.content.Intent(main, WidgetRifornimento.class).putExtra("TIPO", "RIF");
        WidgetRifornimento w = org.robolectric.Robolectric.buildActivity(WidgetRifornimento.class, it).setup().get();
        settle();
        DialogRifornimento wd = (DialogRifornimento) w.getSupportFragmentManager().findFragmentByTag("fragment_rifornimento_widget");
        View wv = wd.getView();
        System.out.println("XX widget name " + ((TextView) wv.findViewById(R.id.nome_veicolo)).getText());
        wv.findViewById(R.id.nome_veicolo).performClick();
        settle();
        MaterialDialog pick = latestMaterialDialog();
        System.out.println("XX pick items " + pick.getItems());
        pick.getRecyclerView().measure(0,0); pick.getRecyclerView().layout(0,0,500,500);
        int idx = pick.getItems().indexOf("Van");
        pick.getRecyclerView().findViewHolderForAdapterPosition(idx).itemView.performClick();
        settle();
        System.out.println("XX widget name2 " + ((TextView) wd.getView().findViewById(R.id.nome_veicolo)).getText());
        wv = wd.getView();
        field(wv, "Odometer").setText("500");
        field(wv, "Quantity").setText("20");
        field(wv, "Price").setText("2");
        wv.findViewById(R.id.bottone_accept).performClick();
        settle();
        for (DbRif r : new com.dorvano.myfuellog2.tabdb.SqlRif().getAllRif(vanId, true)) System.out.println("XX van rif odo=" + r.getOdo() + " q=" + r.getQuantita() + " p=" + r.getPrezzo());
        System.out.println("XX widget finishing " + w.isFinishing());
    }

    @Test
    public void explore3() throws Exception {
        MainActivity main = start();
        org.robolectric.Shadows.shadowOf(main.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo(); ri.activityInfo.packageName = "com.example.gallery"; ri.activityInfo.name = "Gallery";
        org.robolectric.Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(pick, ri);
        HomeFragment home = home(main);
        home.getView().findViewById(R.id.fab).performClick();
        settle();
        DialogRifornimento d = dialog(home);
        View v = d.getView();
        System.out.println("XX foto vis " + v.findViewById(R.id.bottone_foto).getVisibility());
        v.findViewById(R.id.bottone_foto).performClick();
        settle();
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(main);
        org.robolectric.shadows.ShadowActivity.IntentForResult ifr = sa.getNextStartedActivityForResult();
        System.out.println("XX started " + (ifr == null ? null : ifr.intent + " rc " + ifr.requestCode));
        java.io.File img = new java.io.File(main.getCacheDir(), "shot.jpg");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(img)) { bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fo); }
        System.out.println("XX img size " + img.length());
        sa.receiveResult(ifr.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(img)));
        settle();
        java.io.File photos = new java.io.File(main.getExternalFilesDir(null), "photos");
        System.out.println("XX photos " + java.util.Arrays.toString(photos.list()));
        field(v, "Odometer").setText("1000");
        field(v, "Quantity").setText("40");
        field(v, "Price").setText("2.5");
        v.findViewById(R.id.bottone_accept).performClick();
        settle();
        System.out.println("XX photos2 " + java.util.Arrays.toString(photos.list()) + " id " + refuels().get(0).getTabId());
        home = home(main);
        home.getView().findViewById(R.id.fab_f).performClick();
        settle();
        System.out.println("XX fabf scale " + home.getView().findViewById(R.id.fab_f).getScaleX() + " popup " + org.robolectric.shadows.ShadowPopupWindow.class);
    }

    static String dump(View v) {
        if (v instanceof TextView) return v.getClass().getSimpleName() + "[" + ((TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName() + "(");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(dump(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
        return sb.append(')').toString();
    }
}
