package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an address into a file of the cache folder (an older file of that name is replaced),
 * then tells the listener on the main thread: onWeatherDone(true) after a complete download,
 * onError() when the answer is not 200 or the download fails. On a failure the old file is left
 * untouched.
 */
public class WebService extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String indirizzo;
    private final String fileName;
    private final OnWeatherDoneListener listener;

    public WebService(Context context, String indirizzo, String fileName, OnWeatherDoneListener listener) {
        this.context = context.getApplicationContext();
        this.indirizzo = indirizzo;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = new File(context.getCacheDir(), fileName);
        File temp = new File(context.getCacheDir(), fileName + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(indirizzo).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int letti;
                while ((letti = in.read(buffer)) != -1) {
                    out.write(buffer, 0, letti);
                }
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean scaricato) {
        if (listener == null) return;
        if (scaricato) {
            listener.onWeatherDone(true);
        } else {
            listener.onError();
        }
    }
}
