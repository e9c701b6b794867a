/*
 * Device and storage helpers: drawer width from the screen configuration, a one-time move of the
 * app's old folder on shared storage into its app-specific external directory, and the recursive
 * copy and delete routines that move uses. It also creates the working folders under the
 * app-specific directory. In the copy routines, flagFunz switches from copying to moving, which
 * deletes each source as it is handled.
 */
package com.dorvano.myfuellog2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SystemUtils {

    /**
     * Phones in portrait (smallest width under 600dp) get the screen width less 56dp. For example,
     * 1080 px at density 2.75 gives 1080 - 154 = 926 px. Every other case gets a fixed 320dp,
     * which is 880 px at that density.
     */
    public static int getDrawerWidth(Resources resources) {
        if ((resources.getConfiguration().smallestScreenWidthDp < 600) &&
                (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
            return (int) (resources.getDisplayMetrics().widthPixels - 56 * resources.getDisplayMetrics().density);
        return (int) (320 * resources.getDisplayMetrics().density);
    }

    public static void setAlpha(View view, float f) {
        view.setAlpha(f);
    }

    /**
     * The ddfile preference is set after the move and stops later runs. Without the write
     * permission nothing is done and the flag stays unset, so a later call tries again. Failed
     * single copies are caught inside copyFileOrDirectory and do not prevent the flag from being
     * set.
     */
    public void spostaMemoria(Activity activity, boolean flagFunz) {
        SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean ddfile = variePreferenze.getBoolean("com.act.myfuellog2.ddfile", false);

        if (ddfile) return;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {

                File vecchiaRadice = new File(Environment.getExternalStorageDirectory() + File.separator + "myFuelLog2");

                if (vecchiaRadice.isDirectory()) {
                    String[] children = vecchiaRadice.list();
                    int numChildren = children.length;
                    // An empty old root is removed at once, leaving the loop nothing to do.
                    if (numChildren == 0) vecchiaRadice.delete();
                    for (int i = 0; i < numChildren; i++) {
                        // The temp subfolder is discarded rather than carried over.
                        if (children[i].equals("temp")) {
                            deleteDirOrFile(new File(vecchiaRadice, children[i]));
                            continue;
                        }
                        copyFileOrDirectory(new File(vecchiaRadice, children[i]).getPath(), activity.getExternalFilesDir(null).toString(), flagFunz);
                    }
                }
                variePreferenze.edit().putBoolean("com.act.myfuellog2.ddfile", true).apply();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete removes only empty
     * directories.
     */
    public static void deleteDirOrFile(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteDirOrFile(child);
            }
        }
        directory.delete();
    }

    /**
     * Mirrors srcDir as a child of dstDir. A directory's entries are copied into dstDir/name by
     * recursing with that path as the new destination, and each file goes through copyFile.
     * Exceptions are caught per call, so a failing entry does not stop its siblings. In move mode,
     * only a directory that is already empty when listed is deleted.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir, boolean flagFunz) {

        System.out.println("Copy " + srcDir + " to " + dstDir);
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {
                String files[] = src.list();
                int filesLength = files.length;
                if (flagFunz) {
                    if (files.length == 0)
                        src.delete();
                }
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1, flagFunz);

                }
            } else {
                copyFile(src, dst, flagFunz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(File sourceFile, File destFile, boolean flagFunz) throws IOException {
        System.out.println("Copy --> " + sourceFile + " to " + destFile);

        // Parent directories are created here because copyFileOrDirectory never creates
        // destination directories itself.
        if (!destFile.getParentFile().exists()) destFile.getParentFile().mkdirs();

        // A missing destination is created and filled. An existing one is overwritten when
        // copying, but when moving it is kept as is and the source is simply deleted.
        if (!destFile.exists()) {
            destFile.createNewFile();
        } else if (flagFunz) {
            sourceFile.delete();
            return;
        }

        FileChannel source = null;
        FileChannel destination = null;
        boolean copiato = false;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            copiato = true;
        } finally {
            if (source != null)
                source.close();
            if (destination != null)
                destination.close();
            // With flagFunz the source is deleted only when the transfer completed.
            if (flagFunz && copiato)
                sourceFile.delete();
        }
    }

    /**
     * mkdirs leaves existing folders as they are, so repeated calls change nothing. If external
     * storage is unavailable, getExternalFilesDir returns null, and the resulting exception is
     * caught with no folder created.
     */
    public static void creaFolderNecessari(Context ctx) {
        try {
            File radicex = ctx.getExternalFilesDir(null);

            File folder = new File(radicex.getAbsolutePath() + File.separator + "save");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "save_autom");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "photos");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "share");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "tracks");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "temp");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "EXCEL");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "PDF");
            folder.mkdirs();

            folder = new File(radicex.getAbsolutePath() + File.separator + "CSV");
            folder.mkdirs();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
