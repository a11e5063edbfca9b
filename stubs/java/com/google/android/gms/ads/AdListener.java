/*
 * Stand-in for the AdMob banner listener of Google Mobile Ads (not served here).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
