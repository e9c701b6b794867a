package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files for the image pickers and the photo viewer.
 */
public class ImageUtils {

    /**
     * The file the camera writes a new photo to, in the app's external cache folder. The same
     * payload (the pickers use their request code) always gives the same file, so the picture is
     * found again when the result comes back.
     */
    public static File getTemporalFile(Context context, String payload) {
        return new File(context.getExternalCacheDir(), "tempImage_" + payload + ".jpg");
    }

    /**
     * Writes the bitmap as JPEG to &lt;cache&gt;/&lt;nome&gt;.jpg, replacing an older file of that
     * name, and returns its path; null when it cannot be written.
     */
    public static String savePicture(Context context, Bitmap bitmap, String nome) {
        File file = new File(context.getCacheDir(), nome + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
