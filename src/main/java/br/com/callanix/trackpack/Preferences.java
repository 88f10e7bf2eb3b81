/*
 * Settings screen built on Android's PreferenceActivity, bound to the default SharedPreferences.
 * onCreate inflates the preference XML and adds one checkbox per enabled TrackingProviderUI value
 * to the carriers sub-screen. It also attaches change listeners that update list summaries and
 * turn the hour-mark option on or off. onStart reads the stored values, pushes them into the
 * widgets and records the refresh period. onStop reads the period again and calls
 * TrackingUtil.setupAlarm only if it changed. onStart and onStop rely on widget fields and option
 * arrays that only onCreate assigns, so onCreate must run first.
 */
package br.com.callanix.trackpack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import br.com.callanix.trackpack.service.TrackingUtil;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;

public class Preferences extends PreferenceActivity
{
	/**
	 * Keys under which values live in the default SharedPreferences; findPreference looks widgets
	 * up by these same strings, so they must match the keys declared in R.xml.preferences.
	 */
	public static final String CARRIERS_LIST_KEY = "CARRIERS_LIST";
	public static final String REFRESH_PERIOD_KEY = "REFRESH_PERIOD";
	public static final String WIFI_ONLY_KEY = "WIFI_ONLY";
	public static final String DATE_FORMAT_KEY = "DATE_FORMAT";
	public static final String HOUR_FORMAT_KEY = "HOUR_FORMAT";
	public static final String HOUR_MARK_KEY = "HOUR_MARK";
	public static final String DAYS_COUNT_KEY = "DAYS_COUNT";
	public static final String DAYS_COUNT_NOSATSUN_KEY = "DAYS_COUNT_NOSATSUN";
	public static final String NOTIFICATION_DELIVERY_ONLY_KEY = "NOTIFICATION_DELIVERY_ONLY";
	public static final String DISABLE_NEW_CARRIERS_KEY = "DISABLE_NEW_CARRIERS";
	public static final String HISTORY_ORDER_KEY = "HISTORY_ORDER";
	public static final String SMS_INTERCEPTOR_KEY = "SMS_INTERCEPTOR";
	public static final String NO_DONATIONS_KEY = "NO_DONATIONS";
	public static final String NOTIFICATION_SOUND_KEY = "NOTIFICATION_SOUND";

	public static final String FIRST_STATUS_SET = "FIRST_STATUS_SET";
	public static final String ALARM_SET = "ALARM_SET";
	public static final String SHARE_COMPLETE_KEY = "SHARE_COMPLETE";

	/**
	 * Nested screen that receives the per-carrier checkboxes created in onCreate and looked up
	 * again by key in onStart.
	 */
	private PreferenceScreen carriersListPreferenceScreen;

	private ListPreference refreshPeriodPreference;
	private ListPreference dateFormatPreference;
	private ListPreference hourFormatPreference;
	private CheckBoxPreference hourMarkPreference;
	private CheckBoxPreference wifiOnlyPreference;
	private CheckBoxPreference daysCountPreference;
	private CheckBoxPreference daysCountNoSatSunPreference;
	private CheckBoxPreference notificationDeliveryOnlyPreference;
	private CheckBoxPreference disableNewCarriersPreference;
	private ListPreference historyOrderPreference;
	private CheckBoxPreference smsInterceptorPreference; 
	private CheckBoxPreference noDonationsPreference;

	/**
	 * Display labels read from resources; each array is indexed in step with its ListPreference's
	 * entry values, because summaries are picked by the index that findIndexOfValue returns.
	 */
	private String[] refreshPeriodOptions;
	private String[] dateFormatOptions;
	private String[] hourFormatOptions;
	private String[] historyOrderOptions;

	// hold preferences values between activity lifecycle changes
	private String mRefreshPeriod;
	/**
	 * Refresh period as read in onStart; onStop compares the freshly stored period against it to
	 * decide whether setupAlarm is needed.
	 */
	private String mOldRefreshPeriod;
	private String mDateFormat;
	private String mHourFormat;	
	private Boolean mHourMark;
	private Boolean mWifiOnly;
	private Boolean mDaysCount;
	private Boolean mNoSatSun;
	private Boolean mNotificationDeliveryOnly;
	private Boolean mDisableNewCarriers;
	private String mHistoryOrder;
	private Boolean mSMSInterceptor;
	private Boolean mNoDonations;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before every findPreference call below, otherwise the lookups have nothing to
		// find.
		addPreferencesFromResource(R.xml.preferences);

		carriersListPreferenceScreen = (PreferenceScreen) findPreference(CARRIERS_LIST_KEY);

