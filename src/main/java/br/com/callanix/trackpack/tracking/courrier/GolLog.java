/*
 * Tracks a shipment by posting a form to one fixed endpoint and reading event rows out of the
 * returned page. doGetContent builds the POST from getPostData. parseStatus turns each matching
 * row into a TrackingEvent whose status comes from getStatus, and toTrackingInfo wraps the list.
 * The tracking code travels only in the form body, so getUrl and getReferer return the same
 * constant.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class GolLog extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://g3cs.uesc.com/dsse2.asp";

    /**
     * Matches a row whose single cell holds a date, three hyphens and a description. The date part
     * cannot contain '<' or '-', so the first '---' separates the two groups.
     */
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<-]*)---([^<]*)</td>\\s*</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @Override
    protected Method getRequiredMethod() {
        return Method.POST;
    }

    @Override
    protected String doGetContent(String url, String trackingCode, String extra) throws ServiceUnavailableException, IOException {
        HttpClient client = buildHttpClient();
        PostMethod post = new PostMethod(url);

        Map<String, String> postParams = getPostData(trackingCode, extra);
        for(Map.Entry<String, String> entry : postParams.entrySet()) {
            post.setParameter(entry.getKey(), entry.getValue());
        }

        // addParameter appends instead of replacing, so each of these names ends up with ten blank
        // values after any value set above; inref, for instance, is sent once with the cleaned
        // code and then ten times empty.
        for(int i = 0; i < 10; i++) {
            // fake data
            post.addParameter("inacn", "");
            post.addParameter("inref", "");
            post.addParameter("inInvNo", "");
        }

        post.setRequestHeader("User-Agent", USER_AGENT);
        post.setRequestHeader("Referer", getReferer());

        String encoding = getEncoding();
        if(encoding != null) {
            post.setRequestHeader("Accept-Charset", encoding);
        }

        // The connection is released in finally even when executeMethod or reading the body
        // throws.
        try {
            int response = client.executeMethod(post);
            return getResponseBodyOrFail(post, response);
        }
        finally {
            post.releaseConnection();
        }
    }

    @Override
    protected Map<String, String> getPostData(String trackingCode, String extra) {
        // Only the digits of the code are kept, and a leading 127 is removed, since 127 is always
        // sent in its own inacn field; "127-4567 89" becomes "127456789" and then "456789".
        String s = trackingCode.trim().replaceAll("\\D", "");
        String s1 = s.startsWith("127") ? s.substring(3) : s;

        Map<String, String> result = new HashMap<String, String>();
        result.put("opt", "0");
        result.put("inacn", "127");
        result.put("inaccNo", "class=\"requiredInput\"");
        result.put("inref", s1);
        result.put("selAccSearch", "");
        result.put("inInvNo", "");
        return result;
    }

    @Override
    protected String getReferer() {
        return BASE_URL;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        // The format has day, month abbreviation and time but no year, so a parsed date keeps the
        // default year 1970 and the loop below supplies the year.
        DateFormat df = new SimpleDateFormat("ddMMM 'AS' HHmm 'HS'", Locale.US);

        String s = cleanHtml(html);
        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();

        // The last millisecond of today is the cutoff, so an event dated later than that is
        // treated as belonging to the previous year.
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 23);
        todayCal.set(Calendar.MINUTE, 59);
        todayCal.set(Calendar.SECOND, 59);
        todayCal.set(Calendar.MILLISECOND, 999);
        Date today = todayCal.getTime();

        while(m.find()) {
            String datestr = m.group(1).trim();
            String statusDesc = m.group(2).trim();
            String location = null;
            Status status = getStatus(statusDesc);

            try {
                int year = todayCal.get(Calendar.YEAR);
                Date date = df.parse(datestr);
                if(date != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    if(c.get(Calendar.YEAR) == 1970) {
                        // no year, set the current
                        c.set(Calendar.YEAR, year);
                    }
                    // For example, a December entry read in January first becomes December of the
                    // current year, which lies after today, so it moves back one year; an entry
                    // from today stays where it is.
                    if(c.getTime().after(today)) {
                        c.add(Calendar.YEAR, -1);
                    }
                    // if the date is in the future, we set the date as the same
                    // day on the last year 

                    date = c.getTime();
                    list.add(new TrackingEvent(status, statusDesc, date, location));
                }
            }
            catch (ParseException e) {
                // A row whose date text does not fit the format is logged and left out, and the
                // remaining rows are still read.
                e.printStackTrace();
            }
        }
        return toTrackingInfo(list);
    }

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;
        if(statusDesc == null) {
            status = Status.Novo;
        }
        else {
            String s = statusDesc.toLowerCase();
            // Checked in order on the lowercased text: "entregue" wins over "para embarque", and
            // any other text counts as Encaminhado.
            status = s.contains("entregue") ? Status.Entregue : 
                      s.contains("para embarque") ? Status.Postado : Status.Encaminhado;
        }
        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String extra) {
        return BASE_URL;
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

}
