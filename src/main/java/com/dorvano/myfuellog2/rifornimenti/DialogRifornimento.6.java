package com.dorvano.myfuellog2.rifornimenti;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.CalculatorDialogFragment;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.view.IconicsButton;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * This dialog edits a single refuelling record, covering odometer, quantity, amount, price,
 * station, notes, date and time. It also offers calculators and attachment of a photo or PDF.
 */
public class DialogRifornimento extends DialogFragment implements View.OnClickListener,
        OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * The activity comes from the DBAdapter singleton when the fragment is constructed, not from
     * the fragment's host at attach time.
     */
    private AppCompatActivity activity = DBAdapter.getInstance().getActivity();
    private View view;
    private TextView segnalazione;
    private AppCompatEditText edData, edTime, edOdo, edQuantita, edPrezzo, edImporto, edNote, edOdo2;
    private AutoCompleteTextView edStazione;
    private TextInputLayout layoutEdImporto, layoutEdPrezzo, layoutEdOdo, layoutEdQuantita, layoutEdOdo2;
    private String tabId,  simboloCurrency;
    private  String strLitri;
    private SharedPreferences variePreferenze;
    IconicsButton tvCalculatorQuantita,tvCalculatorImporto,tvCalculatorPrezzo,tvCalculatorOdo,tvCalculatorOdo2;

    private DbRif currentRif;
    private DbMezzo dbMezzo;
    private int numDecPrezzo ,numDecImporto,numdecQuantita;
    private int ordineOdo, ordinePrezzo, ordineQuantita, ordineImporto;

    private boolean autoDecPrezzo =false;
    private boolean autoDec910 =false;
    private boolean autoDecImporto =false;
    private boolean autoDecQuantita =false;
    private int defDecPrezzo = 3;
    private int defdecQuantita = 3;
    private int defDecImporto = 2;

    private void showPictureDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_pick_image,false)
                .build();
        View view=dialog.getCustomView();
        // The custom view exists once the dialog is built, so its children can be looked up after
        // show().
        dialog.show();
        TextView camera=view.findViewById(R.id.camera);
        TextView gallery=view.findViewById(R.id.gallery);
        TextView pdfOpt=view.findViewById(R.id.pdf);
        TextView cancel=view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Each option launches its picker and then closes the chooser dialog.
        camera.setOnClickListener(v -> {
            takePhotoFromCamera();
            dialog.dismiss();
        });
        gallery.setOnClickListener(v -> {
            choosePhotoFromGallary();
            dialog.dismiss();
        });
        pdfOpt.setOnClickListener(v -> {
            choosePdfFromGallary();
            dialog.dismiss();
        });
    }

    public void choosePdfFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("application/pdf");
        Bundle pdfDati=new Bundle();
        // The "type" extra marks this request as a PDF pick in the returned data.
        pdfDati.putString("type","PDF");
        galleryIntent.putExtras(pdfDati);
        startActivityForResult(galleryIntent, 939);

    }
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 937);
    }
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pathCompleto;
        // The photo file name is derived from the record's tab id, so currentRif must be set
        // before the camera is launched.
        String filePhoto = ImagePicker.nominaFoto(activity, currentRif.getTabId(),null);
        pathCompleto = this.activity.getExternalFilesDir(null)+ File.separator+"photos"+File.separator+filePhoto;
        File file;
        file = new File(pathCompleto);
        // The camera app gets a content URI rather than a file path. The authority string must
        // match the provider declared in the manifest, or getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(
                activity,
                "com.dorvano.myfuellog2.fileprovider",
                file));

        // Request codes 937, 938 and 939 tell gallery, camera and PDF results apart when they come
        // back.
        startActivityForResult(intent, 938);
    }
    /**
     * This binds the edit fields, layouts and calculator buttons to the screen slots in the user's
     * order. It then sets input types and decimal behaviour from preferences.
     */
    private void abbinaCampi() {
        ArrayList<String> ordineLavori = new ArrayList<>();
        ordineLavori.add(ordineOdo + "\t" + DBAdapter.getInstance().getContext().getString(R.string.odo) + "\t" + "ODO");
        ordineLavori.add(ordineQuantita + "\t" + DBAdapter.getInstance().getContext().getString(R.string.quantity) + "\t" + "QTA");
        ordineLavori.add(ordineImporto + "\t" + DBAdapter.getInstance().getContext().getString(R.string.importo) + "\t" + "IMP");
        ordineLavori.add(ordinePrezzo + "\t" + DBAdapter.getInstance().getContext().getString(R.string.price) + "\t" + "PRE");
        // Entries are sorted as text, so the order value is compared character by character and a
        // tie falls back to the translated label. For example "10" sorts before "2", so the orders
        // behave as intended only while they are single digits.
        Collections.sort(ordineLavori);
        tvCalculatorOdo=view.findViewById(R.id.calculator_odo);
        tvCalculatorQuantita=view.findViewById(R.id.calculator_qta);
        tvCalculatorImporto=view.findViewById(R.id.calculator);
        tvCalculatorPrezzo=view.findViewById(R.id.calculator_price);
        tvCalculatorOdo2=view.findViewById(R.id.calculator_odo2);

        int cont = 0;
        // The sorted position picks the physical slot in the layout, and the tag picks which field
        // variable gets that slot. The user-set order therefore decides where each input appears
        // on screen.
        for (String element : ordineLavori) {
            AppCompatEditText temp;
            TextInputLayout layTemp;
            IconicsButton calcTemp;
            cont++;
            if (cont == 1) {
                temp = view.findViewById(R.id.edOdo);
                layTemp = view.findViewById(R.id.layout_edOdo);
                calcTemp=view.findViewById(R.id.calculator_odo);
                // Only when tabId is null does the first slot take focus; otherwise focus is left
                // where it is.
                if (tabId == null) {
                    temp.requestFocus();
                }
            } else if (cont == 2) {
                temp = view.findViewById(R.id.edQuantita);
                layTemp = view.findViewById(R.id.layout_edQuantita);
                calcTemp=view.findViewById(R.id.calculator_qta);
            } else if (cont == 3) {
                temp = view.findViewById(R.id.edImporto);
                layTemp = view.findViewById(R.id.layout_edImporto);
                calcTemp=view.findViewById(R.id.calculator);
            } else if (cont == 4) {
                temp = view.findViewById(R.id.edPrezzo);
                layTemp = view.findViewById(R.id.layout_edPrezzo);
                calcTemp=view.findViewById(R.id.calculator_price);
            } else {
                temp = view.findViewById(R.id.edOdo2);
                layTemp = view.findViewById(R.id.layout_edOdo2);
                calcTemp=view.findViewById(R.id.calculator_odo2);
            }
            String[] quale;
            quale = element.split("\\t");
            if (quale[2].equals("ODO")) {
                edOdo = temp;
                layoutEdOdo = layTemp;
                layoutEdOdo.setHint(activity.getString(R.string.odo));
                tvCalculatorOdo=calcTemp;
            } else if (quale[2].equals("QTA")) {
                edQuantita = temp;
                layoutEdQuantita = layTemp;
                tvCalculatorQuantita=calcTemp;
            } else if (quale[2].equals("IMP")) {
                edImporto = temp;
                layoutEdImporto = layTemp;
                tvCalculatorImporto=calcTemp;
            } else if (quale[2].equals("PRE")) {
                edPrezzo = temp;
                layoutEdPrezzo = layTemp;
                tvCalculatorPrezzo=calcTemp;
            } else {
                edOdo2 = temp;
                layoutEdOdo2 = layTemp;
                tvCalculatorOdo2=calcTemp;
            }
        }
        System.out.println("azzoto dopo "+edQuantita);

        // A distance unit of 2 means the odometer counts hours, so it takes decimals. Every other
        // unit uses the phone keypad with a sign flag.
        if (dbMezzo.getUnitaDistanza()==2) {
            layoutEdOdo.setHint(activity.getString(R.string.time_hours));
            edOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else {
            // This resets the hint, because the binding loop above may have set it for either
            // unit.
            layoutEdOdo.setHint(activity.getString(R.string.odo));
            edOdo.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        sistemaGliHint();
        int valorePref = 0;
        // getInt throws if the key holds another type. In that case valorePref keeps 0 instead of
        // the -1 used for an absent key, and the price field becomes integer-only below.
        try {
            valorePref = variePreferenze.getInt("autoDecimal_prezzo", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both -1 (absent) and 0 fall back to the fixed default of decimals with select-all on
        // focus. A value of 1 or more turns on automatic decimals with that many digits.
        if (valorePref < 1) {
            autoDecPrezzo=false;
            numDecPrezzo = defDecPrezzo;
            edPrezzo.setSelectAllOnFocus(true);

        } else {
            autoDecPrezzo=true;
            numDecPrezzo = valorePref;
            edPrezzo.setSelectAllOnFocus(false);
        }
        autoDec910=false;
        // The 9/10 option is honoured only when automatic price decimals are active.
        if (autoDecPrezzo && variePreferenze.getBoolean("autoDecimal_910", false)) {
            autoDec910=true;
        }
        int valoreQtaPref = 0;
        try {
            valoreQtaPref = variePreferenze.getInt("autoDecimal_quantita", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (valoreQtaPref < 1) {
            autoDecQuantita=false;
            numdecQuantita = defdecQuantita;
            edQuantita.setSelectAllOnFocus(true);

        } else {
            autoDecQuantita=true;
            numdecQuantita = valoreQtaPref;
            edQuantita.setSelectAllOnFocus(false);
        }
		
		int valoreImportoPref = 0;
        try {
            valoreImportoPref = variePreferenze.getInt("autoDecimal_importo", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (valoreImportoPref < 1) {
            autoDecImporto = false;
            numDecImporto = defDecImporto;
            edImporto.setSelectAllOnFocus(true);

        } else {
            autoDecImporto = true;
            numDecImporto = valoreImportoPref;
            edImporto.setSelectAllOnFocus(false);
        }

        // a stored or fallback value of 0 means integer-only input
        if (valoreQtaPref == 0) {
            edQuantita.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edQuantita.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (valoreImportoPref == 0) {
            edImporto.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edImporto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (valorePref == 0) {
            edPrezzo.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edPrezzo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // The second odometer field accepts only whole numbers, whatever the preferences say.
        edOdo2.setInputType(InputType.TYPE_CLASS_NUMBER);
	        tvCalculatorImporto.setVisibility(View.VISIBLE);
        tvCalculatorImporto.setOnClickListener(v -> {
            double importo=0d;
            try {
                // Empty or malformed text opens the calculator at 0 rather than failing.
                importo=Double.parseDouble(edImporto.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            // The fourth-from-last argument selects the field kind: 1 amount, 4 price, 2 quantity,
            // 3 odometer. Both odometer fields share 3, and every calculator uses request code
            // 778.
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edImporto.getId(),importo,1, 778);
            // The target fragment lets the calculator deliver its result back to this dialog.
            dialog.setTargetFragment(this, 778);
            try {
                // A null fragment manager means the fragment is not attached, so the calculator is
                // silently not shown.
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorPrezzo.setVisibility(View.VISIBLE);
        tvCalculatorPrezzo.setOnClickListener(view -> {
            double prezzo=0D;
            try {
                prezzo=Double.parseDouble(edPrezzo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edPrezzo.getId(),prezzo,4, 778);
            dialog.setTargetFragment(this, 778);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorQuantita.setVisibility(View.VISIBLE);
        tvCalculatorQuantita.setOnClickListener(v -> {
            double qta=0d;
            try {
                qta=Double.parseDouble(edQuantita.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edQuantita.getId(),qta,2, 778);
            dialog.setTargetFragment(this, 778);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorOdo.setVisibility(View.VISIBLE);
        tvCalculatorOdo.setOnClickListener(view -> {
            int odo=0;
            try {
                // The odometer is parsed as an integer, so decimal text such as "123.5" in hours
                // mode fails and opens the calculator at 0.
                odo=Integer.parseInt(edOdo.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edOdo.getId(),odo,3, 778);
            dialog.setTargetFragment(this, 778);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
	        tvCalculatorOdo2.setVisibility(View.VISIBLE);
        tvCalculatorOdo2.setOnClickListener(view -> {
            int odo2=0;
            try {
                odo2=Integer.parseInt(edOdo2.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            CalculatorDialogFragment dialog = CalculatorDialogFragment.newInstance(currentRif.getMezzoId(),this,edOdo2.getId(),odo2,3, 778);
            dialog.setTargetFragment(this, 778);
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    dialog.show(fm, "dialogCalc");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }
    /**
     * Passing true detaches all watchers, and false attaches the field-specific watchers and the
     * shared one.
     */
    private void changeListener(boolean removAll) {
        // This removes every watcher from every numeric field, whichever one was actually
        // attached. Removing a watcher that is not attached does nothing, so the sweep cannot miss
        // a pairing.
        if (removAll) {
            edPrezzo.removeTextChangedListener(textWatcherPrezzo);
            edQuantita.removeTextChangedListener(textWatcherPrezzo);
            edOdo.removeTextChangedListener(textWatcherPrezzo);
            edImporto.removeTextChangedListener(textWatcherPrezzo);
            edPrezzo.removeTextChangedListener(textWatcherQuantita);
            edQuantita.removeTextChangedListener(textWatcherQuantita);
            edOdo.removeTextChangedListener(textWatcherQuantita);
            edImporto.removeTextChangedListener(textWatcherQuantita);
            edPrezzo.removeTextChangedListener(textWatcherImporto);
            edQuantita.removeTextChangedListener(textWatcherImporto);
            edOdo.removeTextChangedListener(textWatcherImporto);
            edImporto.removeTextChangedListener(textWatcherImporto);
            edPrezzo.removeTextChangedListener(textWatcherOdo);
            edQuantita.removeTextChangedListener(textWatcherOdo);
            edOdo.removeTextChangedListener(textWatcherOdo);
            edImporto.removeTextChangedListener(textWatcherOdo);
            edPrezzo.removeTextChangedListener(textWatcher);
            edQuantita.removeTextChangedListener(textWatcher);
            edOdo.removeTextChangedListener(textWatcher);
            edImporto.removeTextChangedListener(textWatcher);
            edOdo2.removeTextChangedListener(textWatcher);
            edData.removeTextChangedListener(textWatcher);
            edTime.removeTextChangedListener(textWatcher);
            edStazione.removeTextChangedListener(textWatcher);
            edNote.removeTextChangedListener(textWatcher);
        } else {
            mettiTextChangeListener(edOdo,"ODO");
            mettiTextChangeListener(edOdo2,"OD2");
            mettiTextChangeListener(edQuantita,"QTA");
            mettiTextChangeListener(edImporto,"IMP");
            mettiTextChangeListener(edPrezzo,"PRE");
            edData.addTextChangedListener(textWatcher);
            edTime.addTextChangedListener(textWatcher);
            edStazione.addTextChangedListener(textWatcher);
            edNote.addTextChangedListener(textWatcher);

        }
    }
    /**
     * This rebuilds the hints with the currency symbol and volume unit, so it must run after
     * simboloCurrency and strLitri are set.
     */
    private void sistemaGliHint() {
        layoutEdImporto.setHint(String.format(Locale.getDefault(),"%s %s",activity.getString(R.string.importo), simboloCurrency));
        layoutEdPrezzo.setHint(String.format(Locale.getDefault(),"%s %s/%s",activity.getString(R.string.price), simboloCurrency, strLitri));
        layoutEdQuantita.setHint(String.format(Locale.getDefault(),"%s %s",activity.getString(R.string.quantity), strLitri));
        // The currency adjustment runs only once segnalazione has been bound.
        if (segnalazione!=null) {
            sistemaPerValute();
        }
    }
}
