/*
 * Supplies the parts a home-then-submit provider needs for this site. The same track_single URL
 * serves as both the home page and the submit target. The POST form carries the upper-cased code
 * as TxtCon, and needsCookies returns false. parseStatus reads five-cell table rows into events
 * and sorts them by TrackingEvent's natural order.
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TikiOnLine extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://www.tiki-online.com/tracking/track_single?";

    /**
     * The five cells are date, time, description and location; the fifth cell is captured but
     * never read.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected Method getRequiredMethod() {
        return Method.POST;
    }

    /**
     * The extra value and the home response are ignored; the only field posted is the upper-cased
     * code.
     */
    protected Map<String, String> getPostData(String trackingCode, String extra, String home) {
        Map<String, String> data = new HashMap<String, String>();

        data.put("TxtCon", trackingCode.toUpperCase());

        return data;
    }

    protected boolean needsCookies() {
        return false;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
        String cleanHtml = cleanHtml(html);

        Matcher matcher = PATTERN.matcher(cleanHtml);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (matcher.find()) {
            // The date cell and time cell are joined with a space to fit "dd MMM yyyy HH:mm". The
            // header row joins to "Date time", which is skipped just below.
            String datestr = matcher.group(1).trim() + " " + matcher.group(2).trim();
            // skip the table header row
            if ("Date time".equals(datestr)) continue;
            String statusDesc = matcher.group(3).trim();
            Status status = getStatus(statusDesc);
            String location = matcher.group(4);
            // An empty location cell is stored as null, not as an empty string.
            if (StringUtils.isEmpty(location)) location = null;
            else location = location.trim();

            try {
                Date date = dateFormat.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The events are sorted by TrackingEvent's compareTo instead of being kept in page order.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null)
            return Status.Novo;
        String s = statusDesc.toLowerCase();
        if (s.contains("succeed") || s.contains("delivery"))
            return Status.Entregue;
        if (s.contains("departed"))
            return Status.Postado;
        return Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extra, String homeResponse) {
        return BASE_URL;
    }

    public String getMapLocation(String fullLocation) {
        return fullLocation;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extra) {
        return BASE_URL;
    }

}
