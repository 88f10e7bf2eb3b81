/*
 * Reads a single summary table from the carrier's page rather than an event history. getValue
 * pulls out labelled fields, getStatus classifies the Status field, and parseStatus builds one
 * event from them. A page with no Status value yields an empty TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * http://www.bluedart.com/servlet/RoutingServlet?action=awbquery&handler=tnt&awb=awb&numbers=AWB_CODE
 */
public class BlueDart extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.bluedart.com/servlet/RoutingServlet?" +
            "action=awbquery&handler=tnt&awb=awb&numbers=";

    /**
     * Returns the trimmed third cell of the first row whose first cell is the label, skipping the
     * middle cell, and null when no row matches or the cell is empty. The label goes into the
     * regex unescaped, so it must hold no regex metacharacters; the labels used here are plain
     * words.
     */
    private String getValue(String html, String label) {
        String value = null;
        Pattern pattern = Pattern.compile(
                "<tr>\\s*<td>\\s*" + label + "\\s*</td>\\s*<td>[^<]*</td>\\s*<td>([^<]*)</td>\\s*</tr>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE
        );
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            String group = m.group(1);
            if (!StringUtils.isEmpty(group)) {
                value = group.trim();
            }
        }
        return value;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        TrackingInfo ti;
        String s = cleanHtml(html);

        String statusDesc = getValue(s, "Status");
        if (!StringUtils.isEmpty(statusDesc)) {
            Status status = getStatus(statusDesc);
            String from = getValue(s, "From");
            String to = getValue(s, "To");
            String dateDelivery = getValue(s, "Date of Delivery");
            String timeDelivery = getValue(s, "Time of Delivery");
            String pickupDate = getValue(s, "Pickup Date");

            Date d = null;
            String location = null;
            // Only delivered and posted statuses get a date and location. Delivered uses the
            // destination and the delivery date plus time; posted uses the origin and the pickup
            // date alone. Any other status gives an event with a null date and location.
            if (status == Status.Entregue) {
                DateFormat df = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.US);
                location = to;
                try {
                    // dd MMMM yyyy expects the full English month name. If either field is
                    // missing, the joined text contains "null", parsing fails and the date stays
                    // null.
                    d = df.parse(dateDelivery + " " + timeDelivery);
                } catch (ParseException ignore) {
                }
            } else if (status == Status.Postado){
                DateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
                location = from;
                try {
                    d = df.parse(pickupDate);
                } catch (ParseException ignore) {
                }
            }

            TrackingEvent details = new TrackingEvent(status, statusDesc, d, location);
            ti = toTrackingInfo(Collections.singletonList(details));
        } else {
            ti = new TrackingInfo();
        }

        return ti;
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null){
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // "data entry" is tested before "delivered", so it wins when both appear.
        if(s.contains("data entry")) {
            return Status.Postado;
        } else if(s.contains("delivered")){
            return Status.Entregue;
        } else {
            return Status.Encaminhado;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    public String getMapLocation(String location) { return location; }

}
