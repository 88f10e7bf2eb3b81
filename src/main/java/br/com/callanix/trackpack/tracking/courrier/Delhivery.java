/*
 * Makes one GET to the base path with the upper-cased code appended. parseStatus reads five-cell
 * table rows and joins status and remarks into the description. It rewrites the date text into one
 * pattern and handles midnight, midday and noon. It reverses the list so the result runs backward
 * from the page's row order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Delhivery extends SingleRequestTrackingProvider
{
    private static final String BASE_URL = "http://track.delhivery.com/p/";
    /**
     * The cells are status (1), date (2), remarks (3) and location (4); the fifth is ignored.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    protected AbstractTrackingProvider.Method getRequiredMethod()
    {
        return AbstractTrackingProvider.Method.GET;
    }


    protected TrackingInfo parseStatus(String html, String trackingCode)
    {
        // Target form after normalisation, e.g. "Jan 5, 2015, 03:30 PM".
        DateFormat df = new SimpleDateFormat("MMM d, yyyy, hh:mm a", Locale.US);
        String s = cleanHtml(html);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        for (Matcher m = PATTERN.matcher(s); m.find(); )
        {
            String datestr = m.group(2).trim();
            String location = m.group(4);
            if (StringUtils.isEmpty(location))
                location = null;
            else
                location = location.trim();
            String statusDesc = m.group(1).trim();
            String remarks = m.group(3).trim();
            // Non-empty remarks are appended after " - ", e.g. "In Transit - Shipment received".
            if (!StringUtils.isEmpty(remarks))
                statusDesc = statusDesc + " - " + remarks;
            Status status = getStatus(statusDesc);
            try
            {
                // "a.m."/"p.m." become "am"/"pm", then the first run of three or more letters, the
                // month, is cut to three and a trailing period dropped, e.g. "Sept. 5, 2015, 3:30
                // pm" becomes "Sep 5, 2015, 3:30 pm".
                datestr = datestr.replace("a.m.", "am").replace("p.m.", "pm");
                datestr = datestr.replaceFirst("([A-Za-z]{3})[A-Za-z]*\\.?", "$1");
                Date date;
                if (datestr.contains("midnight"))
                {
                    // "midnight" is taken as the end of the given day
                    datestr = datestr.replace("midnight", "12:00 am");
                    date = df.parse(datestr);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // Adding one day rolls over month and year ends.
                    c.add(Calendar.DATE, 1);
                    date = c.getTime();
                }
                else
                {
                    // midday and noon both mean 12:00 pm of the same day.
                    datestr = datestr.replace("midday", "12:00 pm").replace("noon", "12:00 pm");
                    date = df.parse(datestr);
                }
                list.add(new TrackingEvent(status, statusDesc, date, location));
            }
            catch (ParseException e)
            {
                // Rows whose date still does not parse are logged and skipped.
                e.printStackTrace();
            }
        }

        // The list is only reversed, not sorted, so the result keeps the page's row order
        // backwards.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    protected Status getStatus(String statusDesc)
    {
        if (statusDesc == null)
        {
            return Status.Novo;
        }
        else
        {
            statusDesc = statusDesc.toLowerCase();
            // "Delivered" gives Entregue; "Undelivered", "Not Delivered" or any other text gives
            // Encaminhado; null gives Novo.
            return statusDesc.contains("delivered") && !statusDesc.contains("undelivered")
                    && !statusDesc.contains("not delivered") ? Status.Entregue : Status.Encaminhado;
        }
    }

    protected String getUrl(String trackingCode, String extra)
    {
        // The upper-cased code is appended to the path without encoding.
        return BASE_URL + trackingCode.toUpperCase();
    }

    public String getMapLocation(String location)
    {
        return location;
    }

}
