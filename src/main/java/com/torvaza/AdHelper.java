package com.torvaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Telephony;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * App-wide constants and helpers: installed apps, what is in front, alarms and the background
 * service, dialogs, photos and the reports to the maker's server.
 */
public class AdHelper {
	public static final String APP_CODE = "applock";
	public static final String APP_PACKAGE = "com.torvaza";
	public static final String INMOBI_ACCOUNT_ID = "inmobi-account-id";
	public static final String MMEDIA_SITE_ID = "mmedia-site-id";
	public static final String ADMOB_APP_ID = "admob-app-id";

	public static final String GMAIL_PACKAGE = "com.google.android.gm";
	public static final String HANGOUTS_PACKAGE = "com.google.android.talk";
	public static final String BBM_PACKAGE = "com.bbm";
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String MESSENGER_PACKAGE = "com.facebook.orca";
	public static final String MESSENGER_NEUE_PACKAGE = "com.facebook.mlite";
	public static final String LINE_PACKAGE = "jp.naver.line.android";
	public static final String VIBER_PACKAGE = "com.viber.voip";
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String WHATSAPP_PACKAGE = "com.whatsapp";
	public static final String TELEGRAM_PACKAGE = "org.telegram.messenger";
	public static final String SNAPCHAT_PACKAGE = "com.snapchat.android";
	public static final String TWITTER_PACKAGE = "com.twitter.android";
	public static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	private static final String LOG_URL = "http://www.appmaker.example/log.php";
	/** TimeAlarm runs a stats round every 120 alarms, or at every alarm of this interval. */
	static final int STATS_INTERVAL = 7200000;
	/** With apps locked outside shake mode, the alarm also expires unlocks while the screen is off. */
	private static final int LOCK_INTERVAL = 60000;

