/*
 * Fetches the courier's tracking-detail page for the upper-cased code and scrapes its event table.
 * parseStatus rewrites the markup so each row is bare tr/td tags around plain text. It reads each
 * row as description, date and location, reverses page order and hands the list to toTrackingInfo.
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

public class OnTrac extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "https://www.ontrac.com/trackingdetail.asp?tracking=";
    /**
     * Matches only rows of exactly three tag-free cells; a row with a fourth cell or nested markup
     * is skipped.
     */
    private static final Pattern ROW_PATTERN = Pattern
            .compile(
                    "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Locale.US makes MMM read English month abbreviations, and the AM/PM marker follows the
        // minutes directly.
        DateFormat df = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
        // Attributes are stripped so the bare tags in ROW_PATTERN match. p, br and quote
        // characters are removed so cells hold plain text, though p tags with attributes stay.
        String s = html.replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>")
                .replaceAll("(?i)<br[^>]*>", "").replaceAll("(?i)<p>", "").replaceAll("(?i)</p>", "").replaceAll("\"", "").replaceAll("\\s+", " ");

        Matcher m = ROW_PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<>();
        while (m.find()) {
            String statusDesc = m.group(1).trim();
            String datestr = m.group(2).trim();
            String location = m.group(3).trim();
            // Only the description is entity-decoded; date and location keep any entities.
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // data entry maps to Status.Postado and is tested before delivered.
        return (s.contains("data entry")) ? Status.Postado : ((s.contains("delivered")) ? Status.Entregue : Status.Encaminhado);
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
