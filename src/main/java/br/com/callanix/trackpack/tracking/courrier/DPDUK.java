/*
 * Scrapes an English-language HTML tracking page fetched by GET, with its own address as referer.
 * parseStatus matches table rows of five plain-text cells read as date, time, location and
 * description. It skips label rows and rows with a blank date, joins date and time for parsing,
 * and maps the description through getStatus. Rows whose timestamp fails to parse are dropped, and
 * the events are reversed from page order before toTrackingInfo.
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

public class DPDUK extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.dpd.co.uk/tracking/trackingSearch.do?search.searchType=0&search.searchScope=&search.parcelNumber=";

    /**
     * Each row needs five tag-free td cells. The fifth cell is matched but never read.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*" +
                    "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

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
        DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);

        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);

        List<TrackingEvent> list = new ArrayList<>();

        while (m.find()) {
            String datestr = m.group(1).trim();
            // A date cell reading "Date Time" cannot parse, so that row is skipped before any
            // other cell is read.
            if ("Date Time".equals(datestr)) {
                continue;
            }
            String timestr = m.group(2).trim();

            // A blank date cell means no event, so the row produces nothing rather than an
            // exception.
            if (!StringUtils.isEmpty(datestr)) {

                final String statusDesc = m.group(4).trim();
                String location = m.group(3).trim();
                location = StringUtils.isEmpty(location) ? null : location;

                final Status status = getStatus(statusDesc);

                try {
                    // Date and time are joined with one space to fit "dd MMM yyyy HH:mm", and
                    // Locale.US lets English month abbreviations such as Mar parse.
                    final Date date = df.parse(datestr + " " + timestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;

        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();

            // "delivered" is tested first, so a text mentioning both delivery and pick-up counts
            // as Entregue. A null text gives Novo and anything else gives Encaminhado.
            if (statusDesc.contains("delivered")) {
                status = Status.Entregue;
            } else if (statusDesc.contains("pick-up")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String customer) {
        String url = BASE_URL + trackingCode;
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
