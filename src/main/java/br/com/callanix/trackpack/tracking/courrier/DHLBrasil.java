/*
 * Brazilian Portuguese variant of the parent: it uses its own lookup address and parses month
 * names in pt-BR. It maps "recolhido" to posted and "entregue" to delivered; anything else counts
 * as in transit.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

import java.util.Locale;

public class DHLBrasil extends DHL {
	private final static String BASE_URL = "http://www.dhl.com.br/content/br/pt/express/rastreamento.shtml?brand=DHL&AWB=";

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null)
			return Status.Novo;
		String lower = statusDesc.toLowerCase();

		if (lower.contains("recolhido"))
			return Status.Postado;
		if (lower.contains("entregue"))
			return Status.Entregue;
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(String trackingCode, String eventId) {
		return BASE_URL + trackingCode;
	}
	
	@Override
	protected Locale getLocale() {
		return new Locale("pt","BR");
	}
	
}
