/*
 * Asks whether the user wants to donate: Yes opens the Donate screen, No just closes, and no
 * answer is stored.
 */
package br.com.callanix.trackpack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SuggestDonate extends BaseActivity {
	
	private Button mButtonYes;
	private Button mButtonNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.suggestdonate);
		
		mButtonYes = (Button) findViewById(R.id.yes);
		mButtonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SuggestDonate.this, Donate.class));
				// Finishing here keeps this prompt off the back stack, so leaving Donate does not
				// return to it.
				finish();
			}
		});
		mButtonNo = (Button) findViewById(R.id.no);
		mButtonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
