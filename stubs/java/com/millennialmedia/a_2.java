/*
 * Stand-in for the settings of the Millennial Media SDK, under the shortened name the app calls (the
 * SDK is not served here): the site id and two switches.
 */
package com.millennialmedia;

public class a_2 {
	String siteId;

	public void a(String siteId) {
		this.siteId = siteId;
	}

	public void a(boolean value) {
	}

	public void b(boolean value) {
	}
}
