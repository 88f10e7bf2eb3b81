/*
 * Shows the details of one stored package and its tracking history. The package id comes from the
 * launching intent, and the package row is read through the content provider; if either is
 * missing, the activity just finishes. The map button appears only when at least one history row
 * has a non-blank location. The refresh button runs TrackingUtil.refresh on a background task
 * while a fade animation loops. The history list itself belongs to HistoryListFragment, which is
 * given the package id on every resume.
 */
package br.com.callanix.trackpack;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.service.TrackingUtil;

public class History extends BaseActivity implements View.OnCreateContextMenuListener{
	private HistoryListFragment historyFragment;
	private ContentResolver contentResolver;
	
	private TextView history;
	private TextView description;
	private TextView number;
	private ImageButton buttonMap;
	
	private Pack mPack;
	private Typeface LIGHT_TYPEFACE;
	public static final String ID_PACKAGE = "idPackage";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LIGHT_TYPEFACE = Typeface.createFromAsset(getAssets(), "fonts/light.ttf");
	
		// Check if we were opened with a package
		setContentView(R.layout.history);

		contentResolver = getContentResolver();
        
		// A default of 0 means a missing extra is treated the same as an explicit id of 0.
		long idPackage = getIntent().getLongExtra(ID_PACKAGE, 0);		
		if (idPackage == 0){ // No package selected ?!?!
			finish();
		}else{
			// The id is appended to the provider URI to address a single package row.
			Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + idPackage);
			Cursor cPack = contentResolver.query(uri, null, null, null, null);
			// No row means the package no longer exists, so the screen closes instead of showing
			// empty fields.
			if (!cPack.moveToFirst()){
				cPack.close();
				finish();
			}else{
				mPack = new Pack(cPack);
				cPack.close();
				
				history = (TextView) findViewById(R.id.history);
				history.setTypeface(LIGHT_TYPEFACE);
				history.setText(R.string.history);
				description = (TextView) findViewById(R.id.description);
				description.setTypeface(LIGHT_TYPEFACE);
				description.setText(mPack.getLabel());
				number = (TextView) findViewById(R.id.number);
				number.setTypeface(LIGHT_TYPEFACE);
				number.setText(mPack.getTrackingNumber());
				
				buttonMap = (ImageButton) findViewById(R.id.map);
				int showMap = View.GONE;
				// Scanning stops at the first row with a non-blank location, since a single such
				// row is enough to make the map button useful.
				Cursor cHist = contentResolver.query(PackHistory.CONTENT_URI, null, "package_id=" + mPack.getId(), null, null);
				if (cHist.moveToFirst()){
					do {
						PackHistory hist = new PackHistory(cHist);
						if (hist.getLocation() != null && !"".equals(hist.getLocation().trim())){
							showMap = View.VISIBLE;
							break;
						}
					} while (cHist.moveToNext());
				}
				cHist.close();
				buttonMap.setVisibility(showMap);
				
				// This is set only when the package loaded, so the null check in onResume also
				// protects the use of mPack there.
				historyFragment = ((HistoryListFragment) getSupportFragmentManager().findFragmentById(R.id.historyListFragment));
				
				final Animation refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_animation);
				final ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
				refresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
							 // Read by the animation listener to decide whether to loop again. All
							 // of its reads and writes happen on the main thread, in onPreExecute,
							 // onPostExecute and the animation callbacks.
							 private boolean running;
							 
							 @Override
							 protected void onPreExecute() {
								 super.onPreExecute();
								 running = true;
								 refresh.setEnabled(false);
								 Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								 vibrator.vibrate(50);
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
								 TrackingUtil.refresh(mPack,History.this);
								 return null;
							 }
							 
							 @Override
							 protected void onPostExecute(Void result) {
								 super.onPostExecute(result);
								 running = false;
								 refresh.setEnabled(true);
							 }
						 };
						 task.execute();
					}
				});
				
				ImageButton mapButton = (ImageButton) findViewById(R.id.map);
				mapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mapa = new Intent(History.this, Map.class);
						mapa.putExtra(Package.EXTRA_PACKAGE, mPack);
						startActivity(mapa);
					}
				});
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The fragment is reloaded on every resume, so history written by a refresh or by another
		// screen shows up when the user returns.
		if (historyFragment != null && historyFragment.isInLayout()){
			historyFragment.setHistory(mPack.getId());
		}
	}
}
