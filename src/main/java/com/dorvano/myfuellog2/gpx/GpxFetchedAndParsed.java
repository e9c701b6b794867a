/*
 * Callback that receives a Gpx object once it has been fetched and parsed.
 */
package com.dorvano.myfuellog2.gpx;

import com.dorvano.myfuellog2.gpx.domain.Gpx;

public interface GpxFetchedAndParsed {
    void onGpxFetchedAndParsed(Gpx gpx);
}
