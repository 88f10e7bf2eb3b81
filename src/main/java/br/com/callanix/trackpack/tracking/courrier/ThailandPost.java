/*
 * Tracks a parcel through three HTTP calls on one client. A GET of the English page, run through
 * cleanHtml, supplies the hidden form tokens. A POST of the barcode with those tokens must answer
 * with a 302 redirect. A final GET then follows that redirect's Location by hand, sending cookies
 * copied from the POST response. parseStatus reads the final page from its "DATETIME" heading
 * onward and builds one event from each matching three- to five-cell row.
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class ThailandPost extends AbstractTrackingProvider {

    /**
     * Used as the target of the first GET and the POST, and as the Referer of both GETs.
     */
    private static final String URL = "http://track.thailandpost.co.th/trackinternet/Default.aspx?lang=en";

    /**
     * Three required cells hold the date (group 1), the location (group 2) and the description
     * (group 3). These are followed by up to two optional cells whose contents are groups 5 and 7;
     * only group 5 is read.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*(<td>([^<]*)</td>\\s*)?(<td>([^<]*)</td>\\s*)?</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String postalCode) throws ServiceUnavailableException {
        String html = getContent(trackingCode);
        if (html != null) {
            // The parsed TrackingInfo is taken apart and its events are wrapped again with
            // toTrackingInfo.
            List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
            return toTrackingInfo(list);
        }
        return new TrackingInfo();
    }

    /**
     * Expects an unquoted value= that ends at the next space, so it is only given the response
     * after cleanHtml. For example, name=__VIEWSTATE value=abc /> gives abc. If name or the
     * following space is missing, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException. That exception is not an IOException, so getContent does
     * not wrap it.
     */
    private String getInputValue(String html, String name) {
        String value = html.substring(html.indexOf(name));
        value = value.substring(value.indexOf("value=") + "value=".length());
        return value.substring(0, value.indexOf(" "));
    }

    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient httpclient = buildHttpClient();
            String firstResponse = doFirstRequest(httpclient);
            PostMethod post = new PostMethod(URL);
            try {
                setupSecondRequest(trackingCode, firstResponse, post);
                int response = httpclient.executeMethod(post);
                // Only a 302 is accepted. The redirect is followed manually in finalRequest, which
                // reads this response's Location and Set-Cookie headers, so those headers must
                // still be available at that point.
                if (response != HttpStatus.SC_MOVED_TEMPORARILY)
                    throw new ServiceUnavailableException("Http status code: " + response);
                return finalRequest(httpclient, post);
            } finally {
                // The POST is released only after finalRequest has finished reading its headers.
                post.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Sends only the upper-cased barcode and the three tokens from the first page; unlike the two
     * GETs, the POST sets no User-Agent or Referer header.
     */
    private void setupSecondRequest(String trackingCode, String firstResponse, PostMethod post) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");
        String eventTargetId = getInputValue(firstResponse, "__EVENTTARGET");
        post.setParameter("TextBarcode", trackingCode.toUpperCase());
        post.setParameter("__EVENTVALIDATION", eventValidation);
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET", eventTargetId);
    }

    /**
     * The Location value is treated as a path and prefixed with the site host. From each
     * Set-Cookie header only the part before the first ';' is kept, and the parts are joined with
     * "; ". For example, "A=1; path=/" and "B=2; HttpOnly" become the Cookie header "A=1; B=2; ".
     */
    private String finalRequest(HttpClient httpclient, HttpMethod previousMethod)
            throws IOException,
            HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        String location = previousMethod.getResponseHeader("Location").getValue();
        GetMethod get = new GetMethod("http://track.thailandpost.co.th" + location);
        try {
            get.setRequestHeader("User-Agent", USER_AGENT);
            get.setRequestHeader("Referer", URL);
            Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
            StringBuilder sb = new StringBuilder();
            for (Header header : headers) {
                String cookie = header.getValue().split(";")[0] + "; ";
                sb.append(cookie);
            }
            get.addRequestHeader("Cookie", sb.toString());
            int response = httpclient.executeMethod(get);
            return getResponseBody(get, response);
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * The response is cleaned before it is returned, because getInputValue depends on the cleaned,
     * unquoted attribute form.
     */
    private String doFirstRequest(HttpClient httpclient) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        GetMethod get = new GetMethod(URL);
        get.setRequestHeader("User-Agent", USER_AGENT);
        get.setRequestHeader("Referer", getReferer());
        String firstResponse;
        try {
            int response = httpclient.executeMethod(get);
            firstResponse = getResponseBody(get, response);
        } finally {
            get.releaseConnection();
        }
        return cleanHtml(firstResponse);
    }

    /**
     * Cuts the page at the first "DATETIME" so rows from earlier tables are not matched; if there
     * is no such heading, the whole page is used. When the fourth cell is non-empty it is appended
     * to the description, so "Delivery status" and "Successful" become "Delivery status -
     * Successful", which getStatus maps to Entregue.
     */
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The date pattern expects a full English month name, then day, comma, year and 24-hour
        // time with seconds.
        DateFormat dtformat = new SimpleDateFormat("MMMM d, yyyy HH:mm:ss", Locale.US);
        String cleanHtml = cleanHtml(html);
        int dateTimeIndex = cleanHtml.indexOf("DATETIME");
        if (dateTimeIndex < 0) dateTimeIndex = 0;
        cleanHtml = cleanHtml.substring(dateTimeIndex);
        Matcher m = PATTERN.matcher(cleanHtml);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            String location = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            String deliveryStatus = m.group(5);
            if (deliveryStatus != null)
                deliveryStatus = deliveryStatus.trim();
            if (!StringUtils.isEmpty(deliveryStatus)) {
                statusDesc += " - " + deliveryStatus;
            }
            // HTML entities are decoded after the fourth cell is appended, so getStatus and the
            // stored event both get plain text.
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);

            Date date = null;
            try {
                date = dtformat.parse(datestr);
            } catch (ParseException e) {
                // The fallback handles a time range by keeping its end time and adding seconds, so
                // "... 09:00-12:30" becomes "... 12:30:00" before the second parse attempt.
                datestr = datestr.replaceAll("\\d+:\\d+\\-(\\d+:\\d+)", "$1:00");
                try {
                    date = dtformat.parse(datestr);
                } catch (ParseException ignored) {
                }
            }

            // Rows whose date fails both parse attempts are dropped, which also removes any header
            // row.
            if (date != null)
                list.add(new TrackingEvent(status, statusDesc, date, location));
        }
        return toTrackingInfo(list);
    }

    protected Method getRequiredMethod() {
        return Method.POST;
    }

    /**
     * Builds the same single TextBarcode entry that setupSecondRequest posts.
     */
    protected Map<String, String> getPostData(String trackingCode) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("TextBarcode", trackingCode.toUpperCase());
        return result;
    }

    protected String getReferer() {
        return URL;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) return Status.Novo;
        String s = statusDesc.toLowerCase();
        if (s.contains("delivery status - successful")) return Status.Entregue;
        return Status.Encaminhado;
    }

    /**
     * The location text is used for maps unchanged.
     */
    public String getMapLocation(String fullLocation) {
        return fullLocation;
    }

}
