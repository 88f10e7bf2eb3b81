package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provedor de rastreamento do correio FedEx (Federal Express), dos EUA.
 *
 * <p>Para obter os números de rastreamento desta transportadora, é necessário
 * obter primeiro um Cookie ao enviar uma requisição para a página inicial
 * (cujo texto não é usado). Depois, é enviada uma requisição usando os headers
 * desse mesmo Cookie para uma outra URL, para obter os dados JSON que serão
 * convertidos em um objeto.
 *
 */
public class FedEx extends HomeAndSubmitTrackingProvider {

	private static final String URL = "http://www.fedex.com/trackingCal/track";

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
			// "shipment information sent to fedex" counts as posted. Posted is tested before
			// "delivered", so a text containing both is Postado.
			if (statusText.contains("picked up")
					|| statusText.contains("shipment information sent to fedex")) {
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
	protected String getUrl(String number, String email,
			String referer) {
		return URL;
	}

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
		// {"TrackPackagesRequest":{"appType":"wtrk","uniqueKey":"","processingParameters":
		// {"anonymousTransaction":true,"clientId":"WTRK","returnDetailedErrors":true,"returnLocalizedDateTime":false},"trackingInfoList":
		// [{"trackNumberInfo":{"trackingNumber":"TR170595247NL","trackingQualifier":"","trackingCarrier":""}}]}}
		StringBuilder sb = new StringBuilder();
		sb.append("{\"TrackPackagesRequest\":");
		sb.append("{\"appType\":\"wtrk\",");
		sb.append("\"uniqueKey\":\"\",");
		sb.append("\"processingParameters\":");
		sb.append("{\"anonymousTransaction\":true,");
		sb.append("\"clientId\":\"WTRK\",");
		sb.append("\"returnDetailedErrors\":true,");
		sb.append("\"returnLocalizedDateTime\":false},");
		sb.append("\"trackingInfoList\":");
		sb.append("[{\"trackNumberInfo\":");
		sb.append("{\"trackingNumber\":\"");
		// The number is upper-cased and placed inside the JSON string built here.
		sb.append(number.toUpperCase());
		sb.append("\",");
		sb.append("\"trackingQualifier\":\"\",");
		sb.append("\"trackingCarrier\":\"\"}}]}}");

		// The JSON request goes in the "data" form field. The other fields are sent as fixed
		// values.
		Map<String, String> map = new HashMap<String, String>();
		map.put("data", sb.toString());
		map.put("format", "json");
		map.put("locale", "en_US");
		map.put("version", "99");
		map.put("action", "trackpackages");

		return map;
	}

	/**
	 * Retorna o objeto correspondente ao conteúdo HTML informado.
	 */
	@Override
	protected TrackingInfo parseStatus(String html, String number) {
		DateFormat dat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		int offset = 0;

		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		int index;
		// Skips every "scanEventList" whose array is "[]" and stops at the first non-empty one. If
		// no non-empty list exists, the result is built from an empty list.
		while (true) {
			index = html.indexOf("scanEventList", offset);
			if (index < 0) {
				return toTrackingInfo(list);
			}
			int begin = html.indexOf("[", index);
			int end = html.indexOf("]", begin);
			String content = html.substring(begin, end + 1);
			if (content.equals("[]")) {
				// Moving the offset to the closing bracket makes the next search start after this
				// empty list.
				offset = end;
			} else {
				break;
			}
		}

		// [{"date":"2010-03-10","time":"15:22:00","status":"shipment information sent to fedex",
		// "statusCode":"OC","scanLocation":"","scanType":"HDR","signedForByName":""},
		// {"date":"2010-03-10","time":"15:22:00","status":"picked up",
		// "statusCode":"PU","scanLocation":"HALLANDALE,FL","scanType":"OTH","signedForByName":""}]
		int start = html.indexOf("[", index);
		// The +1 keeps the closing "]". The array is cut at its first "]", so the events must
		// contain no nested arrays.
		int end = html.indexOf("]", start) + 1;
		String json = html.substring(start, end);
		// Turns "\xNN" sequences into characters before Gson sees the text.
		json = removeHex(json);

		GsonBuilder gbld = new GsonBuilder();
		Gson gson = gbld.create();
		// Gson's default mapping gives a list of maps, one per scan event, keyed by the field
		// names in the example above.
		Collection c = gson.fromJson(json, Collection.class);

		for (Object o : c) {
			Map<String, String> map = (Map<String, String>) o;

			String datestr = map.get("date");
			String status = map.get("status");
			String location = map.get("scanLocation");
			if (StringUtils.isEmpty(location)) {
				location = null;
			}

			// Date and time are joined to match the format built at the top, e.g. "2010-03-10" +
			// "15:22:00" gives "2010-03-10 15:22:00". A date with no time does not parse, so the
			// event's date stays null.
			String date = map.get("time");
			if (date != null) {
				date = datestr + " " + date;
			} else {
				date = datestr;
			}

			Status s = getStatus(status);

			// Events with empty status text are dropped. Events whose date does not parse are kept
			// with a null date.
			if (!StringUtils.isEmpty(status)) {
				Date dt = null;
				try {
					dt = dat.parse(date);
				} catch (ParseException pe) {
				}
				TrackingEvent info = new TrackingEvent(s, status, dt,
						location);
				list.add(info);
			}
		}

		// The events are kept in the reverse of the order the server sent them.
		Collections.reverse(list);
		TrackingInfo st = toTrackingInfo(list);

		return st;
	}

	/**
	 * Substitui cada sequência de escape "\x" seguida de dois dígitos hexadecimais
	 * pelo caractere correspondente.
	 */
	private String removeHex(String text) {
		// Covers all 256 values, zero-padding those below 16 so every key is "\x" plus two
		// lowercase digits. For example, i = 10 gives "\x0a". Uppercase hex digits are left
		// untouched.
		for (int i = 0; i < 256; i++) {
			String h = Integer.toString(i, 16);
			if (i < 16) {
				h = "0" + h;
			}
			text = text.replace("\\x" + h, String.valueOf((char) i));
		}
		return text;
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
		return "http://fedex.com";
	}
}
