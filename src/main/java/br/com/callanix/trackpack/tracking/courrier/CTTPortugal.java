/*
 * Scrapes the carrier's object search page. doGetContent fetches through the parent and turns the
 * site's apology page into a ServiceUnavailableException. parseStatus reads each six-cell row into
 * one event, and getMapLocation turns an event location into a query ending in PORTUGAL. Rows with
 * bad dates are dropped after the trace is printed, and the list is reversed from page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

/**
 * http://www.ctt.pt/feapl_2/app/open/objectSearch/cttObjectSearch.jspx?showResults=true&pesqObjecto.objectoId=xxx
 */
public class CTTPortugal extends SingleRequestTrackingProvider {

    private static final String URL =
            "http://www.ctt.pt/feapl_2/app/open/objectSearch/cttObjectSearch.jspx?showResults=true&pesqObjecto.objectoId=";

    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null){
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // Delivery is tested before acceptance; "aceitação" matches only if the accented
        // characters were decoded intact.
        if(s.contains("entrega conseguida")) {
            return Status.Entregue;
        } else if(s.contains("aceitação")){
            return Status.Postado;
        } else {
            return Status.Encaminhado;
        }
    }

    @Override
    protected String doGetContent(String urlStr, String trackingCode, String obs) throws ServiceUnavailableException,
            IOException {
        String html = super.doGetContent(urlStr, trackingCode, obs);
        if (html != null) {
            // The apology text marks a page with no tracking data; raising
            // ServiceUnavailableException keeps it from being parsed as an empty history. A null
            // response passes through unchanged.
            boolean b = html.contains(
                    "Pedimos desculpa mas de momento não é possível satisfazer o seu pedido");
            if (b) {
                throw new ServiceUnavailableException("Pedimos desculpa mas de momento não é possível satisfazer o seu pedido");
            }
        }
        return html;
    }

    @Override
    public String getMapLocation(String location) {
        // Removes "C.O." markers, with or without inner spaces, and any letters in parentheses, so
        // "LISBOA C. O. (LX)" becomes "LISBOA, PORTUGAL".
        return location.replaceAll("C\\.\\s*O\\.", "")
                .replaceAll("(?i)\\([a-z]+\\)", "").trim() + ", PORTUGAL";
    }

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // Collapsing all whitespace to single spaces puts the table on one line; each cell is
        // trimmed afterwards.
        String s = HTMLEntities.unhtmlentities(html)
                .replaceAll("(?i)<td[^>]*>", "<td>")
                .replaceAll("(?i)<tr[^>]*>", "<tr>")
                .replaceAll("\\s+", " ");
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        int groupCount = 5;
        while (m.find()) {
            // Of the six cells, 1 is the date, 2 the time, 3 the status text and 5 the location;
            // cells 4 and 6 are not used.
            String location = m.group(groupCount);
            location = location.trim();
            // A second entity decoding resolves doubly escaped text: "&amp;amp;" is left as
            // "&amp;" by the whole-page pass and becomes "&" here.
            location = HTMLEntities.unhtmlentities(location);
            String datetemp = m.group(1).trim();
            String time = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);
            Date date;
            String dateStr = datetemp + " " + time;
            try {
                // The joined date and time cells are read as yyyy/MM/dd HH:mm.
                date = df.parse(dateStr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        return URL + trackingCode;
    }
}
