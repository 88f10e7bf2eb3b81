/*
 * Static utility for reporting wrong tracking results; its private constructor prevents instances.
 * report wraps the provider name, tracking code and postal code in a WrongTrackingResultsInfo and
 * sends it, with the app version and device model, through TeamWorkPM.reportWrongTrackingResults.
 * buildHttpClient separately provides a client whose connection manager is
 * MultiThreadedHttpConnectionManager and whose read and pool-wait timeouts are each 10000 ms.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.reporting.TeamWorkPM;
import br.com.callanix.trackpack.tracking.WrongTrackingResultsInfo;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;

public class TrackPackErrorReport {

    private TrackPackErrorReport() {
    }

    protected static HttpClient buildHttpClient() {
        HttpClientParams params = new HttpClientParams();
        params.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
        int timeout = 10000;
        params.setSoTimeout(timeout); // timeout de resposta
        params.setConnectionManagerTimeout(timeout); // timeout para obter conexão do gerenciador
        HttpClient httpclient = new HttpClient(params);
        return httpclient;
    }

    /**
     * Returns true only when the TeamWorkPM call completes. Any Exception is printed and gives
     * false, so the result is never null even though it is a boxed Boolean.
     */
    public static Boolean report(final String providerName, final String trackingCode, final String postalCode, final String version, final String model) {
        final WrongTrackingResultsInfo info = new WrongTrackingResultsInfo(providerName, trackingCode, postalCode);

        try {
            TeamWorkPM.reportWrongTrackingResults(info, version, model);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
