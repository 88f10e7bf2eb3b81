/*
 * Tracks a shipment through a national history page, trying an international page when that comes
 * back empty and a third page when the service is reported unavailable. parseStatus first reads
 * three-cell rows of date, hour and description. If none match, it builds at most one event from
 * labelled pairs found by getValue. Events are reversed before toTrackingInfo, and no event gets a
 * map location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class MRW extends SingleRequestTrackingProvider {
	/**
	 * Groups are 1 date, 2 hour and 3 description; these rows carry no location.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final String BASE_URL = "http://www.mrw.es/seguimiento_envios/MRW_historico_nacional.asp?enviament=";
	private static final String INTL_URL = "http://www.mrw.es/seguimiento_envios/MRW_historico_internacional.asp?enviament=";
	private static final String ALTERNATE_URL = "http://www.mrw.es/seguimiento_envios/MRW_resultados_consultas.asp?modo=internacional&envio=";
	
	private String getValue(String html, String field) {
		// The field name goes into the regex as is, and the value runs up to the next tag and is
		// trimmed; for Estado: Entregado < it returns Entregado, and it returns null when the
		// label is absent.
		Pattern pattern = Pattern.compile(field + "\\s*:\\s*([^<]+)\\s*<");
		Matcher pm = pattern.matcher(html);
		return pm.find() ? pm.group(1).trim() : null;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String s = cleanHtml(html);
		List<TrackingEvent> list = new ArrayList<>();
		Matcher m = PATTERN.matcher(s);
		while (m.find()) {
			String dateStr = m.group(1);
			String hourStr = m.group(2);
			String location = null;
			String statusDesc = m.group(3);
			Status status = getStatus(statusDesc);
			// Unlike the fallback path, a row whose date fails to parse is still kept, with a null
			// date.
			Date date = null;
			try {
				date = df.parse(dateStr + " " + hourStr);
			} catch (ParseException e) {
			}
			list.add(new TrackingEvent(status, statusDesc, date, location));
		}
		
		// Runs only when no table row matched.
		if (list.isEmpty()) {
				String localidad = getValue(s, "Localidad");
				String pais = getValue(s, "País");
				String data = getValue(s, "Salida de España");
				String dataEntrega = getValue(s, "Fecha de entrega");
				String horaEntrega = getValue(s, "Hora de entrega");
				String estado = getValue(s, "Estado");
				// A delivery date takes priority over the departure date; the state defaults to
				// Entregado, and the hour is added only when present.
				if (dataEntrega != null) {
					try {
						if (estado == null)
							estado = "Entregado";
						Date d = horaEntrega == null ? fmt.parse(dataEntrega) : df.parse(dataEntrega + " " + horaEntrega);
						TrackingEvent event;
						// Location joins locality and country, so Madrid and España give Madrid -
						// España; with no locality it is the country alone, which may be null.
						event = new TrackingEvent(getStatus(estado), estado, d, 
								localidad == null ? pais : localidad + (pais == null ? "" : (" - " + pais)));
						list.add(event);
					} catch (ParseException e) {
					}
				} else if (data != null) {
					try {
						Date d = fmt.parse(data);
						TrackingEvent event;
						// Here estado may still be null, which getStatus maps to Novo.
						event = new TrackingEvent(getStatus(estado), estado, d, 
								localidad == null ? pais : localidad + (pais == null ? "" : (" - " + pais)));
						list.add(event);
					} catch (ParseException e) {
					}
				}
			
		}
		
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected String doGetContent(String url, String trackingCode, String customerNumber) throws ServiceUnavailableException, IOException {
		String s;
		try {
			// Either super call may throw ServiceUnavailableException, and both fall through to
			// the same alternate request; IOException propagates to the caller.
			s = super.doGetContent(url, trackingCode, customerNumber);
			if (StringUtils.isEmpty(s))
				s = super.doGetContent(INTL_URL + trackingCode.replaceAll("/", "").toUpperCase(), trackingCode, customerNumber);
		} catch (ServiceUnavailableException e) {
			// The alternate URL keeps any slashes in the code, unlike the other two, and the
			// finally block releases the connection even when the request fails.
			GetMethod method = new GetMethod(ALTERNATE_URL + trackingCode.toUpperCase());
			HttpClient client = buildHttpClient();
			method.setRequestHeader("User-Agent", USER_AGENT);
			method.setRequestHeader("Referer", getReferer());
			try {
				int response = client.executeMethod(method);
				s = getResponseBody(method, response);
			} finally {
				method.releaseConnection();
			}
		}
		return s;
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// The posted checks run before entregado, so a text matching both is Postado.
			if (statusDesc.contains("origen") || statusDesc.contains("en espera de llegada en mrw")) {
				status = Status.Postado;
			} else if (statusDesc.contains("entregado")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	public String getMapLocation(String fullLocation) {
		return null;
	}
	@Override
	protected String getUrl(String trackingCode, String customerNumber) {
		// Removes slashes, so 0123/456 becomes 0123456.
		String tracking = trackingCode.replaceAll("/", "");
		String url = BASE_URL + tracking.toUpperCase();
		return url;
	}
	@Override
	protected String getEncoding() {
		return "ISO-8859-1";
	}

}
