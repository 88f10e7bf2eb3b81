/*
 * Drives the add and edit form, Package, through its views. Typing a tracking number selects a
 * carrier in the spinner, and the selected carrier decides whether an extra field is shown and
 * what kind it is. OK checks the fields one at a time and saves. The form can also be filled from
 * shared text or a barcode scan. The helpers find views by id and call idle() after each change,
 * so the form's queued work has run before a test looks. Saving a new package fetches its status,
 * so that test first registers a carrier page on the test server.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** J3 the add/edit form and J4 adding from outside: shared text, barcode scanner. */
public class PackageFormTest extends AppTest {

	/**
	 * One tracking row in the carrier's HTML table: a time cell, the location and the status. The
	 * saved package is expected to take its status and location from it.
	 */
	private static final String CORREIOS_PAGE = "<table>\n<tr><td rowspan=1>04/03/2013 10:00</td><td>AGENCIA - BELO HORIZONTE/MG</td>"
			+ "<td><font color=\"000000\">Postado</font></td></tr>\n</table>";

	private Package form(Intent intent) {
		Package form = Robolectric.buildActivity(Package.class, intent).setup().get();
		idle();
		return form;
	}

	private static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), Package.class);
	}

	private static TrackingProviderUI selected(Package form) {
		Spinner spinner = (Spinner) form.findViewById(R.id.combo_tracking);
		// Spinner items are maps whose "Name" entry is the carrier's getName(); the lookup returns
		// null when no carrier has that name.
		String name = (String) ((java.util.Map<?, ?>) spinner.getSelectedItem()).get("Name");
		for (TrackingProviderUI provider : TrackingProviderUI.values()) {
			if (provider.getName().equals(name)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * Selects by name rather than position, because disabled carriers are left out of the spinner
	 * and positions shift. It throws when the carrier is not offered.
	 */
	private static void select(Package form, TrackingProviderUI provider) {
		Spinner spinner = (Spinner) form.findViewById(R.id.combo_tracking);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (provider.getName().equals(((java.util.Map<?, ?>) spinner.getItemAtPosition(i)).get("Name"))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(provider + " is not offered");
	}

	private static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
		// idle() lets any work queued by the text change run before the next assertion reads the
		// carrier.
		idle();
	}

	/**
	 * The extra field is swapped into this layout for each carrier, so it is looked up fresh every
	 * time and may be an EditText or a Spinner.
	 */
	private static View extraField(Package form) {
		return ((FrameLayout) form.findViewById(R.id.extraInfoFieldLayout)).findViewById(R.id.extraInfoField);
	}

	private static void ok(Package form) {
		((Button) form.findViewById(R.id.OkButton)).performClick();
		idle();
	}

	@Test
	public void carrierFollowsTheNumberAndItsExtraField() {
		// Disabling USPS removes it from the spinner, so the count is one fewer than the enabled
		// carriers. It is also why the USPS number below stays with Correios, where other tests
		// get USPS.
		prefs().edit().putBoolean("USPS", false).commit();
		Package form = form(intent());
		Spinner spinner = (Spinner) form.findViewById(R.id.combo_tracking);
		int enabled = 0;
		for (TrackingProviderUI provider : TrackingProviderUI.values()) {
			enabled += provider.isEnabled() ? 1 : 0;
		}
		assertEquals(enabled - 1, spinner.getCount());

		// Lower case still selects Correios, so number matching ignores case.
		type(form, R.id.trackingNumber, "ra123456789br");
		assertEquals(TrackingProviderUI.CORREIOS, selected(form));
		assertEquals(View.GONE, form.findViewById(R.id.extraInfo).getVisibility());
		type(form, R.id.trackingNumber, "EA123456789US");
		assertEquals(TrackingProviderUI.CORREIOS, selected(form));

		// ASM asks for a typed postal code, Kiala France and PostNL international offer a list,
		// and AIR21 shows no extra field but relabels the number field.
		select(form, TrackingProviderUI.ASM);
		assertEquals(View.VISIBLE, form.findViewById(R.id.extraInfo).getVisibility());
		assertEquals("Postal code", ((EditText) extraField(form)).getHint().toString());
		select(form, TrackingProviderUI.KIALAFRANCE);
		assertTrue(extraField(form) instanceof Spinner);
		assertTrue(((Spinner) extraField(form)).getCount() > 1);
		select(form, TrackingProviderUI.POSTNLINTL);
		assertTrue(extraField(form) instanceof Spinner);
		select(form, TrackingProviderUI.AIR21);
		assertEquals(View.GONE, form.findViewById(R.id.extraInfo).getVisibility());
		assertEquals("AWB number", ((EditText) form.findViewById(R.id.trackingNumber)).getHint().toString());
	}

	@Test
	public void requiredFieldsAreToldOneAtATime() {
		Package form = form(intent());
		// ASM is chosen so the third check, its postal code, is reached. The expected order is
		// number, then description, then extra field.
		select(form, TrackingProviderUI.ASM);
		ok(form);
		assertEquals("Tracking number is required", ShadowToast.getTextOfLatestToast());
		type(form, R.id.trackingNumber, "123");
		ok(form);
		assertEquals("Description is required", ShadowToast.getTextOfLatestToast());
		type(form, R.id.description, "Gift");
		ok(form);
		assertEquals("Postal code is required", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		// Seur needs no extra field, so the same number and description now save and the form
		// closes.
		select(form, TrackingProviderUI.SEUR);
		ok(form);
		assertTrue(form.isFinishing());

		// With new carriers disabled, the number 123 is expected to leave no carrier chosen. That
		// check comes only after number and description pass.
		prefs().edit().putBoolean("DISABLE_NEW_CARRIERS", true).commit();
		Package noCarrier = form(intent());
		type(noCarrier, R.id.trackingNumber, "123");
		type(noCarrier, R.id.description, "Gift");
		ok(noCarrier);
		assertEquals("Carrier is required", ShadowToast.getTextOfLatestToast());
		assertFalse(noCarrier.isFinishing());
	}

	@Test
	public void stoppedFormKeepsWhatWasTyped() {
		ActivityController<Package> controller = Robolectric.buildActivity(Package.class, intent()).setup();
		Package form = controller.get();
		type(form, R.id.trackingNumber, "EA123456789US");
		type(form, R.id.description, "Shoes");
		// A full stop and restart, not a recreation: the same activity must still show the typed
		// text and the carrier the number picked.
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("EA123456789US", ((EditText) form.findViewById(R.id.trackingNumber)).getText().toString());
		assertEquals("Shoes", ((EditText) form.findViewById(R.id.description)).getText().toString());
		assertEquals(TrackingProviderUI.USPS, selected(form));

		Pack pack = Fixtures.pack("ROYALMAIL", "RR935172846GB", "Tea", Status.Novo, null);
		// Editing a stored package: the typed description and the package's own carrier must also
		// survive the cycle.
		controller = Robolectric.buildActivity(Package.class, intent().putExtra(Package.EXTRA_PACKAGE, pack)).setup();
		type(controller.get(), R.id.description, "Green tea");
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("Green tea", ((EditText) controller.get().findViewById(R.id.description)).getText().toString());
		assertEquals(TrackingProviderUI.ROYALMAIL, selected(controller.get()));
	}

	@Test
	public void closedScreensStopWatchingTheData() {
		// Destroying each screen must unregister its observers; the loop checks both content URIs
		// for any that remain.
		Robolectric.buildActivity(Package.class, intent()).setup().destroy();
		Robolectric.buildActivity(Main.class).setup().destroy();
		ShadowContentResolver resolver = shadowOf(Fixtures.resolver());
		for (Uri uri : new Uri[] { Pack.CONTENT_URI, PackHistory.CONTENT_URI }) {
			for (android.database.ContentObserver observer : resolver.getContentObservers(uri)) {
				assertFalse(observer instanceof Main.DatabaseContentObserver || observer instanceof Package.DatabaseContentObserver);
			}
		}
	}

	@Test
	public void savedPackageIsRefreshedAndListed() {
		// Saving fetches the package's status over HTTP, answered here from the page above. The
		// stored row and one history row are expected to reflect it.
		server.answer("websro.correios.com.br", "/", 200, "text/html", CORREIOS_PAGE);
		Package form = form(intent());
		type(form, R.id.trackingNumber, "RA123456789BR");
		type(form, R.id.description, "Book");
		ok(form);
		assertTrue(form.isFinishing());

		Cursor c = Fixtures.resolver().query(Pack.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		Pack pack = new Pack(c);
		c.close();
		assertEquals("CORREIOS", pack.getTrackingProvider());
		assertEquals("Book", pack.getLabel());
		// Correios has no extra field, so extraInfo is stored as null.
		assertNull(pack.getExtraInfo());
		assertEquals(Status.Postado, pack.getStatus());
		assertEquals("AGENCIA - BELO HORIZONTE/MG", pack.getStatusLocation());
		c = Fixtures.resolver().query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null, null);
		assertEquals(1, c.getCount());
		c.close();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		android.widget.ListView list = (android.widget.ListView) main.findViewById(android.R.id.list);
		// Two items: the list's header and the one package.
		assertEquals(2, list.getCount());

		// Changed only on the object passed in the intent, not in the row, which shows the form
		// fills from the extra.
		pack.setLabel("Old label");
		Package edit = form(intent().putExtra(Package.EXTRA_PACKAGE, pack));
		assertEquals(TrackingProviderUI.CORREIOS, selected(edit));
		assertEquals("Old label", ((EditText) edit.findViewById(R.id.description)).getText().toString());
		type(edit, R.id.description, "New label");
		ok(edit);
		// The edit updates the same row rather than adding one: the id URI still returns a single
		// row.
		c = Fixtures.resolver().query(Uri.parse(Pack.CONTENT_URI + "/" + pack.getId()), null, null, null, null);
		c.moveToFirst();
		assertEquals("New label", new Pack(c).getLabel());
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void editKeepsACarrierWhoseNumberFitsAnother() {
		// This number also fits Parcelforce, as the new form below shows; editing must keep the
		// stored carrier.
		Pack pack = Fixtures.pack("ROYALMAIL", "RR935172846GB", "Tea", Status.Novo, null);
		Package edit = form(intent().putExtra(Package.EXTRA_PACKAGE, pack));
		assertEquals(TrackingProviderUI.ROYALMAIL, selected(edit));
		ok(edit);
		assertEquals("ROYALMAIL", Fixtures.stored(pack).getTrackingProvider());

		Package form = form(intent());
		type(form, R.id.trackingNumber, "RR935172846GB");
		assertEquals(TrackingProviderUI.PARCELFORCE, selected(form));
	}

	@Test
	public void sharedTextFillsTheNumberAndPicksTheCarrier() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "EA123456789US");
		send.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The manifest must route a plain-text ACTION_SEND for this app to Package. The form is
		// then started directly with that same intent.
		assertEquals(Package.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(send, 0).activityInfo.name);
		Package form = form(send.setClass(RuntimeEnvironment.getApplication(), Package.class));
		assertEquals("EA123456789US", ((EditText) form.findViewById(R.id.trackingNumber)).getText().toString());
		assertEquals(TrackingProviderUI.USPS, selected(form));
	}

	@Test
	public void barcodeButtonScansOrOffersTheScanner() {
		Package form = form(intent());
		// With no scanner installed, a dialog offers one, and its positive button opens the market
		// page for the scanner.
		form.findViewById(R.id.barcode).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No barcode scanner was found. Install one?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=com.google.zxing.client.android"), shadowOf(form).getNextStartedActivity().getData());

		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registering an activity for the SCAN action makes the button start it for a result
		// instead of asking.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
		form.findViewById(R.id.barcode).performClick();
		Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Simulates the scanner returning a code in SCAN_RESULT; the form fills in the number and
		// picks UPS from it.
		shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1Z999AA10123456784"));
		idle();
		assertEquals("1Z999AA10123456784", ((EditText) form.findViewById(R.id.trackingNumber)).getText().toString());
		assertEquals(TrackingProviderUI.UPS, selected(form));
	}
}
