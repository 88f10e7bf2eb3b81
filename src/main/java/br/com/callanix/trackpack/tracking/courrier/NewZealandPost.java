/*
 * Tracks an item by POSTing a fixed JSON body to a JSON endpoint and reading the reply with Gson.
 * getUrl and getRequestPayload both carry the trimmed, upper-cased code. parseStatus turns each
 * entry of the tracking_scan_history array into an event by joining its date and time fields, and
 * getStatus classifies the description. A reply that does not start with "{" yields an empty
 * TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewZealandPost extends SingleRequestTrackingProvider {

    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected String cleanHtml(String html) {
        return html.replaceAll("\\s+", " ");
    }

    @Override
    protected String getRequestPayload(String trackingCode, String extra) {
        // Only tracking_code varies and every other field is fixed. The code is trimmed so
        // surrounding spaces never reach the server.
        return "{\"url\":\"www.nzpost.co.nz/tools/tracking/\",\"tracking_code\":" + "\"" + trackingCode.trim()
                        .toUpperCase() + "\""
                + ",\"tracking_status\":false,\"tracking_status_detailed\":\"\",\"tracking_last_update\":\"\",\"tracking_scan_history\":" + "\"\",\"name\":\"\",\"fetching\":true,\"valid\":null,\"editing\":false,\"expanded\":null,\"tracked\":true,\"checked\":" + "false,\"auction\":false,\"auction_details\":null,\"share\":false,\"share_hash\":null,\"order\":1,\"queued\":true}";
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Day, month and two-digit year, then a time whose hour and minute are separated by a dot,
        // such as 09.15 AM.
        DateFormat df = new SimpleDateFormat("dd/MM/yy hh.mm a", Locale.US);
        final GsonBuilder builder = new GsonBuilder();
        final Gson gson = builder.create();
        TrackingInfo info;
        // Only the first character is checked, so a JSON reply with leading whitespace also gives
        // empty info.
        if (!html.startsWith("{")) {
            info = new TrackingInfo();
        } else {
            // With a raw Map target, Gson builds nested maps and lists, so a JSON array arrives as
            // a List.
            final Map<String, Object> events = gson.fromJson(html, Map.class);

            final List<TrackingEvent> list = new ArrayList<>();
            final Object history = events.get("tracking_scan_history");
            // A missing scan history, or the empty string sent for an item without scans, gives
            // an empty event list, not an error.
            if (history instanceof List) {
                // Entries must be objects whose date, time and description are strings. A
                // non-string value throws ClassCastException when read.
                final List<Map<String, String>> scanHistory = (List<Map<String, String>>) history;
                for (final Map<String, String> scanInfo : scanHistory) {
                    final String scanDate = scanInfo.get("date");
                    final String scanTime = scanInfo.get("time");
                    // A missing description throws NullPointerException on trim.
                    final String scanStatus = scanInfo.get("description").trim();
                    final Status status = getStatus(scanStatus);
                    String scanLocation = null;
                    // A missing date or time puts the text null into this string, so parsing fails
                    // and the scan is skipped.
                    String scanDateTime = scanDate + " " + scanTime;
                    try {
                        Date date = df.parse(scanDateTime);
                        final TrackingEvent details = new TrackingEvent(status, scanStatus, date, scanLocation);
                        list.add(details);
                    } catch (final ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            info = toTrackingInfo(list);
        }
        return info;
    }
    
    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // picked up wins over delivered, and delivery complete also maps to Status.Entregue.
        return (s.contains("picked up")) ? Status.Postado : ((s.contains("delivered") || s.contains("delivery complete")) ? Status.Entregue : Status.Encaminhado);
    }

    @Override
    protected String getUrl(String trackingCode, String extra) throws ServiceUnavailableException {
        // Only the code shapes the URL; extra is ignored.
        String url = "http://www.nzpost.co.nz/js/nzpost_tools/tracking/trackeditem/" + trackingCode.trim().toUpperCase() + "?loggedin=false";
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
