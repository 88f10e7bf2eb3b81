/*
 * Tracks a waybill by POSTing a fixed form to one endpoint, which also serves as the home URL,
 * then reads three-cell rows of date, time and description. cleanHtml cuts the page so it starts
 * at 'Event Details' before delegating to the parent. parseStatus matches the rows, skips the
 * header whose first cell is 'Date', and keeps the events in page order with no location. Rows
 * whose date and time fail to parse are printed and dropped.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

public class GlobeFlight extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://tracking.parcelperfect.com/waybill.php";

    /**
     * There is no leading <tr>, so the pattern takes the last three cells before each </tr>,
     * however many cells the row has.
     */
    private static final Pattern PATTERN = Pattern.compile(
        "<td>([^<]*)</td>\\s*" +
                "<td>([^<]*)</td>\\s*" +
                "<td>([^<]*)</td>\\s*" +
                "</tr>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extraData, String homeContent) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("ppCust", "107");
        parameters.put("linkcust1", "0");
        parameters.put("linkcust2", "0");
        parameters.put("linkcust3", "0");
        parameters.put("userName", "");
        parameters.put("accArray", "");
        parameters.put("DBHost", "127.0.0.1:/pperfect/sqldata/ppweb.gdb");
        parameters.put("waybill", trackingCode.toUpperCase());
        return parameters;
    }

    @Override
    protected String cleanHtml(String html) {
        // Cutting before the parent's cleanup stops anything above the event heading from
        // matching; if the heading is missing, the whole page is used.
        int index = html.indexOf("Event Details");
        if(index >= 0){
            html = html.substring(index);
        }
        return super.cleanHtml(html);
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The date and time cells are joined, e.g. '05.03.2014' and '14:20:00' give '05.03.2014
        // 14:20:00'.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

        html = cleanHtml(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        Matcher m = PATTERN.matcher(html);
        while (m.find()) {
            String datestr = m.group(1).trim();
            if(!"Date".equals(datestr)) {
                String timestr = m.group(2).trim();
                // The rows carry no place, so every event has a null location.
                String location = null;
                String statusDesc = m.group(3).trim();
                Status status = getStatus(statusDesc);
                try {
                    Date date = df.parse(datestr + " " + timestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Events go out in the page's own order, without reversing or sorting.
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if(statusDesc == null) {
            return Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // 'delivered' is tested before the collection phrases, so it wins when both appear;
            // any other text is in transit.
            return
                s.contains("delivered") ? Status.Entregue :
                (s.contains("ready for collection") || s.contains("collected from origin address")) ? Status.Postado :
                        Status.Encaminhado;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String extraData, String homeContent) {
        // The same address serves as home and submit URL; the form data alone carries the code.
        return BASE_URL;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extraData) {
        return BASE_URL;
    }
}
