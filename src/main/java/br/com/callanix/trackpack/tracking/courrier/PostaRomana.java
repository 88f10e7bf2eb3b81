/*
 * Fetches the Romanian post tracking page and turns its three-cell table rows into tracking
 * events. This class gives the SingleRequestTrackingProvider superclass a GET method and a URL
 * ending in the upper-cased tracking code. It also supplies the row parsing and the status
 * mapping.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostaRomana extends SingleRequestTrackingProvider {
    private static final String BASE_URL = "http://85.120.232.6:8080/tt2/middle_detalii.jsp?cod_trimitere=";
    private static final Pattern PATTERN = Pattern
            .compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                     Pattern.DOTALL
                              | Pattern.CASE_INSENSITIVE);

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(final String html, final String code) {
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            // Skips the header and title rows, which also have three cells but hold labels instead
            // of a date.
            if (!"Data (ZZ LL AAAA)".equals(datestr) && !"Track&Trace urmarire electronica".equals(datestr)) {
                String timestr = m.group(2).trim();
                String statusDesc = m.group(3).trim();
                // The text after the last hyphen becomes the location: "Intrare - Oficiu 5" gives
                // the description "Intrare" and the location "Oficiu 5". Text without a hyphen
                // keeps a null location.
                int index = statusDesc.lastIndexOf('-');
                String local = null;
                if (index >= 0) {
                    local = statusDesc.substring(index + 1).trim();
                    statusDesc = statusDesc.substring(0, index).trim();
                }
                Status status = getStatus(statusDesc);
                try {
                    // The date and time cells are joined with a space to fit "dd.MM.yyyy HH:mm".
                    // Rows that fail to parse are logged and skipped.
                    Date data = df.parse(datestr + " " + timestr);
                    list.add(new TrackingEvent(status, statusDesc, data, local));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Events stay in page order, since nothing sorts them here.
        return toTrackingInfo(list);
    }

    protected Status getStatus(String desc) {
        Status status;
        if (desc == null) {
            status = Status.Novo;
        } else {
            desc = desc.toLowerCase();
            // Only the delivered phrase is recognized. All other text maps to Encaminhado, and
            // null maps to Novo.
            if (desc.contains("predat la destinatar")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    protected String getUrl(final String trackingCode, final String extraInfo) {
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    public String getMapLocation(final String location) {
        return location;
    }
}
