// Stand-in for Play services Awareness' WeatherResponse (not served by any registry): result of a weather snapshot (never produced here).
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.awareness.state.Weather;

public interface WeatherResponse {
    Weather getWeather();
}
