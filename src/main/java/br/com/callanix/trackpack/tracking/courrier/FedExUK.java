package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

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

/**
 * Provedor de rastreamento do correio FedEx UK (Federal Express United Kingdom).
 *
 */
public class FedExUK extends SingleRequestTrackingProvider {

	private static final String URL = "http://www.fedexuk.net/accounts/QuickTrack.aspx?consignment=";

	/**
	 * Concordância de padrão, ignorando quebras de linha e maiúsculas. A
	 * concordância deve ser feita quando o texto do item possui essa
	 * formatação:
	 *
	 * <pre>
	 * {@code
	 * <tr>
	 *  <td>21/05/2007</td>
	 *  <td>05:00</td>
	 *  <td>Consignment data received from exporting country</td>
	 *  <td>CNHKAC00</td>
	 *  <td>02/07/2007 00:00</td>
	 * </tr>
	 * }
	 * </pre>
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Retorna o status novo se o status do item não está definido; caso
	 * contrário, utiliza o texto do status encontrado no conteúdo HTML da
	 * página, conforme a seguinte ordem:
	 *
	 * <ol>
	 * <li>picked up - postado
	 * <li>delivered - entregue
	 * <li>demais situações - em trânsito
	 * </ol>
	 */
	@Override
	protected Status getStatus(String statusText) {
		Status status;
		if (statusText == null) {
			status = Status.Novo;
		} else {
			statusText = statusText.toLowerCase();
			// "consignment data received" counts as posted. It is tested before "delivered", so a
			// text containing both is Postado.
			if (statusText.contains("picked up")
					|| statusText.contains("consignment data received")) {
				status = Status.Postado;
			} else if (statusText.contains("delivered")) {
				status = Status.Entregue;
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
	protected String getUrl(String number, String email) {
		return URL + number;
	}

	/**
	 * O método usado é GET.
	 */
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	/**
	 * Chama o método <code>cleanHtml</code> da superclasse e depois substitui
	 * 'N/A' por '23:59'.
	 */
	@Override
	protected String cleanHtml(String html) {
		// 21/05/2007 01:20 Processed - Consignment data received from exporting country - N/A 02/07/2007 00:00
		// 21/05/2007 05:00 Registered - Consignment data received from exporting country CNHKAC00 02/07/2007 00:00
		// 05/06/2007 N/A Processed - Initial processing complete in the US N/A N/A
		// 11/06/2007 20:25 In transit - Vessel arrived on inbound HUB N/A 25/06/2007 00:00
		// 07/07/2007 17:54 In transit - Vessel departed N/A N/A
		// 10/07/2007 22:36 Arrived at destination country DEN-DENMARK-WORLD N/A
		// 11/07/2007 09:07 In transit - Initial processing complete in Denmark DEN-DENMARK-WORLD DK/4470
		// 13/07/2007 11:49 Delivered - Manually delivered DEN-DENMARK-WORLD DK/4470
		return super.cleanHtml(html).replace("N/A", "23:59");
	}

	/**
	 * Retorna o objeto correspondente ao conteúdo HTML informado.
	 */
	@Override
	protected TrackingInfo parseStatus(String html, String number) {
		// Matches cells such as "21/05/2007" + "05:00".
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		// Cleaning replaces every "N/A" on the page with "23:59", so a missing time parses as the
		// end of that day. An "N/A" in another cell also becomes "23:59".
		html = cleanHtml(html);

		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		String datestr = null;
		// A row with an empty date cell inherits the last date seen. Until a dated row appears,
		// the text is "null HH:mm", which fails to parse, so that row is logged and dropped.
		while (m.find()) {
			String tempDate = m.group(1).trim();
			if (!StringUtils.isEmpty(tempDate)) {
				datestr = tempDate;
			}

			String time = m.group(2).trim();
			// The fifth cell is matched but never used.
			String location = m.group(4).trim();
			String statusText = m.group(3).trim();
			Status status = getStatus(statusText);

			String dateStr = datestr + " " + time;

			try {
				Date dt = df.parse(dateStr);
				TrackingEvent info = new TrackingEvent(status,
						statusText, dt, location);

				list.add(info);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The events are kept in the reverse of the page's row order.
		Collections.reverse(list);
		TrackingInfo st = toTrackingInfo(list);

		return st;
	}

	/**
	 * Retorna o endereço para obter a localização no Google Maps.
	 */
	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
