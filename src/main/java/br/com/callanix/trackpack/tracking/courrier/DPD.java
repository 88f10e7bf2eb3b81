/*
 * Scrapes an English-language HTML tracking page fetched by GET and read as UTF-8, sending the
 * page's own address as referer. parseStatus matches table rows of six plain-text cells but reads
 * only the first three, as timestamp, location and description. Label rows and blank-timestamp
 * rows are skipped, digits are removed from locations, and rows whose timestamp fails the US
 * 24-hour format are dropped. Events keep the page's order when passed to toTrackingInfo.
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
 * DPD tracking.
 */
public class DPD extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "https://extranet.dpd.de/cgi-bin/delistrack?typ=1&lang=en&pknr=";

    /**
     * Each row needs exactly six tag-free td cells. The last three are matched but never read.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*" +
                    "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);

        List<TrackingEvent> list = new ArrayList<>();

        while (m.find()) {
            String datestr = m.group(1).trim();
            if ("Date Time".equals(datestr)
                    || StringUtils.isEmpty(datestr)) {
                continue;
            }

            String statusDesc = m.group(3).trim();
            String location = m.group(2).trim();
            // The class [\d+] matches one digit or a plus sign, so every digit is removed together
            // with the whitespace around it, and "Hamburg 20457" becomes "Hamburg".
            location = StringUtils.isEmpty(location) ? null : location.replaceAll("\\s*[\\d+]\\s*", "");

            final Status status = getStatus(statusDesc);

            try {
                // The format expects the month first and a 24-hour clock, as in "MM/dd/yyyy
                // 14:05". A row that fails is dropped after its exception is printed.
                final Date date = df.parse(datestr);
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
            statusDesc = statusDesc.toLowerCase();

            // "delivered" is tested first, so a text mentioning both delivery and pick-up counts
            // as Entregue.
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
