/*
 * Updates stored packages from their tracking services and schedules that work. setupAlarm points
 * a repeating alarm at PeriodicUpdateService, which calls refreshAll. refreshAll refreshes each
 * undelivered package on a pool of four threads through refresh and refreshPack. refreshPack
 * fetches events via track, inserts new events as history rows, updates the package row and may
 * post a notification. Package and history rows go through the content resolver. Settings,
 * completion flags and a delivered-package counter live in the default shared preferences.
 */
package br.com.callanix.trackpack.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import br.com.callanix.trackpack.Main;
import br.com.callanix.trackpack.R;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.tracking.TrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.tracking.TrackingService;
import br.com.callanix.trackpack.tracking.courrier.TrackPackServer;
import br.com.callanix.trackpack.util.AnalyticsUtil;
import br.com.callanix.trackpack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TrackingUtil {

	/**
	 * Preference key for the number of packages this code has seen change to delivered.
	 */
	private static final String KEY_DELIVERED_PACKAGES = "KEY_DELIVERED_PACKAGES";

	public static void setupAlarm(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(context, PeriodicUpdateService.class);
		// The same request code and intent yield the same PendingIntent on every call. That lets
		// cancel remove any earlier alarm before a new one is set, so there is at most one alarm
		// at a time.
		PendingIntent operation = PendingIntent.getService(context, 1, serviceIntent, 0);
		alarmManager.cancel(operation);
		// Stored as a string; the default "3" means two hours. A value that is not a number throws
		// NumberFormatException, and index 0 leaves the alarm cancelled.
		int refreshPeriodPosition = Integer.parseInt(settings.getString("REFRESH_PERIOD", "3"));
		if (refreshPeriodPosition > 0) {
			int interval = PeriodicUpdateService.getAlarmInterval(refreshPeriodPosition);
			// The start time is now, so the first refresh fires at once and wakes the device if it
			// is asleep.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, operation);
		}
		SharedPreferences.Editor editor = settings.edit();
		// Recorded even when refreshing is turned off.
		editor.putBoolean("ALARM_SET", true);
		editor.commit();
	}
	
	/**
	 * Fills in a missing first status date for packages that already have a last status date. It
	 * uses the date of whichever history row the provider returns first for that package.
	 */
	public static void setFirstStatusDate(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		List<Pack> packs = getAllPacks(context);
		for (Pack pack: packs) {
			if (pack.getFirstStatusDate() == null && pack.getLastStatusDate() != null) {
				ContentResolver cr = context.getContentResolver();
				Cursor c = cr.query(PackHistory.CONTENT_URI, null, "package_id="+ pack.getId(), null, null);
				if (c.moveToFirst()) {
					PackHistory history = new PackHistory(c);
					pack.setFirstStatusDate(history.getDate());
					Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + pack.getId());
					cr.update(uri, pack.getContentValues(), null, null);
				}
				c.close();
			}
		}
		SharedPreferences.Editor editor = settings.edit();
		// Set once the loop ends, whether or not any package changed.
		editor.putBoolean("FIRST_STATUS_SET", true);
		editor.commit();
	}
	
	private static void refreshPack(final Pack pack, final Context context, ContentResolver cr,
				boolean showNotification) throws ServiceUnavailableException {
		boolean update = false;
		// The provider name stored on the package must match an enum constant. Otherwise valueOf
		// throws IllegalArgumentException, which refresh catches and prints.
		TrackingProviderUI provider = TrackingProviderUI.valueOf(pack.getTrackingProvider());
		TrackingService originalService = provider.getService();
		boolean useTrackPackServer = provider.isUseTrackPackServer();
		TrackingService service;
		// When the provider goes through TrackPackServer, the provider's own service is still
		// passed to track as a fallback.
		if(useTrackPackServer) {
			service = new TrackPackServer(provider.getProvider());
		} else {
			service = originalService;
		}
		
		String trackingNumber = pack.getTrackingNumber();
		// Whitespace is removed only for the lookup: "AB 123 456 789 CD" is queried as
		// "AB123456789CD". The original string is still used for the notification id.
		String trackingNumberNoSpaces = trackingNumber.replaceAll("\\s+", "");
		TrackingInfo info;
		// A disabled provider is never queried. A single NaoDisponivel event with the "not
		// available" text and no date or location is used instead.
		if(provider.isEnabled()) {
			info = track(originalService, service, useTrackPackServer, trackingNumberNoSpaces,
					pack.getExtraInfo());
		} else {
			info = new TrackingInfo();
			TrackingEvent event = new TrackingEvent(Status.NaoDisponivel,
					context.getString(R.string.notAvailable), null, null);
			info.addEvent(event);
		}
		
		if (info.getEstimatedDeliveryDate() != null) {
			pack.setEstimatedDeliveryDate(info.getEstimatedDeliveryDate());
			update = true;
		}
		
		List<TrackingEvent> statusList = info.getEvents();
		if (!statusList.isEmpty()) {
			NotificationManager notificationManager = TrackingUtil.getNotificationManager(context);
			// Stored history is loaded as events so new events can be checked for duplicates with
			// contains, which relies on TrackingEvent.equals.
			Cursor c = cr.query(PackHistory.CONTENT_URI, null, "package_id="+ pack.getId(), null, null);
			List<TrackingEvent> historico = new ArrayList<TrackingEvent>();
			while (c.moveToNext()) {
				PackHistory history = new PackHistory(c);
				TrackingEvent details = new TrackingEvent(history.getStatus(), history.getDescription(), history.getDate(), history.getLocation());
				historico.add(details);
			}
			c.close();
			
			// Ends up as the last newly inserted event in list order, or null if every event was
			// already stored.
			TrackingEvent statusForNotification = null;
			for (TrackingEvent status : statusList) {
				// Only the first event in the list can set this, and only if the package has none.
				// Its date may itself be null.
				if (pack.getFirstStatusDate() == null) {
					pack.setFirstStatusDate(status.getDate());
					update = true;
				}
				boolean isNotExisting = !historico.contains(status);
				if (isNotExisting) {
					// Also added to the in-memory list, so an event repeated within the same
					// response is inserted only once.
					historico.add(status);
					PackHistory pHistory = new PackHistory(pack.getId());
					pHistory.setDate(status.getDate());
					pHistory.setDescription(status.getStatusDescription());
					pHistory.setLocation(status.getLocation());
					pHistory.setTrackingProvider(pack.getTrackingProvider());
					pHistory.setStatus(status.getStatus());
					cr.insert(PackHistory.CONTENT_URI, pHistory.getContentValues());
					statusForNotification = status;
				}
			}
			
			if(showNotification && statusForNotification != null) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				boolean showOnlyDelivered = settings.getBoolean("NOTIFICATION_DELIVERY_ONLY", false);
				// With NOTIFICATION_DELIVERY_ONLY on, a notification appears only when the last
				// new event is a delivery.
				if(!showOnlyDelivered || statusForNotification.isEntregue()) {
					Intent notificationIntent = new Intent(context, Main.class);
					CharSequence contentTitle = pack.getLabel() + ": " + context.getString(R.string.updated);
					CharSequence contentText = context.getString(R.string.clickHereNotification);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					Notification notification = new Notification(R.drawable.ic_launcher,
								context.getString(R.string.newStatus, pack.getLabel()), System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					
					// An empty setting means no sound. The system default URI string sets the
					// DEFAULT_SOUND flag, and any other value is played as a custom URI.
					String sound = settings.getString("NOTIFICATION_SOUND", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
					if(!StringUtils.isEmpty(sound)) {
						if(Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(sound)) {
							notification.defaults |= Notification.DEFAULT_SOUND;
						} else {
							notification.sound = Uri.parse(sound);
						}
					}
					
					notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
					// The id is the hash of provider plus tracking number. A later update for the
					// same package therefore replaces its notification instead of adding another.
					notificationManager.notify((pack.getTrackingProvider() + trackingNumber).hashCode(), notification);
					AnalyticsUtil.notificationCreated(statusForNotification, TrackingProvider.valueOf(provider.name()));
				}
			}
			
			boolean wasDelivered = pack.isEntregue();
			// The last event in the list is taken as the package's current status.
			TrackingEvent status = statusList.get(statusList.size()-1);
			// An unavailable status is written only if the package has no description yet, so it
			// never hides a status that is already known.
			if(status.getStatus() == Status.NaoDisponivel) {
				if(pack.getStatusDescription() == null) {
					pack.setLastStatusDate(status.getDate());
					pack.setStatusDescription(status.getStatusDescription());
					pack.setStatusLocation(status.getLocation());
					pack.setStatus(status.getStatus());
					update = true;
				}
			} else if(pack.getLastStatusDate() == null || status.getDate() == null ||
					 status.getDate().compareTo(pack.getLastStatusDate()) >= 0) {
				// Other statuses replace the stored one when the package has no date yet, the
				// event has no date, or the event date is not older than the stored one.
				pack.setLastStatusDate(status.getDate());
				pack.setStatusDescription(status.getStatusDescription());
				pack.setStatusLocation(status.getLocation());
				pack.setStatus(status.getStatus());
				update = true;
			}
		
			boolean isDelivered = pack.isEntregue();
			// Counts only the change from not delivered to delivered, so refreshing a delivered
			// package again adds nothing.
			if (!wasDelivered && isDelivered) {
				incDeliveredPackages(context);
			}
		}
		
		// All changes from this pass are written to the package row in one update.
		if (update) {
			Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + pack.getId());
			cr.update(uri, pack.getContentValues(), null, null);
		}
	}

	/**
	 * Queries the chosen service first. If that is TrackPackServer and it throws
	 * ServiceUnavailableException or a RuntimeException, one retry goes to the provider's own
	 * service, and that retry's exceptions reach the caller. Without TrackPackServer, the first
	 * exception is rethrown unchanged.
	 */
	private static TrackingInfo track(TrackingService originalService,
				TrackingService service, boolean useTrackPackServer,
				String trackingNumberNoSpaces, String extra) throws ServiceUnavailableException {
		TrackingInfo info;
		try {
			info = service.getTrackingInfo(trackingNumberNoSpaces, extra);
		} catch (ServiceUnavailableException e) {
			if(useTrackPackServer) {
				info = originalService.getTrackingInfo(trackingNumberNoSpaces, extra);
			} else {
				throw e;
			}
		} catch (RuntimeException e) {
			if(useTrackPackServer) {
				info = originalService.getTrackingInfo(trackingNumberNoSpaces, extra);
			} else {
				throw e;
			}
		}
		
		return info;
	}
	
	/**
	 * Entry point for refreshes started by the user; it never posts notifications.
	 */
	public static void refresh(Pack pack, Context context) {
		refresh(pack, context, false);
	}
	
	private static void refresh(final Pack pack, final Context context,
				boolean showNotification) {
		ContentResolver cr = context.getContentResolver();
		try {
			refreshPack(pack, context, cr, showNotification);
		} catch (ServiceUnavailableException e) {
			// Only an Activity context gets the toast, posted to its UI thread because this may
			// run on a pool thread. From the service, an unavailable service is silent.
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								context.getString(R.string.serviceUnavailable, pack.getLabel()), Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		} catch (Exception e) {
			// Other failures are printed and swallowed, so one package's error does not stop the
			// other pool tasks.
			e.printStackTrace();
		}
	}

	public static void refreshAll(final Context context, boolean autosync) {
		// The Wi-Fi-only rule applies only to automatic syncs; a manual refresh ignores WIFI_ONLY.
		if(autosync) {
			boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WIFI_ONLY", false);
			if(wifiOnly) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				    return; 
				} else {
					WifiInfo info = wifiManager.getConnectionInfo();
					if(info == null){
						return;
					} else {
						SupplicantState sstate = info.getSupplicantState();
						// Refreshes only when Wi-Fi is enabled and the supplicant has reached
						// COMPLETED. In every other case it returns without refreshing.
						if(sstate != SupplicantState.COMPLETED) {
							return;
						}
					}
				}
			}
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(4);
		List<Pack> trackingcodes = TrackingUtil.getAllPacks(context);
		if (!trackingcodes.isEmpty()) {
			for (final Pack pack : trackingcodes) {
				// Packages already delivered are never queried again.
				if (!pack.isEntregue()) {
					executor.submit(new Runnable() {
						public void run() {
							TrackingUtil.refresh(pack, context, true);
						}
					});
				}
			}
			
			executor.shutdown();
			try {
				// Waits up to ten minutes so the caller, such as the service's onHandleIntent,
				// does not return while refreshes are still running. An interrupt simply ends the
				// wait.
				executor.awaitTermination(600, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
		}
	}
	
	public static List<Pack> getAllPacks(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Rows come back sorted by the last_status column.
		Cursor c = contentResolver.query(Pack.CONTENT_URI, null, null, null, "last_status");
		List<Pack> lista = new ArrayList<Pack>();
		try {
			if (c.moveToFirst()) {
				do {
					Pack pack = new Pack(c);
					lista.add(pack);
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return lista;
	}
	
	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Copies each package's tracking provider onto its history rows whose tracking_provider is
	 * still null.
	 */
	public static void copyProvidersToHistory(Context context) {
		List<Pack> packs = TrackingUtil.getAllPacks(context);
		for(Pack pack : packs) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(PackHistory.CONTENT_URI, null, "package_id="+ pack.getId() + " and tracking_provider is null", null, null);
			while (c.moveToNext()) {
				PackHistory history = new PackHistory(c);
				history.setTrackingProvider(pack.getTrackingProvider());
				Uri uri = Uri.parse(PackHistory.CONTENT_URI + "/" + history.getId());
				cr.update(uri, history.getContentValues(), null, null);
			}
			c.close();
		}
	}
	
	/**
	 * Returns 0 until a delivery has been counted.
	 */
	public static int getDeliveredPackages(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(KEY_DELIVERED_PACKAGES, 0);
	}
	
	public static void resetDeliveredPackages(Context context) {
		setDeliveredPackages(context, 0);
	}

	private static void setDeliveredPackages(Context context, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_DELIVERED_PACKAGES, value);
		editor.commit();
	}
	
	// Synchronized: refreshAll's pool threads may count deliveries at the same time.
	public static synchronized void incDeliveredPackages(Context context) {
		// This read, increment and write must stay inside the lock, or two concurrent deliveries
		// could both read the same count and lose one.
		int count = getDeliveredPackages(context);
		count++;
		setDeliveredPackages(context, count);
	}
	
	/**
	 * False unless the NO_DONATIONS preference has been set to true.
	 */
	public static boolean noDonations(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NO_DONATIONS", false);
	}

}
