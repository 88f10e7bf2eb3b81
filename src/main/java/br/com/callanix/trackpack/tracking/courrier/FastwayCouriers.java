/*
 * Base for a courier's tracking API whose variants differ only in getCountryCode. getUrl fills the
 * country code into URL and appends the upper-cased label. doGetContent strips the JSONP wrapper
 * and returns the HTML held in the JSON "result" field. parseStatus cleans that HTML and reads one
 * event per matched block of nested div and p elements.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FastwayCouriers extends SingleRequestTrackingProvider {

    /**
     * "$1" is replaced by the country code and the label is appended after "LabelNo=".
     */
    private static final String URL = "http://api.fastway.org/latest/tt/render" +
            ".jsonp?callback=&CountryCode=$1&Template=cfintranet&api_key=YOUR_API_KEY&SortByType" +
            "=true&_=1331486549904&LabelNo=";

    /**
     * Group 2 is the basic status, 3 the detail, 5 the date, 6 the time and 7 the location; groups
     * 1 and 4 are optional wrappers. It expects cleanHtml output, with bare div and p tags and no
     * quotes.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<div>\\s*<div>[^<]+</div>\\s*(<div>\\s*)?<div>\\s*<p>([^<]*)</p>\\s*<p>([^<]*)</p>\\s*</div>\\s*(<div>[^<]+</div>\\s*</div>\\s*)?<div>\\s*<div>\\s*<p>([^<]*)</p>\\s*</div>\\s*<div>([^<]+)</div>\\s*</div>\\s*<div>\\s*<p>([^<]*)</p>\\s*</div>\\s*</div>\\s*",
            Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    /**
     * Subclasses return the value that getUrl puts in place of "$1".
     */
    protected abstract String getCountryCode();

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected String cleanHtml(final String html) {
        // Entity decoding runs first, so non-breaking spaces (char 160) can then become plain
        // spaces. Table-row, cell, font, link and image tags, simple comments and text-only tables
        // are removed, leaving the div/p skeleton that PATTERN walks.
        return HTMLEntities.unhtmlentities(html)
                .replace((char)160, ' ')
                .replaceAll("(?i)<table[^>]*>", "<table>")
                .replaceAll("(?i)<div[^>]*>", "<div>")
                .replaceAll("(?i)<p[^>]*>", "<p>")
                .replaceAll("(?i)<span[^>]*>", "<span>")
                .replaceAll("(?i)<p[^>]*>", "<p>")
                .replaceAll("(?i)<font[^>]*>", "")
                .replaceAll("(?i)</?tr[^>]*>", "")
                .replaceAll("(?i)</?td[^>]*>", "")
                .replaceAll("(?i)</font>", "")
                .replaceAll("(?i)<br[^>]*>", " ")
                .replaceAll("(?i)</?a[^>]*>", "")
                .replaceAll("\"", "")
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)<!--[^-]*-->", "")
                .replaceAll("(?i)</?img[^>]*/?>", "")
                .replaceAll("(?i)<table[^>]*>[^<]*</table>", "")
                ;
    }

    @Override
    protected String doGetContent(final String url, final String trackingCode, final String extra)
            throws ServiceUnavailableException, IOException {
        String html = super.doGetContent(url, trackingCode, extra);
        // strip the JSONP callback wrapper to get plain JSON
        html = html.replaceFirst("[a-zA-z]*\\(", "").replace(");", "");
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // Gson reads the JSON into a Map and the "result" string is returned as the page; without
        // that key the result is null.
        String html2 = (String) gson.fromJson(html, Map.class).get("result");
        return html2;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String basicStatus = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            // When the detail paragraph is empty, the basic status text is used as the
            // description.
            if (StringUtils.isEmpty(statusDesc)) {
                statusDesc = basicStatus;
            }
            String datestr = m.group(5).trim();
            String timestr = m.group(6).trim();
            String location = m.group(7).trim();
            if (StringUtils.isEmpty(location)) {
                location = null;
            }
            Status status = getStatus(statusDesc);
            try {
                // Date and time come from separate blocks, so "12/03/2012" and "14:05:09" are
                // joined before parsing.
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
            // "delivered" is tested before "picked up", so text with both gives Entregue; anything
            // else gives Encaminhado.
            status = (s.contains("delivered") ? Status.Entregue : s.contains("picked up") ? Status.Postado :
                    Status.Encaminhado);
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        // With country "6" and label "ab1", the URL carries CountryCode=6 and ends in LabelNo=AB1.
        String url = URL.replace("$1", getCountryCode()) + trackingCode.toUpperCase();
        return url;

    }

    @Override
    public String getMapLocation(String location) {
        // Locations pass through unchanged.
        return location;
    }

}
