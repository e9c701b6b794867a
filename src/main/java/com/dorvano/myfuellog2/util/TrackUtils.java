/*
 * Records trip progress: `scriviFileGpx` names a timestamped GPX file in the app's external
 * "tracks" folder, stores its path in the record's JSON extras, has `GenerateGpx` write it and
 * saves the record, or deletes all tracks when no vehicle name is available. `registraSituazione`
 * fills the same kind of record as either an in-progress position (type 102) or a stop (type 103)
 * and saves it. Both methods change the `DbRif` they are given and persist it through
 * `SqlRif.registraRifornimento`.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;

import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTrack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackUtils {

	public void scriviFileGpx (Context context, DbMezzo dbMezzo, String tabIdMezzo,
							   DbRif dbRif) {
		SqlRif sqlRif = new SqlRif(true);

		// The pattern puts year, month and day before hour, minute and second, so file names sort
		// in time order.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

		File fileFolder = new File(context.getExternalFilesDir(null) + File.separator + "tracks");
		if (!fileFolder.exists()){
			// If the folder can't be created, the method returns before any file is named, any
			// record is saved or any track is deleted.
			if (!fileFolder.mkdirs()){
				return;
			}
		}
		// A vehicle name is needed to build the file name, so without one the else branch drops
		// the stored tracks instead.
		if (dbMezzo != null && dbMezzo.getNome() != null){
			// Each run of whitespace becomes one underscore, so "My  car" becomes "My_car" in the
			// file name.
			String nomeMezzo = dbMezzo.getNome().replaceAll("\\s+","_");
			File gpxFile = new File(context.getExternalFilesDir(null) +
					File.separator + "tracks" + File.separator +
					"track" + "-" + formatter.format(System.currentTimeMillis()) + "-" + nomeMezzo + ".gpx");
			try {
				// Existing extras are parsed and extended, so keys already there are kept. If
				// `varie` isn't valid JSON, the error is printed and the record is saved without
				// the path.
				JSONObject jsonObjectVarie = new JSONObject(dbRif.getVarie());
				jsonObjectVarie.put("file_gpx",gpxFile.getAbsolutePath());
				dbRif.setVarie(jsonObjectVarie.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dbRif.setSpedito(0);
			GenerateGpx.generateGpx(context, gpxFile,
					formatter.format(System.currentTimeMillis()) + "_gpx", nomeMezzo,
					dbMezzo.getTabId());
			sqlRif.registraRifornimento(dbRif);
		} else {
			new SqlTrack().deleteTracks();
		}
	}

	public String registraSituazione (@Nullable DbTrack dbTrack, boolean wStop,
									  @Nullable String gpxFileName,
								   String tabId, String tabIdMezzo,
								   DbRif dbRif,
								   float maxSpeed, long distance) {
        SqlRif sqlRif = new SqlRif();
			System.out.println("NOTI registra situazione " + tabId + " viaggio " + tabIdMezzo);
			// A null id or a stop gets a cleared id and the current time as its date. Otherwise
			// the given id is kept on the record.
			if (tabId == null || wStop) {
				dbRif.setTabId(null);
				dbRif.setDataRif(System.currentTimeMillis());
			} else {
				dbRif.setTabId(tabId);
			}
			dbRif.setIndirizzo("...");
			dbRif.setPlaceId("");
			dbRif.setMarca("");
			dbRif.setViaggio(tabIdMezzo);
			// `dbTrack` is read only in this branch, so a null `dbTrack` is allowed only when
			// `wStop` is true.
			if (!wStop) {
				dbRif.setNote("In viaggio");
				dbRif.setLatitudine(dbTrack.getLatitude());
				dbRif.setLongitudine(dbTrack.getLongitude());
				dbRif.setTipoRif(102);
				try {
					// A fresh object replaces any earlier extras with the current position, speed,
					// distance and time.
					JSONObject jsonObjectVarie = new JSONObject();
					jsonObjectVarie.put("latitude", dbTrack.getLatitude());
					jsonObjectVarie.put("longitude",dbTrack.getLongitude());
					jsonObjectVarie.put("max_speed",maxSpeed);
					jsonObjectVarie.put("distance",distance);
					jsonObjectVarie.put("time",dbTrack.getTime());
					dbRif.setVarie(jsonObjectVarie.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dbRif.setSpedito(1);
			} else {
				dbRif.setNote("Stop");
				dbRif.setDataRif(System.currentTimeMillis());
				dbRif.setTipoRif(103);
				try {
                    // A stop keeps the existing extras and adds `file_gpx` only when a name is
                    // given. Invalid JSON leaves `varie` unchanged.
                    JSONObject jsonObjectVarie = new JSONObject(dbRif.getVarie());
                    if (gpxFileName != null){
                        jsonObjectVarie.put("file_gpx",gpxFileName);
                        dbRif.setVarie(jsonObjectVarie.toString());
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dbRif.setSpedito(0);
			}
			System.out.println("NOTI Tappa " + dbRif.getMarca() + "'" + dbRif.getIndirizzo() + "'" + dbRif.getIndirizzoStation());
	// Returns whatever `registraRifornimento` reports for the saved record.
	return sqlRif.registraRifornimento(dbRif);
	}
}
