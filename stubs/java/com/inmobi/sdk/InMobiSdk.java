/*
 * Stand-in for the start-up call of the InMobi SDK (not served here): there is nothing to start.
 */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
	public static void init(Context context, String accountId, JSONObject consent) {
	}
}
