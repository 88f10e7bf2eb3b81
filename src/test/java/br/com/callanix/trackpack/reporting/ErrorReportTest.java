/*
 * Checks that an error report logs in and then posts a task carrying the cookies from the login
 * answer, and that the report returns false when nothing listens.
 */
package br.com.callanix.trackpack.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.callanix.trackpack.LoopbackServer;
import br.com.callanix.trackpack.tracking.courrier.TrackPackErrorReport;

import org.junit.Test;

/** J17: a wrong result is reported as a task, after a login whose cookies the task carries. */
public class ErrorReportTest {

	@Test
	public void reportLogsInThenAddsTheTaskWithTheLoginCookies() throws Exception {
		try (LoopbackServer server = new LoopbackServer()) {
			// Both requests get this answer, which sets two cookies; the task request must send
			// both back, in order.
			server.answer("tasks.example", "/index.cfm", 200, "text/html", "ok",
					"Set-Cookie", "SESSION=abc; Path=/", "Set-Cookie", "TOKEN=x1; Path=/");
			assertTrue(TrackPackErrorReport.report("CORREIOS", "RA123456789BR", "01001", "2", "Nexus"));
			assertEquals(2, server.requests.size());
			assertTrue(server.requests.get(0).body.contains("action=login"));
			LoopbackServer.Request task = server.requests.get(1);
			assertEquals("SESSION=abc; TOKEN=x1;", task.cookie.trim());
			assertTrue(task.body.contains("action=addTask"));
			// The body is form-encoded, so spaces become "+" and the colon after "Informacao
			// extra" becomes %3A.
			assertTrue(task.body.contains("taskName=CORREIOS+-+RA123456789BR"));
			assertTrue(task.body.contains("Informacao+extra%3A+01001"));
		}
	}

	@Test
	public void reportIsFalseWhenTheTaskListIsUnreachable() throws Exception {
		try (LoopbackServer server = new LoopbackServer()) {
			// With the server no longer listening the connection fails, and report returns false
			// instead of throwing, even with a null extra.
			server.stopListening();
			assertFalse(TrackPackErrorReport.report("CORREIOS", "RA123456789BR", null, "2", "Nexus"));
		}
	}
}
