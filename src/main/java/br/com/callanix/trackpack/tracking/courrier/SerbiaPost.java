/*
 * Queries a postal tracking form that needs two POSTs on one HttpClient. The first POST fetches
 * the form page, whose hidden fields are copied into the second POST together with the upper-cased
 * code. The second response is parsed into five-cell rows, keeping date, location, status and
 * detail. getTrackingInfo is final: it runs getContent, then parseStatus, then rebuilds the
 * TrackingInfo from the events. Any IOException along the way surfaces as
 * ServiceUnavailableException.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;

public class SerbiaPost extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://212.62.32.199/PracenjeStatusa/sr/posiljke.aspx";

    /**
     * parseStatus reads the groups as date, location, status text and detail text.
     */
    private static final Pattern PATTERN = Pattern.compile("" +
        "<tr>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*" +
        "</tr>"
    , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Takes the text from the first occurrence of name and returns the content of the next
     * value="..." after it. For example, `name="__VIEWSTATE" value="abc"` gives "abc". If name is
     * absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    private String getInputValue(String html, String name) {
        String viewstate = html.substring(html.indexOf(name));
        viewstate = viewstate.substring(viewstate.indexOf("value=\"") + "value=\"".length());
        return viewstate.substring(0, viewstate.indexOf("\""));
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    private String doFirstRequest(HttpClient client) throws IOException, HttpException,
        UnsupportedEncodingException, ServiceUnavailableException {

        // The first POST carries no parameters; it only obtains the form state that the second
        // POST has to echo back.
        PostMethod post = new PostMethod(BASE_URL);
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());

        try {
            int response = client.executeMethod(post);
            return getResponseBody(post, response);
        } finally {
            // The connection is released even when executing the request or reading the body
            // throws.
            post.releaseConnection();
        }
    }

    private void setupSecondRequest(String trackingCode, String extraInfo, String firstResponse,
        PostMethod post) {

        // All four hidden fields come from the first response, so the second POST depends on that
        // exact HTML. A missing field makes getInputValue throw a runtime exception, which
        // getContent does not catch.
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        String eventTargetId = getInputValue(firstResponse, "__EVENTTARGET");
        String eventArgument = getInputValue(firstResponse, "__EVENTARGUMENT");
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        // "cmdOk" holds the submit button's label and "Broj" holds the upper-cased tracking code.
        post.setParameter("cmdOk", "Pronađi");
        post.setParameter("Broj", trackingCode.toUpperCase());
        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTTARGET", eventTargetId);
        post.setParameter("__EVENTARGUMENT", eventArgument);
        post.setParameter("__EVENTVALIDATION", eventValidation);

    }

    private String getContent(String trackingCode, String extraInfo)
        throws ServiceUnavailableException {

        try {
            // Both POSTs go through this one client, so state kept by the client, such as cookies,
            // carries from the first request to the second.
            HttpClient client = buildHttpClient();
            String firstResponse = doFirstRequest(client);

            PostMethod secondRequest = new PostMethod(BASE_URL);
            secondRequest.setRequestHeader("User-Agent", USER_AGENT);
            secondRequest.setRequestHeader("Referer", getReferer());
            setupSecondRequest(trackingCode, extraInfo, firstResponse, secondRequest);

            try {
                int response = client.executeMethod(secondRequest);
                return getResponseBody(secondRequest, response);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // A date cell such as "05.03.2014 14:20:00" parses on its own, without a separate time
        // cell.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            if ("Date".equals(datestr)) {
                // ignora cabeçalho
                continue;
            }
            String location = m.group(2);
            // An empty location becomes null; any other location is trimmed.
            if (StringUtils.isEmpty(location)) {
                location = null;
            } else {
                location = location.trim();
            }
            String statusDesc = m.group(3).trim();
            // The status is taken before the detail is appended, so the detail text never affects
            // the Entregue match.
            Status status = getStatus(statusDesc);
            String detailedDesc = m.group(4).trim();
            // A status of "Delivered" with the detail "Recipient" becomes "Delivered - Recipient".
            if (!StringUtils.isEmpty(detailedDesc)) {
                statusDesc = statusDesc + " - " + detailedDesc;
            }

            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        return (statusDesc == null) ? Status.Novo :
            statusDesc.toLowerCase().contains("delivered") ? Status.Entregue :
            Status.Encaminhado;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo)
        throws ServiceUnavailableException {

        String html = getContent(trackingCode, extraInfo);
        if (html != null) {
            // parseStatus already returns a TrackingInfo; only its events are kept and passed
            // through toTrackingInfo again. A null page gives an empty TrackingInfo.
            List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
            return toTrackingInfo(list);
        } else {
            return new TrackingInfo();
        }
    }

}
