/*
 * Tracks a shipment through an ASP.NET form, which takes two POSTs. The first POST carries no form
 * fields and returns the hidden __VIEWSTATE and __EVENTVALIDATION values and the session cookies.
 * The second POST replays those values and cookies together with the code and returns the event
 * table. parseStatus flattens the table markup and reads each two-cell row as a date and a
 * description. Events stay in page order and have no location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class CorreoParaguayo extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://tracking.correoparaguayo.gov.py:8085/rastreo/Default.aspx";

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {

        String html = getContent(trackingCode);
        TrackingInfo info;
        if (html != null) {

            // The events of the parsed result are converted again through toTrackingInfo.
            List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
            info = toTrackingInfo(list);
        } else {
            info = new TrackingInfo();
        }
        return info;
    }

    /**
     * Sends the request with the shared User-Agent and the form's own URL as Referer. The
     * connection is released even if the call fails, which is safe here because setupSecondRequest
     * reads only response headers afterwards.
     */
    private String doFirstRequest(HttpClient client, HttpMethod request) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        request.setRequestHeader("User-Agent", USER_AGENT);
        request.setRequestHeader("Referer", getReferer());

        try {
            int response = client.executeMethod(request);
            return getResponseBody(request, response);
        } finally {
            request.releaseConnection();
        }

    }

    /**
     * Fills the second POST with the code, the button value and the two hidden fields taken from
     * the first page. A field that is not on the page is sent as an empty string.
     */
    private void setupSecondRequest(String trackingCode, String firstResponse, PostMethod post, HttpMethod previousMethod) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");
        post.setParameter("TextBox1", trackingCode.toUpperCase());
        post.setParameter("Button1", "Consultar");
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTVALIDATION", eventValidation);

        // Carry the session cookies of the first response over to the second request
        Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header header : headers) {
            // Only the name=value part of each Set-Cookie is kept, so "A=1; path=/" adds "A=1; "
            // to the Cookie header.
            String cookie = header.getValue().split(";")[0] + "; ";
            sb.append(cookie);
        }

        post.addRequestHeader("Cookie", sb.toString());
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient client = buildHttpClient();


            PostMethod post = new PostMethod(BASE_URL);
            // The first POST is needed only to obtain the hidden form state and the cookies that
            // the real query must send back.
            String firstResponse = doFirstRequest(client, post);


            PostMethod postMethod = new PostMethod(BASE_URL);
            postMethod.setRequestHeader("User-Agent", USER_AGENT);
            postMethod.setRequestHeader("Referer", getReferer());

            // The first request must already have run, because this reads its body and its
            // Set-Cookie headers.
            setupSecondRequest(trackingCode, firstResponse, postMethod, post);

            try {
                int response = client.executeMethod(postMethod);
                return getResponseBody(postMethod, response);
            } finally {
                postMethod.releaseConnection();
            }

        } catch (IOException ex) {
            throw new ServiceUnavailableException(ex);
        }
    }

    /**
     * Returns the text of the first value="..." attribute after the first occurrence of name, or
     * "" when name does not appear.
     */
    private String getInputValue(String html, String name) {
        int index = html.indexOf(name);

        String value;

        if (index < 0) {
            value = "";
        } else {
            value = html.substring(index);
            // Example: for name "__VIEWSTATE" and the markup id="__VIEWSTATE" value="abc", the
            // result is "abc".
            value = value.substring(value.indexOf("value=\"") + "value=\"".length());
            value = value.substring(0, value.indexOf("\""));
        }

        return value;
    }
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Removes td and tr attributes, br and p tags and all double quotes, and collapses
        // whitespace, so each event row reduces to "<tr> <td>date</td> <td>text</td> </tr>".
        html = HTMLEntities.unhtmlentities(html).replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>").replaceAll("(?i)<br[^>]*>", "").replaceAll("(?i)<p>", "").replaceAll("(?i)</p>", "").replaceAll("\"", "").replaceAll("\\s+", " ");
        Pattern p = PATTERN;

        Matcher m = p.matcher(html);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            String datestr = m.group(1).trim();
            // Skips the header row, whose date cell is exactly this title once whitespace has been
            // collapsed.
            if (!"Fecha(a\u00f1o-mes-dia)".equals(datestr)) {
                String location = null;
                String statusDesc = m.group(2).trim();
                Date date;
                Status status = getStatus(statusDesc);
                try {
                    // Only the day is parsed, so every event of a day gets midnight. Leniency is
                    // left at its default, and a row that fails to parse is printed and dropped.
                    date = df.parse(datestr);

                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        }
        TrackingInfo info = toTrackingInfo(list);
        return info;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();
            // "entregado" is tested first, so a text containing both phrases counts as delivered;
            // "recibido del cliente" counts as posted.
            status = statusDesc.contains("entregado") ? Status.Entregue : (statusDesc.contains("recibido del cliente") ? Status.Postado : Status.Encaminhado);
        }
        return status;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
