/*
 * Tracks parcels through a JSON endpoint: getUrl appends the code to a fixed query, the inherited
 * request machinery fetches it with GET, and parseStatus turns the response into TrackingEvent
 * objects. The response is JSON whose "tt" member is itself a JSON string, and decoding that inner
 * string yields an "items" list of rows holding description, date and optional time. Each row's
 * description goes through getStatus and its date text through a format chosen by length. The
 * events are then sorted before toTrackingInfo builds the result.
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DHLForYou extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "https://www.dhlforyou.nl/login/track/datamoduleAPI.jsp?action=public.track&iformat=params&oformat=json&bc=";

    /**
     * Keyword rules run in order on the lowercased text, so a description containing both keywords
     * maps to Postado. A null description yields Novo, and any other text falls back to
     * Encaminhado.
     */
    @Override
    protected Status getStatus(String statusDesc) {
        Status status;

        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();

            if (statusDesc.contains("voorbereid")) {
                status = Status.Postado;
            } else if (statusDesc.contains("delivered")) {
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
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // Two formats are needed because the time is optional: a bare date in "dd-MM yyyy" form is
        // exactly 10 characters, while one with a time appended, as in "dd-MM yyyy 14:05", is 16.
        DateFormat df = new SimpleDateFormat("dd-MM yyyy HH:mm", getLocale());
        DateFormat df2 = new SimpleDateFormat("dd-MM yyyy", getLocale());

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        Map<String, Object> json = gson.fromJson(html, Map.class);
        // The cast assumes items decodes to a list of string lists, with index 0 the description,
        // 1 the date and 2 the time, so each row needs at least three entries or get() throws.
        List<List<String>> items = (List<List<String>>) gson.fromJson((String) json.get("tt"), Map.class).get("items");

        List<TrackingEvent> list = new ArrayList<>();

        for (List<String> item : items) {
            String datestr = item.get(1);
            final String timestr = item.get(2);
            if (!StringUtils.isEmpty(timestr)) {
                datestr += " " + timestr;
            }
            String location = null;
            final String statusDesc = item.get(0);
            // Rows with no description, date or time are dropped before getStatus or date parsing
            // sees them.
            if (StringUtils.isEmpty(statusDesc) && StringUtils.isEmpty(datestr) && StringUtils.isEmpty(timestr)) {
                continue;
            }
            final Status status = getStatus(statusDesc);

            try {
                final Date date;

                // A length above 10 means a time was appended, so the 16-character form goes to df
                // and a bare date goes to df2.
                if (datestr.length() > 10) {
                    date = df.parse(datestr);
                } else {
                    date = df2.parse(datestr);
                }

                list.add(new TrackingEvent(status, statusDesc, date, location));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Sorting relies on TrackingEvent's natural ordering, so the result does not depend on the
        // order in which the service lists rows.
        Collections.sort(list);
        return toTrackingInfo(list);
    }

    @Override
    public String getMapLocation(String location) {
        return location;

    }

    /**
     * This is protected so a subclass can change the locale used by both date formats.
     */
    protected Locale getLocale() {
        return Locale.US;
    }

    @Override
    protected Method getRequiredMethod() {
        return Method.GET;
    }

}
