/*
 * Stand-in for the exception of the Millennial Media SDK, under the shortened name the app catches
 * (the SDK is not served here).
 */
package com.millennialmedia;

@SuppressWarnings("serial")
public class e extends Exception {
	public e(String message) {
		super(message);
	}
}
