/*
 * Configures the shared IPS web tracking parser for one postal site: the URL, UTF-8 decoding, the
 * d MMM yyyy HH:mm:ss date format and a status mapping. Under that mapping, every non-null
 * description counts as Encaminhado, so getStatus never reports an event as posted or delivered.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

/**
 * http://www.bgpost.bg/IPSWebTracking/IPSWeb_item_events.asp?Submit=Submit&itemid=
 */
public class BulgariaPost extends IPSWebTrackingProvider {

    private static final String URL = "http://www.bgpost.bg/IPSWebTracking/" +
            "IPSWeb_item_events.asp?Submit=Submit&itemid=";

    @Override
    protected Status getStatus(String statusDesc) {
        if (statusDesc == null) {
            return Status.Novo;
        }
        return Status.Encaminhado;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    public String getMapLocation(String location) {
        return location;
    }

    @Override
    public String getDateFormat() {
        return "d MMM yyyy HH:mm:ss";
    }

    @Override
    protected String getUrl(String trackingCode, String obs) {
        // The code is appended as given, without the upper-casing the other providers apply.
        return URL + trackingCode;
    }

}
