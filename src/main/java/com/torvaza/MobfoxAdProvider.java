/*
 * Creates a 320 by 50 banner for the ad unit and starts loading it, with this class as listener.
 * An error or a no-fill both ask the host to refresh ads; other events are ignored.
 */
package com.torvaza;

import android.view.View;

import com.mobfox.sdk.banner.Banner;

public class MobfoxAdProvider extends AdProvider implements Banner.Listener {

	@Override
	public View createAdView(String adUnitId) {
		Banner banner = new Banner( host, 320, 50, adUnitId, this );
		banner.load();
		return banner;
	}

	@Override
	public void onBannerClicked(Banner banner) {
	}

	@Override
	public void onBannerClosed(Banner banner) {
	}

	@Override
	public void onBannerError(Banner banner, Exception e) {
		host.refreshAds();
	}

	@Override
	public void onBannerFinished() {
	}

	@Override
	public void onBannerLoaded(Banner banner) {
	}

	@Override
	public void onNoFill(Banner banner) {
		host.refreshAds();
	}

}
