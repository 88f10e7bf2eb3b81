/*
 * Tracks a raccomandata item on the Poste Italiane site, using the tracking code plus a date
 * string passed as extraInfo. getContent first sends a GET for the start page through
 * doFirstRequest, which must answer 200. finalRequest then sends a POST with the form fields from
 * getPostData, replaying the cookies the first response set, and returns the result page.
 * parseStatus reads one-cell table rows, takes an "in data" date out of each with DATE_PATTERN and
 * maps the text through getStatus. A new HttpClient is built for each lookup and shared by both
 * requests.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PosteItalianeRaccomandata extends AbstractTrackingProvider {
    private static final String BASE_URL = "http://www.poste.it/online/dovequando/query.do";
    private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*</tr>",
                                                           Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Finds "in data" followed by a day, a three-letter month and a four-digit year joined by
     * hyphens. Group one is the date alone and group zero the whole phrase.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("in data (\\d\\d-[A-Z][A-Z][A-Z]-\\d\\d\\d\\d)",
                                                                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public final TrackingInfo getTrackingInfo(final String trackingCode, final String extraInfo)
                    throws ServiceUnavailableException {
        String html = getContent(trackingCode, extraInfo);
        // A null page yields an empty TrackingInfo instead of an error.
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    protected Map<String, String> getPostData(final String code, final String extraInfo) {
        Map<String, String> map = new HashMap<String, String>();
        // source and subaction select the raccomandata search. mpdate carries extraInfo
        // upper-cased, and x and y are constants sent with every query.
        map.put("source", "raccomandata");
        map.put("subaction", "raccomandata");
        map.put("mpcode", code.toUpperCase());
        map.put("mpdate", extraInfo.toUpperCase());
        map.put("x", "10");
        map.put("y", "9");
        return map;
    }

    @Override
    protected String getReferer() {
        return "http://www.poste.it/online/dovequando/start.do?subaction=raccomandata";
    }

    private GetMethod doFirstRequest(HttpClient httpclient) throws IOException, HttpException,
    UnsupportedEncodingException, ServiceUnavailableException {
        HttpMethod method = new GetMethod(getReferer());
        method.setRequestHeader("User-Agent", USER_AGENT);
        method.setRequestHeader("Referer", getReferer());

        try {
            int response = httpclient.executeMethod(method);
            // Any status other than 200 stops the lookup before the POST is sent.
            if (response != HttpStatus.SC_OK)
                throw new ServiceUnavailableException("Http status code: " + response);
        } finally {
            method.releaseConnection();
        }
        // The method is returned after its connection is released, so that finalRequest can read
        // its Set-Cookie response headers.
        return (GetMethod) method;
    }

    private String getContent(final String trackingCode, final String extraInfo) throws ServiceUnavailableException {
        try {
            HttpClient httpclient = buildHttpClient();
            
            HttpMethod firstRequest = doFirstRequest(httpclient);
            return finalRequest(httpclient, firstRequest, trackingCode, extraInfo);
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    private String finalRequest(HttpClient httpclient, HttpMethod previousMethod, String code, String extraInfo)
                    throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
        HttpMethod method = new PostMethod(BASE_URL);
        try {
            method.setRequestHeader("User-Agent", USER_AGENT);
            method.setRequestHeader("Referer", getReferer());

            Map<String, String> parameters = getPostData(code, extraInfo);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                ((PostMethod) method).addParameter(entry.getKey(), entry.getValue());
            }

            // Only the name=value part of each Set-Cookie header is kept, and the parts are joined
            // with "; ". For example, "s=1; Path=/" gives "s=1; ".
            Header[] cookies = previousMethod.getResponseHeaders("Set-Cookie");
            StringBuilder sb = new StringBuilder();
            for (Header header : cookies) {
                String[] parts = header.getValue().split(";");
                String cookie = parts[0] + "; ";
                sb.append(cookie);
            }
            method.addRequestHeader("Cookie", sb.toString());

            int response = httpclient.executeMethod(method);
            return getResponseBody(method, response);
        } finally {
            method.releaseConnection();
        }
    }

    @Override
    protected TrackingInfo parseStatus(final String html, final String code) {
        // Month abbreviations are read with Italian names, matching the dd-MMM-yyyy text that
        // DATE_PATTERN captures.
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ITALIAN);
        String s = cleanHtml(html);

        Matcher m = PATTERN.matcher(s);
        List<TrackingEvent> list = new ArrayList<TrackingEvent>();
        TrackingInfo info;
        // A page that reports an internal database error yields an empty TrackingInfo with no
        // events.
        if (s.contains("errore interno alla base dati"))
            info = new TrackingInfo();
        else {
            while (m.find()) {
                String statusDesc = m.group(1);
                // Rows saying the data is currently unavailable are skipped.
                if (!statusDesc.contains("Dati attualmente non disponibili")) {
                    String local = null;
                    // The status is taken from the full row text, before the date phrase is
                    // removed.
                    Status status = getStatus(statusDesc);
                    String datestr = null;
                    Matcher dateMatcher = DATE_PATTERN.matcher(statusDesc);
                    if (dateMatcher.find()) {
                        datestr = dateMatcher.group(1);
                        // Removes the whole "in data ..." phrase, leaving only the description.
                        statusDesc = statusDesc.replace(dateMatcher.group(0), "");
                    }
                    statusDesc = statusDesc.trim();
                    Date data = null;
                    // A row with no date, or with a date that fails to parse, is still added, with
                    // a null date.
                    if (datestr != null)
                        try {
                            data = df.parse(datestr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    list.add(new TrackingEvent(status, statusDesc, data, local));
                }
            }
            // Events stay in page order, since nothing sorts them here.
            info = toTrackingInfo(list);
        }
        return info;
    }

    protected Status getStatus(String desc) {
        Status status;
        if (desc == null) {
            status = Status.Novo;
        } else {
            desc = desc.toLowerCase();
            // "accettato" is tested before "consegnato", so text containing both words maps to
            // Postado.
            if (desc.contains("accettato")) {
                status = Status.Postado;
            } else if (desc.contains("consegnato")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

    protected String getUrl(final String trackingCode, final String extraInfo) {
        // Returns the query address whatever the code or extraInfo; getPostData places the code in
        // the POST body instead.
        String url = BASE_URL;
        return url;
    }

    public String getMapLocation(final String location) {
        return location;
    }
}
