package com.google.android.maps;

/**
 * Stand-in for Google Maps v1: moves the map's centre and sets its span.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Jumps at once; the real controller animates.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latitudeSpan = latSpanE6;
		mapView.longitudeSpan = lonSpanE6;
		mapView.postInvalidate();
	}
}
