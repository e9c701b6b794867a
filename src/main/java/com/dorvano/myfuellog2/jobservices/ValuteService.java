/*
 * Runs one ValuteUpdater with this service as its context, leaving the work to its update call,
 * and always returns false.
 */
package com.dorvano.myfuellog2.jobservices;

import com.dorvano.myfuellog2.j.ValuteUpdater;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;

public class ValuteService extends s {

    @Override
    public final boolean a(r jobParameters) {
        ValuteUpdater pagaDoc = new ValuteUpdater();
        pagaDoc.context=this;
        pagaDoc.update();
        return false;
    }

    @Override
    public final boolean a() {
        return false;
    }
}
