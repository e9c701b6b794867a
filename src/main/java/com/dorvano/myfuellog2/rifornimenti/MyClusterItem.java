/*
 * A fixed map cluster item that pairs a position, title and snippet with the refueling record it
 * was built from, which getRif returns. All fields are set once in the constructor and only read
 * afterwards.
 */
package com.dorvano.myfuellog2.rifornimenti;

import com.dorvano.myfuellog2.tabdb.DbRif;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final DbRif dbRif;

    public MyClusterItem(double lat, double lng, String title, String snippet, DbRif dbRif) {
        // The coordinates are wrapped once, so getPosition returns the same LatLng on every call.
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        this.dbRif = dbRif;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public DbRif getRif() {
        return dbRif;
    }
}
