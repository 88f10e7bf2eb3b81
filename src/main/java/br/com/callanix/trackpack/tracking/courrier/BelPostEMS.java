/*
 * Reads the carrier's search response as UTF-8 and turns each three-cell row (timestamp, status
 * text, location) into one event. Unlike the parsers around it, it keeps the events in page order
 * without reversing them. Rows whose first cell is not a yyyy-MM-dd HH:mm:ss timestamp, such as
 * header rows, are skipped silently.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

/**
 * http://search.belpost.by/ajax/search?internal=2&item=ZZZ
 */
public class BelPostEMS extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://search.belpost.by/ajax/search?internal=2&item=";

    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String getEncoding() {
        // The Cyrillic status text must decode exactly, because getStatus compares it character
        // for character.
        return "UTF-8";
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            String datestr = m.group(1).trim();
            String statusDesc = m.group(2).trim();
            String location = m.group(3).trim();
            Status status = getStatus(statusDesc);
            Date date = null;
            try {
                // The whole first cell must hold date and time; a cell with only a date throws and
                // the row is skipped.
                date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException ignore) {
            }

        }

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        // Only the exact, case-sensitive acceptance text yields Postado. Any other text, however
        // close, yields Encaminhado, and no text maps to Entregue.
        return "Получение отправления от отправителя".equals(statusDesc) ? Status.Postado : Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
