/*
 * Reads this courier's summary page as a set of labelled fields rather than an event list; the
 * page is fetched with the uppercased code appended to BASE_URL. parseStatus gathers "label:
 * value" cells into a map. It then builds at most one TrackingEvent from the Status field, taking
 * the date and location from the pickup or delivery fields according to the status.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AFLWiz extends SingleRequestTrackingProvider {
    private static final String BASE_URL = "http://trackntrace.aflwiz.com/Wiz_Summary.jsp?shpntnum=";
    /**
     * Captures the label before the colon and the text after the span; the value's trailing spaces
     * are trimmed later.
     */
    private static final Pattern PATTERN = Pattern.compile("<td>\\s*<span>([^<]*):\\s*</span>\\s*([^<]*)\\s*</td>\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        Map<String, String> data = new HashMap<String, String>();

        while (m.find()) {
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            // A repeated label keeps its last value.
            data.put(key, value);
        }

        String statusDesc = data.get("Status");

        TrackingInfo info;
        // With no Status field, an empty list goes to toTrackingInfo.
        if (StringUtils.isEmpty(statusDesc)) {
            info = toTrackingInfo(list);
        } else {
            Status status = getStatus(statusDesc);
            String datestr = null;
            String location = null;
            Date date = null;

            // Only Postado and Entregue carry a date and location; Encaminhado yields an event
            // with both null.
            if (status == Status.Postado) {
                datestr = data.get("Pick up date");
                location = data.get("Origin");
            } else if (status == Status.Entregue) {
                datestr = data.get("Delivered date");
                location = data.get("Destination");
            }

            if (datestr != null) {
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                try {
                    date = df.parse(datestr);
                } catch (ParseException e) {
                    // An unparsable date discards the event, and the empty list is returned rather
                    // than an event without a date.
                    return toTrackingInfo(list);
                }
            }

            TrackingEvent details = new TrackingEvent(status, statusDesc, date, location);
            list.add(details);
            info = toTrackingInfo(list);
        }
        return info;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // "picked" is tested first, so text containing both words maps to Postado.
            status = s.contains("picked") ? Status.Postado : s.contains("delivered") ? Status.Entregue : Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
