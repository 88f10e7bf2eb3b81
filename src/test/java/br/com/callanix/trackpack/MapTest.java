/*
 * Checks the map screen for a package's history. A geocoder shadow resolves a fixed set of place
 * names, and the test server answers the Directions requests. Most tests open Map with the package
 * in the intent, then inspect the overlays, the requests sent, and the map's center and span. One
 * test runs the background work on a real thread to show that results only reach the map once the
 * main looper runs. Another calls GoogleParser.directions directly against canned responses,
 * including failures.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import br.com.callanix.trackpack.map.MapRouteOverlay;
import br.com.callanix.trackpack.map.PackHistoryItemizedOverlay;
import br.com.callanix.trackpack.map.RouteOverlay;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.Status;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J7: a package's history on the map. */
@Config(shadows = MapTest.ShadowPlaces.class)
public class MapTest extends AppTest {

	/** The device's geocoder, answering for a few known places. */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		/**
		 * Looked up by the exact name the map asks the geocoder for; it is static, so a test fills
		 * it before opening Map.
		 */
		static final java.util.Map<String, double[]> PLACES = new HashMap<>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			double[] place = PLACES.get(name);
			// An unknown name yields no address, as a geocoder with no match does.
			if (place == null) {
				return Collections.emptyList();
			}
			Address address = new Address(Locale.US);
			address.setLatitude(place[0]);
			address.setLongitude(place[1]);
			return Collections.singletonList(address);
		}
	}

	private static Map open(Pack pack) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("EXTRA_PACKAGE", pack);
		// setup drives the activity to resumed; idle then lets posted work run, which the threaded
		// test shows is how markers arrive.
		Map map = Robolectric.buildActivity(Map.class, intent).setup().get();
		idle();
		return map;
	}

	@Test
	public void historyIsMarkedAndJoinedOnTheMap() {
		ShadowPlaces.PLACES.put("SAO PAULO/SP", new double[] { -24.0, -46.5 });
		ShadowPlaces.PLACES.put("CAMPINAS/SP", new double[] { -22.5, -47.0 });
		ShadowPlaces.PLACES.put("RECIFE/PE", new double[] { -8.0, -35.0 });
		// the polyline of the Directions documentation: (38.5,-120.2) (40.7,-120.95) (43.252,-126.453)
		server.answer("maps.googleapis.com", "/maps/api/directions/json", 200, "application/json",
				"{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}");
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		// Four history rows at three places, because the two Campinas rows share a location.
		Fixtures.history(pack, Status.Postado, "Postado", new Date(1000), "AGENCIA - SAO PAULO/SP");
		Fixtures.history(pack, Status.Encaminhado, "Encaminhado", new Date(2000), "CTE - CAMPINAS/SP");
		Fixtures.history(pack, Status.Encaminhado, "Encaminhado", new Date(2500), "CTE - CAMPINAS/SP");
		Fixtures.history(pack, Status.Entregue, "Entregue", new Date(3000), "CDD - RECIFE/PE");
		Map map = open(pack);

		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		List<Class<?>> kinds = new ArrayList<>();
		for (Overlay overlay : mapView.getOverlays()) {
			kinds.add(overlay.getClass());
		}
		// The expected order gives three place markers with one RouteOverlay and one
		// MapRouteOverlay among them. That is five overlays for four rows, since the repeated
		// Campinas row adds none.
		assertEquals(java.util.Arrays.asList(PackHistoryItemizedOverlay.class, PackHistoryItemizedOverlay.class,
				RouteOverlay.class, PackHistoryItemizedOverlay.class, MapRouteOverlay.class), kinds);
		// Only one Directions request is expected, from Sao Paulo to Campinas, with coordinates
		// written as they appear in PLACES.
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0).uri.contains("origin=-24.0,-46.5&destination=-22.5,-47.0"));
		// Center and spans are the box around the three places, in microdegrees. Latitude runs
		// from -24 to -8, giving center -16 and span 16. Longitude runs from -47 to -35, giving
		// center -41 and span 12.
		assertEquals(new GeoPoint(-16000000, -41000000), mapView.getMapCenter());
		assertEquals(16000000, mapView.getLatitudeSpan());
		assertEquals(12000000, mapView.getLongitudeSpan());

		// Index 3 is the Recife marker in the order asserted above. Tapping its exact point opens
		// a dialog with the entry's description as title and its location as message.
		PackHistoryItemizedOverlay recife = (PackHistoryItemizedOverlay) mapView.getOverlays().get(3);
		assertTrue(recife.onTap(new GeoPoint(-8000000, -35000000), mapView));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Entregue", shadowOf(dialog).getTitle().toString());
		assertEquals("CDD - RECIFE/PE", shadowOf(dialog).getMessage().toString());
		assertEquals("Book", ((android.widget.TextView) map.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void markersReachTheMapOnItsOwnThread() throws InterruptedException {
		ShadowPlaces.PLACES.put("SAO PAULO/SP", new double[] { -24.0, -46.5 });
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Postado, "Postado");
		Fixtures.history(pack, Status.Postado, "Postado", new Date(1000), "AGENCIA - SAO PAULO/SP");
		List<Runnable> tasks = new ArrayList<>();
		// Queues AsyncTask work in tasks instead of running it, so the test decides which thread
		// runs it and when.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("EXTRA_PACKAGE", pack);
		Map map = Robolectric.buildActivity(Map.class, intent).setup().get();
		// Runs the first queued task on a separate thread and waits for it to end.
		Thread worker = new Thread(tasks.get(0));
		worker.start();
		worker.join();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// Nothing is on the map yet, because the results are posted back to the main looper and
		// only idle() runs them.
		assertEquals(0, mapView.getOverlays().size());
		idle();
		assertEquals(1, mapView.getOverlays().size());
		// With a single place the map centers on it: -24.0, -46.5 in microdegrees.
		assertEquals(new GeoPoint(-24000000, -46500000), mapView.getMapCenter());
	}

	@Test
	public void directionsRouteIsDecoded() {
		// Prefix "/" matches any path on the host; each later answer() with the same key replaces
		// this reply.
		server.answer("maps.googleapis.com", "/", 200, "application/json",
				"{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}");
		// The points come from the canned response, whatever origin and destination are passed.
		List<GeoPoint> points = br.com.callanix.trackpack.map.GoogleParser.directions(new GeoPoint(0, 0), new GeoPoint(1, 1)).getPoints();
		assertEquals(java.util.Arrays.asList(new GeoPoint(38500000, -120200000), new GeoPoint(40700000, -120950000),
				new GeoPoint(43252000, -126453000)), points);
		server.answer("maps.googleapis.com", "/", 200, "application/json", "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}");
		// A non-OK status and an HTTP 500 both give null rather than an exception.
		assertEquals(null, br.com.callanix.trackpack.map.GoogleParser.directions(new GeoPoint(0, 0), new GeoPoint(1, 1)));
		server.answer("maps.googleapis.com", "/", 500, "text/plain", "down");
		assertEquals(null, br.com.callanix.trackpack.map.GoogleParser.directions(new GeoPoint(0, 0), new GeoPoint(1, 1)));
	}

	@Test
	public void packageWithoutLocationsHasNoMap() {
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Postado, "Postado");
		// A null location leaves nothing to place, so Map finishes at once and shows a toast.
		Fixtures.history(pack, Status.Postado, "Postado", new Date(1000), null);
		Map map = open(pack);
		assertTrue(map.isFinishing());
		assertEquals("Map not available", ShadowToast.getTextOfLatestToast());

		// Map also finishes when the intent carries no package extra at all.
		assertTrue(Robolectric.buildActivity(Map.class).setup().get().isFinishing());
	}
}
