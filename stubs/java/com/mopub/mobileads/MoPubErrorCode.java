/*
 * Stand-in for the MoPub error codes (the MoPub SDK is not served here).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
