/*
 * Scans the text of each incoming SMS for codes made of two letters, nine digits and two letters,
 * and opens the Package activity once per match, passing the code as EXTRA_TEXT. It does nothing
 * unless the SMS_INTERCEPTOR preference is true, and that preference defaults to true.
 */
package br.com.callanix.trackpack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSInterceptor extends BroadcastReceiver {
	/**
	 * Case-insensitive and not anchored, so "ab123456789cd" inside a longer sentence still
	 * matches.
	 */
	private Pattern PATTERN = Pattern.compile("([a-z]{2}[0-9]{9}[a-z]{2})", Pattern.CASE_INSENSITIVE);

	@Override
	public void onReceive(Context context, Intent intent) {
		Boolean smsInterceptor = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SMS_INTERCEPTOR", true);
		if (smsInterceptor) {
			List<String> trackingNumbers = new ArrayList<String>();
			Bundle bundle = intent.getExtras();
		    if (bundle != null) {
		        Object[] pdus = (Object[]) bundle.get("pdus");
		        SmsMessage[] msgs = new SmsMessage[pdus.length];
		        for (int i=0; i<msgs.length; i++) {
		            // Each PDU arrives as a raw byte array. Every part of a multi-part message is
		            // scanned on its own, so a code split across two parts is not found.
		            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);  
		            String messageBody = msgs[i].getMessageBody();
		            Matcher m = PATTERN.matcher(messageBody);
		            while (m.find()) {
		            	String trackingNumber = m.group(0);
		            	if (trackingNumber != null && !"".equals(trackingNumber)) {
		            		trackingNumbers.add(trackingNumber);
		            	}
		            }
		        }
		    }
		    
		    // Each match starts its own activity, duplicates included. NEW_TASK is required
		    // because the context here is not an activity.
		    for (String trackingNumber : trackingNumbers) {
		    	Intent add = new Intent(context, br.com.callanix.trackpack.Package.class);
		    	add.putExtra(Intent.EXTRA_TEXT, trackingNumber);
		    	add.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				add.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				add.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        context.getApplicationContext().startActivity(add);
		    }
		}
	}

}
