/*
 * Opens the Donate screen and checks both purchase outcomes through its dialogs and log output. By
 * default a purchase ends canceled, while IabHelper.succeedNextPurchase makes the next one
 * succeed, be logged as a transaction and be consumed.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import br.com.callanix.trackpack.billing.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** J9: the donation screen on the billing stand-in. */
public class DonateTest extends AppTest {

	private static Donate open() {
		// setup takes the activity through create, start and resume; idle then runs whatever it
		// posted to the main looper.
		Donate donate = Robolectric.buildActivity(Donate.class).setup().get();
		idle();
		return donate;
	}

	private static String log(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Messages are joined with newlines, so a test can search all messages of one tag at
			// once.
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void productsAreOfferedAndAnUnpaidPurchaseIsCanceled() {
		Donate donate = open();
		// Once set up, the waiting view is gone and each button shows its product id.
		assertEquals(View.GONE, donate.findViewById(R.id.wait).getVisibility());
		assertEquals("donation_001", ((Button) donate.findViewById(R.id.donate_001)).getText().toString());
		assertEquals("donation_010", ((Button) donate.findViewById(R.id.donate_010)).getText().toString());
		assertEquals(View.VISIBLE, donate.findViewById(R.id.donate_010).getVisibility());

		donate.findViewById(R.id.donate_002).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("The donation was canceled.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(donate.isFinishing());
		// A canceled purchase must log no transaction under GAV2.
		assertTrue(!log("GAV2").contains("transaction"));
	}

	@Test
	public void paidPurchaseIsReportedConsumedAndThanked() {
		Donate donate = open();
		IabHelper.succeedNextPurchase();
		donate.findViewById(R.id.donate_005).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Thank you for your donation!", shadowOf(dialog).getMessage().toString());
		// (?s) lets the dot cross the newlines that log puts between messages.
		assertTrue(log("GAV2").matches("(?s).*transaction order\\.\\d+ 5000000 \\[donation_005\\].*"));
		assertTrue(log("TrackPack").contains("Consumption finished. Purchase: Purchase order."));
		assertTrue(log("TrackPack").contains("Successful consume of sku donation_005"));
	}
}
