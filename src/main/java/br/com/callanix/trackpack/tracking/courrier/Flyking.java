/*
 * Fetches a tracking page by GET for the upper-cased code and turns its seven-cell table rows into
 * tracking events. parseStatus passes the page through the inherited cleanHtml, matches each row
 * and skips the header row. Each remaining row becomes an event: getStatus sets the status from
 * the two status cells, and the country, city and local cells are joined into the location. Rows
 * whose date and time fail to parse are printed and dropped, and the remaining events keep page
 * order when they go to toTrackingInfo.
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL: http://www.flykingonline.com/WebFCS/cnotequery.aspx?cnoteno=<br>
 */
public class Flyking extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.flykingonline.com/WebFCS/cnotequery.aspx?cnoteno=";

    /**
     * Every cell must be a bare <td> holding no markup, because each group excludes '<'; a row
     * with attributes or nested tags is not matched at all.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
                    "<td>([^<]*)</td>\\s*" + // date
                    "<td>([^<]*)</td>\\s*" + // time
                    "<td>([^<]*)</td>\\s*" + // country
                    "<td>([^<]*)</td>\\s*" + // city
                    "<td>([^<]*)</td>\\s*" + // local
                    "<td>([^<]*)</td>\\s*" + // status (dlvd to)
                    "<td>([^<]*)</td>\\s*" + // status (name)
                    "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Built per call because SimpleDateFormat keeps mutable parse state; it expects the joined
        // cells in a form like 05/03/2014 14:20:00.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            String timestr = m.group(2).trim();
            String dateTime = datestr + " " + timestr;
            // The header row's date and time cells join to exactly 'Date Time', so only that row
            // is skipped; every other match is treated as data.
            if (!"Date Time".equals(dateTime)) {
                String statusTo = m.group(6).trim();
                String statusFrom = m.group(7).trim();
                // The delivered-to cell is followed by the name cell when that is non-empty, e.g.
                // 'Dlvd. to' and 'RECEPTION' give 'Dlvd. to RECEPTION', which getStatus then
                // classifies.
                String statusDesc = statusTo;
                if(!StringUtils.isEmpty(statusFrom)){
                    statusDesc += " " + statusFrom;
                }
                Status status = getStatus(statusDesc);

                String country = m.group(3).trim();
                String city = m.group(4).trim();
                String local = m.group(5).trim();

                // Non-empty parts are joined with ' - ', so country 'IN', an empty city and local
                // 'HUB' give 'IN - HUB'; if all three are empty the location becomes null, not an
                // empty string.
                String location = country;
                if(!StringUtils.isEmpty(city)) {
                    location += (StringUtils.isEmpty(location) ? "" : " - ") + city;
                }
                if(!StringUtils.isEmpty(local)) {
                    location += (StringUtils.isEmpty(location) ? "" : " - ") + local;
                }
                if(StringUtils.isEmpty(location)) {
                    location = null;
                }

                try {
                    Date date = df.parse(dateTime);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // This is a case-insensitive substring test: any description containing 'dlvd. to' is
        // delivered, any other text is in transit, and null is new.
        return statusDesc == null ? Status.Novo :
                statusDesc.toLowerCase().contains("dlvd. to") ? Status.Entregue :
                        Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // The code is upper-cased and appended to the query without URL encoding.
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
