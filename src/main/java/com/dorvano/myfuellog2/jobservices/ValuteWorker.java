/*
 * Runs AggiornaValute.prendiValoriValute as background work with the worker's context, then
 * reports success with the output pair "OK"="ok".
 */
package com.dorvano.myfuellog2.jobservices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvano.myfuellog2.valute.AggiornaValute;

public class ValuteWorker extends Worker {

    /**
     * The context from the constructor, handed to AggiornaValute on each run.
     */
    private Context context;

    public ValuteWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean rc = false;
        AggiornaValute helper = new AggiornaValute();
        helper.setContext(context);
        helper.prendiValoriValute();

        rc = true;

        Data out = new Data.Builder()
                .putString("OK", "ok")
                .build();

        if (rc) {
            return Result.success(out);
        } else {
            return Result.failure();
        }
    }

    /**
     * WorkManager calls this when it stops the work, and it only logs.
     */
    @Override
    public void onStopped() {
        System.out.println("Valuteworker stopped");
    }
}
