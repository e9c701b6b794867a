/*
 * Fetches current weather for a latitude and longitude from the OpenWeatherMap API, using a JSON
 * file in the app cache as the exchange point. prendiDaOpenWeather either reuses that file or
 * starts a WebService task that writes it. In both paths readFromSd opens the file, and
 * decodificaJson parses it into an OpenWeather and reports through the stored OnOpenWeatherDone.
 * The file field and the callback are set by prendiDaOpenWeather and read by the other two
 * methods, so it must run first.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvano.myfuellog2.tabdb.DBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestisce il colloquio con Openweather
 *
 */

public class OpenWeatherMap {

    private long daQuandoFatto = 0;
    private String fileName = "openweather.json";
    private OpenWeather openWeather;
    private File file;
    /**
     * Kept as a field because decodificaJson and the download callbacks report through it. When it
     * is null, results and errors are not reported.
     */
    private OnOpenWeatherDone onOpenWeatherDone;

    public OpenWeatherMap() {

    }

    /**
     * Uses the cached openweather.json in the cache directory while it is under 30 minutes old.
     * Otherwise WebService downloads it into that file, and the file is decoded afterwards. The
     * directory comes from the DBAdapter context, not from the context passed in. The callback is
     * called from decodificaJson, or onError is called when the download fails.
     */
    public void prendiDaOpenWeather(final Context context, double lat, double lon, final OnOpenWeatherDone onOpenWeatherDone) {
        this.onOpenWeatherDone = onOpenWeatherDone;
        System.out.println("Task inizio");
        long l2 = 0;
        File dir = new File(DBAdapter.getInstance().getContext().getCacheDir().getAbsolutePath() + File.separator);
        file = new File(dir, fileName);
        // l2 stays 0 when the file is absent.
        if (file.exists()) l2 = file.lastModified();

        InputStream is = readFromSd();
        // il file in cache vale 30 minuti
        if (is == null || (l2 < (System.currentTimeMillis() - ((30 * 60) * 1000)))) {
            System.out.println("tempe download");
            // The stream opened for the check is not used on this path, so it is closed before the
            // download rewrites the file.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // units=imperial makes the service return temperatures in degrees Fahrenheit.
            String indirizzo = "https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&appid=YOUR_OPENWEATHERMAP_APP_ID&units=imperial";
            new WebService(context, indirizzo, fileName, new OnWeatherDoneListener() {
                @Override
                public void onWeatherDone(boolean downloaded) {
                    InputStream is = readFromSd();
                    decodificaJson(is);
                }

                @Override
                public void onError() {
                    System.out.println("Task errore");
                    if (onOpenWeatherDone != null) onOpenWeatherDone.onError();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            System.out.println("tempe NON download");
            decodificaJson(is);
        }
    }

    /**
     * Returns an open stream on the cache file, or null when the file does not exist or cannot be
     * opened. The caller must close it; decodificaJson does so through its reader.
     */
    private InputStream readFromSd() {
        InputStream is = null;
        FileInputStream fis;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                is = fis;
            }
        } catch (Exception ef) {
            ef.printStackTrace();
        }
        return is;
    }


    /**
     * Builds a new OpenWeather from the whole JSON text. A read error or a missing "sys",
     * "weather", "main" or "wind" key ends here and calls onError.
     */
    private void decodificaJson(InputStream is) {
        // A new object is built on each call, so values from an earlier parse never carry over.
        openWeather = new OpenWeather();
        String result = "";
        JSONObject jObj;
        BufferedReader reader = null;
        StringBuilder builder;
        try {

            // The text is decoded with the platform default charset. Each line gets a trailing
            // newline, which the JSON parser ignores.
            reader = new BufferedReader(new InputStreamReader(is));

            builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            if (onOpenWeatherDone != null) onOpenWeatherDone.onError();
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("Decodifica json " + result);
        String risultato2 = "[";
        try {
            JSONObject jsonObject = new JSONObject(result);
            jObj = getObject("sys", jsonObject);
            // Only the first entry of the weather array is used; an empty array throws and leads
            // to onError.
            JSONObject weather = jsonObject.getJSONArray("weather").getJSONObject(0);
            openWeather.currentCondition.setWeatherId(getInt("id", weather));
            // The condition is stored as a code string; for example, weather id 800 gives
            // "owm:800".
            openWeather.currentCondition.setCondition("owm:" + openWeather.currentCondition.getWeatherId());
            if (openWeather.currentCondition.getWeatherId() == 800) {
                risultato2 += 1;
            } else if (openWeather.currentCondition.getWeatherId() > 800 && openWeather.currentCondition.getWeatherId() < 803) {
                risultato2 += "1, 2";
            } else if (openWeather.currentCondition.getWeatherId() > 802 && openWeather.currentCondition.getWeatherId() < 805) {
                risultato2 += 2;
            } else if (openWeather.currentCondition.getWeatherId() > 499 && openWeather.currentCondition.getWeatherId() < 600) {
                risultato2 += 6;
            } else if (openWeather.currentCondition.getWeatherId() > 299 && openWeather.currentCondition.getWeatherId() < 400) {
                risultato2 += 6;
            } else if (openWeather.currentCondition.getWeatherId() > 199 && openWeather.currentCondition.getWeatherId() < 300) {
                risultato2 += 8;
            } else if (openWeather.currentCondition.getWeatherId() > 599 && openWeather.currentCondition.getWeatherId() < 700) {
                risultato2 += 7;
            } else if (openWeather.currentCondition.getWeatherId()== 721) {
                risultato2 += 4;
            } else if (openWeather.currentCondition.getWeatherId() > 699 && openWeather.currentCondition.getWeatherId() < 800) {
                risultato2 += 3;
            } else if (openWeather.currentCondition.getWeatherId() == 903) {
                risultato2 += 5;
            } else if (openWeather.currentCondition.getWeatherId() > 952 && openWeather.currentCondition.getWeatherId() < 1000) {
                risultato2 += 9;
            } else risultato2 += 0;
 

            jObj = getObject("main", jsonObject);
            // Humidity is read as an integer, and the three temperatures are narrowed to float
            // through getFloat.
            openWeather.currentCondition.setHumidity(getInt("humidity", jObj));
            openWeather.temperature.setMaxTemp(getFloat("temp_max", jObj));
            openWeather.temperature.setMinTemp(getFloat("temp_min", jObj));
            openWeather.temperature.setTemp(getFloat("temp", jObj));

            // None of the wind values are stored.
            jObj = getObject("wind", jsonObject);

            System.out.println("Temperatura = " + openWeather.temperature.getTemp());
            System.out.println("tempe Id = " + openWeather.currentCondition.getWeatherId());
            System.out.println("tempe Humidity = " + openWeather.currentCondition.getHumidity());
            System.out.println("tempe Tempo = " + openWeather.currentCondition.getCondition());
            if (onOpenWeatherDone!=null && openWeather!=null) onOpenWeatherDone.onOpenWeatherDone(openWeather);
            else if (onOpenWeatherDone != null) onOpenWeatherDone.onError();
        } catch (JSONException e) {
            e.printStackTrace();
            if (onOpenWeatherDone != null) onOpenWeatherDone.onError();
        }
    }







    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    /**
     * The value is read as a double and cast to float.
     */
    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getInt(tagName);
    }
}
