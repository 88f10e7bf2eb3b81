/*
 * Runs the history, settings, rate and donation-suggestion activities under Robolectric and checks
 * what each shows, which activity it starts, what it writes to preferences and when it finishes.
 * History screens are opened for packages made by Fixtures, with rows added directly and read back
 * through the list adapter. Settings are checked for the carrier list, the period summary and the
 * alarm scheduled when the screen stops.
 */
package br.com.callanix.trackpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.Status;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** J6 history, J8 settings (and the options menu that opens it), J10 rate, J11 suggest donation. */
public class ScreensTest extends AppTest {

	private static History history(Pack pack) {
		// The package id travels as a long extra under History.ID_PACKAGE; setup() runs the
		// activity through start-up, and idle() is called before the screen is read.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class).putExtra(History.ID_PACKAGE, (long) pack.getId());
		History history = Robolectric.buildActivity(History.class, intent).setup().get();
		idle();
		return history;
	}

	private static String descriptionAt(History history, int position) {
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// Asks the adapter for the row view directly, so the text is read without the list being
		// laid out or scrolled.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.statusDescription)).getText().toString();
	}

	@Test
	public void historyShowsThePackageAndItsRowsInTheChosenOrder() {
		Pack pack = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Encaminhado, "Encaminhado");
		Fixtures.history(pack, Status.Postado, "Postado", new Date(1000000000000L), null);
		Fixtures.history(pack, Status.Encaminhado, "Encaminhado", new Date(1100000000000L), "CURITIBA/PR");
		History history = history(pack);
		assertEquals("Book", ((TextView) history.findViewById(R.id.description)).getText().toString());
		assertEquals("RA123456789BR", ((TextView) history.findViewById(R.id.number)).getText().toString());
		// The map button is shown because one of the rows has a location.
		assertEquals(View.VISIBLE, history.findViewById(R.id.map).getVisibility());
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// Two history rows give a count of 3; the rows start at position 1, newest first by
		// default.
		assertEquals(3, list.getCount());
		assertEquals("ENCAMINHADO", descriptionAt(history, 1));
		assertEquals("POSTADO", descriptionAt(history, 2));

		history.findViewById(R.id.map).performClick();
		Intent map = shadowOf(history).getNextStartedActivity();
		assertEquals(Map.class.getName(), map.getComponent().getClassName());

		prefs().edit().putString("HISTORY_ORDER", "asc").commit();
		// With HISTORY_ORDER set to "asc", a newly opened screen lists the oldest row first.
		assertEquals("POSTADO", descriptionAt(history(pack), 1));

