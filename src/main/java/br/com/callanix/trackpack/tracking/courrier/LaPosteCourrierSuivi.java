/*
 * Posts a normalized tracking code to the mail tracking form and reads the reply as pairs of
 * nested div blocks, a date and then a description. cleanHtml replaces the inherited cleaning
 * entirely: it only decodes entities and strips attributes from div tags so that PATTERN can
 * match. getStatus gives only Novo or Encaminhado, so this provider never reports a delivered
 * state.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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

public class LaPosteCourrierSuivi extends HomeAndSubmitTrackingProvider {

	private static final String BASE_URL = "http://www.csuivi.courrier.laposte.fr/suivi/index";

	private static final Pattern PATTERN = Pattern.compile(
			"<div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*</div>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.POST;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode,
			String zipCode, String response) {
		Map<String, String> postData = new HashMap<String, String>();
		// Non-alphanumerics are removed case-insensitively before uppercasing, so lowercase
		// letters survive and "ab-12 3" is sent as AB123.
		postData.put("id",
				trackingCode.replaceAll("(?i)[^A-Z0-9]", "").toUpperCase());
		return postData;
	}

	@Override
	protected String cleanHtml(String html) {
		String cleanHtml = HTMLEntities.unhtmlentities(html);
		return cleanHtml.replaceAll("(?i)<div[^>]*>", "<div>");
	}

	protected TrackingInfo parseStatus(String response, String trackingCode) {
		// Dates appear as the literal "le " followed by day/month/year. Rows in any other form are
		// printed and dropped, and location is never set.
		DateFormat df = new SimpleDateFormat("'le' dd/MM/yyyy", Locale.US);

		String html = cleanHtml(response);
		Matcher m = PATTERN.matcher(html);

		List<TrackingEvent> listaTracoes = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1).trim();

			String statusDescription = m.group(2).trim();
			String location = null;

			Status status = getStatus(statusDescription);

			try {
				Date date = df.parse(datestr);
				listaTracoes.add(new TrackingEvent(status,
						statusDescription, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Reversed before toTrackingInfo so the list runs opposite to page order.
		Collections.reverse(listaTracoes);
		return toTrackingInfo(listaTracoes);
	}

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected Status getStatus(String statusDescription) {

		// Any non-null description, whatever it says, is Encaminhado.
		return  statusDescription == null ? Status.Novo : Status.Encaminhado;
	}

	/**
	 * All three arguments are ignored; the form always posts to BASE_URL.
	 */
	@Override
	protected String getUrl(String trackingCode, String zipCode, String vview) {
		return BASE_URL;
	}

	public String getMapLocation(String mapLocation) {
		return mapLocation;
	}

	@Override
	protected String getHomeUrl(String trackingCode, String zipCode) {
		return "http://www.csuivi.courrier.laposte.fr";
	}
}
