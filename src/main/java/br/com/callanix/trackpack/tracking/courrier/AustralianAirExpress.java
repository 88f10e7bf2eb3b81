/*
 * Tracks Australian Air Express consignments in two steps. First, getUrl runs a search request by
 * tracking code and turns the first returned id into the events URL. Then the GET of that URL
 * returns a JSON array, which parseStatus maps to events. A search reply containing html, or an
 * empty list, leads to a placeholder events URL, and any failure during the search is rethrown as
 * ServiceUnavailableException.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class AustralianAirExpress extends SingleRequestTrackingProvider {

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String cleanHtml(final String html) {
		return html.replaceAll("\\s+", " ");
	}

	/**
	 * Expected format:[{"EventDate":"04 Sep 2012","EventSeq":27,"Time":"20:45",
	 * "Status":"Tendered At Origin Country","Location":"","DateTimeZoneOffset"
	 * :"+10","EventIconUrl":
	 * "//www.aae.com.au/images/icons/orign-tendered.png"}
	 * ,{"EventDate":"05 Sep 2012"
	 * ,"EventSeq":26,"Time":"14:02","Status":"Freight Discharged",
	 * "Location":"","DateTimeZoneOffset":"+10","EventIconUrl":
	 * "//www.aae.com.au/images/icons/discharged.png"} ]
	 */
	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
		final String s = cleanHtml(html);
		final GsonBuilder builder = new GsonBuilder();
		final Gson gson = builder.create();
		final TrackingInfo info;
		// Anything that is not a JSON array, such as an HTML page, gives a TrackingInfo with no
		// events.
		if (!s.startsWith("[")) {
			info = new TrackingInfo();
		} else {
			// Each array element becomes a map keyed by the JSON field names, such as EventDate,
			// Time, Status and Location.
			final List<Map<String, String>> events = gson.fromJson(s, List.class);

			final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
			for (final Map<String, String> scanInfo : events) {
				final String scanDate = scanInfo.get("EventDate");
				final String scanTime = scanInfo.get("Time");
				final String scanStatus = scanInfo.get("Status");
				final Status status = getStatus(scanStatus);
				String scanLocation = scanInfo.get("Location");
				scanLocation = StringUtils.isEmpty(scanLocation) ? null : scanLocation.trim();
				// Date and time are joined with one space, e.g. 04 Sep 2012 and 20:45 give 04 Sep
				// 2012 20:45 for the dd MMM yyyy HH:mm format. DateTimeZoneOffset is not read, so
				// the time is taken in the default zone. Without a Time value only the date is
				// used, which this format rejects, so that event is dropped.
				final String datestr = scanTime != null ? scanDate + " " + scanTime : scanDate;
				try {
					final Date date = df.parse(datestr);
					final TrackingEvent details = new TrackingEvent(status, scanStatus, date, scanLocation);
					list.add(details);
				} catch (final ParseException e) {
					e.printStackTrace();
				}
			}
			info = toTrackingInfo(list);
		}
		return info;
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		final Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			// Manifest text is checked first and maps to Postado. delivered counts as Entregue
			// only when ready for collection is absent, so text mentioning both stays Encaminhado.
			if (s.contains("freight manifest transmitted")) {
				status = Status.Postado;
			} else if (s.contains("delivered") && !s.contains("ready for collection")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) throws ServiceUnavailableException {
		// The search runs while the URL is being built, so each lookup makes two HTTP calls: this
		// one and the fetch of the returned URL.
		final GetMethod get = new GetMethod(
				"https://trackandtrace.aae.com.au/Consignment/GetConsignmentsBySearchCriteriaShort/"
						+ trackingCode.toUpperCase());
		try {
			final HttpClient client = buildHttpClient();
			client.executeMethod(get);
			final String response = get.getResponseBodyAsString();
			final GsonBuilder builder = new GsonBuilder();
			final Gson gson = builder.create();
			final List<String> info;
			// A reply mentioning html is treated as an empty result instead of being parsed as
			// JSON.
			if (response.contains("html")) {
				info = new ArrayList<String>();
			} else {
				info = gson.fromJson(response, List.class);
			}
			if (info.isEmpty()) {
				// no consignment found: point at a placeholder id
				return "https://trackandtrace.aae.com.au/Consignment/GetConsignmentEventsByConsignmentGuid/invalid";
			}
			// When the search returns several ids, only the first is used.
			return "https://trackandtrace.aae.com.au/Consignment/GetConsignmentEventsByConsignmentGuid/" + info.get(0);
		} catch (final Exception e) {
			// Network errors, JSON errors and any other exception all surface as
			// ServiceUnavailableException.
			throw new ServiceUnavailableException(e);
		} finally {
			get.releaseConnection();
		}
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}
}
