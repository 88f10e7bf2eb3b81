/*
 * Shows a one-time prompt asking the user to rate the app. Yes opens the store page and No just
 * dismisses; both call rate() to store a flag in default shared preferences that isRated() checks
 * on later launches, while Later stores nothing, so the prompt can return.
 */
package br.com.callanix.trackpack;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Rate extends BaseActivity {
	
	/*
	 * Declarando as variaveis referente aos botoes
	 */
	private Button mButtonYes;
	private Button mButtonNo;
	private Button mButtonLater;
	
	public static final String KEY_RATED = "KEY_RATED";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		/*
		 * Apenas exibindo se ainda não foi avaliado o app
		 */
		if ( isRated() )
			finish();
		
		
		setContentView(R.layout.rate);
		
		mButtonYes = (Button) findViewById(R.id.yes);
		mButtonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Targets this app's own package through the market URI scheme.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Rate.this, R.string.no_googleplay, Toast.LENGTH_LONG).show();
				}
				// Runs even if the store failed to open, so the prompt is not offered again.
				rate();
				finish();
			}
		});
		
		mButtonLater = (Button) findViewById(R.id.later);
		mButtonLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves the flag unset, so isRated() stays false next time.
				finish();
			}
		});
		
		mButtonNo = (Button) findViewById(R.id.no);
		mButtonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rate();
				finish();
			}
		});
	}
	
	private void rate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_RATED, true);
		editor.commit();
	}
	
	public boolean isRated() {
		// A missing key reads as false, so a fresh install counts as unrated.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_RATED, false);
	}
	
}
