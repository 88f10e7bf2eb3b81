/*
 * Fetches a consignment's scan history from the courier's web form and turns it into a
 * TrackingInfo. getContent runs three HTTP exchanges on one HttpClient: a POST that returns the
 * form with its hidden fields, a second POST that sends those fields with the tracking code and
 * must answer 302, and a GET to the redirect target that carries the cookies set by that second
 * response. parseStatus reads five-cell table rows and, only when none of them parse, falls back
 * to the labelled fields of a summary block.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class StartrackExpress extends AbstractTrackingProvider {

	private static final String BASE_URL = "http://www.startrackexpress.com.au/";

	/**
	 * Matches a row of exactly five cells with no nested tags; the first two cells are skipped,
	 * and groups 1 to 3 capture the date-time, location and status text. Any attribute on tr or td
	 * prevents a match.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>[^<]*</td>\\s*" +
			"<td>[^<]*</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extra) throws ServiceUnavailableException {
		String html = getContent(trackingCode);
		// When getContent gives null, an empty TrackingInfo is returned instead of parsing
		// anything.
		return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
	}

	private String finalRequest(final HttpClient client, final HttpMethod responseMethod) throws IOException,
	        HttpException, UnsupportedEncodingException, ServiceUnavailableException {
		// Locacao fornecida no cabecalho Location da resposta da requisicao POST
		String location = responseMethod.getResponseHeader("Location").getValue();

		GetMethod finalMethod = new GetMethod(location);

		try {
			finalMethod.setRequestHeader("User-Agent", USER_AGENT);

			finalMethod.setRequestHeader("Referer", BASE_URL);

			Header[] headers = responseMethod.getResponseHeaders("Set-Cookie");
			//Adicionando cada um dos cookies em um unico header

			StringBuilder sb = new StringBuilder();

			// Each Set-Cookie value is cut at its first semicolon, so attributes are dropped:
			// "id=42; path=/" becomes "id=42; ". All pairs are joined into one Cookie header,
			// which ends with "; ".
			for (Header header : headers) {
				// Pegando so a parte antes do ";"
				String cookie = header.getValue().split(";")[0] + "; ";
				sb.append(cookie);
			}

			//Adicionando cookies
			finalMethod.addRequestHeader("Cookie", sb.toString());

			// Executando requisicao final
			int response = client.executeMethod(finalMethod);

			// Pegando o resultado da consulta
			String html = getResponseBody(finalMethod, response);

			return html;
		} finally {
			// Releasing in finally hands the connection back to the client whether or not the GET
			// succeeds.
			finalMethod.releaseConnection();
		}

	}

	private String doFirstRequest(final HttpClient client) throws IOException, HttpException,
	        UnsupportedEncodingException, ServiceUnavailableException {
		// A primeira requisicao e feita para pegar os campos ocultos (__VIEWSTATE etc.),
		// Que serao necessarios para fazer a consulta
		final PostMethod postMethod = new PostMethod(BASE_URL);
		// No form parameters are set on this POST, and this method checks no status code, unlike
		// the second POST.
		postMethod.setRequestHeader("User-Agent", USER_AGENT);
		postMethod.setRequestHeader("Referer", getReferer());
		try {
			int response = client.executeMethod(postMethod);
			String html = getResponseBody(postMethod, response);
			return html;
		} finally {
			postMethod.releaseConnection();
		}
	}

	/**
	 * Copies four hidden fields from the first page and fills the search form, with the code
	 * upper-cased. __EVENTTARGET is fixed to the track link's field name.
	 */
	private void setupSecondRequest(String trackingCode, String firstHtmlResponse, PostMethod postMethod) {
		String viewState = getInputValue(firstHtmlResponse, "__VIEWSTATE");
		String eventArgument = getInputValue(firstHtmlResponse, "__EVENTARGUMENT");
		String lastFocus = getInputValue(firstHtmlResponse, "__LASTFOCUS");
		String eventValidation = getInputValue(firstHtmlResponse, "__EVENTVALIDATION");

		postMethod.setParameter("_$c_tnt1$txtId", trackingCode.toUpperCase());
		postMethod.setParameter("_$c_tnt1$cbxMode", "");
		postMethod.setParameter("_$c_tnt1$searchType", "rdoConsignment");
		// valores conseguidos na primeira requisicao
		postMethod.setParameter("__VIEWSTATE", viewState);
		postMethod.setParameter("__EVENTTARGET", "_$c_tnt1$lnkbtnTrack");
		postMethod.setParameter("__EVENTARGUMENT", eventArgument);
		postMethod.setParameter("__LASTFOCUS", lastFocus);
		postMethod.setParameter("__EVENTVALIDATION", eventValidation);
	}

	/**
	 * Duas requisicoes precisam ser feitas para conseguir o resultado da
	 * consulta. A primeira e feita para conseguir o __VIEWSTATE. Na segunda,
	 * o __VIEWSTATE e enviado junto com os dados para fazer a consulta.
	 *
	 * @param trackingCode
	 * @return A página com o resultado da consulta.
	 * @throws ServiceUnavailableException
	 *             Quando alguma excessao e lancada.
	 */
	private String getContent(String trackingCode) throws ServiceUnavailableException {

		try {
			final HttpClient client = buildHttpClient();

			String firstHtmlResponse = doFirstRequest(client);

			final PostMethod postMethod = new PostMethod(BASE_URL);
			postMethod.setRequestHeader("User-Agent", USER_AGENT);
			postMethod.setRequestHeader("Referer", getReferer());

			setupSecondRequest(trackingCode, firstHtmlResponse, postMethod);

			try {
				// Executando segunda requisicao
				int response = client.executeMethod(postMethod);

				// Only a 302 redirect counts as success. Any other code, including 200, becomes a
				// ServiceUnavailableException that carries the code.
				if (response != HttpURLConnection.HTTP_MOVED_TEMP) {
					throw new ServiceUnavailableException("Http status code: " + response);
				}

				// finalRequest runs while the second POST is still open, because it reads that
				// response's Location and Set-Cookie headers; the finally below releases it only
				// afterwards.
				return finalRequest(client, postMethod);
			} finally {
				postMethod.releaseConnection();
			}
		} catch (final IOException e) {
			// HttpException extends IOException, so both are wrapped here.
			throw new ServiceUnavailableException(e);
		}
	}

	/**
	 * Takes the first occurrence of key anywhere in the page, then the next value=" after it, and
	 * returns the text up to the following quote: name="__VIEWSTATE" value="abc" gives abc. If the
	 * key is absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
	 * which getContent does not catch.
	 */
	private String getInputValue(String htmlResponse, String key) {
		String responseVariable = htmlResponse.substring(htmlResponse.indexOf(key));
		responseVariable = responseVariable.substring(responseVariable.indexOf("value=\"") + "value=\"".length());
		responseVariable = responseVariable.substring(0, responseVariable.indexOf("\""));
		return responseVariable;
	}

	/**
	 * Quotes are also removed and every run of whitespace becomes one space, so extracted values
	 * lose any embedded quotes.
	 */
	@Override
	protected String cleanHtml(String html) {
		// Entities are decoded first, so "&amp;" in a label becomes the "&" that getField's "Scan
		// Date & Time" expects. Attributes are stripped so the patterns can match bare tags.
		return HTMLEntities.unhtmlentities(html)
			.replaceAll("(?i)<div[^>]*>", "<div>")
			.replaceAll("(?i)<label[^>]*>", "<label>")
			.replaceAll("(?i)<span[^>]*>", "<span>")
			.replaceAll("(?i)<td[^>]*>", "<td>")
			.replaceAll("(?i)<tr[^>]*>", "<tr>")
			.replaceAll("(?i)<br[^>]*>", "")
			.replaceAll("(?i)<p>", "")
			.replaceAll("(?i)</p>", "")
			.replaceAll("\"", "")
			.replaceAll("\\s+", " ");
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// Parses strings like "24/09/2011 15:43" and, in the summary block, "24/09/11 15:43": a
		// two-digit year falls within 80 years before and 20 years after now.
		DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

		// The row pattern runs over html as received, while the label fallback below reads the
		// cleaned copy s.
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		String s = cleanHtml(html);

		while (m.find()) {
			String datestr = m.group(1).trim();
			String location = m.group(2).trim();
			String statusDesc = m.group(3).trim();

			Status status = getStatus(statusDesc);

			try {
				Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				// A row whose date fails to parse is dropped after its stack trace is printed; the
				// other rows still count.
				e.printStackTrace();
			}
		}

		// The summary block is read only when no table row produced an event, and it adds at most
		// one event.
		if (list.isEmpty()) {

			String statusDesc = getField(s, "Status");
			String dateTimeStr = getField(s, "Scan Date & Time");
			String scanLocation = getField(s, "Scan Depot");
			String deliveryDepot = getField(s, "Delivery Depot");

			// Both the status and the date are required; the chosen location may still be null.
			if (statusDesc != null && dateTimeStr != null) {
				String location;
				// For the status "At Delivery Depot", in any case, the delivery depot is the
				// location; every other status uses the scan depot.
				if ("At Delivery Depot".equalsIgnoreCase(statusDesc)) {
					location = deliveryDepot;
				} else {
					location = scanLocation;
				}

				Status status = getStatus(statusDesc);

				try {
					Date date = df.parse(dateTimeStr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// Events are put in TrackingEvent's own natural order before conversion.
		Collections.sort(list);

		return toTrackingInfo(list);
	}

	/**
	 * fieldName is placed into the regex unescaped, so it is read as regex syntax. The div, label
	 * and span tags must be bare, as cleanHtml leaves them.
	 */
	private String getField(String html, String fieldName) {
		// <div>
		// <label>Scan Date & Time</label>
		// <span> 24/09/11 15:43 </span>
		// </div>
		Pattern p = Pattern.compile("(?i)<div>\\s*<label>\\s*" + fieldName + "\\s*</label>\\s*<span>\\s*([^<]+)\\s*</span>");
		Matcher m = p.matcher(html);

		String value;

		if (m.find()) {
			value = m.group(1).trim();

			// [^<]+ can capture only spaces, as in "<span> </span>". That trims to empty and is
			// reported as null, the same as no match.
			if (StringUtils.isEmpty(value)) {
				value = null;
			}
		} else {
			value = null;
		}

		return value;
	}

	@Override
	protected Status getStatus(String statusDesc) {
		// Any text containing "delivered", in any case, counts as delivered; other non-null text
		// counts as in transit.
		return statusDesc == null ? Status.Novo
				: statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado;
	}

	@Override
	public String getMapLocation(String location) {
		// The location text is passed on unchanged for map lookup.
		return location;
	}

}
