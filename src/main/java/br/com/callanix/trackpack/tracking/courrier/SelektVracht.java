/*
 * Tracks through a home-then-submit flow: getHomeUrl names the site's home page, and the code is
 * then posted to the fixed BASE_URL. The tracking code travels in the form data, not in the URL.
 * cleanHtml flattens the response, and parseStatus matches div rows made of two spans plus
 * trailing text. The events keep page order and never carry a location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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

public class SelektVracht extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://www.selektvracht.nl/_assets/php/phpproxy.php?proxy_url=" +
        "http://localhost/jsp1/servlet/com.glimworm.seltandt.xmlapi";

    /**
     * The groups are the first span, the second span, and the free text after them up to the
     * closing div. cleanHtml does not rewrite div tags, so only divs written without attributes
     * match.
     */
    private static final Pattern PATTERN = Pattern.compile("" +
        "<div>\\s*" +
        "<span>([^<]*)</span>\\s*" +
        "<span>([^<]*)</span>\\s*" +
        "([^<]*)\\s*" +
        "</div>" +
        "",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.POST;
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extraInfo, String homeResponse) {
        // "shipment" carries the upper-cased code. The other entries are fixed values sent
        // unchanged with every request, and "session" is sent empty.
        Map<String, String> data = new HashMap<String, String>();
        data.put("svr", "1");
        data.put("client", "skt2012");
        data.put("ACTION", "getshipment.list.merge.2");
        data.put("type", "1");
        data.put("shipment", trackingCode.toUpperCase());
        data.put("session", "");
        return data;
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected String cleanHtml(String html) {
        // Entities are decoded first, so encoded markup is then cleaned like real tags. Quotes are
        // removed and br becomes a space. Whitespace is collapsed before the hyphen-free comments
        // are removed. Non-breaking spaces are turned into spaces last, and the regex \s does not
        // collapse them. For example, `<span class="d">05-03</span>` becomes `<span>05-03</span>`.
        final String html2 = HTMLEntities.unhtmlentities(html)
            .replaceAll("(?i)<table[^>]*>", "<table>").replaceAll("(?i)<td[^>]*>", "<td>")
            .replaceAll("(?i)<tr[^>]*>", "<tr>").replaceAll("(?i)<span[^>]*>", "<span>")
            .replaceAll("(?i)<font[^>]*>", "").replaceAll("(?i)</font>", "")
            .replaceAll("(?i)<br[^>]*>", " ")
            .replaceAll("(?i)</?[pbi]>", "").replaceAll("(?i)</?a[^>]*>", "")
            .replaceAll("\"", "")
            .replaceAll("\\s+", " ").replaceAll("(?i)<!--[^-]*-->", "")
            .replaceAll("(?i)</?img[^>]*/?>", "")
            .replace('\u00A0', ' ')
        ;
        return html2;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The two span texts are joined with a space and must read as "dd-MM yyyy HH:mm". For
        // example, "05-03 2014 14:20" parses as 5 March 2014 14:20.
        DateFormat df = new SimpleDateFormat("dd-MM yyyy HH:mm", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String datestr = m.group(1).trim();
            String timestr = m.group(2).trim();
            if ("Datum".equals(datestr)) {
                // ignora cabeçalho
                continue;
            }
            String statusDesc = m.group(3).trim();
            // These rows have no location cell, so every event is built with a null location.
            String location = null;

            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr + " " + timestr);

                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
        }
        // The list is neither sorted nor reversed, so events stay in the order the page lists
        // them.
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // A description containing "bezorgd" in any case gives Entregue, null gives Novo, and all
        // other text gives Encaminhado.
        return (statusDesc == null) ? Status.Novo :
            statusDesc.toLowerCase().contains("bezorgd") ? Status.Entregue :
            Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extraInfo, String homeResponse) {
        // Every code posts to this same URL; getPostData supplies what varies.
        return BASE_URL;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extraInfo) {
        return "http://www.selektvracht.nl";
    }
}
