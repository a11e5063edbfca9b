/*
 * Returns a placeholder view in place of an ad and ignores the ad unit id.
 */
package com.torvaza;

import android.view.View;

public class NoAdProvider extends AdProvider {

	@Override
	public View createAdView(String adUnitId) {
		return new PlaceholderView(host);
	}
	
}
