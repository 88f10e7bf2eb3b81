/*
 * Reads a parcel's history from one results page fetched by URL and picks the events out of its
 * HTML table with a regular expression. Each matched row gives a date cell, a status cell and an
 * optional detail cell. parseStatus cleans these into a date, a description and a location, and
 * maps the description with getStatus. It returns the events reversed from page order.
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChronoPost extends SingleRequestTrackingProvider {

    /**
     * Group 1 is the date cell and group 2 the status cell, each holding two text parts around a
     * <br/>. Group 4 is the detail cell and is null when that cell is written as an empty
     * self-closing tag.
     */
    private static final Pattern PATTERN = Pattern
            .compile(
                    "<tr class=\"\"><td headers=\"envoisCol1\">([^<]*<br/>[^<]*)</td><td headers=\"envoisCol2\">([^<]*<br/>[^<]*)</td>(<td headers=\"envoisCol3\">([^<]*(<br/>[^<]*)*)</td>|<td headers=\"envoisCol3\"/>)</tr>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final String BASEURL =
            "http://www.chronopost.fr/expedier/inputLTNumbers.do?listeNumeros=";

    public String getMapLocation(String location) {
        if (location == null) {
            return null;
        }

        // Cuts the text from "(depot" onwards, so a location followed by a depot note keeps only
        // the part before it, trailing space included; text without the marker is returned whole.
        int depot = location.indexOf("(depot");

        if (depot >= 0) {
            location = location.substring(0, depot);
        }

        return location;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.FRANCE);

        // Removing this word turns rows whose class attribute holds only it into class="", so
        // those alternating rows match PATTERN as well.
        String s = html.replace("lignealternee", "");

        Matcher m = PATTERN.matcher(s);

        String eventLocation;

        List<TrackingEvent> events = new ArrayList<TrackingEvent>();

        while (m.find()) {
            String dateStr = m.group(1).trim();

            final String eventStatus = m.group(2).trim();
            eventLocation = m.group(4);

            if (eventLocation != null) {
                eventLocation = eventLocation.trim();
            }

            if (eventLocation != null) {
                // The location is the text after "Lieu:" up to the next <br/>, or to the end of the
                // cell when no break follows. A detail cell without "Lieu:" gives no location.
                int scanSite = eventLocation.indexOf("Lieu:");
                if (scanSite >= 0) {
                    int locationend = eventLocation.indexOf("<br/>", scanSite);
                    eventLocation = eventLocation.substring(scanSite + 5,
                            locationend >= 0 ? locationend : eventLocation.length());
                } else {
                    eventLocation = null;
                }
            }

            if (dateStr != null) {
                // The <br/> in the date cell becomes a single space and the first three characters
                // are dropped, leaving the text that is parsed as MM/dd/yyyy HH:mm.
                dateStr = dateStr.replaceAll("\\s*<br/>\\s*", " ").substring(3);
            }

            String statusDesc = eventStatus;
            if (statusDesc != null) {
                // Only the text after the first <br/> of the status cell is kept as the
                // description; a cell without a break is used whole.
                int statusBr = statusDesc.indexOf("<br/>");
                if (statusBr >= 0) {
                    statusDesc = statusDesc.substring(statusBr + 5).trim();
                }
                statusDesc = statusDesc.replaceAll("\\s+", " ");
            }

            final Status stat = getStatus(statusDesc);

            Date date;
            // Rows whose date text does not parse are logged and skipped.
            try {
                date = df.parse(dateStr);
                TrackingEvent event =
                        new TrackingEvent(stat, statusDesc, date, eventLocation);
                events.add(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        Collections.reverse(events);

        final TrackingInfo status = toTrackingInfo(events);

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String trackingPN) {
        return BASEURL + trackingCode.toUpperCase();
    }

    @Override
    protected Status getStatus(final String statusDescription) {
        final Status status;
        if (statusDescription == null) {
            status = Status.Novo;
        } else {
            final String s = statusDescription.toLowerCase();
            // "déposé" is tested before "envoi livré", so a description holding both counts as
            // Postado. Other text becomes Encaminhado and null becomes Novo.
            if (s.contains("déposé")) {
                status = Status.Postado;
            } else if (s.contains("envoi livré")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

}
