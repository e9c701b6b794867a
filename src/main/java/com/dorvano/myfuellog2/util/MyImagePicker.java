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
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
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

/**
 * All picker settings live in static fields, and every pickImage call overwrites them. Intent
 * building and result reading both use the values from the most recent call, so only one pick at a
 * time has a coherent request code and flags.
 */
public final class MyImagePicker {

    private static final String TAG = "MyImagePicker";

    private static final String TEMP_IMAGE_NAME = "tempImage";

    /**
     * Results are accepted only when onActivityResult receives the same code that the last
     * pickImage call stored.
     */
    private static final int DEFAULT_REQUEST_CODE = 234;

    /**
     * Lower bounds used by decodeBitmap when it picks a sample size. They can be changed with
     * setMinQuality and then apply to every later decode.
     */
    private static final int DEFAULT_MIN_WIDTH_QUALITY = 400;
    private static final int DEFAULT_MIN_HEIGHT_QUALITY = 400;

    private static String mChooserTitle;

    /**
     * Besides matching results, this code also names the camera temp file via String.valueOf.
     * Building the intent and reading the result must therefore see the same value.
     */
    private static int mPickImageRequestCode = DEFAULT_REQUEST_CODE;

    private static boolean mGalleryOnly;

    private static boolean mPhotoOnly;
    private static boolean mWithPdf;

    private static int minWidthQuality = DEFAULT_MIN_WIDTH_QUALITY;
    private static int minHeightQuality = DEFAULT_MIN_HEIGHT_QUALITY;

    private MyImagePicker() {
    }

    /**
     * Call this method to launch an intent (Camera and Gallery) to pick an image
     *
     * @param activity    to start activity for result and receive the image in the onActivityResult
     * @param requestCode to identify the result
     */
    public static void pickImage(final Activity activity, final int requestCode) {
        // Each convenience overload passes false for all three flags, which also clears flags left
        // by an earlier gallery-only or PDF call.
        pickImage(activity, activity.getString(R.string.choose), requestCode, false, false, false);
    }

