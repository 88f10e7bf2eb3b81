package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

/**
 * An IPSWeb-based provider with this service's lookup address and a 24-hour date format. Any
 * non-null description counts as in transit.
 */
public class CyprusPost extends IPSWebTrackingProvider {
	
	private static final String URL = "http://ips.cypruspost.gov.cy/ipswebtrack/IPSWeb_item_events.asp?Submit=Ask+%2F+Submit&itemid=";

	@Override
	protected Status getStatus(String statusDesc) {
		return (statusDesc == null) ? Status.Novo : Status.Encaminhado;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	/**
	 * Matches timestamps such as "05/03/2011 14:07:45".
	 */
	@Override
	public String getDateFormat() {
		return "dd/MM/yyyy HH:mm:ss";
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return URL + trackingCode;
	}
}
