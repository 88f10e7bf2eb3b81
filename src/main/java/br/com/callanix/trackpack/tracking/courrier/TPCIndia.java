/*
 * Fetches a parcel's history from a tracking page in two requests. The first is a GET to the
 * tracking URL, and it supplies the page's hidden __VIEWSTATE and __EVENTVALIDATION values. The
 * second POSTs those values back to the same URL, with the "View all details" button set as the
 * event target. getContent runs the two steps in that order on one HttpClient. parseStatus then
 * turns the three-cell table rows of the final page into events in reverse page order.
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class TPCIndia extends AbstractTrackingProvider {

    private static final String URL = "http://www.tpcindia.com/track.aspx?id=";
    /**
     * Each match is a row of exactly three text-only cells: group 1 is the date, group 2 the
     * status text and group 3 the location. The tags must be bare <tr> and <td>, so any attributes
     * have to be removed before matching, and a cell holding a nested tag stops its row from
     * matching.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String postalCode) throws ServiceUnavailableException {
        // A null body gives an empty TrackingInfo instead of an exception; I/O failures arrive as
        // ServiceUnavailableException from getContent.
        String html = getContent(trackingCode);
        return (html != null) ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    /**
     * Finds the first place name occurs anywhere in the page, then the first value=" after that
     * point, and returns the text up to the next double quote. For example, name="__VIEWSTATE"
     * id="__VIEWSTATE" value="abc" gives abc. It returns null only when name does not occur at
     * all.
     */
    private String getInputValue(String html, String name) {
        int index = html.indexOf(name);
        if (index >= 0) {
            String value = html.substring(index);
            index = value.indexOf("value=\"") + "value=\"".length();
            if (index >= 0) {
                value = value.substring(index);
                index = value.indexOf("\"");
                return value.substring(0, index);
            }
        }
        return null;
    }

    /**
     * The GET has to finish before the POST is set up, because the POST needs the hidden fields
     * from its response. Both requests share one client, so any cookies it collects on the GET are
     * sent again with the POST.
     */
    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient httpclient = buildHttpClient();
            String firstResponse = doFirstRequest(httpclient, trackingCode);
            // The POST goes to the same upper-cased tracking URL as the GET, not to a separate
            // form action.
            PostMethod post = new PostMethod(getUrl(trackingCode));
            try {
                setupSecondRequest(trackingCode, firstResponse, post);
                return doSecondRequest(httpclient, post);
            } finally {
                // The finally block releases the POST connection even when building or running the
                // request throws.
                post.releaseConnection();
            }
        } catch (IOException e) {
            // I/O errors from either request are wrapped, so callers only need to handle
            // ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Posts back the page's two hidden state tokens and names Button8 both as a submitted field
     * and as __EVENTTARGET, so the server treats the request as a click on "View all details". The
     * empty values match the page's other inputs.
     */
    private void setupSecondRequest(String trackingCode, String firstResponse, PostMethod post) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());
        post.setParameter("Cmd_Track", "Track");
        post.setParameter("ctl00$TextBox1", "");
        post.setParameter("ctl00$TextBox2", "");
        post.setParameter("textfield2", "");
        post.setParameter("txt_pwd", "");
        post.setParameter("txt_uid", "");
        post.setParameter("ctl00$ContentPlaceHolder1$Button8", "View all details");
        post.setParameter("__EVENTVALIDATION", eventValidation);
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET", "ctl00$ContentPlaceHolder1$Button8");
        post.setParameter("__EVENTARGUMENT", "");
    }

    private String doFirstRequest(HttpClient httpclient, String trackingNumber) throws IOException,
            HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        GetMethod get = new GetMethod(getUrl(trackingNumber));
        get.setRequestHeader("User-Agent", USER_AGENT);
        get.setRequestHeader("Referer", getReferer());
        try {
            // The status code goes to the inherited getResponseBody together with the method, and
            // that call turns them into the body text.
            int response = httpclient.executeMethod(get);
            return getResponseBody(get, response);
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * The code is upper-cased before it is appended, so "ab123" becomes ...track.aspx?id=AB123. A
     * null code throws NullPointerException.
     */
    private String getUrl(String trackingNumber) {
        return URL + trackingNumber.toUpperCase();
    }

    private String doSecondRequest(HttpClient httpclient, PostMethod post) throws IOException,
            HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        try {
            httpclient.executeMethod(post);
            String secondResponse = post.getResponseBodyAsString();
            // A null body becomes an empty string, so parseStatus finds no rows and passes an
            // empty list to toTrackingInfo.
            return (secondResponse == null) ? "" : cleanHtml(secondResponse);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Runs cleanHtml on the input before matching. A row is kept only if its first cell parses as
     * an English short month name, a day, a four-digit year and a 24-hour time. Rows that fail,
     * such as a header row, are skipped without any error.
     */
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // SimpleDateFormat is not thread-safe, so each call creates its own instance instead of
        // sharing a static one.
        DateFormat dateFormat = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);
        String cleanHtml = cleanHtml(html);
        Matcher m = PATTERN.matcher(cleanHtml);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            String location = m.group(3).trim();
            String statusDesc = m.group(2).trim();
            Status status = getStatus(statusDesc);

            Date date = null;
            try {
                date = dateFormat.parse(datestr);
            } catch (ParseException ignored) {
            }

            if (date != null)
                list.add(new TrackingEvent(status, statusDesc, date, location));
        }
        // Reversing puts the events in the opposite order to the page before they are wrapped.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    /**
     * Declares POST as this provider's request method; getContent builds its own GET and POST
     * directly.
     */
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    /**
     * The Referer is the base URL without a tracking code.
     */
    protected String getReferer() {
        return URL;
    }

    /**
     * Returns Novo for null. "delivered" is tested before "booked" or "posted", so text containing
     * both maps to Entregue. For example, "Shipment Delivered" gives Entregue, "Booked at origin"
     * gives Postado, and anything else gives Encaminhado.
     */
    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) return Status.Novo;
        String s = statusDesc.toLowerCase();
        if (s.contains("delivered")) return Status.Entregue;
        if (s.contains("booked") || s.contains("posted")) return Status.Postado;

        return Status.Encaminhado;
    }

    /**
     * The location text is used for maps unchanged.
     */
    public String getMapLocation(String fullLocation) {
        return fullLocation;
    }


}
