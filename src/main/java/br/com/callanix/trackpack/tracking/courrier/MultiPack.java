/*
 * Supplies the home URL, a fixed POST target and referer, and the search form for the
 * home-and-submit flow of its superclass. parseStatus reads six-cell rows and classifies each by
 * its description. It then reverses the list and fills gaps in location forward before calling
 * toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPack extends HomeAndSubmitTrackingProvider {
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String HOME_URL =
		"http://www.multipack.com.mx/Micrositio/promocion.html";
	private static final String BASE_URL = 
		"http://www.multipack.com.mx/Funcional/modules.php";

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}
	
	@Override
	protected Map<String, String> getPostData(String trackingCode, String custNum, String data) {
		// Fixed fields select the search module; only codigo_guias varies, and it carries the
		// upper-cased code.
		Map<String, String> post = new HashMap<String, String>();
		post.put("op", "modload");
		post.put("name", "RastreoCEP");
		post.put("file", "index");
		post.put("accion", "busca");
		post.put("codigo_guias", trackingCode.toUpperCase());
		return post;
	}

	@Override
	protected String getHomeUrl(String trackingCode, String customerNumber) {
		return HOME_URL;
	}

	@Override
	protected String getUrl(String trackingCode, String customerNumber, String data) {
		return BASE_URL;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String s = cleanHtml(html);
		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			// Column 5 holds a date without time, such as 05/03/2014; the header row reading Fecha
			// is skipped, and other unparseable rows are logged and dropped.
			String datestr = m.group(5).trim();
			if (!"Fecha".equals(datestr)) {
				String statusNoEntregue = m.group(6).trim();
				String statusDesc = m.group(2).trim();
				// Status comes from column 2 alone, before the column 6 note is appended: En ruta
				// with the note Domicilio cerrado becomes En ruta - Domicilio cerrado and stays
				// Encaminhado.
				Status status = getStatus(statusDesc);
				if (!StringUtils.isEmpty(statusNoEntregue)) {
					statusDesc += " - " + statusNoEntregue;
				}
				String location = m.group(3);
				if (StringUtils.isEmpty(location))
					location = null;
				try {
					Date date = df.parse(datestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		// After the reversal, each event without a location takes the last location seen before
		// it, so A, null, B, null becomes A, A, B, B; nulls before the first location stay null.
		Collections.reverse(list);
		String locationTemp = null;
		for (TrackingEvent trackingDetails : list) {
			String locationAtual = trackingDetails.getLocation();
			if (locationAtual != null) {
				locationTemp = locationAtual;
			} else {
				trackingDetails.setLocation(locationTemp);
			}
		}
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// Entregado is checked before envio recibido, so a text with both maps to Entregue.
			if (statusDesc.contains("entregado")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("envio recibido")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
