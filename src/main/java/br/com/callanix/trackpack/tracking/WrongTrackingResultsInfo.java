package br.com.callanix.trackpack.tracking;

import java.io.Serializable;

/**
 * Serializable object to store information to a tracking code that return empty or wrong results from the tracking service.
 */
public class WrongTrackingResultsInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable. Changing it makes earlier
     * serialized objects fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7690073176671254527L;
    private String provider, trackingNumber, extra;

    /**
     * Values are stored as given, and null is accepted for any of them.
     */
    public WrongTrackingResultsInfo(String provider, String trackingNumber, String extra) {
        this.provider = provider;
        this.trackingNumber = trackingNumber;
        this.extra = extra;
    }

    public String getProvider() {
        return provider;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getExtra() {
        return extra;
    }
}
