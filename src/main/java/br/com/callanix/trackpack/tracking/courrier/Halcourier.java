/*
 * Looks up a shipment with a plain GET whose URL is the base address followed by the tracking
 * code. It then reports at most one event, the status text shown after the "Su envio esta:" label,
 * with no date or location and a status from getStatus.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Halcourier extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.halcourier.es/_layouts/utilidades/LocalizarEnvio.aspx?c=";

    private static final Pattern PATTERN = Pattern.compile("<span>\\s*Su envio esta:\\s*</span>\\s*<span>([^<]*)</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        // Only the first match is used, and a page without the label yields an empty event list.
        if(m.find()) {
            String statusDesc = m.group(1).trim();
            Status status = getStatus(statusDesc);
            Date date = null;
            String location = null;
            list.add(new TrackingEvent(status, statusDesc, date, location));
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        // A null description is Novo, text containing "entregado" in any case is Entregue, and
        // anything else is Encaminhado.
        return statusDesc == null ? Status.Novo :
               statusDesc.toLowerCase().contains("entregado") ? Status.Entregue :
               Status.Encaminhado;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        String url = BASE_URL + trackingCode;
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