    /**
     * Call this method to launch an intent (Camera and Gallery) to pick an image
     * Uses DEFAULT_REQUEST_CODE as requestCode and default chooser title.
     *
     * @param activity to start activity for result and receive the image in the onActivityResult
     */
    public static void pickImage(final Activity activity) {
        pickImage(activity, activity.getString(R.string.choose), DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Call this method to launch an intent (Camera and Gallery) to pick an image
     *
     * @param fragment    to start activity for result and receive the image in the onActivityResult
     * @param requestCode to identify the result
     */
    public static void pickImage(final Fragment fragment, final int requestCode) {
        pickImage(fragment, fragment.getString(R.string.choose), requestCode, false, false, false);
    }

    /**
     * Call this method to launch an intent (Camera and Gallery) to pick an image
     * Uses DEFAULT_REQUEST_CODE as requestCode and default chooser title.
     *
     * @param fragment to start activity for result and receive the image in the onActivityResult
     */
    public static void pickImage(final Fragment fragment) {
        pickImage(fragment, fragment.getString(R.string.choose), DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Call this method to launch an intent (Gallery) to pick an image
     *
     * @param activity    to start activity for result and receive the image in the onActivityResult
     * @param requestCode to identify the result
     */
    public static void pickImageGalleryOnly(final Activity activity, final int requestCode) {
        pickImage(activity, activity.getString(R.string.choose), requestCode, true, false, false);
    }

    /**
     * Call this method to launch an intent (Gallery) to pick an image
     *
     * @param fragment    to start activity for result and receive the image in the onActivityResult
     * @param requestCode to identify the result
     */
    public static void pickImageGalleryOnly(final Fragment fragment, final int requestCode) {
        pickImage(fragment, fragment.getString(R.string.choose), requestCode, true, false, false);
    }

    /**
     * Call this method to launch an intent (Camera, Gallery or any installed app) to pick an image
     * Uses DEFAULT_REQUEST_CODE as requestCode.
     *
     * @param activity     to start activity for result and receive the image in the onActivityResult
     * @param chooserTitle the title to show in the bottom sheet image picker
     */
    public static void pickImage(final Activity activity, final String chooserTitle) {
        pickImage(activity, chooserTitle, DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Call this method to launch an intent (Camera, Gallery or any installed app) to pick an image
     * Uses DEFAULT_REQUEST_CODE as requestCode.
     *
     * @param fragment     to start activity for result and receive the image in the onActivityResult
     * @param chooserTitle the title to show in the bottom sheet image picker
     */
    public static void pickImage(final Fragment fragment, final String chooserTitle) {
        pickImage(fragment, chooserTitle, DEFAULT_REQUEST_CODE, false, false, false);
    }

    /**
     * Call this method to launch an intent (Camera, Gallery, PDF or any installed app) to pick an image
     *
     * @param fragment     to start activity for result and receive the image in the onActivityResult
     * @param chooserTitle the title to show in the bottom sheet image picker
     * @param requestCode  to identify the result
     * @param galleryOnly  skip the camera intent
     * @param photoOnly    skip the gallery intent
     * @param withPdf      also offer apps that provide PDF files
     */
    public static void pickImage(final Fragment fragment, final String chooserTitle, final int requestCode, final boolean galleryOnly, final boolean photoOnly, final boolean withPdf) {
        // These fields are written before startChooser because getPickImageIntent reads them
        // instead of taking parameters.
        mGalleryOnly = galleryOnly;
        mPhotoOnly = photoOnly;
        mWithPdf = withPdf;

        mPickImageRequestCode = requestCode;
        mChooserTitle = chooserTitle;

        startChooser(fragment);
    }

    /**
     * Call this method to launch an intent (Camera, Gallery, PDF or any installed app) to pick an image
     *
     * @param activity     to start activity for result and receive the image in the onActivityResult
     * @param chooserTitle the title to show in the bottom sheet image picker
     * @param requestCode  to identify the result
     * @param galleryOnly  skip the camera intent
     * @param photoOnly    skip the gallery intent
     * @param withPdf      also offer apps that provide PDF files
     */
    public static void pickImage(final Activity activity, final String chooserTitle, final int requestCode, final boolean galleryOnly, final boolean photoOnly, final boolean withPdf) {
        mGalleryOnly = galleryOnly;
        mPhotoOnly = photoOnly;
        mWithPdf = withPdf;

        mPickImageRequestCode = requestCode;
        mChooserTitle = chooserTitle;

        startChooser(activity);
    }


    /**
     * Start chooser activity with provided values of requestCode and chooser title for picking an image
     *
     * @param fragment to user for starting the activity
     */
    private static void startChooser(final Fragment fragment) {
        // Any exception from building or starting the chooser is logged and a retry toast is
        // shown; no result arrives for this request.
        try {
            fragment.startActivityForResult(getPickImageIntent(fragment.getContext(), mChooserTitle), mPickImageRequestCode);
        }catch (Exception ex) {
            Log.e(TAG, "Unable to start the picker", ex);
            if (fragment.getContext() != null)
                Toast.makeText(fragment.getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start chooser activity with provided values of requestCode and chooser title for picking an image
     *
     * @param activity to user for starting the activity
     */
    private static void startChooser(final Activity activity) {
        try {
            activity.startActivityForResult(getPickImageIntent(activity, mChooserTitle), mPickImageRequestCode);
        }catch (Exception ex) {
            Log.e(TAG, "Unable to start the picker", ex);
            Toast.makeText(activity, "Please, retry", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get Intent to start camera, gallery or any installed app
     *
     * @param context     to check permissions
     * @param chooserTitle title to show in the bottom sheet image picker
     * @return the intent to start, or null if no app can handle it
     */
    public static Intent getPickImageIntent(final Context context, final String chooserTitle) {
        // Intents are collected in a fixed order: PDF, then camera, then gallery. The last one
        // collected becomes the chooser's main target and the rest are offered as initial intents.
        // Returns null when no app resolves any of the enabled intents.
        Intent chooserIntent;

        List<Intent> intentList = new ArrayList<>();

        if (mWithPdf) {
            final Intent pdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pdfIntent.setType("application/pdf");
            Bundle bundle = new Bundle();
            bundle.putString("type", "PDF");
            pdfIntent.putExtras(bundle);
            intentList = addIntentsToList(context, intentList, pdfIntent);
        }

        // The camera is offered only if CAMERA is already granted at runtime. No permission is
        // requested here.
        if (!mGalleryOnly && hasCameraAccess(context)) {
            final Intent extraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            extraIntent.putExtra("return-data", true);
            // The camera writes to a temp file keyed by the request code. getImageFromResult
            // rebuilds the same file from the same code to read the photo back.
            extraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode))));
            intentList = addIntentsToList(context, intentList, extraIntent);
        }

        if (!mPhotoOnly) {
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentList = addIntentsToList(context, intentList, galleryIntent);
        }

        if (intentList.size() > 0) {
            // Example: with list [pdfApp, camApp, galA, galB], galB becomes the chooser target and
            // the other three go into EXTRA_INITIAL_INTENTS. remove() shrinks the list first, so
            // the target is not listed twice.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        } else {
            chooserIntent = null;
        }

        return chooserIntent;
    }

    /**
     * Adds one copy of the intent per resolving activity, each pinned with setPackage so the
     * chooser shows apps separately. Two matching activities in one package give two identical
     * entries. The passed list is mutated and returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        Log.i(TAG, "Adding intents of type: " + intent.getAction());
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.i(TAG, "App package: " + packageName);
        }
        return list;
    }

    private static boolean hasCameraAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the android app manifest contains the given permission
     *
     * @param context    the context of the app
     * @param permission to check
     * @return true if found, false otherwise
     */
    private static boolean appManifestContainsPermission(final Context context, final String permission) {
        final PackageManager pm = context.getPackageManager();
        String[] requestedPermissions = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (requestedPermissions == null) {
            return false; //means no requested permissions
        }

        if (requestedPermissions.length > 0) {
            List<String> requestedPermissionsList = Arrays.asList(requestedPermissions);
            return requestedPermissionsList.contains(permission);
        }

        return false;
    }

    /**
     * Get a sampled and rotated bitmap from the result of PickImageIntent
     *
     * @param context     the context to make queries
     * @param resultCode  the result code of the current activity
     * @param imageReturnedIntent the intent with data from PickImageIntent
     * @return the bitmap compressed with sample size
     */
    public static Bitmap getImageFromResult(final Context context, final int requestCode, int resultCode, Intent imageReturnedIntent) {
        Log.i(TAG, "getImageFromResult() called with: resultCode = [" + resultCode + "]");
        Bitmap bm = null;
        if (resultCode == Activity.RESULT_OK && requestCode == mPickImageRequestCode) {
            final File imageFile = ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode));
            boolean isCamera = (imageReturnedIntent == null || imageReturnedIntent.getData() == null || imageReturnedIntent.getData().toString().contains(imageFile.toString()));

            boolean isPDF = false;

            if (!isCamera && imageReturnedIntent != null) {
                Bundle bundle = imageReturnedIntent.getExtras();
                if (bundle != null && bundle.getString("media-path", "").equals("")) {
                    isPDF = true;
                }
            }

            final Uri selectedImage;
            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                if (isPDF) {
                    selectedImage = imageReturnedIntent.getData();
                } else {
                    selectedImage = imageReturnedIntent.getData();
                }
            }
            Log.i(TAG, "selectedImage: " + selectedImage);
            bm = decodeBitmap(context, selectedImage);

            // Rotation is applied only to a successfully decoded bitmap. A failed decode returns
            // null.
            if (bm == null) return null;

            // isCamera tells ImageRotator whether the URI is the local temp file or a content URI
            // from another app.
            int rotation = ImageRotator.getRotation(context, selectedImage, isCamera);
            bm = ImageRotator.rotate(bm, rotation);
        }
        return bm;
    }

    /**
     * Always returns 2. registraImmagine reports write failures only through a toast, so the code
     * does not confirm the file exists.
     */
    public static int registerImageFromBmp(final Context context, Bitmap bmp, String nomeTmp) {
        registraImmagine(context, bmp, nomeTmp);
        return 2;

    }


    /**
     * Return codes: 0 means nothing saved (wrong code, cancelled, or decode/copy failed), 1 means
     * a PDF was copied, 2 means an image was saved as JPEG.
     */
    public static int registerImageFromResult(final Context context, final int requestCode, int resultCode, Intent imageReturnedIntent, String nomeTmp) {
        Log.i(TAG, "getImageFromResult() called with: resultCode = [" + resultCode + "]");
        if (resultCode == Activity.RESULT_OK && requestCode == mPickImageRequestCode) {
            final File imageFile = ImageUtils.getTemporalFile(context, String.valueOf(mPickImageRequestCode));
            boolean isCamera = (imageReturnedIntent == null || imageReturnedIntent.getData() == null || imageReturnedIntent.getData().toString().contains(imageFile.toString()));

            boolean isPDF = false;

            if (!isCamera && imageReturnedIntent != null) {
                Bundle bundle = imageReturnedIntent.getExtras();
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        Log.d(TAG, String.format("Bundle: %s %s (%s)", key,
                                String.valueOf(value), value == null ? "null" : value.getClass().getName()));
                    }

                    if (!bundle.getString("mimeType", "").startsWith("image") && bundle.getString("media-path", "").equals("")) {
                        isPDF = true;
                    }
                }

            }

            System.out.println("Bundle cosa è camera="+isCamera+" PDF="+isPDF);

            final Uri selectedImage;
            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                selectedImage = imageReturnedIntent.getData();
            }

            // Whether the pick is a PDF is decided by TabAdapter.isPdf on the URI, using
            // DBAdapter's activity rather than the given context.
            if (TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), selectedImage)) {
                System.out.println("aaaaa questo per me pdf ");
                return registraPdf(context, imageReturnedIntent, nomeTmp);
            }

            Log.i(TAG, "selectedImage: " + selectedImage);
            Bitmap bm = decodeBitmap(context, selectedImage);

            // A non-PDF that cannot be decoded writes nothing and returns 0.
            if (bm == null) return 0;

            int rotation = ImageRotator.getRotation(context, selectedImage, isCamera);
            bm = ImageRotator.rotate(bm, rotation);
            registraImmagine(context, bm, nomeTmp);

            return 2;
        }
        return 0;
    }

