/*
 * Draws one anti-aliased straight segment between two GeoPoints with the given width and colour.
 * Both ends are projected to pixels on every draw, so the line follows panning and zooming.
 */
package br.com.callanix.trackpack.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a straight line between two points.
 */
public class MapRouteOverlay extends Overlay {

	private final GeoPoint from;
	private final GeoPoint to;
	private final int width;
	private final int color;

	public MapRouteOverlay(GeoPoint from, GeoPoint to, int width, int color) {
		this.from = from;
		this.to = to;
		this.width = width;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map also calls draw for a shadow pass; the line is drawn only in the normal pass.
		if (shadow) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		Point a = mapView.getProjection().toPixels(from, null);
		Point b = mapView.getProjection().toPixels(to, null);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
