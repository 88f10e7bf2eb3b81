/*
 * Fetches the tracking page by GET and extracts history entries written as text after line breaks,
 * in the form 'status at date, location'. parseStatus cuts the page at the travel-history heading
 * when it is present, then matches each entry, sets its status from the description and parses its
 * date. Entries whose date fails to parse are printed and skipped. The list is reversed before
 * toTrackingInfo, so the page's last entry comes first.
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
 * URL: http://www.flytexpress.com/Tracking.aspx?orderid=<br>
 */
public class FlytExpress extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.flytexpress.com/Tracking.aspx?orderid=";

    /**
     * The groups are greedy, so the status runs to the last ' at ' and the date runs to the last
     * comma before the next tag. For example, 'Arrived at hub at 2014-3-5 9:05:00, SHENZHEN' gives
     * status 'Arrived at hub', date '2014-3-5 9:05:00' and location 'SHENZHEN'.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<br[^>]*>\\s*" +
                    "([^<]+)\\s+at\\s+" + // status
                    "([^<]+),\\s*" +       // date
                    "([^<]+)",   // location
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Single-digit month, day and hour parse, e.g. 2014-3-5 9:05:00.
        DateFormat df = new SimpleDateFormat("yyyy-M-d H:mm:ss", Locale.US);

        // If the heading is absent, the whole page is searched, and any earlier text after a <br>
        // that holds ' at ' and a comma is also read as an entry.
        int index = html.indexOf("Shipment Travel History");
        if(index >= 0) {
            html = html.substring(index);
        }

        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(2).trim();
            String location = m.group(3);
            if(!StringUtils.isEmpty(location)) {
                location = location.trim();
            } else {
                location = null;
            }
            
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The page's last entry is placed first before the result is built.
        Collections.reverse(list);
        
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // Phrases are checked in order, so text containing both 'delivered' and 'electronic
            // data received' counts as delivered.
            return s.contains("delivered") ? Status.Entregue :
                    s.contains("electronic data received") ? Status.Postado :
                    Status.Encaminhado ;
        }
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
