/*
 * Opened from a notification, it reads the "pkg" extra and logs action 3 with it. It then opens
 * that package's store listing through a market URI and finishes at once.
 */
package com.torvaza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class TraceNotif extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent sentIntent) {
		try{
			// Extras come from getIntent(), the intent the activity holds, not from the sentIntent
			// parameter.
			Bundle extras = getIntent().getExtras();
			if (extras!=null){
				String pkg = extras.getString("pkg");
				AdHelper.sendActionLog(this, 3, pkg, null);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+pkg));
				startActivity(intent);
			}
		}catch(Exception e){
			// A missing store app throws when the activity starts and is reported here; finish
			// runs in every case.
			CrashReporter.getInstance(this).reportException(e, AdHelper.APP_CODE+".traceNotif");
		}
		System.gc();
        finish();
	}
}
