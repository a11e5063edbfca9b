/*
 * Gathers device and build details and sends exception reports by HTTP post, and installs itself
 * as the default uncaught-exception handler. getInstance keeps one shared instance, whose
 * constructor saves the previous default handler before replacing it. reportException posts a
 * short stack when a method tag is given, or a full report with device details and causes when it
 * is null. A static flag then drops further reports for ten seconds. Ad and web-view crashes are
 * reported and swallowed; other crashes are reported, given four seconds to upload, and then
 * passed to the saved handler or end the process.
 */
package com.torvaza;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Fields without private are read by AdController when it builds its stats post.
	 */
	String appVersion;
	private String appPackage;
	String androidVersion;
	String deviceModel;
	String deviceId;
	String locale;
	String simCountry;

	private String filePath;
	private String board;
	private String brand;
	private String device;
	private String display;
	private String fingerprint;
	private String host;
	private String buildId;
	private String model;
	private String product;
	private String tags;
	private long buildTime;
	private String buildType;
	private String buildUser;

	private Thread thread;
	private Throwable throwable;
	private Context context;
	/**
	 * When true, reportException also writes the stack trace to a file under the app's external
	 * files dir.
	 */
	private static boolean saveReportsLocally = false;
	private SimpleDateFormat dateFormat;
	private String reportUrl;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashReporter instance;
	/**
	 * Set once the saved handler has been called or the upload wait was interrupted; a later
	 * uncaught exception then exits the process.
	 */
	private static boolean exiting;
	/**
	 * True from a report's start until ten seconds later; reports made meanwhile are dropped.
	 */
	private static boolean reporting;

	public CrashReporter(Context context) {
		this.context = context;
		// Twelve-hour time with no date, used only as the last part of report file names.
		dateFormat = new SimpleDateFormat("hhmmss");
		reportUrl = "http://www.appmaker.example/error.php";

		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@SuppressWarnings("deprecation")
	private long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	@SuppressWarnings("deprecation")
	private long getTotalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}



	/**
	 * With bAll true every field is refreshed; with false the fields are filled only while
	 * deviceId is null. simCountry becomes "xx" only when there is no telephony service, and may
	 * otherwise be empty. Failures are reported under their own tag.
	 */
	void collectDeviceInfo(Context context, boolean bAll) {
		try {
			if (bAll || deviceId == null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// Get Version informations
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appVersion = pi.versionName;
				appPackage = pi.packageName;

				deviceModel = android.os.Build.MODEL; // Device model

				androidVersion = android.os.Build.VERSION.RELEASE; // Androidversion

				board = android.os.Build.BOARD;
				brand = android.os.Build.BRAND;
				device = android.os.Build.DEVICE;
				display = android.os.Build.DISPLAY;
				fingerprint = android.os.Build.FINGERPRINT;
				host = android.os.Build.HOST;
				buildId = android.os.Build.ID;
				model = android.os.Build.MODEL;
				product = android.os.Build.PRODUCT;
				tags = android.os.Build.TAGS;
				buildTime = android.os.Build.TIME;
				buildType = android.os.Build.TYPE;
				buildUser = android.os.Build.USER;

				locale = Locale.getDefault().toString();

				TelephonyManager mTelephonyMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (mTelephonyMgr != null) {
					simCountry = mTelephonyMgr.getSimCountryIso();
				} else {
					simCountry = "xx";
				}
			}
		} catch (Exception e) {
			reportException( e, AdHelper.APP_CODE + ".RecoltInformations" );
		}
	}

	private String buildDeviceReport() {
		// Forces a full refresh so the report shows current values.
		collectDeviceInfo(context, true);
		StringBuilder builder = new StringBuilder();

		builder.append("Version : ");
		builder.append(appVersion);
		builder.append("\n");

		builder.append("Package : ");
		builder.append(appPackage);
		builder.append("\n");

		builder.append("FilePath : ");
		builder.append(filePath);
		builder.append("\n");

		builder.append("Phone Model :");
		builder.append(deviceModel);
		builder.append("\n");

		builder.append("Android Version : ");
		builder.append(androidVersion);
		builder.append("\n");

		builder.append("Board : ");
		builder.append(board);
		builder.append("\n");

		builder.append("Brand : ");
		builder.append(brand);
		builder.append("\n");

		builder.append("Device : ");
		builder.append(device);
		builder.append("\n");

		builder.append("Display : ");
		builder.append(display);
		builder.append("\n");

		builder.append("Finger Print : ");
		builder.append(fingerprint);
		builder.append("\n");

		builder.append("Host : ");
		builder.append(host);
		builder.append("\n");

		builder.append("ID : ");
		builder.append(buildId);
		builder.append("\n");

		builder.append("Model : ");
		builder.append(model);
		builder.append("\n");

		builder.append("Product : ");
		builder.append(product);
		builder.append("\n");

		builder.append("Tags : ");
		builder.append(tags);
		builder.append("\n");

		builder.append("Time : ");
		builder.append(buildTime);
		builder.append("\n");

		builder.append("Type : ");
		builder.append(buildType);
		builder.append("\n");

		builder.append("User : ");
		builder.append(buildUser);
		builder.append("\n");

		builder.append("Total Internal memory : ");
		builder.append(getTotalStorage());
		builder.append("\n");

		builder.append("Available Internal memory : ");
		builder.append(getAvailableStorage());
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Builds a header, the device report and the full stack, then appends each cause in turn.
	 */
	private String buildStackReport(Throwable gError) {
		StringBuilder report = new StringBuilder();
		Date curDate = new Date();
		report.append("Error Report collected on : ");
		report.append(curDate.toString());
		report.append("\n");
		report.append("\n");
		report.append("Informations :");
		report.append("\n");
		report.append("==============");
		report.append("\n");
		report.append("\n");
		report.append(buildDeviceReport());
		report.append("\n\n");
		report.append("Stack : \n");
		report.append("======= \n");
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		gError.printStackTrace(printWriter);
		report.append(stackTrace.toString());

		report.append("\n");
		report.append("Cause : \n");
		report.append("======= \n");

		// Getting the Cause of the Exception
		Throwable cause = gError.getCause();
		while (cause != null) {
			// Clears the shared writer's buffer so each cause is appended on its own.
			stackTrace.getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			report.append(stackTrace.toString());
			cause = cause.getCause();

		}
		printWriter.close();
		report.append("****  End of current Report ***");
		return report.toString();
	}

	/**
	 * Produces "desc-appcode-country-locale-hhmmss" and fills in device fields first if they were
	 * never collected.
	 */
	private String buildFileName(String desc) {
		if (deviceModel == null) {
			collectDeviceInfo(context, true);
		}
		String fileName = "{desc}-" + AdHelper.APP_CODE + "-" + simCountry + "-" + locale + "-"
				+ dateFormat.format(new Date());
		return fileName.replace("{desc}", desc);
	}

	@Override
	public void uncaughtException(Thread initThread, Throwable te) {
		thread = initThread;
		throwable = te;

		String callStack = Log.getStackTraceString(te);
		// Returning without calling the saved handler ends only the failing thread and leaves the
		// process running.
		if( thread.getName().startsWith("AdWorker") ) {
			Log.w("ADMOB", "AdWorker thread thrown an exception.", te);
			reportException( te, AdHelper.APP_CODE + ".AdWorker" );
			return;
		}
		if( callStack.contains("MMWebView") ) {
			reportException( te, AdHelper.APP_CODE + ".MMWebView" );
			return;
		}
		if( callStack.contains("android.webkit.WebView") ) {
			reportException( te, AdHelper.APP_CODE + ".WebView" );
			return;
		}
		if( callStack.contains( "null result when primitive expected" ) ) {
			reportException( te, AdHelper.APP_CODE + ".NullWhenPrimitive" );
			return;
		}
		if( callStack.contains( "stopLoadContent" ) ) {
			reportException( te, AdHelper.APP_CODE + ".stopLoadContent" );
			return;
		}

		if (throwable != null) {
			try
			{
				// A null method tag selects the full report with device details.
				reportException( throwable, null );
				// Let a bit of time for the upload
				Thread.sleep(4000);
			}
			catch(InterruptedException e)
			{
				// An interrupted wait marks the process as exiting, so it ends at once below.
				exiting = true;
			}
		}
		// The first fatal crash goes to the saved handler; a second one, or an interrupted wait,
		// exits with status 0.
		if (exiting) {
			System.exit(0);
		} else {
			exiting = true;
			defaultHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Writes only the stack trace, in a file named by buildFileName from the method tag.
	 */
	private void saveReportToFile(Throwable gError, String method) {
		File filePath = new File(context.getExternalFilesDir("") + "/logs",
				buildFileName( method ));
		if (!filePath.exists()) {
			filePath.mkdirs();
		}

		try {
			String reportContent = Log.getStackTraceString(gError);
			AdHelper.writeFile(filePath, reportContent, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends whatever device values collectDeviceInfo last stored, which are null if it has not run
	 * yet.
	 */
	public void reportException(Throwable gError, String method) {
		// This also drops any report raised by collectDeviceInfo while buildStackReport is
		// running, because the flag is already set.
		if( reporting ) 
			return;
		
		reporting = true;

		if( saveReportsLocally ) {
			saveReportToFile( gError, method );
		}
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("app", AdHelper.APP_CODE);
		data.put("id", deviceId);
		data.put("android", androidVersion);
		data.put("version", appVersion);
		data.put("model", deviceModel);
		data.put("ex", gError.toString());
		// A method tag sends the plain stack trace; without one, buildStackReport adds device
		// details and causes.
		if( method != null ) {
			data.put( "method", method );
			data.put("stack", Log.getStackTraceString(gError));
		}
		else {
			data.put("stack", buildStackReport(gError));
		}

		new HttpPostTask(data, null).execute(
				reportUrl
				);
		
		// Allow only one exception report every 10 seconds
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					Thread.sleep(10000);
					reporting = false;
				}
				catch(Exception e)
				{
					
				}
			}
		}).start();
	}

	/**
	 * The context passed on the first call is the one kept; later contexts are ignored.
	 */
	public static CrashReporter getInstance(Context context) {
		if (instance == null) {
			instance = new CrashReporter(context);
		}
		return instance;
	}
}
