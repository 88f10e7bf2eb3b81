/*
 * An IPSWeb-based provider set up with this postal service's lookup address; it reports every
 * non-null description as in transit.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

public class CroatiaPost extends IPSWebTrackingProvider {
	
	private static final String URL = "http://ips.posta.hr/IPSWeb_item_events.asp?Submit=Submit&itemid=";
	
	@Override
	protected Status getStatus(String statusDesc) {
		return (statusDesc == null) ? Status.Novo : Status.Encaminhado;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return URL + trackingCode;
	}
}
