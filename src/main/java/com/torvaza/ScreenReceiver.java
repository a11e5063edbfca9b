/*
 * Handles screen broadcasts in three steps. If any app is locked and mode is at least 0, running
 * permission is revoked once more than mode minutes have passed since the last unlock. The user is
 * sent home while the block alarm is set. AdHelper then starts or stops its service for the screen
 * state.
 */
package com.torvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean anyAppLocked = Prefs.hasLockedApps(context);
        boolean screenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
        Log.d("AlarmTest", "MyScreenReciver.Screen On: " + screenOn);

        int mode = Prefs.getMode(context);

        if (anyAppLocked && mode > -1) {
            // Unlocked 90 seconds ago gives 1.5; with mode 1 that is more, so permission is
            // revoked.
            float minsSinceUnlock = (System.currentTimeMillis() - Prefs.getTimeLastUnlock(context)) / (60 * 1000f);
            if (minsSinceUnlock > mode)
                Prefs.setAllowRunning(context, false);
        }

        if (BlockAlarm.alarmSet) {
            try {
                AdHelper.goHome(context, true);
            } catch (Exception e) {
                CrashReporter.getInstance(context).reportException(e, AdHelper.APP_CODE + ".MyScreenReciver");
            }
        }

        AdHelper.startStopServiceIfNeeded(context, anyAppLocked, screenOn);
    }
}
