/*
 * Checks the launcher activity Main and its package list fragment. It covers the rows and their
 * fields, the filter, the day count, and the rating and donation screens Main may launch on start.
 * It also covers the one-time first-start work on alarms and old rows, and the context menu
 * actions. Rows are built straight from the list's adapter, where position 0 is a header. The
 * context menu is built and chosen by calling the fragment's handlers with a menu info for row 1,
 * so no long press is simulated.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.ui.adapter.PackageCursorAdapter;
import br.com.callanix.trackpack.util.DateUtils;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 package list, J5 its context menu, J19 first start: all from the launcher activity Main. */
public class PackageListTest extends AppTest {

	/**
	 * Milliseconds in 24 hours, used to place status dates a whole number of days in the past.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	static Main start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		return main;
	}

	static ListView list(Main main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	static View row(Main main, int position) {
		ListView list = list(main);
		// Builds a fresh row view on each call. Position 0 is the list's header, so the first
		// package is at 1.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEachPackage() throws Exception {
		// First status three days ago, last status one day ago. The row's day count is expected to
		// read 3, counted from the first date.
		Date first = new Date(System.currentTimeMillis() - 3 * DAY);
		Date last = new Date(System.currentTimeMillis() - DAY);
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		pack.setFirstStatusDate(first);
		pack.setLastStatusDate(last);
		pack.setStatusLocation("CURITIBA/PR");
		// pack only sets carrier, number, label and status, so the dates and location are saved
		// afterwards, before Main starts.
		Fixtures.save(pack);
		Main main = start();

		assertEquals(1, list(main).getCount() - list(main).getHeaderViewsCount());
		View row = row(main, 1);
		assertEquals("Book", text(row, R.id.label));
		assertEquals("RA123456789BR", text(row, R.id.number));
		assertEquals("CURITIBA/PR", text(row, R.id.statusLocation));
		// The status description is shown in upper case.
		assertEquals("ENCAMINHADO", text(row, R.id.statusDescription));
		// Formatted here in the default zone and locale, as the row is expected to be.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(last), text(row, R.id.date));
		assertEquals("3", text(row, R.id.days));
		assertEquals(R.drawable.icon_encaminhado, shadowOf(((ImageView) row.findViewById(R.id.ic_status)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.correios, shownResource((ImageView) row.findViewById(R.id.ic_service)));
		assertEquals("Packages", text(main.getWindow().getDecorView(), R.id.packages));
		// An undelivered package makes Main launch neither the rating nor the donation screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void filterTextFindsLabelsThatStartWithIt() {
		Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Encaminhado, "Encaminhado");
		PackageCursorAdapter adapter = (PackageCursorAdapter) ((HeaderViewListAdapter) list(start()).getAdapter()).getWrappedAdapter();
		// Runs the adapter's filter query directly. "bo" matches Book but not Shoes, so labels
		// match by prefix, ignoring case.
		Cursor c = adapter.runQueryOnBackgroundThread("bo");
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void dayCountKeepsADayShortenedBySummerTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is global to the process, so it is restored in finally for the other
		// tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// This range crosses the start of summer time in Paris, so it lasts 47 hours. Counting
			// whole 24-hour periods of elapsed time would give 1; the test expects 2 calendar
			// days.
			assertEquals(2, DateUtils.dateDiff(day.parse("2024-03-30 10:00"), day.parse("2024-04-01 10:00")));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void deliveredPackageOpensRateUntilRated() {
		Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Entregue, "Delivered");
		Main main = start();
		// A delivered package makes Main open Rate.
		assertEquals(Rate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		prefs().edit().putBoolean(Rate.KEY_RATED, true).commit();
		// Once rated, Rate finishes as soon as it starts.
		Rate rate = Robolectric.buildActivity(Rate.class).setup().get();
		assertTrue(rate.isFinishing());
	}

	@Test
	public void tenDeliveriesSuggestADonationOnce() {
		// At ten deliveries Main suggests a donation and resets the counter to 0, so the
		// suggestion does not repeat. With NO_DONATIONS set, even 12 launches nothing.
		prefs().edit().putInt("KEY_DELIVERED_PACKAGES", 10).commit();
		Main main = start();
		assertEquals(SuggestDonate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, prefs().getInt("KEY_DELIVERED_PACKAGES", -1));

		prefs().edit().putInt("KEY_DELIVERED_PACKAGES", 12).putBoolean("NO_DONATIONS", true).commit();
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void firstStartSchedulesTheAlarmAndFillsOldRowsOnce() {
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Entregue, "Entregue");
		pack.setLastStatusDate(new Date(2000000000000L));
		Fixtures.save(pack);
		// Inserted directly, so this old history row has no carrier and the package has no first
		// status date. First start is expected to fill in both.
		PackHistory old = new PackHistory(pack.getId());
		old.setStatus(Status.Postado);
		old.setDate(new Date(1990000000000L));
		Fixtures.resolver().insert(PackHistory.CONTENT_URI, old.getContentValues());

		start();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// One repeating alarm every two hours (7,200,000 ms), and both flags record that the
		// one-time work ran.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(2 * 60 * 60 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
		assertTrue(prefs().getBoolean(Preferences.ALARM_SET, false));
		assertTrue(prefs().getBoolean(Preferences.FIRST_STATUS_SET, false));
		Cursor c = Fixtures.resolver().query(Pack.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		// The package's first status date is taken from its history row.
		assertEquals(1990000000000L, new Pack(c).getFirstStatusDate().getTime());
		c.close();
		c = Fixtures.resolver().query(PackHistory.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("CORREIOS", new PackHistory(c).getTrackingProvider());
		c.close();

		// A second start with a different refresh period is expected to leave the alarm as it was:
		// still one alarm, still two hours.
		prefs().edit().putString("REFRESH_PERIOD", "5").commit();
		start();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(2 * 60 * 60 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
	}

	/** Long-presses the row of the package: the menu as the list builds it for that row. */
	static ContextMenuBuilder contextMenu(Main main, Pack pack) {
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		ListView list = list(main);
		// Position 1 is the first package below the header, and the id is the package's row id.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(main, 1), 1, pack.getId());
		menu.setCurrentMenuInfo(info);
		// Calls the fragment's handler directly, as a long press would.
		fragment(main).onCreateContextMenu(menu, list, info);
		return menu;
	}

