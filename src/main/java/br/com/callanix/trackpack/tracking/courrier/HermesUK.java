/*
 * Tracks a shipment through a URL that carries both the tracking number and a postcode, reading
 * three-cell rows of date, time and description. Rows whose date and time fail to parse are
 * dropped. The rest are reversed from page order before toTrackingInfo wraps them, and getStatus
 * maps their text to statuses.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

public class HermesUK extends SingleRequestTrackingProvider {

    private static final String BASE_URL =
            "https://www.hermes-europe.co.uk/hermes/customersearch.htm?trackingNumber=$1&Postcode=$2";

    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        // POST is asked for even though getUrl puts both search values in the URL query.
        return Method.POST;
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while(m.find()) {
            String datestr = m.group(1).trim();
            String timestr = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            String location = null;
            Status status = getStatus(statusDesc);
            // Unlike Hermes, a row whose cells are not a parsable date and time is left out
            // entirely.
            try {
                Date date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            }
            catch (ParseException e) {
                // empty
            }
        }
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if(statusDesc == null) {
            status = Status.Novo;
        }
        else {
            String s = statusDesc.toLowerCase();
            // "pick-up request" may appear anywhere in the text, but "collected" must be the whole
            // lowercased description, so "collected by courier" becomes Encaminhado.
            status = s.contains("delivered") || s.contains("signature from customer") ?
                      Status.Entregue :
                      s.contains("pick-up request") || s.equals("collected") ?
                      Status.Postado :
                      Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) throws ServiceUnavailableException {
        // extra holds the postcode and must not be null; it is uppercased and all whitespace is
        // removed, so "ab12 3cd" is sent as AB123CD.
        String url = BASE_URL.replace("$1", trackingCode.toUpperCase())
                             .replace("$2", extra.toUpperCase().replaceAll("\\s+", ""));
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
