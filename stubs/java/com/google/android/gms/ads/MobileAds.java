/*
 * Stand-in for the start-up call of Google Mobile Ads (not served here): there is nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
