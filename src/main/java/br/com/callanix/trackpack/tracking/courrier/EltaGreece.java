/*
 * Fetches ELTA Courier's result for a code by GET, with the upper-cased code appended to the br
 * parameter. Each four-cell table row (description, then date, time and location) is parsed into a
 * TrackingEvent. The events are sorted before being turned into a TrackingInfo, and getStatus maps
 * the description text onto a Status.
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Courier do Grécia 
 */
public class EltaGreece extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.elta-courier.gr/en/webservice_client.php?br=";

    /**
     * Matches rows of four tag-free cells; a row with markup in any cell is not matched.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        html = cleanHtml(html);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(2).trim();
            String timestr = m.group(3).trim();
            // Location is tested before trimming: an empty cell becomes null and any other value
            // is trimmed.
            String location = m.group(4);
            if (StringUtils.isEmpty(location)) {
                location = null;
            } else {
                location = location.trim();
            }
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            try {
                // The joined date and time must fit dd-MM-yyyy HH:mm. Rows that fail are printed
                // and skipped.
                Date date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Sorts by TrackingEvent's natural ordering, so the page's row order does not carry
        // through.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // 'delivered' gives Entregue, then 'pick up' gives Postado. Other text is Encaminhado
            // and null is Novo.
            if (s.contains("delivered")) {
                status = Status.Entregue;
            } else if (s.contains("pick up")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
