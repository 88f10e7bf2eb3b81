package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's map view: no tiles, only its overlays, drawn with a plain linear
 * projection of its centre and span onto the view.
 */
public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int latitudeSpan = 360000000;
	int longitudeSpan = 360000000;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	/**
	 * This view handles no touches, so it never calls an overlay's onTap, unlike the real one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Ignored here; the real view shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latitudeSpan;
	}

	public int getLongitudeSpan() {
		return longitudeSpan;
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point p = out != null ? out : new Point();
				// Like a real map's zoom, a little more than the span shows, so points on its edges
				// stay whole.
				double latSpan = Math.max(latitudeSpan * 1.5, 1), lonSpan = Math.max(longitudeSpan * 1.5, 1);
				p.x = (int) (getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) / lonSpan * getWidth());
				p.y = (int) (getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) / latSpan * getHeight());
				return p;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}
}
