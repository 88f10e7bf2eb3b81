package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Provedor de rastreamento do correio FirstFlight.
 *
 */
public class FirstFlight extends AbstractTrackingProvider {

	private static final String BASE_URL1 = "http://www.firstflight.net/n_contrac_new.asp?tracking1=";

	private static final String BASE_URL2 = "http://www.firstflight.net/n_contrac1_pk.asp?tracking1=";

	/**
	 * Concordância de padrão, ignorando quebras de linha e maiúsculas. A
	 * concordância deve ser feita quando o texto do item possui essa
	 * formatação:
	 *
	 * <pre>
	 * {@code
	 * <tr>
	 * <td>Date</td>
	 * <td>Location</td>
	 * <td>Status</td>
	 * </tr>
	 * <tr>
	 * <td>02-jan-2012</td>
	 * <td> Sydney New Zealand</td>
	 * <td>Awaiting The Item from seller</td>
	 * </tr>
	 * }
	 * </pre>
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Retorna o método HTTP a ser usado na solicitação dos dados do item.
	 *
	 * @return método HTTP a ser usado
	 */
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	/**
	 * Retorna o objeto correspondente ao conteúdo HTML informado.
	 */
	@Override
	protected TrackingInfo parseStatus(String html, String number) {
		// The cells carry only a day, e.g. "02-jan-2012", so every event's time is midnight. A
		// header row reading "Date" fails to parse and is dropped.
		DateFormat dat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

		html = cleanHtml(html);

		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1).trim();
			String status = m.group(3).trim();
			String location = m.group(2).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			}

			Status s = getStatus(status);
			try {
				Date date = dat.parse(datestr);
				TrackingEvent info = new TrackingEvent(s, status, date,
						location);
				list.add(info);
			} catch (ParseException pe) {
			}
		}

		// Events keep the page's row order, with no sorting or reversal.
		return toTrackingInfo(list);
	}

	/**
	 * "delivered" is tested before the posted phrases, so a text containing both is Entregue.
	 */
	@Override
	protected Status getStatus(String statusText) {
		Status status;
		if (statusText == null) {
			status = Status.Novo;
		} else {
			statusText = statusText.toLowerCase();
			if (statusText.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusText.contains("shipment information received")
					|| statusText.contains("awaiting the item from seller")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	/**
	 * Retorna o endereço para obter a localização no Google Maps.
	 */
	@Override
	public String getMapLocation(String location) {
		return location;
	}

	/**
	 * The first address is tried first. The second is used only when the first page is null or
	 * gives no events. The second result is returned even if it is empty. A failure on the first
	 * request throws at once, so the second address is never tried.
	 */
	@Override
	public TrackingInfo getTrackingInfo(String number, String email)
			throws ServiceUnavailableException {
		// tenta com o primeiro endereço
		String url = BASE_URL1 + number;
		String html = getContent(number, url);

		TrackingInfo status;

		if (html != null) {
			status = parseStatus(html, number);
			if (!status.getEvents().isEmpty()) {
				return status;
			}
		}

		// tenta com o segundo endereço
		url = BASE_URL2 + number;
		html = getContent(number, url);

		if (html != null) {
			status = parseStatus(html, number);
		} else {
			// With no page from either address, an empty TrackingInfo is returned rather than
			// null.
			status = new TrackingInfo();
		}

		return status;
	}

	private String getContent(String number, String url)
			throws ServiceUnavailableException {
		String html;
		try {
			html = doGetContent(url, number);
		} catch (IOException e) {
			// Any I/O error becomes ServiceUnavailableException so that callers handle a single
			// type.
			throw new ServiceUnavailableException(e);
		}
		return html;
	}

	/**
	 * Faz a solicitação no endereço informado e retorna o conteúdo da página
	 * correspondente.
	 *
	 * @param url
	 *            endereço
	 * @param number
	 *            não utilizado
	 * @return conteúdo da página
	 * @throws ServiceUnavailableException
	 *             caso a comunicação com o site seja interrompida por algum
	 *             motivo
	 * @throws IOException
	 *             caso ocorra erro de comunicação
	 */
	protected String doGetContent(String url, String number)
			throws ServiceUnavailableException, IOException {
		HttpClient httpClient = buildHttpClient();
		GetMethod getMethod = new GetMethod(url);
		getMethod.setFollowRedirects(true);
		getMethod.setRequestHeader("User-Agent",
				USER_AGENT);
		getMethod.setRequestHeader("Referer", getReferer());

		try {
			int response = httpClient.executeMethod(getMethod);
			return getResponseBody(getMethod, response);
		} finally {
			// Releasing in finally returns the connection even when executing the request or
			// reading the response throws.
			getMethod.releaseConnection();
		}
	}

}
