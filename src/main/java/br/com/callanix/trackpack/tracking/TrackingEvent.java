/*
 * Holds one reported status with its text, date and location; LaserShipHandler builds these with a
 * null status. equals and hashCode use all four fields, while compareTo uses only the date.
 */
package br.com.callanix.trackpack.tracking;

import br.com.callanix.trackpack.model.Status;

import java.util.Date;

/**
 * One status entry reported by a tracking service. Two events are equal when status, description,
 * date and location are all equal; the natural order is by date, events without a date first.
 */
public class TrackingEvent implements Comparable<TrackingEvent> {

	private Status status;
	private String statusDescription;
	private Date date;
	private String location;

	public TrackingEvent(Status status, String statusDescription, Date date, String location) {
		this.status = status;
		this.statusDescription = statusDescription;
		this.date = date;
		this.location = location;
	}

	public Status getStatus() {
		return status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * date and location feed hashCode, so changing them on an event held in a hash-based set
	 * leaves it filed under the old hash.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Both delivered states count as delivered, as in Pack.
	 */
	public boolean isEntregue() {
		return status == Status.Entregue || status == Status.EntregueManual;
	}

	@Override
	public int compareTo(TrackingEvent other) {
		if (date == null || other.date == null) {
			// Example: a null date against a set date gives -1, the reverse gives 1, and two nulls
			// give 0. Events with the same date compare as 0 even when they differ otherwise.
			return date == null ? (other.date == null ? 0 : -1) : 1;
		}
		return date.compareTo(other.date);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TrackingEvent)) {
			return false;
		}
		TrackingEvent other = (TrackingEvent) o;
		return status == other.status && same(statusDescription, other.statusDescription)
				&& same(date, other.date) && same(location, other.location);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal events always hash alike.
		int result = status == null ? 0 : status.hashCode();
		result = 31 * result + (statusDescription == null ? 0 : statusDescription.hashCode());
		result = 31 * result + (date == null ? 0 : date.hashCode());
		return 31 * result + (location == null ? 0 : location.hashCode());
	}

}
