/*
 * Fetches a carrier's track-and-trace page with one GET, decodes it as UTF-8 and parses its
 * four-cell rows into events. Entities are decoded over the whole page before the tags are
 * normalised and matched. Each row yields description, location, date and time. The events are
 * sorted by TrackingEvent's own ordering and not kept in page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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

public class SaudiPost extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.sp.com.sa/English/Eservices/Pages/TrackandTrace.aspx?" +
        "ShippingMethod="           + "1" +
        "&DetailedControl="         + "Path_DisplayShipmentRequestData" +
        "&TrackingNumber="
    ;

    /**
     * parseStatus reads the groups as description, location, date and time, which is a different
     * order from the other providers' tables.
     */
    private static final Pattern PATTERN = Pattern.compile("" +
        "<tr>\\s*" +
        "<td>([^<]*)</td>\\s*" +
        "<td>([^<]*)</td>\\s*" +
        "<td>([^<]*)</td>\\s*" +
        "<td>([^<]*)</td>\\s*" +
        "</tr>"
    , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The comment-removal rule only removes comments that contain no hyphen. The whitespace
        // collapse lets the "\s*" gaps between cells match.
        String s = HTMLEntities.unhtmlentities(html)
            .replaceAll("(?i)<td[^>]*>", "<td>")
            .replaceAll("(?i)<tr[^>]*>", "<tr>")
            .replaceAll("(?i)<!--[^-]*-->", "")
            .replaceAll("\\s+", " ")
        ;

        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(3).trim();
            String timestr = m.group(4).trim();
            String statusDesc = m.group(1).trim();
            // An empty description becomes null, so getStatus returns Novo and the event carries
            // no description text.
            if (StringUtils.isEmpty(statusDesc)) {
                statusDesc = null;
            }
            String location = m.group(2).trim();
            if (StringUtils.isEmpty(location)) {
                location = null;
            }

            Status status = getStatus(statusDesc);
            try {
                // The date and time cells are joined with a space: "2014-03-05" and "14:20:00"
                // parse as 5 March 2014 14:20:00. Any row whose cells do not form such a date, for
                // example a header row, fails here and is dropped.
                Date date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
        }
        // Sorting uses TrackingEvent's natural ordering, so the page's row order does not matter.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // A null description gives Novo, text containing "delivered" in any case gives Entregue,
        // and anything else gives Encaminhado.
        return (statusDesc == null) ? Status.Novo :
            statusDesc.toLowerCase().contains("delivered") ? Status.Entregue :
            Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extraInfo) {
        String url = BASE_URL +
            trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
