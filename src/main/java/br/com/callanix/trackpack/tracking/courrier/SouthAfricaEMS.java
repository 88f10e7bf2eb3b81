/*
 * Fetches tracking events from a form page in two requests that share one HttpClient. A POST with
 * no parameters loads the form. A second POST then sends the tracking code together with the
 * hidden state fields and session cookies copied from the first response. getTrackingInfo drives
 * this through getContent and hands the HTML to parseStatus, which normalizes the markup and turns
 * three-cell rows of status, date and location into events. An IOException in either request
 * surfaces as ServiceUnavailableException.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * External site: http://ems.sapo.co.za/EmsWebSite/IPSTracking.aspx
 */
public class SouthAfricaEMS extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://ems.sapo.co.za/EmsWebSite/IPSTracking.aspx";
    /**
     * Expects three bare cells per row. It only matches once parseStatus has stripped attributes
     * and inline tags, because a cell may not contain any '<'.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        String html = getContent(trackingCode);

        TrackingInfo info;

        if (html != null) {
            // parseStatus already returns a TrackingInfo; its event list is taken out and passed
            // through toTrackingInfo again.
            List<TrackingEvent> list = this.parseStatus(html, trackingCode).getEvents();
            info = this.toTrackingInfo(list);
        } else {
            // A null body gives an empty TrackingInfo instead of an exception.
            info = new TrackingInfo();
        }

        return info;
    }

    /**
     * Do first request
     *
     * @param client  HttpClient instance
     * @param request HttpMethod instance
     * @return Response body as String instance
     * @throws java.io.IOException Invalid Request
     * @throws java.io.UnsupportedEncodingException Invalid Request
     * @throws org.apache.commons.httpclient.HttpException Invalid Request
     * @throws ServiceUnavailableException Request not completed
     */
    private String doFirstRequest(HttpClient client, HttpMethod request) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        request.setRequestHeader("User-Agent", USER_AGENT);
        request.setRequestHeader("Referer", getReferer());

        try {
            int response = client.executeMethod(request);
            return this.getResponseBody(request, response);
        } finally {
            // Releasing in finally frees the connection even if reading the body fails.
            // setupSecondRequest later reads Set-Cookie from this same method object.
            request.releaseConnection();
        }
    }

    private void setupSecondRequest(String trackingCode, String firstResponse,
                                    PostMethod post, HttpMethod previousMethod) {
        // These hidden fields are sent back unchanged, as the form's own submission would send
        // them.
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventTargetId = getInputValue(firstResponse, "__EVENTTARGET");
        String eventArgument = getInputValue(firstResponse, "__EVENTARGUMENT");
        String lastFocus = getInputValue(firstResponse, "__LASTFOCUS");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        post.setParameter("ParcelID", trackingCode.toUpperCase());
        // Submit.x and Submit.y are the click coordinates an HTML image button submits; the values
        // are points on that button.
        post.setParameter("Submit.x", "40");
        post.setParameter("Submit.y", "8");
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET", eventTargetId);
        post.setParameter("__EVENTARGUMENT", eventArgument);
        post.setParameter("__LASTFOCUS", lastFocus);
        post.setParameter("__EVENTVALIDATION", eventValidation);

        Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header header : headers) {
            // Keeps only the name=value part of each cookie, so "sid=abc; path=/" becomes
            // "sid=abc; ". With no Set-Cookie headers, the Cookie header is sent empty.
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
            HttpClient client = this.buildHttpClient();

            // First, load the form page
            PostMethod post = new PostMethod(BASE_URL);
            // The response body supplies the hidden fields, and the response headers supply the
            // cookies.
            String firstResponse = doFirstRequest(client, post);

            // Next, do a POST
            PostMethod secondRequest = new PostMethod(BASE_URL);
            secondRequest.setRequestHeader("User-Agent", USER_AGENT);
            secondRequest.setRequestHeader("Referer", getReferer());

            // Now fill in the form data using the first response
            setupSecondRequest(trackingCode, firstResponse, secondRequest, post);
            try {
                int response = client.executeMethod(secondRequest);
                return this.getResponseBody(secondRequest, response);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException ioe) {
            // Network failures from either request are reported as ServiceUnavailableException.
            throw new ServiceUnavailableException(ioe);
        }
    }

    private String getInputValue(String content, String name) {
        // Finds the first occurrence of name anywhere in content, then the first value=" after it,
        // and returns the text up to the next double quote. For example, name="__VIEWSTATE"
        // value="xyz" gives xyz. If name is absent, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        String value = content.substring(content.indexOf(name));
        value = value.substring(value.indexOf("value=\"") + "value=\"".length());
        return value.substring(0, value.indexOf("\""));
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

        // Entities are decoded first. The later removal of every double quote also strips any
        // quotes that decoding produced inside cell text.
        String s = HTMLEntities.unhtmlentities(html);
        //need to normalize html
        s = s.replaceAll("(?i)<td[^>]*>", "<td>");
        // Dropping attributes leaves the bare <tr> and <td> tags that PATTERN requires. Removing
        // <br> and <p> keeps multi-line cells free of '<'.
        s = s.replaceAll("(?i)<tr[^>]*>", "<tr>");
        s = s.replaceAll("(?i)<br[^>]*>", "");
        s = s.replaceAll("(?i)<p>", "");
        s = s.replaceAll("(?i)</p>", "");
        s = s.replaceAll("\"", "");
        // Newlines become single spaces, and the trims below remove what is left at the cell
        // edges.
        s = s.replaceAll("\\s+", " ");

        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            //ignore headers by comparing DATE with the second column header
            String datestr = m.group(2).trim();
            if (!"DATE".equals(datestr)) {
                String location = m.group(3).trim();
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }
                String statusDesc = m.group(1).trim();
                final Status status = getStatus(statusDesc);

                Date date = null;
                try {
                    // The format with seconds is tried first; for a value without seconds df1
                    // throws and df2 parses it. A row that neither format parses is dropped
                    // without any log.
                    date = df1.parse(datestr);
                } catch (ParseException pe) {
                    try {
                        date = df2.parse(datestr);
                    } catch (ParseException pe2) {
                        //ignore errors
                    }
                }

                //ignore events with errors while parsing date
                if (date != null) {
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                }
            }
        }

        // Reverses page order, so the last matched row becomes the first event.
        Collections.reverse(list);

        return this.toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // Matches "delivered" case-insensitively, so "Item Delivered" gives Entregue. Null gives
        // Novo and anything else gives Encaminhado.
        return statusDesc == null ? Status.Novo : statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado;
    }

    @Override
    public String getMapLocation(String city) {
        return city;
    }
}
