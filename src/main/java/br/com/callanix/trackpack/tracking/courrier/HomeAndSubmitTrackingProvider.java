/*
 * Base class for providers that must load a home page before submitting the actual query.
 * getTrackingInfo calls getContent, which fetches the home page and passes its body to the
 * subclass's getUrl and, for POST, to getPostData. It then sends the query with the home URL as
 * Referer and, by default, the home request's cookies. The body goes to parseStatus, and a null
 * body gives an empty TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public abstract class HomeAndSubmitTrackingProvider extends AbstractTrackingProvider {

    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        String html = getContent(trackingCode, extraInfo);
        return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
    }

    private String getContent(String trackingCode, String extra) throws ServiceUnavailableException {
        String responseBody;
        try {
            HttpClient client = buildHttpClient();
            HttpMethod homeRequest = doHomeRequest(client, trackingCode, extra);
            String homeResponse = homeRequest.getResponseBodyAsString();

            String url = getUrl(trackingCode, extra, homeResponse);

            HttpMethod method;
            // Any method other than POST is sent as a GET that follows redirects by itself.
            switch (getRequiredMethod()) {
                case POST:
                    PostMethod post = new PostMethod(url);
                    Map<String, String> postParams = getPostData(trackingCode, extra, homeResponse);
                    for(Map.Entry<String, String> entry : postParams.entrySet()) {
                        post.setParameter(entry.getKey(), entry.getValue());
                    }
                    method = post;
                    break;
                default:
                    GetMethod get = new GetMethod(url);
                    get.setFollowRedirects(true);
                    method = get;
                    break;
            }

            method.setDoAuthentication(true);
            method.setRequestHeader("User-Agent", USER_AGENT);
            method.setRequestHeader("Referer", getHomeUrl(trackingCode, extra));

            String encoding = getEncoding();
            if(encoding != null) {
                method.setRequestHeader("Accept-Charset", encoding);
            }

            // When needsCookies is true, the cookies from the home request are carried onto the
            // query through setupCookies.
            if(needsCookies()) {
                setupCookies(homeRequest, method);
            }

            try {
                int response = client.executeMethod(method);
                // A 301 or 302 goes to doFinalRedirect only when handleRedirects is true;
                // otherwise it falls through to default, so the redirect response's own body is
                // returned.
                switch (response) {
                    case 301:
                    case 302:
                        if(handleRedirects()) {
                            return doFinalRedirect(method, client);
                        }
                    default:
                        responseBody = getResponseBody(method, response);
                        break;
                    case 200:
                        return getResponseBody(method, response);
                }
            }
            finally {
                method.releaseConnection();
            }
        }
        catch (IOException e) {
            // Network failures anywhere, the home request included, reach the caller as
            // ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
        return responseBody;
    }

    protected boolean handleRedirects() {
        return false;
    }

    private String doFinalRedirect(HttpMethod method, HttpClient client) throws HttpException, IOException, ServiceUnavailableException {
        // Assumes the redirect response has a Location header. Its value, prefixed with
        // getRedirectBase, is fetched by GET, with getReferer as Referer instead of the home URL.
        String location = method.getResponseHeader("Location").getValue();

        String base = getRedirectBase();

        String url = base + location;
        GetMethod redirect = new GetMethod(url);

        redirect.setRequestHeader("User-Agent", USER_AGENT);
        redirect.setRequestHeader("Referer", getReferer());

        int response = client.executeMethod(redirect);
        return getResponseBody(redirect, response);
    }

    private String getRedirectBase() {
        return "";
    }

    /**
     * On by default, so the query reuses the cookies from the home request.
     */
    protected boolean needsCookies() {
        return true;
    }

    /**
     * Default for providers whose POST has no fields; homeResponse is passed so a subclass can
     * take values from the home page.
     */
    protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {
        return Collections.emptyMap();
    }

    protected Method getRequiredMethod() {
        return Method.POST;
    }

    /**
     * Each attempt uses a new GetMethod with the same headers. A 200 ends the loop, and a non-200
     * on the second attempt throws. The returned method still holds its response, which getContent
     * reads for the body and cookies.
     */
    private HttpMethod doHomeRequest(HttpClient client, String trackingCode, String extra) throws ServiceUnavailableException, HttpException, IOException {
        String url = getHomeUrl(trackingCode, extra);
        GetMethod method = new GetMethod(url);

        method.setRequestHeader("User-Agent", USER_AGENT);
        method.setRequestHeader("Referer", getReferer());
        // the home page is requested a second time if the first attempt fails
        for(int i = 0; i < 2; i++) {
            method.releaseConnection();
            method = new GetMethod(url);
            method.setRequestHeader("User-Agent", USER_AGENT);
            method.setRequestHeader("Referer", getReferer());
            int response = client.executeMethod(method);
            if(response != 200 && i == 1) {
                throw new ServiceUnavailableException("Invalid response code: " + response);
            }
            else if(response == 200) {
                break;
            }
        }
        return method;
    }

    protected abstract String getUrl(String trackingCode, String extra, String homeResponse);

    protected abstract String getHomeUrl(String trackingCode, String extra);
}
