/*
 * Queries Indonesian Post's EMS view page by POST through HomeAndSubmitTrackingProvider. The same
 * page serves as home URL, submit URL and Referer. getPostData picks a service code from the
 * tracking number's first letter, and parseStatus reads each four-cell table row, location first,
 * into a TrackingEvent.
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

public class EMSIndonesianPost extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://ems.posindonesia.co.id/emsview1.php";

    /**
     * Matches rows of four tag-free cells: location, date, time and description.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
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
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra, String previousResponse) {
        Map<String, String> data = new HashMap<String, String>();
        // The code is upper-cased here, so the prefix tests below match either case.
        String s = trackingCode.toUpperCase();
        data.put("txtBarcode", s.toUpperCase());
        String cmd = "IPOS";
        // The first letter selects the jk service: E gives EMS, C gives PPLN, R gives RLN, and
        // anything else, an empty code included, gives IPOS. For example, 'ee123' is sent as
        // 'EE123' with jk=EMS.
        if (s.startsWith("E")) {
            cmd = "EMS";
        } else if (s.startsWith("C")) {
            cmd = "PPLN";
        } else if (s.startsWith("R")) {
            cmd = "RLN";
        }
        data.put("jk", cmd);
        data.put("submit", "Search");
        return data;
    }

    @Override
    protected String getUrl(String trackingCode, String extra, String trackingResponse) {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        html = cleanHtml(html);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            // Cells are read out of order because the table puts location first and the
            // description last.
            String statusDesc = m.group(4).trim();
            String datestr = m.group(2).trim();
            String timestr = m.group(3).trim();
            String location = m.group(1).trim();
            if (StringUtils.isEmpty(location)) {
                location = null;
            }
            Status status = getStatus(statusDesc);
            try {
                // Date and time are joined to fit dd-MM-yyyy HH:mm. Any row that does not parse is
                // logged and skipped.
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
            // 'delivered' or 'final delivery' gives Entregue, then 'posting' gives Postado,
            // checked in that order. Other text is Encaminhado and null is Novo.
            if (s.contains("delivered") || s.contains("final delivery")) {
                status = Status.Entregue;
            } else if (s.contains("posting")) {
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
        return BASE_URL;
    }

}
