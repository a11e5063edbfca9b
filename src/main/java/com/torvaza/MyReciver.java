package com.torvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Restores the alarm and service after boot or an app update. On screen unlock, it withdraws an
 * expired allowance.
 */
public class MyReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Context This=context;
		boolean alarmNeeded=Prefs.hasLockedApps(This);
		if (intent.getAction()==Intent.ACTION_BOOT_COMPLETED || intent.getAction()==Intent.ACTION_MY_PACKAGE_REPLACED) {
			AdHelper.setAlarm(This, false);
			boolean screenOn=((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
			AdHelper.startStopServiceIfNeeded(This, alarmNeeded, screenOn);
		}
		if (intent.getAction()==Intent.ACTION_USER_PRESENT) {
			int mode=Prefs.getMode(This);
			// Shake mode (-1) is excluded, because there the allowance ends only by a shake.
			// Example: mode 5 with the last unlock 6 minutes ago revokes it.
			if (alarmNeeded && mode > -1){
				float lockTime=(System.currentTimeMillis()-Prefs.getTimeLastUnlock(This)) / 60000.0f;
				if (lockTime > mode) {
					Prefs.setAllowRunning(This,false);
				}
			}
			AdHelper.startStopServiceIfNeeded(This, alarmNeeded, true);
			if (BlockAlarm.alarmSet && alarmNeeded)
				AdHelper.goHome(This, true);
		}
	}
}
