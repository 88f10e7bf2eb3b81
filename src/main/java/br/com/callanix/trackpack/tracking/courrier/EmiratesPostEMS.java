/*
 * Scrapes a courier's tracking page for one code and turns each matching table into a tracking
 * event. getUrl builds the request address from the upper-cased code. parseStatus strips
 * attributes and decoration from the HTML so PATTERN can match bare tags, then keeps each table
 * whose date parses. The resulting list is reversed before toTrackingInfo, and getStatus maps each
 * description to a Status by keyword.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

public class EmiratesPostEMS extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.emiratespost.com/gpaen/gpatracktrace/OnlinetracktraceController?Status=EMSDetails&selCountry=0&hdILOflag=LO&txtPost=";
    /**
     * Group 1 is the header cell's text up to its first dash (the date) and group 2 is the rest
     * (the description). Group 4 is the third cell of the second data row; the data rows are
     * optional as a block, so a header-only table still matches, with group 4 null.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<table>\\s*<tr>\\s*<td>([^-<]*)\\s*-\\s*([^<]*)</td>\\s*</tr>\\s*(<tr>\\s*<td>[^<]*</td>\\s*<td>[^<]*</td>\\s*<td>[^<]*</td>\\s*</tr>\\s*<tr>\\s*<td>[^<]*</td>\\s*<td>[^<]*</td>\\s*<td>([^<]*)</td>\\s*(<td>[^<]*</td>\\s*<td>[^<]*</td>\\s*)?</tr>\\s*)?</table>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Day comes first, so "05/03/2012 14:30" reads as 5 March at 14:30.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        // Tags lose their attributes and spans, paragraphs, breaks and quotes go, so table cells
        // hold plain text for PATTERN; whitespace runs shrink to one space and entities are
        // decoded last.
        String s = HTMLEntities.unhtmlentities(html
                .replaceAll("(?i)<table[^>]*>", "<table>")
                .replaceAll("(?i)<td[^>]*>", "<td>")
                .replaceAll("(?i)<tr[^>]*>", "<tr>")
                .replaceAll("(?i)</?span[^>]*>", "")
                .replaceAll("(?i)<p>", "")
                .replaceAll("(?i)</p>", "")
                .replaceAll("(?i)</?br/?>", "")
                .replaceAll("\"", "")
                .replaceAll("\\s+", " "));
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            String statusDesc = m.group(2).trim();
            String location = m.group(4);
            if (StringUtils.isEmpty(location)) {
                location = null;
            } else {
                location = location.trim();
            }
            // The description gets a second decoding pass, so doubly encoded text such as
            // "&amp;amp;" ends up as "&".
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);
            // An event whose date fails to parse is dropped after its stack trace is printed;
            // parsing goes on with the next table.
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The last table on the page becomes the first element handed to toTrackingInfo.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // "posted" is tested before "delivered", so text holding both gives Postado; any other
            // text, empty included, gives Encaminhado.
            status = (s.contains("posted") ? Status.Postado : s.contains("delivered") ? Status.Entregue
                    : Status.Encaminhado);
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // extra is ignored; "ab123" becomes "...txtPost=AB123".
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        // Locations pass through unchanged.
        return location;
    }

}
