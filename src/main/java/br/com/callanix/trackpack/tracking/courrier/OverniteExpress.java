/*
 * Scrapes an event table from a form-postback page that needs three POSTs to the same URL on one
 * HttpClient. The first fetches the form. The second submits the code with hidden fields copied
 * from the first reply. The third replays hidden fields and Set-Cookie values from the second
 * reply to trigger the postback of the first result row's link. Each step needs the previous
 * reply, so the order is fixed, and parseStatus then reads rows of date, location and description
 * from the last body.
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class OverniteExpress extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://www.overnitenet.com/WebTrack.aspx";
    private static final Pattern ROW_PATTERN = Pattern
            .compile(
                    "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        // A null body gives an empty TrackingInfo instead of parsing.
        final String html = getContent(trackingCode);
        return (html != null) ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    /**
     * m is the second request. Its body is read here, before the finally in getContent releases
     * that connection.
     */
    private String finalRequest(HttpClient client, HttpMethod m) throws IOException, HttpException, UnsupportedEncodingException,
            ServiceUnavailableException {
        final PostMethod post = new PostMethod(BASE_URL);
        setupThirdRequest(m, post);
        try {
            int response = client.executeMethod(post);
            return getResponseBody(post, response);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Sends no form parameters; its body supplies the hidden fields for the second request.
     */
    private String doFirstRequest(HttpClient client) throws IOException, HttpException, UnsupportedEncodingException,
            ServiceUnavailableException {
        final PostMethod post = new PostMethod(BASE_URL);
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());
        try {
            int response = client.executeMethod(post);
            return getResponseBody(post, response);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Copies the four hidden fields from the first reply and fills the search form with track type
     * 1 and the upper-cased code. The .x and .y values mimic a click on the image submit button.
     */
    private void setupSecondRequest(String trackingCode, String homeContent, PostMethod post) {
        String vsGen = getInputValue(homeContent, "__VIEWSTATE");
        String eVgen = getInputValue(homeContent, "__EVENTTARGET");
        String eAgen = getInputValue(homeContent, "__EVENTARGUMENT");
        String eEgen = getInputValue(homeContent, "__EVENTVALIDATION");
        post.setParameter("ctl00$CntPlaceHolderDetails$rdbListTrackType", "1");
        post.setParameter("ctl00$CntPlaceHolderDetails$txtAWB", trackingCode.toUpperCase());
        post.setParameter("ctl00$CntPlaceHolderDetails$ValidatorCalloutExtender6_ClientState", "");
        post.setParameter("ctl00$CntPlaceHolderDetails$imgbtnTrack.x", "25");
        post.setParameter("ctl00$CntPlaceHolderDetails$imgbtnTrack.y", "11");
        post.setParameter("__VIEWSTATE", vsGen);
        post.setParameter("__EVENTTARGET", eVgen);
        post.setParameter("__EVENTARGUMENT", eAgen);
        post.setParameter("__EVENTVALIDATION", eEgen);
    }

    /**
     * __EVENTTARGET is fixed to the link of the first grid row rather than copied. __ASYNCPOST
     * with the ScriptManager value asks for a partial postback response.
     */
    private void setupThirdRequest(HttpMethod m, PostMethod post) throws IOException {
        String res2 = m.getResponseBodyAsString();
        String vsGen = getInputValue(res2, "__VIEWSTATE");
        String eAgen = getInputValue(res2, "__EVENTARGUMENT");
        String eEgen = getInputValue(res2, "__EVENTVALIDATION");
        post.setParameter("ctl00$ScriptManager1",
                "ctl00$CntPlaceHolderDetails$UpdatePanel1|ctl00$CntPlaceHolderDetails$GridViewOuter$ctl02$lnkbtnAwb");
        post.setParameter("__ASYNCPOST", "true");
        post.setParameter("ctl00$CntPlaceHolderDetails$GridViewOuter$ctl02$CPE_InnerGrid_ClientState", "true");
        post.setParameter("ctl00$CntPlaceHolderDetails$GridViewOuter$ctl02$HfFileType", "9");
        post.setParameter("ctl00$CntPlaceHolderDetails$GridViewOuter$ctl02$HfFileType:", "0");
        post.setParameter("__VIEWSTATE", vsGen);
        post.setParameter("__EVENTTARGET", "ctl00$CntPlaceHolderDetails$GridViewOuter$ctl02$lnkbtnAwb");
        post.setParameter("__EVENTARGUMENT", eAgen);
        post.setParameter("__EVENTVALIDATION", eEgen);
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", BASE_URL);
        // Only the name=value part before each cookie's first semicolon is kept, each followed by
        // a semicolon and a space, so a=1; Path=/ becomes a=1; followed by a space.
        Header[] cookies = m.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header cookie : cookies) {
            String value = cookie.getValue().split(";")[0] + "; ";
            sb.append(value);
        }
        post.addRequestHeader("Cookie", sb.toString());
    }

    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            final HttpClient client = buildHttpClient();
            final String homeContent = doFirstRequest(client);

            // Second request
            PostMethod post = new PostMethod(BASE_URL);
            post.setRequestHeader("User-Agent", USER_AGENT);
            post.setRequestHeader("Referer", getReferer());
            setupSecondRequest(trackingCode, homeContent, post);
            try {
                int response = client.executeMethod(post);
                // Only this second response's status is checked here; any status but 200 stops the
                // sequence.
                if (response != 200) {
                    throw new ServiceUnavailableException("Http status code: " + response);
                }
                // Called inside the try so the second body is still readable when finalRequest
                // copies its hidden fields.
                return finalRequest(client, post);
            } finally {
                post.releaseConnection();
            }
        } catch (IOException e) {
            // Any I/O failure in the three requests is rethrown as ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Finds the first occurrence of name, then the first value=" after it, and returns the text up
     * to the next quote; for example, name="__VIEWSTATE" value="abc" gives abc. If name does not
     * occur, substring(-1) throws StringIndexOutOfBoundsException.
     */
    private String getInputValue(String html, String name) {
        String value = html.substring(html.indexOf(name));
        value = value.substring(value.indexOf("value=\"") + 7);
        return value.substring(0, value.indexOf("\""));
    }

    @Override
    protected String cleanHtml(String html) {
        // Removing span and input tags leaves cells as plain text for ROW_PATTERN.
        return super.cleanHtml(html).replaceAll("(?i)</?span[^>]*>", "").replaceAll("(?i)<input[^>]*>", "");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The format is a date, a hyphen and the English weekday name, with no time, so every
        // event falls at midnight in the default time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy-EEEE", Locale.US);
        String s = cleanHtml(html);

        Matcher m = ROW_PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<>();
        while (m.find()) {
            // Here the columns run date, location, description.
            String datestr = m.group(1).trim();
            String location = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Page order is reversed before conversion.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // Only delivered is told apart; this provider never reports Status.Postado.
        return statusDesc == null ? Status.Novo : ((statusDesc.toLowerCase().contains("delivered")) ? Status.Entregue : Status.Encaminhado);
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
