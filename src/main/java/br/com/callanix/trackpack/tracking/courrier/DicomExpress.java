/*
 * Tracks a DicomExpress shipment in two steps. First a POST with the upper-cased code goes to the
 * show.do page. Its Set-Cookie response headers are copied into a Cookie header on a GET to the
 * same page, and that GET's body is scraped. getTrackingInfo drives the chain getContent,
 * doFirstRequest, setupSecondRequest, doSecondRequest, then hands the HTML to parseStatus, which
 * turns each two-cell table row into a TrackingEvent. An IOException anywhere in getContent is
 * rethrown as ServiceUnavailableException.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class DicomExpress extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://www.dicomexpress.com/services/dextrak/home/show.do";

    /**
     * Matches one table row of exactly two tag-free cells, date-time then description. A row with
     * markup inside a cell does not match and is ignored, and CASE_INSENSITIVE lets upper-case
     * tags match too.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "</tr>", 
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    protected Map<String, String> getPostData(String trackingCode, String extra) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("wbs[0]", trackingCode.toUpperCase());
        data.put("summary", "track_shipments");
        data.put("locale", "en");
        data.put("detail", "");
        data.put("ix", "0");
        return data;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Expects a two-digit year, month and day, a literal ' - ' and 24-hour time. A new
        // instance is made on each call because SimpleDateFormat holds mutable parsing state.
        DateFormat df = new SimpleDateFormat("yy/MM/dd - HH:mm", Locale.US);
        html = cleanHtml(html);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            // The table's header row carries this text in its first cell and is skipped.
            if ("Date - Time".equals(datestr)) continue;
            String location = null;
            String statusDesc = m.group(2).trim();
            Status status = getStatus(statusDesc);
            // A row whose first cell does not fit the date pattern is dropped without any message.
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
            }
        }
        // Reverses the page's row order before the list goes to toTrackingInfo.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        // null maps to Novo. Otherwise a description containing 'delivered' or 'signature' in any
        // case is Entregue and everything else is Encaminhado, so this provider never yields
        // Postado.
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            if (s.contains("delivered") || s.contains("signature")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    /**
     * Sends the upper-cased code with fixed summary and locale fields. The executed method is
     * returned so setupSecondRequest can read its response headers.
     */
    private PostMethod doFirstRequest(HttpClient client, String code) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        PostMethod post = new PostMethod(BASE_URL);
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());

        post.setParameter("wbs[0]", code.toUpperCase());
        post.setParameter("summary", "track_shipments");
        post.setParameter("locale", "en");
        try {
            client.executeMethod(post);
        } finally {
            post.releaseConnection();
        }
        return post;
    }

    private String doSecondRequest(HttpClient client, GetMethod request) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        String htmlresponse;
        try {
            // The status code is passed to getResponseBody along with the method, and the
            // connection is released in finally whether or not reading succeeds.
            int response = client.executeMethod(request);
            htmlresponse = getResponseBody(request, response);
        } finally {
            request.releaseConnection();
        }
        return htmlresponse;
    }

    private String getContent(String trackingCode, String extra) throws ServiceUnavailableException {
        try {
            HttpClient client = buildHttpClient();

            PostMethod firstRequest = doFirstRequest(client, trackingCode);
            // The follow-up GET carries its other form fields in the query string. Only the
            // session cookies from the first POST tie it to the tracking code.
            GetMethod secondRequest = new GetMethod("http://www.dicomexpress.com/services/dextrak/home/show.do?locale=en&detail=&ix=0");
            try {
                // Must run after doFirstRequest, because the cookies are taken from that response.
                setupSecondRequest(trackingCode, extra, firstRequest, secondRequest);
                return doSecondRequest(client, secondRequest);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    private void setupSecondRequest(String trackingCode, String extra, HttpMethod previousMethod, GetMethod post) {
        Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header header : headers) {
            // Keeps only the name=value part before the first ';' and drops attributes, so
            // 'SID=abc; Path=/' becomes 'SID=abc; '. Pairs are joined with '; ' and leave a
            // trailing separator. With no Set-Cookie headers the Cookie header is an empty string.
            String cookie = header.getValue().split(";")[0] + "; ";
            sb.append(cookie);
        }
        post.addRequestHeader("Cookie", sb.toString());
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    /**
     * Declared final so subclasses cannot replace the two-request flow. A null body yields an
     * empty TrackingInfo instead of being parsed.
     */
    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        String html = getContent(trackingCode, extraInfo);
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }
}
