/*
 * Tracks a parcel by submitting a courier's search form through the home-and-submit flow of its
 * superclass. The CSRF token is taken from homeContent, the page at getHomeUrl, and posted to
 * BASE_URL with the code and an optional postcode, with redirects followed. A postcode-required
 * notice becomes a single not-available event. Otherwise each four-cell table row becomes a dated
 * event whose status is taken from keywords in its description.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

public class YodelUK extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "http://www.myyodel.co.uk/search";

    private static final String HOME_URL = "http://www.myyodel.co.uk";

    /**
     * The cells are, in order, description, location, date and time.
     */
    private static final Pattern PATTERN = Pattern
            .compile(
                    "<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Only matches when name comes before content and the tag ends with "/>" with no space before
     * the slash.
     */
    private static final Pattern TOKEN_PATTERN = Pattern
            .compile("<meta\\s+name=\"csrf-token\"\\s+content=\"([^\"]+)\"/>");

    @Override
    protected AbstractTrackingProvider.Method getRequiredMethod() {
        return AbstractTrackingProvider.Method.POST;
    }

    @Override
    protected boolean handleRedirects() {
        return true;
    }

    @Override
    protected Map<String, String> getPostData(final String trackingCode, String extra,
            String homeContent) {

        Map<String, String> data = new HashMap<>();

        Matcher tokenMatcher = TOKEN_PATTERN.matcher(homeContent);

        // If no token is found, authenticity_token is left out of the form rather than sent empty.
        if (tokenMatcher.find()) {
            String token = tokenMatcher.group(1);
            // Entities in the attribute are turned back into characters, so &amp; becomes &.
            token = HTMLEntities.unhtmlentities(token);
            data.put("authenticity_token", token);
        }
        
        data.put("identifier", trackingCode.toUpperCase());
        // A null extra is sent as an empty postcode.
        data.put("postcode", (extra == null) ? "" : extra);
        data.put("commit", "go");
        try {
            // The utf8 field is the character produced by URL-decoding this escape as UTF-8. UTF-8
            // is a charset every Java platform supports, so the empty catch is not expected to
            // run; if it did, the field would be left out.
            data.put("utf8", URLDecoder.decode("%E2%9C%93", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
        TrackingInfo info;
        // Checked before any table parsing, because a page with this notice yields no events.
        if (html.contains("You must also supply a postcode to enable us to process your request.")) {
            TrackingEvent event = new TrackingEvent(Status.NaoDisponivel,
                "You must also supply a postcode to enable us to process your request.", null, null);
            info = new TrackingInfo();
            info.addEvent(event);
        } else {
            String s = this.cleanHtml(html);
            Matcher m = PATTERN.matcher(s);
            List<TrackingEvent> list = new ArrayList<>();
            while (m.find()) {
                String datestr = m.group(3).trim();
                // Skips the table header, whose date cell reads "Date".
                if (!"Date".equals(datestr)) {
                    // Strips ordinal suffixes so the day parses, for example "21st Mar 2014"
                    // becomes "21 Mar 2014".
                    datestr = datestr.replace("st", "").replace("nd", "").replace("rd", "")
                        .replace("th", "");
                    String timestr = m.group(4).trim();
                    // A row with no time is dated at midnight.
                    if (StringUtils.isEmpty(timestr)) {
                        timestr = "00:00";
                    }
                    String location = m.group(2);
                    if (StringUtils.isEmpty(location)) {
                        location = null;
                    } else {
                        location = location.trim();
                    }
                    String statusDesc = m.group(1).trim();
                    Status status = this.getStatus(statusDesc);
                    try {
                        // For example "21 Mar 2014" and "14:30" are joined as "21 Mar 2014 14:30".
                        // A row that fails to parse is printed and skipped.
                        Date date = df.parse(datestr + " " + timestr);
                        list.add(new TrackingEvent(status, statusDesc, date, location));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reverses the page's row order instead of sorting by date.
            Collections.reverse(list);
            info = toTrackingInfo(list);
        }
        return info;
    }

    @Override
    protected Status getStatus(final String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();

            // "delivered" is tested first, so a description containing both phrases maps to
            // Entregue.
            status = (s.contains("delivered")) ? Status.Entregue
                : (s.contains("parcel data received")) ? Status.Postado
                    : Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(final String trackingCode, String extra, String homeContent) {
        // The URL does not depend on the code; the code travels in the post data.
        return BASE_URL;
    }

    @Override
    public String getMapLocation(final String location) {
        return location;
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extra) {
        return HOME_URL;
    }
}
