/*
 * Launches a chooser to take or pick a photo, and optionally a PDF, then turns the returned result
 * into a bitmap or a saved file. A pickImage overload stores the mode flags, chooser title and
 * request code in static fields, and startChooser starts the intent built by getPickImageIntent.
 * When the result arrives, getImageFromResult or registerImageFromResult accept it only if its
 * request code matches the stored one. They find the image either in the temporary camera file
 * named after that code or at the returned URI, decode it downsampled and rotate it.
 * registerImageFromResult then saves a JPEG or hands PDFs to registraPdf, and nominaFoto picks the
 * numbered file name.
 */
package com.dorvano.myfuellog2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class ImagePicker {

    private static final String TAG = ImagePicker.class.getSimpleName();
    private static final String TEMP_IMAGE_NAME = "tempImage";
    /**
     * Smallest width and height a decoded image may keep; decodeBitmap picks the largest
     * downsampling factor that stays at or above both.
     */
    private static final int DEFAULT_MIN_WIDTH_QUALITY = 400;        // min pixels
    private static final int DEFAULT_MIN_HEIGHT_QUALITY = 400;
    /**
     * Static, so a change through setMinQuality applies to every later decode in the process.
     */
    private static int minWidthQuality = DEFAULT_MIN_WIDTH_QUALITY;
    private static int minHeightQuality = DEFAULT_MIN_HEIGHT_QUALITY;
    private static final int DEFAULT_REQUEST_CODE = 234;
    /**
     * Also names the temporary camera file, so the result handlers can only find a captured photo
     * under the code stored here.
     */
    private static int mPickImageRequestCode = DEFAULT_REQUEST_CODE; // To choose who manage the request.
    private static boolean mGalleryOnly; //To enable gallery only mode, no camera app will be requested
    private static boolean mPhotoOnly;    //To enable photo only mode
    private static boolean mWithPdf;      // Add PDF
    private static String mChooserTitle;  //To set a custom photo chooser title

    private ImagePicker() {
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param activity    Current activity
     * @param requestCode Request code to manage this request
     */
    public static void pickImage(Activity activity, int requestCode) {
        pickImage(activity, activity.getString(R.string.choose), requestCode, false, false, false);
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param activity Current activity
     */
    public static void pickImage(Activity activity) {
        pickImage(activity, activity.getString(R.string.choose), DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param fragment    Current fragment
     * @param requestCode Request code to manage this request
     */
    public static void pickImage(Fragment fragment, int requestCode) {
        pickImage(fragment, fragment.getString(R.string.choose), requestCode, false, false, false);
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param fragment Current fragment
     */
    public static void pickImage(Fragment fragment) {
        pickImage(fragment, fragment.getString(R.string.choose), DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Force the gallery only mode, no camera app will be requested.
     */
    public static void pickImageGalleryOnly(Activity activity, int requestCode) {
        pickImage(activity, activity.getString(R.string.choose), requestCode, true, false, false);
    }

    /**
     * Force the gallery only mode, no camera app will be requested.
     */
    public static void pickImageGalleryOnly(Fragment fragment, int requestCode) {
        pickImage(fragment, fragment.getString(R.string.choose), requestCode, true, false, false);
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param activity     Current activity
     * @param chooserTitle Custom title for photo source chooser
     */
    public static void pickImage(Activity activity, String chooserTitle) {
        pickImage(activity, chooserTitle, DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Pick image in "mode-allapps".
     *
     * @param fragment     Current fragment
     * @param chooserTitle Custom title for photo source chooser
     */
    public static void pickImage(Fragment fragment, String chooserTitle) {
        pickImage(fragment, chooserTitle, DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Pick image, camera app requested if gallery only mode is not enabled.
     *
     * @param fragment       Current fragment
     * @param chooserTitle   Custom title for photo source chooser
     * @param requestCode    Request code to manage this request
     * @param galleryOnly    If the method is called with this param as true, only gallery app will
     *                       be launched, otherwise user will be asked about which app to use to get image.
     * @param photoOnly      If true, the gallery picker is not offered.
     * @param assignedForPdf Also offer a PDF picker
     */
    public static void pickImage(Fragment fragment, String chooserTitle, int requestCode, boolean galleryOnly, boolean photoOnly, boolean assignedForPdf) {
        // Modes are kept in static fields, so each call overwrites the previous one; if a second
        // pick with code 5 starts before a result for code 7 arrives, the code-7 result no longer
        // matches and is ignored.
        mGalleryOnly = galleryOnly;
        mPhotoOnly = photoOnly;
        mWithPdf = assignedForPdf;
        mPickImageRequestCode = requestCode;
        mChooserTitle = chooserTitle;
        startChooser(fragment);
    }

    /**
     * Pick image, camera app requested if gallery only mode is not enabled.
     *
     * @param activity       Current activity
     * @param chooserTitle   Custom title for photo source chooser
     * @param galleryOnly    If the method is called with this param as true, only gallery app will
     *                       be launched, otherwise user will be asked about which app to use to get image.
     * @param requestCode    Request code to manage this request
     * @param photoOnly      If true, the gallery picker is not offered.
     * @param assignedForPdf Also offer a PDF picker
     */
    public static void pickImage(Activity activity, String chooserTitle, int requestCode, boolean galleryOnly, boolean photoOnly, boolean assignedForPdf) {
        // Same as the Fragment variant, but the result comes back to the activity.
        mGalleryOnly = galleryOnly;
        mPhotoOnly = photoOnly;
        mWithPdf = assignedForPdf;
        mPickImageRequestCode = requestCode;
        mChooserTitle = chooserTitle;
        startChooser(activity);
    }

    /**
     * The intent is built from the static fields, so they must be set before this runs.
     */
    private static void startChooser(Fragment fragment) {
        // Any failure to launch, including no intent being built, is logged and a retry toast is
        // shown; the caller then gets no result at all.
        try {
            fragment.startActivityForResult(ImagePicker.getPickImageIntent(fragment.getContext(), mChooserTitle), mPickImageRequestCode);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start the picker", e);
            if (fragment.getContext() != null)
                Toast.makeText(fragment.getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
        }
    }

    private static void startChooser(Activity activity) {
        try {
            activity.startActivityForResult(ImagePicker.getPickImageIntent(activity, mChooserTitle), mPickImageRequestCode);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start the picker", e);
            Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Get The Pick intent depending on Configuration.
     */
    public static Intent getPickImageIntent(Context context, String chooserTitle) {
        // Stays null when no installed app resolves any of the selected intents.
        Intent chooserIntent = null;
        List<Intent> intentList = new ArrayList<>();
        // PDF pickers come first, so they are listed among the extra chooser options, never as its
        // main target when any later intent exists.
        if (mWithPdf) {
            Intent iPdf = new Intent(Intent.ACTION_GET_CONTENT);
            iPdf.setType("application/pdf");      //Filtro per PDF
            Bundle bundle = new Bundle();
            // The extra travels inside each package-pinned copy made by addIntentsToList.
            bundle.putString("type", "PDF");
            iPdf.putExtras(bundle);
            intentList = addIntentsToList(context, intentList, iPdf);
        }

        /*
            Add the camera's choice unless gallery only mode is set
         */
        if (!mGalleryOnly) {
            // An app that declares CAMERA without holding the grant cannot launch
            // ACTION_IMAGE_CAPTURE, so camera apps are offered when the permission is either not
            // declared or granted.
            if (!appManifestContainsPermission(context, Manifest.permission.CAMERA) || hasCameraAccess(context)) {
                Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhoto.putExtra("return-data", true);
                // The camera app gets a content URI for the file, as a file URI may not leave the
                // app. The result handlers rebuild this path from the same request code to find
                // the captured photo.
                takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode))));
                intentList = addIntentsToList(context, intentList, takePhoto);
            }
        }
        /*
            Gallery picker, unless photo only mode is set.
         */
        if (!mPhotoOnly) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentList = addIntentsToList(context, intentList, pickPhoto);
        }

        // The last resolved intent becomes the chooser's target and the rest are shown as extra
        // options: with pdfA, camX and galY resolved, galY is the target and pdfA and camX are
        // initial intents.
        if (intentList.size() > 0) {
            chooserIntent =
                    Intent.createChooser(intentList.remove(intentList.size() - 1), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        }

        return chooserIntent;
    }

    /**
     * Adds one copy of the intent per resolving activity, each pinned to that activity's package,
     * so the chooser lists apps one by one; the given list is changed in place and also returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        Log.i(TAG, "Adding intents of type: " + intent.getAction());
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent intentForPackage = new Intent(intent);
            intentForPackage.setPackage(packageName);
            list.add(intentForPackage);
            Log.i(TAG, "App package: " + packageName);
        }

        return list;
    }

    private static boolean hasCameraAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when the package is not found or the permission list is null or empty, so a
     * missing manifest entry counts as not declared.
     */
    private static boolean appManifestContainsPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS
            );
            String[] requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;

            if (requestedPermissions == null) {
                return false;
            }


            if (requestedPermissions.length > 0) {
                List<String> requestedPermissionsList = Arrays.asList(requestedPermissions);
                return requestedPermissionsList.contains(permission);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent imageReturnedIntent) {
        Log.i(TAG, "getImageFromResult() called with: resultCode = [" + resultCode + "]");
        Bitmap bm = null;
        // Anything other than an OK result for the stored request code returns null.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == mPickImageRequestCode) {
            File imageFile = ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode));
            // Camera apps that write to EXTRA_OUTPUT may return no intent or no data, so either
            // case, or data pointing at the temporary file, is treated as a capture.
            boolean isCamera = (imageReturnedIntent == null ||
                    imageReturnedIntent.getData() == null ||
                    imageReturnedIntent.getData().toString().contains(imageFile.toString()));
            boolean isPdf = (!isCamera && imageReturnedIntent != null && imageReturnedIntent.getExtras() != null && imageReturnedIntent.getExtras().getString("media-path", "").equals(""));
            Uri selectedImage = null;
            if (isCamera) {     /** CAMERA **/
                // A capture is read back from the temporary file the camera was given.
                selectedImage = Uri.fromFile(imageFile);
            } else {            /** ALBUM **/
                if (isPdf) {
                    selectedImage = imageReturnedIntent.getData();
                } else {
                    selectedImage = imageReturnedIntent.getData();
                }
            }
            Log.i(TAG, "selectedImage: " + selectedImage);
            // A URI that cannot be opened or decoded yields null, which is returned as is.
            Bitmap tempBitmap = decodeBitmap(context, selectedImage);
            if (tempBitmap == null) {
                return null;
            }
            // The decoded bitmap is turned upright using the rotation ImageRotator reads for this
            // source.
            bm = ImageRotator.rotate(
                    tempBitmap,
                    ImageRotator.getRotation(context, selectedImage, isCamera));
        }
        return bm;
    }

    /**
     * Returns 0 when nothing was stored, 1 when the selection went to registraPdf and it
     * succeeded, and 2 once an image was decoded and passed on to be saved.
     */
    public static int registerImageFromResult(Context context, int requestCode, int resultCode, Intent imageReturnedIntent, String nominaFoto) {
        Log.i(TAG, "getImageFromResult() called with: resultCode = [" + resultCode + "]");
        int ritorna = 0; // 0 se tutto fallito
        if (resultCode == Activity.RESULT_OK && requestCode == mPickImageRequestCode) {
            File imageFile = ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode));
            boolean isCamera = (imageReturnedIntent == null ||
                    imageReturnedIntent.getData() == null ||
                    imageReturnedIntent.getData().toString().contains(imageFile.toString()));
            boolean isPdf = false;
            if (!isCamera && imageReturnedIntent != null) {                                    // Non è una foto fatta col cell: sono in galleria
                Bundle bundle = imageReturnedIntent.getExtras();
                if (bundle != null) {
                    // The returned extras are only logged here, to show what the picker app sent.
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        Object value = bundle.get(key);
                        Log.d(TAG, String.format("Bundle: %s %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName()));
                    }
                    isPdf = (!bundle.getString("mimeType", "").startsWith("image") && bundle.getString("media-path", "").equals(""));
                }
            }
            System.out.println("Bundle cosa \u00e8 camera=" + isCamera + " PDF=" + isPdf);
            // Same source choice as in getImageFromResult: the temporary file for a capture,
            // otherwise the returned URI.
            Uri selectedFile = isCamera ? Uri.fromFile(imageFile) : imageReturnedIntent.getData();
            // The PDF check is done on the URI by TabAdapter; a PDF leaves this method through
            // registraPdf, whose 1 or 0 is returned.
            if (TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), selectedFile)) {
                System.out.println("aaaaa questo per me pdf ");
                return registraPdf(context, imageReturnedIntent, nominaFoto);
            }
            Log.i(TAG, "selectedImage: " + selectedFile);
            Bitmap tempBitmap = decodeBitmap(context, selectedFile);
            if (tempBitmap == null) {
                return 0;
            } else {
                // Set once decoding succeeds; registraImmagine reports a failed write only by a
                // toast, so 2 is still returned then.
                ritorna = 2;
            }
            Bitmap outBitmap = ImageRotator.rotate(
                    tempBitmap,
                    ImageRotator.getRotation(context, selectedFile, isCamera));
            // The caller's name is used as the file name under photos, extension included.
            registraImmagine(context, outBitmap, nominaFoto);
            return ritorna;
        } else {
            return 0;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 to the photos folder under the app's external
     * files directory, creating the folders first; an existing file with that name is overwritten.
     */
    public static void registraImmagine(Context context, Bitmap outBitmap, String nomeFoto) {
        File outFile = new File(context.getExternalFilesDir(null) + File.separator + "photos" + File.separator + nomeFoto);

        try {
            // Both the base directory and photos are created before the stream opens, since
            // FileOutputStream does not create missing parents.
            File file = new File(context.getExternalFilesDir(null).toString());
            if (!file.exists()) file.mkdirs();

            File dirImg = new File(context.getExternalFilesDir(null) + File.separator + "photos");
            if (!dirImg.exists()) dirImg.mkdirs();

            FileOutputStream outStream = new FileOutputStream(outFile);
            try {
                outBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Please, retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Copies the picked PDF into the photos folder and starts a background thread that renders an
     * image from it; returns 1 once the copy is done and 0 if the URI is not a PDF or the copy
     * fails.
     */
    public static int registraPdf(final Context context, Intent imageReturnedIntent, String nomeFoto) {           // Esci 0 se niente, 1 se PDF
        File outFile;
        final Uri selectedFile = imageReturnedIntent.getData();
        // Every literal .jpg is removed so the PDF name can be built here: fuel_3.jpg becomes
        // fuel_3, then fuel_3.pdf.
        nomeFoto = nomeFoto.replaceAll("\\.jpg", "");                                                      // Elimino estensione per farmela più tardi come mi pare
        if (TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), selectedFile)) {
            System.out.println("Esegui: PDF");
            outFile = new File(context.getExternalFilesDir(null) + File.separator + "photos" + File.separator + nomeFoto + ".pdf");
            try {
                File file = new File(context.getExternalFilesDir(null).toString());
                if (!file.exists()) file.mkdirs();

                File dirPdf = new File(context.getExternalFilesDir(null) + File.separator + "photos");
                if (!dirPdf.exists()) dirPdf.mkdirs();

                InputStream inStream = context.getContentResolver().openInputStream(selectedFile);
                OutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(outFile);
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                    outStream.flush();
                } finally {
                    // The nested finally closes the output stream even when closing the input
                    // throws.
                    try {
                        if (inStream != null) inStream.close();
                    } finally {
                        if (outStream != null) outStream.close();
                    }
                }
                // Rendering runs on its own thread, so 1 is returned before the image file exists.
                new Thread(new Runnable() {
                    public void run() {
                        // Every .pdf in the path becomes ..pdf and .jpg is appended:
                        // photos/fuel_3.pdf gives photos/fuel_3..pdf.jpg.
                        String nomeImg = outFile.getAbsolutePath().replace(".pdf", "..pdf") + ".jpg";           // Nome dell'immagine ricavata dal PDF
                        System.out.println("Eccoci \u00e8\u00e8\u00e8 " + outFile.getAbsolutePath() + " trasf " + nomeImg);
                        TabAdapter.getInstance().pdfToBitmap(context, outFile, nomeImg);
                    }
                }).start();
                return 1;
            } catch (Exception e) {
                Toast.makeText(context, "Please, retry", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return 0;
            }
        } else {
            // A non-PDF selection shows the data error message and stores nothing.
            Toast.makeText(context, context.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();
            return 0;
        }
    }

    /**
     * Decodes in two passes: first only the bounds, to choose a downsampling factor, then the
     * pixels at that factor; returns null if the URI cannot be opened or read.
     */
    private static Bitmap decodeBitmap(Context context, Uri theUri) {
        Bitmap outBitmap = null;
        System.out.println("Decode bitmap");
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor =
                    context.getContentResolver().openAssetFileDescriptor(theUri, "r");
            System.out.println("Decode bitmap x " + fileDescriptor);
            BitmapFactory.Options options = new BitmapFactory.Options();
            System.out.println("Decode bitmap x1 " + fileDescriptor);
            // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            // When the asset descriptor gives no plain file descriptor, the bounds are read from
            // its parcel descriptor instead.
            if (fileDescriptor.getFileDescriptor() != null) {
                System.out.println("Decode bitmap xa " + fileDescriptor.getFileDescriptor());
                BitmapFactory.decodeFileDescriptor(
                        fileDescriptor.getFileDescriptor(), null, options);
            } else {
                System.out.println("Decode bitmap xb " + fileDescriptor.getParcelFileDescriptor().getFileDescriptor());
                BitmapFactory.decodeFileDescriptor(
                        fileDescriptor.getParcelFileDescriptor().getFileDescriptor(), null, options);
            }
            System.out.println("Decode bitmap x2 " + fileDescriptor);
            // Tries factors 8, 4, 2, 1 and keeps the first whose integer-divided width and height
            // both reach the minimums: 4000x3000 with 400 gives 500x375 at 8, which fails, and
            // 1000x750 at 4, which passes, so 4 is used. If no factor passes, the loop ends on 1.
            int scale = 1;
            int[] scaleSize = new int[]{8, 4, 2, 1};
            for (int i : scaleSize) {
                scale = i;
                if (options.outWidth / scale >= minWidthQuality &&
                        options.outHeight / scale >= minHeightQuality)
                    break;
            }

            System.out.println("Decode bitmap 1");
            BitmapFactory.Options outOptions = new BitmapFactory.Options();
            System.out.println("Decode bitmap 2");
            // inSampleSize divides each dimension, so a factor of 4 keeps about a sixteenth of the
            // pixels.
            outOptions.inSampleSize = scale;
            System.out.println("Decode bitmap 3");
            outBitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, outOptions);
            if (outBitmap != null)
                Log.i(TAG, "Loaded image with sample size " + outOptions.inSampleSize +
                        "\t\tBitmap width: " + outBitmap.getWidth() + "\theight: " + outBitmap.getHeight());
            else
                Log.i(TAG, "Attenzione bitmap a null");
            fileDescriptor.close();
            return outBitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an exception before the return above, when outBitmap is still null.
        return outBitmap;
    }

    /**
     * Changes the minimum size for every later decode, whichever pick it belongs to.
     */
    public static void setMinQuality(int minWidthQuality, int minHeightQuality) {
        ImagePicker.minWidthQuality = minWidthQuality;
        ImagePicker.minHeightQuality = minHeightQuality;
    }

    /**
     * Returns nomeFotoImposto unchanged when it is non-empty; otherwise builds the base name plus
     * the next free number and .jpg. A null or empty base becomes temp.
     */
    public static final String nominaFoto(Activity activity, String nomeFotoLanciato, String nomeFotoImposto) {
        if (nomeFotoLanciato == null || (nomeFotoLanciato != null && nomeFotoLanciato.equals(""))) {
            nomeFotoLanciato = "temp";
        }
        ArrayList<Image> lista = TabAdapter.fetchImages(nomeFotoLanciato, activity);
        int num = 0;
        for (int j = 0; j < lista.size(); j++) {
            // Only the text between the first underscore and the next dot counts as the number; a
            // part that is not numeric is treated as 0.
            if (lista.get(j).getName().contains("_")) {
                String[] nomi = lista.get(j).getName().split("_");
                if (nomi.length > 1) {
                    String splittaSuffisso = nomi[1];
                    String numeroSuffisso = splittaSuffisso.replaceAll("\\..*", "");
                    int ultimo = 0;
                    try {
                        ultimo = Integer.parseInt(numeroSuffisso);
                    } catch (NumberFormatException el) {
                        el.printStackTrace();
                    }
                    if (ultimo > num) {
                        num = ultimo;
                    }
                }
            }
        }
        // The number is added only when images already exist: car_1.jpg and car_3.jpg give
        // car_4.jpg, no images give car.jpg.
        if (lista.size() > 0)
            nomeFotoLanciato += "_" + (num + 1);
        if (nomeFotoImposto == null || (nomeFotoImposto != null && nomeFotoImposto.equals("")))
            nomeFotoImposto = nomeFotoLanciato + ".jpg";
        System.out.println("Questa sarebbe foto: " + nomeFotoImposto);
        return nomeFotoImposto;
    }

}
