/*
 * Fetches a waybill's tracking history from a courier's ASP.NET tracking page with three chained
 * requests on one HttpClient: a GET that reads the hidden form fields, a POST that submits the
 * upper-cased code, and an async POST that fires the grid's "more" link. The __VIEWSTATE and
 * __EVENTVALIDATION values from each response are fed into the next request. The last response's
 * HTML is scanned for five-cell table rows, which become dated events sorted into a TrackingInfo.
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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class Yebhi extends AbstractTrackingProvider {

    /**
     * The AWB query parameter is left open: the POSTs append the upper-cased code, while the first
     * GET and the Referer use it with no value.
     */
    private static final String BASE_URL_AWB = "http://express.yebhi.com/TRACKING.ASPX?AWB=";

    /**
     * Matches a row of exactly five cells with no nested tags, and \s* lets the row span line
     * breaks. parseStatus reads cells 2, 3 and 4 as status text, location and date; cells 1 and 5
     * are captured but not used.
     */
    private static final Pattern PATTERN = Pattern
            .compile(
                    "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo)
            throws ServiceUnavailableException {
        String html = getContent(trackingCode);
        List<TrackingEvent> list;
        TrackingInfo info;
        // A null body gives an empty TrackingInfo rather than being parsed.
        if (html != null) {
            // parseStatus already returns a TrackingInfo; only its sorted events are kept, and
            // they are wrapped again by toTrackingInfo.
            list = parseStatus(html, trackingCode).getEvents();
            info = toTrackingInfo(list);
        } else {
            info = new TrackingInfo();
        }
        return info;
    }

    /**
     * Finds the first occurrence of name, skips past the next "value=", takes the text up to the
     * next space and strips double quotes. For example, name="__VIEWSTATE" value="abc" /> yields
     * abc. The value must be followed by a space.
     */
    private String getInputValue(String html, String name) {
        String value = html.substring(html.indexOf(name));
        value = value.substring(value.indexOf("value=") + "value=".length());
        return value.substring(0, value.indexOf(" ")).replace("\"", "");
    }

    /**
     * The client is shared by all three requests so session state carries over; any IOException
     * becomes a ServiceUnavailableException.
     */
    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient client = buildHttpClient();
            String firstResponse = doFirstRequest(client);
            PostMethod secondRequest = new PostMethod(BASE_URL_AWB + trackingCode.toUpperCase());
            try {
                setupSecondRequest(trackingCode, firstResponse, secondRequest);
                // Only this second request's status is checked here; a non-200 code stops the
                // sequence before the third request.
                int response = client.executeMethod(secondRequest);
                if (response == HttpStatus.SC_OK) {
                    return finalRequest(client, secondRequest, trackingCode);
                } else {
                    throw new ServiceUnavailableException("Http status code: " + response);
                }
            } finally {
                // This runs after finalRequest has read the second body through previousMethod, so
                // it must stay after that call.
                secondRequest.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Simulates pressing Submit as a non-async postback. The hidden values come from the first GET
     * page, and the same target string is sent in both ctl00$sc and __EVENTTARGET.
     */
    private void setupSecondRequest(String trackingCode, String firstResponse,
            PostMethod post) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        post.setParameter("ctl00$sc",
                "ctl00$ContentPlaceHolderMain$Uplanel|ctl00$ContentPlaceHolderMain$btnSubmit");
        post.setParameter("__EVENTVALIDATION", eventValidation);
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET",
                "ctl00$ContentPlaceHolderMain$Uplanel|ctl00$ContentPlaceHolderMain$btnSubmit");
        post.setParameter("__ASYNCPOST", "false");
        post.setParameter("__LASTFOCUS", "");
        post.setParameter("ctl00$ContentPlaceHolderMain$txtairwaybill",
                trackingCode.toUpperCase());
        post.setParameter("ctl00$ContentPlaceHolderMain$HdnAwb", "");
        post.setParameter("ctl00$ContentPlaceHolderMain$btnSubmit", "Submit");
    }

    /**
     * Targets the lnkMore link of the grid's first data row (ctl02) as an async postback.
     * firstResponse here is the second response's body, so the hidden values belong to the page
     * returned after Submit.
     */
    private void setupThirdRequest(String trackingCode, String firstResponse,
            PostMethod post) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        post.setParameter("ctl00$sc",
                "ctl00$ContentPlaceHolderMain$Uplanel|ctl00$ContentPlaceHolderMain$grdVIew$ctl02$lnkMore");
        post.setParameter("__EVENTVALIDATION", eventValidation);
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET",
                "ctl00$ContentPlaceHolderMain$grdVIew$ctl02$lnkMore");
        post.setParameter("__ASYNCPOST", "true");
        post.setParameter("ctl00$ContentPlaceHolderMain$txtairwaybill",
                trackingCode.toUpperCase());
        post.setParameter("ctl00$ContentPlaceHolderMain$HdnAwb", "");
        post.setParameter("__LASTFOCUS", "");
    }

    /**
     * Reads the second response body before that method is released, builds the lnkMore postback
     * from it, and sends it with the same User-Agent and with the base URL as Referer.
     * setupCookies is given the second request and this one; the body comes from getResponseBody.
     */
    private String finalRequest(HttpClient client, HttpMethod previousMethod,
            String trackingNumber) throws IOException, HttpException,
            UnsupportedEncodingException, ServiceUnavailableException {
        PostMethod get = new PostMethod(BASE_URL_AWB + trackingNumber.toUpperCase());
        String responseBody = previousMethod.getResponseBodyAsString();
        setupThirdRequest(trackingNumber, responseBody, get);
        try {
            get.setRequestHeader("User-Agent",
                    USER_AGENT);
            get.setRequestHeader("Referer", BASE_URL_AWB);
            setupCookies(previousMethod, get);
            int response = client.executeMethod(get);
            return getResponseBody(get, response);
        } finally {
            get.releaseConnection();
        }
    }

    private String doFirstRequest(HttpClient client) throws IOException, HttpException,
            UnsupportedEncodingException, ServiceUnavailableException {
        // Requested with an empty AWB only to obtain the form's hidden fields.
        GetMethod get = new GetMethod(BASE_URL_AWB);
        get.setRequestHeader("User-Agent",
                USER_AGENT);
        get.setRequestHeader("Referer", getReferer());
        String firstResponse;
        try {
            int response = client.executeMethod(get);
            firstResponse = getResponseBody(get, response);
        } finally {
            get.releaseConnection();
        }
        // The body is passed through cleanHtml before getInputValue scans it as text.
        return cleanHtml(firstResponse);
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // SimpleDateFormat is not thread-safe, so each call makes its own. For example, "Mar 7
        // 2014 4:05PM" parses as 16:05 on 7 March 2014.
        DateFormat df = new SimpleDateFormat("MMM d yyyy h:mma", Locale.US);
        String s = this.cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<>();
        while (m.find()) {
            String datestr = m.group(4).trim();
            String location = m.group(3).trim();
            String statusDesc = m.group(2).trim();
            Status status = this.getStatus(statusDesc);
            Date date = null;
            try {
                date = df.parse(datestr);
            } catch (ParseException e) {
                try {
                    date = df.parse(datestr);
                } catch (ParseException e2) {
                    e.printStackTrace();
                }
            }
            // Rows whose date cell does not parse, such as a header row with a text caption, are
            // dropped.
            if (date != null) {
                list.add(new TrackingEvent(status, statusDesc, date, location));
            }
        }
        // Uses TrackingEvent's natural ordering, so the result does not depend on the page's row
        // order.
        Collections.sort(list);
        return toTrackingInfo(list);

    }

    protected Method getRequiredMethod() {
        return Method.POST;
    }

    /**
     * Builds a single-entry form map with the upper-cased code under TextBarcode.
     */
    protected Map<String, String> getPostData(final String trackingCode) {
        Map<String, String> result = new HashMap<>();
        result.put("TextBarcode", trackingCode.toUpperCase());
        return result;
    }

    @Override
    protected String getReferer() {
        return BASE_URL_AWB;
    }

    @Override
    protected Status getStatus(final String statusDesc) {
        // The match ignores case because the text is lower-cased first. A null description maps to
        // Novo, text containing "delivery status - successful" maps to Entregue, and anything else
        // maps to Encaminhado.
        return (statusDesc == null) ? Status.Novo : statusDesc.toLowerCase()
                .contains("delivery status - successful") ? Status.Entregue
                : Status.Encaminhado;
    }

    @Override
    public String getMapLocation(final String location) {
        // Locations are passed through unchanged.
        return location;
    }
}
