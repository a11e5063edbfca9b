/*
 * Picks a promotional entry, shown as a notification or house ad, from a cached server string, and
 * refreshes that string by posting device stats. getAd posts stats whenever the stored reply is
 * more than 30 minutes old, then parses the cached string. accept stores any reply containing a
 * pipe, with its time, so later getAd calls read it. parseAds splits entries on "--", filters them
 * by installed packages, groups them by priority 1 to 4, and picks one at random weighted by each
 * entry's count. showAd caps notifications at ten until four days pass, and createDialog builds a
 * standalone image dialog.
 */
package com.torvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class AdController implements StringCallback {
	private Context context;
	CrashReporter reporter;

	static String packageName = "com.multilock";
	/**
	 * Minutes a stored reply stays fresh before getAd posts stats again.
	 */
	private static int intervalMinutes = 30;
	private static String adUrl = "http://www.appmaker.example/newad3.php";
	
	AdController(Context context) {
		this.context = context;
		reporter = CrashReporter.getInstance(context);
	}

	/**
	 * Nothing is sent while the device id is still null; cb receives the server reply.
	 */
	void sendStats(StringCallback cb, int appType) {
		// With false, device fields are filled only on the first call, while deviceId is still
		// null.
		reporter.collectDeviceInfo(context, false);

		HashMap<String, String> data = new HashMap<String, String>();
		String country = reporter.simCountry;
		// An empty SIM country, for example on a device with no SIM, is sent as "xx".
		if (country.equals("")) {
			country = "xx";
		}
		data.put("type", appType + "");
		data.put("ctry", country);
		data.put("lang", Locale.getDefault().getLanguage());
		data.put("id", reporter.deviceId);
		data.put("app", AdHelper.APP_CODE);
		data.put("v", reporter.appVersion);

		if (reporter.deviceId != null) {
			new HttpPostTask(data, cb).execute(adUrl);
		}
	}

	/**
	 * Returns null when the cache parses but no entry passes the filters, and the built-in default
	 * when the cache is empty, has no pipe, or any step throws.
	 */
	public ParsedEntry getAd() {
		try {
			long current = System.currentTimeMillis();
			// For example, a reply stored 45 minutes ago gives 2,700,000 ms / 60,000 = 45.0, which
			// is over 30, so stats are posted.
			float deltaMins = (current - Prefs.getHouseTime(context))
					/ (float) (60 * 1000);
			if (deltaMins > intervalMinutes) {
				// Passing this routes the reply to accept, which stores it for parsing.
				sendStats(this, 1);
			}

			String str = Prefs.getHouseStr(context);

			if ((!str.equals("")) && str.contains("|")) {
				return parseAds( str );
			}
			else {
				return defaultHouseAd();
			}
		} catch (Exception e) {
			reporter.reportException(e, AdHelper.APP_CODE + ".getHouseAd");
			return defaultHouseAd();
		}
	}
	
	private ParsedEntry defaultHouseAd() {
		// Uses the same pipe-separated format as server entries, pointing at this class's
		// packageName and a bundled drawable.
		String temp = "0|xx|"+R.drawable.mini+"||||"+packageName+"||100";
		ParsedEntry entry = new ParsedEntry();
		entry.parse( temp );
		return entry;
	}

	/**
	 * Returns null for null input or when no entry qualifies.
	 */
	private ParsedEntry parseAds( String str ) {
		if (str != null) {
			String[] lines = str.split("--");
			Map<Integer, ArrayList<ParsedEntry> > entryList = new HashMap< Integer, ArrayList<ParsedEntry> >();
			// counts[p-1] sums the weights of the kept entries with priority p, and it is the
			// bound that pickWeighted draws from.
			int[] counts = new int[4];
			for( int i = 0; i < counts.length; i++ ) {
				counts[i] = 0;
			}

			for (String line : lines) {
				ParsedEntry entry = new ParsedEntry();
				if (entry.parse(line)) {
					boolean bAppVersion = true;
					// False only when a required package is named and is not installed.
					if ((AdHelper.getAppInfo(context, entry.getRequiredPackage()) == null)
							&& (!entry.getRequiredPackage().equals(""))) {
						bAppVersion = false;
					}

					boolean bDestIntent = true;
					// True when the target app is already installed.
					if (AdHelper.getAppInfo(context, entry.getTargetPackage()) == null) {
						bDestIntent = false;
					}

					int priority = entry.getPriority();
					// Entries outside priorities 1 to 4, such as 0 or 5, are dropped.
					if (priority < 1 || priority > counts.length) {
						continue;
					}

					// Priorities 1 to 3 need the required app installed or none named, and the
					// target app not installed; priority 4 is always kept.
					if ((bAppVersion && (!bDestIntent)) || (priority == 4)) {
						if( !entryList.containsKey(priority) ) {
							ArrayList<ParsedEntry> curList = new ArrayList<ParsedEntry>();
							entryList.put( priority, curList );
						}
						entryList.get( priority ).add( entry );
						// Priorities 1..4 map to indices 0..3
						counts[priority-1] += entry.getCount();
					}
				}
			}

			if( entryList.size() > 0 ) {
				// The first priority-2 entry's count doubles as a minimum gap in minutes since the
				// last dialog. For example, with count 60 and a dialog 90 minutes ago, a
				// priority-2 entry is picked; otherwise the choice falls through to priority 1,
				// then 3, then 4.
				if( entryList.containsKey( 2 ) ) {
					ArrayList<ParsedEntry> currentList = entryList.get(2);
					int adInterval = currentList.get(0).getCount();
					float minSinceLastDialog = (System.currentTimeMillis() - Prefs
							.getDialogTime(context)) / (float)(60 * 1000);
					if( minSinceLastDialog > adInterval ) {
						// If the priority-2 weights total zero, this returns null rather than
						// falling through.
						return pickWeighted( currentList, counts[1] );
					}
				}
				if( entryList.containsKey( 1 ) ) {
					return pickWeighted( entryList.get(1), counts[0] );
				}
				else if( entryList.containsKey( 3 ) ) {
					return pickWeighted( entryList.get(3), counts[2] );
				}
				else if( entryList.containsKey( 4 ) ) {
					return pickWeighted( entryList.get(4), counts[3] );
				}
			}
		}
		return null;
	}

	/**
	 * cantNotif counts shown notifications; at ten, nothing more shows until four days after the
	 * last one. bIgnoreTime skips the cap and leaves the count and time unchanged, recording an
	 * update-check time instead.
	 */
	void showAd(final String adStr, boolean bIgnoreTime) {
		int cantNotif = Prefs.getCantNotif(context);
		long lastTime = Prefs.getLastNotif(context);
		long currentTime = System.currentTimeMillis();

		// Four days is 345,600,000 ms, which still fits in an int. The reset also sets the
		// interval pref to 360.
		if (cantNotif >= 10
				&& (currentTime - lastTime) > (4 * 24 * 60 * 60 * 1000)) {
			cantNotif = 0;
			Prefs.setCantNotif(context, 0);
			Prefs.setIntervalNotif(context, 360);
		}

		if (cantNotif < 10 || bIgnoreTime) {
			ParsedEntry entry = parseAds( adStr );

			if( entry != null ) {
				notifyAd(entry);
				// The incremented count is saved only in the timed branch.
				cantNotif++;
				if( !bIgnoreTime ) {
					Prefs.setCantNotif(context, cantNotif);
					Prefs.setLastNotif(context, System.currentTimeMillis());
					addDailyCount(entry.getCount());
				}
				else {
					Prefs.setUpdateChecked(context, System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Tapping the notification opens TraceNotif with the target package in the "pkg" extra. The
	 * fixed id 1238 makes each new notification replace the last one, and FLAG_UPDATE_CURRENT
	 * refreshes the extra.
	 */
	private void notifyAd(ParsedEntry entry) {
		Intent notificationIntent = new Intent( context, TraceNotif.class );
		notificationIntent.putExtra("pkg", entry.getTargetPackage());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setLargeIcon(
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.icon)).setSmallIcon(R.drawable.icon)
				.setContentTitle(entry.getTitle())
				.setContentText(entry.getHeadline()).setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setTicker(entry.getTitle());
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		// Assigned after build, and it leaves out DEFAULT_SOUND, so the explicit sound set on the
		// builder is kept.
		notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = ( NotificationManager ) context
				.getSystemService( ns );
		mNotificationManager.notify( 1238, notification );
	}

	/**
	 * The check runs before adding, so the total can pass 1920 by one step; for example, 1900 + 50
	 * stores 1950.
	 */
	private void addDailyCount(int count) {
		int curCount = Prefs.getIntervalNotif(context);
		if (curCount < 1920) {
			Prefs.setIntervalNotif(context, curCount + count);
		}
	}

	/**
	 * Walks running totals of the weights and returns the first entry whose total reaches the
	 * random value in [0, count). For example, with weights 3 and 5, values 0 to 2 pick the first
	 * entry and 3 to 7 the second. Returns null when the total is zero or below.
	 */
	private ParsedEntry pickWeighted( ArrayList<ParsedEntry> li, int count ) {
		if (count <= 0) {
			return null;
		}
		Random random = new Random();
		int nRand = random.nextInt(count);
		int curPos = 0;
		for (ParsedEntry e : li) {
			curPos += e.getCount();
			if (nRand < curPos) {
				return e;
			}
		}
		// Reached only when count exceeds the sum of the list's weights.
		return null;
	}

	@Override
	public void accept(String str) {
		// A null reply or one without a pipe is ignored, so the old cache and its time stay, and
		// the next getAd posts again.
		if( ( str != null ) && str.contains("|") ) {
			Prefs.setHouseTime(context, System.currentTimeMillis());
			Prefs.setHouseStr(context, str);
		}
	}
	
	/**
	 * Needs no instance state; a button is added only when its listener is non-null, and the image
	 * loads through imgLoader into the inflated layout.
	 */
	public static Dialog createDialog( Activity ctx, ImageLoader imgLoader, String title, String message, String imgUrl, DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener )
	{
        View checkFreeLayout
        = LayoutInflater.from( ctx ).inflate(R.layout.fbprodialog, null);
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ctx );
        alertDialogBuilder.setCancelable(true);

        if( posListener != null ) {
        	alertDialogBuilder.setPositiveButton( R.string.yes, posListener );
        }
        if( negListener != null ) {
        	alertDialogBuilder.setNegativeButton( R.string.no, negListener );
        }
        
        final TextView ttl = (TextView) checkFreeLayout.findViewById(R.id.txtProTitle);
        final TextView desc = (TextView) checkFreeLayout.findViewById(R.id.txtProDes);
        final ImageView dest = (ImageView) checkFreeLayout.findViewById(R.id.imgPro);
        
        ttl.setText( title );
        desc.setText( message );
        
        imgLoader.displayImage( imgUrl, dest, true );
        
        alertDialogBuilder.setView(checkFreeLayout);
                                       
        return alertDialogBuilder.create();

	}

}
