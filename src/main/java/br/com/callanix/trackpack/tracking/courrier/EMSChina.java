/*
 * Fetches a JSON tracking result by GET, with the upper-cased code appended to a fixed query URL,
 * and turns its srcEvent array into TrackingEvents. parseStatus collapses whitespace with the
 * overridden cleanHtml and reads the body into a Map with Gson. It then maps each event's
 * datetime, content and location, while getStatus classifies the content text.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EMSChina extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.sao.cn/track?timeout=50&mailType=null&lang=EN&srcId=null&srcMode=null&dstId=null&dstMode=null&input=null&id=";

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

    @Override
    protected String cleanHtml(String html) {
        // Every run of whitespace, newlines included, becomes a single space, and this also
        // happens inside JSON string values.
        return html.replaceAll("\\s+", " ");
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        html = cleanHtml(html);
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // A body not starting with '{' gives an empty TrackingInfo. That includes an HTML page and
        // a body that began with whitespace, since cleaning keeps one space.
        if (!html.startsWith("{")) {
            return new TrackingInfo();
        }
        // Gson turns JSON objects into maps and arrays into lists, which the casts below depend
        // on.
        Map<String, Object> data = gson.fromJson(html, Map.class);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        List<Map<String, Object>> events = (List<Map<String, Object>>) data.get("srcEvent");
        // A missing srcEvent key leaves the list empty instead of failing.
        if (events != null) {
            for (Map<String, Object> event : events) {
                String dateTime = (String) event.get("datetime");
                String content = (String) event.get("content");
                String location = (String) event.get("location");
                if (StringUtils.isEmpty(location)) {
                    location = null;
                }

                Status status = getStatus(content);
                // An event whose datetime does not fit yyyy-MM-dd HH:mm:ss is dropped silently.
                try {
                    Date date = df.parse(dateTime);
                    TrackingEvent e = new TrackingEvent(status, content, date, location);
                    list.add(e);
                } catch (ParseException e) {
                }
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            String s = statusDesc.toLowerCase();
            // Only content that is exactly 'delivery', in any case, is Entregue. 'posting'
            // anywhere in the text gives Postado.
            if (s.equals("delivery")) {
                status = Status.Entregue;
            } else if (s.contains("posting")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        String url = BASE_URL + trackingCode.toUpperCase();
        return url;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }
}