    /**
     * Writes the bitmap as JPEG at quality 70 to <external files dir>/photos/nomeTmp and
     * overwrites any existing file. nomeTmp is used exactly as given, with no extension added.
     * Directories are created before the stream is opened, because FileOutputStream does not
     * create parents.
     */
    private static void registraImmagine(final Context context, Bitmap immagine, String nomeTmp) {
        File fileimmagine = null;

        fileimmagine = new File(context.getExternalFilesDir(null) + File.separator + "photos" + File.separator + nomeTmp);


        FileOutputStream fos;
        try {
            final File imageDir = new File(context.getExternalFilesDir(null).toString());


            if (!imageDir.exists()) {

                imageDir.mkdirs();

            }

            final File imageDir2 = new File(context.getExternalFilesDir(null) + File.separator + "photos");


            if (!imageDir2.exists()) {

                imageDir2.mkdirs();

            }


            fos = new FileOutputStream(fileimmagine);
            try {
                immagine.compress(Bitmap.CompressFormat.JPEG, 70, fos);

                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Please, retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Copies the picked PDF into photos/ as nomeTmp with every ".jpg" removed plus ".pdf". For
     * example, "abc.jpg" gives "abc.pdf" and "a.jpg.jpg" gives "a.pdf". Returns 1 on copy, 0
     * otherwise.
     */
    private static int registraPdf(final Context context, Intent data, String nomeTmp) {
        Uri uri = data.getData();


        nomeTmp = nomeTmp.replaceAll("\\.jpg", "");


        // Checked again here so this method also refuses non-PDF URIs when called on its own.
        if (!TabAdapter.getInstance().isPdf(DBAdapter.getInstance().getActivity(), uri)) {
            Toast.makeText(context, context.getResources().getString(R.string.errore_dato, "PDF"), Toast.LENGTH_LONG).show();

            return 0;
        }

        System.out.println("Esegui: PDF");

        final File dest = new File(context.getExternalFilesDir(null) + File.separator + "photos" + File.separator + nomeTmp + ".pdf");


        try {
            final File imageDir = new File(context.getExternalFilesDir(null).toString());

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            final File imageDir2 = new File(context.getExternalFilesDir(null) + File.separator + "photos");

            if (!imageDir2.exists()) {
                imageDir2.mkdirs();
            }


            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(dest)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read() returns -1 at end of stream. A 2500-byte file
            // takes three reads: 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            }

                    // Render a preview image of the PDF in the background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Preview path example: ".../photos/abc.pdf" becomes
                            // ".../photos/abc..pdf.jpg". replace() changes every ".pdf" in the
                            // full path, including any in directory names.
                            String imagFile = dest.getAbsolutePath().replace(".pdf", "..pdf");
                            imagFile = imagFile + ".jpg";
                            System.out.println("Eccoci èèè " + dest.getAbsolutePath()+" trasf "+imagFile);
                            TabAdapter.getInstance().pdfToBitmap(context, dest, imagFile);


                        }
                    }).start();


            return 1;

        } catch (Exception e) {
            Toast.makeText(context, "Please, retry", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decodes in two passes: a bounds-only pass to choose inSampleSize, then the real sampled
     * decode. Returns null if the URI cannot be opened, an I/O error occurs, or the data is not a
     * decodable image.
     */
    private static Bitmap decodeBitmap(Context context, Uri theUri) {
        System.out.println("Decode bitmap");
        Bitmap outputBitmap = null;
        try {
            AssetFileDescriptor fileDescriptor = null;
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(theUri, "r");
            System.out.println("Decode bitmap x "+fileDescriptor);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            System.out.println("Decode bitmap x1 "+fileDescriptor);
            // Calculate inSampleSize
            // If we have to resize this image, first get the natural bounds.
            options.inJustDecodeBounds = true;

            // Falls back to the parcel descriptor when the asset descriptor exposes none directly.
            if (fileDescriptor.getFileDescriptor() != null) {
                System.out.println("Decode bitmap xa "+fileDescriptor.getFileDescriptor());
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            } else {
                System.out.println("Decode bitmap xb "+fileDescriptor.getParcelFileDescriptor().getFileDescriptor());
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getParcelFileDescriptor().getFileDescriptor(), null, options);
            }

            System.out.println("Decode bitmap x2 "+fileDescriptor);
            // Takes the largest sample in 8, 4, 2, 1 that keeps both sides at or above the
            // minimum. Example: 4000x3000 with minimum 400 gives 500x375 at 8, which is too short,
            // then 1000x750 at 4, so 4 is used. If no sample satisfies both sides, as with
            // 1000x300, the loop ends at 1.
            int sampleSize = 1;
            int[] sampleSizes = {8, 4, 2, 1};
            for (int currentSampleSize : sampleSizes) {
                sampleSize = currentSampleSize;
                int newWidth = options.outWidth / sampleSize;
                int newHeight = options.outHeight / sampleSize;
                if (newWidth >= minWidthQuality && newHeight >= minHeightQuality) {
                    break;
                }
            }

            System.out.println("Decode bitmap 1");

            // Now we do actual work.
            final BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
            System.out.println("Decode bitmap 2");
            scaleOptions.inSampleSize = sampleSize;
            System.out.println("Decode bitmap 3");

            outputBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, scaleOptions);
            if (outputBitmap != null) {

                Log.i(TAG, "Loaded image with sample size " + scaleOptions.inSampleSize + "\t\tBitmap width: " + outputBitmap.getWidth() + "\theight: " + outputBitmap.getHeight());
            } else {
                Log.i(TAG, "Attenzione bitmap a null");
            }
            fileDescriptor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputBitmap;
    }

    /**
     * Set the minimum size that the chosen image should have, the smaller size the faster the result will be received
     * keep in mind that the transformation in the quality will depend of the original image size
     *
     * @param width  minimum width
     * @param height minimum height
     */
    public static void setMinQuality(final int width, final int height) {
        minWidthQuality = width;
        minHeightQuality = height;
    }
}
