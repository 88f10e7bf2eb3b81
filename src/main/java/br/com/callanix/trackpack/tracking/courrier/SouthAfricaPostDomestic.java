/*
 * Fetches tracking events from a form page in two requests on one HttpClient. A GET of the
 * tracking folder supplies the hidden form state and the cookies. A POST to the parcel page then
 * submits the code with them. Before each request the client's parameters are replaced with long
 * timeouts. parseStatus matches six-cell rows, joins the date and time cells into one timestamp,
 * appends any comment to the description and maps it to a Status. Header rows and rows with bad
 * dates are dropped.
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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * External site: http://sms.postoffice.co.za/TrackingParcels/Parcel.aspx
 */
public class SouthAfricaPostDomestic extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://sms.postoffice.co.za/TrackingParcels/Parcel.aspx";
    /**
     * Six bare cells per row: cell 1 is not read, 2 is the status, 3 the date, 4 the time, 5 the
     * location and 6 the comments. A cell that contains any tag keeps the row from matching.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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
     * @param client  HttpClient instance
     * @param request HttpMethod instance
     * @return Response body as String instance
     * @throws java.io.IOException Invalid Request
     * @throws java.io.UnsupportedEncodingException Invalid Request
     * @throws org.apache.commons.httpclient.HttpException Invalid Request
     * @throws ServiceUnavailableException Request not completed
     */
    private String doFirstRequest(HttpClient client, HttpMethod request) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        request.setRequestHeader("User-Agent", USER_AGENT);
        request.setRequestHeader("Referer", getReferer());

        HttpClientParams params = new HttpClientParams();
        // Both values are in milliseconds: 300000 is a five-minute read timeout, and 3000000 is a
        // fifty-minute wait for a connection from the manager.
        params.setSoTimeout(300000);
        params.setParameter("http.connection-manager.timeout", 3000000L);
        // setParams puts this new parameter object in place of the client's current one.
        client.setParams(params);

        try {
            int response = client.executeMethod(request);
            return this.getResponseBody(request, response);
        } finally {
            request.releaseConnection();
        }
    }

    private void setupSecondRequest(String trackingCode, String firstResponse,
                                    PostMethod post, HttpMethod previousMethod) {
        String viewState = getInputValue(firstResponse, "__VIEWSTATE");
        // getInputValue returns an empty string for either field if it is missing from the page,
        // so the POST is still sent with that field empty.
        String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

        post.setParameter("ctl00$MasterPageContentPlaceHolder$ParcelID", trackingCode.toUpperCase());
        // Image-button click coordinates, as an HTML form submits them; the values are points on
        // the button.
        post.setParameter("ctl00$MasterPageContentPlaceHolder$Submit.x", "32");
        post.setParameter("ctl00$MasterPageContentPlaceHolder$Submit.y", "5");
        // Sends the placeholder choice of the page's select box, as an untouched form would.
        post.setParameter("onlinetools", "--Please select--");

        post.setParameter("__VIEWSTATE", viewState);
        post.setParameter("__EVENTVALIDATION", eventValidation);

        // Takes the first GET, whose response carries the cookies, and the POST that must send
        // them.
        setupCookies(previousMethod, post);
    }

    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient client = this.buildHttpClient();

            // First, do a GET
            String url = "http://sms.postoffice.co.za/TrackingParcels/";
            // This request is a GET of the folder page, not of BASE_URL. setupSecondRequest later
            // reads the cookies from this method object.
            GetMethod post = new GetMethod(url);
            String firstResponse = doFirstRequest(client, post);

            // Next, do a POST
            PostMethod secondRequest = new PostMethod(BASE_URL);
            secondRequest.setRequestHeader("User-Agent", USER_AGENT);
            secondRequest.setRequestHeader("Referer", getReferer());

            // Now fill in the form data using the response from GET
            this.setupSecondRequest(trackingCode, firstResponse, secondRequest, post);
            try {
                // The same two timeouts are set again just before the POST executes.
                HttpClientParams params = new HttpClientParams();
                params.setSoTimeout(300000);
                params.setParameter("http.connection-manager.timeout", 3000000L);
                client.setParams(params);

                int response = client.executeMethod(secondRequest);
                return this.getResponseBody(secondRequest, response);
            } finally {
                secondRequest.releaseConnection();
            }
        } catch (IOException ioe) {
            throw new ServiceUnavailableException(ioe);
        }
    }

    private String getInputValue(String content, String name) {
        // Returns "" when name is absent instead of throwing. Otherwise it returns the text
        // between the first value=" after name and the next double quote.
        String s = "";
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
            //ignore headers by comparing DATE with the third column header
            String datestr = m.group(3).trim();
            if (!"DATE".equals(datestr)) {
                String timestr = m.group(4).trim();

                String location = m.group(5).trim();
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }
                String statusDesc = m.group(2).trim();

                String comments = m.group(6).trim();
                // Comments are appended before getStatus runs, so words in a comment such as
                // "delivered" also decide the status.
                if (!StringUtils.isEmpty(comments)) {
                    statusDesc += " - " + comments;
                }

                final Status status = getStatus(statusDesc);

                try {
                    // The date and time come from separate cells and are joined with one space to
                    // fit yyyy/MM/dd HH:mm.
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
            // Checked in order, so "delivered" wins over the acceptance phrases. "Item accepted by
            // branch" needs its own check because it does not contain "acceptance". Any text
            // containing either phrase gives Postado, and the rest give Encaminhado.
            status = statusDesc.contains("delivered") ? Status.Entregue :
                    statusDesc.contains("item accepted by branch") ? Status.Postado :
                            statusDesc.contains("acceptance") ? Status.Postado :
                                    Status.Encaminhado;
        }
        return status;
    }

    @Override
    public String getMapLocation(String city) {
        // The location text is returned unchanged as the map location.
        return city;
    }
}