		Pack unmapped = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		Fixtures.history(unmapped, Status.Postado, "Acceptance", new Date(), " ");
		// A location made only of a blank counts as none, so the map button is hidden.
		assertEquals(View.GONE, history(unmapped).findViewById(R.id.map).getVisibility());
	}

	@Test
	public void historyRefreshAddsTheNewRows() {
		server.answer("api.parcel-service.example", "/track/USPS/EA123456789US", 200, "application/json",
				"{\"events\":[{\"status\":\"Postado\",\"statusDescription\":\"Acceptance\",\"date\":1362484800000,\"location\":\"MIAMI, FL\"}]}");
		Pack pack = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		History history = history(pack);
		// No rows yet, so no map button; after the refresh the answered event appears at position
		// 1, upper-cased, and the button is enabled again.
		assertEquals(View.GONE, history.findViewById(R.id.map).getVisibility());
		history.findViewById(R.id.refresh).performClick();
		idle();
		assertEquals("ACCEPTANCE", descriptionAt(history, 1));
		assertTrue(history.findViewById(R.id.refresh).isEnabled());
	}

	@Test
	public void historyWithoutAKnownPackageCloses() {
		// Started without the package extra, the screen finishes at once.
		assertTrue(Robolectric.buildActivity(History.class).setup().get().isFinishing());
	}

	@Test
	public void optionsMenuOpensSettingsAndDonate() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.donate));
		assertEquals(Donate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsListCarriersAndANewPeriodReschedulesTheAlarm() {
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences settings = controller.get();
		PreferenceScreen carriers = (PreferenceScreen) settings.findPreference("CARRIERS_LIST");
		assertTrue(((CheckBoxPreference) carriers.findPreference("CORREIOS")).isChecked());
		assertNull(carriers.findPreference("CORREOPARAGUAYO"));
		ListPreference period = (ListPreference) settings.findPreference("REFRESH_PERIOD");
		assertEquals("Every 2 hours", period.getSummary().toString());
		assertFalse(settings.findPreference("HOUR_MARK").isEnabled());

		period.setValue("5");
		// setValue does not call the change listener, so it is invoked by hand to apply the new
		// summary as a user's choice would.
		period.getOnPreferenceChangeListener().onPreferenceChange(period, "5");
		assertEquals("Every day", period.getSummary().toString());
		ListPreference hour = (ListPreference) settings.findPreference("HOUR_FORMAT");
		// Choosing the "hh:mm:ss" format leaves HOUR_MARK checked.
		hour.getOnPreferenceChangeListener().onPreferenceChange(hour, "hh:mm:ss");
		assertTrue(((CheckBoxPreference) settings.findPreference("HOUR_MARK")).isChecked());
		// Stopping the screen reschedules the alarm from the chosen period; "5" reads as "Every
		// day", so the interval is 24 * 60 * 60 * 1000 = 86,400,000 ms.
		controller.pause().stop();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertEquals(24 * 60 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

		// After a period of "0" and another stop, the next scheduled alarm still has the one-day
		// interval.
		prefs().edit().putString("REFRESH_PERIOD", "0").commit();
		Robolectric.buildActivity(Preferences.class).setup().pause().stop();
		assertEquals(24 * 60 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void rateYesOpensTheStoreOrSaysThereIsNone() {
		Rate rate = Robolectric.buildActivity(Rate.class).setup().get();
		rate.findViewById(R.id.yes).performClick();
		assertEquals(Uri.parse("market://details?id=br.com.callanix.trackpack"), shadowOf(rate).getNextStartedActivity().getData());
		assertTrue(rate.isFinishing());
		assertTrue(prefs().getBoolean(Rate.KEY_RATED, false));

		prefs().edit().clear().commit();
		// With activity checking on, a start that no installed activity can handle fails; the
		// screen reports this with a toast and still records the rating.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rate = Robolectric.buildActivity(Rate.class).setup().get();
		rate.findViewById(R.id.yes).performClick();
		assertEquals("The store is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean(Rate.KEY_RATED, false));
	}

	@Test
	public void rateNoMarksRatedAndLaterDoesNot() {
		Rate rate = Robolectric.buildActivity(Rate.class).setup().get();
		// Later closes without recording a rating; No closes, starts nothing and records it.
		rate.findViewById(R.id.later).performClick();
		assertTrue(rate.isFinishing());
		assertFalse(prefs().getBoolean(Rate.KEY_RATED, false));
		rate = Robolectric.buildActivity(Rate.class).setup().get();
		rate.findViewById(R.id.no).performClick();
		assertTrue(rate.isFinishing());
		assertNull(shadowOf(rate).getNextStartedActivity());
		assertTrue(prefs().getBoolean(Rate.KEY_RATED, false));
	}

	@Test
	public void suggestDonateYesOpensDonateAndNoCloses() {
		SuggestDonate suggest = Robolectric.buildActivity(SuggestDonate.class).setup().get();
		// Yes starts Donate and closes; No only closes.
		suggest.findViewById(R.id.yes).performClick();
		assertEquals(Donate.class.getName(), shadowOf(suggest).getNextStartedActivity().getComponent().getClassName());
		assertTrue(suggest.isFinishing());
		suggest = Robolectric.buildActivity(SuggestDonate.class).setup().get();
		suggest.findViewById(R.id.no).performClick();
		assertNull(shadowOf(suggest).getNextStartedActivity());
		assertTrue(suggest.isFinishing());
	}
}
