/*
 * Turns a GPX stream into a Gpx holding Tracks, each holding TrackSegments of TrackPoints, by
 * descending one method per nesting level. Each read method starts with the parser on its
 * element's START_TAG and returns with the parser on that element's END_TAG. The caller's loop can
 * then move on to the next sibling. skip consumes any subtree the model does not keep.
 */
package com.dorvano.myfuellog2.gpx;

import android.util.Xml;

import com.dorvano.myfuellog2.gpx.domain.Gpx;
import com.dorvano.myfuellog2.gpx.domain.Track;
import com.dorvano.myfuellog2.gpx.domain.TrackPoint;
import com.dorvano.myfuellog2.gpx.domain.TrackSegment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the GPX 1.1 files that GenerateGpx writes: gpx / trk / trkseg / trkpt with lat and lon
 * attributes. Other elements (the points' children, metadata, names) are skipped. The stream is
 * closed when parsing ends.
 */
public class GPXParser {
    private static final String TAG_GPX = "gpx";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_SEGMENT = "trkseg";
    private static final String TAG_POINT = "trkpt";
    private static final String ATTR_LAT = "lat";
    private static final String ATTR_LON = "lon";

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName gives the tag as written, and require with a null
            // namespace matches on the name alone.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves past the XML declaration and whitespace to the root START_TAG that
            // readGpx requires; it throws if something else comes first.
            parser.nextTag();
            return readGpx(parser);
        } finally {
            // Runs on both success and exception, so the caller never has to close the stream.
            in.close();
        }
    }

    private Gpx readGpx(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Track> tracks = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, TAG_GPX);
        // Each child is consumed whole by readTrack or skip, so the first END_TAG seen here is the
        // element's own; text and whitespace events fall to the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals(TAG_TRACK)) {
                tracks.add(readTrack(parser));
            } else {
                skip(parser);
            }
        }
        return new Gpx(tracks);
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<TrackSegment> segments = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals(TAG_SEGMENT)) {
                segments.add(readSegment(parser));
            } else {
                skip(parser);
            }
        }
        return new Track(segments);
    }

    private TrackSegment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<TrackPoint> points = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals(TAG_POINT)) {
                points.add(readPoint(parser));
            } else {
                skip(parser);
            }
        }
        return new TrackSegment(points);
    }

    private TrackPoint readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The attributes are read first because skip moves the parser off the start tag.
        double lat = Double.parseDouble(parser.getAttributeValue(null, ATTR_LAT));
        double lon = Double.parseDouble(parser.getAttributeValue(null, ATTR_LON));
        skip(parser);
        return new TrackPoint(lat, lon);
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth counts open elements; for <trkpt><ele>5</ele></trkpt>, ele opens to 2 and closes
        // to 1, and the trkpt end reaches 0, so skip stops on that END_TAG. Text events leave
        // depth unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
