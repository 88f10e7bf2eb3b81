/*
 * Scrapes the carrier's tracking page into tracking events. getUrl builds the request from the
 * digits of the code, and the page is fetched by GET. parseStatus turns each ten-cell table row
 * into one event whose status comes from getStatus. Rows whose date fails to parse are left out,
 * and the list is reversed from page order before toTrackingInfo wraps it.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * http://www.azulcargo.com.br/Tracking.aspx?i=xxx
 */
public class AzulCargo extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.azulcargo.com.br/Tracking.aspx?i=";
    /**
     * Matches a row of exactly ten cells, with bare tr and td tags and no nested tags inside a
     * cell; rows of any other shape are passed over.
     */
    private static final Pattern REGEXP = Pattern.compile("<tr>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*" +
            "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.US);

        String s = cleanHtml(html);

        Matcher m = REGEXP.matcher(s);

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        // Column 10 holds the date used for most events; column 4 replaces it for delivered
        // events.
        int groupCount = 10;
        String location;
        while (m.find()) {
            String dateOcorrencia = m.group(4).trim();
            String dateStr = m.group(groupCount).trim();

            String origem = m.group(5);
            // Cells that StringUtils.isEmpty reports as empty become null locations rather than
            // empty text.
            if (StringUtils.isEmpty(origem)) origem = null;
            else origem = origem.trim();

            String destino = m.group(6);
            if (StringUtils.isEmpty(destino)) destino = null;
            else destino = destino.trim();

            String statusDesc = m.group(3).trim();
            Status status = getStatus(statusDesc);
            // Delivery and flight-arrival rows are placed at the destination in column 6, and
            // every other row at its origin in column 5. This test compares the whole text without
            // regard to case, unlike the contains checks in getStatus.
            if ("entrega realizada normalmente".equalsIgnoreCase(statusDesc) ||
                    "chegada do vôo".equalsIgnoreCase(statusDesc)) {
                location = destino;
            } else {
                location = origem;
            }

            Date date;
            try {
                if (status == Status.Entregue) {
                    dateStr = dateOcorrencia;
                }
                // d/M/yyyy HH:mm:ss accepts one- or two-digit day and month. A cell in any other
                // form throws, and the row is dropped after the trace is printed.
                date = df.parse(dateStr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reverses the page order of the rows before building the result.
        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null){
            return Status.Novo;
        }
        String s = statusDesc.toLowerCase();
        // Checked in order: delivery first, then the two document-issue texts as Postado, and any
        // other text, known or not, counts as Encaminhado.
        if(s.contains("entrega realizada normalmente")){
            return Status.Entregue;
        }else if(s.contains("impressao do conhecimento de transporte") ||
                s.contains("emissao do conhecimento de transporte")){
            return Status.Postado;
        }else{
            return Status.Encaminhado;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        // Keeps only the digits, so a code typed as "12-345 67" is requested as "1234567".
        return BASE_URL + trackingCode.replaceAll("\\D+", "").toUpperCase();
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
