/*
 * Scrapes an English-language HTML tracking page for a parent provider. getUrl builds the address,
 * cleanHtml strips a placeholder token after the parent's own cleaning, and parseStatus reads
 * every three-cell table row as date, location and description. Each row becomes a TrackingEvent
 * whose Status comes from getStatus, and events keep the page's row order. Unlike the other
 * parsers here, a date that fails to parse keeps the event with a null date instead of dropping
 * it.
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DHLGermany extends DHL {

    private static final String BASE_URL = "http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=en&rfn=&extendedSearch=true&idc=";

    /**
     * Cells may not contain tags, so only rows of plain-text cells match. Whitespace between tags
     * is allowed, and DOTALL lets it span lines.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*" +
                    "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;

        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();

            // Delivery is tested first, so a text naming both outcomes counts as Entregue. The
            // long sentence is lowercased before comparison, so it must equal the whole
            // description, not just appear in it.
            if (statusDesc.contains("successfully delivered")) {
                status = Status.Entregue;
            } else if (statusDesc.contains("posted")
                    || statusDesc
                    .equals("The instruction data for this shipment have been provided by the sender to DHL electronically"
                            .toLowerCase())) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String customer) {
        return BASE_URL + trackingCode;
    }

    @Override
    protected Locale getLocale() {
        return Locale.US;
    }

    @Override
    protected String cleanHtml(String html) {
        // The parent's cleanup runs first, and then this literal marker is removed wherever it
        // appears.
        return super.cleanHtml(html).replace("#nolp.result.label.event.oclock#", "");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // English weekday abbreviations and a literal trailing h are expected, as in "EEE,
        // dd.MM.yy 14:05 h". Locale.US is what lets the weekday names parse.
        DateFormat df = new SimpleDateFormat("EEE, dd.MM.yy HH:mm 'h'", getLocale());
        html = cleanHtml(html);

        Matcher m = PATTERN.matcher(html);

        List<TrackingEvent> list = new ArrayList<>();

        while (m.find()) {
            String datestr = m.group(1);
            if (StringUtils.isEmpty(datestr)) {
                continue;
            }
            datestr = StringUtils.isEmpty(datestr) ? null : datestr.trim();

            String statusDesc = m.group(3).trim();
            statusDesc = StringUtils.isEmpty(statusDesc) ? null : statusDesc;
            String location = m.group(2).trim();
            // A location cell reading -- or left blank means no location and is stored as null.
            location = "--".equals(location) ? null : location;
            location = StringUtils.isEmpty(location) ? null : location;

            final Status status = getStatus(statusDesc);
            Date date = null;
            if (datestr == null) {
                date = null;
            } else {
                try {
                    // On a parse failure the exception is printed and date stays null, but the
                    // event is still added below.
                    date = df.parse(datestr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            list.add(new TrackingEvent(status, statusDesc, date, location));
        }

        return toTrackingInfo(list);
    }
}
