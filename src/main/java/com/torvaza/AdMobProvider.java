/*
 * Builds an AdMob banner for the given unit id and starts its load at once; a failed load asks
 * host.refreshAds so the next network is tried.
 */
package com.torvaza;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdMobProvider extends AdProvider {

	@Override
	public View createAdView(String adUnitId) {
		AdView adView = new AdView(host);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				host.refreshAds();
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}
}