		// Only enabled providers get a checkbox. The key is the enum constant's name(), so each
		// carrier's on/off flag is stored under that name, while getName() supplies the visible
		// title.
		for (int i = 0; i < TrackingProviderUI.values().length; i++)
		{
			final TrackingProviderUI tp = TrackingProviderUI.values()[i];

			if (tp.isEnabled())
			{
				CheckBoxPreference cp = new CheckBoxPreference(this);
				cp.setKey(tp.name());
				cp.setTitle(tp.getName());
				cp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
						// Returning true accepts the change so the framework persists the boolean
						// under the preference key; the explicit setChecked keeps the widget in
						// step with the value being saved.
						clickedCheckBoxPreference.setChecked((Boolean) newValue);

						return true;
					}
				});
				carriersListPreferenceScreen.addPreference(cp);
			}
		}

		refreshPeriodOptions = getResources().getStringArray(R.array.refresh_period_options);
		dateFormatOptions = getResources().getStringArray(R.array.date_format_options);
		hourFormatOptions = getResources().getStringArray(R.array.hour_format_options);

		refreshPeriodPreference = (ListPreference) findPreference(REFRESH_PERIOD_KEY);
		refreshPeriodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				ListPreference selectedListPreference = (ListPreference) preference;
				// The index is -1 when the value is not among the entry values; newValue normally
				// comes from the list's own entries, so the index falls inside the label array.
				int index = selectedListPreference.findIndexOfValue((String) newValue);
				preference.setSummary(refreshPeriodOptions[index]);

				return true;
			}
		});

		dateFormatPreference = (ListPreference) findPreference(DATE_FORMAT_KEY);
		dateFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				ListPreference selectedListPreference = (ListPreference) preference;
				int index = selectedListPreference.findIndexOfValue((String) newValue);
				preference.setSummary(dateFormatOptions[index]);

				return true;
			}
		});

		hourFormatPreference = (ListPreference) findPreference(HOUR_FORMAT_KEY);
		hourFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				ListPreference selectedListPreference = (ListPreference) preference;
				int index = selectedListPreference.findIndexOfValue((String) newValue);
				preference.setSummary(hourFormatOptions[index]);

				// the hour mark option is only available for hour formats after the first two
				boolean enabled = index > 1;
				hourMarkPreference.setEnabled(enabled);
				hourMarkPreference.setSelectable(enabled);
				// Picking a later format checks the mark as well as enabling it, while picking one
				// of the first two unchecks and disables it. For example index 3 gives enabled
				// true and a checked box, and index 1 gives false on all three calls.
				hourMarkPreference.setChecked(enabled);

				return true;}
		});

		// The listener repeats the checkbox pattern used for the carrier checkboxes: set the
		// visible state and accept the value so it is stored.
		hourMarkPreference = (CheckBoxPreference) findPreference(HOUR_MARK_KEY);
		hourMarkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		wifiOnlyPreference = (CheckBoxPreference) findPreference(WIFI_ONLY_KEY);
		wifiOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;	
			}
		});

		daysCountPreference = (CheckBoxPreference) findPreference(DAYS_COUNT_KEY);
		daysCountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		daysCountNoSatSunPreference = (CheckBoxPreference) findPreference(DAYS_COUNT_NOSATSUN_KEY);
		daysCountNoSatSunPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		notificationDeliveryOnlyPreference = (CheckBoxPreference) findPreference(NOTIFICATION_DELIVERY_ONLY_KEY);
		notificationDeliveryOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		disableNewCarriersPreference = (CheckBoxPreference) findPreference(DISABLE_NEW_CARRIERS_KEY);
		disableNewCarriersPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		// Loaded here rather than with the other option arrays, but still before any listener or
		// onStart can index it.
		historyOrderOptions = getResources().getStringArray(R.array.history_order_options);

		historyOrderPreference = (ListPreference) findPreference(HISTORY_ORDER_KEY);
		historyOrderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				ListPreference selectedListPreference = (ListPreference) preference;
				int index = selectedListPreference.findIndexOfValue((String) newValue);
				preference.setSummary(historyOrderOptions[index]);

				return true;
			}
		});

		smsInterceptorPreference = (CheckBoxPreference) findPreference(SMS_INTERCEPTOR_KEY);
		smsInterceptorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});

		noDonationsPreference = (CheckBoxPreference) findPreference(NO_DONATIONS_KEY);
		noDonationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				CheckBoxPreference clickedCheckBoxPreference = (CheckBoxPreference) preference;
				clickedCheckBoxPreference.setChecked((Boolean) newValue);

				return true;
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read first because it is the default for carriers that have no stored flag yet. If it is
		// true, a carrier never saved before shows unchecked; if it is false, the carrier shows
		// checked.
		mDisableNewCarriers = prefs.getBoolean(DISABLE_NEW_CARRIERS_KEY, false);

		for (int i = 0; i < TrackingProviderUI.values().length; i++)
		{
			TrackingProviderUI tp = TrackingProviderUI.values()[i];

			if (tp.isEnabled())
			{
				// The cast depends on onCreate having added a checkbox with this key for the same
				// enabled providers.
				CheckBoxPreference cp = (CheckBoxPreference) carriersListPreferenceScreen.findPreference(tp.name());
				Boolean enable = prefs.getBoolean(tp.name(), !mDisableNewCarriers);
				cp.setChecked(enable);
			}
		}

		// "3" is the default when nothing is stored; the copy into mOldRefreshPeriod freezes the
		// value for the comparison made in onStop.
		mRefreshPeriod = prefs.getString(REFRESH_PERIOD_KEY, "3");
		mOldRefreshPeriod = mRefreshPeriod;
		mDateFormat = prefs.getString(DATE_FORMAT_KEY, "dd/MM/yyyy");
		mHourFormat = prefs.getString(HOUR_FORMAT_KEY, "HH:mm:ss");
		// A stored hour format without a seconds suffix is extended before the lookup, so "HH:mm"
		// becomes "HH:mm:ss". Only the in-memory value changes here; nothing is written back.
		if (!mHourFormat.endsWith(":ss"))
		{
			mHourFormat += ":ss";
		}
		mHourMark  = prefs.getBoolean(HOUR_MARK_KEY, false);
		mWifiOnly  = prefs.getBoolean(WIFI_ONLY_KEY, false);
		mDaysCount = prefs.getBoolean(DAYS_COUNT_KEY, true);
		mNoSatSun  = prefs.getBoolean(DAYS_COUNT_NOSATSUN_KEY, false);
		mNotificationDeliveryOnly = prefs.getBoolean(NOTIFICATION_DELIVERY_ONLY_KEY, false);
		mDisableNewCarriers = prefs.getBoolean(DISABLE_NEW_CARRIERS_KEY, false);
		mHistoryOrder = prefs.getString(HISTORY_ORDER_KEY, "desc");
		mSMSInterceptor = prefs.getBoolean(SMS_INTERCEPTOR_KEY, true);
		mNoDonations = prefs.getBoolean(NO_DONATIONS_KEY, false);

		int index;

		// A stored value that is not among the entry values yields -1, so the summary falls back
		// to the first label instead of indexing the array with -1.
		index = refreshPeriodPreference.findIndexOfValue(mRefreshPeriod);
		if (index == -1)
		{
			index = 0;
		}

		refreshPeriodPreference.setSummary(refreshPeriodOptions[index]);

		index = dateFormatPreference.findIndexOfValue(mDateFormat);
		if (index == -1)
		{
			index = 0;
		}

		dateFormatPreference.setSummary(dateFormatOptions[index]);

		index = hourFormatPreference.findIndexOfValue(mHourFormat);
		if (index == -1)
		{
			index = 0;
		}

		hourFormatPreference.setSummary(hourFormatOptions[index]);
		// Unlike the hour-format listener, this restores the stored checked state rather than
		// forcing it to match the enabled state, so a saved true stays true even if the option
		// ends up disabled.
		hourMarkPreference.setChecked(mHourMark);

		// the hour mark option is only available for hour formats after the first two
		boolean enabled = hourFormatPreference.findIndexOfValue(mHourFormat) > 1;
		hourMarkPreference.setEnabled(enabled);
		hourMarkPreference.setSelectable(enabled);
		wifiOnlyPreference.setChecked(mWifiOnly);			
		daysCountPreference.setChecked(mDaysCount);
		daysCountNoSatSunPreference.setChecked(mNoSatSun);
		notificationDeliveryOnlyPreference.setChecked(mNotificationDeliveryOnly);
		disableNewCarriersPreference.setChecked(mDisableNewCarriers);

		// The same fallback applies here: a stored order missing from the entry values shows the
		// first label. The default "desc" only works if it is one of the entry values.
		index = historyOrderPreference.findIndexOfValue(mHistoryOrder);
		if (index == -1)
		{
			index = 0;
		}

		historyOrderPreference.setSummary(historyOrderOptions[index]);
		smsInterceptorPreference.setChecked(mSMSInterceptor);
		noDonationsPreference.setChecked(mNoDonations);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The period is re-read because the list listener may have let the framework persist a new
		// value while the screen was visible. For example, going from "3" to any other stored
		// value makes the strings differ and triggers setupAlarm; leaving it untouched skips the
		// call.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mRefreshPeriod = prefs.getString(REFRESH_PERIOD_KEY, "3");
		if (!mOldRefreshPeriod.equals(mRefreshPeriod))
		{
			TrackingUtil.setupAlarm(this);
		}
	}
}
