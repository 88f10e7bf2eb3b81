/*
 * An ordered list of GeoPoints; addPoints appends a batch to the end.
 */
package br.com.callanix.trackpack.map;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route between two places: the points of its path, in order.
 */
public class Route {

	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public void addPoints(List<GeoPoint> points) {
		this.points.addAll(points);
	}

	public List<GeoPoint> getPoints() {
		// Returns the list itself, not a copy, so changes made by callers show in the route.
		return points;
	}
}
