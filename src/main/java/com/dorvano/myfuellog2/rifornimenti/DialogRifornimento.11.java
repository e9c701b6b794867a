package com.dorvano.myfuellog2.rifornimenti;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.util.ImagePicker;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings({"deprecation"})
public class DialogRifornimento extends DialogFragment implements View.OnClickListener, OnMapReadyCallback, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener  {
  private DbRif currentRif;

  private AppCompatEditText edData, edQuantita, edImporto, edOdo, edOdo2, edPrezzo ;

  private int numDecPrezzo;
  private int numdecQuantita;

  private DateFormat df;
  // The activity comes from the DBAdapter singleton when the fragment is created, not from
  // attachment.
  private AppCompatActivity activity = DBAdapter.getInstance().getActivity();

  private String fotoDaRifare;

  private ArrayList<Image> images;

  private LocationManager mLocationManager;



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    System.out.println("HomeFragment " + requestCode + " res " + resultCode);
    switch (requestCode) {
      case 234: {
        // The pending name is cleared before the result code is checked, so a cancelled capture
        // does not pass it on to the next one.
        String nameF = fotoDaRifare;
        fotoDaRifare = null;
        if (resultCode == Activity.RESULT_OK) {
          // Without a record or its tab id, photos are stored under the base name "temp".
          String nomeFoto = currentRif != null && currentRif.getTabId() != null ? currentRif.getTabId() : "temp";
          int cont = 0;
          images = TabAdapter.fetchImages(nomeFoto, activity);
          // This finds the highest number after the first "_" in the existing names. For example,
          // "abc_3.jpg" gives 3, and a part that is not a number counts as 0.
          for (Image img : images) {
            if (img.getName().contains("_")) {
              String[] fields = img.getName().split("_");
              if (fields.length > 1) {
                String nu = fields[1].replaceAll("\\..*", "");
                int c = 0;
                try {
                  c = Integer.parseInt(nu);
                } catch (NumberFormatException nfe) {
                  nfe.printStackTrace();
                }
                if (c > cont) {
                  cont = c;
                }
              }
            }
          }
          // If any image exists, the new name takes the next number. With "abc.jpg" and
          // "abc_2.jpg" present it becomes "abc_3". With no images the bare base name is used.
          if (images.size() > 0) {
            cont++;
            nomeFoto = nomeFoto + "_" + cont;
          }

          // A pending name, when set, takes precedence over the computed one.
          nameF = nameF == null ? nomeFoto + ".jpg" : nameF;
          System.out.println("Questa sarebbe foto: " + nameF);
          int exi = MyImagePicker.registerImageFromResult(activity, requestCode, resultCode, data, nameF);
          // A result of 0 shows a retry toast, a result of 1 returns silently, and only 2 or more
          // refreshes the photo list.
          if (exi < 2) {
            if (exi == 0) {
              Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            }
            return;
          }
          cercaFoto(currentRif);
        }
      }
      break;
      case 778:
        System.out.println("Ritorno a casa ");
        if (data != null && data.hasExtra("editTextId")) {
          int editTextId = data.getExtras().getInt("editTextId");
          if (data.hasExtra("risultatoNum")) {
            // When the text result contains "*", no field is updated.
            if (data.hasExtra("risultato") && data.getStringExtra("risultato").contains("*")) {
              return;
            }
            // The amount is always rounded to 2 decimals, while quantity and price use their
            // configured decimals. The odometers round to whole numbers, so 12345.6 becomes 12346.
            if (editTextId == edImporto.getId()) {
              edImporto.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), 2));
            }
            if (editTextId == edQuantita.getId()) {
              edQuantita.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), numdecQuantita));
            }
            if (editTextId == edOdo.getId()) {
              edOdo.setText("" + Math.round(data.getDoubleExtra("risultatoNum", 0d)));
            }
            if (editTextId == edOdo2.getId()) {
              edOdo2.setText("" + Math.round(data.getDoubleExtra("risultatoNum", 0d)));
            }
            if (editTextId == edPrezzo.getId()) {
              edPrezzo.setText("" + TabAdapter.round(data.getDoubleExtra("risultatoNum", 0d), numDecPrezzo));
            }
          }
        }
        break;
      case 937:
        if (data != null) {
          Uri fileUri = data.getData();
          Bitmap bitmap = null ;
          try {
            // ImageDecoder is only available from API 28, so older devices use
            // MediaStore.getBitmap.
            if (Build.VERSION.SDK_INT < 28) {
              bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), fileUri);
            } else {
              ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), fileUri);
              bitmap = ImageDecoder.decodeBitmap(source);
            }
            String nomeFoto = ImagePicker.nominaFoto(activity, currentRif.getTabId(), null);
            ImagePicker.registraImmagine(activity, bitmap, nomeFoto);
          } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Failed!", Toast.LENGTH_SHORT).show();
          }
        }
        // The list is refreshed even when no data came back.
        cercaFoto(currentRif);
        break;
      case 938:
        if (resultCode == Activity.RESULT_OK) {
          cercaFoto(currentRif);
        }
        break;
      case 939:
        if (data == null) {
          break;
        }
        Uri uri = data.getData();
        String nomeFoto = currentRif != null && currentRif.getTabId() != null ? currentRif.getTabId() : "temp";
        String nomeTrovato = ImagePicker.nominaFoto(activity, currentRif.getTabId(), null);
        if(TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), uri)) {
          System.out.println("Esegui: PDF");
          System.out.println("Nome trovato " + nomeTrovato + " era " + nomeFoto);
          // The PDF is written to photos/<tab id or temp>.pdf and replaces any existing file with
          // that name.
          File myFile = new File(activity.getExternalFilesDir(null)+ File.separator + "photos" + File.separator + nomeFoto + ".pdf");
          try {
            // Both directories must exist before FileOutputStream opens, or the open fails.
            File dirPhotos = new File(activity.getExternalFilesDir(null).toString());
            if (!dirPhotos.exists()) {
              dirPhotos.mkdirs();
            }
            dirPhotos = new File(activity.getExternalFilesDir(null) + File.separator + "photos") ;
            if (!dirPhotos.exists()) {
              dirPhotos.mkdirs();
            }

            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(myFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }
            in.close();
            // Close the streams
            out.flush();
            out.close();

            // Transform pdf
            new Thread(new Runnable() {
              @Override
              public void run() {
                String dest = myFile.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg" ;
                System.out.println("Eccoci èèè " + myFile.getAbsolutePath() + " trasf " + dest);
                TabAdapter.getInstance().pdfToBitmap(activity, myFile, dest);

              }
            }).start();

          } catch (Exception e) {
            Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }
        } else {
          Toast.makeText(activity, activity.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
  }



  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    // Starting from the stored date keeps its time of day, so only year, month and day change.
    // monthOfYear is zero-based, as Calendar expects.
    Calendar cx = Calendar.getInstance(Locale.getDefault());
    cx.setTimeInMillis(currentRif.getDataRif());
    cx.set(year, monthOfYear, dayOfMonth);
    currentRif.setDataRif(cx.getTimeInMillis());
    edData.setText(df.format(currentRif.getDataRif()));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The receiver and location updates are released together with the view.
    if (receiver != null) {
      LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }
    if (mLocationManager != null) {
      mLocationManager.removeUpdates(mLocationListener);
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // When the dialog was shown under this tag, closing it also finishes the host activity.
    if (getTag().equals("fragment_rifornimento_widget")) {
      activity.finish();
    }
  }

  private void chiedePermessi() {

  }


  public interface DialogRifornimentoListener {
    void onFinishRifornimentoDialog(String inputText, int result);
  }

}
