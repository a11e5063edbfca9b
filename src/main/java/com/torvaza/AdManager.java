package com.torvaza;

import android.view.View;

/**
 * Walks the banner networks of Prefs.getAdPref in order. Entries are separated by ";", each
 * "providerId|adUnitId|priority"; the priority tells the screens where and how the banner shows.
 */
public class AdManager {
	static final String DEFAULT_CONFIG = "admob|banner-main|-1;inmobi|1000|-1;mopub|banner-main|-1;mobfox|banner-main|-1;mmedia|banner-main|-1";

	private AdActivity host;
	private String[] entries;
	private int current;
	private int priority;

	public AdManager(AdActivity host) {
		this.host = host;
		entries = Prefs.getAdPref(host).split(";");
	}

	/**
	 * Builds the current entry's banner; entries whose provider is unknown are passed over. Null
	 * once the list is used up.
	 */
	public View getAdView() {
		for (; current < entries.length; current++) {
			String[] fields = entries[current].split("\\|", -1);
			AdProvider provider = AdProviderFactory.createProvider(fields[0]);
			if (provider != null && fields.length == 3) {
				priority = Integer.parseInt(fields[2]);
				provider.host = host;
				return provider.createAdView(fields[1]);
			}
		}
		return null;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Passes to the next network.
	 */
	public void stop() {
		current++;
	}
}
