/*
 * Tracks a shipment on a site whose query URL must be found first. getUrl fetches the start page,
 * takes the first form action from it and builds a GET URL ending in the uppercased code.
 * doGetContent fetches that URL with retries. parseStatus turns three-cell rows of date, time and
 * description into events and reverses their page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class Hermes extends SingleRequestTrackingProvider {

    /**
     * getUrl replaces $action with the discovered form action and appends the code after the
     * trailing shipmentID=.
     */
    private static final String BASE_URL = "https://www.myhermes.de$action?action=trace&receiptID=&shipmentID=";

    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Captures the value of the first double-quoted action attribute on the start page.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("action=\"([^\"]+)\"");

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String doGetContent(String url, String trackingCode, String extra) throws IOException, ServiceUnavailableException {
        // Up to ten attempts that fail with ServiceUnavailableException are each followed by a 5 s
        // pause, about 50 s in all. The eleventh attempt is made outside the loop, so its
        // exception reaches the caller. Other IOExceptions are not retried. An interrupt during a
        // pause ends the retries with the last exception and keeps the thread's interrupt flag.
        int i = 0;
        while(i < 10) {
            try {
                return super.doGetContent(url, trackingCode, extra);
            }
            catch (ServiceUnavailableException e) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            i++;
        }
        return super.doGetContent(url, trackingCode, extra);
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra) {
        Map<String, String> data = new HashMap<String, String>();
        // The code is uppercased and the receipt number field is sent empty.
        data.put("auftragsNummer", trackingCode.toUpperCase());
        data.put("quittungsNummer", "");
        data.put("button", "Sendungsstatus anzeigen");
        return data;
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        // Every matching row becomes an event, even one whose date and time fail to parse; such an
        // event keeps a null date.
        while(m.find()) {
            String datestr = m.group(1).trim();
            String timestr = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            String location = null;
            Status status = getStatus(statusDesc);

            Date date = null;
            try {
                date = df.parse(datestr + " " + timestr);
            }
            catch (ParseException e) {
                // empty
            }
            list.add(new TrackingEvent(status, statusDesc, date, location));
        }
        // Reversed so that the last matching row on the page comes first in the list given to
        // toTrackingInfo.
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
            // The Postado sentence is compared against lowercased text, so the literal, including
            // the escaped ü, must stay all lowercase; "zugestellt" is checked first.
            status = s.contains("zugestellt") ? Status.Entregue : 
                     s.contains("die sendungsdaten wurden an die hermes logistik gruppe \u00fcbermittelt.") ? Status.Postado : Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) throws ServiceUnavailableException {
        // This GET goes to the start page, not the tracking URL, through a fresh client from
        // buildHttpClient.
        GetMethod get = new GetMethod("http://myhermes.de");
        try {
            HttpClient client = buildHttpClient();
            client.executeMethod(get);
            String response = get.getResponseBodyAsString();
            Matcher m = URL_PATTERN.matcher(response);
            // If the page has no action attribute, the site root is returned and the tracking code
            // is not added to it.
            if(!m.find()) {
                return "http://" + "www.myhermes.de";
            }
            String action = m.group(1);
            // The action text is placed right after the host name, before the query string, and
            // the uppercased code then fills the shipmentID parameter.
            String url = BASE_URL.replace("$action", action) + trackingCode.toUpperCase();
            return url;
        }
        catch(Exception e) {
            // Any exception here, including one from a null response body, is wrapped as
            // ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
        finally {
            get.releaseConnection();
        }
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
