/*
 * Fetches a tracking page by GET and reads five-cell table rows of location, date, time, status
 * code and description as events. parseStatus cleans the HTML with the inherited cleanHtml and
 * skips the header row, whose date cell reads 'Date'. It parses the date and time together and
 * drops rows that fail. Events are then sorted with their natural ordering before toTrackingInfo,
 * so the result does not follow the page's row order.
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
 * URL: http://www.gms-express.com/tracking.asp?a=5&action=track&step=2&trackType=D&trackBy=CNNO&vAWB=<br>
 */
public class GMSExpress extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.gms-express.com/tracking.asp?a=5&action=track&step=2&trackType=D&trackBy=CNNO&vAWB=";

    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
                    "<td>([^<]*)</td>\\s*" + // location 
                    "<td>([^<]*)</td>\\s*" + // date
                    "<td>([^<]*)</td>\\s*" + // time
                    "<td>([^<]*)</td>\\s*" + // status code
                    "<td>([^<]*)</td>\\s*" + // status desc
                    "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Expects e.g. '5/3/2014 14:20 Hrs': day before month, leading zeros optional, and the
        // literal 'Hrs' after the time cell.
        DateFormat df = new SimpleDateFormat("d/M/yyyy HH:mm 'Hrs'", Locale.US);

        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(2).trim();
            // The header row's date cell is exactly 'Date'; only that row is skipped.
            if(!"Date".equals(datestr)) {
                String timestr = m.group(3).trim();
                String datetime = datestr + " " + timestr;

                // An empty location cell becomes null; otherwise the trimmed text is kept.
                String location = m.group(1);
                if(!StringUtils.isEmpty(location)) {
                    location = location.trim();
                } else {
                    location = null;
                }

                // The status code cell is never read; only the description drives the status.
                String statusDesc = m.group(5).trim();
                Status status = getStatus(statusDesc);
                try {
                    Date date = df.parse(datetime);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorted with TrackingEvent's natural ordering rather than reversed.
        Collections.sort(list);
        
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // An exact match after lower-casing: only a description of exactly 'delivered' counts as
        // delivered, so 'Delivered to desk' stays in transit.
        return statusDesc == null ?
                Status.Novo :
                statusDesc.toLowerCase().equals("delivered") ? Status.Entregue :
                        Status.Encaminhado;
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