	/**
	 * Null for a null, empty or uninstalled package.
	 */
	public static AppInfo getAppInfo(Context context, String pkg) {
		if (pkg == null || pkg.isEmpty())
			return null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
			return new AppInfo(pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info), pkg);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The app that opens images by default; the platform's gallery when none or several claim it.
	 */
	public static String getDefaultGalleryPackage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("image/*");
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null || info.activityInfo == null || info.activityInfo.packageName.equals("android"))
			return "com.android.gallery3d";
		return info.activityInfo.packageName;
	}

	public static String getDefaultSmsPackage(Context context) {
		return Telephony.Sms.getDefaultSmsPackage(context);
	}

	/**
	 * Packages of the processes running in the foreground.
	 */
	public static List<String> getForegroundAppPackages(Context context) {
		List<String> packages = new ArrayList<String>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo process : processes)
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null)
					packages.addAll(Arrays.asList(process.pkgList));
		return packages;
	}

	/**
	 * The package last moved to the foreground within the past hour, from usage stats; empty when
	 * none is known.
	 */
	public static List<String> getRecentUsagePackages(Context context) {
		List<String> packages = new ArrayList<String>();
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		UsageEvents events = usm.queryEvents(now - 3600000, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String last = null;
		while (events != null && events.getNextEvent(event))
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
				last = event.getPackageName();
		if (last != null)
			packages.add(last);
		return packages;
	}

	@SuppressWarnings("deprecation")
	public static List<String> getTopTaskPackages(Context context) {
		List<String> packages = new ArrayList<String>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0 && tasks.get(0).topActivity != null)
			packages.add(tasks.get(0).topActivity.getPackageName());
		return packages;
	}

	/**
	 * The running processes tell what is in front only where they show other apps than this one.
	 */
	public static void updateForegroundState(Context context) {
		List<String> packages = getForegroundAppPackages(context);
		packages.remove(context.getPackageName());
		Prefs.setTasksEnabled(context, packages.size() > 0);
	}

	/**
	 * True when usage access is granted, or not needed (below API 21).
	 */
	public static boolean hasUsageStatsPermission(Context context) {
		if (Build.VERSION.SDK_INT < 21)
			return true;
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Keeps TimeAlarm repeating, at LOCK_INTERVAL while apps are locked outside shake mode, else at
	 * STATS_INTERVAL. A running alarm of the same interval is kept unless force is set.
	 */
	public static void setAlarm(Context context, boolean force) {
		int interval = Prefs.hasLockedApps(context) && Prefs.getMode(context) != -1 ? LOCK_INTERVAL : STATS_INTERVAL;
		Intent intent = new Intent(context, TimeAlarm.class);
		if (!force && interval == Prefs.getAlarmInterval(context)
				&& PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null)
			return;
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pending);
		Prefs.setAlarmInterval(context, interval);
	}

	public static void scheduleBlockAlarm(Context context, int ms) {
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, BlockAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, ms, pending);
		BlockAlarm.alarmId = ms;
	}

	/**
	 * While needed, the service runs and its block check runs with the screen on; with the screen
	 * off the check pauses. Not needed, both stop.
	 */
	public static void startStopServiceIfNeeded(Context context, boolean needed, boolean screenOn) {
		Intent service = new Intent(context, ReciverService.class);
		if (needed && screenOn) {
			if (!ReciverService.isBlockCheckRunning(context)) {
				context.startService(service);
				ReciverService.startBlockCheck(context.getApplicationContext());
			}
		} else {
			ReciverService.pauseBlockCheck();
			if (!needed)
				context.stopService(service);
		}
	}

	public static void goHome(Context context, boolean newTask) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		if (newTask)
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(home);
	}

	/**
	 * Shows text, or the string resId when text is null.
	 */
	public static void showToast(Context context, String text, int resId, int duration) {
		Toast.makeText(context, text != null ? text : context.getString(resId), duration).show();
	}

	/**
	 * A button is added only for a non-null listener; message is shown when given, else
	 * messageRes.
	 */
	public static Dialog createDialog(Activity activity, int titleRes, String message, int messageRes, int iconRes,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		return createDialogWithThreeButtons(activity, titleRes, message, messageRes, iconRes, positive, negative, null, 0);
	}

	public static Dialog createDialogWithThreeButtons(Activity activity, int titleRes, String message, int messageRes, int iconRes,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
			DialogInterface.OnClickListener neutral, int neutralTextRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleRes);
		builder.setIcon(iconRes);
		if (message != null)
			builder.setMessage(message);
		else
			builder.setMessage(messageRes);
		if (positive != null)
			builder.setPositiveButton(R.string.Ok, positive);
		if (negative != null)
			builder.setNegativeButton(R.string.cancel, negative);
		if (neutral != null)
			builder.setNeutralButton(neutralTextRes, neutral);
		return builder.create();
	}

	public static DialogInterface.OnClickListener createDismissListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * -1 when the device has no front camera.
	 */
	public static int findFrontCameraId(Context context) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return id;
		}
		return -1;
	}

	public static void createNoMediaFile(File dir) {
		try {
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The largest power of 2 that keeps both sides at least as large as asked.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		return sampleSize;
	}

	/**
	 * The photos that PhotoSaver stored, newest first; null when there are none.
	 */
	public static List<File> listCustomImages(Context context) {
		File[] files = new File(context.getExternalFilesDir(null) + "/data/multilock").listFiles();
		List<File> images = new ArrayList<File>();
		if (files != null)
			for (File file : files)
				if (file.getName().endsWith(".jpg"))
					images.add(file);
		if (images.isEmpty())
			return null;
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return images;
	}

	public static void writeFile(File file, String text, boolean append) throws IOException {
		FileWriter writer = new FileWriter(file, append);
		writer.write(text);
		writer.close();
	}

	/**
	 * Logs an action on the maker's server: 1 first run, 2 store click, 3 notification tap, 4 daily
	 * use (with the count of uses). The reply goes to cb.
	 */
	public static void sendActionLog(Context context, int type, String pkg, StringCallback cb) {
		CrashReporter reporter = CrashReporter.getInstance(context);
		reporter.collectDeviceInfo(context, false);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("type", type + "");
		data.put("ctry", reporter.simCountry == null || reporter.simCountry.equals("") ? "xx" : reporter.simCountry);
		data.put("lang", Locale.getDefault().getLanguage());
		data.put("id", reporter.deviceId);
		data.put("app", APP_CODE);
		data.put("v", reporter.appVersion);
		if (pkg != null)
			data.put("pkg", pkg);
		if (type == 4)
			data.put("uses", Prefs.getUsages(context) + "");
		new HttpPostTask(data, cb).execute(LOG_URL);
	}
}
