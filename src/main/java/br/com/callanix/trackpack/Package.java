/*
 * Form for adding or editing a tracked pack: tracking number, carrier, description and, for some
 * carriers, an extra field. An existing pack arrives as a Pack extra. Shared text or a barcode
 * scan prefills the number, and selectCarrier picks the first carrier whose pattern matches it.
 * Spinner positions are mapped back to carriers through filterProviders, which onStart, the
 * selection listener, validate and okClicked each recompute. On OK the pack is validated, inserted
 * or updated through the content resolver, and refreshed by a RefreshTask. A content observer
 * reports every pack or history change to the backup manager.
 */
package br.com.callanix.trackpack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.callanix.trackpack.backup.WrappedBackupManager;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.task.RefreshTask;
import br.com.callanix.trackpack.tracking.TrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingProviderMatcher;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.tracking.UIControl;
import br.com.callanix.trackpack.ui.adapter.ImageSpinnerAdapter;
import br.com.callanix.trackpack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Package extends BaseActivity {

	// Open barcode scanner
	public static final int BARCODE_SCANNER = 0;

	/**
	 * Also read by Map.
	 */
	public static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";
	
	/**
	 * Null while creating a new pack. okClicked assigns it, and it is kept across recreation via
	 * the instance state.
	 */
	private Pack mPack;

	private EditText mTrackingNumber;
	private Spinner mComboTracking;
	private EditText mDescription;
	private ImageButton mBarcodeButton;
	private FrameLayout mExtraInfo;
	
	private WrappedBackupManager mBackupManager;
    private ContentResolver contentResolver;
	private DatabaseContentObserver mObserver;
	
	
	/**
	 * Built with no Handler, so onChange is not posted to the main thread. It only flags data as
	 * changed for backup.
	 */
	class DatabaseContentObserver extends ContentObserver {

		public DatabaseContentObserver() {
			super(null);

		}
		
		@Override
		public void onChange(boolean selfChange) {
			mBackupManager.dataChanged();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.package_form);
		
		mBackupManager = new WrappedBackupManager(this);
		
		contentResolver = getContentResolver();
		mObserver = new DatabaseContentObserver();
	    // notifyForDescendants is true, so item URIs such as CONTENT_URI/5 also trigger the
	    // observer. The registration is undone in onDestroy.
	    contentResolver.registerContentObserver(Pack.CONTENT_URI, true, mObserver);
		contentResolver.registerContentObserver(PackHistory.CONTENT_URI, true, mObserver);
	    
		mDescription = (EditText) this.findViewById(R.id.description);
		mExtraInfo = (FrameLayout) this.findViewById(R.id.extraInfoFieldLayout);
		mComboTracking = (Spinner) this.findViewById(R.id.combo_tracking);
		mComboTracking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // position maps to a carrier because filterProviders rebuilds the same list
                // onStart used to fill the adapter.
                List<TrackingProviderUI> providers = filterProviders(mPack);
                TrackingProviderUI provider = providers.get(position);
                
                boolean hasExtra = provider.hasExtra();
                
                View eiv = findViewById(R.id.extraInfo);
                eiv.setVisibility(hasExtra ? View.VISIBLE : View.GONE);
                
                if(hasExtra){
                    // The previous carrier's field is removed, so mExtraInfo holds at most one
                    // extra field.
                    mExtraInfo.removeAllViews();
                    
                    // Inflated against the frame for its layout params but not attached; addView
                    // attaches it explicitly.
                    View field = getLayoutInflater().inflate(provider.getExtraLayout(), mExtraInfo, false);
                    mExtraInfo.addView(field);
                    
                    View text = field.findViewById(R.id.extraInfoField);
                    if(text instanceof EditText){
                        ((EditText) text).setHint(provider.getExtraLabel());
                     
                    }
                    
                    UIControl uicontrol = provider.getUIControl();
					uicontrol.initView(field);
                    
                    // The pack's saved extra is filled into whichever carrier's field is now
                    // shown.
                    if(mPack != null){
                        provider.getUIControl().fillView(field, mPack.getExtraInfo());
                    }
                }
                
                Integer trackingNumberLabel = provider.getTrackingNumberLabel();
                mTrackingNumber.setHint(getString(trackingNumberLabel));
            }
 
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            	
            }
        });
		
		mTrackingNumber = (EditText) this.findViewById(R.id.trackingNumber);
		
		// The number is set before the TextWatcher below is attached, so no carrier is picked
		// here; onStart runs selectCarrier for shared text.
		if(getIntent().getExtras() != null && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null){
			String sharedExtra = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			mTrackingNumber.setText(sharedExtra);
		}
		
		mTrackingNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs carrier matching, so typing or pasting can switch the
				// spinner.
				selectCarrier();
			}
		});
		
		mBarcodeButton = (ImageButton) findViewById(R.id.barcode);
		mBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the barcode scanner
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Checks whether any installed app handles the scan intent. If none does, the user
                // is offered a store page for the scanner.
                final PackageManager packageManager = getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && list.size() > 0) {
                    startActivityForResult(intent, BARCODE_SCANNER);
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                        + "com.google.zxing.client.android"));
                                startActivity(goToMarket);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing.
                                break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(Package.this);
                    builder.setTitle("Barcode Scanner");
                    builder.setMessage(getString(R.string.barcodescannerInstall));
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(getString(android.R.string.yes), dialogClickListener);
                    builder.setNegativeButton(getString(android.R.string.no), dialogClickListener);
                    builder.show();
                }
            }
        });
		
		Button okButton = (Button) this.findViewById(R.id.OkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okClicked();
				
			}
		});
		
		Button cancelButton = (Button) this.findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Read after the listeners are attached; onStart, which runs next, uses it to fill the
		// form.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mPack = (Pack) extras.get(EXTRA_PACKAGE);
			

		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Rebuilt on every start because the carrier preferences may have changed. The carrier
		// chosen before a stop stays chosen when it is still in the list.
		Object selected = mComboTracking.getSelectedItem();
		// selected is a map from the previous adapter. HashMap equality makes a fresh map with the
		// same Name and Icon equal to it, so indexOf finds it in the new list.
		List<TrackingProviderUI> filteredProviders = filterProviders(mPack);

		List<java.util.Map<String, Object>> list = new ArrayList<java.util.Map<String, Object>>();
		for(TrackingProviderUI provider : filteredProviders){
			java.util.Map<String, Object> map = new HashMap<String, Object>();
			map.put("Name", provider.getName());
			map.put("Icon", provider.getIcon());
			
			list.add(map);
		}
		
		ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(this, list, "Icon", "Name", false);
		mComboTracking.setAdapter(adapter);
		if (list.indexOf(selected) >= 0) {
			mComboTracking.setSelection(list.indexOf(selected));
		}
		
		mComboTracking.setEnabled(true);
		mTrackingNumber.setEnabled(true);
		mExtraInfo.setEnabled(true);
		
		// Only the first start fills the form from the pack; a restart keeps the user's edits.
		if(mPack != null && selected == null){
			TrackingProviderUI provider = TrackingProviderUI.valueOf(mPack.getTrackingProvider());
			// Never -1: filterProviders puts the pack's own carrier first whenever it is filtered
			// out.
			int index = filteredProviders.indexOf(provider);
			// The number goes first: its TextWatcher picks the first carrier that fits it, and the
			// pack's own carrier then replaces that guess.
			mTrackingNumber.setText(mPack.getTrackingNumber());
			mComboTracking.setSelection(index);

			// Builds and fills the extra field here as well, so the pack's saved value is shown
			// even before the spinner's selection callback runs.
			if(provider.hasExtra()){
				View eiv = findViewById(R.id.extraInfo);
				FrameLayout frame = (FrameLayout) eiv.findViewById(R.id.extraInfoFieldLayout);
				frame.removeAllViews();
				View extraView = getLayoutInflater().inflate(provider.getExtraLayout(), frame, false);
				frame.addView(extraView);
				
				UIControl uiControl = provider.getUIControl();
				uiControl.initView(extraView);
				uiControl.fillView(extraView, mPack.getExtraInfo());
				

			}
			
			mDescription.setText(mPack.getLabel());
		
		}
		
		// Shared text was set before the watcher existed, so matching runs here, and focus moves
		// on to the description.
		if(getIntent().getExtras() != null && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null){
			selectCarrier();
			mDescription.requestFocus();
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Além de liberar, mantem o estado como a primeira vez; um formulário só parado
		// (leitor de código de barras, outro app) guarda o que foi digitado
		if (isFinishing()) {
			mComboTracking.setSelection(0);
			mTrackingNumber.setText("");
			mExtraInfo.removeAllViews();
	        mDescription.setText("");
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the observer is never left registered past this
		// activity.
		contentResolver.unregisterContentObserver(mObserver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is used; a cancelled scan leaves the typed number as it was.
		if (requestCode == BARCODE_SCANNER && resultCode == Activity.RESULT_OK) {
            // Handle successful scan.
            String contents = data.getStringExtra("SCAN_RESULT");
			mTrackingNumber.setText(contents);
			selectCarrier();
            mDescription.requestFocus();
        }
	}

	/**
	 * Uses the first provider the matcher returns and maps it to the UI constant by enum name. If
	 * that carrier is not in the filtered list, the spinner is left as it is. Empty text changes
	 * nothing.
	 */
	private void selectCarrier() {
		String text = mTrackingNumber.getText().toString();
		if(!StringUtils.isEmpty(text)){
			List<TrackingProvider> providers = TrackingProviderMatcher.getMatchingProviders(text);
			if(providers.size() >= 1){
				TrackingProvider p = providers.get(0);
				TrackingProviderUI pui = TrackingProviderUI.valueOf(p.name());
				List<TrackingProviderUI> filteredProviders = filterProviders(mPack);
				
				int index = filteredProviders.indexOf(pui);
				
				if(index >= 0){
					mComboTracking.setSelection(index);
				}
				
			}
		}
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads back the pack that onSaveInstanceState stored under the same key.
		mPack = (Pack) savedInstanceState.getSerializable("mPack");    	
		super.onRestoreInstanceState(savedInstanceState);
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("mPack", mPack);
		
	}
	
	private String getRequiredFieldMessage(int field){
		String label = this.getString(field);

		// The field's label is formatted into the requiredField string, giving one message per
		// missing field.
		return this.getString(R.string.requiredField, label);
	}
	
	private boolean validate() {
		String erro = null;
		
		// Returns -1 when nothing is selected, which leaves provider null, so the extra check is
		// skipped.
		int index = mComboTracking.getSelectedItemPosition();
		List<TrackingProviderUI> providers = filterProviders(mPack);
		TrackingProviderUI provider = index >= 0 ? providers.get(index) : null;
		
		if (mComboTracking.getSelectedItem() == null) {
			erro = getRequiredFieldMessage(R.string.trackingProvider);
		}
		// This chain can overwrite the carrier message. Only one toast is shown: the number error,
		// the description error, or the extra error, in that order of precedence.
		if (mTrackingNumber.getText().length() == 0) {
			erro = getRequiredFieldMessage(R.string.trackingNumber);
		}
		else if (mDescription.getText().length() == 0){
			erro = getRequiredFieldMessage(R.string.description);
		}
		else{
			View view = mExtraInfo.findViewById(R.id.extraInfoField);
			if(provider != null && provider.hasExtra()){
				String extra = provider.getUIControl().getExtra(view);
				
				// An empty extra fails only for carriers that mark it required; optional extras
				// may stay blank.
				if(StringUtils.isEmpty(extra) && provider.hasExtra() && provider.isExtraRequired()){
					erro = getRequiredFieldMessage(provider.getExtraLabel());
				}
			}
		}
		
		if(erro != null){
			Toast.makeText(this, erro, Toast.LENGTH_SHORT).show();
		}
		
		return erro == null;
	}
	
	/**
	 * validate fails whenever no carrier is selected, so the position used below is never -1.
	 */
	private void okClicked() {
		
		if (validate()) {
			List<TrackingProviderUI> providers = filterProviders(mPack);
			
			TrackingProviderUI trackingProvider = providers.get(mComboTracking.getSelectedItemPosition());
			if(mPack == null){
				mPack = new Pack();
			}
			
			mPack.setTrackingProvider(trackingProvider.name());
			mPack.setTrackingNumber(mTrackingNumber.getText().toString());
			mPack.setLabel(mDescription.getText().toString());
			
			if(trackingProvider.hasExtra()){
					View view = mExtraInfo.findViewById(R.id.extraInfoField);
					String extra = trackingProvider.getUIControl().getExtra(view);
					mPack.setExtraInfo(extra);
			}
			else{
				// Switching to a carrier without an extra clears any value left from the old
				// carrier.
				mPack.setExtraInfo(null);
			}
			
			Uri uri = null;
			// A pack with an id is updated through its item URI. Otherwise it is inserted, and its
			// id is taken from the returned URI's last segment; for example, CONTENT_URI/12 gives
			// "12".
			if(mPack.getId() != null ) {
				   uri = Uri.parse(Pack.CONTENT_URI + "/" + mPack.getId());
				   contentResolver.update(uri, mPack.getContentValues(), null, null);
			} else {
				   uri = contentResolver.insert(Pack.CONTENT_URI, mPack.getContentValues());
				   mPack.setId(uri.getLastPathSegment());
			}

			// Uses the application context because this activity finishes on the next line while
			// the refresh may still be running.
			new RefreshTask(getApplicationContext()).execute(mPack);
			
			finish();
		}
	}
	
	/**
	 * Keeps enabled carriers whose preference, stored under the enum name, is true. When a carrier
	 * has no stored preference, it is kept unless DISABLE_NEW_CARRIERS is set. The pack's own
	 * carrier is inserted at position 0 if it was filtered out, which shifts every later position
	 * by one.
	 */
	private List<TrackingProviderUI> filterProviders(Pack pack){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean disableNewCarriers = prefs.getBoolean("DISABLE_NEW_CARRIERS", false);
		
		TrackingProviderUI[] providers = TrackingProviderUI.values();
		List<TrackingProviderUI> filteredProviders = new ArrayList<TrackingProviderUI>(providers.length);
		for(TrackingProviderUI provider : providers){
			if(provider.isEnabled() && prefs.getBoolean(provider.name(),  !disableNewCarriers)){
				filteredProviders.add(provider);
			}
		}
		
		if(pack != null){
			TrackingProviderUI provider = TrackingProviderUI.valueOf(pack.getTrackingProvider());
			if(!filteredProviders.contains(provider)){
				filteredProviders.add(0, provider);
			}
		}
		
		return filteredProviders;
	}
	
}
