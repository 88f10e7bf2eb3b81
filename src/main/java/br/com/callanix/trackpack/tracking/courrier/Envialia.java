/*
 * Tracks a shipment by posting the courier's search form and scraping a three-column event table
 * from the answer. getTrackingInfo trims the code and hands it to getContent. getContent returns
 * the POST body on status 200 and otherwise follows the redirect with a GET. parseStatus builds
 * one event per row from description, date and time, with no location. A null page gives an empty
 * TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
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
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class Envialia extends AbstractTrackingProvider {

    private static final String BASE_URL = "http://www.envialia.com/index.php?option=com_envios";
    /**
     * Matches only rows of exactly three attribute-free cells, in the order description, date,
     * time, so it depends on cleanHtml having reduced the tags.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws
            ServiceUnavailableException {
        // The trimmed code is used for both the form and parseStatus, so " X1 " searches as "X1".
        String s = trackingCode.trim();
        String html = getContent(s, extraInfo);
        return html != null ? parseStatus(html, s) : new TrackingInfo();
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    /**
     * Posts the search form; the result comes either directly or through a redirect that is followed with a GET.
     */
    private String getContent(String trackingCode, String extra) throws ServiceUnavailableException {
        // An IOException from either request is rethrown as ServiceUnavailableException.
        try {
            HttpClient client = buildHttpClient();
            PostMethod firstRequest = new PostMethod(BASE_URL);
            firstRequest.setRequestHeader("User-Agent", USER_AGENT);
            firstRequest.setRequestHeader("Referer", getReferer());

            // The search is by shipment ("envio"), with the code in "dato" and both date bounds
            // sent empty.
            firstRequest.addParameter("filtro", "envio");
            firstRequest.addParameter("dato", trackingCode);
            firstRequest.addParameter("fechaIni", "");
            firstRequest.addParameter("fechaFin", "");

            String secondUrl;

            try {
                int response = client.executeMethod(firstRequest);
                // Only 200 counts as a direct answer; any other status is treated as a redirect,
                // and its location is appended to the site root string to form the GET URL.
                if (response == 200) {
                    return getResponseBody(firstRequest, response);
                } else {
                    String location = getRedirectLocation(firstRequest, response);
                    secondUrl = "http://www.envialia.com/" + location;
                }
            } finally {
                // The connection is released in finally even on the early return, so the POST's
                // connection is freed before the second request runs.
                firstRequest.releaseConnection();
            }
            GetMethod secondRequest = new GetMethod(secondUrl);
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
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            // Date and time come from separate cells and are joined, so "12/03/2012" and "14:05"
            // parse as "12/03/2012 14:05".
            String datestr = m.group(2).trim();
            String timestr = m.group(3).trim();
            // The table has no place column, so every event from this provider has a null
            // location.
            String location = null;
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr + " " + timestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // The keywords are Spanish: "postado" is tested before "entregado", and anything else,
            // empty included, counts as Encaminhado.
            status = (s.contains("postado") ? Status.Postado : s.contains("entregado") ? Status.Entregue
                    : Status.Encaminhado);
        }
        return status;
    }

    @Override
    public String getMapLocation(String location) {
        // Locations pass through unchanged.
        return location;
    }

}
