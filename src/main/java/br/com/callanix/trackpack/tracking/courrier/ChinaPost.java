/*
 * Looks up a parcel with one GET request whose URL ends in the upper-cased tracking code, then
 * reads the answer as JSON. parseStatus turns each entry of the srcEvent array into a
 * TrackingEvent, with its Status taken from getStatus. The events keep the order the array gives.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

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

public class ChinaPost extends SingleRequestTrackingProvider {

    /**
     * A fixed query string; getUrl appends the upper-cased code after the trailing id= parameter.
     */
    private static final String BASE_URL =
            "http://www.sao.cn/track?timeout=50&mailType=null&lang=EN&srcId=null&srcMode=null&"
                    + "dstId=null&dstMode=null&input=null&id=";

    protected Method getRequiredMethod() {
        return Method.GET;
    }

    protected String cleanHtml(String s) {
        // Collapses every whitespace run, line breaks included, to a single space before the JSON
        // check.
        String result = s.replaceAll("\\s+", " ");
        return result;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String s = cleanHtml(html);

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        final TrackingInfo status;
        // Anything not starting with an opening brace, such as an HTML error page, is treated as
        // no data and yields an empty TrackingInfo.
        if (!s.startsWith("{")) {
            status = new TrackingInfo();
        } else {
            // Parsed into plain maps and lists, so each event's fields are read by key and cast to
            // String.
            Map<String, Object> parsed = gson.fromJson(s, Map.class);
            List<TrackingEvent> events = new ArrayList<TrackingEvent>();

            List<Map<String, Object>> list = (List) parsed.get("srcEvent");

            // A missing srcEvent key leaves the event list empty instead of failing.
            if (list != null) {
                for (Map<String, Object> event : list) {
                    final String eventDate = (String) event.get("datetime");
                    final String eventStatus = (String) event.get("content");
                    String eventLocation = (String) event.get("location");

                    if (StringUtils.isEmpty(eventLocation)) {
                        eventLocation = null;
                    }

                    Status stat = getStatus(eventStatus);

                    Date date;
                    try {
                        // Only the leading yyyy-MM-dd part is read, because DateFormat.parse stops
                        // where the pattern ends. Any time text that follows is ignored, so the
                        // event lands at the start of that day.
                        date = df.parse(eventDate);
                        TrackingEvent event2 = new TrackingEvent(stat, eventStatus, date,
                                eventLocation);
                        events.add(event2);
                    } catch (ParseException e) {
                        // events with an unparseable date are skipped
                    }

                }
            }

            status = toTrackingInfo(events);
        }
        return status;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected Status getStatus(String statusDesc) {
        final Status stat;
        if (statusDesc == null) {
            stat = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();
            // Only "final delivery" maps to Entregue and every other non-null description becomes
            // Encaminhado, so this provider never reports Postado.
            if (statusDesc.contains("final delivery")) {
                stat = Status.Entregue;
            } else {
                stat = Status.Encaminhado;
            }
        }
        return stat;
    }

    @Override
    protected String getUrl(String trackingCode, String trackingPN) {
        String result =
                BASE_URL + trackingCode.toUpperCase();
        return result;
    }

    public String getMapLocation(String trackingLocation) {
        return trackingLocation;
    }
}
