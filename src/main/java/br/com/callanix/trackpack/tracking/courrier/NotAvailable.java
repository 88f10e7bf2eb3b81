/*
 * Answers every code with a fresh empty TrackingInfo from the final getTrackingInfo, without
 * making any request. That method calls neither parseStatus nor getStatus, and those two methods
 * and getMapLocation just return null.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingInfo;

/**
 * Dummy courrier that always returns empty tracking info.
 */
public class NotAvailable extends AbstractTrackingProvider {


    @Override
    public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
        final TrackingInfo info = new TrackingInfo();
        return info;
    }

    @Override
    public String getMapLocation(String location) {
        // Callers get no map location for any input.
        return null;
    }

    @Override
    protected TrackingInfo parseStatus(String html, String trackingCode) {
        return null;
    }

    @Override
    protected Status getStatus(String statusDescription) {
        return null;
    }
}