	private static PackageListFragment fragment(Main main) {
		return (PackageListFragment) main.getSupportFragmentManager().findFragmentById(R.id.packagelistFragment);
	}

	static void choose(Main main, ContextMenuBuilder menu, int id) {
		// idle() lets the chosen action's queued work run before the test checks started
		// activities or dialogs.
		fragment(main).onContextItemSelected(menu.findItem(id));
		idle();
	}


	@Test
	public void contextMenuEditsCopiesAndShares() {
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		Fixtures.history(pack, Status.Postado, "Postado", new Date(1362484800000L), "SAO PAULO/SP");
		Main main = start();
		ContextMenuBuilder menu = contextMenu(main, pack);
		// The package has a history row with a location, so Map is offered. It is not delivered
		// yet, so marking it delivered is offered too.
		assertTrue(menu.findItem(R.id.map).isVisible());
		assertTrue(menu.findItem(R.id.markDelivered).isVisible());

		choose(main, menu, R.id.edit);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(Package.class.getName(), edit.getComponent().getClassName());
		assertEquals(pack.getId(), ((Pack) edit.getSerializableExtra(Package.EXTRA_PACKAGE)).getId());

		choose(main, menu, R.id.copy);
		Pack copy = (Pack) shadowOf(main).getNextStartedActivity().getSerializableExtra(Package.EXTRA_PACKAGE);
		// A copy is a new package: no id, status reset to Novo, same number.
		assertNull(copy.getId());
		assertEquals("RA123456789BR", copy.getTrackingNumber());
		assertEquals(Status.Novo, copy.getStatus());

		choose(main, menu, R.id.map);
		assertEquals(Map.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		choose(main, menu, R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Share goes through a chooser that wraps the send intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String expectedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1362484800000L));
		assertEquals("Carrier: Correios\nTracking number: RA123456789BR\n\nDate - Location - Description - Carrier\n"
				+ expectedDate + " - SAO PAULO/SP - Postado - Correios", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Package Book", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// With SHARE_COMPLETE off, only the carrier and number lines are shared, without the
		// history table.
		prefs().edit().putBoolean("SHARE_COMPLETE", false).commit();
		choose(main, menu, R.id.share);
		share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Carrier: Correios\nTracking number: RA123456789BR", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contextMenuMarksDeliveredAndDeletesAfterConfirming() {
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		Main main = start();
		ContextMenuBuilder menu = contextMenu(main, pack);
		// This package has no history rows, so Map is hidden.
		assertFalse(menu.findItem(R.id.map).isVisible());

		choose(main, menu, R.id.markDelivered);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Mark Book as delivered?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming stores the manual delivered status with the description Delivered and adds a
		// matching history row.
		assertEquals(Status.EntregueManual, Fixtures.stored(pack).getStatus());
		assertEquals("Delivered", Fixtures.stored(pack).getStatusDescription());
		Cursor c = Fixtures.resolver().query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null, null);
		assertTrue(c.moveToFirst());
		assertEquals(Status.EntregueManual, new PackHistory(c).getStatus());
		c.close();
		// A menu rebuilt for the now-delivered package no longer offers marking it delivered.
		assertFalse(contextMenu(main, pack).findItem(R.id.markDelivered).isVisible());

		choose(main, menu, R.id.delete);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancelling keeps the row; only the positive button deletes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNotNull(Fixtures.stored(pack));
		choose(main, menu, R.id.delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(Fixtures.stored(pack));
		assertEquals("Package deleted", ShadowToast.getTextOfLatestToast());
		// Once the row is gone, the list holds only its header.
		assertEquals(0, list(main).getCount() - list(main).getHeaderViewsCount());
	}
}
