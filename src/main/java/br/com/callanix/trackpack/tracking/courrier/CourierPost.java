/*
 * Reads one tracking page and yields at most one event. A "Picked up on … based at …" sentence
 * gives a dated event with a depot location. Failing that, the "Current Status" list item gives an
 * undated event with no location. getStatus classifies both by "picked up" and "delivered"
 * keywords.
 */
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourierPost extends SingleRequestTrackingProvider {
	private final static String BASE_URL = "http://trackandtrace.courierpost.co.nz/search/";
	
	/**
	 * For "Picked up on Mar 05 2011 10:30AM by driver based at Auckland.", group 1 is "Mar 05 2011
	 * 10:30AM", group 2 is "Auckland", and the whole match becomes the description.
	 */
	private final static Pattern PATTERN1 = Pattern.compile("Picked up on (.+) by .+ based at ([^<.]+).[^<]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private final static Pattern DEFAULT_PATTERN = Pattern.compile("<li><span>Current Status:</span>\\s*([^<]+)\\s*</li>");

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null)
			return Status.Novo;
		String lower = statusDesc.toLowerCase();
		if (lower.contains("picked up"))
			return Status.Postado;
		if (lower.contains("delivered"))
			return Status.Entregue;
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(String trackingCode, String eventId) {
		// The code is uppercased before being appended to the search path.
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df1 = new SimpleDateFormat("MMM dd yyyy hh:mma", Locale.US);		
		html = cleanHtml(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();		
		
		// Only the first pickup sentence is used. If its date does not parse, the exception is
		// swallowed and the list stays empty, so the fallback below runs.
		Matcher m = PATTERN1.matcher(html);
		if (m.find()) {			
			String dateStr = m.group(1).trim();
			String location = m.group(2);
			if (StringUtils.isEmpty(location)) location = null; else location = location.trim();
			String statusDesc = m.group(0).trim();
			Status status = getStatus(statusDesc);
			try {
				Date date = df1.parse(dateStr);
				if (!StringUtils.isEmpty(statusDesc))
					list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {}
		}
		
		
		// The fallback event has a null date and a null location.
		if (list.isEmpty()) {
			m = DEFAULT_PATTERN.matcher(html);
			if (m.find()) {
				String location = null;
				String statusDesc = m.group(1).trim();
				Status status = getStatus(statusDesc);
				Date date = null;
				if (!StringUtils.isEmpty(statusDesc))
					list.add(new TrackingEvent(status, statusDesc, date, location));
			}
		}
		return toTrackingInfo(list);
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
