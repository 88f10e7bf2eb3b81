/*
 * Hands each carrier's parser hand-made page text with the code "1" and checks the events and
 * statuses it returns: pages missing optional parts must still parse, cell texts, entities and
 * escapes must survive whole, and negated delivery wording must not count as delivered.
 */
package br.com.callanix.trackpack.tracking.courrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** J16: carriers' pages with their optional parts left out or filled in, read as the services read them. */
public class CarrierPagesTest {

	/**
	 * Minute precision in a fixed pattern lets checks compare plain text and ignore seconds.
	 */
	private static String format(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	@Test
	public void pagesLackingOptionalPartsStillParse() {
		// The blank description must come back as "", not null, and 05/03/2013 must be read day
		// first.
		List<TrackingEvent> asm = new ASM().parseStatus("<input value=\"1\"/> <input value=\"05/03/2013 10:30:00\"/> "
				+ "<input value=\"x\"/> <input value/> <input value=\"2\"/> <input value/> <input value=\"y\"/> <input value=\"Entregado\"/>", "1").getEvents();
		assertEquals(1, asm.size());
		assertEquals("2013-03-05 10:30", format(asm.get(0).getDate()));
		assertEquals("", asm.get(0).getStatusDescription());

		List<TrackingEvent> chrono = new ChronoPost().parseStatus("<tr class=\"\"><td headers=\"envoisCol1\">ab 03/05/2013<br/>14:30</td>"
				+ "<td headers=\"envoisCol2\">x<br/>Colis en transit</td><td headers=\"envoisCol3\">Info<br/>Lieu: PARIS</td></tr>", "1").getEvents();
		// Location keeps the text after the colon, leading space included.
		assertEquals(" PARIS", chrono.get(0).getLocation());

		// The place-less second row gives no event; in sDate, day and time run together, so
		// 0510:30:00 is the 5th at 10:30.
		List<TrackingEvent> hellenic = new HellenicPost().parseStatus("<tr><td>1</td><td>ATHENS</td><td>Item posted</td><td></td><td></td><td></td><td></td></tr>"
				+ "<tr><td>2</td><td></td><td>Item in transit</td><td></td><td></td><td></td><td></td></tr>"
				+ "var sDate = new String(\"2013/03/0510:30:00\"); var sDate = new String(\"2013/03/0612:00:00\");", "1").getEvents();
		assertEquals(1, hellenic.size());
		assertEquals("2013-03-05 10:30", format(hellenic.get(0).getDate()));

		// The dateless note row is dropped; 03/05/13 2:30 PM reads month first, giving 2013-03-05
		// 14:30.
		List<TrackingEvent> saia = new Saia().parseStatus("<tr><td></td><td></td><td>Note</td><td>X</td></tr>"
				+ "<tr><td>03/05/13</td><td>2:30 PM</td><td>Delivered</td><td>DALLAS</td></tr>", "1").getEvents();
		assertEquals(1, saia.size());
		assertEquals("2013-03-05 14:30", format(saia.get(0).getDate()));

		// A not-found page, a dateless entry and an empty scan history each give an empty list.
		assertEquals(0, new SkyXpress().parseStatus("<html>No record found</html>", "1").getEvents().size());
		assertEquals(0, new FlipKart().parseStatus("<li><div>10:30 AM</div><div>DELHI</div><div>Shipped</div></li>", "1").getEvents().size());
		assertEquals(0, new NewZealandPost().parseStatus("{\"tracking_code\":\"X\",\"tracking_scan_history\":\"\"}", "1").getEvents().size());
	}

	@Test
	public void cellsAreReadWhole() {
		// The description must keep its final dot and non-ASCII letters, and this posting text
		// maps to Postado.
		TrackingEvent dhl = new DHLServicePoint().parseStatus("<tr><td>Stockholm</td><td>Din sändning är inlämnad på DHL SERVICE POINT.</td>"
				+ "<td> </td><td>2015-03-07 14:20:31.0</td></tr>", "1").getEvents().get(0);
		assertEquals("Din sändning är inlämnad på DHL SERVICE POINT.", dhl.getStatusDescription());
		assertEquals(Status.Postado, dhl.getStatus());

		List<TrackingEvent> lbc = new LBCExpress().parseStatus("<tr><td>03/15/2012 02:05:30 PM</td><td>Delivered</td><td>MANILA</td></tr>", "1").getEvents();
		assertEquals(1, lbc.size());
		assertEquals("MANILA", lbc.get(0).getLocation());

		// The two trailing cells are joined with " - " into one description.
		TrackingEvent speedpost = new SingaporeSpeedpost().parseStatus("<tr><td><span>21/03/2013</span> <span>14:05</span></td><td>SINGAPORE</td>"
				+ "<td>Unsuccessful delivery</td><td>Addressee absent</td></tr>", "1").getEvents().get(0);
		assertEquals("Unsuccessful delivery - Addressee absent", speedpost.getStatusDescription());

		// In the JSON the location holds the escape \x26, which must come out as &.
		TrackingEvent fedex = new FedEx().parseStatus("{\"scanEventList\":[{\"date\":\"2010-03-10\",\"time\":\"15:22:00\",\"status\":\"Delivery exception\","
				+ "\"scanLocation\":\"DOCK \\x26 YARD\"}]}", "1").getEvents().get(0);
		assertEquals("Delivery exception", fedex.getStatusDescription());
		assertEquals("DOCK & YARD", fedex.getLocation());

		// The label holds an entity and the date is padded; 24/09/11 is read day first with a
		// two-digit year.
		TrackingEvent startrack = new StartrackExpress().parseStatus("<div><label>Status</label><span>In transit</span></div>"
				+ "<div><label>Scan Date &amp; Time</label><span> 24/09/11 15:43 </span></div>", "1").getEvents().get(0);
		assertEquals("2011-09-24 15:43", format(startrack.getDate()));

		// A null second argument must still yield CountryCode=1 followed by another parameter.
		assertTrue(new FastwayCouriersAustralia().getUrl("abc", null).contains("CountryCode=1&"));
	}

	@Test
	public void undoneDeliveriesAreNotDeliveries() {
		// Wording that names delivery but says it failed or is pending maps to Encaminhado, while
		// finished delivery gives Entregue.
		assertEquals(Status.Encaminhado, new Delhivery().getStatus("Undelivered - consignee not available"));
		assertEquals(Status.Entregue, new Delhivery().getStatus("Delivered to consignee"));
		assertEquals(Status.Encaminhado, new SpeedServicesCouriers().getStatus("Item not delivered"));
		assertEquals(Status.Encaminhado, new Saia().getStatus("Delivery appointment scheduled"));
		assertEquals(Status.Encaminhado, new ChronoPost().getStatus("Envoi en cours de livraison"));
		assertEquals(Status.Entregue, new ChronoPost().getStatus("Envoi livré"));
	}
}
