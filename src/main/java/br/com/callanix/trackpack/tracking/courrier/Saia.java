/*
 * Fetches a carrier's shipment tracing page with one GET and turns its four-column history table
 * into tracking events. getUrl appends the upper-cased code to BASE_URL. parseStatus first
 * rewrites the HTML so that row and cell tags are bare and font and bold tags are gone, and then
 * cuts the text at the "Shipment History" heading. It matches rows with PATTERN and maps each
 * description to a Status through getStatus. The matched list is reversed before toTrackingInfo,
 * so the last row on the page becomes the first event.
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

public class Saia extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.saiasecure.com/tracing/b_manifest.asp?m=2" +
        "&UID=&PWD=&SID=DS9DB34470381&PRONum1=";

    /**
     * Its groups are, in order, date, time, description and location. A cell may contain no tag,
     * which is why parseStatus strips font and bold tags before matching.
     */
    private static final Pattern PATTERN = Pattern.compile(
        "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // There are two formats because a row may have no time. Both are built on each call, so no
        // SimpleDateFormat instance is shared between threads.
        DateFormat dateOnlyFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);

        // Attributes are dropped so that PATTERN's bare tags match, and whitespace runs are
        // collapsed so that the "\s*" gaps between tags hold. For example, `<TD
        // class="x"><font>12/01/14</font></TD>` becomes `<td>12/01/14</td>`.
        String s = html
            .replaceAll("(?i)<td[^>]*>", "<td>")
            .replaceAll("(?i)<tr[^>]*>", "<tr>")
            .replaceAll("(?i)</?font[^>]*>", "")
            .replaceAll("(?i)</?b[^>]*>", "")
            .replaceAll("\\s+", " ")
        ;

        // If the heading is absent, the whole page is searched, so any other four-cell row can
        // also become an event.
        int startIndex = s.indexOf("Shipment History");
        String history = startIndex >= 0 ? s.substring(startIndex) : s;

        Matcher m = PATTERN.matcher(history);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        String currentDate = null;
        while (m.find()) {
            String datestr = m.group(1).trim();
            if ("Date".equals(datestr)) {
                // ignora cabeçalho
                continue;
            }

            try {
                // A blank date cell means the row shares the date of the last row that had one. A
                // blank one before any dated row gives no event.
                if (StringUtils.isEmpty(datestr)) {
                    datestr = currentDate;
                } else {
                    currentDate = datestr;
                }
                if (datestr == null) {
                    continue;
                }
                String timestr = m.group(2).trim();
                String statusDesc = m.group(3).trim();
                String location = m.group(4).trim();
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }

                // Entities are decoded only in the description, so getStatus matches on plain
                // text; the date, time and location stay as matched.
                statusDesc = HTMLEntities.unhtmlentities(statusDesc);
                Status status = getStatus(statusDesc);
                Date date = null;
                // For example, "12/01/14" with "3:45 PM" parses as 3:45 PM on 1 Dec 2014. A blank
                // time gives midnight of that date.
                if (StringUtils.isEmpty(timestr)) {
                    date = dateOnlyFormat.parse(datestr);
                } else {
                    date = dateTimeFormat.parse(datestr + " " + timestr);
                }
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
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
            // Matching is case-insensitive, by substring and in order. "Delivered to customer"
            // gives Entregue, and both "delivery appointment" and any other text give Encaminhado.
            // Null gives Novo, but parseStatus always passes a trimmed non-null string.
            String s = statusDesc.toLowerCase();
            if (s.contains("pickup from customer")) {
                status = Status.Postado;
            } else if (s.contains("delivered")) {
                status = Status.Entregue;
            } else if (s.contains("delivery appointment")) {
                status = Status.Encaminhado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extraInfo) {
        // The code is upper-cased before being appended, so a null trackingCode throws
        // NullPointerException.
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
