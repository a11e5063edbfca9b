/*
 * Application class that sets up the ad SDK at start and holds the static lock check and shake
 * detector used by other components. checkBlock reads the lock preferences and the foreground
 * package list. It then either restarts the unlock window, opens Login over a locked or guarded
 * app, or revokes the running permit. The shake listener shares state with it through
 * Prefs.isAllowRunning and BlockAlarm.alarmSet.
 */
package com.torvaza;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class MyApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// initialize the Android SDK
			com.millennialmedia.h.a(this);
			com.millennialmedia.a_2 config=new com.millennialmedia.a_2();
			config.a(AdHelper.MMEDIA_SITE_ID);
			config.a(true);
			config.b(true);
			com.millennialmedia.h.a(config);
			com.millennialmedia.h.a(false);
		} catch (Exception e) {
			// Prevent the SDK from causing a crash by catching and logging this
			// exception.
			Log.e("MM", "Error initializing the MM SDK");
		}
	}
	/**
	 * The lock applies only once the minutes since the last unlock exceed the mode. For example,
	 * an unlock 3.5 minutes ago with mode 3 is locked, and with mode -1 any elapsed time counts.
	 * On API levels above 20, the packages come from the foreground list or the recent-usage list,
	 * depending on Prefs.isTasksEnabled; older levels use the top task.
	 */
	public static void checkBlock(Context context, int cycle){		
		Log.d("AlarmTest", "MyApp.checkBlock executed: " + cycle);
		if (Prefs.hasLockedApps(context)) {
			boolean stopInSettings=Prefs.isSettingsMode(context);
			boolean uninstallActive=Prefs.isUninstallMode(context);
			boolean blockPlay=Prefs.isGplayMode(context);
			float elapsedMinutes=(System.currentTimeMillis()-Prefs.getTimeLastUnlock(context))/60000.0f;
			int mode=Prefs.getMode(context);
			boolean timeLocked=elapsedMinutes>mode;
			if (timeLocked) {// only act once the lock time has elapsed
				List<String> tasks;
				boolean newApi=Build.VERSION.SDK_INT > 20;
				if (newApi) {
					if (Prefs.isTasksEnabled(context))
						tasks = AdHelper.getForegroundAppPackages(context);
					else
						tasks = AdHelper.getRecentUsagePackages(context);
				}
				else
					tasks = AdHelper.getTopTaskPackages(context);
				// cameraActive marks, by name fragments, packages such as galleries, cameras,
				// media and contacts, which stop the permit from being revoked. settingsActive
				// marks the installers, the Play Store and Settings, each only when its matching
				// preference is on.
				boolean blockOpen = false, thisAppActive = false, cameraActive = false, settingsActive = false;
				if (tasks.size() > 0) {
					thisAppActive = tasks.contains(BlockAlarm.class.getPackage().getName());
					for (String pkgName : tasks) {
						if (pkgName.contains("chooser") 
								|| pkgName.contains("cooliris")
								|| (pkgName.equals("android") && !newApi)
								|| pkgName.contains("gallery")
								|| pkgName.contains("video")
								|| pkgName.contains("player") 
								|| pkgName.contains("media") 
								|| pkgName.contains("camera") 
								|| (pkgName.contains("contact") && !pkgName.equals("com.android.providers.contacts")) 
								|| pkgName.contains("documentsui")
								|| pkgName.contains("com.android.systemui")
								|| pkgName.contains("com.google.android.gm")
								|| pkgName.equals("com.google.android.gms"))
							cameraActive = true;
						if ((pkgName.contains("com.android.packageinstaller") && uninstallActive) 
								|| (pkgName.contains("com.google.android.packageinstaller") && uninstallActive) 
								|| (pkgName.contains("com.android.vending") && blockPlay) 
								|| (pkgName.contains("com.android.settings") && stopInSettings)) 
							settingsActive=true;
					}
					// chequeamos los guardados, solo si uno sigue bloqueado activamos el flag
					List<String> lockedList = Prefs.getLockedAppList(context);
					// retainAll changes tasks in place to the locked packages that are currently
					// open.
					tasks.retainAll(lockedList);
					if (tasks.size() > 0)
						blockOpen = true;
					else if (settingsActive)
						blockOpen = true;
					// Read by the shake listener and by MyReciver to decide whether to send the
					// user home.
					BlockAlarm.alarmSet = thisAppActive || blockOpen;
					boolean unlock=Prefs.isAllowRunning(context);
					if (blockOpen) { //chequeamos que no esten entrando a nuestra aplicación
						if (unlock) {
							// While the permit holds, each check restarts the unlock timer, so an
							// open locked app stays usable.
							Prefs.setTimeLastUnlock(context, System.currentTimeMillis());									
						}
						else if (!thisAppActive) {
							// Login opens only when this app is not already in front, so it does
							// not stack over its own screens.
							Intent i = new Intent(context, Login.class);
							i.putExtra("goWhats", true);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
							context.startActivity(i);
						}
					}
					else if (!thisAppActive && !cameraActive && unlock && mode >= 0) {
						Prefs.setAllowRunning(context, false);
					}					
				}
			}
		}
	}
	private static ShakeDetector shakeDetector;
	private static SensorManager sensorManager;
	private static Sensor accelerometer;
	/**
	 * Registers a new detector each call, after unregistering the one registered before, so only
	 * the latest listens.
	 */
	public static void startShakeDetection(final Context context){
		stopShakeDetection(context);
		sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake() {
				// Acts only in shake mode while the permit holds: it goes home if a locked screen
				// was last in front, shows the app name, and revokes the permit.
				boolean allowRunning=Prefs.isAllowRunning(context);
				if (Prefs.getMode(context) == -1 && allowRunning) {
					if (BlockAlarm.alarmSet)
						AdHelper.goHome(context, true);					
					Toast.makeText(context, R.string.app_name, Toast.LENGTH_SHORT).show();
					Prefs.setAllowRunning(context, false);
				}
			}
		});
		sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
		
	}
	/**
	 * Does nothing before the first start; the static fields are kept for the next start.
	 */
	public static void stopShakeDetection(Context context){
		if (sensorManager != null && shakeDetector != null)
			sensorManager.unregisterListener(shakeDetector);
	}
}
