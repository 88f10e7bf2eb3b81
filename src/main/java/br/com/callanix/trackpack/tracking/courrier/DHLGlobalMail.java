/*
 * Scrapes an HTML tracking page: getUrl appends the code to a fixed address, and parseStatus reads
 * each table row of four text cells as date, time, location and description. The time is cut to
 * its clock part, joined to the date and parsed in a US 12-hour format, and the description is
 * mapped by getStatus. Rows whose date fails to parse are left out. The collected events are
 * reversed from page order before toTrackingInfo builds the result, and parseStatus is final so
 * subclasses cannot change this flow.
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

/**
 * DHL Global Mail tracking.
 */
public class DHLGlobalMail extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://webtrack.dhlglobalmail.com/?trackingnumber=";

    private static final String BLOCO = "<td[^>]*>([^<]*)</td>";
    private static final String SEPARADOR = "[^<]*";
    /**
     * SEPARADOR admits text but no tags between cells, so a row matches only when exactly four
     * tag-free td cells sit inside one tr.
     */
    private static final Pattern STATUS_REGEXP = Pattern.compile("<tr[^>]*>" +
            SEPARADOR + BLOCO + SEPARADOR + BLOCO + SEPARADOR +
            BLOCO + SEPARADOR + BLOCO + SEPARADOR + "</tr>",
            Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    @Override
    protected Status getStatus(String statusDescription) {
        Status status;

        if (statusDescription == null) {
            status = Status.Novo;
        } else {
            statusDescription = statusDescription.toLowerCase();

            // "picked up" is tested before "delivered", so a text containing both counts as
            // Postado.
            if (statusDescription.contains("picked up")) {
                status = Status.Postado;
            } else if (statusDescription.contains("delivered")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String customer) {
        return BASE_URL + trackingCode;
    }

    @Override
    protected final TrackingInfo parseStatus(String html, String trackingCode) {
        // Locale.US supplies the AM/PM markers that the 12-hour "hh:mm a" part needs.
        DateFormat df = new SimpleDateFormat("M/d/yyyy hh:mm a", Locale.US);

        Matcher m = STATUS_REGEXP.matcher(html);

        List<TrackingEvent> list = new ArrayList<>();

        while (m.find()) {
            final String date = m.group(1).trim();
            String time = m.group(2).trim();
            String location = m.group(3).trim();
            String statusDesc = m.group(4).trim();

            // Only the first 8 characters are kept, the length of "hh:mm AM", so "10:30 AM"
            // followed by any suffix becomes "10:30 AM", which the pattern can parse.
            if (time.length() > 8) {
                time = time.substring(0, 8);
            }

            String datestr = date + " " + time;

            final Status status = getStatus(statusDesc);

            try {
                final Date d = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, d, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reversal flips the page's row order. Unlike the sorted parsers, this relies on the page
        // listing rows consistently.
        Collections.reverse(list);
        return toTrackingInfo(list);
    }

    @Override
    public String getMapLocation(String location) {

        return location;

    }
}
