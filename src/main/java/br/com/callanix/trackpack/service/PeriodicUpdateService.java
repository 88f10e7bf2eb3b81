/*
 * Runs a full refresh with notifications each time the alarm delivers its intent. It also turns
 * the refresh-period preference index into an alarm interval in milliseconds.
 */
package br.com.callanix.trackpack.service;

import android.app.IntentService;
import android.content.Intent;

public class PeriodicUpdateService extends IntentService {

	public PeriodicUpdateService() {
		super("TrackPack Update Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TrackingUtil.refreshAll(this, true);
	}

	/**
	 * Index 3 gives 2*60*60 = 7200 seconds, returned as 7,200,000 ms. Index 0 gives 0, and any
	 * unknown index falls back to two hours.
	 */
	public static int getAlarmInterval(int option) {
		int segundos;
		switch (option) {
			case 0: segundos = 0;
				break;
			case 1: segundos = 30*60;
				break;
			case 2: segundos = 60*60;
				break;
			case 3: segundos = 2*60*60;
				break;
			case 4: segundos = 6*60*60;
				break;
			case 5: segundos = 24*60*60;
				break;
			case 6: segundos = 2*24*60*60;
				break;
			case 7: segundos = 7*24*60*60;
				break;
			default: segundos = 2*60*60;
				break;
		}
		
		return segundos*1000;
	}

}
