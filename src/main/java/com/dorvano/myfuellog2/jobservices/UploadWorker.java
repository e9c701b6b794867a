/*
 * Runs the requested uploads to Drive as background work, driven by three boolean flags in the
 * input Data that each default to false. The flags are independent and are handled in a fixed
 * order: all DbMezzo records go through DBAdapter.salvaInDrive under "share", then photos and
 * tracks go through one DriveServiceHelper.
 */
package com.dorvano.myfuellog2.jobservices;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.DriveServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadWorker extends Worker {

    /**
     * Input keys that the enqueuing code must use for the flags. A missing key means that upload
     * is skipped.
     */
    public static final String KEY_SALVA_DATI = "salva_dati";
    public static final String KEY_SALVA_FOTO = "salva_foto";
    public static final String KEY_SALVA_TRACKS = "salva_tracks";
    public static final String KEY_RESULT = "result";


    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean salvaDati = getInputData().getBoolean(KEY_SALVA_DATI, false);
        boolean salvaFoto = getInputData().getBoolean(KEY_SALVA_FOTO, false);
        boolean salvaTracks = getInputData().getBoolean(KEY_SALVA_TRACKS, false);

        DriveServiceHelper helper = new DriveServiceHelper();

        if (salvaDati) {
            ArrayList<DbMezzo> dbList = new ArrayList<>();
            List<DbMezzo> mezziList = new SqlMezzo().getAllMezzi(false, true);
            dbList.addAll(mezziList);
            DBAdapter.getInstance().salvaInDrive("share", dbList, false);
        }
        if (salvaFoto) {
            helper.salvaFotoSuDrive();
        }
        if (salvaTracks) {
            helper.salvaTracksSuDrive();
        }

        // Success is reported once the selected calls return, with no output data.
        return Result.success();
    }

    /**
     * WorkManager calls this when it stops the work. Besides the base handling, it only logs.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        System.out.println("UploadWorker stopped");
    }
}
