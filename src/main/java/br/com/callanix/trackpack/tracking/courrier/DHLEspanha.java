/*
 * Spanish variant of the parent: it uses its own lookup address and parses month names in es-ES.
 * It maps "recogido" to posted and "entregado" to delivered; anything else counts as in transit.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

import java.util.Locale;

public class DHLEspanha extends DHL {
	
	private final static String BASE_URL = "http://www.dhl.es/services_es/seg_3dd/paginaBusqueda.aspx?anno=2010&lang=sp&refCli=0&codigo=";

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null)
			return Status.Novo;
		String lower = statusDesc.toLowerCase();
		if (lower.contains("recogido"))
			return Status.Postado;
		if (lower.contains("entregado"))
			return Status.Entregue;
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(String trackingCode, String eventId) {
		return BASE_URL + trackingCode;
	}
	
	@Override
	protected Locale getLocale() {
		return new Locale("es","ES");
	}
	
}
