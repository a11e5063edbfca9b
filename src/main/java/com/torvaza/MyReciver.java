/*
 * On boot or app update, it re-arms the alarm and starts or stops the service according to whether
 * any app is locked and whether the screen is on. When the user unlocks the device, it revokes the
 * running permit if the lock delay has passed (never in shake mode) and restarts the service. It
 * also sends the user home if a locked screen was last in front.
 */
package com.torvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MyReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean alarmNeeded=Prefs.hasLockedApps(context);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			AdHelper.setAlarm(context, false);
			boolean screenOn=((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
			AdHelper.startStopServiceIfNeeded(context, alarmNeeded, screenOn);
		}
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			int mode=Prefs.getMode(context);
			if (alarmNeeded && mode > -1){
				float lockTime=(System.currentTimeMillis()-Prefs.getTimeLastUnlock(context)) / 60000.0f;
				if (lockTime > mode) {
					Prefs.setAllowRunning(context,false);
				}
			}
			AdHelper.startStopServiceIfNeeded(context, alarmNeeded, true);
			if (BlockAlarm.alarmSet && alarmNeeded)
				AdHelper.goHome(context, true);
		}
	}
}
