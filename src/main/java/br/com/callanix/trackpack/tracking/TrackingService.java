package br.com.callanix.trackpack.tracking;

/**
 * Interface for tracking methods
 *
 * @see AbstractTrackingProvider
 */
public interface TrackingService {

    /**
     * Fetch the tracking information
     *
     * @param trackingCode the tracking code or number
     * @param extra extra tracking data for sub-tracking providers
     * @return the tracking information about the package status
     * @throws ServiceUnavailableException
     */
    public TrackingInfo getTrackingInfo(String trackingCode, String extra) throws ServiceUnavailableException;

    /**
     * Treat and/or encode the location string in a way it will be recognized by map intents.
     *
     * @param location the location string
     * @return formatted location string
     */
    public abstract String getMapLocation(String location);
}
