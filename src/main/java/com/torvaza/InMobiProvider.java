package com.torvaza;

import android.view.View;

import com.inmobi.ads.InMobiBanner;

/**
 * The screens start the load once the banner is attached.
 */
public class InMobiProvider extends AdProvider implements InMobiBanner.BannerAdListener {

	@Override
	public View createAdView(String adUnitId) {
		InMobiBanner banner = new InMobiBanner(host, Long.parseLong(adUnitId));
		banner.setListener(this);
		return banner;
	}

	@Override
	public void onAdLoadFailed(InMobiBanner banner, String status) {
		host.refreshAds();
	}
}
