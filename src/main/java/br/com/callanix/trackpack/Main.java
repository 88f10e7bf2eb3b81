/*
 * Main screen that lists tracked packages and offers add and refresh buttons. onCreate sets up the
 * title font and the buttons. It then runs the one-time setup in firstStart, clears notifications,
 * and registers a content observer on the package and history provider URIs. Any change there
 * tells the backup manager that the data has changed. On creation, and on each refresh click, a
 * RefreshTask calls TrackingUtil.refreshAll in the background while the refresh icon loops a fade
 * animation.
 */
package br.com.callanix.trackpack;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.callanix.trackpack.backup.WrappedBackupManager;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.service.TrackingUtil;

public class Main extends BaseActivity implements View.OnCreateContextMenuListener{
	static final Object[] sDataLock = new Object[0];
	private WrappedBackupManager mBackupManager;
	private DatabaseContentObserver mObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		TextView packages = (TextView) findViewById(R.id.packages);
		packages.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/light.ttf"));
		packages.setText(R.string.packages);
		
		setupAdd();
		setupRefresh();
		// This runs before the first refresh, so the alarm and the first-status dates are already
		// in place when refreshAll runs.
		firstStart();
		cleanNotifications();
		mBackupManager = new WrappedBackupManager(this);
		mObserver = new DatabaseContentObserver();
		// Passing true also reports changes to URIs below the base URI, such as single rows
		// addressed by id.
		this.getContentResolver().registerContentObserver(Pack.CONTENT_URI, true, mObserver);
		this.getContentResolver().registerContentObserver(PackHistory.CONTENT_URI, true, mObserver);
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The observer is unregistered here so provider changes stop reaching this activity once
		// it is destroyed.
		getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Schedules the periodic refresh and fills missing first-status dates once, and gives history
	 * rows without a carrier their package's.
	 */
	private void firstStart() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (!settings.getBoolean(Preferences.ALARM_SET, false)) {
			TrackingUtil.setupAlarm(this);
		}
		if (!settings.getBoolean(Preferences.FIRST_STATUS_SET, false)) {
			TrackingUtil.setFirstStatusDate(this);
		}
		TrackingUtil.copyProvidersToHistory(this);
	}

	private void cleanNotifications(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the main screen removes every notification this app has posted.
		notificationManager.cancelAll();
	}
	
	class DatabaseContentObserver extends ContentObserver {
        public DatabaseContentObserver() {
			// With no Handler, onChange is called directly instead of being posted to the main
			// thread; it only calls the backup manager.
			super(null);
		}
		
        @Override
		public void onChange(boolean selfChange) {
			mBackupManager.dataChanged();
		}
	}
	
	private void setupRefresh() {
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	
	private void refresh(){
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
		// A new animation is loaded for each call, so each task attaches its listener to its own
		// animation object.
		Animation refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_animation);
		AsyncTask<Void, Void, Void> task = new RefreshTask(refresh, refreshAnimation);
		task.execute();
	}
	
	private final class RefreshTask extends AsyncTask<Void, Void, Void>{
		private final ImageButton refresh;
		private final Animation refreshAnimation;
		/**
		 * Set in onPreExecute and cleared in onPostExecute, both on the main thread. The animation
		 * listener checks it to decide whether to restart the animation or clear it.
		 */
		private boolean running;

		private RefreshTask(ImageButton refresh, Animation refreshAnimation) {
			this.refresh = refresh;
			this.refreshAnimation = refreshAnimation;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
			// The button is disabled while the task runs, so clicks can't start overlapping
			// refreshes from this button.
			refresh.setEnabled(false);
			refreshAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {
					if (!running){
						refresh.clearAnimation();
					}
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!running){
						refresh.clearAnimation();
					}else{
						refresh.startAnimation(refreshAnimation);
					}
				}
			 });
			refresh.startAnimation(refreshAnimation);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			TrackingUtil.refreshAll(Main.this, false);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			running = false;
			refresh.setEnabled(true);
		}
	};
	
	private void setupAdd() {
		ImageButton add = (ImageButton) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Package.class);
				startActivity(intent); 
			}
		});
	}
}
