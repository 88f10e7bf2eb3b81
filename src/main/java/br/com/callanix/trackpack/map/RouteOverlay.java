/*
 * Draws a Route as one polyline with a 3-pixel stroke in the given colour. Every point is
 * re-projected on each draw, so the line stays on the map as it moves.
 */
package br.com.callanix.trackpack.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a route's path in one colour.
 */
public class RouteOverlay extends Overlay {

	private final Route route;
	private final int color;

	public RouteOverlay(Route route, int color) {
		this.route = route;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || route.getPoints().isEmpty()) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		Path path = new Path();
		// One Point is reused, since toPixels fills it in place for each GeoPoint.
		Point p = new Point();
		for (GeoPoint point : route.getPoints()) {
			mapView.getProjection().toPixels(point, p);
			// The first point starts the path and each later one extends it.
			if (path.isEmpty()) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
