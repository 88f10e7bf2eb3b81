/*
 * Retrieves international PostNL tracking through the site's search form, which takes a
 * three-request exchange. doFirstRequest fetches the empty search page with a GET.
 * setupSecondRequest copies that page's hidden __VIEWSTATE, __EVENTARGUMENT and __EVENTVALIDATION
 * values into a POST that submits the barcode and the destination from extraInfo. The POST must
 * answer with a redirect, and finalRequest sends a GET to the redirect target, replaying the
 * cookies the POST set. The final page is normalized by cleanHtml, matched by PATTERN in
 * parseStatus and classified by getStatus, with one HttpClient per lookup shared by all three
 * requests.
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PostNLIntl extends AbstractTrackingProvider {
    private static final String BASE_URL = "https://tracktrace.postnlpakketten.nl/search/searchbasic.aspx?b=&p=&lang=en";
    /**
     * Matches the same event block as the domestic lookup but has no optional colon. Group one is
     * the date cell text and group two the description; the third span is ignored.
     */
    private static final Pattern PATTERN = Pattern.compile(
                    "<div>\\s*<span>([^<]*)</span>\\s*<div>\\s*<span>([^<]*)</span>\\s*<span>[^<]*</span>\\s*</div>\\s*</div>\\s*",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    public final TrackingInfo getTrackingInfo(final String trackingCode, final String extraInfo)
                    throws ServiceUnavailableException {
        String html = getContent(trackingCode, extraInfo);
        TrackingInfo info;
        if (html != null) {
            // The parsed events go through toTrackingInfo a second time, so the returned info is
            // rebuilt from the event list alone.
            TrackingInfo parseStatus = parseStatus(html, trackingCode);
            List<TrackingEvent> events = parseStatus.getEvents();
            info = toTrackingInfo(events);
        } else {
            info = new TrackingInfo();
        }
        return info;
    }

    @Override
    protected String getReferer() {
        // The search page address is sent as the Referer on every request in the exchange.
        return BASE_URL;
    }

    private String doFirstRequest(HttpClient httpclient) throws IOException, HttpException,
    UnsupportedEncodingException, ServiceUnavailableException {
        HttpMethod firstMethod = new GetMethod(BASE_URL);
        try {
            firstMethod.setRequestHeader("User-Agent", USER_AGENT);
            firstMethod.setRequestHeader("Referer", getReferer());
            int responseCode = httpclient.executeMethod(firstMethod);
            // The body is returned so setupSecondRequest can read the hidden form fields from it.
            // The connection is released only after the body has been read.
            return getResponseBody(firstMethod, responseCode);
        } finally {
            firstMethod.releaseConnection();
        }
    }

    private void setupSecondRequest(String code, String extraInfo, String html, PostMethod method) {
        String viewstate = getInputValue(html, "__VIEWSTATE");
        String eventarg = getInputValue(html, "__EVENTARGUMENT");
        String validation = getInputValue(html, "__EVENTVALIDATION");

        // The destination field takes extraInfo unchanged and the postcode field is sent empty.
        // __EVENTTARGET names the search button as the source of the postback.
        method.setParameter("ctl00$DefaultContent$ucSearchBasic1$ddlBestemming", extraInfo);
        method.setParameter("ctl00$DefaultContent$ucSearchBasic1$txtBarcode", code.toUpperCase());
        method.setParameter("ctl00$DefaultContent$ucSearchBasic1$txtPostcode", "");
        method.setParameter("__VIEWSTATE", viewstate);
        method.setParameter("__EVENTTARGET", "ctl00$DefaultContent$ucSearchBasic1$btnSearch");
        method.setParameter("__EVENTARGUMENT", eventarg);
        method.setParameter("__EVENTVALIDATION", validation);
    }

    private String getContent(final String trackingCode, final String extraInfo) throws ServiceUnavailableException {
        try {
            HttpClient httpclient = buildHttpClient();
            
            // Calls a first time to get __viewstate
            String html = doFirstRequest(httpclient);
            HttpMethod method = new PostMethod(BASE_URL);
            try {
                method.setRequestHeader("User-Agent", USER_AGENT);
                method.setRequestHeader("Referer", getReferer());
                
                // This call must come after doFirstRequest, because the hidden values it posts are
                // read from that first page.
                setupSecondRequest(trackingCode, extraInfo, html, (PostMethod) method);

                int response = httpclient.executeMethod(method);
                // Only a 302 counts as success. Any other status, including 200, ends the lookup
                // with a ServiceUnavailableException that carries the code.
                if (response == HttpStatus.SC_MOVED_TEMPORARILY)
                    return finalRequest(httpclient, method);
                else
                    throw new ServiceUnavailableException("Http status code: " + response);
            } finally {
                method.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    private String finalRequest(HttpClient httpclient, HttpMethod previousMethod) throws IOException, HttpException,
    UnsupportedEncodingException, ServiceUnavailableException {
        Header locationValue = previousMethod.getResponseHeader("Location");
        String location = locationValue.getValue();
        HttpMethod method = new GetMethod("https://tracktrace.postnlpakketten.nl" + location);
        try {
            method.setRequestHeader("User-Agent", USER_AGENT);
            method.setRequestHeader("Referer", getReferer());

            // Each Set-Cookie value is cut at its first semicolon, keeping only name=value. For
            // example, "a=1; Path=/" and "b=2; HttpOnly" become the Cookie header "a=1; b=2; ".
            Header[] cookies = previousMethod.getResponseHeaders("Set-Cookie");
            StringBuilder sb = new StringBuilder();
            for (Header header : cookies) {
                String[] parts = header.getValue().split(";");
                String cookie = parts[0] + "; ";
                sb.append(cookie);
            }
            method.addRequestHeader("Cookie", sb.toString());

            int response = httpclient.executeMethod(method);

            return getResponseBody(method, response);
        } finally {
            method.releaseConnection();
        }
    }

    private String getInputValue(String html, String tag) {
        // Takes the text after the first occurrence of the field name, then the first value="..."
        // after it, up to the next quote. For <input name="__VIEWSTATE" value="abc"/> it returns
        // abc. The value attribute has to follow the name for the right value to be found.
        String p1 = html.substring(html.indexOf(tag));
        p1 = p1.substring(p1.indexOf("value=\"") + "value=\"".length());
        String viewstate = p1.substring(0, p1.indexOf("\""));
        return viewstate;
    }

    @Override
    protected String cleanHtml(final String html) {
        // Strips attributes from td, tr, span and div, removes font tags and collapses whitespace
        // runs to a single space. Only then are entities decoded, which gives PATTERN a uniform
        // input.
        String s = HTMLEntities.unhtmlentities(html.replaceAll("(?i)<td[^>]*>", "<td>")
                                                   .replaceAll("(?i)<tr[^>]*>", "<tr>")
                                                   .replaceAll("(?i)<span[^>]*>", "<span>")
                                                   .replaceAll("(?i)<div[^>]*>", "<div>")
                                                   .replaceAll("(?i)</?font[^>]*/?>", "")
                                                   .replaceAll("\\s+", " "));
        return s;
    }

    @Override
    protected TrackingInfo parseStatus(final String html, final String code) {
        // The format includes the colon that ends the date cell: it reads a two-digit day and
        // month and a year, followed by ':'. Rows that fail to parse are logged and dropped.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy:", Locale.US);
        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String statusDesc = m.group(2).trim();
            String datestr = m.group(1).trim();
            String local = null;
            Status status = getStatus(statusDesc);
            try {
                Date data = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, data, local));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The events are sorted by TrackingEvent's own ordering before conversion.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    protected Status getStatus(String desc) {
        Status status;
        if (desc == null) {
            status = Status.Novo;
        } else {
            desc = desc.toLowerCase();
            // Uses the same mapping as the domestic lookup: announcement gives Postado, delivery
            // gives Entregue, any other text Encaminhado, and null gives Novo.
            if (desc.contains("the parcel has been announced to postnl")) {
                status = Status.Postado;
            } else if (desc.contains("parcel delivered")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    public String getMapLocation(final String location) {
        // Locations are returned unchanged. parseStatus never sets one, so its events always carry
        // a null location.
        return location;
    }
}
