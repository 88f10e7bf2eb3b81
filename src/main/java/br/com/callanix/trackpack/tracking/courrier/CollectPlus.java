/*
 * Tracks Collect+ parcels by fetching a per-code page with GET and rewriting its markup into a
 * list of li blocks, each with two spans. Each block yields a description and a timestamp. A
 * location is pulled out of the description by keyword patterns, the status comes from getStatus,
 * and the events are reversed from page order.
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

public class CollectPlus extends SingleRequestTrackingProvider {
    private static final String BASE_URL = "https://www.collectplus.co.uk/track/";

    /**
     * After cleanHtml each event is an li holding two spans: group 1 is the description, group 3
     * the timestamp, and an optional leading 'at' goes to group 2 so it stays out of the date.
     */
    private static final Pattern PATTERN = Pattern.compile("<li>\\s*<span>([^<]*)</span>\\s*<span>(\\s*at\\s*)?([^<]*)</span>\\s*</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Tried in order on the whole description; the greedy leading .+ splits at the last keyword,
     * so 'Arrived at depot in Leeds' yields 'Leeds' from the first pattern. A space-bounded ' in '
     * does not match 'into', so 'into' has its own pattern.
     */
    private static final Pattern[] LOCATION_PATTERNS = {
            Pattern.compile("(?i).+\\s+in\\s+(.+)"),
            Pattern.compile("(?i).+\\s+at\\s+(.+)"),
            Pattern.compile("(?i).+\\s+into\\s+(.+)"),
            Pattern.compile("(?i).+\\s+from\\s+(.+)")
    };

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String cleanHtml(final String html) {
        // Entities are decoded first. Attributes are then dropped from table, row, cell and span
        // tags; formatting tags, links, images and comments are removed; and whitespace runs
        // collapse. Last, h2 and p become span and div becomes li, so the page takes the li/span
        // shape of PATTERN.
        return HTMLEntities.unhtmlentities(html)
                .replaceAll("(?i)<table[^>]*>", "<table>")
                .replaceAll("(?i)<td[^>]*>", "<td>")
                .replaceAll("(?i)<tr[^>]*>", "<tr>")
                .replaceAll("(?i)<span[^>]*>", "<span>")
                .replaceAll("(?i)<font[^>]*>", "")
                .replaceAll("(?i)</font>", "")
                .replaceAll("(?i)<br[^>]*>", " ")
                .replaceAll("(?i)</?[bi]>", "")
                .replaceAll("(?i)</?a[^>]*>", "")
                .replaceAll("\"", "")
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)<!--[^-]*-->", "")
                .replaceAll("(?i)</?img[^>]*/?>", "")
                .replace('\u00A0', ' ')
                .replace("h2", "span")
                .replaceAll("<p>\\s*</p>", "")
                .replace("<p>", "<span>")
                .replace("</p>", "</span>")
                .replaceAll("<div[^>]*>", "<li>")
                .replace("</div>", "</li>");
    }

    @Override
    protected TrackingInfo parseStatus(final String html, final String trackingCode) {
        // With more than two letters, yyy reads the year literally, so a four-digit year parses; a
        // timestamp looks like '14:32, Tue, ' followed by a day, a short month name and the year.
        final DateFormat df = new SimpleDateFormat("HH:mm, EEE, dd MMM yyy", Locale.US);
        final String s = cleanHtml(html);
        final Matcher m = PATTERN.matcher(s);
        final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            final String datestr = m.group(3).trim();
            String location = null;
            final String statusDesc = m.group(1).trim();
            for (final Pattern p : LOCATION_PATTERNS) {
                final Matcher m1 = p.matcher(statusDesc);
                // matches() needs the whole description to fit, and the first fitting pattern
                // wins; if none fits, location stays null.
                if (m1.matches()) {
                    location = m1.group(1);
                    break;
                }
            }
            final Status status = getStatus(statusDesc);
            try {
                final Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(final String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        } else {
            final String s = statusDesc.toLowerCase();
            // 'delivered' is tested before 'booked', so a text with both counts as delivered;
            // anything else counts as in transit.
            return s.contains("delivered") ? Status.Entregue
                    : (s.contains("booked") ? Status.Postado : Status.Encaminhado);
        }
    }

    @Override
    protected String getUrl(final String trackingCode, final String extra) {
        final String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(final String location) {
        return location;
    }
}
