package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Google Maps v1: turns points into screen pixels of the map view.
 */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
