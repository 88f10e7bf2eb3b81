/*
 * Fetches a tracking page, retrying while the server returns an error page, then normalizes the
 * HTML and reads its four-cell table rows as events. parseStatus decodes entities, strips
 * attributes from td and tr tags, removes font and div tags and simple comments, collapses
 * whitespace, and starts the search at the first 'Week'. Each row gives the date, location and
 * status from its first, third and fourth cells. Rows with unparseable dates are printed and
 * dropped, and the list is reversed before toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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

public class FourPX extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://en.4px.cc/Track.html?objTrackDto.hawbCode=";
    
    /**
     * The second cell is matched but not captured. The bare <td> and <tr> tags only match after
     * parseStatus has removed their attributes.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
                    "<td>([^<]*)</td>\\s*" +  // date
                    "<td>[^<]*</td>\\s*" +
                    "<td>([^<]*)</td>\\s*" +  // location
                    "<td>([^<]*)</td>\\s*" +  // status
                    "</tr>",                         
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    // Retries up to three times while the server answers with an error page
    @Override
    protected String doGetContent(String url, String trackingCode, String extraData) throws ServiceUnavailableException, IOException {
        String html = null;
        // Makes at most three fetches and pauses 5 s after every failed one, including the last,
        // so a total failure takes about 15 s. The last response is returned as is, even if it is
        // null or the error page. An interrupt during a pause returns it at once and keeps the
        // thread's interrupt flag.
        for(int i = 0; i < 3; i++) {
            html = super.doGetContent(url, trackingCode, extraData);
            if(html != null && !html.contains("Struts Problem Report")) {
                break;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return html;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Entities are decoded before the tag cleanup, so text captured from the cells is already
        // decoded.
        html = HTMLEntities.unhtmlentities(html);
        // Attributes are dropped so the pattern's bare tags can match, and font and div wrappers
        // are removed so cells hold plain text. Whitespace is collapsed last, which turns line
        // breaks inside cells into single spaces. The comment rule only removes comments that
        // contain no '-'.
        html = html.replaceAll("(?i)<td[^>]*>", "<td>")
            .replaceAll("(?i)<tr[^>]*>", "<tr>")
            .replaceAll("(?i)</?font[^>]*>", "")
            .replaceAll("(?i)</?div[^>]*>", "")
            .replaceAll("<!--[^-]*-->", "")
            .replaceAll("\\s+", " ");

        // Rows before the first 'Week' are ignored; if the word is absent, the whole page is
        // searched.
        int index = html.indexOf("Week");
        if(index >= 0) {
            html = html.substring(index);
        }

        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String statusDesc = m.group(3).trim();
            String location = m.group(2).trim();
            if(StringUtils.isEmpty(location)) {
                location = null;
            }
            String datestr = m.group(1).trim();
            Status status = getStatus(statusDesc);

            try {
                // Dates look like 2014-03-05 14:20:00; a row whose first cell has another form,
                // such as a header, fails here and is skipped.
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The page's last row is placed first.
        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // 'delivered' is tested first, so it wins over 'shipment information received'; any
            // other text is in transit.
            return s.contains("delivered") ? Status.Entregue :
                    s.contains("shipment information received") ? Status.Postado :
                    Status.Encaminhado ;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
    
}
