/*
 * Tracks a shipment by fetching one GET page addressed by two codes and scraping its transaction
 * blocks. cleanHtml normalizes the page and marks each transaction div with a separator.
 * parseStatus splits on that separator, reads each block's heading date and makes an event of
 * every plain-text list item, classified by getStatus and kept in page order.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewZealandCouriers extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.nzcouriers.co.nz/nzc/servlet/ITNG_TAndTServlet?page=1&VCCA=Enabled&Key_Type=Ticket&product_code=$1&serial_number=$2#Detail_0";
    /**
     * Group 1 is the heading's em text and group 2 the block's list items. Greedy .+ with DOTALL
     * runs to the last closing ul/div in its input, so parseStatus matches one separated segment
     * at a time.
     */
    private static final Pattern TRANSACTION_PATTERN = Pattern
            .compile(
                    "<div class=\"transaction\">\\s*<h3>[^<]+<em>([^<]+)</em>\\s*</h3>\\s*<ul>\\s*((\\s*<li>(.+)</li>\\s*)+)\\s*</ul>\\s*</div>\\s*",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Items holding nested tags do not match and give no event.
     */
    private static final Pattern ITEM_PATTERN = Pattern.compile("<li>([^<]+)</li>", Pattern.CASE_INSENSITIVE
            | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String cleanHtml(String html) {
        // Entities are decoded before the literal replacements, which expect plain text. a.m. and
        // p.m. become AM/PM for the date format, bracketed em text is unwrapped, img tags are
        // dropped and br tags become spaces.
        return HTMLEntities.unhtmlQuotes(HTMLEntities.unhtmlentities(html))
                .replace("xmlns=\"http://www.w3.org/1999/xhtml\"", "").replaceAll("\\s+", " ").replace("a.m.", "AM")
                .replace("p.m.", "PM").replaceAll("<em>\\(([^)]+)\\)</em>", "<em>$1</em>")
                .replace("<div class=\"transaction\">", "-- SEPARATOR -- <div class=\"transaction\">")
                .replaceAll("(?i)</?img[^>]*/?>", "").replaceAll("(?i)<br[^>]*>", " ");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("h:mma d/M/yyyy", Locale.US);
        String s = cleanHtml(html);

        List<TrackingEvent> list = new ArrayList<>();
        String[] array = s.split("-- SEPARATOR -- ");
        for (String segment : array) {
            Matcher transactionMatcher = TRANSACTION_PATTERN.matcher(segment);
            while (transactionMatcher.find()) {
                String datestr = transactionMatcher.group(1).trim();
                String eventsHtml = transactionMatcher.group(2).trim();

                Matcher itemMatcher = ITEM_PATTERN.matcher(eventsHtml);
                while (itemMatcher.find()) {
                    final String statusDesc = itemMatcher.group(1).trim();
                    Status status = getStatus(statusDesc);
                    try {
                        // Brackets are stripped again for headings that the em rule in cleanHtml
                        // did not unwrap.
                        datestr = datestr.replace("(", "").replace(")", "");
                        Date date = df.parse(datestr);
                        // This page gives no location. An unparseable date drops only this event.
                        list.add(new TrackingEvent(status, statusDesc, date, null));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // picked up is tested first, so text with both picked up and delivered maps to
        // Status.Postado. signed for also counts as Status.Entregue.
        return (s.contains("picked up")) ? Status.Postado
                : ((s.contains("delivered") || s.contains("signed for")) ? Status.Entregue : Status.Encaminhado);
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // extra is required here: a null value throws NullPointerException on toUpperCase.
        String url = BASE_URL.replace("$1", trackingCode.toUpperCase()).replace("$2", extra.toUpperCase());
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
