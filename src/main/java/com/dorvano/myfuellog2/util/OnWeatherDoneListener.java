/*
 * Callback that OpenWeatherMap passes to WebService: onWeatherDone after the download, onError
 * when it fails.
 */
package com.dorvano.myfuellog2.util;

/**
 * Interfaccia di weather
 *
 */

public interface OnWeatherDoneListener {
    void onError();
    void onWeatherDone(boolean downloaded);
}
