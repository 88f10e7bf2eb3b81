/*
 * Scrapes a courier's tracking site through a chain of requests that share one HttpClient.
 * getContent GETs the home page, then POSTs the query with the upper-cased code in the URL. If
 * that answer links to a history page, it POSTs the link and GETs the redirect target.
 * setupRequest passes each response's cookies on to the next request. parseStatus reads dated rows
 * from one table, then adds a summary event from the status field, dated by the delivery date or
 * the pickup date. A null page gives an empty TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class EstafetaMexico extends AbstractTrackingProvider {


    private static final String URL = "http://www.estafeta.com";
    /**
     * The query URL ends in "guias=", so the upper-cased code is appended directly.
     */
    private static final String URL2 =
            "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do?dispatch=doRastreoInternet&tipoGuia=REFERENCE&x=1&y=1&method=&forward=&idioma=es&guias=";


    /**
     * Group 1 is the date and group 2 the description; the third cell is ignored, and its closing
     * </td> may be absent.
     */
    private static final Pattern HTML_REGEXP = Pattern.compile(
            "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)(</td>)?\\s*</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * This pattern and the two date patterns run on the second normalized copy, s1. Each matches a
     * fixed accented Spanish label, case-sensitively, and captures the text of the next cell.
     */
    private static final Pattern STATUS_ENVIO_REGEXP = Pattern.compile(
            "<td><div><span>Estatus del envío</td><td><div><span>([^<]+)</td>", Pattern.MULTILINE | Pattern.DOTALL);

    private static final Pattern FECHA_RECOL_REGEXP = Pattern.compile(
            "<td><div><span>Fecha de recolección</td><td><div><span>([^<]+)</td>", Pattern.MULTILINE | Pattern.DOTALL);

    private static final Pattern FECHA_ENTREGA = Pattern.compile(
            "<td><div><span>Fecha y hora de entrega</td><td><div><span>([^<]+)</td>", Pattern.MULTILINE |
                    Pattern.DOTALL);

    /**
     * Captures a numeric idGuia and a guiaEst running up to the next "&", both taken from the
     * history link in the query page.
     */
    private static final Pattern HISTORIA_PATTERN = Pattern.compile("dispatch=doHistoria&idGuia=(\\d+)&guiaEst=([^&]+)&idioma");


    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws
            ServiceUnavailableException {
        // extraInfo is not used, and the code is not trimmed.
        String html = getContent(trackingCode);
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient client = buildHttpClient();
            // This first GET has no previous method, so it sends no Cookie header; its body is
            // read and discarded, and only its Set-Cookie headers matter, for the next request.
            GetMethod get = new GetMethod(URL);
            setupRequest(trackingCode, null, get,
                    "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do");
            int response = client.executeMethod(get);
            getResponseBody(get, response);

            // The code goes into the query string; this POST adds no body parameters.
            PostMethod secondRequest = new PostMethod(URL2+trackingCode.toUpperCase());
            setupRequest(trackingCode, get, secondRequest,
                    "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do");

            response = client.executeMethod(secondRequest);

            String secondResponse = getResponseBody(secondRequest, response);

            // the history page, when linked, holds the full event list
            String thirdUrl = extractUrl(secondResponse);
            // Without a history link, the query page itself is what parseStatus receives.
            if (thirdUrl != null) {
                HttpMethod thirdRequest = new PostMethod(thirdUrl);
                setupRequest(trackingCode, secondRequest, thirdRequest,
                        "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do");
                response = client.executeMethod(thirdRequest);
                // The history POST's body is not read; the GET goes to its redirect location and
                // carries the POST's cookies.
                String location = getRedirectLocation(thirdRequest, response);
                GetMethod fourthRequest = new GetMethod(location);
                setupRequest(trackingCode, thirdRequest, fourthRequest,
                        "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do");

                response = client.executeMethod(fourthRequest);
                String finalResponse = getResponseBody(fourthRequest, response);

                secondResponse = finalResponse;
            }
            return secondResponse;
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    /**
     * Returns null when the page has no link; otherwise it rebuilds the link, e.g.
     * "idGuia=123&guiaEst=AB1&idioma" gives "...idGuia=123&guiaEst=AB1&idioma=es".
     */
    private static String extractUrl(String secondResponse) {
        Matcher m = HISTORIA_PATTERN.matcher(secondResponse);
        String s;
        if (m.find()) {
            String idGuia = m.group(1);
            String guiaEst = m.group(2);
            s = "http://rastreo3.estafeta.com/RastreoWebInternet/consultaEnvio.do?dispatch=doHistoria&idGuia=" + idGuia
                    + "&guiaEst=" + guiaEst + "&idioma=es";
        } else {
            s = null;
        }
        return s;
    }

    private void setupRequest(final String trackingCode, final HttpMethod previousMethod, final HttpMethod method,
                              final String referer) {
        if (previousMethod != null) {
            // carry over the session cookies from the previous response
            Header[] headers = previousMethod.getResponseHeaders("Set-Cookie");
            StringBuilder sb = new StringBuilder();
            for (Header header : headers) {
                // Only the name=value part before the first ';' is kept, so "a=1; Path=/" and
                // "b=2" send "a=1; b=2; ".
                String cookie = header.getValue().split(";")[0] + "; ";
                sb.append(cookie);
            }
            method.addRequestHeader("Cookie", sb.toString());
        }

        method.setRequestHeader("User-Agent", USER_AGENT);
        method.setRequestHeader("Referer", referer);
        // The Host header is fixed to the tracking host on every request, including the first GET
        // to the home page.
        method.setRequestHeader("Host", "rastreo3.estafeta.com");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // 12-hour clock with a marker, e.g. "05/03/2012 02:30 PM".
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
        String htmlOriginal = html;
        // Entities are decoded first, then whitespace is collapsed, tr/td attributes are stripped,
        // divs are removed, spans become bare <span> and gaps between tags are dropped, so
        // HTML_REGEXP sees bare row cells.
        String s = HTMLEntities.unhtmlentities(html).replaceAll("\\s+", " ").replaceAll("<tr[^>]*>", "<tr>")
                .replaceAll("<td[^>]*>", "<td>").replaceAll("</?div[^>]*>", "")
                .replaceAll("</?span[^>]*>", "<span>").replaceAll(">\\s*<", "><");

        Matcher m = HTML_REGEXP.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String dateStr = m.group(1).trim();
            String statusDesc = m.group(2).trim();
            String location = null;

            Status status = getStatus(statusDesc);

            try {
                Date date = df.parse(dateStr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException ignored) {
            }
        }

        // This copy rewrites divs to <div> instead of removing them, keeping the <td><div><span>
        // layout that the label patterns need.
        String s1 = HTMLEntities.unhtmlentities(htmlOriginal).replaceAll("\\s+", " ").replaceAll("<tr[^>]*>", "<tr>")
                .replaceAll("<td[^>]*>", "<td>").replaceAll("</?div[^>]*>", "<div>")
                .replaceAll("</?span[^>]*>", "<span>").replaceAll(">\\s*<", "><");

        m = STATUS_ENVIO_REGEXP.matcher(s1);
        // The summary event is added only when the status field exists. Its Status chooses which
        // date to read: Entregue uses the delivery date, and any other status uses the pickup
        // date.
        if (m.find()) {
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            if (status == Status.Entregue) {
                m = FECHA_ENTREGA.matcher(s1);
            } else {
                m = FECHA_RECOL_REGEXP.matcher(s1);
            }

            if (m.find()) {
                String dateStr = m.group(1);
                try {
                    Date d = df.parse(dateStr);
                    // The summary event has no location and is appended after all table events.
                    list.add(new TrackingEvent(status, statusDesc, d, null));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }


        return toTrackingInfo(list);
    }

    /**
     * Declares POST, and getPostData gives a single TextBarcode field, e.g. "ab1" gives
     * {TextBarcode=AB1}.
     */
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    protected Map<String, String> getPostData(String trackingCode) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("TextBarcode", trackingCode.toUpperCase());
        return result;
    }

    @Override
    protected String getReferer() {
        return URL;
    }

    @Override
    protected Status getStatus(String statusDescription) {
        // Only "entregado" is recognized; this provider never yields Postado, and every other text
        // gives Encaminhado.
        return statusDescription == null ?
                Status.Novo :
                statusDescription.toLowerCase().contains("entregado") ?
                        Status.Entregue : Status.Encaminhado;
    }

    @Override
    public String getMapLocation(String location) {
        // Locations pass through unchanged.
        return location;
    }
}
