// Stand-in for Play services Awareness' Weather (not served by any registry): the weather readings the app takes from a snapshot.
package com.google.android.gms.awareness.state;

public interface Weather {
    int CELSIUS = 2;

    float getTemperature(int unit);

    float getDewPoint(int unit);

    int getHumidity();

    int[] getConditions();
}
