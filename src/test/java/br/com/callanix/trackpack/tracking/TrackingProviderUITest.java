/*
 * Captures what TrackingProviderUI.main prints to standard error and checks the carrier lines and
 * the closing count.
 */
package br.com.callanix.trackpack.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J18: TrackingProviderUI.main lists the enabled carriers, then the count of all of them. */
public class TrackingProviderUITest {

	@Test
	public void mainPrintsEnabledCarriersAndTheCount() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			// Restoring System.err in finally keeps a failing main from leaving the stream
			// redirected for later tests.
			TrackingProviderUI.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		List<String> lines = Arrays.asList(out.toString("UTF-8").split("\n"));
		assertTrue(lines.contains("- Correios"));
		assertTrue(lines.contains("- India Post - International"));
		assertFalse(lines.contains("- Correo Paraguayo"));
		// With N values, N - 3 carriers print a "- " line and one more line holds N, so three
		// carriers are left out, Correo Paraguayo among them.
		assertEquals(TrackingProviderUI.values().length - 3, lines.size() - 1);
		assertEquals(String.valueOf(TrackingProviderUI.values().length), lines.get(lines.size() - 1));
	}

}
