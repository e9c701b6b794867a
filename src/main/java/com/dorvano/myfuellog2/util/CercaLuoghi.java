/*
 * Runs a venue search around a point against the Foursquare API in an AsyncTask, turns the JSON
 * venues into Distributore objects sorted by ascending distance, and delivers them as a
 * TROVATE_STAZIONI_FOURSQUARE local broadcast. The static staCaricando flag is set in onPreExecute
 * and cleared when URL building fails or the HTTP call completes, and prendiDaFoursquare starts
 * nothing while it is set. The request is enqueued through OkHttp, so doInBackground returns
 * before the reply and results arrive only by broadcast.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.dorvano.myfuellog2.oggetti.FoursquareLocation;
import com.dorvano.myfuellog2.oggetti.FoursquareVenue;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CercaLuoghi  {
    /**
     * Static, so it is shared by every search started from any instance.
     */
    private static boolean staCaricando = false;

    /**
     * distanzaMassima is both the search radius and the input for the result limit; tipoRicerca 1
     * or 2 adds a category filter, and other values search without one.
     */
    public void prendiDaFoursquare(double latitude, Double longitude, int distanzaMassima,String query, int tipoRicerca) {
        System.out.println("axxo ok iniziaqui " + staCaricando);
        if (staCaricando) {
            return;
        }
        new FoursquarelistaDiretta(MyApplication.getInstance().getAppContext(),1,latitude,longitude,distanzaMassima,query, tipoRicerca).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sorts the list in place and returns it; the comparator subtracts integer distances, so 120
     * and 45 give 75 and 45 comes first.
     */
    private static List<FoursquareVenue>  ordinaFsv(List<FoursquareVenue> sitiOsm) {
        //ordine crescente di distanza
        Collections.sort(sitiOsm, (o1, o2) -> {
            return o1.getLocation().getDistance() - o2.getLocation().getDistance();
        });
        return sitiOsm;

    }
    /**
     * Holds one search's parameters, copied from prendiDaFoursquare, for use on the background
     * thread.
     */
    private static class FoursquarelistaDiretta extends AsyncTask<Void, Void, Void> {
        Context mContext;
        int metrico;
        double latitude;
        double longitude;
        int distanzaMassima;
        int tipoRicerca;
        String query;
        public FoursquarelistaDiretta(Context mContext, int metrico, double latitude,double longitude, int distanzaMassima, String query, int tipoRicerca) {
            this.mContext = mContext;
            this.metrico = metrico;
            this.latitude = latitude;
            this.longitude = longitude;
            this.distanzaMassima = distanzaMassima;
            this.tipoRicerca = tipoRicerca;
            this.query = query;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("axxo inizio task "+staCaricando);
            String url = null;
            try {
                // HttpUrl.Builder encodes each parameter, including the comma-joined category list
                // and the query text.
                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.foursquare.com/v2/venues/search").newBuilder();
                urlBuilder.addQueryParameter("v", "20161101");
                // Type 1 adds a single categoryId and type 2 adds a comma-separated list of ten.
                if (tipoRicerca == 1) {
                    urlBuilder.addQueryParameter("categoryId","4bf58dd8d48988d113951735");
                }
                if (tipoRicerca == 2) {
                    urlBuilder.addQueryParameter("categoryId","52f2ab2ebcbc57f1066b8b44,4eb1c1623b7b52c0e1adc2ec,56aa371be4b08b9a8d5734d3,4bf58dd8d48988d124951735,4f04ae1f2fb6e1c99f3db0ba,4bf58dd8d48988d1ef941735,52f2ab2ebcbc57f1066b8b4d,52f2ab2ebcbc57f1066b8b4e,5032833091d4c4b30a586d60,59d79d6b2e268052fa2a3332");
                }
                if (query != null && !query.equals("")) {
                    urlBuilder.addQueryParameter("query", query);
                }
                urlBuilder.addQueryParameter("radius", distanzaMassima + "");
                urlBuilder.addQueryParameter("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
                urlBuilder.addQueryParameter("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
                // ll is "lat,lng", for example "45.1,9.2", and llAcc is fixed at 25.
                urlBuilder.addQueryParameter("ll", latitude + "," + longitude);
                urlBuilder.addQueryParameter("llAcc", "25");
                // The limit grows with the radius: below 500 it is 10, below 10000 it is 20, below
                // 25000 it is 30, below 50000 it is 40, otherwise 50; for example, a radius of
                // 3000 asks for 20.
                if (distanzaMassima < 500) {
                    urlBuilder.addQueryParameter("limit", "10");
                } else if (distanzaMassima < 10000) {
                    urlBuilder.addQueryParameter("limit", "20");
                } else if (distanzaMassima < 25000) {
                    urlBuilder.addQueryParameter("limit", "30");
                } else if (distanzaMassima < 50000) {
                    urlBuilder.addQueryParameter("limit", "40");
                } else {

                    urlBuilder.addQueryParameter("limit", "50");
                }
                url = urlBuilder.build().toString();
            } catch (Exception e) {
                e.printStackTrace();
                // No request will run to clear the flag later, so it is cleared here or every
                // later search would be refused.
                staCaricando = false;
                return null;
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // enqueue returns at once and the callbacks run on OkHttp's threads, so the flag is
            // cleared in both of them.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    staCaricando = false;
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The flag is cleared before the status check, so even a failed reply lets a
                    // new search start; a non-success reply is closed and sends no broadcast.
                    staCaricando = false;
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    try {
                        List<FoursquareVenue> fsvs = new ArrayList<>();

                        // The body must hold response.venues, and any missing key throws a
                        // JSONException caught below, which drops the whole batch.
                        JSONArray jarray = new JSONObject(response.body().string()).getJSONObject("response").getJSONArray("venues");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jsonObject = jarray.getJSONObject(i);
                            System.out.println(jsonObject.get("name"));

                            FoursquareVenue fsv = new FoursquareVenue();
                            fsv.setId(jsonObject.getString("id"));
                            // Html.fromHtml turns HTML entities in the venue name into plain text.
                            fsv.setName(Html.fromHtml(jsonObject.getString("name")).toString());
                            fsv.setRating(0.0);
                            FoursquareLocation fsvl = new FoursquareLocation();
                            StringBuilder address = new StringBuilder();
                            String blank = "";
                            JSONObject jsonLocation = jsonObject.getJSONObject("location");
                            // formattedAddress lines are joined with single spaces, so ["A","B"]
                            // gives "A B"; without that key the address is "".
                            if (jsonLocation.has("formattedAddress")) {
                                JSONArray formattedAddresses = jsonLocation.getJSONArray("formattedAddress");
                                for (int nn = 0; nn < formattedAddresses.length(); nn++) {
                                    address.append(blank).append(formattedAddresses.get(nn).toString());
                                    blank = " ";
                                }
                            }
                            fsvl.setAddress(address.toString());
                            // distance, lat and lng are read with required getters, so a venue
                            // missing one aborts the whole parse.
                            fsvl.setDistance(jsonLocation.getInt("distance"));
                            fsvl.setLat(jsonLocation.getDouble("lat"));
                            fsvl.setLng(jsonLocation.getDouble("lng"));
                            fsv.setLocation(fsvl);
                            fsvs.add(fsv);
                        }
                        fsvs = ordinaFsv(fsvs);
                        List<Distributore> altri = new ArrayList<>();
                        Distributore dd;
                        for (FoursquareVenue fsvd : fsvs) {
                            System.out.println("axxaOrdinati " + fsvd.getName() + " " + fsvd.getLocation().getAddress() + " " + fsvd.getLocation().getDistance());
                            dd = new Distributore();
                            // Each result is tagged with origin 15, an idStazione of "four:" plus
                            // the venue id, and unit 0.
                            dd.setProvenienzaDato(15);
                            dd.setDistanza(fsvd.getLocation().getDistance());
                            dd.setNome(fsvd.getName());
                            dd.setIdStazione("four:" + fsvd.getId());
                            dd.setIndirizzo(fsvd.getLocation().getAddress());
                            dd.setLatitudine(fsvd.getLocation().getLat());
                            dd.setLongitudine(fsvd.getLocation().getLng());
                            dd.setUnitaMisura(0);
                            altri.add(dd);
                        }

                        System.out.println("ecco ini oncomplete2");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "TROVATE_STAZIONI_FOURSQUARE");
                        // altri is passed as an ArrayList so it goes into the intent through the
                        // Serializable putExtra overload.
                        intent.putExtra("STAZIONI", (ArrayList<Distributore>)altri);
                        broadcastManager.sendBroadcast(intent);

                        System.out.println("Trovati distributori " + altri.size());


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the flag is set
            // before any network work starts.
            staCaricando = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
