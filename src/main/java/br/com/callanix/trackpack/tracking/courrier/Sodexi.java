/*
 * Tracks a shipment with one GET request: getUrl appends the upper-cased code to a fixed search
 * URL, and parseStatus turns the returned table into tracking events. The page is first cut by
 * cleanHtml to the part that starts at "Parcel". Each four-cell row then becomes an event with a
 * status, a location and a dd:MM:yyyy HH:mm timestamp. Header rows and rows whose dates do not
 * parse are dropped.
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

/**
 * External site: http://tracing.sodexi.fr/sigma/TRACKING.jspm?partner=sodexi&from=&to=&lang=en&search={search_criteria}
 *
 */
public class Sodexi extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://tracing.sodexi.fr/sigma/TRACKING.jspm?partner=sodexi&from=&to=&lang=en&search=";
    /**
     * Matches a row of exactly four plain-text cells: status, location, date and observation. A
     * cell that holds any nested tag stops the row from matching, so that row is skipped silently.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String content, final String trackingCode) {
        // A fresh instance per call keeps parsing free of shared state, since SimpleDateFormat is
        // not thread-safe. Colons separate the day, month and year.
        DateFormat df = new SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.US);

        String s = this.cleanHtml(content);
        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            //ignore headers by comparing Day with the third column header
            String datestr = m.group(3).trim();
            if (!"Day".equals(datestr)) {
                String location = m.group(2);
                if (StringUtils.isEmpty(location)) {
                    location = null;
                } else {
                    location = location.trim();
                }
                String statusDesc = m.group(1).trim();
                // Status is decided from the status cell alone, before the observation is
                // appended, so the observation text never changes it.
                final Status status = getStatus(statusDesc);

                String observation = m.group(4).trim();
                if (!StringUtils.isEmpty(observation)) {
                    // For example, status "Delivered" with observation "Signed" gives the
                    // description "Delivered - Signed".
                    statusDesc += " - " + observation;
                }
                try {
                    Date date = df.parse(datestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException e) {
                    // A row whose date does not parse is printed to stderr and left out, and the
                    // loop goes on with the next row.
                    e.printStackTrace();
                }
            }
        }

        // Reverses page order, so the last matched row becomes the first event.
        Collections.reverse(list);

        return this.toTrackingInfo(list);
    }

    @Override
    protected String cleanHtml(String html) {
        String s = super.cleanHtml(html);
        int index = s.indexOf("Parcel");
        // Only an occurrence after the start counts: if "Parcel" is absent (-1) or at index 0, the
        // whole cleaned text is kept.
        return index > 0 ? s.substring(index) : s;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // Matches "delivered" in any case anywhere in the text, so "Parcel Delivered" gives
        // Entregue. Null gives Novo and anything else gives Encaminhado.
        return statusDesc == null ? Status.Novo : statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extraInfo) {
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String city) {
        // The location text is returned unchanged as the map location.
        return city;
    }
}
