/*
 * Writes a GPX 1.1 document for one stored track to a file, then clears the stored track points.
 * The XML is built as one string: metadata with the escaped name and description and the current
 * UTC time, then one trkpt per point from SqlTrack.getAllTrack, in list order. A point whose pause
 * value is 1 closes the current trkseg, so the next point opens a new one. deleteTracks runs only
 * after the file has been written and closed; an IOException is logged and skips it.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.util.Log;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlTrack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


public class GenerateGpx {


    public static void generateGpx(Context c, File file, String nomeGpx, String fDesc, String track) {
    // Times are written in UTC with a literal Z suffix and ASCII digits, as xsd:dateTime requires.
    DateFormat dfGoogle=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    dfGoogle.setTimeZone(TimeZone.getTimeZone("UTC"));
    nomeGpx=escapeXml(nomeGpx);
    fDesc=escapeXml(fDesc);
    String xmlGpx="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>"+
    		"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MyFuelLog2\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n"+
    		"<metadata>"+
    		"<name>"+nomeGpx+"</name>"+
    		"<desc>"+fDesc+"</desc>"+
    		"<time>"+dfGoogle.format(System.currentTimeMillis())+"</time>\n"+
    		"<link href=\"https://app-link.example/gpx\">\n" +
    		"<text>"+ c.getString(R.string.app_name)+"</text>\n"+
    		"</link>\n" +
    		"</metadata>\n"+
    		"<trk>" +
    		"<name>"+nomeGpx+"</name>"+
    		"<trkseg>\n";
    
    SqlTrack data1=new SqlTrack();
    ArrayList <DbTrack> listaPath=data1.getAllTrack(track);
    int pausa=0;
    for (DbTrack posto: listaPath) {
    	System.out.println("loca "+posto.getDistance()+" pause "+posto.getPause());
    	// A pause on the previous point starts a new track segment
    	if (pausa==1) {
    		xmlGpx+="</trkseg>\n"+
    		"<trkseg>\n";
    	}
    	xmlGpx+="<trkpt lat=\""+posto.getLatitude()+"\" lon=\""+posto.getLongitude()+"\"><time>"+ dfGoogle.format(new Date(posto.getTime()))+"</time><speed>"+posto.getSpeed()+"</speed><ele>"+posto.getAltitude()+"</ele></trkpt>\n";
        // Read after the point is written, so the split applies to the next point: pauses 0,1,0
        // put points one and two in the first segment and point three in the second.
        pausa=posto.getPause();
    }

    xmlGpx+="</trkseg></trk>"+"</gpx>";
    try {
        FileWriter w = new FileWriter(file, false);
        try {
            w.append(xmlGpx);
            w.flush();
        } finally {
            w.close();
        }

        System.out.println("Cancellerebbe "+track );
        data1.deleteTracks();
        
    } catch (IOException e) {
        Log.e("generateGfx", "Error Writting Path",e);
    }
    }

    /**
     * Ampersand goes first so the entities added afterwards are not escaped again: a<b&c becomes
     * a&lt;b&amp;c.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
