/*
 * Holds one usage-tracking record (a timestamp, a user id, an action, two context strings and five
 * free-form attributes) and converts lists of them to and from a JSON array string. Dates are
 * written as UTC strings in the DTFORMAT pattern with no milliseconds, so format and parse
 * round-trip only to whole seconds. toJSON and fromJSON use the same key names. Each of them drops
 * a single event whose fields fail to convert, logging it, rather than failing the whole list.
 */
package landanix.core.bnd.client.s3design;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import landanix.core.bnd.client.util.LogHelper;

public class TrackEvent {
    private final static String TAG = TrackEvent.class.getName();
    /**
     * Pattern used by format and parse. It has no zone or fraction, so a Date at epoch 0 becomes
     * 1970-01-01T00:00:00 and any milliseconds are lost.
     */
    public final static String DTFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Only the date starts null and every string field starts empty. fromJSON leaves these
     * defaults in place for keys that are absent or JSON null.
     */
    private Date TrackDateTime = null;
    private String Uid = "";
    private String AppContext = "";
    private String TrackAction = "";
    private String TrackContext = "";
    private String Attribute1 = "";
    private String Attribute2 = "";
    private String Attribute3 = "";
    private String Attribute4 = "";
    private String Attribute5 = "";

    public TrackEvent() {}

    public String getAppContext() {
        return AppContext;
    }

    public void setAppContext(String appContext) {
        this.AppContext = appContext;
    }

    public Date getTrackDateTime() {
        return TrackDateTime;
    }

    public void setTrackDateTime(Date trackDateTime) {
        TrackDateTime = trackDateTime;
    }

    public String getUid() {
        return Uid;
    }

    public void setUid(String uid) {
        Uid = uid;
    }

    public String getTrackAction() {
        return TrackAction;
    }

    public void setTrackAction(String trackAction) {
        TrackAction = trackAction;
    }

    public String getTrackContext() {
        return TrackContext;
    }

    public void setTrackContext(String trackContext) {
        TrackContext = trackContext;
    }

    public String getAttribute1() {
        return Attribute1;
    }

    public void setAttribute1(String attribute1) {
        Attribute1 = attribute1;
    }

    public String getAttribute2() {
        return Attribute2;
    }

    public void setAttribute2(String attribute2) {
        Attribute2 = attribute2;
    }

    public String getAttribute3() {
        return Attribute3;
    }

    public void setAttribute3(String attribute3) {
        Attribute3 = attribute3;
    }

    public String getAttribute4() {
        return Attribute4;
    }

    public void setAttribute4(String attribute4) {
        Attribute4 = attribute4;
    }

    public String getAttribute5() {
        return Attribute5;
    }

    public void setAttribute5(String attribute5) {
        Attribute5 = attribute5;
    }

    /**
     * Returns the events as one JSON array string, or "" when the list is null or empty, and also
     * logs the result at debug level. A new formatter is built on each call because
     * SimpleDateFormat keeps mutable state and is not thread-safe. It is fixed to UTC and
     * Locale.US so the output does not depend on device settings.
     */
    public static String toJSON(List<TrackEvent> events) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String json = "";
        if (events != null && events.size() > 0) {
            JSONArray jsonEvents = new JSONArray();
            for (TrackEvent event : events) {
                // The try covers one event. An event whose conversion throws, such as one with a
                // null date that format cannot handle, is logged and left out, and the rest are
                // still written.
                try {
                    JSONObject jsonEvent = new JSONObject();

                    jsonEvent.put("TrackDateTime", dateFormat.format(event.getTrackDateTime()));
                    jsonEvent.put("AppContext", event.getAppContext());
                    jsonEvent.put("Uid", event.getUid());
                    jsonEvent.put("TrackAction", event.getTrackAction());
                    jsonEvent.put("TrackContext", event.getTrackContext());
                    jsonEvent.put("Attribute1", event.getAttribute1());
                    jsonEvent.put("Attribute2", event.getAttribute2());
                    jsonEvent.put("Attribute3", event.getAttribute3());
                    jsonEvent.put("Attribute4", event.getAttribute4());
                    jsonEvent.put("Attribute5", event.getAttribute5());

                    jsonEvents.put(jsonEvent);
                } catch (Exception e) {
                    LogHelper.d(TAG, e.getMessage(), e);
                }
            }
            json = jsonEvents.toString();
        }
        LogHelper.d(TAG, json);
        return json;
    }

    /**
     * Rebuilds events from a JSON array string, and null or empty input gives an empty list.
     * Malformed text makes the JSONArray constructor throw to the caller.
     */
    public static List<TrackEvent> fromJSON(String json) throws Exception {
        List<TrackEvent> events = new ArrayList<TrackEvent>();
        if (json != null && json.length() > 0) {
            JSONArray jsonEvents = new JSONArray(json);
            for (int i = 0; i < jsonEvents.length(); i++) {
                // The cast sits outside the per-event try, so an array element that is not an
                // object throws out of the method instead of being skipped.
                JSONObject jsonEvent = (JSONObject) jsonEvents.get(i);
                // A date that does not match DTFORMAT, or a value that getString rejects, drops
                // only this event, and the object's text is logged.
                try {
                    TrackEvent event = new TrackEvent();
                    if (!jsonEvent.isNull("TrackDateTime")) {
                        event.setTrackDateTime(parse(jsonEvent.getString("TrackDateTime")));
                    }
                    if (!jsonEvent.isNull("Uid")) {
                        event.setUid(jsonEvent.getString("Uid"));
                    }
                    if (!jsonEvent.isNull("TrackAction")) {
                        event.setTrackAction(jsonEvent.getString("TrackAction"));
                    }
                    if (!jsonEvent.isNull("TrackContext")) {
                        event.setTrackContext(jsonEvent.getString("TrackContext"));
                    }
                    if (!jsonEvent.isNull("AppContext")) {
                        event.setAppContext(jsonEvent.getString("AppContext"));
                    }
                    if (!jsonEvent.isNull("Attribute1")) {
                        event.setAttribute1(jsonEvent.getString("Attribute1"));
                    }
                    if (!jsonEvent.isNull("Attribute2")) {
                        event.setAttribute2(jsonEvent.getString("Attribute2"));
                    }
                    if (!jsonEvent.isNull("Attribute3")) {
                        event.setAttribute3(jsonEvent.getString("Attribute3"));
                    }
                    if (!jsonEvent.isNull("Attribute4")) {
                        event.setAttribute4(jsonEvent.getString("Attribute4"));
                    }
                    if (!jsonEvent.isNull("Attribute5")) {
                        event.setAttribute5(jsonEvent.getString("Attribute5"));
                    }
                    events.add(event);
                } catch (Exception e) {
                    LogHelper.e(TAG, "Cannot parse message: " + jsonEvent.toString());
                }
            }
        }
        return events;
    }

    /**
     * Each call makes its own UTC formatter, so concurrent callers never share one. For example, a
     * Date 1500 ms after the epoch yields 1970-01-01T00:00:01.
     */
    public static String format(Date aDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DTFORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(aDate);
    }

    /**
     * Reads the string as UTC, and a string that does not match DTFORMAT throws ParseException.
     * Text after the seconds is ignored, because DateFormat.parse stops once the pattern is
     * matched.
     */
    public static Date parse(String dateString) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DTFORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(dateString);
    }
}
