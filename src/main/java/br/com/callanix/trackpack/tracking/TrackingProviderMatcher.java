/*
 * Collects every TrackingProvider whose matches method accepts the given number, in values()
 * order; the list is empty when none match.
 */
package br.com.callanix.trackpack.tracking;

import java.util.ArrayList;
import java.util.List;

public class TrackingProviderMatcher {
	
	public static final List<TrackingProvider> getMatchingProviders(String trackingNumber) {
		List<TrackingProvider> result = new ArrayList<TrackingProvider>();
		for(TrackingProvider provider: TrackingProvider.values()) {
			if(provider.matches(trackingNumber)) {
				result.add(provider);
			}
		}
		return result;
	}

}
