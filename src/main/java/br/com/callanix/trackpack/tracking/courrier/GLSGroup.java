/*
 * Reads a JSON tracking response fetched by GET and converts it to events. getHomeUrl returns the
 * site root, and getUrl ignores the home content it receives. parseStatus takes the first entry of
 * 'tuStatus' and walks its 'history' list, building one event per scan from its date, time,
 * description and address. It then also runs a four-cell table pattern over the same text,
 * reverses the combined list and passes it to toTrackingInfo. A null parse result or a missing
 * history gives an empty TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * https://gls-group.eu<br/>
 */
public class GLSGroup extends HomeAndSubmitTrackingProvider {

    private static final String BASE_URL = "https://gls-group.eu/app/service/open/rest/EU/en/rstt001?caller=witt002&match=";

    /**
     * This pattern runs against the raw response text, not against the parsed JSON.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "<tr>\\s*" +
                    "<td>([^<]*)</td>\\s*" +  // date
                    "<td>([^<]*)</td>\\s*" +  // location
                    "<td>([^<]*)</td>\\s*" +  // status
                    "<td>([^<]*)</td>\\s*" +  // details
                    "</tr>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        
        // Gson reads untyped JSON into maps, lists, strings and doubles, and an empty response
        // yields null, which is caught just below.
        Map<String, Object> data = gson.fromJson(html, Map.class);
        
        if(data == null) {
            return new TrackingInfo();
        }

        // Only the first element of 'tuStatus' is read; a missing key or an empty list throws
        // instead of returning an empty result.
        Map<String, Object> object = (Map<String, Object>) ((List) data.get("tuStatus")).get(0);

        List<Map<String, Object>> history = (List) object.get("history");
        if(history == null) {
            return new TrackingInfo();
        }

        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        for(Map<String, Object> scanInfo : history) {

            String scanDate = (String) scanInfo.get("date");
            String scanTime = (String) scanInfo.get("time");
            String scanStatus = (String) scanInfo.get("evtDscr");
            Status status = getStatus(scanStatus);

            // The address map must be present. City and countryDescription are joined as e.g.
            // 'Berlin - Germany', and a missing field appears as the text 'null'.
            Map<String, String> location = (Map<String,String>) scanInfo.get("address");
            String city = location.get("city");
            String country = location.get("countryDescription");
            String scanLocation = city + " - " + country;

            // Time is optional: '2014-03-05' plus '14:20:00' gives '2014-03-05 14:20:00', but a
            // date alone does not match the formatter's time part and the scan is skipped.
            String s = scanDate;
            if(scanTime != null) {
                s = scanDate + " " + scanTime;
            }

            try {
                // Convertendo a data:
                Date date = df.parse(s);
                TrackingEvent details = new TrackingEvent(status, scanStatus, date, scanLocation);
                list.add(details);
            } catch (ParseException exception) {
                exception.printStackTrace();
            }
        }

        // Runs on the same text, so table rows only add events when the response contains such
        // HTML; the third cell is not read.
        Matcher m = PATTERN.matcher(html);
        while (m.find()) {
            String datestr = m.group(1).trim();
            String location = m.group(2).trim();
            String statusDesc = m.group(4).trim();
            // Corrigindo os acentos:
            statusDesc = HTMLEntities.unhtmlentities(statusDesc);
            Status status = getStatus(statusDesc);
            try {
                Date date = df.parse(datestr);
                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The last event collected comes first in the result.
        Collections.reverse(list);

        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // 'preadvice' is tested before 'delivered', so a description holding both counts as
            // posted.
            return s.contains("preadvice") ? Status.Postado :
                    s.contains("delivered") ? Status.Entregue :
                            Status.Encaminhado ;
        }
    }

    @Override
    protected String getUrl(String trackingCode, String extraData, String homeContent) {
        return BASE_URL + trackingCode.toUpperCase();
    }

    @Override
    protected String getHomeUrl(String trackingCode, String extraData) {
        return "https://gls-group.eu";
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
