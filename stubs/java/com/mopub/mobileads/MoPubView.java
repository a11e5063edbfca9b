/*
 * Stand-in for the MoPub banner view (the MoPub SDK is not served here). It reaches no network: a
 * load with an ad unit id shows a plain labelled banner, a load without one reports no fill to the
 * listener, on the main thread, as the real banner answers later.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class MoPubView extends TextView {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAutorefreshEnabled(boolean enabled) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (adUnitId == null || adUnitId.isEmpty()) {
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
					return;
				}
				setBackgroundColor(Color.rgb(30, 30, 30));
				setTextColor(Color.WHITE);
				setText("MoPub banner " + adUnitId);
				listener.onBannerLoaded(MoPubView.this);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
