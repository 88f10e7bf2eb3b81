/*
 * Tracks an eSpeedPost item with one POST to tracking.php through SingleRequestTrackingProvider.
 * getPostData sends the upper-cased number with fixed form fields. parseStatus then turns each
 * two-cell result row into a TrackingEvent with no location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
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

public class ESpeedPost extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.espeedpost.com/get/tracking.php";

    /**
     * Matches rows of two tag-free cells: date-time and description.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>", 
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("lang", "EN");
        data.put("todo", "gettrackingresult");
        data.put("type", "f1");
        data.put("number", trackingCode.toUpperCase());
        data.put("email", "");
        data.put("code", "");
        return data;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        html = cleanHtml(html);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            // Skips the header row, whose first cell reads 'Date and time'.
            if ("Date and time".equals(datestr)) continue;
            // The table has no location column, so every event gets a null location.
            String location = null;
            String statusDesc = m.group(2).trim();
            Status status = getStatus(statusDesc);
            try {
                // The cell must fit yyyy-MM-dd HH:mm:ss. Otherwise the stack trace is printed and
                // the row dropped.
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // 'delivered' is tested first, so text containing both it and 'posted' is Entregue.
            // 'electronic information' or 'posted' gives Postado.
            if (s.contains("delivered")) {
                status = Status.Entregue;
            } else if (s.contains("electronic information") || s.contains("posted")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // The number travels in the form body, so the URL is the same for every code.
        return BASE_URL;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
