/*
 * Tracks a parcel by posting a form whose fields getPostData builds from the upper-cased code.
 * getHomeUrl and getUrl both return the same controller address. parseStatus matches four-cell
 * table rows in the result. It takes the status from the first cell, the date from the argument of
 * a dispDate script call in the second, and the location from the fourth, and keeps the events in
 * page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

public class ChunghwaPost extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://postserv.post.gov.tw/webpost/CSController";

    /**
     * The third cell holds only a script and is matched without capturing; the date is read from
     * the quoted argument of dispDate in the second cell.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" + "<td>([^<]*)</td>\\s*"
                    + "<td>\\s*<script>dispDate\\('([^<]*)'\\)</script></td>\\s*"
                    + "<td>\\s*<script>[^<]*</script></td>\\s*" + "<td>([^<]*)</td>\\s*"
                    + "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected Method getRequiredMethod() {
        return Method.POST;
    }

    protected Map<String, String> getPostData(String trackingCode, String trackingPN,
            String homeResponse) {
        Map<String, String> data = new HashMap<String, String>();

        // Upper-cased once here, so the second toUpperCase below leaves the value unchanged.
        String s = trackingCode.toUpperCase();

        data.put("MAILNO", s.toUpperCase());
        String cmd = "POS4009_2";
        // Codes starting with "E" are sent with a different cmd value than all other codes. The
        // test runs on the upper-cased code, so a leading "e" counts too.
        if (s.startsWith("E")) {
            cmd = "POS4005_2";
        }
        data.put("cmd", cmd);
        data.put("TxnName", "");
        return data;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {

        // The date text must be a month abbreviation, day, year, hour and minute run together
        // without separators, read with English month names.
        final DateFormat df = new SimpleDateFormat("MMMddyyyyHHmm", Locale.US);

        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> events = new ArrayList<TrackingEvent>();

        Date date;
        while (m.find()) {
            String statusDesc = m.group(1).trim();

            String datetimestr = m.group(2);
            if (StringUtils.isEmpty(datetimestr)) {
                datetimestr = null;
            } else {
                datetimestr = datetimestr.trim();
            }

            String location = m.group(3).trim();
            if (StringUtils.isEmpty(location)) {
                location = null;
            }

            Status stat = getStatus(statusDesc);

            try {
                if (datetimestr != null) {
                    date = df.parse(datetimestr);
                } else {
                    date = null;
                }
                // A row with neither a date nor a location is skipped. A row with only one of them
                // is kept, possibly with a null date.
                if (date == null && location == null) {
                    continue;
                }
                TrackingEvent event =
                        new TrackingEvent(stat, statusDesc, date, location);
                events.add(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        final TrackingInfo status = toTrackingInfo(events);

        return status;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        final Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // Containing "delivered" or being exactly "delivery" counts as Entregue, "acceptance"
            // gives Postado, and any other text gives Encaminhado.
            if (s.contains("delivered") || s.equals("delivery")) {
                status = Status.Entregue;
            } else if (s.contains("acceptance")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    protected String getUrl(String trackingCode, String trackingPN, String homeResponse) {
        return BASE_URL;
    }

    public String getMapLocation(String trackingLocation) {
        return trackingLocation;
    }

    protected String getHomeUrl(String trackingCode, String trackingPN) {
        return BASE_URL;
    }
}
