/*
 * Turns SAX callbacks into TrackingEvents. Character data is buffered per element, and child
 * values wait in fields until the closing Event tag builds one event from them. That event's
 * location is joined from city and state, and its date is parsed under the shared format's lock.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads LaserShip's tracking XML: each Event element, with its DateTime, City, State and
 * EventShortText children, becomes one TrackingEvent (no status: LaserShip maps it) in document
 * order.
 */
public class LaserShipHandler extends DefaultHandler {

	private final List<TrackingEvent> items = new ArrayList<TrackingEvent>();
	private final StringBuilder text = new StringBuilder();
	private String dateTime, city, state, description;

	public List<TrackingEvent> getItems() {
		return items;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared at every start tag, so only the innermost element's text is kept. Characters may
		// arrive in several chunks, hence the append.
		text.setLength(0);
		if ("Event".equals(qName)) {
			// Reset at each Event, so a child missing from one event does not inherit the previous
			// event's value.
			dateTime = city = state = description = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		if ("DateTime".equals(qName)) {
			dateTime = value;
		} else if ("City".equals(qName)) {
			city = value;
		} else if ("State".equals(qName)) {
			state = value;
		} else if ("EventShortText".equals(qName)) {
			description = value;
		} else if ("Event".equals(qName)) {
			items.add(new TrackingEvent(null, description, parseDate(dateTime), location()));
		}
	}

	private String location() {
		if (StringUtils.isEmpty(city)) {
			return state;
		}
		// City "MIAMI" with state "FL" gives "MIAMI, FL". Either one alone is used as it is, and
		// with no city the state is returned even if it is null.
		return StringUtils.isEmpty(state) ? city : city + ", " + state;
	}

	private static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// LaserShip.df is shared by every refresh thread and SimpleDateFormat is not thread-safe.
		synchronized (LaserShip.df) {
			try {
				return LaserShip.df.parse(value);
			} catch (ParseException e) {
				// A missing or unparsable date gives null, which sorts first among TrackingEvents.
				return null;
			}
		}
	}
}
