/*
 * Reschedules the periodic refresh alarm through TrackingUtil.setupAlarm whenever this receiver
 * gets any broadcast.
 */
package br.com.callanix.trackpack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.callanix.trackpack.service.TrackingUtil;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TrackingUtil.setupAlarm(context);
	}

}
