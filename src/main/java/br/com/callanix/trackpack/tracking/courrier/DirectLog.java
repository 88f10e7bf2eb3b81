/*
 * Scrapes DirectLog's individual-tracking page through HomeAndSubmitTrackingProvider. That base
 * class is given the site home URL, the tracking page URL, POST as the method and the form fields,
 * and the returned HTML goes to parseStatus. Each five-cell table row becomes a TrackingEvent, and
 * getStatus decides its Status from the description text.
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

public class DirectLog extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://www.directlog.com.br/track_individual/index.asp";

    /**
     * Matches one row of five tag-free cells: date, time, description, location and an
     * observation.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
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
    protected Map<String, String> getPostData(String trackingCode, String extra, String previousResponse) {
        Map<String, String> data = new HashMap<String, String>();
        // tipo is always sent as '0', and the code is sent upper-cased.
        data.put("tipo", "0");
        data.put("numtracking", trackingCode.toUpperCase());
        return data;
    }

    @Override
    protected String getUrl(String trackingCode, String extra, String trackingResponse) {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        html = cleanHtml(html);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            // Skips the header row, whose first cell reads DATA.
            if ("DATA".equals(datestr)) continue;
            String timestr = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            String location = m.group(4).trim();
            if (StringUtils.isEmpty(location)) {
                location = null;
            }
            // Status is computed before the observation is appended, so observation text never
            // changes the Status.
            Status status = getStatus(statusDesc);
            String obs = m.group(5).trim();
            if (!StringUtils.isEmpty(obs)) {
                // A description 'A' with observation 'B' becomes 'A - B'. An empty observation
                // leaves the description unchanged.
                statusDesc += " - " + obs;
            }
            try {
                // The date and time cells are joined with a space to fit dd/MM/yyyy HH:mm. A row
                // that fails to parse is logged and left out.
                Date date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Events keep the page's row order.
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // The checks run in order. Text containing 'entregue' is Entregue even if it also
            // contains 'geração da remessa', which otherwise gives Postado. Any other text is
            // Encaminhado, and null is Novo.
            if (s.contains("entregue")) {
                status = Status.Entregue;
            } else if (s.contains("geração da remessa")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extra) {
        return "http://www.directlog.com.br";
    }
}
