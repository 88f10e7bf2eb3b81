/*
 * Fetches a parcel's history from the courier's web tracking form in three HTTP steps and turns
 * the returned HTML table into tracking events. getTrackingInfo calls getContent, which uses a
 * single HttpClient for three requests. The first is a GET of the form page. The second is a POST
 * of the fields from getPostData, which must answer 302. The third, in finalRequest, is a GET of
 * the redirect target. parseStatus then flattens the page's markup, matches six-cell table rows
 * and maps each row's description to a Status through getStatus. Any IOException along the way
 * reaches the caller as ServiceUnavailableException.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class CanadaPost extends AbstractTrackingProvider {

    private static final String URL = "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?execution=e1s1";

    /**
     * Matches one table row of exactly six cells whose contents hold no tags, so it only works on
     * text that parseStatus has already stripped; a cell still holding markup makes its row fail
     * to match.
     */
    private static final Pattern HTML_REGEXP = Pattern.compile(
            "<tr>\\s*" + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*"
                    + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*" + "<td>([^<]*)</td>\\s*" + "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final TrackingInfo getTrackingInfo(final String trackingCode,
            final String trackingPN) throws ServiceUnavailableException {
        final String html = getContent(trackingCode);
        // A null body yields an empty TrackingInfo instead of being passed to parseStatus.
        return (html != null) ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    /**
     * Follows the redirect returned by the tracking form submission.
     */
    private String finalRequest(HttpClient httpClient, HttpMethod method)
            throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        // The Location header comes from the POST that answered 302; a relative path gets the site
        // root prefixed, while a value already starting with "http" is used as is.
        String location = method.getResponseHeader("Location").getValue();
        if (!location.startsWith("http")) {
            location = "http://www.canadapost.ca" + location;
        }
        GetMethod track = new GetMethod(location);

        try {
            track.setRequestHeader("User-Agent",
                    USER_AGENT);
            track.setRequestHeader("Referer",
        "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?execution=e1s1");

            setupCookies(method, track);

            int status = httpClient.executeMethod(track);
            return getResponseBody(track, status);
        } finally {
            // Released in finally so the connection is given back even when executing the GET or
            // reading its body throws.
            track.releaseConnection();
        }
    }

    /**
     * Loads the form page once with the shared client and a Referer from getReferer; any status
     * other than 200 aborts the lookup before the form is posted.
     */
    private void doFirstRequest(HttpClient httpClient) throws IOException, HttpException,
            UnsupportedEncodingException, ServiceUnavailableException {
        GetMethod main = new GetMethod(URL);
        main.setRequestHeader("User-Agent",
                USER_AGENT);
        main.setRequestHeader("Referer", getReferer());

        try {
            int status = httpClient.executeMethod(main);
            if (status != 200) {
                throw new ServiceUnavailableException("Http status code: " + status);
            }
        } finally {
            main.releaseConnection();
        }

    }

    private void setupSecondRequest(String trackingCode, PostMethod method) {
        Map<String, String> params = getPostData(trackingCode);
        for (Map.Entry<String, String> param : params.entrySet()) {
            method.setParameter(param.getKey(), param.getValue());
        }
    }

    private String getContent(final String trackingCode) throws ServiceUnavailableException {
        // Create an instance of HttpClient
        try {
            HttpClient httpClient = buildHttpClient();

            // The first GET runs on the same HttpClient as the POST, so state that client keeps
            // between calls, such as cookies, carries over to the form submission.
            doFirstRequest(httpClient);
            // Main request

            PostMethod tracking = new PostMethod(URL);

            setupSecondRequest(trackingCode, tracking);

            int status;
            // Send here
            try {
                status = httpClient.executeMethod(tracking);
                // The form submission must redirect; any other answer, a 200 included, counts as a
                // failure.
                if (status != 302) {
                    throw new ServiceUnavailableException("Http status code: " + status);
                }
                // finalRequest runs inside this try so the POST's Location header is still
                // readable before the finally releases its connection.
                return finalRequest(httpClient, tracking);
            } finally {
                tracking.releaseConnection();
            }
        } catch (IOException e) {
            // Network and protocol errors from any of the three requests reach the caller only as
            // ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

    public String getMapLocation(final String location) {
        return location;
    }

    @Override
    protected TrackingInfo parseStatus(final String html, String trackingCode) {
        final TrackingInfo status;
        if (html == null) {
            status = new TrackingInfo();
        } else {
            final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

            // Reduces the page to bare <tr> and <td> tags. Attributes on rows and cells are
            // dropped, and link, span and div tags are removed while their text is kept. Every
            // whitespace run becomes one space, which is the shape HTML_REGEXP expects.
            String s = html.replaceAll("(?i)<tr[^>]*>", "<tr>")
                    .replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<a[^>]*>", "")
                    .replaceAll("(?i)</a[^>]*>", "").replaceAll("(?i)<span[^>]*>", "")
                    .replaceAll("(?i)</span[^>]*>", "").replaceAll("(?i)<div[^>]*>", "")
                    .replaceAll("(?i)</div[^>]*>", "").replaceAll("\\s+", " ");

            // Everything before the first "History" text is cut away; if the word is absent, the
            // whole page is scanned.
            int index = s.indexOf("History");
            if (index >= 0) {
                s = s.substring(index);
            }

            Matcher m = HTML_REGEXP.matcher(s);

            List<TrackingEvent> events = new ArrayList<TrackingEvent>();

            // Kept across iterations, so a row with an empty date cell inherits the last date
            // seen. If the first matched row has no date, the combined string starts with "null",
            // parsing fails and that row is dropped.
            String dateStr = null;
            while (m.find()) {
                String dateTmp = m.group(1).trim();
                if (!StringUtils.isEmpty(dateTmp)) {
                    dateStr = dateTmp;
                }
                String timeStr = m.group(2).trim();
                // A time cell that is not HH:mm, an empty one for example, becomes 23:59, which
                // places the event at the end of its day.
                if (!timeStr.matches("\\d\\d:\\d\\d")) {
                    timeStr = "23:59";
                }

                final String dateTimeStr = dateStr + " " + timeStr;

                String location = m.group(3).trim();
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }

                final String statusDesc = m.group(4).trim();
                final Status stat = getStatus(statusDesc);

                // Rows whose combined text does not fit yyyy/MM/dd HH:mm are logged and skipped;
                // the other rows still become events.
                try {
                    final Date date = df.parse(dateTimeStr);
                    TrackingEvent event = new TrackingEvent(stat, statusDesc, date, location);
                    events.add(event);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // Reversed so toTrackingInfo receives the events in the opposite order from the page
            // rows.
            Collections.reverse(events);
            status = toTrackingInfo(events);

        }
        return status;
    }

    /**
     * Builds the three fields of the tracking search form. The code is upper-cased, so a
     * lower-case code is submitted exactly like its upper-case form.
     */
    protected Map<String, String> getPostData(String trackingCode) {

        final Map<String, String> result = new HashMap<String, String>();

        result.put("tapByTrackSearch:trackSearch:trackNumbers",
                trackingCode.toUpperCase());
        result.put("tapByTrackSearch:trackSearch:submit_button", "submit");
        result.put("tapByTrackSearch:trackSearch_SUBMIT", "1");

        return result;
    }

    /**
     * Phrases are tested in order, so "delivered" wins over the posting phrases, and unmatched
     * text falls back to Encaminhado. For example, "Item accepted at the Post Office" lower-cases
     * to a Postado match, while a null description gives Novo.
     */
    protected Status getStatus(final String statusDescription) {
        final Status status;
        if (statusDescription == null) {
            status = Status.Novo;
        } else {
            final String s = statusDescription.toLowerCase();
            if (s.contains("delivered")) {
                status = Status.Entregue;
            } else if (s.contains("mailed")
                    || s.contains("item accepted at the post office")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }
}
