/*
 * Maps IPSWeb event texts to statuses by case-insensitive substring and builds the lookup URL from
 * the upper-cased code.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

/**
 * India Post's international items, on its IPSWeb item-events page.
 */
public class IndiaPostInternational extends IPSWebTrackingProvider {

	private static final String URL = "http://ipsweb.ptcmysore.gov.in/ipswebtracking/IPSWeb_item_events.asp?Submit=Submit&itemid=";

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		}
		String s = statusDesc.toLowerCase();
		// Delivery is tested first, so a text naming both delivery and posting counts as
		// delivered. Texts matching nothing become Encaminhado.
		if (s.contains("deliver item")) {
			return Status.Entregue;
		} else if (s.contains("from customer") || s.contains("posting")) {
			return Status.Postado;
		}
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		// extra is not used.
		return URL + trackingCode.toUpperCase();
	}
}
