/*
 * Tracks a shipment with a single GET of a detail page and reads it as three-cell table rows of
 * description, date and location. doGetContent refetches the page while it still says the shipment
 * has not been processed. parseStatus keeps only rows that have a date and reverses the page order
 * before building the TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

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

public class CorreosChile extends SingleRequestTrackingProvider {

    /**
     * The code is appended upper-cased by getUrl.
     */
    private final String BASEURL = "http://courier.correos.cl/seguimientoweb/Detalle.aspx?envio=";
    /**
     * Each row has three cells, read as description, date and location; surrounding whitespace
     * inside cells is tolerated.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String doGetContent(String url, String trackingCode, String extraInfo) throws ServiceUnavailableException, IOException {
        String html = null;
        // Makes up to three fetches and waits 5 seconds after each page saying the shipment is not
        // yet processed. If the third page still says so, it is returned after a final wait, so up
        // to 15 seconds can be spent sleeping. An interrupt during a wait returns the last page at
        // once and keeps the thread's interrupt flag.
        for (int i = 0; i < 3; ++i) {
            html = super.doGetContent(url, trackingCode, extraInfo);
            // Any page without this sentence ends the loop and is returned as is.
            int contains = html.indexOf("aun no ha sido procesado por CorreosChile");
            if (contains >= 0) {
                try {
                    Thread.sleep(5000); // Sleeping for 5 seconds
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                break;
            }

        }
        return html;

    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        TrackingInfo info;
        // A null page gives an empty TrackingInfo instead of an exception.
        if (html == null) {

            info = new TrackingInfo();
        } else {
            // "H" allows one-digit hours such as "5-03-2014 9:05"; rows whose date does not fit
            // are printed and dropped.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy H:mm", Locale.US);
            html = cleanHtml(html);
            Pattern p = PATTERN;

            Matcher m = p.matcher(html);

            List<TrackingEvent> list = new ArrayList<TrackingEvent>();

            while (m.find()) {
                String statusDesc = m.group(1).trim();
                String datestr = m.group(2).trim();
                // Rows with an empty date cell, such as headers or spacer rows, are skipped.
                if (!StringUtils.isEmpty(datestr)) {
                    String location = m.group(3).trim();
                    Date date;
                    Status status = getStatus(statusDesc);
                    try {
                        date = df.parse(datestr);

                        list.add(new TrackingEvent(status, statusDesc, date, location));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Events are kept in reverse page order instead of being sorted by date.
            Collections.reverse(list);
            info = toTrackingInfo(list);
        }
        return info;
    }

    @Override
    protected String getUrl(String trackingCode, String extraInfo) {
        return BASEURL + trackingCode.toUpperCase();
    }

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.GET;
    }

    @Override
    protected Status getStatus(String statusDescription) {
        // Returns null for a null description. A description containing "entregado", in any case,
        // counts as delivered; any other text counts as in transit.
        return (statusDescription == null ? null : (statusDescription.toLowerCase().contains("entregado") ? Status.Entregue : Status.Encaminhado));
    }
}
