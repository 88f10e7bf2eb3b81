/*
 * Loads the query page with a GET to collect session cookies. It then posts the upper-cased code
 * to the result page on the same client, with those cookies and, when extra holds a date, the
 * posting date fields. parseStatus reads a single status paragraph and takes a date from its text.
 * It builds at most one event, with no location.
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
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class DeutschePost extends AbstractTrackingProvider
{
    private static final String BASE_URL = "https://www.deutschepost.de/sendungsstatus/bzl/sendung/simpleQuery.html?locale=en";
    /**
     * Only the first paragraph followed by a spaceTop div is read.
     */
    private static final Pattern PATTERN = Pattern.compile("<p>([^<]*)</p>\\s*<div class=\"spaceTop\"></div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * extra must be exactly this form and not null, e.g. "05/01/2015" gives day "05", month "01",
     * year "2015"; any other text leaves the date fields out.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("([0-9]{2})/([0-9]{2})/([0-9]{4})");
    /**
     * Finds a date such as "Jan 05, 2015" anywhere in the status text, ignoring case.
     */
    private static final Pattern DATE_PATTERN2 = Pattern.compile("(?i)([A-Z]{3} [0-9]{2}, [0-9]{4})");

    private Map<String, String> getPostData(String trackingCode, String extra)
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("form.sendungsnummer", trackingCode.toUpperCase());
        Matcher m = DATE_PATTERN.matcher(extra);
        if (m.matches())
        {
            data.put("form.einlieferungsdatum_tag", m.group(1));
            data.put("form.einlieferungsdatum_monat", m.group(2));
            data.put("form.einlieferungsdatum_jahr", m.group(3));
        }
        return data;
    }

    protected String getReferer()
    {
        return "https://www.deutschepost.de/sendungsstatus/bzl/sendung/simpleQuery.html?locale=en&init=true";
    }

    protected TrackingInfo parseStatus(String html, String trackingCode)
    {
        // Parses DATE_PATTERN2's match; with Locale.US the month must be an English abbreviation.
        DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Matcher m = PATTERN.matcher(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        // At most one event is produced; when no paragraph matches, the list stays empty.
        if (m.find())
        {
            String statusDesc = m.group(1).trim();
            Matcher m2 = DATE_PATTERN2.matcher(statusDesc);
            // The date stays null when none is found or it fails to parse; the event is still
            // added.
            Date date = null;
            if (m2.find())
            {
                String datesString = m2.group(1);
                try
                {
                    date = df.parse(datesString);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            Status status = getStatus(statusDesc);
            list.add(new TrackingEvent(status, statusDesc, date, null));
        }
        // With zero or one element the reversal changes nothing.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    protected Status getStatus(String statusDesc)
    {
        if (statusDesc == null)
            return Status.Novo;
        // Any text containing "delivered", including "not delivered", counts as Entregue; null
        // gives Novo.
        if (statusDesc.toLowerCase().contains("delivered"))
            return Status.Entregue;
        else
            return Status.Encaminhado;
    }

    /**
     * The body is not read; the GET is returned only so that setupSecondRequest can take its
     * Set-Cookie headers, which the method still holds after release.
     */
    private GetMethod doFirstRequest(HttpClient client, String code)
            throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException
    {

        GetMethod get = new GetMethod(BASE_URL);
        get.setRequestHeader("User-Agent", USER_AGENT);
        get.setRequestHeader("Referer", getReferer());
        try
        {
            client.executeMethod(get);
        } finally {
            get.releaseConnection();
        }
        return get;
    }

    /**
     * Returns the POST's body and releases its connection even when the call fails.
     */
    private String doSecondRequest(HttpClient client, PostMethod request)
            throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException
    {
        String htmlresponse;
        try {
            int response = client.executeMethod(request);
            htmlresponse = getResponseBody(request, response);
        } finally {
            request.releaseConnection();
        }
        return htmlresponse;
    }

    /**
     * The first GET must finish before setupSecondRequest reads its cookies; any IO failure
     * becomes ServiceUnavailableException.
     */
    private String getContent(String trackingCode, String extra)
            throws ServiceUnavailableException
    {
        try {
            HttpClient client = buildHttpClient();
            GetMethod firstRequest = doFirstRequest(client, trackingCode);
            // The form is posted to a result page, not to BASE_URL.
            PostMethod secondRequest = new PostMethod("https://www.deutschepost.de/sendung/simpleQueryResult.html");
            try {
                setupSecondRequest(trackingCode, extra, firstRequest, secondRequest);
                return doSecondRequest(client, secondRequest);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Each cookie is reduced to its name=value part, e.g. "sid=ab12; Path=/" becomes "sid=ab12; ",
     * and every field from getPostData becomes a request parameter.
     */
    private void setupSecondRequest(String trackingCode,String extra, GetMethod previousMethod, PostMethod post) {
        Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for(Header header : headers) {
            String cookie = header.getValue().split(";")[0]+"; ";
            sb.append(cookie);
        }
        post.addRequestHeader("Cookie",sb.toString());
        Map<String, String> postParams = getPostData(trackingCode,extra);
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            post.setParameter(entry.getKey(), entry.getValue());
        }
    }

    public String getMapLocation(String location)
    {
        return location;
    }

    /**
     * The code is passed on as given, not trimmed, and only getPostData upper-cases it; a null
     * body yields an empty TrackingInfo.
     */
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo)
            throws ServiceUnavailableException
    {
        String html = getContent(trackingCode, extraInfo);
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }
}
