/*
 * Looks up a parcel on the PostNL track-and-trace site using a tracking code and a postal code,
 * then turns the returned page into dated tracking events. getTrackingInfo calls getContent, which
 * sends a POST to the search URL built by getUrl. When the site answers with a temporary redirect,
 * getContent follows it through finalRequest. The resulting HTML goes to parseStatus, which
 * extracts date and description pairs and classifies each description with getStatus. No state is
 * kept between calls apart from the constant URL and pattern.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PostNL extends AbstractTrackingProvider {
    private static final String BASE_URL = "https://tracktrace.postnlpakketten.nl/search/searchbasic.aspx?b=$code&p=$zip&lang=en";
    /**
     * Matches one event block: an outer div whose first span holds the date, and an inner div with
     * a description span followed by a second span that is ignored. The optional colon never
     * leaves group one, because the greedy [^<]* already takes it. The date parse later ignores
     * that trailing colon. The pattern only matches HTML whose tag attributes parseStatus has
     * already stripped.
     */
    private static final Pattern PATTERN = Pattern
            .compile("<div>\\s*<span>([^<]*):?</span>\\s*<div>\\s*<span>([^<]*)</span>\\s*<span>[^<]*</span>\\s*</div>\\s*</div>\\s*",
                     Pattern.DOTALL
                              | Pattern.CASE_INSENSITIVE);

    public final TrackingInfo getTrackingInfo(final String trackingCode, final String extraInfo)
                    throws ServiceUnavailableException {
        String html = getContent(trackingCode, extraInfo);
        // A null page yields an empty TrackingInfo instead of an error.
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    private String getContent(String trackingCode, final String extraInfo) throws ServiceUnavailableException {
        try {
            HttpClient httpclient = buildHttpClient();
            HttpMethod method = new PostMethod(getUrl(trackingCode, extraInfo));
            try {
                int response = httpclient.executeMethod(method);
                // A 302 means the results are at the Location target. Any other status is passed
                // to getResponseBody as it is.
                if (response == HttpStatus.SC_MOVED_TEMPORARILY)
                    return finalRequest(httpclient, method);
                else
                    return getResponseBody(method, response);
            } finally {
                // This runs after finalRequest has already read the Location header, so releasing
                // the connection here does not lose it.
                method.releaseConnection();
            }
        } catch (IOException e) {
            // Network failures reach callers as ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

    private String finalRequest(HttpClient httpclient, HttpMethod method) throws IOException, HttpException,
    UnsupportedEncodingException, ServiceUnavailableException {
        // The Location value is treated as a path on the same host, so the site origin is put in
        // front of it.
        String location = method.getResponseHeader("Location").getValue();
        HttpMethod getMethod = new GetMethod("https://tracktrace.postnlpakketten.nl" + location);
        try {
            getMethod.setRequestHeader("User-Agent", USER_AGENT);
            int response = httpclient.executeMethod(getMethod);
            return getResponseBody(getMethod, response);
        } finally {
            getMethod.releaseConnection();
        }
    }

    protected TrackingInfo parseStatus(final String html, final String code) {
        DateFormat df = new SimpleDateFormat("dd-M-yyyy", Locale.US);
        // Reduces td, tr, span and div tags to their bare form, drops font tags and collapses
        // whitespace, so PATTERN matches whatever the attributes or line breaks. Entities are
        // decoded last.
        String s = HTMLEntities.unhtmlentities(html.replaceAll("(?i)<td[^>]*>", "<td>")
                .replaceAll("(?i)<tr[^>]*>", "<tr>").replaceAll("(?i)<span[^>]*>", "<span>")
                .replaceAll("(?i)<div[^>]*>", "<div>").replaceAll("(?i)</?font[^>]*/?>", "").replaceAll("\\s+", " "));

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find()) {
            String statusDesc = m.group(2).trim();
            String datestr = m.group(1).trim();
            String local = null;
            Status status = getStatus(statusDesc);
            try {
                // The format dd-M-yyyy reads a day, a month without a leading zero and a
                // four-digit year. A row whose date cannot be parsed is logged and skipped, not
                // added.
                Date data = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, data, local));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The events are sorted by TrackingEvent's own ordering before they become the result.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    protected Status getStatus(String desc) {
        Status status;
        if (desc == null) {
            status = Status.Novo;
        } else {
            desc = desc.toLowerCase();
            // The checks run in order: the announcement text maps to Postado, "parcel delivered"
            // to Entregue, and any other text to Encaminhado. A null description gives Novo.
            if (desc.contains("the parcel has been announced to postnl")) {
                status = Status.Postado;
            } else if (desc.contains("parcel delivered")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    protected String getUrl(final String trackingCode, final String extraInfo) {
        // Keeps only the letters and digits of the postal code, so "1234 ab" becomes "1234ab". The
        // tracking code is upper-cased, so code "3sabc" gives the query b=3SABC&p=1234ab.
        String zip = extraInfo.replaceAll("(?i)[^a-z0-9]", "");
        return BASE_URL.replace("$code", trackingCode.toUpperCase()).replace("$zip", zip);
    }

    public String getMapLocation(final String location) {
        return location;
    }
}
