/*
 * Fetches a parcel's history with one GET request and reads it from a five-cell HTML table.
 * parseStatus takes the second cell as the date and the third as the description, and skips the
 * header row. It passes the events to toTrackingInfo in reverse page order, and no location is
 * ever set.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChronoPostPortugal extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.chronopost.pt/track-trace?track-id=";

    /**
     * Matches rows of exactly five cells without tags; a row whose cells still hold markup after
     * cleanHtml does not match.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*"
                    + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*"
                    + "<td>([^<]*)</td>\\s*" + "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The Portuguese locale means the MMM field is matched against Portuguese month
        // abbreviations.
        final DateFormat df = new SimpleDateFormat("yyyy/MMM/d, HH:mm:ss", new Locale("pt",
                "PT"));

        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);

        String eventStatus;
        String eventLocation;

        List<TrackingEvent> events = new ArrayList<TrackingEvent>();

        while (m.find()) {
            String datestr = m.group(2).trim();
            // The table header has "Data" in its date column and would otherwise fail to parse.
            if ("Data".equals(datestr)) {
                continue;
            }
            eventLocation = null;

            eventStatus = m.group(3).trim();

            final Status stat = getStatus(eventStatus);

            Date date;
            try {
                // Rows with an unparseable date are logged and skipped.
                date = df.parse(datestr);
                TrackingEvent event =
                        new TrackingEvent(stat, eventStatus, date, eventLocation);
                events.add(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        Collections.reverse(events);

        final TrackingInfo status = toTrackingInfo(events);

        return status;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        final Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            final String s = statusDesc.toLowerCase();
            // Delivery phrases are checked before "postado" or "pickup", so a description
            // containing "prova de entrega" gives Entregue even if it also mentions pickup.
            if (s.contains("entregue") || s.contains("prova de entrega")) {
                status = Status.Entregue;
            } else if (s.contains("postado") || s.contains("pickup")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    protected String getUrl(String trackingCode, String trackingPN) {
        String result = BASE_URL + trackingCode.toUpperCase();
        return result;
    }

    public String getMapLocation(String trackingLocation) {
        return trackingLocation;
    }
}
