/*
 * Reads exchange-rate XML from a stream into an ExchangeRates sink through an XmlPullParser, in
 * two feed layouts. parse handles an item-based feed, where currency and rate arrive as element
 * text and the channel's pubDate gives the update date. parseXml reads "Cube" elements, where
 * currency, rate and time arrive as attributes. Both methods use the single parser made in the
 * constructor, so one instance reads one stream at a time. Each returns true only when the feed's
 * date matches the current day, and each closes the stream on every path out.
 */
package com.dorvano.myfuellog2.valute;

import com.dorvano.myfuellog2.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ECBParser {
	public static final String POST = "currency";
	public static final String CURRENCY = "targetCurrency";
	public static final String DATE = "time";

	public static final String POST1 = "item";
	public static final String POST12= "exchangeRate";
	public static final String ITEM = "Cube";
	public static final String ITEM1 = "channel";
	public static final String DATE1 = "pubDate";
	
	public static final String POST2 = "rate";
	
	public static final String RATE = "exchangeRate";

	private XmlPullParser parser;

	/**
	 * XmlPullParserFactory.newInstance can throw XmlPullParserException, which reaches the caller,
	 * so no ECBParser exists without a working parser.
	 */
	public ECBParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		parser = factory.newPullParser();
	}

	/**
	 * Formats the current day in the device's default time zone as yyyy-MM-dd. Date attributes in
	 * the feed count as today only if they use exactly this pattern.
	 */
	public String getDateString(){
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Parses the item-based feed. Element text is kept in tag and used at the element's END_TAG.
	 * Returns false if the input can't be set. The stream is closed before the method returns or
	 * throws.
	 */
	public boolean parse(InputStream is, ExchangeRates out)
			throws XmlPullParserException, IOException {
		
			// When setInput fails, the stream is closed and false is returned. The caller then
			// cannot tell unreadable input apart from a feed that is not dated today.
			try {
				parser.setInput(is, null);
			} catch (Exception e) {
				closeQuietly(is);
				return false;
			}
		

		try {
		int event = parser.getEventType();

		String tag = "";
		Date newDate;
		
		boolean today = false;
		// true until the first "item" element has been reached
		boolean first = true;
		
		// dfUTC renders days in GMT as dd:MM:yyyy, and data holds the current GMT day in that
		// form. The feed's pubDate is converted the same way, so both sides of the comparison use
		// one zone and one pattern.
		SimpleDateFormat dfUTC = new SimpleDateFormat("dd:MM:yyyy", Locale.UK);
		dfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
		System.out.println("ora in UTC = " + dfUTC.format(new Date()));
		String data = "" + dfUTC.format(new Date());
		
		// df is the device's locale date format. It is used only for the display string stored as
		// the update date.
		DateFormat df = android.text.format.DateFormat.getDateFormat(MyApplication.getInstance().getAppContext());
		// Parses pubDate text made of weekday, day, month name, year, time and zone. The US locale
		// makes English day and month names match whatever the device language is.
		SimpleDateFormat data1 = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss z", Locale.US);
		
		while (event != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();

			switch (event) {
			case XmlPullParser.START_TAG: {
				// Once the first item starts, later END_TAGs are read as item fields. Only a
				// pubDate closed before any item, i.e. the channel's own, sets the date.
				if (name.equals(POST1))
					first = false;
				if (name.equalsIgnoreCase(ITEM1)) {
					String hilf = parser.getAttributeValue(null, POST1);
					if (hilf != null)
						out.addCurrency(hilf);
					
					hilf = parser.getAttributeValue(null, POST12);
					if (hilf != null)
						out.addRate(Double.valueOf(hilf));
					
					hilf = parser.getAttributeValue(null, DATE1);
					if (hilf != null){
						out.setUpdateDate(hilf);
						System.out.println("Ecco controllo "+hilf+" e "+this.getDateString());
						
						if(hilf.equalsIgnoreCase(this.getDateString()))
							today=true;
					}
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				// At an END_TAG, tag holds the most recent TEXT event, which is normally this
				// element's text.
				if (first && name.equals(DATE1)) {
					System.out.println("In data "+tag);
					try {
						// A ParseException is printed and skipped, so the update date stays
						// unchanged and today is not set by this pubDate.
						newDate = data1.parse(tag);
						String data2 = df.format(newDate);
						String data3 = dfUTC.format(newDate);
						
						out.setUpdateDate(data2);
						System.out.println("In questa data "+newDate);
						System.out.println("data flusso = "+data3+" ora "+data);
						if(data3.equalsIgnoreCase(data))
							today=true;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (!first) {
					if (name.equals(CURRENCY)) {
						System.out.println("currency = " + tag);
						out.addCurrency(tag);
					}
					if (name.equals(RATE)) {
						System.out.println("rate = " + tag);
						// Commas are removed as grouping separators before conversion: "1,234.5"
						// becomes 1234.5. Text that still isn't a number makes Double.valueOf
						// throw, and the finally block then closes the stream.
						tag = tag.replaceAll(",", "");
						out.addRate(Double.valueOf(tag));
					} 

				}
				break;
			}
			case XmlPullParser.TEXT:
				// Whitespace between tags is also reported as TEXT and overwrites tag.
				tag = parser.getText();
				break;
			}
			event = parser.next();
		}
		return today;
		} finally {
			is.close();
		}
	}

	/**
	 * Only START_TAG events matter here. A Cube with a currency attribute adds that currency, a
	 * rate attribute adds a rate, and a time attribute sets the update date; the result is true
	 * when that time equals getDateString().
	 */
	public boolean parseXml(InputStream is, ExchangeRates out)
			throws XmlPullParserException, IOException {
	
		boolean today = false;
		try {
			parser.setInput(is, null);
		} catch (Exception e) {
			closeQuietly(is);
			return false;
		}
		try {
		int event = parser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();

			switch (event) {
			case XmlPullParser.START_TAG: {
				if (name.equalsIgnoreCase(ITEM)) {
					String hilf = parser.getAttributeValue(null, POST);
					if (hilf != null)
						out.addCurrency(hilf);
					hilf = parser.getAttributeValue(null, POST2);
					if (hilf != null)
						out.addRate(Double.valueOf(hilf));
					hilf = parser.getAttributeValue(null, DATE);
					if (hilf != null){
						out.setUpdateDate(hilf);
						System.out.println("Ecco controllo "+hilf+" e "+this.getDateString());
						
						if(hilf.equalsIgnoreCase(this.getDateString()))
							today=true;
					}
				}
				break;
			}
			}

			event = parser.next();
		}
		return today;
		} finally {
			is.close();
		}
	}

	/**
	 * The IOException is swallowed because the caller is already returning false.
	 */
	private static void closeQuietly(InputStream is) {
		if (is == null)
			return;
		try {
			is.close();
		} catch (IOException e) {
		}
	}
}
