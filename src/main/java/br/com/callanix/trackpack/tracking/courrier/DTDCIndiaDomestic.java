/*
 * Looks up a shipment on the courier's site with two GET requests on one HttpClient. The first
 * submits the trimmed, upper-cased code, and the second asks for the display page while sending
 * back the cookies the first response set. parseStatus strips span and strong tags and walks the
 * table rows. One-cell rows set the current day, and four-cell rows add an event that joins that
 * day with the row's time. If the overall status maps to Entregue, an event stamped with the
 * status date time is added, and all events are sorted before conversion.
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
import org.apache.commons.httpclient.methods.GetMethod;

public class DTDCIndiaDomestic extends AbstractTrackingProvider
{
    /**
     * The code is appended as is; this request is sent first so that the second can reuse the
     * cookies it sets.
     */
    private static final String SUBMIT_URL = "http://www.dtdc.in/dtdc-corporate-web_liferay/trackingAction.do?method=submitTrackingIdsThroughRequestParameter&trackIdType=awb_no&trackId=";
    /**
     * Sent after SUBMIT_URL with that response's cookies; its body is the HTML that parseStatus
     * reads.
     */
    private static final String DISPLAY_URL = "http://www.dtdc.in/dtdc-corporate-web_liferay/trackingAction.do?method=displayTrackingIdInfo&status=D&isDomestic=true&trackId=";
    /**
     * The greedy group keeps trailing spaces, so its value is trimmed before use.
     */
    private static final Pattern STATUS_ENVIO_REGEXP = Pattern.compile("<td>\\s*Status\\s*([^<]+)\\s*</td>", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Read only when the overall status maps to Entregue; its text must fit "EEE, MMM dd, yyyy,
     * hh:mm a", e.g. "Mon, Jan 05, 2015, 03:30 PM".
     */
    private static final Pattern FECHA_RECOL_REGEXP = Pattern.compile("<td>\\s*Status Date Time\\s*([^<]+)\\s*</td>",
            Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * A one-cell row leaves group 2 null and is read as a day header. A four-cell row gives the
     * description (1), location (3) and time (4); group 5 is not read.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*(<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>)?\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Both requests and the parser get the same trimmed, upper-cased code; a null body yields an
     * empty TrackingInfo, while IO failures surface as ServiceUnavailableException.
     */
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo)
            throws ServiceUnavailableException
    {
        String s = trackingCode.trim().toUpperCase();
        String html = getContent(s, extraInfo);
        return html != null ? parseStatus(html, s) : new TrackingInfo();
    }

    /**
     * Sends the given request with the shared User-Agent and this class's Referer and returns its
     * body; the connection is released in finally even when the call fails, and the method object
     * keeps its response headers for setupSecondRequest.
     */
    private String doFirstRequest(HttpClient client, String extra, HttpMethod post)
            throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException
    {
        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());
        try
        {
            int response = client.executeMethod(post);
            return getResponseBody(post, response);
        }
        finally
        {
            post.releaseConnection();
        }

    }

    private void setupSecondRequest(String trackingCode, String firstResponse, GetMethod post, String extra, HttpMethod getMethod)
    {
        // Only the name=value part before the first ";" of each Set-Cookie is kept, so e.g.
        // "JSESSIONID=ab12; Path=/" becomes "JSESSIONID=ab12; ".
        Header[] headers = getMethod.getResponseHeaders("Set-Cookie");
        StringBuilder sb = new StringBuilder();
        for (Header header : headers)
        {
            String cookie = header.getValue().split(";")[0] + "; ";
            sb.append(cookie);
        }

        post.setRequestHeader("Cookie", sb.toString());
        post.setRequestHeader("User-Agent", USER_AGENT);
    }

    /**
     * Sent as Referer on the first request only; setupSecondRequest sets no Referer. Subclasses
     * may override it.
     */
    protected String getReferer()
    {
        return "http://www.kiala.fr/tnt/";
    }

    private String getContent(String trackingCode, String extra)
            throws ServiceUnavailableException
    {
        try
        {
            // Both requests must share this client, and the second is set up only after the first
            // has run, because its Cookie header is built from the first response's headers.
            HttpClient client = buildHttpClient();
            GetMethod firstRequest = new GetMethod(SUBMIT_URL + trackingCode);
            String firstResponse = doFirstRequest(client, extra, firstRequest);
            String secondUrl = DISPLAY_URL + trackingCode;
            GetMethod secondRequest = new GetMethod(secondUrl);
            setupSecondRequest(trackingCode, firstResponse, secondRequest, extra, firstRequest);
            try
            {
                int response = client.executeMethod(secondRequest);
                return getResponseBody(secondRequest, response);
            }
            finally
            {
                secondRequest.releaseConnection();
            }
        }
        catch (IOException e)
        {
            // An IO failure in either request is reported as ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

    protected String cleanHtml(String html)
    {
        // span and strong tags are removed after the base cleanup because PATTERN's [^<]* cells
        // cannot match text that still contains nested tags.
        return super.cleanHtml(html).replaceAll("(?i)</?span[^>]*>", "").replaceAll("(?i)</?strong[^>]*>", "");
    }

    protected TrackingInfo parseStatus(String html, String trackingCode)
    {
        // df only checks day-header rows such as "Mon, Jan 05, 2015"; df2 parses header plus row
        // time, e.g. "Mon, Jan 05, 2015 03:30 PM"; df3 parses the delivery stamp, which has a
        // comma before the time.
        DateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
        DateFormat df2 = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a", Locale.US);
        DateFormat df3 = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm a", Locale.US);
        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        // Holds the current day header; until the first header row it is null, so earlier event
        // rows build text starting with "null" that fails to parse, and they are dropped.
        String dateStr = null;
        while (m.find())
        {
            String datestr = m.group(1).trim();
            // a row with a single cell holds the day that the following rows belong to
            if (m.group(2) == null)
            {
                try
                {
                    // A one-cell row that does not parse as a day is logged and skipped without
                    // changing the current day.
                    df.parse(datestr);
                    dateStr = datestr;
                    continue;
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                continue;
            }
            String location = m.group(3);
            if (StringUtils.isEmpty(location))
                location = null;
            // Group 1 is the event description; a row whose first cell is empty adds no event.
            String statusDesc = m.group(1);
            if (!StringUtils.isEmpty(statusDesc))
            {
                String timestr = m.group(4);
                Status status = getStatus(statusDesc);
                if (location != null)
                    location = location.trim();
                if (statusDesc != null)
                    statusDesc = statusDesc.trim();
                try
                {
                    // A row whose time cell does not fit "hh:mm a" after the day header is dropped
                    // silently.
                    String datetimestr = dateStr + " " + timestr;
                    Date date = df2.parse(datetimestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                }
                catch (ParseException e) { }
            }
        }
        m = STATUS_ENVIO_REGEXP.matcher(s);
        if (m.find())
        {
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            if (status == Status.Entregue)
            {
                m = FECHA_RECOL_REGEXP.matcher(s);
                if (m.find())
                {
                    dateStr = m.group(1);
                    if (dateStr != null)
                        try
                        {
                            Date d = df3.parse(dateStr.trim());
                            list.add(new TrackingEvent(status, statusDesc, d, null));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                }
            }
        }

        // Sorting uses TrackingEvent's own ordering, since the delivery event is appended last
        // whatever its time.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    protected Status getStatus(String statusDesc)
    {
        Status status;
        if (statusDesc == null)
        {
            status = null;
        }
        else
        {
            String s = statusDesc.toLowerCase();
            // "Shipment Picked Up" or "Booked" gives Postado even if "delivered" also appears;
            // "Delivered" gives Entregue; any other text, e.g. "In Transit", gives Encaminhado.
            status = !s.contains("picked up") && !s.contains("booked") ? s.contains("delivered") ? Status.Entregue : Status.Encaminhado : Status.Postado;
        }
        return status;
    }

    /**
     * Locations are returned unchanged.
     */
    public String getMapLocation(String location)
    {
        return location;
    }


}
