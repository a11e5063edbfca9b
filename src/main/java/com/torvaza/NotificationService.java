/*
 * Notification listener that cancels each posted notification whose package is in the locked list,
 * so locked apps show nothing in the status bar. Errors are reported through CrashReporter, but
 * only once onCreate has stored the application context.
 */
package com.torvaza;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationService extends NotificationListenerService {
	Context appContext;
	@Override
	public void onCreate() {
		super.onCreate();
		this.appContext = getApplicationContext();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	// Called when a new notification is received.
		try {
			if(Build.VERSION.SDK_INT >= 21) {
				String pkgName=sbn.getPackageName();
				if (Prefs.getLockedAppList(this).contains(pkgName))
					cancelNotification(sbn.getKey());
			}
		} catch (Exception e) {
			if (appContext != null)
				CrashReporter.getInstance(appContext).reportException(e, AdHelper.APP_CODE+".onNotificationPosted");
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	// Called when a notification is removed from the notification bar.
	}

}
