/*
 * Stand-in for the InMobi banner view (the InMobi SDK is not served here). It reaches no network:
 * a load with a placement id above 0 shows a plain labelled banner, a load without one reports a
 * failure to the listener, on the main thread, as the real banner answers later.
 */
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InMobiBanner extends TextView {
	public interface BannerAdListener {
		void onAdLoadFailed(InMobiBanner banner, String status);
	}

	private long placementId;
	private BannerAdListener listener;

	public InMobiBanner(Context context, long placementId) {
		super(context);
		this.placementId = placementId;
	}

	public void setListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId <= 0) {
					if (listener != null)
						listener.onAdLoadFailed(InMobiBanner.this, "invalid placement");
					return;
				}
				setBackgroundColor(Color.rgb(255, 102, 0));
				setTextColor(Color.WHITE);
				setText("InMobi banner " + placementId);
			}
		});
	}
}
