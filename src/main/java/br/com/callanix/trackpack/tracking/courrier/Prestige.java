/*
 * Reads a JSON-like tracking response. cleanHtml strips quotes and spacing and keeps the text
 * after the event-history marker. parseStatus splits that text into one chunk per event and reads
 * fields from each chunk with PATTERN, and getStatus maps each description to a Status. The fixed
 * base URL serves as both the request address and the referer.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

public class Prestige extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.prestigedelivery.com/TrackingHandler.ashx?_=1323820597731&trackingNumbers=";
	/**
	 * All fourteen fields must appear in this order, each non-empty and comma-free, or the chunk
	 * is skipped. Only the country, PD and EL city and state, description, server date and server
	 * time groups are read.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("CountryCode:([^,]+),TrackingNumber:([^,]+),SchdDateTime:([^,]+),EstimatedDeliveryDate:([^,]+),PDCity:([^,]+),PDState:([^,]+),PDZip:([^,]+),EventCode:([^,]+),EventCodeDesc:([^,]+),serverDate:([^,]+),serverTime:([^,]+),ELCity:([^,]+),ELState:([^,]+),ELZip:([^,]+)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected String cleanHtml(String html) {
		// Turns text such as "EventCode" : "EVENT_301" , into EventCode:EVENT_301, so PATTERN sees
		// bare name:value pairs separated by commas.
		String s = html.replace("\"", "").replaceAll("\\s+", " ").replaceAll(" ?: ?", ":").replaceAll(" ?, ?", ",");
		// Keep only what follows TrackingEventHistory:[{
		int index = s.indexOf("TrackingEventHistory:[{");
		// A missing marker, or one at position 0, leaves the whole string in place.
		if (index > 0) {
			s = s.substring(index + "TrackingEventHistory:[{".length());
		}
		return s;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		// Formatting of the date parser
		DateFormat df = new SimpleDateFormat("M/d/yyyy hh:mm a", Locale.US);

		// Normalize the response so the pattern can match
		String s = cleanHtml(html);

		// Creates a list to collect all the tracking events
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// Simple split
		String[] parts = s.split("\\},\\{");

		// Check the log for each occurrence
		for (String part : parts) {

			// Each chunk is one event object of the history array, since splitting on },{ cuts
			// between neighbouring objects.
			Matcher m = PATTERN.matcher(part);

			if (m.find()) {

				// Get the data from the loop matcher
				String datestr = m.group(10).trim();
				String timestr = m.group(11).trim();
				String statusDesc = m.group(9).trim();
				String city = m.group(12);
				String state = m.group(13);
				String countryCode = m.group(1);
				String pdCity = m.group(5);
				String pdstate = m.group(6);

				// Build the location
				String location;
				// EVENT_301 uses the PD city and state, EVENT_101 only the country, and any other
				// event the EL city and state. For example, ELCity NEWARK, ELState NJ and
				// CountryCode US give "NEWARK - NJ - US".
				if (part.contains("EVENT_301")) {
					location = pdCity + " - " + pdstate + " - " + countryCode;
				} else if (part.contains("EVENT_101")) {
					location = countryCode;
				} else {
					location = city + " - " + state + " - " + countryCode;
				}
				if (location != null) {
					location = location.trim();
				}

				Status status = getStatus(statusDesc);

				// Try to parse the date of the occurrence
				try {
					Date date = df.parse(datestr + " " + timestr);
					TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
					list.add(evt);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

		}
		
		// Events end up in the reverse of their order in the response.
		Collections.reverse(list);

		return toTrackingInfo(list);

	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status = null;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			if (statusDesc.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("has not yet received") || statusDesc.contains("shipment received by carrier")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
