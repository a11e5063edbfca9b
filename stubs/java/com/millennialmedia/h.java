/*
 * Stand-in for the start-up class of the Millennial Media SDK, under the shortened name the app calls
 * (the SDK is not served here). It only keeps whether it was started.
 */
package com.millennialmedia;

import android.app.Application;

public class h {
	private static boolean started;

	public static void a(Application application) throws e {
		started = application != null;
	}

	public static boolean a() {
		return started;
	}

	public static void a(a_2 config) {
	}

	public static void a(boolean locationEnabled) {
	}
}
