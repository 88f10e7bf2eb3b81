/*
 * Queries an air cargo history page with a GET whose query string is built from the tracking code,
 * then turns its three-cell table rows into events. A code shaped like an air waybill number that
 * starts with 957 is split into four numeric parts and searched as AWB; any other code is sent
 * whole as an MNT search. getPostData builds the same search as a parameter map, and parseStatus
 * reverses the page order before conversion.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class TAMCargo extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.tamcargo.com.br/ste/jsp/consultaHistoricoAWBAction.jhtml?";

	/**
	 * The groups capture the date-time, the status text and the receiver cell.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.GET;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String trackingNumberRefKey) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("acao", "listaPesquisaAWB");

		if (isAWBNumber(trackingCode)) {
			String[] array = trackingCode.split("\\D+");

			String sg_empresa = array[0];
			String serie_awb = array[1];
			String seq_awb = array[2];
			String dv_awb = array[3];

			result.put("sg_empresa", sg_empresa);
			result.put("serie_awb", serie_awb);
			result.put("seq_awb", seq_awb);
			result.put("dv_awb", dv_awb);

			// The four parts are joined with semicolons, giving "957;1234;5678;9".
			String pesquisa = String.format("%s;%s;%s;%s", sg_empresa, serie_awb, seq_awb, dv_awb);

			result.put("listaPesquisaAWB", pesquisa);

			result.put("hdnConsulta", "AWB");
		} else {
			result.put("listaPesquisaAWB", trackingCode);
			result.put("hdnConsulta", "MNT");
		}

		return result;
	}

	/**
	 * The whole code must match: 957, then three digit groups, each after a run of non-digits,
	 * with the last group a single digit. For "957-1234-5678-9", splitting on non-digits gives
	 * exactly 957, 1234, 5678 and 9, with no empty leading part.
	 */
	private boolean isAWBNumber(String trackingCode) {
		return trackingCode.matches("957\\D+\\d+\\D+\\d+\\D+\\d");
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

		String s = cleanHtml(html);

		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String datestr = m.group(1).trim();

			// The header row, whose first cell is "Serviços", is skipped.
			if ("Serviços".equals(datestr)) {
				continue;
			}

			String statusDesc = m.group(2).trim();
			String recebido = m.group(3);
			// This page gives no location, so every event has a null location.
			String location = null;

			// A non-empty receiver cell is appended as " - Recebido por " plus its trimmed text,
			// and the status is then chosen from the combined string.
			if (!StringUtils.isEmpty(recebido)) {
				statusDesc += " - Recebido por " + recebido.trim();
			}

			Status status = getStatus(statusDesc);

			try {
				Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		// The events are reversed from page order before conversion.
		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;

		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();

			// "entregue" is checked first, so it wins over the waybill-issue text if both appear.
			status = s.contains("entregue") ? Status.Entregue
					: s.contains("emissão de conhecimento aéreo (awb)") ? Status.Postado : Status.Encaminhado;
		}

		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String trackingNumberRefKey) {
		String url = BASE_URL;

		if (isAWBNumber(trackingCode)) {
			String[] array = trackingCode.split("\\D+");

			String sg_empresa = array[0];
			String serie_awb = array[1];
			String seq_awb = array[2];
			String dv_awb = array[3];

			String pesquisa = String.format("%s;%s;%s;%s", sg_empresa, serie_awb, seq_awb, dv_awb);

			try {
				// URLEncoder turns each semicolon into %3B, so the query becomes
				// listaPesquisaAWB=957%3B1234%3B5678%3B9&hdnConsulta=AWB. Every JVM supports
				// UTF-8, so the empty catch is never reached.
				url += "listaPesquisaAWB=" + URLEncoder.encode(pesquisa, "UTF-8");
			} catch (UnsupportedEncodingException ignored) {}

			url += "&hdnConsulta=AWB";
		} else {
			try {
				// A non-AWB code is encoded whole and searched with the MNT type.
				url += "listaPesquisaAWB=" + URLEncoder.encode(trackingCode, "UTF-8");
			} catch (UnsupportedEncodingException ignored) {}

			url += "&hdnConsulta=MNT";
		}

		return url;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
