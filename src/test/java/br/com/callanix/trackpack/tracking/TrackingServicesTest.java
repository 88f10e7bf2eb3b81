/*
 * Runs each carrier's tracking service against a loopback server that answers in that carrier's
 * page format, and checks the parsed events: status, description, date and location, in order. A
 * fresh server is started before each test and closed after it. Dates are compared as "yyyy-MM-dd
 * HH:mm" text in the default time zone. Beyond the page parsers, the tests cover the tracking
 * server's JSON, failures that become ServiceUnavailableException, cookies, form posts, followed
 * links, number matching, and that no two carriers share a service class.
 */
package br.com.callanix.trackpack.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.callanix.trackpack.LoopbackServer;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.courrier.TrackPackServer;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J16: each carrier's service, as TrackingProvider hands it out, reads its carrier's page. */
public class TrackingServicesTest {

	private LoopbackServer server;

	@Before
	public void start() throws Exception {
		server = new LoopbackServer();
	}

	@After
	public void stop() {
		server.close();
	}

	private static String format(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	/**
	 * Compares dates as minute-precision text, so seconds in the parsed value are ignored.
	 */
	private static void assertEvent(TrackingEvent e, Status status, String description, String date, String location) {
		assertEquals(status, e.getStatus());
		assertEquals(description, e.getStatusDescription());
		assertEquals(date, format(e.getDate()));
		assertEquals(location, e.getLocation());
	}

	@Test
	public void correiosReadsRowsAndDetailsOldestFirst() throws Exception {
		server.answer("websro.correios.com.br", "/sro_bin/", 200, "text/html",
				"<table>\n<tr><td rowspan=2>05/03/2013 14:30</td><td>CTE BELO HORIZONTE - BELO HORIZONTE /MG</td><td><font color=\"000000\">Encaminhado</font></td></tr>\n"
				+ "<tr><td colspan=2>Em transito para CTE CAJAMAR - CAJAMAR/SP</td></tr>\n"
				+ "<tr><td rowspan=1>04/03/2013 10:00</td><td>AGENCIA - BELO HORIZONTE/MG</td><td><font color=\"000000\">Postado</font></td></tr>\n</table>");
		// The page lists the newest event first, but the events come back oldest first, and the
		// detail row under a rowspan=2 row is added to its description after " - ".
		List<TrackingEvent> events = TrackingProvider.CORREIOS.getService().getTrackingInfo("ra123456789br", null).getEvents();
		assertEquals(2, events.size());
		assertEvent(events.get(0), Status.Postado, "Postado", "2013-03-04 10:00", "AGENCIA - BELO HORIZONTE/MG");
		// The location loses the space before the slash: "BELO HORIZONTE /MG" reads as "BELO
		// HORIZONTE/MG".
		assertEvent(events.get(1), Status.Encaminhado, "Encaminhado - Em transito para CTE CAJAMAR - CAJAMAR/SP",
				"2013-03-05 14:30", "CTE BELO HORIZONTE - BELO HORIZONTE/MG");
		// The lower-case number is sent upper-cased in the P_COD_UNI parameter.
		assertTrue(server.requests.get(0).uri.endsWith("P_COD_UNI=RA123456789BR"));
	}

	@Test
	public void uspsSortsTableRowsByDate() throws Exception {
		server.answer("tools.usps.com", "/go/TrackConfirmAction", 200, "text/html",
				"<table><tr class=\"detail\"><td></td><td></td><td></td><td><b>Delivered</b></td><td>March 5, 2013, 4:30 pm</td><td>NEW YORK, NY 10001</td><td></td></tr>\n"
				+ "<tr><td></td><td></td><td></td><td>Acceptance</td><td>March 1, 2013, 9:00 am</td><td>MIAMI, FL 33101</td><td></td></tr></table>");
		// The page lists the delivery first, yet the events come back sorted by date; the bold tag
		// is stripped, and a "4:30 pm" cell reads as 16:30.
		List<TrackingEvent> events = TrackingProvider.USPS.getService().getTrackingInfo("EA123456789US", null).getEvents();
		assertEquals(2, events.size());
		assertEvent(events.get(0), Status.Postado, "Acceptance", "2013-03-01 09:00", "MIAMI, FL 33101");
		assertEvent(events.get(1), Status.Entregue, "Delivered", "2013-03-05 16:30", "NEW YORK, NY 10001");
	}

	@Test
	public void uspsMaintenancePageIsServiceUnavailable() throws Exception {
		// The replace turns "&amp;" into a plain "&", so the body holds the maintenance sentence
		// as plain text.
		server.answer("tools.usps.com", "/", 200, "text/html", "<p>Track &amp; Confirm is temporarily unavailable.</p>".replace("&amp;", "&"));
		try {
			// The maintenance page must raise ServiceUnavailableException rather than give an
			// empty result.
			TrackingProvider.USPS.getService().getTrackingInfo("EA123456789US", null);
			fail();
		} catch (ServiceUnavailableException expected) {
		}
	}

	@Test
	public void laserShipReadsTheXmlEvents() throws Exception {
		server.answer("www.lasership.com", "/track/LS123/xml", 200, "text/xml",
				"<?xml version=\"1.0\"?><Shipment><Events>"
				+ "<Event><DateTime>2012-03-05T14:30:00</DateTime><City>Boston</City><State>MA</State><EventShortText>Delivered</EventShortText></Event>"
				+ "<Event><DateTime>2012-03-4T08:00:00</DateTime><City>Newark</City><State>NJ</State><EventShortText>Receipt at facility</EventShortText></Event>"
				+ "</Events></Shipment>");
		// A single-digit day of month is still parsed, and the newer event listed first ends up
		// last.
		List<TrackingEvent> events = TrackingProvider.LASERSHIP.getService().getTrackingInfo("ls123", null).getEvents();
		assertEquals(2, events.size());
		// The location is the City and State elements joined with ", ".
		assertEvent(events.get(0), Status.Postado, "Receipt at facility", "2012-03-04 08:00", "Newark, NJ");
		assertEvent(events.get(1), Status.Entregue, "Delivered", "2012-03-05 14:30", "Boston, MA");
	}

	@Test
	public void indiaPostInternationalReadsTheItemEvents() throws Exception {
		server.answer("ipsweb.ptcmysore.gov.in", "/ipswebtracking/", 200, "text/html",
				"<table><tr class=\"a\"><td>3/5/2013 2:30:00 PM</td><td>India</td><td>Mumbai</td><td>Receive item from customer (Otb)</td><td></td><td></td></tr>"
				+ "<tr><td>3/9/2013 10:00:00 AM</td><td>Brazil</td><td>Sao Paulo</td><td>Deliver item (Inb)</td><td></td><td></td></tr></table>");
		List<TrackingEvent> events = TrackingProvider.INDIAPOSTINTL.getService().getTrackingInfo("ee123456789in", null).getEvents();
		assertEquals(2, events.size());
		// Dates are read as month/day with a 12-hour clock, and the location is the city, then " -
		// ", then the country.
		assertEvent(events.get(0), Status.Postado, "Receive item from customer (Otb)", "2013-03-05 14:30", "Mumbai - India");
		assertEvent(events.get(1), Status.Entregue, "Deliver item (Inb)", "2013-03-09 10:00", "Sao Paulo - Brazil");
		assertTrue(server.requests.get(0).uri.endsWith("itemid=EE123456789IN"));
	}

	@Test
	public void trackPackServerReadsItsJson() throws Exception {
		long posted = 1362484800000L; // 2013-03-05 12:00 UTC, 09:00 in Sao Paulo
		server.answer("api.parcel-service.example", "/track/CORREIOS/RA123456789BR", 200, "application/json",
				"{\"events\":[{\"status\":\"Postado\",\"statusDescription\":\"Objeto postado\",\"date\":" + posted
				+ ",\"location\":\"SAO PAULO/SP\"},{\"status\":\"Encaminhado\",\"statusDescription\":\"Encaminhado\",\"date\":null}]}");
		TrackingInfo info = new TrackPackServer(TrackingProvider.CORREIOS).getTrackingInfo("RA123456789BR", null);
		assertEquals(2, info.getEvents().size());
		TrackingEvent first = info.getEvents().get(0);
		SimpleDateFormat saoPaulo = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		saoPaulo.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		// assertEvent formats the parsed date in the default zone, so this passes only when that
		// reading equals the Sao Paulo wall-clock time of the same instant, whatever zone the JVM
		// runs in.
		assertEvent(first, Status.Postado, "Objeto postado", saoPaulo.format(new java.util.Date(posted)), "SAO PAULO/SP");
		// A null date in the JSON gives an event whose date is null instead of failing the parse.
		assertNull(info.getEvents().get(1).getDate());
	}

	@Test
	public void trackPackServerFailureIsServiceUnavailable() throws Exception {
		// Registered on "/", so any path gets the 404.
		server.answer("api.parcel-service.example", "/", 404, "text/plain", "no such carrier");
		try {
			new TrackPackServer(TrackingProvider.USPS).getTrackingInfo("EA123456789US", null);
			fail();
		} catch (ServiceUnavailableException expected) {
		}
	}

	@Test
	public void serviceCookiesAreSent() throws Exception {
		server.answer("cookies.example", "/", 200, "text/html", "");
		// Builds a minimal provider whose only real behaviour is getCookies; the cookie value is
		// the tracking id, so "AB1" must reach the server as "SESSION=AB1;".
		new SingleRequestTrackingProvider() {
			protected java.util.Map<String, String> getCookies(String trackingId) {
				return java.util.Collections.singletonMap("SESSION", trackingId);
			}
			protected String getUrl(String trackingCode, String extra) {
				return "http://cookies.example/track";
			}
			protected Status getStatus(String code) {
				return null;
			}
			protected TrackingInfo parseStatus(String html, String code) {
				return new TrackingInfo();
			}
			public String getMapLocation(String location) {
				return location;
			}
		}.getTrackingInfo("AB1", null);
		assertEquals("SESSION=AB1;", server.requests.get(0).cookie);
	}

	@Test
	public void formPagesAndLinksAreFollowed() throws Exception {
		server.answer("polar.aimsdespatch.com", "/home_page.aspx", 200, "text/html", "<input name=\"__VIEWSTATE\" value=\"vs\"/>"
				+ "<input name=\"__EVENTTARGET\" value=\"\"/><input name=\"__EVENTARGUMENT\" value=\"\"/><input name=\"__EVENTVALIDATION\" value=\"ev\"/>");
		assertEquals(0, TrackingProvider.POLAREXPRESS.getService().getTrackingInfo("pe1", null).getEvents().size());
		// The second request posts the form back, and its body must include __LASTFOCUS with an
		// empty value, a field the page itself does not contain.
		assertTrue(server.requests.get(1).body.contains("__LASTFOCUS=&"));

		server.answer("app3.hongkongpost.com", "/CGI/mt/genresult.jsp", 200, "text/html", "<a href=\"http://www.hongkongpost.hk/help\">Help</a> "
				+ "<a href=\"http://app3.hongkongpost.com/CGI/mt/e_detail.jsp?tracknbr=EE123456789HK\">EE123456789HK</a>");
		// The results page links to the detail page for the number; following it yields the one
		// posted event.
		server.answer("app3.hongkongpost.com", "/CGI/mt/e_detail.jsp", 200, "text/html", "Date # <tr><td>5-Mar-2012</td><td>Hong Kong</td><td>Item posted</td></tr>");
		List<TrackingEvent> events = TrackingProvider.HONGKONGPOST.getService().getTrackingInfo("EE123456789HK", null).getEvents();
		assertEquals(1, events.size());
		assertEquals(Status.Postado, events.get(0).getStatus());
		// Re-registering the results page with status 500 gives zero events, not an exception.
		server.answer("app3.hongkongpost.com", "/CGI/mt/genresult.jsp", 500, "text/plain", "");
		assertEquals(0, TrackingProvider.HONGKONGPOST.getService().getTrackingInfo("EE123456789HK", null).getEvents().size());
	}

	@Test
	public void ukrainianNumbersAreUkrainePosts() {
		assertTrue(TrackingProviderMatcher.getMatchingProviders("RR123456789UA").contains(TrackingProvider.UKRAINEPOST));
	}

	@Test
	public void eachCarrierIsTrackedByItsOwnService() {
		java.util.Set<Class<?>> services = new java.util.HashSet<>();
		for (TrackingProvider provider : TrackingProvider.values()) {
			// Set.add returns false for a class already seen, and the failing provider's name
			// becomes the message.
			assertTrue(provider.name(), services.add(provider.getService().getClass()));
		}
	}
}
