/*
 * Submits a tracking code through a form: getUrl reads the home argument as HTML and takes the
 * action of the form named tracking, falling back to the fixed home URL. The code is POSTed there
 * uppercased as generalCode, with UTF-8 encoding. parseStatus reads each cell:[...] entry as date,
 * status and location, skips the header row, and sorts the events before toTrackingInfo.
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

public class ACSCourier extends HomeAndSubmitTrackingProvider {
    /**
     * Matches four fields that contain no commas, so a value with a comma in it prevents the
     * match; the fourth field is never read.
     */
    private static final Pattern PATTERN = Pattern.compile("cell:\\[([^,]+),([^,]+),([^,]+),([^,]+)\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Without DOTALL, the form tag and its name attribute must sit on one line.
     */
    private static final Pattern FORM_PATTERN = Pattern.compile("<form\\s+action=\"([^\"]+)\".*name=\"tracking\".*>");

    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra, String home) {
        Map<String, String> data = new HashMap<>();
        data.put("generalCode", trackingCode.toUpperCase());
        return data;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

        String s = cleanHtml(html);

        List<TrackingEvent> list = new ArrayList<>();
        Matcher m = PATTERN.matcher(s);

        while (m.find()) {
            String datestr = m.group(1).trim();

            // skip the header row
            if ("Date".equals(datestr)) {
                continue;
            }

            String location = m.group(3);
            // Blank locations become null instead of an empty string.
            location = StringUtils.isEmpty(location) ? null : location.trim();

            String statusDesc = m.group(2).trim();

            Status status = getStatus(statusDesc);

            Date date;
            try {
                date = df.parse(datestr);
                TrackingEvent details = new TrackingEvent(status, statusDesc, date, location);
                list.add(details);
            } catch (ParseException e) {
                // An unparsable date drops only that row.
                e.printStackTrace();
            }
        }
        // Events are ordered by TrackingEvent's natural order, not by their order on the page.
        Collections.sort(list);

        return toTrackingInfo(list);
    }

    private String getAction(String html) {
        Matcher m = FORM_PATTERN.matcher(html);
        return m.find() ? m.group(1) : getHomeUrl(null, null);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // Runs exact, case-sensitive substring checks in order, so delivery text wins over pickup
        // text. Descriptions that match neither are Encaminhado.
        return statusDesc == null ? Status.Novo : //
                statusDesc.contains("ΠΑΡΑΔΟΣΗ") ? Status.Entregue : //
                        statusDesc.contains("ΠΑΡΑΛΑΒΗ ΑΠΟ ΠΕΛΑΤΗ") ? Status.Postado : //
                                Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extra, String home) {
        String url = getAction(home);
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extra) {
        return "https://www.acscourier.net/el/";
    }

}
