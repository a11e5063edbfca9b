/*
 * Stand-in for the MobFox banner view (the MobFox SDK is not served here). It reaches no network:
 * a load with an inventory hash shows a plain labelled banner, a load without one reports no fill
 * to the listener, on the main thread, as the real banner answers later.
 */
package com.mobfox.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class Banner extends TextView {
	public interface Listener {
		void onBannerError(Banner banner, Exception e);

		void onBannerLoaded(Banner banner);

		void onBannerClosed(Banner banner);

		void onBannerFinished();

		void onBannerClicked(Banner banner);

		void onNoFill(Banner banner);
	}

	private String inventoryHash;
	private Listener listener;

	public Banner(Context context, int width, int height, String inventoryHash, Listener listener) {
		super(context);
		this.inventoryHash = inventoryHash;
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (inventoryHash == null || inventoryHash.isEmpty()) {
					listener.onNoFill(Banner.this);
					return;
				}
				setBackgroundColor(Color.rgb(0, 150, 136));
				setTextColor(Color.WHITE);
				setText("MobFox banner " + inventoryHash);
				listener.onBannerLoaded(Banner.this);
			}
		});
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
