/*
 * Shows a pack's tracking history on a map. onCreate reads the Pack from the launching intent's
 * extras and starts ShowPathTask; without a pack it shows a toast and closes. The task shows a
 * cancellable progress dialog and runs prepareMap off the UI thread. prepareMap loads the pack's
 * history rows, geocodes each location, builds one marker overlay per point plus a line or route
 * between consecutive markers, and tracks a bounding box for the final centre and zoom.
 * onPostExecute redraws the map, reports failure with a toast and dismisses the dialog.
 */
package br.com.callanix.trackpack;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.callanix.trackpack.helper.StatusIcons;
import br.com.callanix.trackpack.map.GoogleParser;
import br.com.callanix.trackpack.map.MapRouteOverlay;
import br.com.callanix.trackpack.map.PackHistoryItemizedOverlay;
import br.com.callanix.trackpack.map.Route;
import br.com.callanix.trackpack.map.RouteOverlay;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.util.AdUtils;
import br.com.callanix.trackpack.util.AnalyticsUtil;

import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Map extends MapActivity {

	private MapView mapView;
	private MapController mapController;
	private Pack mPack;
	
	private TextView description;
	private TextView map;
	private TextView number;
	private Typeface LIGHT_TYPEFACE;

	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		// Loaded once here and shared by the three text views below.
		LIGHT_TYPEFACE = Typeface
				.createFromAsset(getAssets(), "fonts/light.ttf");

		map = (TextView) this.findViewById(R.id.map);
		map.setTypeface(LIGHT_TYPEFACE);
		map.setText(R.string.map);

		description = (TextView) this.findViewById(R.id.description);
		description.setTypeface(LIGHT_TYPEFACE);

		number = (TextView) this.findViewById(R.id.number);
		number.setTypeface(LIGHT_TYPEFACE);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra must hold a serialized Pack under the key that the Package form also uses.
			mPack = (Pack) extras.get(Package.EXTRA_PACKAGE);

		}
		
		if(mPack != null){
			description.setText(mPack.getLabel());
			number.setText(mPack.getTrackingNumber());

			// Geocoding and directions calls must not run on the UI thread, so all map building
			// goes through the task.
			new ShowPathTask().execute(mPack);
			
		}else{
			Toast.makeText(getBaseContext(), getString(R.string.mapNotAvailable), Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The layout may have no ad view. Visibility is recomputed on every resume, so a change to
		// the ad setting takes effect when the user returns.
		AdView adView = (AdView) findViewById(R.id.ads);
		if (adView != null) {
			boolean showAds = AdUtils.showAds(this);
			adView.setEnabled(showAds);
			adView.setVisibility(showAds ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs from ShowPathTask.doInBackground. Returns false and finishes the activity when
	 * geocoding throws IOException or no history entry has a mappable location. The overlays, the
	 * centre and the zoom are handed to the UI thread, which owns the map view.
	 */
	private boolean prepareMap(Pack pack) {
		// Busca histórico
		Cursor c = getContentResolver().query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null,
				null);

		// Every row is copied out before the cursor is closed. No sort order is passed to the
		// query, so the path follows the provider's default row order.
		List<PackHistory> historico = new ArrayList<PackHistory>();
		if (c.moveToFirst()) {
			do {
				PackHistory h = new PackHistory(c);
				historico.add(h);
			} while (c.moveToNext());
		}

		c.close();

		// Bounds start at opposite extremes, so the first geocoded point sets both the minimum and
		// the maximum. The code uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
		// positive double, not the most negative one.
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		GeoPoint lastPoint = null;
		final List<Overlay> overlays = new ArrayList<Overlay>();

		// valueOf throws IllegalArgumentException if the stored provider name matches no constant.
		TrackingProviderUI provider = TrackingProviderUI.valueOf(pack.getTrackingProvider());
		boolean mapOk = false;
		Iterator<PackHistory> it = historico.iterator();
		while (it.hasNext()) {
			PackHistory hist = it.next();
			String location = hist.getLocation();
			if (location == null) {
				continue;
			}

			// The carrier's service turns the raw history location into a geocodable query. A null
			// result means this entry has no place to show.
			String mapLocation = provider.getService().getMapLocation(location);
			if (mapLocation == null) {
				continue;
			}

			List<Address> geocode;
			Geocoder geocoder = new Geocoder(this);
			try {
				// Only the best match is requested, and only geocode.get(0) is used below.
				geocode = geocoder.getFromLocationName(mapLocation, 1);
			} catch (IOException e) {
				// A single I/O failure aborts the whole map, not just this entry.
				this.finish();
				return false;
			}

			if (geocode.isEmpty()) {
				continue;
			}
			// This is set as soon as any entry geocodes, even if that point is later skipped as a
			// repeat.
			mapOk = true;

			// Each point gets its own itemized overlay, carrying the icon for that entry's status.
			Drawable drawable = getResources().getDrawable(StatusIcons.getIconeMapa(hist.getStatus()));
			PackHistoryItemizedOverlay itemizedoverlay = new PackHistoryItemizedOverlay(drawable, this);
			Address address = geocode.get(0);

			double lat = address.getLatitude();
			double lng = address.getLongitude();

			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lng);

			maxLat = Math.max(maxLat, lat);
			maxLon = Math.max(maxLon, lng);

			// Converts to microdegrees, and the cast truncates toward zero; for example, -23.5505
			// becomes -23550500.
			GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			// Consecutive entries at the same point add no second marker and no zero-length route.
			// The last entry is the exception: it is always drawn, so its status icon shows.
			if (p.equals(lastPoint) && it.hasNext()) {
				continue;
			}

			OverlayItem overlayitem = new OverlayItem(p, hist.getDescription(), location);

			itemizedoverlay.addOverlay(overlayitem);
			overlays.add(itemizedoverlay);

			// True whenever an earlier overlay exists, so each marker after the first is joined to
			// the previously drawn point.
			if (overlays.size() > 1) {
				if (lastPoint != null) {
					// The provider strings are only labels; the two Locations exist so distanceTo
					// can measure the great-circle distance in metres.
					Location l1 = new Location("A");
					l1.setLatitude(lastPoint.getLatitudeE6() / 1E6);
					l1.setLongitude(lastPoint.getLongitudeE6() / 1E6);
					
					Location l2 = new Location("B");
					l2.setLatitude(p.getLatitudeE6() / 1E6);
					l2.setLongitude(p.getLongitudeE6() / 1E6);
					
					float distanceTo = l1.distanceTo(l2);
				
					// Points more than 600 km apart get a straight line; for example, 750000 m /
					// 1000 = 750 takes the drawLine branch. Closer points ask for road directions
					// instead. If that request returns null, no connector is drawn.
					if (distanceTo/1000f > 600){
						drawLine(lastPoint, p, Color.BLUE, overlays);
					}else{	
						Route route = GoogleParser.directions(lastPoint, p);
						if(route != null){
							RouteOverlay routeOverlay = new RouteOverlay(route, Color.BLUE);
							overlays.add(routeOverlay);
						}
					}
				}
			}

			// Only advances for drawn markers, so the next connector starts from the last visible
			// point.
			lastPoint = p;

		}
		
		if (!mapOk) {
			finish();
			return false;
		}
		
		// The centre is the midpoint of the box; for example, latitudes -23.5 and -22.9 give
		// -23.2, which becomes -23200000. With a single point both spans are 0.
		final GeoPoint centro = new GeoPoint((int) (((minLat + maxLat) / 2) * 1e6), (int) (((minLon + maxLon) / 2) * 1e6));
		final int latSpan = (int) ((maxLat - minLat) * 1e6);
		final int lonSpan = (int) ((maxLon - minLon) * 1e6);
		// The overlays list is final so this Runnable can capture it along with the centre and
		// spans.
		runOnUiThread(new Runnable() {
			public void run() {
				mapView.getOverlays().addAll(overlays);
				mapController.animateTo(centro);
				mapController.zoomToSpan(latSpan, lonSpan);
			}
		});

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.activityStart(this);
	}

	/**
	 * Bridges onCreate and prepareMap: the progress dialog is shown on the UI thread, map building
	 * runs in the background, and the result returns to the UI thread.
	 */
	class ShowPathTask extends AsyncTask<Pack, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(Map.this);
			progressDialog.setCancelable(true);
			// Cancelling the dialog with back also closes the activity.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					Map.this.finish();
				}
			});
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Pack... params) {
			// params[0] is the pack passed to execute in onCreate.
			boolean mapOk = prepareMap(params[0]);

			return mapOk;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// A false result comes from prepareMap, which has already called finish, so the toast
			// is shown as the activity closes.
			if (!result) {
				Toast.makeText(Map.this, getString(R.string.mapNotAvailable), Toast.LENGTH_SHORT).show();
			}
			
			// Redraws so the overlays handed over from doInBackground appear.
			mapView.invalidate();
			
			if (this.progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}
	
	/**
	 * Adds a straight overlay 2 units wide; it is used for legs too long for road directions.
	 */
	private void drawLine(GeoPoint src, GeoPoint dest, int color, List<Overlay> overlays) {
		overlays.add(new MapRouteOverlay(src, dest, 2, color));
	}

}
