/*
 * Keeps currency exchange rates in the shared preferences and can post them as a notification.
 * `prendiValoriValute` first parses a cached XML file in the app's external "temp" folder with
 * `ECBParser`. On success, `saveResult` stores the rates as JSON under "valuteRates" and
 * `showNotification` shows them if "notify_currency" allows. If parsing returns false or throws
 * `XmlPullParserException`, `DownloadXmlTask` fetches the feed in the background, overwrites the
 * cached file, parses it again and repeats the save and notify steps. `setContext` must be called
 * first, because every path uses `context` for preferences, files or the notification.
 */
package com.dorvano.myfuellog2.valute;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AggiornaValute {

    private NotificationManager mNM;

    // Unique Identification Number for the Notification.
    private int NOTIFICATION = 14673;

    /**
     * Home and two favourite currency codes read from preferences, empty when unset. They decide
     * which rate is the base and which codes go in the notification title.
     */
    private String valutaDomestica;
    private String valuta1;
    private String valuta2;

    // This is the xml URL
    public static final String BANKURL = "https://www.floatrates.com/daily/eur.xml";

    private Context context;
    /**
     * Shared by all methods: replaced by `prendiValoriValute` and `loadXmlFromNetwork`, read by
     * `saveResult` and `showNotification`.
     */
    private ExchangeRates exchangeRates;
    private Toast toast;

    NotificationCompat.Builder builder;

    public void setContext(Context context) {
        this.context = context;
    }

    public void prendiValoriValute() {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        valutaDomestica = SP.getString("homeCurrency","");
        valuta1 = SP.getString("currency_1","");
        valuta2 = SP.getString("currency_2","");

        exchangeRates = new ExchangeRates();
        try {
            // stream here tries to load the xml from the sd-card
            InputStream stream = readFromSd();
            // trying to start from the local file
            if (new ECBParser().parse(stream, exchangeRates)) {
                //get preferences for notifications
                if (saveResult()) {
                    // The notification defaults to on when the preference was never set. It is
                    // shown only after the rates were stored.
                    boolean notificationOnOff = SP.getBoolean("notify_currency",true);
                    if (notificationOnOff) {
                        showNotification(true, exchangeRates.getUpdateDate());
                    }
                }
            } else {
                // A parse that returns false falls back to the network download.
                new DownloadXmlTask().execute(BANKURL);
            }
        } catch (XmlPullParserException e) {
            // A malformed cached file also triggers the download. An `IOException` is only printed
            // and nothing is downloaded.
            try {
                new DownloadXmlTask().execute(BANKURL);
            } catch (Exception en) {
                en.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The rates are treated as per one EUR: for a EUR home currency `mainRate` stays 1, otherwise
     * every rate is divided by the home rate. For example, home USD at 1.10 and GBP at 0.85 shows
     * GBP as 0.77273, with at most 5 fraction digits.
     */
    private void showNotification(boolean check, String time) {

         NumberFormat df = NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(5);
        double mainRate = 1;

        // Gives text like "1 USD = ", where characters 2 to 5 are the three-letter code made bold
        // below.
        String contentTitle = String.format(Locale.getDefault(),"%d %s = ", Integer.valueOf(1),valutaDomestica);
        Spannable spannableTitle = new SpannableString(contentTitle);
        try {
            spannableTitle.setSpan(new StyleSpan(Typeface.BOLD),2,5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CharSequence textTitle = TextUtils.concat("",spannableTitle);

        // If the home currency isn't in the list, `mainRate` stays 1 and the raw rates are shown.
        if (!valutaDomestica.equals("EUR")) {
            int numValute = 0;
            for (String currency : exchangeRates.getCurrencyList()) {
                if (currency.equals(valutaDomestica)) {
                    mainRate = exchangeRates.getRate(numValute);
                    break;
                }
                numValute++;
            }
        }


        CharSequence separator = "";
        String newLine = "\n";
        CharSequence text = "";


        // `numValute` indexes the rates in parallel with the currency list. It grows for every
        // currency, including the skipped home one, so the indexes stay aligned.
        int numValute = 0;
        for (String currency : exchangeRates.getCurrencyList()) {
            if (!currency.equals(valutaDomestica)) {
                Spannable currencySpannable = new SpannableString(currency);
                try {
                    currencySpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The two favourites are appended to the title, separated by two spaces. Every
                // other currency goes into the expanded body text.
                if (!currency.equals(valuta1) && !currency.equals(valuta2)) {
                    text = TextUtils.concat(text, newLine, currencySpannable, " " + df.format(exchangeRates.getRate(numValute) / mainRate));
                    // Alternating between a line break and spaces puts two currencies on each body
                    // line.
                    if (newLine.equals("\n")) {
                        newLine = "       ";
                    } else {
                        newLine = "\n";
                    }
                } else {
                    textTitle = TextUtils.concat(textTitle,separator + df.format(exchangeRates.getRate(numValute) / mainRate) + " ", currencySpannable);
                    separator = "  ";
                }
            }
            numValute++;
        }

        // Create notification to be displayed while the service runs
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed `NOTIFICATION` id means each new notification replaces the previous one.
        // `setOnlyAlertOnce` keeps the replacement from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "channel_low_priority")
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setContentTitle(textTitle)
                .setContentInfo("")
                .setSubText(time)
                .setOnlyAlertOnce(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        builder.setSmallIcon(R.drawable.ic_file_download_green_700_24dp);

        builder.setColor(ContextCompat.getColor(context, R.color.green_700));


        try {
            // Failures when posting are printed and ignored, so a missing notification never stops
            // the rate update.
            mNotificationManager.notify(NOTIFICATION,builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Downloads the XML, stores it on the card, parses it and saves the rates.
    private ExchangeRates loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {

        // Downloads the feed, copies it to the cached file and reads it back from there, so the
        // network and startup paths parse the same file. A new `ExchangeRates` replaces the old
        // one before parsing. The parse result isn't checked, and `saveResult` decides whether
        // anything is stored.
        InputStream stream = null;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        ECBParser ecbParser = new ECBParser();

        try {
            stream = downloadStream(urlString);
            //read a stream from service... and save it to card
            saveToSd(stream);
            // then i take from SD
            exchangeRates = new ExchangeRates();

            // Parse the saved file
            ecbParser.parse(readFromSd(), exchangeRates);
            //Take values to save in preferences
            if (saveResult()) {
                //get the preference to know if display notification
                boolean notificationOnOff = SP.getBoolean("notify_currency",true);
                if (notificationOnOff) {
                    showNotification(true,exchangeRates.getUpdateDate());
                }
            }

        } finally {
            // Only the network stream is closed here.
            if (stream != null) {
                stream.close();
            }
        }
        return exchangeRates;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadStream(String urlString) throws IOException {

        InputStream stream;

        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Gives up after 15 seconds when connecting or 10 seconds between reads, throwing
        // `IOException` to the caller.
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        // Starts the query
        urlConnection.connect();

        // The caller owns the returned stream and must close it.
        stream = urlConnection.getInputStream();

        return stream;
    }

    /**
     * Creates the "temp" folder if needed and copies the stream into the cached file in 1 KB
     * chunks. `FileOutputStream` truncates any earlier content. Errors are printed and swallowed,
     * so a failed download can leave a partial file.
     */
    private void saveToSd(InputStream stream) {
        File fileFolder = new File(context.getExternalFilesDir(null) +
                File.separator + "temp");
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }
        File dir = new File(context.getExternalFilesDir(null) + File.separator +
                "temp" + File.separator);
        File file = new File(dir, "exchange_rates_float.xml");
        try {
            if (file.exists()) {
                file.createNewFile();
            }

            FileOutputStream f = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // `read` returns -1 at end of stream, which ends the loop.
                while ((len1 = stream.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                }
            } finally {
                f.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a stream over the cached file, or null when the file doesn't exist yet. The caller
     * owns the stream.
     */
    private InputStream readFromSd () {
        FileInputStream stream = null;
        InputStream stIN = null;
        File dir = new File(context.getExternalFilesDir(null) + File.separator +
                "temp" + File.separator);
        File file = new File(dir, "exchange_rates_float.xml");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        //Read text from file

        try {
            if (file.exists()) {
                stream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        stIN = stream;
        return stIN;
    }

    // Stores the rates as JSON in the preferences; false if a rate is missing or fewer than two were read
    private boolean saveResult() {
        // `saveDone` turns 1 on a null rate or a JSON error. `cf` counts the entries added.
        int saveDone = 0;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = SP.edit();

        JSONArray jsonarray = new JSONArray();
        // `numCala` pairs each currency with its rate by position in the list.
        int numCala = 0;
        int cf = 0;

        for (String currency : exchangeRates.getCurrencyList()) {

            try {
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("Iso", currency);
                if (exchangeRates.getRate(numCala) == null) {
                    saveDone = 1;
                }
                jsonobj.put("Rate", exchangeRates.getRate(numCala));
                jsonarray.put(jsonobj);
                cf++;
            } catch (JSONException e) {
                e.printStackTrace();
                saveDone = 1;
            }
            numCala++;
        }
        // With 30 currencies all rated, the array is stored. A single null rate, or fewer than two
        // entries, returns false and leaves the earlier "valuteRates" value in place.
        if (saveDone == 0 && cf >= 2) {

            // Convert from json to string
            String jsonStr = jsonarray.toString();
            // convert from string to json
            try {
                JSONArray reconvert = new JSONArray(jsonStr);

                for (int i = 0; i < reconvert.length(); i++) {
                    JSONObject tmpjson = reconvert.getJSONObject(i);
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
            // The value is an array of {"Iso", "Rate"} objects. `apply` writes it to disk
            // asynchronously.
            editor.putString("valuteRates", jsonStr);
            editor.apply();
        } else {
            return false;
        }

        return true;
    }


    // Implementation of AsyncTask, to fetch the data in the background away from
    // the UI thread.
    private class DownloadXmlTask extends AsyncTask<String, Void, ExchangeRates> {
        @Override
        protected ExchangeRates doInBackground(String... url) {
            try {
                exchangeRates = loadXmlFromNetwork(BANKURL);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return exchangeRates;
        }

        @Override
        protected void onPostExecute(ExchangeRates result) {
        }
    }


}
