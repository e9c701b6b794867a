package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * Finds how far a picked picture is turned and turns a bitmap upright.
 */
public class ImageRotator {

    /**
     * Degrees (0, 90, 180 or 270) the image must be turned clockwise to stand upright. A camera
     * shot is the local file the camera wrote, read from its EXIF orientation; a picture from
     * another app is a content URI, read from the media store's orientation column. 0 when the
     * value cannot be read.
     */
    public static int getRotation(Context context, Uri imageUri, boolean isCamera) {
        if (isCamera) {
            return getRotationFromCamera(imageUri);
        }
        return getRotationFromGallery(context, imageUri);
    }

    private static int getRotationFromCamera(Uri imageUri) {
        try {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int getRotationFromGallery(Context context, Uri imageUri) {
        String[] colonne = {MediaStore.Images.ImageColumns.ORIENTATION};
        try (Cursor cursor = context.getContentResolver().query(imageUri, colonne, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int indice = cursor.getColumnIndex(colonne[0]);
                if (indice >= 0) {
                    return cursor.getInt(indice);
                }
            }
        } catch (Exception e) {
            // A provider without that column (a file manager, a document) throws here
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the bitmap turned clockwise by the given degrees; with 0 the same bitmap.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
