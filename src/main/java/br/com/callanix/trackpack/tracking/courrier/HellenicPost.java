/*
 * Tracks an item in two requests through HomeAndSubmitTrackingProvider: a GET of the home page,
 * then a POST of the uppercased code to the results page. parseStatus reads seven-cell rows for
 * location and description. It then walks the page's sDate script values to set the events' dates
 * in order. getEncoding asks for a Greek charset, and neither the URL nor the form uses the home
 * response.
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

public class HellenicPost extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://212.205.82.71/trackandtrace/ShowResults.asp";
    private static final String HOME_URL = "http://212.205.82.71/trackandtrace/Default.asp";

    /**
     * Each match is a seven-cell row with no markup inside any cell; only the second cell
     * (location) and the third (description) are read.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern DATE_PATTERN = Pattern.compile("var sDate = new String\\(([^)]+)\\);", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("ItemID", trackingCode.toUpperCase());
        data.put("Submit1", "");
        return data;
    }

    @Override
    protected String cleanHtml(String html) {
        // Removing h6 tags lets cells that wrap their text in a heading still match PATTERN, whose
        // cell groups stop at the first '<'.
        return super.cleanHtml(html).replaceAll("(?i)</?h6>", "");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The format expects yyyy/MM/dd immediately followed by HH:mm:ss, with no separator
        // between date and time.
        DateFormat df = new SimpleDateFormat("yyyy/MM/ddHH:mm:ss", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while(m.find()) {
            String location = m.group(2);
            // Rows whose location StringUtils.isEmpty reports as empty are skipped here, so they
            // never take an sDate value.
            if(StringUtils.isEmpty(location)) {
                continue;
            }
            location = StringUtils.isEmpty(location) ? null : location.trim();
            String statusDesc = m.group(3).trim();
            // The header row, whose description cell reads "Description" in any case, is dropped.
            if(statusDesc.equalsIgnoreCase("Description")) {
                continue;
            }
            Status status = getStatus(statusDesc);
            list.add(new TrackingEvent(status, statusDesc, null, location));
        }

        // The n-th sDate value sets the date of the n-th kept event, so both must appear in the
        // same order. Values beyond the kept events are left unused. An unparsable value leaves
        // that event's date null.
        m = DATE_PATTERN.matcher(s);
        int i = 0;
        while(i < list.size() && m.find()) {
            String datestr = m.group(1).trim();
            Date date = null;
            try {
                date = df.parse(datestr);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            TrackingEvent event = list.get(i++);
            event.setDate(date);
        }

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // A null description is Novo, text containing "delivered" in any case is Entregue, and
        // anything else is Encaminhado.
        return statusDesc == null ? Status.Novo :
               statusDesc.toLowerCase().contains("delivered") ? Status.Entregue :
               Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extra, String homeResponse) {
        return BASE_URL;
    }

    @Override
    protected String getEncoding() {
        return "ISO-8859-7";
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extra) {
        return HOME_URL;
    }

}
