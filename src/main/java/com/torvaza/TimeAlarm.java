/*
 * Runs on each alarm. When apps are locked, it calls the service start/stop helper with the screen
 * state and clears allow-running once the screen is off and more than mode minutes have passed
 * since the last unlock. A cycle counter in Prefs gates the stats check, which sends stats type 4
 * or 3. The callback, accept, passes the result and the idle flag to the same AdController.
 */
package com.torvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class TimeAlarm extends BroadcastReceiver implements StringCallback {
	AdController scheduler;
	boolean longIdle = false;

	public void onReceive(Context context, Intent intent) {
		boolean started = Prefs.hasLockedApps(context);
		int mode = Prefs.getMode(context);		
		try{
			int ms = Prefs.getAlarmInterval(context);
			if(started){
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				AdHelper.startStopServiceIfNeeded(context, started, powerManager.isScreenOn());
				
				float minutesFromLastUnlock = (System.currentTimeMillis()-Prefs.getTimeLastUnlock(context))/60000.0F;
				// Mode -1 turns the timeout off. With mode 5, a screen that is off and an unlock 6
				// minutes ago, running is no longer allowed.
				if((!powerManager.isScreenOn())&&(minutesFromLastUnlock>mode)&&(mode>-1)){		
					Prefs.setAllowRunning(context, false);
				}
			}
			
			int currentCycle = Prefs.getAlarmCycle(context)+1;
			// The counter lives in Prefs, so it carries over from one alarm to the next.
			Prefs.setAlarmCycle(context, currentCycle);
			
			// At the two-hour stats interval every alarm runs the check.
			if((currentCycle>=120)||(ms==AdHelper.STATS_INTERVAL)){
				Prefs.setAlarmCycle(context, 0);
				float minutesFromLastNotification = (System.currentTimeMillis()-Prefs.getLastNotif(context))/60000.0F;	
				float minutesFromLastUpdate = (System.currentTimeMillis()-Prefs.getUpdateChecked(context))/60000.0F;
				float dayIntervalInMinutes = Prefs.getIntervalNotif(context);
				if((minutesFromLastNotification > dayIntervalInMinutes)||(minutesFromLastUpdate>24*60)){
					scheduler = new AdController(context);
					// On the first run both timestamps start at zero, so the update branch below
					// still sees a gap of more than a day and sends type 4.
					if(Prefs.getLastNotif(context)==0){
						Prefs.setLastNotif(context, System.currentTimeMillis());
						Prefs.setUpdateChecked(context, System.currentTimeMillis());
					}
					// The daily update check takes priority. The notification time is not advanced
					// then, so a later qualifying check can send type 3.
					if(minutesFromLastUpdate>24*60){
						longIdle = true;
						scheduler.sendStats(this, 4);
						Prefs.setUpdateChecked(context, System.currentTimeMillis());
					}else if(minutesFromLastNotification > dayIntervalInMinutes){
						longIdle = false;
						scheduler.sendStats(this, 3);
						Prefs.setLastNotif(context, System.currentTimeMillis());
					}
				}
			}
	    }catch(Exception e){
			CrashReporter.getInstance(context).reportException(e, AdHelper.APP_CODE + ".TimeAlarm");
		}
	}

	@Override
	public void accept(String result) {
		// This relies on scheduler and longIdle having been set by onReceive on this same instance
		// before sendStats.
		scheduler.showAd(result, longIdle);
	}
}
