/*
 * Holds the result of one tracking lookup: an ordered list of events, which starts empty, and an
 * optional estimated delivery date.
 */
package br.com.callanix.trackpack.tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackingInfo {
	
	private List<TrackingEvent> events;
	private Date estimatedDeliveryDate;
	
	public TrackingInfo() {
		events = new ArrayList<TrackingEvent>();
	}

	public void addEvent(TrackingEvent event) {
		events.add(event);
	}

	public Date getEstimatedDeliveryDate() {
		return estimatedDeliveryDate;
	}

	public void setEstimatedDeliveryDate(Date estimatedDeliveryDate) {
		this.estimatedDeliveryDate = estimatedDeliveryDate;
	}

	/**
	 * Returns the live list, so changes a caller makes also affect this object.
	 */
	public List<TrackingEvent> getEvents() {
		return events;
	}

	void setEvents(List<TrackingEvent> events) {
		this.events = events;
	}

}
