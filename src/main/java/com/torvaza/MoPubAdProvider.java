/*
 * Creates a full-width banner 50 dp tall, sets the ad unit id and starts one load with
 * auto-refresh off, listening to its events. Only a failed load does anything: it asks the host to
 * refresh ads.
 */
package com.torvaza;

import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubAdProvider extends AdProvider implements MoPubView.BannerAdListener {

	@Override
	public View createAdView(String adUnitId) {
		MoPubView adView = new MoPubView(host);

		adView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				AdHelper.dpToPx( host, 50 )
		));

		adView.setAdUnitId( adUnitId );
		adView.loadAd();
		// With auto-refresh off, new ads come only through host.refreshAds.
		adView.setAutorefreshEnabled( false );
		adView.setBannerAdListener( this );
		return adView;
	}

	@Override
	public void onBannerClicked(MoPubView view) {
	}

	@Override
	public void onBannerCollapsed(MoPubView view) {
	}

	@Override
	public void onBannerExpanded(MoPubView view) {
	}

	@Override
	public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
		host.refreshAds();
	}

	@Override
	public void onBannerLoaded(MoPubView view) {
	}

}
