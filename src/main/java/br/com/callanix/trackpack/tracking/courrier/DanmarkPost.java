/*
 * Overrides its base class's hooks, giving the home URL, the submit URL and the form fields; all
 * of them point to one tracking page. parseStatus strips attributes from the result table and
 * collapses whitespace. Each three-cell row of date, time and description becomes one event. Every
 * event gets Encaminhado and no location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

public class DanmarkPost extends HomeAndSubmitTrackingProvider
{
    private static final String BASE_URL = "http://www2.postdanmark.dk/tracktrace/TrackTrace.do";
    /**
     * The groups are date, time and description.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    protected String getReferer()
    {
        return BASE_URL;
    }

    protected TrackingInfo parseStatus(String html, String trackingCode)
    {
        // Dates use Danish month names, e.g. "5. januar 2015 14:30" built from the date and time
        // cells.
        DateFormat df = new SimpleDateFormat("d. MMMM yyyy HH:mm", new Locale("da", "DK"));
        // Attributes are removed from td and tr tags and whitespace is collapsed so PATTERN's bare
        // tags match; rows with any other cell count are not read.
        String s = html.replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>").replaceAll("\\s+", " ");
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        while (m.find())
        {
            String location = null;
            String datetemp = m.group(1).trim();
            String time = m.group(2).trim();
            String statusDesc = m.group(3).trim();
            // Entities are decoded so the stored description is plain text.
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);
            String dateStr = datetemp + " " + time;
            try
            {
                Date date = df.parse(dateStr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            }
            catch (ParseException e)
            {
                // Rows whose date and time do not parse, such as header rows, are logged and
                // skipped.
                e.printStackTrace();
            }
        }

        return toTrackingInfo(list);
    }

    protected Status getStatus(String statusDesc)
    {
        // Every event gets Encaminhado, whatever its text.
        return Status.Encaminhado;
    }

    protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse)
    {
        // The upper-cased code goes in i_stregkode; customerId and referenceId are sent empty.
        Map<String, String> result = new HashMap<String, String>();
        result.put("Search", "Search");
        result.put("i_lang", "IND");
        result.put("i_stregkode", trackingCode.toUpperCase());
        result.put("customerId", "");
        result.put("referenceId", "");
        return result;
    }

    protected String getUrl(String trackingCode, String extra, String homeResponse)
    {
        return BASE_URL;
    }

    public String getMapLocation(String location)
    {
        return location;
    }

    protected String getHomeUrl(String trackingCode, String extra)
    {
        return BASE_URL;
    }
}
