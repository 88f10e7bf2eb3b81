/*
 * Fetches this courier's tracking data by GET from a URL ending in the tracking code as given,
 * then turns the response into events. cleanHtml normalises the markup so that PATTERN can read
 * each TrackingEventDetail as a description, timestamp, city, state and country. parseStatus turns
 * each match into a TrackingEvent with a status from getStatus and passes the reversed list to
 * toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

public class A1Amazon extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://aoneonline.com/pages/customers/trackingrequest.php?mail_subject=A-1+International+%3A+Online+Tracking&tracking_number=";
    /**
     * Requires the child elements in exactly this order with nothing between them; the event code
     * and postal code must be present but are not captured.
     */
    private static final Pattern PATTERN = Pattern.compile("<TrackingEventDetail><EventCode>[^<]*</EventCode><EventCodeDesc>([^<]*)</EventCodeDesc><EventDateTime>([^<]*)</EventDateTime><EventLocation><City>([^<]*)</City><StateProvince>([^<]*)</StateProvince><PostalCode>[^<]*</PostalCode><CountryCode>([^<]*)</CountryCode></EventLocation></TrackingEventDetail>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String cleanHtml(String html) {
        // Removes quotes, collapses whitespace runs to one space and drops spaces between tags. It
        // also deletes elements that PATTERN has no slot for, so a detail that contained them can
        // still match.
        return html.replace("\"", "") //
                .replaceAll("\\s+", " ") //
                .replaceAll("> <", "><") //
                .replaceAll("<DeliveryAppointmentWindow><Day>[^<]*</Day><StartTime>[^<]*</StartTime><EndTime>[^<]*</EndTime><TimeZone>[^<]*</TimeZone></DeliveryAppointmentWindow>", "") //
                .replaceAll("<EstimatedDeliveryDate>[^<]*</EstimatedDeliveryDate>", "") //
                .replaceAll("<AdditionalLocationInfo></AdditionalLocationInfo>", "") //
                .replaceAll("<SignedForByName>[^<]*</SignedForByName>", "");
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra) {
        Map<String, String> result = new HashMap<String, String>();
        // The post data carries the code uppercased, while getUrl appends the code as given.
        result.put("az_tracking_number", trackingCode.toUpperCase());
        return result;
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US);

        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        while (m.find()) {
            // Turns the first two colons into hyphens to fit the HH-mm-ss pattern and drops any
            // others; for example, a time of 14:22:10 becomes 14-22-10. DateFormat.parse ignores
            // any text after the seconds.
            String datestr = m.group(2).trim().replaceFirst(":", "-").replaceFirst(":", "-").replace(":", "");
            String statusDesc = m.group(1).trim();

            String city = m.group(3);
            city = city == null ? "" : city;

            String state = m.group(4);
            state = state == null ? "" : state;

            String country = m.group(5);
            country = country == null ? "" : country;

            // The parts are joined even when empty, so a blank state gives "city -  - country".
            String location = city + " - " + state + " - " + country;

            Status status = getStatus(statusDesc);

            Date date;
            try {
                date = df.parse(datestr);
                TrackingEvent detail = new TrackingEvent(status, statusDesc, date, location);
                list.add(detail);
            } catch (ParseException e) {
                // An unparsable timestamp drops only that event, and the loop goes on to the next
                // match.
                e.printStackTrace();
            }
        }

        // toTrackingInfo receives the events in the reverse of their page order.
        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // Lower-cased before matching, and "delivered" is tested before "emissao", so a
            // description holding both counts as Entregue. Any other non-null description is
            // Encaminhado.
            status = s.contains("delivered") ? Status.Entregue : s.contains("emissao") ? Status.Postado : Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        return BASE_URL + trackingCode;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
