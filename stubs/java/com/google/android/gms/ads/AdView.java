/*
 * Stand-in for the AdMob banner view of Google Mobile Ads (not served here). It reaches no network:
 * a load with an ad unit id shows a plain labelled banner, a load without one reports a failure to
 * the listener, on the main thread, as the real banner answers later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adUnitId == null || adUnitId.isEmpty()) {
					if (listener != null)
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				setBackgroundColor(Color.rgb(66, 133, 244));
				setTextColor(Color.WHITE);
				setText("AdMob banner " + adUnitId);
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		listener = null;
	}
}
