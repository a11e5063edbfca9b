/*
 * Stand-in for the settings of the Millennial Media SDK, under the shortened name the app calls (the
 * SDK is not served here): nothing is kept.
 */
package com.millennialmedia;

public class a_2 {
	public void a(String siteId) {
	}

	public void a(boolean value) {
	}

	public void b(boolean value) {
	}
}
