/*
 * Turns a refuelling, parking or maintenance record and its vehicle into a Google Calendar event,
 * inserts it through the Calendar API on a background thread, and can fall back to writing the
 * event into the device calendar. Each constructor sets exactly one of dbRif and dbMan, and
 * insertCal chooses its branch by whether dbRif is null. doInBackground runs insertCal. Any
 * exception is stored in mLastError and the task is cancelled, so AsyncTask calls onCancelled
 * instead of onPostExecute. The event field is built in the background and read on the UI thread,
 * so the local fallback is only possible once insertCal has got as far as building it.
 */
package com.dorvano.myfuellog2.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AggiornaCalendarioTask extends AsyncTask<Void, Void, com.google.api.services.calendar.model.Event> {
    private com.google.api.services.calendar.Calendar mService = null;
    /**
     * Exception caught in doInBackground; onCancelled reads it to pick the message and to decide
     * on the local fallback.
     */
    private Exception mLastError = null;
    private DbRif dbRif;
    private DbManutenzione dbMan;
    private DbMezzo dbMezzo;
    private Context context;
    /**
     * Holds the locally built event until the remote insert succeeds, after which it holds the
     * event returned by the server.
     */
    private com.google.api.services.calendar.model.Event event;
    /**
     * Set to "M" or "R" by the constructors; onPostExecute does nothing when it equals "lista".
     */
    private String funzione;


    /**
     * Maintenance variant: dbRif is null, so insertCal takes the maintenance branch and dbMan must
     * be non-null.
     */
    public AggiornaCalendarioTask(GoogleAccountCredential credential, DbManutenzione _dbMan, DbMezzo _dbMezzo, Context _context) {
        context=_context;
        dbMan = _dbMan;
        dbMezzo = _dbMezzo;
        dbRif = null;
        this.funzione="M";
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The service authenticates every request with the given account credential.
        mService = new com.google.api.services.calendar.Calendar.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("MyFuelLog2")
                .build();
    }

    /**
     * Refuelling or parking variant: dbMan is null, so every branch reads only dbRif and dbMezzo.
     */
    public AggiornaCalendarioTask(GoogleAccountCredential credential, DbRif _dbRif, DbMezzo _dbMezzo, Context _context) {
        context=_context;
        dbRif = _dbRif;
        dbMezzo = _dbMezzo;
        dbMan = null;
        this.funzione="R";
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.calendar.Calendar.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("MyFuelLog2")
                .build();
    }

    /**
     * Inserts a zero-length event into the device calendar provider. It returns the new row ID,
     * taken from the last path segment of the returned URI, or 0 if the insert or the parsing
     * failed. The reminder and attendee rows are inserted even when the ID is 0.
     */
    public long pushAppointmentsToCalender( String title, String addInfo, String place, int status, long startDate, boolean needReminder, boolean needMailService) {
        /***************** Event: note(without alert)  *******************/

        String eventUriString = "content://com.android.calendar/events";
        ContentValues eventValues = new ContentValues();

        // The event is always written to the calendar with ID 1.
        eventValues.put("calendar_id", 1); // id, We need to choose from
        // our mobile for primary its 1
        eventValues.put("title", title);
        eventValues.put("description", addInfo);
        // A place of "..." is treated the same as no place, so no location is stored.
        if ((place!=null) && (!place.equals("..."))) {eventValues.put("eventLocation", place);}

        eventValues.put("dtstart", startDate);

        // Start and end are the same instant, so the event has no duration.
        eventValues.put("dtend", startDate);

/* status: EventStatus
TENTATIVE 0
CONFIRMED  1
CANCELED   2*/
        eventValues.put("eventStatus", status);

        // The event is stamped with the device's default time zone ID.
        eventValues.put("eventTimezone", java.util.Calendar.getInstance().getTimeZone().getID());
/*For alert 0=False; 1=True*/
        eventValues.put("hasAlarm", 0); // 0 for false, 1 for true

/*************** Inserting an event in calendar. ******************/
        long eventID=0;
        // If insert returns null, getLastPathSegment throws. The catch below swallows it, and
        // eventID stays 0.
        try {
                eventID = Long.parseLong(MyApplication.getInstance().getAppContext()
                        .getContentResolver()
                        .insert(Uri.parse(eventUriString), eventValues)
                        .getLastPathSegment()
                );
        } catch (Exception e) {e.printStackTrace();
        }

/***************** Event: Reminder(with alert) Adding reminder to event *******************/

        if (needReminder) {
            String reminderUriString = "content://com.android.calendar/reminders";

            ContentValues reminderValues = new ContentValues();

            // Links the reminder to the row just inserted, via the ID parsed above.
            reminderValues.put("event_id", eventID);
            reminderValues.put("minutes", 5); // minutes before the event
            reminderValues.put("method", 1); // Alert Methods: Default(0),
            // Alert(1), Email(2), SMS(3)

            MyApplication.getInstance().getAppContext().getContentResolver()
                    .insert(Uri.parse(reminderUriString), reminderValues);
        }
/************ Adding Attendes to the meeting *******************/
        if(needMailService) {
            String attendeuesesUriString = "content://com.android.calendar/attendees";
                                    /********
                                         * To add attendees each time when you are
                                         * adding a new event to calendar.
                                         ******/
            ContentValues attendeesValues = new ContentValues();
            attendeesValues.put("event_id", eventID);
            attendeesValues.put("attendeeName", "xxxxx"); // Attendes name
            attendeesValues.put("attendeeEmail", "yyyy@gmail.com");// Attendes
            // Email
            // id
            attendeesValues.put("attendeeRelationship", 0); // Relationship_Attendee(1),
            // Relationship_None(0),
            // Organizer(2),
            // Performer(3),
            // Speaker(4)
            attendeesValues.put("attendeeType", 0); // None(0), Optional(1),
            // Required(2), Resource(3)
            attendeesValues.put("attendeeStatus", 0); // NOne(0), Accepted(1),
            // Decline(2),
            // Invited(3),
            // Tentative(4)

            MyApplication.getInstance().getAppContext().getContentResolver()
                    .insert(Uri.parse(attendeuesesUriString), attendeesValues);
        }

        // Logs the ID that is returned to the caller.
        System.out.println("Questo evento id='"+eventID+"' uri='"+eventUriString+"'");
        return eventID;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected com.google.api.services.calendar.model.Event doInBackground(Void... args) {
        // Stays null if insertCal returns null. That happens when a non-primary calendar insert
        // fails, and it leads onPostExecute into its null branch.
        com.google.api.services.calendar.model.Event myOut=null;
        try {
                myOut = insertCal();
        } catch (Exception e) {
            mLastError = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
            // onCancelled reports mLastError.
            cancel(true);
            return null;
        }
        return myOut;
    }

    private com.google.api.services.calendar.model.Event insertCal() throws IOException {
        String calendarId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
        // Target calendar ID from preferences; when the key is absent it defaults to "primary".
        calendarId = prefs.getString("useCalendarId", "primary");

        // With ZZZZZ the offset is written as, for example, +02:00, which gives the RFC 3339 text
        // that DateTime parses.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        NumberFormat valuta = TabAdapter.getInstance().getCurrencyFormatter();
        DateTime eventTime;
        java.util.Calendar cal = java.util.Calendar.getInstance(Locale.getDefault());
        // tipoRif 201: parking
        if ((dbRif!=null) && (dbRif.getTipoRif()==201)) {
            String stazione = dbRif.getIndirizzo();
            DbRif rif = dbRif;
            event = new com.google.api.services.calendar.model.Event()
                    .setSummary(String.format(Locale.getDefault(), "%s: %s", context.getResources().getString(R.string.parked), dbMezzo.getNome()))
                    .setLocation(stazione)
                    .setDescription(rif.getIndirizzo()+"\n" + "https://maps.google.com/maps?q=" + rif.getLatitudine() + "," + rif.getLongitudine());
            cal.setTimeInMillis(rif.getDataRif());
        } else {

            String stazione = "";
            String unitAbbrev = "";
            if (dbRif != null) {
                // Records of tipoRif above 1 use the vehicle's second unit, and others its first.
                // The unit value is an index into the fuel_unit_abbrev array.
                if (dbRif.getTipoRif() > 1) {
                    unitAbbrev = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm2()];
                } else {
                    unitAbbrev = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];
                }
                String stazioneMarca;
                if (dbRif.getMarca().equals("")) {
                    stazioneMarca = "";
                } else stazioneMarca = dbRif.getMarca();
                // The location is the brand, if any, then ", ", then the station address. When
                // there is no station address, the record address is used instead. For example,
                // brand "X" with no station address and address "A" gives "X, A".
                if (dbRif.getIndirizzoStation() == null || dbRif.getIndirizzoStation().equals("")) {
                    if (stazioneMarca.equals("")) {
                        stazione = dbRif.getIndirizzo();
                    } else stazione = stazioneMarca + ", " + dbRif.getIndirizzo();
                } else {
                    if (stazioneMarca.equals("")) {
                        stazione = dbRif.getIndirizzoStation();
                    } else stazione = stazioneMarca + ", " + dbRif.getIndirizzoStation();
                }
            } else if (dbMan.getIndirizzo() != null) stazione = dbMan.getIndirizzo();

            String note = "";
            if (dbRif != null) {
                if ((dbRif.getNote() != null) && (!dbRif.getNote().equals(""))) note = "\n" + dbRif.getNote();
                // The summary is the vehicle name, the currency-formatted total, the quantity to 2
                // decimals with its unit, and then the total divided by the quantity to 3
                // decimals. For example, 50 for 25 units shows 25.00 and (2.000).
                String description = String.format(Locale.getDefault(), "%s: %s - %.2f %s (%.3f)", dbMezzo.getNome(), valuta.format(dbRif.getPrezzo()), dbRif.getQuantita(), unitAbbrev, dbRif.getPrezzo() / dbRif.getQuantita());
                event = new com.google.api.services.calendar.model.Event()
                        .setSummary(description)
                        .setLocation(stazione)
                        .setDescription(dbRif.getIndirizzo() + "\n" + "https://maps.google.com/maps?q=" + dbRif.getLatitudine() + "," + dbRif.getLongitudine() + note);

                cal.setTimeInMillis(dbRif.getDataRif());
                // Moves the start three minutes earlier. The end is later reset to the record
                // time, so 10:00 gives an event from 09:57 to 10:00.
                cal.add(java.util.Calendar.MINUTE, -3);

            } else {
                if ((dbMan.getNote() != null) && (!dbMan.getNote().equals("")))
                    note = "\n" + dbMan.getNote();

                // The expense description is looked up from the record's icon value.
                String descri = DBAdapter.getInstance().getDescrizioneSpesa(dbMan.getIcona());
                String description = String.format(Locale.getDefault(), "%s: %s - %s", dbMezzo.getNome(), descri, valuta.format(dbMan.getPrezzo()));
                event = new com.google.api.services.calendar.model.Event()
                    .setSummary(description)
                    .setLocation(stazione)
                    .setDescription(stazione + "\n" + "https://maps.google.com/maps?q=" + dbMan.getLatitudine() + "," + dbMan.getLongitudine() + note);
                // Maintenance events start and end at the record time.
                cal.setTimeInMillis(dbMan.getDataManutenzione());
            }
        }

        eventTime = new DateTime(simpleDateFormat.format(cal.getTime()));
        EventDateTime eventDateTime = new EventDateTime().setDateTime(eventTime);
        event.setStart(eventDateTime);

        // Resets the calendar so that the end is the unshifted record time, whichever branch set
        // the start.
        if (dbRif!=null) cal.setTimeInMillis(dbRif.getDataRif()); else cal.setTimeInMillis(dbMan.getDataManutenzione());
        eventTime = new DateTime(simpleDateFormat.format(cal.getTime()));
        eventDateTime = new EventDateTime().setDateTime(eventTime);
        event.setEnd(eventDateTime);

        // The icon depends on the record type: tipoRif 201 for parking, other refuelling records,
        // or maintenance.
        com.google.api.services.calendar.model.Event.Gadget gadget = new com.google.api.services.calendar.model.Event.Gadget();
        if (dbRif != null) {
            if (dbRif.getTipoRif()==201)
                gadget.setIconLink("https://maps.gstatic.com/mapfiles/place_api/icons/car_dealer-71.png");
            else gadget.setIconLink("https://maps.gstatic.com/mapfiles/place_api/icons/gas_station-71.png");
        } else gadget.setIconLink("https://maps.gstatic.com/mapfiles/place_api/icons/repair-71.png");
        event.setGadget(gadget);

        com.google.api.services.calendar.model.Event.Reminders reminders = new com.google.api.services.calendar.model.Event.Reminders();
        // Turning off default reminders and giving no overrides leaves the event without
        // reminders.
        reminders.setUseDefault(false);
        event.setReminders(reminders);
        // On failure with "primary", the insert is tried once more. A second failure propagates to
        // doInBackground and cancels the task. With any other calendar ID, null is returned and
        // event still holds the locally built object.
        try {
            event = mService.events().insert(calendarId, event).execute();
        } catch (Exception e) {
            if (calendarId.equals("primary")) {
                event = mService.events().insert("primary", event).execute();
            } else return null;
        }
        return event;
    }

    @Override
    protected void onPostExecute(com.google.api.services.calendar.model.Event output) {
        if (!funzione.equals("lista")) {
            // A null output means insertCal returned null after a failed insert into a non-primary
            // calendar.
            if (output == null) {
                segnala("Calendar: KO", "Null result");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
                if ((event != null) && prefs.getBoolean("useCalendarNoNet", false)) {
                    // The local copy is tentative (status 0) and has no reminder or attendees. It
                    // is stamped with the event's start time.
                    pushAppointmentsToCalender(event.getSummary(), event.getDescription(), event.getLocation(), 0, event.getStart().getDateTime().getValue(), false, false);
                }
            } else {
                // On success, only logs the event returned by the server.
                System.out.println("Con output = " + output);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (mLastError != null) {
            // Play Services and authorization failures only report the error; they never write a
            // local copy.
            if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                segnala("Calendar: KO", "No Play Services");
            } else if (mLastError instanceof UserRecoverableAuthIOException) {
                segnala("Calendar: KO", "Not authorized");
            } else {
                segnala("Calendar: KO", mLastError.getMessage());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());
                if ((event != null) && prefs.getBoolean("useCalendarNoNet", false)) {
                    // Unlike the onPostExecute fallback, this path uses the record time rather
                    // than the event start. For a refuelling record, that makes the local copy
                    // three minutes later than the start of the remote event.
                    pushAppointmentsToCalender(event.getSummary(), event.getDescription(), event.getLocation(), 0, dbRif != null ? dbRif.getDataRif() : dbMan.getDataManutenzione(), false, false);
                }
            }
        } else {
            // Reached when the task is cancelled without a stored exception.
            segnala("Calendar: KO", "Cancelled");
        }
    }

    private void segnala(String from, String err) {
    }
}
