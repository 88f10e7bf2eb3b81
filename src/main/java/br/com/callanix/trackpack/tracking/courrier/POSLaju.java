/*
 * Fetches the tracking page by GET with the upper-cased code appended and scrapes three-column
 * table rows. parseStatus runs the inherited cleanHtml, reads each row as date, description and
 * location, reverses page order and hands the events to toTrackingInfo.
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

public class POSLaju extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.poslaju.com.my/pos_tracking.aspx?connoteno=";
    /**
     * Only rows of exactly three tag-free cells match; others are skipped.
     */
    private static final Pattern HTML_REGEXP = Pattern.compile(
            "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Day and month need no padding, and the time is on a 24-hour clock with seconds.
        DateFormat df = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.US);
        String s = cleanHtml(html);

        Matcher m = HTML_REGEXP.matcher(s);
        List<TrackingEvent> list = new ArrayList<>();
        while (m.find()) {
            String dateStr = m.group(1).trim();
            // Description is the middle column and location the last.
            String location = m.group(3).trim();
            String statusDesc = m.group(2).trim();
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(dateStr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                // An unparseable date drops only that row.
                e.printStackTrace();
            }
        }
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // The code is appended without any encoding.
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    protected Status getStatus(String statusDescription) {
        if (statusDescription == null) {
            return Status.Novo;
        }
        String s = statusDescription.toLowerCase();
        // delivered is tested first, so it wins over posting. posting or picked up from the sender
        // gives Status.Postado, and anything else Status.Encaminhado.
        return (s.contains("delivered")) ? Status.Entregue : ((s.contains("posting") || s.contains("picked up from the sender") ) ? Status.Postado : Status.Encaminhado);
    }
}
