/*
 * Drives the background features through their platform entry points under Robolectric: the
 * refresh alarm's service, a boot broadcast, an SMS_RECEIVED broadcast carrying a built PDU, and
 * the backup agent. Tests seed packages with Fixtures and set answers on the loopback server. They
 * then check notifications, scheduled alarms, started activities and backup counts.
 */
package br.com.callanix.trackpack;

import static br.com.callanix.trackpack.RefreshTest.SERVER;
import static br.com.callanix.trackpack.RefreshTest.event;
import static br.com.callanix.trackpack.RefreshTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.app.backup.BackupDataOutput;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.service.PeriodicUpdateService;
import br.com.callanix.trackpack.service.TrackingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager;

/** J12 periodic refresh, J13 boot, J14 SMS interception, J15 backup. */
public class BackgroundTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Fires the refresh alarm: Android starts the service its PendingIntent names. */
	private void fireAlarm() throws InterruptedException {
		// Scheduling the alarm first lets the test read back the exact intent its PendingIntent
		// would send, rather than building one itself.
		TrackingUtil.setupAlarm(app);
		Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PeriodicUpdateService.class.getName(), intent.getComponent().getClassName());
		int before = server.requests.size();
		Robolectric.buildService(PeriodicUpdateService.class, intent).create().startCommand(0, 1);
		// The refresh runs off the test thread. The test waits up to 500 × 10 ms, five seconds,
		// for a first request, then 200 ms more for the rest and for notifications, before
		// draining the main looper.
		for (int i = 0; i < 500 && server.requests.size() == before; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		idle();
	}

	private Notification notificationFor(Pack pack) {
		// Notification ids are the hashCode of provider plus number, for example ("USPS" +
		// "EA123456789US").hashCode().
		return shadowOf(notifications()).getNotification((pack.getTrackingProvider() + pack.getTrackingNumber()).hashCode());
	}

	@Test
	public void alarmRefreshNotifiesPackagesWithNews() throws Exception {
		// Only the USPS package gets an answer. The other one gets the server's default, so it has
		// no news and no notification.
		server.answer(SERVER, "/track/USPS/EA123456789US", 200, "application/json",
				events(event("Entregue", "Delivered", 1362484800000L, "MIAMI, FL")));
		Pack pack = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		Pack quiet = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Novo, null);
		fireAlarm();
		Notification notification = notificationFor(pack);
		assertNotNull(notification);
		assertEquals("Shoes: updated", shadowOf(notification).getContentTitle().toString());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(notificationFor(quiet));
		// The delivered event also counts toward the delivered total.
		assertEquals(1, TrackingUtil.getDeliveredPackages(app));
	}

	@Test
	public void deliveryOnlyAndSilentSettingsShapeTheNotifications() throws Exception {
		// With delivery-only and the silent sound setting, an in-transit update is not notified at
		// all, and a delivery is notified with no sound.
		prefs().edit().putBoolean("NOTIFICATION_DELIVERY_ONLY", true).putString("NOTIFICATION_SOUND", "").commit();
		server.answer(SERVER, "/track/USPS/", 200, "application/json", events(event("Encaminhado", "In transit", 1362484800000L, null)));
		server.answer(SERVER, "/track/CORREIOS/", 200, "application/json", events(event("Entregue", "Entregue", 1362484800000L, null)));
		Pack moving = Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		Pack delivered = Fixtures.pack("CORREIOS", "RA123456789BR", "Book", Status.Novo, null);
		fireAlarm();
		assertNull(notificationFor(moving));
		Notification notification = notificationFor(delivered);
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertNull(notification.sound);
	}

	@Test
	public void wifiOnlyRefreshWaitsForWifi() throws Exception {
		// With wifi-only set and wifi off, the call with true sends no request, while the call
		// with false still reaches the server.
		prefs().edit().putBoolean("WIFI_ONLY", true).commit();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		TrackingUtil.refreshAll(app, true);
		assertTrue(server.requests.isEmpty());
		TrackingUtil.refreshAll(app, false);
		assertTrue(!server.requests.isEmpty());
	}

	@Test
	public void bootReschedulesTheAlarm() {
		prefs().edit().putString("REFRESH_PERIOD", "1").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot broadcast sets the alarm again from the stored period; for this setting, the
		// interval must be 30 minutes.
		assertEquals(30 * 60 * 1000, alarms().peekNextScheduledAlarm().getIntervalMs());
	}

	/** A GSM SMS-DELIVER PDU with a 7-bit text (plain ASCII letters, digits and spaces). */
	private static byte[] pdu(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no service centre
		out.write(0x04); // SMS-DELIVER
		out.write(4); out.write(0x81); out.write(0x21); out.write(0x43); // sender "1234"
		out.write(0x00); out.write(0x00); // protocol, 7-bit alphabet
		for (int i = 0; i < 7; i++) {
			out.write(0x11);
		}
		// For the 7-bit alphabet, the length field counts characters, not bytes, and it is one
		// byte wide, so texts must stay within 255 characters.
		out.write(text.length());
		int bits = 0, value = 0;
		for (char ch : text.toCharArray()) {
			// Each character's 7 bits go above the bits still pending, and full bytes leave from
			// the low end. After one character, 7 bits wait and nothing is written. The second
			// character makes 14, writes one byte and keeps 6. Eight characters fill exactly 7
			// bytes.
			value |= (ch & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(value & 0xff);
				value >>= 8;
				bits -= 8;
			}
		}
		// A leftover partial byte is written with its high bits zero.
		if (bits > 0) {
			out.write(value & 0xff);
		}
		return out.toByteArray();
	}

	private static Intent sms(String text) {
		Bundle extras = new Bundle();
		// The platform reads the PDUs from the "pdus" extra and their encoding from "format".
		extras.putSerializable("pdus", new Object[] { pdu(text) });
		extras.putString("format", "3gpp");
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras);
	}

	@Test
	public void smsWithTrackingCodesOpensTheFormForEach() {
		app.sendBroadcast(sms("Your items RA123456789BR and EA123456789US are on their way"));
		idle();
		java.util.Set<String> numbers = new java.util.HashSet<>();
		// Drains every started activity; the set keeps the check independent of the order the
		// codes were found in.
		for (Intent form; (form = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertEquals(Package.class.getName(), form.getComponent().getClassName());
			numbers.add(form.getStringExtra(Intent.EXTRA_TEXT));
		}
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("RA123456789BR", "EA123456789US")), numbers);

		// Turning the interceptor setting off must stop any form from opening.
		prefs().edit().putBoolean("SMS_INTERCEPTOR", false).commit();
		app.sendBroadcast(sms("Item RA123456789BR"));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dataChangesReachTheBackupManager() {
		assertEquals(TrackPackBackupHelper.class.getName(), app.getApplicationInfo().backupAgentName);
		prefs().edit().putBoolean(Preferences.ALARM_SET, true).commit();
		Robolectric.buildActivity(Main.class).setup();
		idle();
		BackupManager backup = new BackupManager(app);
		// The count is read after Main has started, so only the package added afterwards must
		// raise it.
		int before = shadowOf(backup).getDataChangedCount();
		Fixtures.pack("USPS", "EA123456789US", "Shoes", Status.Novo, null);
		idle();
		assertTrue(shadowOf(backup).getDataChangedCount() > before);
	}

	@Test
	public void backupWaitsForTheDataLock() throws Exception {
		TrackPackBackupHelper agent = Robolectric.buildBackupAgent(TrackPackBackupHelper.class).create().get();
		ParcelFileDescriptor state = ParcelFileDescriptor.open(File.createTempFile("state", null), ParcelFileDescriptor.MODE_READ_WRITE);
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		Thread backup = new Thread(() -> {
			try {
				agent.onBackup(null, out, state);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// While this thread holds Main.sDataLock, onBackup must block on that same lock, which
		// shows as the BLOCKED state within about two seconds. Once the lock is released, the
		// backup must finish within five seconds.
		synchronized (Main.sDataLock) {
			backup.start();
			for (int i = 0; i < 200 && backup.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(10);
			}
			assertEquals(Thread.State.BLOCKED, backup.getState());
		}
		backup.join(5000);
		assertFalse(backup.isAlive());
	}
}
