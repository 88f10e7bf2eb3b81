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

/**
 * Provedor de rastreamento do correio das Ilhas Fiji.
 *
 */
public class FijiPost extends HomeAndSubmitTrackingProvider {

	private static final String BASE_URL = "http://www.postfiji.com.fj/pages.cfm/services/track-trace/";

	/**
	 * Concordância de padrão, ignorando quebras de linha e maiúsculas. A
	 * concordância deve ser feita quando o texto do item possui essa
	 * formatação:
	 *
	 * <pre>
	 * {@code
	 * <tr>
	 *  <td><strong>Date</strong></td>
	 *  <td><strong>Time</strong></td>
	 *  <td><strong>Location</strong></td>
	 *  <td><strong>Status</strong></td>
	 * </tr>
	 * <tr>
	 *  <td style="width: 190px;">Jun 16, 2009</td>
	 *  <td style="width: 94px;">02:00PM</td>
	 *  <td style="width: 264px;">Gold Coast Postshop</td>
	 *  <td style="width: 283px;">Article Received from Postal Agency</td>
	 * </tr>
	 * }</pre>
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * O método usado é POST.
	 */
	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	/**
	 * Retorna o conteúdo a enviar no formato POST.
	 */
	@Override
	protected Map<String, String> getPostData(String number, String email,
			String referer) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("searchid", number.toUpperCase());
		map.put("btnTrack", "Track Item");

		return map;
	}

	/**
	 * Retorna o objeto correspondente ao conteúdo HTML informado.
	 */
	@Override
	protected TrackingInfo parseStatus(String html, String number) {
		// Parses cells such as "Jun 16, 2009" + "02:00PM". Locale.US makes the month names and
		// AM/PM markers match the English text.
		DateFormat dat = new SimpleDateFormat("MMM dd, yyyy hh:mma", Locale.US);

		html = cleanHtml(html);

		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		Matcher m = PATTERN.matcher(html);
		while (m.find()) {
			String datestr = m.group(1).trim();
			// The header row also matches the pattern. Its first cell reads "Date", so it is
			// skipped.
			if ("Date".equals(datestr)) {
				continue;
			}

			String timestr = m.group(2).trim();
			// The location is trimmed before it is checked. An empty location is stored as null.
			String location = m.group(3).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}

			String statusText = m.group(4).trim();
			Status status = getStatus(statusText);

			try {
				Date date = dat.parse(datestr + " " + timestr);

				TrackingEvent event = new TrackingEvent(status,
						statusText, date, location);
				list.add(event);
			} catch (ParseException pe) {
			}
		}

		// Events are ordered by TrackingEvent's natural ordering rather than by page order.
		Collections.sort(list);
		return toTrackingInfo(list);
	}

	/**
	 * Retorna o status utilizado internamente pela aplicação de acordo com o
	 * texto de status do item, que, se contiver os seguintes trechos (sem
	 * diferenciar maiúsculas de minúsculas), será enquadrado dentro da
	 * respectiva categoria abaixo.
	 *
	 * <ol>
	 * <li>dispatches created ==> postado</li>
	 * <li>delivered ==> entregue</li>
	 * <li>demais situações ==> em trânsito</li>
	 * </ol>
	 */
	@Override
	protected Status getStatus(String statusText) {
		Status status;
		if (statusText == null) {
			status = Status.Novo;
		} else {
			statusText = statusText.toLowerCase();
			// "delivered" is tested first, so a text containing both phrases is Entregue.
			if (statusText.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusText.contains("dispatches created")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	/**
	 * Retorna o endereço para requisitar os dados do item.
	 */
	@Override
	protected String getUrl(String number, String email,
			String referer) {
		// The URL is always the same. The number travels in the "searchid" POST field.
		return BASE_URL;
	}

	/**
	 * Retorna o endereço para obter a localização no Google Maps.
	 */
	@Override
	public String getMapLocation(String location) {
		return location;
	}

	/**
	 * Retorna o endereço da página inicial do site.
	 */
	@Override
	protected String getHomeUrl(String number, String email) {
		return "http://www.postfiji.com.fj";
	}

}
