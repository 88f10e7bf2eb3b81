/*
 * Scrapes the carrier's English results page, turning each four-cell row (date, time, status text,
 * location) into one event. A delivered event is moved to the page's destination city, and the
 * rows are reversed before toTrackingInfo builds the result. The request is a GET, and the search
 * URL is also returned as the referer. Rows that fail date parsing are skipped without notice.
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
 * http://www.bpost.be/etr/light/performSearch.do?searchByItemCode=true&oss_language=en&itemCodes=xxx
 */
public class BPost extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.bpost.be/etr/light/performSearch.do?" +
            "searchByItemCode=true&oss_language=en&itemCodes=";

    private static final Pattern REGEXP = Pattern.compile("<tr>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*" +
            "</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Finds the cell that follows the "City/country of destination" label; unlike REGEXP, this
     * match is case-sensitive.
     */
    private static final Pattern LOCAL_ENTREGA_REGEXP = Pattern.compile("<td>\\s*" +
            "City/country of destination\\s*</td>\\s*<td>\\s*([^<]+)\\s*</td>",
            Pattern.DOTALL | Pattern.MULTILINE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }


    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

        String s = cleanHtml(html);

        Matcher m = REGEXP.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            if ("Date".equals(datestr)) continue; // table header row
            String timestr = m.group(2).trim();
            String location = m.group(4);
            if (StringUtils.isEmpty(location)) location = null;
            else location = location.trim();

            String statusDesc = m.group(3).trim();
            Status status = getStatus(statusDesc);

            // For a delivered row, the row's own location is replaced by the first non-empty
            // destination found anywhere in the page; if none is found, the row keeps its own
            // location. The whole page is scanned again for each delivered row.
            if (status == Status.Entregue) {
                Matcher localMatcher = LOCAL_ENTREGA_REGEXP.matcher(s);
                while(localMatcher.find()) {
                    String locationTemp = localMatcher.group(1);
                    if(!StringUtils.isEmpty(locationTemp)) {
                        location = locationTemp.trim();
                        break;
                    }
                }
            }

            Date date;
            try {
                // The date and time cells are joined with a space and read as dd/MM/yyyy HH:mm.
                date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e){
                // ignore
            }
        }

        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // "delivered" is tested first, so a text holding both delivered and accepted maps to
        // Entregue; "announcement" also counts as posted.
        if (s.contains("delivered")) {
            return Status.Entregue;
        } else if (s.contains("accepted") || s.contains("announcement")) {
            return Status.Postado;
        } else {
            return Status.Encaminhado;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        // The code is upper-cased before it is appended, so lower-case input reaches the site in
        // capitals.
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
