/*
 * Fetches tracking events from a form page with two POSTs on one HttpClient. The first POST, with
 * no parameters, loads the form. The second sends the upper-cased code, a submit value, the hidden
 * state fields and the cookies from the first response. getTrackingInfo runs getContent and passes
 * the HTML to parseStatus. parseStatus matches eight-cell rows and builds each event from the
 * status, date, time, location and comment cells. Its Status mapping does not count negated
 * deliveries as delivered.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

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
 * External site: http://www.speedservices.co.za/UI/TRACK%20AND%20TRACE/TrackandTrace.aspx
 */
public class SpeedServicesCouriers extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://www.speedservices.co.za/UI/TRACK%20AND%20TRACE/TrackandTrace.aspx";
    /**
     * Eight bare cells per row: cells 1, 3 and 4 are not read, 2 is the status, 5 the date, 6 the
     * time, 7 the location and 8 the comments. A nested tag in any cell keeps the row from
     * matching.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        String html = getContent(trackingCode);

        TrackingInfo info;

        if (html != null) {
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
     * @param client HttpClient instance
     * @param method HttpMethod instance
     * @return Response body as String instance
     * @throws java.io.IOException Invalid Request
     * @throws java.io.UnsupportedEncodingException Invalid Request
     * @throws org.apache.commons.httpclient.HttpException Invalid Request
     * @throws ServiceUnavailableException Request not completed
     */
    private String doFirstRequest(HttpClient client, HttpMethod method) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        method.setRequestHeader("User-Agent", USER_AGENT);
        method.setRequestHeader("Referer", getReferer());

        try {
            int response = client.executeMethod(method);
            return this.getResponseBody(method, response);
        } finally {
            // The method is released but the object is kept, because setupSecondRequest reads its
            // Set-Cookie headers afterwards.
            method.releaseConnection();
        }
    }

    private void setupSecondRequest(String trackingCode, String firstResponse,
                                    PostMethod post, HttpMethod previousMethod) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventTargetId = getInputValue(firstResponse, "__EVENTTARGET");
        String eventArgument = getInputValue(firstResponse, "__EVENTARGUMENT");
        // getInputValue yields an empty string for any field the page lacks, so a missing field is
        // posted empty.
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        post.setParameter("ctl00$ContentPlaceHolder1$ParcelID", trackingCode.toUpperCase());
        // The submit button is sent by its name and label rather than by image coordinates.
        post.setParameter("ctl00$ContentPlaceHolder1$Submit", "Submit");

        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET", eventTargetId);
        post.setParameter("__EVENTARGUMENT", eventArgument);
        post.setParameter("__EVENTVALIDATION", eventValidation);

        Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header header : headers) {
            // Keeps only the name=value part of each cookie, so "sid=abc; path=/" becomes
            // "sid=abc; ". With no Set-Cookie headers, an empty Cookie header is added.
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
            PostMethod method = new PostMethod(BASE_URL);
            // The response body supplies the hidden fields and the response headers supply the
            // cookies.
            String firstResponse = doFirstRequest(client, method);

            // Next, do a POST
            PostMethod secondRequest = new PostMethod(BASE_URL);
            secondRequest.setRequestHeader("User-Agent", USER_AGENT);
            secondRequest.setRequestHeader("Referer", getReferer());

            // Now fill in the form data using the first response
            setupSecondRequest(trackingCode, firstResponse, secondRequest, method);
            try {
                int response = client.executeMethod(secondRequest);
                return this.getResponseBody(secondRequest, response);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException ioe) {
            // Network failures from either POST are reported as ServiceUnavailableException.
            throw new ServiceUnavailableException(ioe);
        }
    }

    private String getInputValue(String content, String name) {
        String s = "";
        // Finds the first occurrence of name, then the first value=" after it, and returns the
        // text up to the next quote. For example, name="__VIEWSTATE" value="abc" gives abc.
        int index = content.indexOf(name);
        if (index >= 0) {
            String value = content.substring(index);
            value = value.substring(value.indexOf("value=\"") + "value=\"".length());
            s = value.substring(0, value.indexOf("\""));
        }
        return s;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            //ignore headers by comparing DATE with the fifth column header
            String datestr = m.group(5).trim();
            if (!"DATE".equals(datestr)) {
                String timestr = m.group(6).trim();

                String location = m.group(7).trim();
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }
                String statusDesc = m.group(2).trim();

                String comments = m.group(8).trim();
                // Comments are appended before getStatus runs, so comment text also affects the
                // status.
                if (!StringUtils.isEmpty(comments)) {
                    statusDesc += " - " + comments;
                }

                final Status status = getStatus(statusDesc);

                try {
                    // The date and time cells are joined with one space to fit yyyy/MM/dd HH:mm.
                    Date date = df.parse(datestr + ' ' + timestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException e) {
                    // A row whose joined timestamp does not parse is printed to stderr and
                    // skipped.
                    e.printStackTrace();
                }
            }
        }

        // Reverses page order, so the last matched row becomes the first event.
        Collections.reverse(list);

        return this.toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();
            // Delivery needs "delivered" without "undelivered" or "not delivered". So "Item
            // delivered" gives Entregue, while "Item not delivered" falls through to Encaminhado.
            // Text with "acceptance" or "item accepted by branch" gives Postado, and null gives
            // Novo.
            status = statusDesc.contains("delivered") && !statusDesc.contains("undelivered")
                    && !statusDesc.contains("not delivered") ? Status.Entregue :
                    (statusDesc.contains("item accepted by branch") ||
                            statusDesc.contains("acceptance") ? Status.Postado :
                            Status.Encaminhado);
        }
        return status;
    }

    @Override
    public String getMapLocation(String city) {
        // The location text is returned unchanged as the map location.
        return city;
    }
}
