/*
 * Scrapes a Swedish-language HTML tracking page fetched by GET, with the tracking code upper-cased
 * into the query. parseStatus reads table rows of four plain-text cells as location, status text,
 * explanation and timestamp, lets a non-blank explanation replace the status text, and maps the
 * result through getStatus. Rows with unparseable timestamps are dropped, and the remaining events
 * are reversed from page order before toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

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

public class DHLServicePoint extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://service.apport.net/customers/dhl/servicepoint/trackAndTrace.do?language=sv&method=search&queryConsNo=";

    /**
     * Rows must have exactly four tag-free td cells. Rows with markup inside a cell, or with a
     * different cell count, never match.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*" +
                    "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }


    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Timestamps must carry seconds plus a fractional part after a dot, such as a time of
        // 12:30:00.0 following the year-month-day date.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);

        List<TrackingEvent> list = new ArrayList<>();

        while (m.find()) {
            String datestr = m.group(4).trim();
            // A timestamp cell holding the literal Tid cannot parse as a date, so that row is
            // skipped outright.
            if ("Tid".equals(datestr)) {
                continue;
            }

            String statusDesc = m.group(2).trim();

            String explanation = m.group(3).trim();
            // A non-blank explanation replaces the status cell as the description.
            if(!StringUtils.isEmpty(explanation)) {
                statusDesc = explanation;
            }

            String location = m.group(1).trim();
            // A blank location becomes null rather than an empty string.
            location = StringUtils.isEmpty(location) ? null : location;

            final Status status = getStatus(statusDesc);

            try {
                final Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;

        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();

            // Only these two exact sentences are recognised, ignoring case. Any other text, even a
            // close variant, counts as Encaminhado.
            if (statusDesc.equalsIgnoreCase("Din sändning är inlämnad på DHL SERVICE POINT.")) {
                status = Status.Postado;
            } else if (statusDesc.equalsIgnoreCase("Mottagaren har hämtat ut sändningen.")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String customer) {
        // The code is upper-cased before it is appended, so lower-case input yields the same
        // query.
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
