/*
 * Adapts its parent provider to a French-language tracking page. It supplies the request URL,
 * reads the response as UTF-8, hands a French locale to whatever in the parent calls getLocale,
 * and maps French event texts onto Status values.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;

import java.util.Locale;

public class DHLFrance extends DHL {

    private static final String BASE_URL = "http://www.dhl.fr/content/fr/fr/dhl_express/suivi_expedition.shtml?brand=DHL&AWB=";

    @Override
    protected Status getStatus(String statusDesc) {
        Status status;

        if (statusDesc == null) {
            status = Status.Novo;
        } else {
            statusDesc = statusDesc.toLowerCase();

            // The text is lowercased first, so the accented phrases match regardless of case. Text
            // matching neither phrase counts as Encaminhado, and a null text counts as Novo.
            if (statusDesc.contains("expédition enlevée")) {
                status = Status.Postado;
            } else if (statusDesc.contains("expédition livrée")) {
                status = Status.Entregue;
            } else {
                status = Status.Encaminhado;
            }
        }

        return status;
    }

    @Override
    protected String getUrl(String trackingCode, String customer) {
        return BASE_URL + trackingCode;
    }

    @Override
    protected String getEncoding() {
        return "UTF-8";
    }

    @Override
    protected Locale getLocale() {
        return new Locale("fr", "FR");
    }

}
