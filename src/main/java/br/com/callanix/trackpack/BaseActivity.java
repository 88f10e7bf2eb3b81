/*
 * Gives every screen two shared behaviours. Analytics hears of the screen between onStart and
 * onStop, and the options menu built from menu_main opens the settings or the donation screen,
 * passing any other item on to FragmentActivity.
 */
package br.com.callanix.trackpack;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import br.com.callanix.trackpack.util.AnalyticsUtil;

/**
 * Base of the app's screens: reports each screen to analytics while it is started, and gives the
 * options menu that opens the settings and the donation screen.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Reported after super.onStart. It is paired with the stop report in onStop, so each
		// visible span of a screen is counted once.
		AnalyticsUtil.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.donate:
			startActivity(new Intent(this, Donate.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
