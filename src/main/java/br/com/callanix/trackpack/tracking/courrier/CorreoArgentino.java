/*
 * Fetches a shipment's tracking page from one of four web endpoints and turns the HTML into a
 * sorted TrackingInfo. getUrl picks the endpoint from the code's length and two-letter prefix
 * through getType and the static tipos table. getTrackingInfo fetches through getContent and
 * doGetContent, then passes the page to parseStatus. parseStatus normalises the markup with
 * cleanHtml and scans it twice, once for six-cell rows and once for four-cell rows, because the
 * two layouts use different date formats. A parsed result with no events is replaced by an empty
 * TrackingInfo.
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
import org.apache.commons.httpclient.methods.GetMethod;

public class CorreoArgentino extends AbstractTrackingProvider {

    /**
     * Endpoint bases, one per shipment type; getUrl appends either the prefix, nine digits and
     * "/AR", or the whole upper-cased code.
     */
    private static final String BASE_URL_DOMESTIC_PLUS = "http://www.correoargentino.com.ar/seguimiento_envios/consultar/ondnp/";
    private static final String BASE_URL_DOMESTIC = "http://www.correoargentino.com.ar/seguimiento_envios/consultar/ondnc/";

    private static final String BASE_URL_DOMESTIC_INTL = "http://www.correoargentino.com.ar/seguimiento_envios/consultar/ondi/";
    private static final String BASE_URL_INTL = "http://www.correoargentino.com.ar/seguimiento_envios/consultar/oidn/";

    /**
     * Maps an upper-cased two-letter prefix of a 13-character code to its shipment type. It is
     * filled once in the static block and only read afterwards; getType treats a prefix that is
     * not in it as an international origin.
     */
    private static Map<String, Type> tipos = new HashMap<String, Type>();

    private static enum Type {
        ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS, ORIGEM_NACIONAL_DESTINO_NACIONAL, ORIGEM_NACIONAL_DESTINO_INTL, ORIGEM_INTL_DEST_NACIONAL, INVALIDO
    }

    static {
        tipos.put("CU", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS);
        tipos.put("SU", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS);
        tipos.put("EU", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS);
        tipos.put("PU", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS);
        tipos.put("CC", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("CD", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("CL", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("CM", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("CO", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("CP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("DE", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("DI", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("EC", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("EE", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("EO", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("EP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GC", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GD", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GE", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GF", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GO", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GR", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("GS", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("IN", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("IS", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("JP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("OL", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("PP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("RD", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("SL", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("SP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("SR", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("ST", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("TC", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("TL", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("UP", Type.ORIGEM_NACIONAL_DESTINO_NACIONAL);
        tipos.put("EE", Type.ORIGEM_NACIONAL_DESTINO_INTL);
        tipos.put("CX", Type.ORIGEM_NACIONAL_DESTINO_INTL);
        tipos.put("XP", Type.ORIGEM_NACIONAL_DESTINO_INTL);
        tipos.put("XX", Type.ORIGEM_NACIONAL_DESTINO_INTL);
    }

    /**
     * Classifies a code by its length and then its prefix, and never returns null. A code that is
     * not exactly 13 characters is INVALIDO, and getUrl treats that like an international code.
     */
    private static Type getType(String code) {
        Type type;
        if (code.length() != 13) {
            type = Type.INVALIDO;
        } else {
            // The prefix is upper-cased before lookup, so "cc123456789AR" and "CC123456789AR" both
            // resolve to ORIGEM_NACIONAL_DESTINO_NACIONAL.
            String tipo = code.substring(0, 2).toUpperCase();
            type = tipos.get(tipo);

            if (type == null) {
                type = Type.ORIGEM_INTL_DEST_NACIONAL;
            }
        }
        return type;
    }

    @Override
    protected String cleanHtml(String html) {
        // Decodes HTML entities and strips every attribute from div tags, whatever their case, so
        // the row patterns below only need to match a bare "<div>".
        return HTMLEntities.unhtmlentities(html).replaceAll("(?i)<div[^>]*>", "<div>").replaceAll("(?i)</div>", "</div>");
    }
    /**
     * Matches one row of six div cells inside an outer div. Groups 1 to 4 are read as date,
     * location, office and description; groups 5 and 6 are not used.
     */
    private static final Pattern PATTERN_INTL = Pattern.compile("<div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*</div>",      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches one row of four div cells. Groups 1 to 3 are read as date, location and description.
     */
    private static final Pattern PATTERN_DOMESTIC = Pattern.compile("<div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*</div>",   Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Both patterns match only attribute-free div tags, so the page must be normalised before
        // any matching.
        html = cleanHtml(html);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        df.setLenient(false);
        Pattern p = PATTERN_INTL;
        Matcher m = p.matcher(html);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        // First pass over the six-cell layout, whose dates read like "2013-05-21 14:30".
        while (m.find()) {
            String datestr = m.group(1).trim();
            // Header rows carry the literal column title "Fecha" in the date cell and are skipped.
            if (!"Fecha".equals(datestr)) {
                String statusDesc = m.group(4).trim();
                String location = m.group(2).trim();
                String oficina = m.group(3).trim();
                // A non-empty office is appended to the place, for example "Buenos Aires -
                // Sucursal 5".
                if (!StringUtils.isEmpty(oficina)) {
                    location += " - " + oficina;
                }
                Date date;
                Status status = getStatus(statusDesc);
                try {
                    // The format is strict, so a cell such as "21-05-2013 14:30" fails here. That
                    // row is dropped after its stack trace is printed.
                    date = df.parse(datestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Second pass over the four-cell layout, which writes the day first, for example
        // "21-05-2013 14:30". Events from both passes go into the same list.
        df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        df.setLenient(false);
        html = cleanHtml(html);
        p = PATTERN_DOMESTIC;
        m = p.matcher(html);

        while (m.find()) {
            String datestr = m.group(1).trim();
            if (!"Fecha".equals(datestr)) {
                String statusDesc = m.group(3).trim();
                String location = m.group(2).trim();
                Date date;
                Status status = getStatus(statusDesc);
                try {
                    date = df.parse(datestr);
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Events from the two passes are interleaved, so the list is sorted by TrackingEvent's
        // natural ordering before it is converted.
        Collections.sort(list);
        TrackingInfo info = toTrackingInfo(list);
        return info;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // Any description containing "delivered", in any case, counts as delivered; every other
        // non-null text counts as in transit.
        return statusDesc == null ? Status.Novo : (statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado);
    }

    @Override
    public TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        String url = getUrl(trackingCode);

        String html = getContent(trackingCode, url);
        TrackingInfo info;
        if (html != null) {

            info = parseStatus(html, trackingCode);

            // A page that yields no rows gives a fresh TrackingInfo instead of the one parseStatus
            // built.
            if (info.getEvents().isEmpty()) {
                info = new TrackingInfo();
            }
        } else {
            info = new TrackingInfo();
        }
        return info;
    }

    /**
     * Issues a GET that follows redirects and sends the shared User-Agent and this provider's
     * Referer. The connection is released in finally, even when executeMethod or reading the body
     * throws.
     */
    protected String doGetContent(String url, String trackingCode) throws ServiceUnavailableException, IOException {
        HttpClient client = buildHttpClient();

        GetMethod method = new GetMethod(url);
        method.setFollowRedirects(true);
        method.setRequestHeader("User-Agent", USER_AGENT);
        method.setRequestHeader("Referer", getReferer());

        try {
            int response = client.executeMethod(method);
            return getResponseBody(method, response);
        } finally {
            method.releaseConnection();
        }

    }

    private String getContent(String trackingCode, String url) throws ServiceUnavailableException {
        try {
            return doGetContent(url, trackingCode);
        } catch (IOException ex) {
            throw new ServiceUnavailableException(ex);
        }
    }

    /**
     * Builds the tracking URL from the type that getType returns.
     */
    protected String getUrl(String trackingCode) {
        String url;
        Type type = getType(trackingCode);
        switch (type) {
            case ORIGEM_NACIONAL_DESTINO_NACIONAL:
                // Example: "CC123456789AR" becomes BASE_URL_DOMESTIC + "CC/123456789/AR".
                // Characters 2 to 10 are kept and the last two are replaced by a fixed "/AR"; the
                // prefix is used in the case it was given.
                url = BASE_URL_DOMESTIC + trackingCode.substring(0, 2) + "/" + trackingCode.substring(2, 11) + "/AR";
                break;
            case ORIGEM_NACIONAL_DESTINO_NACIONAL_PLUS:
                url = BASE_URL_DOMESTIC_PLUS + trackingCode.substring(0, 2) + "/" + trackingCode.substring(2, 11) + "/AR";
                break;
            case ORIGEM_NACIONAL_DESTINO_INTL:
                url = BASE_URL_DOMESTIC_INTL + trackingCode.substring(0, 2) + "/" + trackingCode.substring(2, 11) + "/AR";
                break;
            case ORIGEM_INTL_DEST_NACIONAL:
            case INVALIDO:
            default:
                // Unknown prefixes and codes of any length other than 13 get the international
                // endpoint. For example "RR123456789CN" becomes BASE_URL_INTL + "RR123456789CN".
                url = BASE_URL_INTL + trackingCode.toUpperCase();
        }
        return url;
    }

    protected String getDomesticUrl(String trackingCode) {
        String url;
        trackingCode = trackingCode.trim().toUpperCase();
        // Codes of 13 or more characters, after trimming, are split like domestic codes; anything
        // beyond the eleventh character is dropped. Shorter codes go to the international endpoint
        // whole.
        if (trackingCode.length() >= 13) {
            url = BASE_URL_DOMESTIC + trackingCode.substring(0, 2) + "/" + trackingCode.substring(2, 11) + "/AR";
        } else {
            url = BASE_URL_INTL + trackingCode;
        }
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        // Locations are returned as written on the page.
        return location;
    }
}
