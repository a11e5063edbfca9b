package com.torvaza;

import android.view.View;

/**
 * One banner network. AdManager sets host before createAdView; a provider asks host.refreshAds
 * when its banner fails, so that the next network is tried.
 */
public abstract class AdProvider {
	protected AdActivity host;

	public abstract View createAdView(String adUnitId);
}
