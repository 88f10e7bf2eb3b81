/*
 * Drives package refresh against a loopback server that plays the tracking services, and checks
 * what lands in the providers: history rows, each package's status, location and status dates, the
 * delivered count, and which numbers are requested at all. Each test registers canned answers and
 * creates packages through Fixtures. It then refreshes through the button, the context menu or
 * TrackingUtil directly.
 */
package br.com.callanix.trackpack;

import static br.com.callanix.trackpack.PackageListTest.choose;
import static br.com.callanix.trackpack.PackageListTest.contextMenu;
import static br.com.callanix.trackpack.PackageListTest.row;
import static br.com.callanix.trackpack.PackageListTest.start;
import static br.com.callanix.trackpack.PackageListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.service.TrackingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2: refreshing the packages, and the rules the refresh rests on. */
public class RefreshTest extends AppTest {

	static final String SERVER = "api.parcel-service.example";

	/**
	 * Builds one event object in the JSON the tracking server answers with; date is epoch
	 * milliseconds, and a null location becomes a JSON null rather than the string "null".
	 */
	static String event(String status, String description, long date, String location) {
		return "{\"status\":\"" + status + "\",\"statusDescription\":\"" + description + "\",\"date\":" + date
				+ ",\"location\":" + (location == null ? "null" : "\"" + location + "\"") + "}";
	}

	static String events(String... events) {
		return "{\"events\":[" + String.join(",", events) + "]}";
	}

