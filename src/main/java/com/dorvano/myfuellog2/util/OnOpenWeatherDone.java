/*
 * Callback for OpenWeatherMap that receives the parsed OpenWeather, or onError on failure.
 */
package com.dorvano.myfuellog2.util;

public interface OnOpenWeatherDone {
    void onOpenWeatherDone(OpenWeather openWeather);

    void onError();
}
