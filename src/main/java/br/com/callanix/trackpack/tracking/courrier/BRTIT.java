/*
 * Parses the carrier's shipment detail page. Entities are decoded and attributes stripped from tr
 * and td tags, so a plain four-cell pattern can find each row of date, time, location and status
 * text. Each row becomes one event. Rows with unparseable dates are dropped after the trace is
 * printed, and the list is reversed from page order before toTrackingInfo builds the result.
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

/**
 * http://as777.brt.it/vas/sped_det_show.hsm?
 *          referer=sped_numspe_par.htm&RicercaNumeroSpedizione=Search&Nspediz=yyy
 */
public class BRTIT extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://as777.brt.it/vas/sped_det_show.hsm?" +
            "referer=sped_numspe_par.htm&RicercaNumeroSpedizione=Search&Nspediz=";

    private static final Pattern HTML_REGEXP = Pattern.compile("<tr>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*" +
            "</tr>", Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        // Rewriting every td and tr opening tag to its bare form lets HTML_REGEXP ignore classes
        // and styles; entities are decoded before that so cell text comes out as plain characters.
        String s = HTMLEntities.unhtmlentities(html)
                .replaceAll("(?i)<td[^>]*>", "<td>")
                .replaceAll("(?i)<tr[^>]*>", "<tr>");
        Matcher m = HTML_REGEXP.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String dateStr = m.group(1);
            String timeStr = m.group(2);
            // An empty time cell becomes midnight so the row still parses against the HH:mm part
            // of the format.
            if ("".equals(timeStr)) timeStr = "0:00";
            String location = m.group(3);
            if (location != null) {
                // Collapses runs of whitespace and closes the gap before a slash, so "MILANO   /
                // MI" becomes "MILANO/ MI".
                location = location.replaceAll("\\s+", " ").trim().replace(" /", "/");
            }
            // Status text is collapsed to single spaces the same way, so getStatus and the stored
            // description see one-line text.
            String statusDesc = m.group(4).replaceAll("\\s+", " ").trim();
            Status status = getStatus(statusDesc);
            Date date;
            try {
                date = df.parse(dateStr + " " + timeStr);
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
        if (statusDesc == null){
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // Pickup texts, in English or Italian, are checked before "delivered", so a text
        // containing both words maps to Postado.
        if(s.contains("collected") || s.contains("ritirata")) {
            return Status.Postado;
        } else if(s.contains("delivered")){
            return Status.Entregue;
        } else {
            return Status.Encaminhado;
        }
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