	static List<PackHistory> history(Pack pack) {
		// Returns one package's rows, oldest first, since the query sorts on the date column.
		Cursor c = Fixtures.resolver().query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null, "date");
		List<PackHistory> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(new PackHistory(c));
		}
		c.close();
		return rows;
	}

	private int requestsFor(String number) {
		int count = 0;
		for (LoopbackServer.Request request : server.requests) {
			// Matches anywhere in the request URI, so the count covers every request naming the
			// number.
			count += request.uri.contains(number) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void refreshButtonTracksEachUndeliveredPackageOnce() {
		String posted = event("Postado", "Objeto postado", 1362484800000L, "SAO PAULO/SP");
		String forwarded = event("Encaminhado", "Encaminhado", 1362571200000L, "CURITIBA/PR");
		server.answer(SERVER, "/track/CORREIOS/RA123456789BR", 200, "application/json", events(posted, forwarded));
		server.answer("tools.usps.com", "/", 200, "text/html", "<table><tr><td></td><td></td><td></td><td>Delivered</td>"
				+ "<td>March 5, 2013, 4:30 pm</td><td>NEW YORK, NY 10001</td><td></td></tr></table>");
		Pack book = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Novo, null);
		Pack shoes = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		Pack old = Fixtures.pack("CORREIOS", "RB111111111BR", "Old", Status.Entregue, "Entregue");
		prefs().edit().putBoolean(Preferences.ALARM_SET, true).commit();
		Main main = start();
		server.requests.clear();

		// Refreshing twice with unchanged answers must still leave two history rows, so stored
		// events are not added again; the button must come back enabled after each run.
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.refresh).performClick();
			idle();
			assertTrue(main.findViewById(R.id.refresh).isEnabled());
		}
		List<PackHistory> rows = history(book);
		assertEquals(2, rows.size());
		assertEquals("CURITIBA/PR", rows.get(1).getLocation());
		Pack refreshed = Fixtures.stored(book);
		assertEquals(Status.Encaminhado, refreshed.getStatus());
		assertEquals("CURITIBA/PR", refreshed.getStatusLocation());
		// First and last status dates come from the oldest and newest history rows.
		assertEquals(rows.get(0).getDate(), refreshed.getFirstStatusDate());
		assertEquals(rows.get(1).getDate(), refreshed.getLastStatusDate());
		assertEquals("CORREIOS", rows.get(0).getTrackingProvider());

		assertEquals(1, history(shoes).size());
		assertEquals(Status.Entregue, Fixtures.stored(shoes).getStatus());
		// Only the shoes count: the old package was already delivered, so it is skipped and never
		// requested.
		assertEquals(1, TrackingUtil.getDeliveredPackages(main));
		assertEquals(0, requestsFor("RB111111111BR"));

		// The book's description is shown upper-cased in its list row.
		assertEquals("ENCAMINHADO", text(row(main, 1), R.id.statusDescription));
		assertEquals("CURITIBA/PR", text(row(main, 1), R.id.statusLocation));

		// A third event is answered for the book; refreshing it alone from the context menu adds
		// that row, marks it delivered and raises the delivered count from 1 to 2.
		server.answer(SERVER, "/track/CORREIOS/RA123456789BR", 200, "application/json",
				events(posted, forwarded, event("Entregue", "Entregue", 1362657600000L, "RECIFE/PE")));
		choose(main, contextMenu(main, book), R.id.refresh);
		assertEquals(3, history(book).size());
		assertTrue(Fixtures.stored(book).isEntregue());
		assertEquals(2, TrackingUtil.getDeliveredPackages(main));
	}

	@Test
	public void everyDeliveryInOneRefreshCounts() {
		// Registered on the path prefix, so all ten numbers receive the same delivered event.
		server.answer(SERVER, "/track/CORREIOS/", 200, "application/json",
				events(event("Entregue", "Entregue", 1362484800000L, "RECIFE/PE")));
		for (int i = 0; i < 10; i++) {
			Fixtures.pack("CORREIOS", "RA12345678" + i + "BR", "Book " + i, Status.Novo, null);
		}
		Main main = main();
		main.findViewById(R.id.refresh).performClick();
		idle();
		// Ten deliveries in one run give 10, not 1: each delivered package is counted.
		assertEquals(10, TrackingUtil.getDeliveredPackages(main));
	}

	@Test
	public void unavailableStatusNeverReplacesARealOne() {
		String unavailable = event("NaoDisponivel", "Not found", 1362484800000L, null);
		server.answer(SERVER, "/track/CORREIOS/", 200, "application/json", events(unavailable));
		Pack known = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		Pack unknown = Fixtures.pack("CORREIOS", "RB123456789BR", "Pen", Status.Novo, null);
		// The known package keeps its status, description and single history row, while the
		// package with no status yet takes the unavailable status and its description.
		TrackingUtil.refreshAll(main(), false);
		assertEquals(1, history(known).size());
		assertEquals(Status.Encaminhado, Fixtures.stored(known).getStatus());
		assertEquals("Encaminhado", Fixtures.stored(known).getStatusDescription());
		assertEquals(Status.NaoDisponivel, Fixtures.stored(unknown).getStatus());
		assertEquals("Not found", Fixtures.stored(unknown).getStatusDescription());
	}

	@Test
	public void olderEventsDoNotReplaceANewerStatus() {
		server.answer(SERVER, "/track/CORREIOS/", 200, "application/json",
				events(event("Postado", "Postado", 1362484800000L, "SAO PAULO/SP")));
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		// The stored last status date is 100,000,000,000 ms later than the answered event, so the
		// event is too old to become the status, and the stored date is kept.
		pack.setLastStatusDate(new Date(1462484800000L));
		Fixtures.save(pack);
		TrackingUtil.refresh(pack, main());
		assertEquals(1, history(pack).size());
		assertEquals(Status.Encaminhado, Fixtures.stored(pack).getStatus());
		assertEquals(1462484800000L, Fixtures.stored(pack).getLastStatusDate().getTime());
	}

	@Test
	public void disabledCarrierIsNotAskedAndShowsNotAvailable() {
		// This carrier is disabled: no request goes out, and one unavailable row with a fixed
		// description is written instead.
		Pack pack = Fixtures.pack("CORREOPARAGUAYO", "RA123456789PY", "Mate", Status.Novo, null);
		TrackingUtil.refresh(pack, main());
		assertTrue(server.requests.isEmpty());
		List<PackHistory> rows = history(pack);
		assertEquals(1, rows.size());
		assertEquals(Status.NaoDisponivel, rows.get(0).getStatus());
		assertEquals("Tracking not available for this carrier", Fixtures.stored(pack).getStatusDescription());
	}

	@Test
	public void failingServiceIsToldOnScreen() {
		server.answer("tools.usps.com", "/", 200, "text/html", "Track & Confirm is temporarily unavailable.");
		Pack pack = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		Main main = main();
		TrackingUtil.refresh(pack, main);
		idle();
		// A maintenance page turns into a toast naming the package's label, and nothing is stored:
		// no rows, no delivery, no description.
		assertEquals("Tracking service unavailable for Shoes", ShadowToast.getTextOfLatestToast());
		assertTrue(history(pack).isEmpty());
		assertFalse(Fixtures.stored(pack).isEntregue());
		assertNull(Fixtures.stored(pack).getStatusDescription());
	}

	/**
	 * Sets ALARM_SET before starting the activity and drops the requests made during start-up, so
	 * a test sees only its own refresh traffic.
	 */
	private Main main() {
		prefs().edit().putBoolean(Preferences.ALARM_SET, true).commit();
		Main main = start();
		server.requests.clear();
		return main;
	}
}
