/*
 * A WorkManager job that reads cheId, cheId1, numTentativo (default 0) and idMezzo from its input
 * data and passes them to TabAdapter.startLocation with 13 as the first argument. It reports
 * success once that call returns.
 */
package com.dorvano.myfuellog2.jobservices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.TabAdapter;

public class PositionWorker extends Worker {
    public PositionWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        System.out.println("PrezziWorker! partenza");
    }

    @Override
    public Result doWork() {

        Data dt1 = getInputData();
        // Data.getString returns null for a missing key, so absent ids reach startLocation as
        // null.
        String cheId = dt1.getString("cheId");
        String cheId1 = dt1.getString("cheId1");
        int numTentativo = dt1.getInt("numTentativo",0);
        String idMezzo = dt1.getString("idMezzo");
        TabAdapter.getInstance().startLocation(13,cheId,cheId1,numTentativo, idMezzo );

        return Result.success();
    }
}
