/*
 * Runs the donation screen through Google Play in-app billing for four fixed donation products.
 * onCreate starts billing setup and shows the wait text. When setup finishes, getSkuDescriptions
 * labels the buttons from the store inventory, and the buttons are shown again. A button click
 * starts the purchase flow for the SKU stored in the button's tag. The purchase result comes back
 * through onActivityResult into the helper, which calls mPurchaseFinishedListener. That listener
 * reports the donation to analytics, consumes the purchase, and opens a dialog that closes the
 * activity when dismissed.
 */
package br.com.callanix.trackpack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.callanix.trackpack.billing.IabHelper;
import br.com.callanix.trackpack.billing.IabResult;
import br.com.callanix.trackpack.billing.Inventory;
import br.com.callanix.trackpack.billing.Purchase;
import br.com.callanix.trackpack.billing.SkuDetails;
import br.com.callanix.trackpack.util.AnalyticsUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Donate extends BaseActivity {
	
	private static final String SKU_DONATION_001 = "donation_001";
	private static final String SKU_DONATION_002 = "donation_002";
	private static final String SKU_DONATION_005 = "donation_005";
	private static final String SKU_DONATION_010 = "donation_010";
	
	/**
	 * The SKUs whose details are requested from the store in one inventory query.
	 */
	private static final List<String> ALL_SKUS = Arrays.asList(SKU_DONATION_001, SKU_DONATION_002, SKU_DONATION_005, SKU_DONATION_010);
	/**
	 * Amount for each SKU, used only as the value reported to analytics after a successful
	 * purchase; for example, donation_005 maps to 5.0.
	 */
	protected static final java.util.Map<String, Double> PRICES = new HashMap<String, Double>();
	
	static{
		PRICES.put(SKU_DONATION_001, 1.0);
		PRICES.put(SKU_DONATION_002, 2.0);
		PRICES.put(SKU_DONATION_005, 5.0);
		PRICES.put(SKU_DONATION_010, 10.0);
	}
	
	/**
	 * Billing helper owned by this activity; it is created in onCreate and disposed and set to
	 * null in onDestroy.
	 */
	private IabHelper mHelper;
	private static final String TAG = "TrackPack";
	/**
	 * Request code used to match the purchase flow's result when it returns through
	 * onActivityResult.
	 */
	private static final int REQUESTCODE_PURCHASE = 10001;

	private TextView mWait;
	private Button mDonate001;
	private Button mDonate002;
	private Button mDonate005;
	private Button mDonate010;
	/**
	 * Store inventory from the last query; it stays null until the query callback runs, and the
	 * purchase listener skips analytics and consumption while it is null.
	 */
	private Inventory inventory;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);

		mWait = (TextView)findViewById(R.id.wait);
		
		mDonate001 = (Button)findViewById(R.id.donate_001);
		// The tag carries the SKU, so a single click handler can serve all four buttons.
		mDonate001.setTag(SKU_DONATION_001);
		
		mDonate002 = (Button)findViewById(R.id.donate_002);
		mDonate002.setTag(SKU_DONATION_002);
		
		mDonate005 = (Button)findViewById(R.id.donate_005);
		mDonate005.setTag(SKU_DONATION_005);
		
		mDonate010 = (Button)findViewById(R.id.donate_010);
		mDonate010.setTag(SKU_DONATION_010);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup runs asynchronously, so the wait screen set below stays up until this callback
		// loads the descriptions and hides it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                
                getSkuDescriptions();
    			setWaitScreen(false);
            }
        });
        
        setWaitScreen(true);
    }
	
	private void getSkuDescriptions(){
		// Passing true asks the helper to include SKU details for ALL_SKUS as well as owned
		// purchases, which lets the button labels come from the store.
		mHelper.queryInventoryAsync(true, ALL_SKUS,
				new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						Donate.this.inventory = inventory;
						
						// The regex strips the first parenthesised part and the spaces around it,
						// such as "Small (Some App)" becoming "Small". Because .+ is greedy,
						// everything from the first "(" to the last ")" is removed.
						mDonate001.setText(inventory.getSkuDetails(SKU_DONATION_001).getTitle().replaceAll("\\s*\\(.+\\)\\s*", ""));
						mDonate002.setText(inventory.getSkuDetails(SKU_DONATION_002).getTitle().replaceAll("\\s*\\(.+\\)\\s*", ""));
						mDonate005.setText(inventory.getSkuDetails(SKU_DONATION_005).getTitle().replaceAll("\\s*\\(.+\\)\\s*", ""));
						mDonate010.setText(inventory.getSkuDetails(SKU_DONATION_010).getTitle().replaceAll("\\s*\\(.+\\)\\s*", ""));
					}
				});
	}
	
    @Override
	public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("  + requestCode + "," + resultCode + "," + data);
        // The helper returns true when the result belongs to its purchase flow; any other result
        // goes on to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    public void onDonateClicked(View view) {
    	Log.d(TAG, "Donate clicked.");
    	// The wait screen hides the buttons, so a second purchase can't be started while this one
    	// is in progress.
    	setWaitScreen(true);
    	Log.d(TAG, "Launching purchase: " + view.getTag());
        mHelper.launchPurchaseFlow(this, (String)view.getTag(), REQUESTCODE_PURCHASE, mPurchaseFinishedListener);
    }
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
            	alert(getString(R.string.donate_canceled));
            } else {
                Log.d(TAG, "Purchase successful.");
                String sku = purchase.getSku();
                if (Donate.this.inventory != null){
                	SkuDetails sd = Donate.this.inventory.getSkuDetails(sku);
                	AnalyticsUtil.onDonationCompleted(purchase.getOrderId(), PRICES.get(sku), sku, sd.getTitle());
                	// Consuming the purchase lets the same donation product be bought again.
                	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                // The thanks dialog appears whether or not the inventory was loaded; either dialog
                // finishes the activity.
                alert(getString(R.string.donate_thanks));
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };
    
    void setWaitScreen(boolean set) {
        mWait.setVisibility(set ? View.VISIBLE : View.GONE);
        mDonate001.setVisibility(set ? View.GONE : View.VISIBLE);
        mDonate002.setVisibility(set ? View.GONE : View.VISIBLE);
        mDonate005.setVisibility(set ? View.GONE : View.VISIBLE);
        mDonate010.setVisibility(set ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Both the OK button and cancelling the dialog, by back press or by touching outside it,
     * finish the activity, so each purchase outcome ends the screen.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Donate.this.finish();
			}
		});
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Donate.this.finish();
			}
		});
        bld.create().show();
    }
}
