/*
 * Makes a single request to BASE_URL with the upper-cased code appended and reads the page as
 * ISO-8859-1. parseStatus normalizes the markup itself and turns each five-cell row into an event,
 * with the status from the fifth cell and a date taken only from the origin row. Events come out
 * in reverse page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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

public class TourlineExpress extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.tourlineexpress.com/owebpart/TourOnTrack/totunenvio.asp?i=ES&s=";
    private static final Pattern PATTERN = Pattern
            .compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        html = HTMLEntities.unhtmlentities(html);
        // Entities are decoded first. Then comments that contain no '-' are removed, attributes
        // are stripped from td and tr, strong tags and all double quotes are dropped, and
        // whitespace is collapsed, so PATTERN sees bare tags.
        String cleanHtml = html.replaceAll("<!--[^-]*-->", "").replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>")
                .replaceAll("(?i)<strong[^>]*>", "").replaceAll("(?i)</strong[^>]*>", "").replaceAll("\"", "").replaceAll("\\s+", " ");
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        Matcher matcher = PATTERN.matcher(cleanHtml);
        while (matcher.find()) {
            String dataoutOrig = matcher.group(2);
            // The location is always null.
            String lastLocal = null;
            String statusDesc = matcher.group(5);
            Status status = getStatus(statusDesc);
            try {
                // only the origin event carries a usable date
                Date date = null;
                // A date is parsed from the second cell only for Postado rows, which are those
                // with "origen" in the status; all other events keep a null date. A Postado row
                // whose second cell is not dd/MM/yyyy is printed and skipped.
                if (status == Status.Postado) date = dateFormat.parse(dataoutOrig);
                list.add(new TrackingEvent(status, statusDesc, date, lastLocal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reversing puts the events in the opposite order to the page before they are wrapped.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) return Status.Novo;
        String s = statusDesc.toLowerCase();
        if (s.contains("origen")) return Status.Postado;
        if (s.contains("entregado")) return Status.Entregue;
        return Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String postalCode) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    /**
     * The location text is used for maps unchanged.
     */
    public String getMapLocation(String fullLocation) {
        return fullLocation;
    }

    @Override
    protected String getEncoding() {
        return "ISO-8859-1";
    }

}
