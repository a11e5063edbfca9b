/*
 * Maps an ad network key to a new provider and keeps it in a static field; "mediation" and "admob"
 * share one provider type, and unknown keys return and store null. resetProvider clears the stored
 * instance.
 */
package com.torvaza;

class AdProviderFactory {

	static private AdProvider currentProvider;

	static AdProvider createProvider(String pAdId)
	{
		if( pAdId.equals( "mobfox" ) ) {
			currentProvider = new MobfoxAdProvider();
		}
		else if( pAdId.equals( "mmedia" ) ) {
			currentProvider = new MmediaAdProvider();
		}
		else if( pAdId.equals( "mopub" ) ) {
			currentProvider = new MoPubAdProvider();
		}
		else if( pAdId.equals( "mediation" ) || pAdId.equals( "admob" ) ) {
			currentProvider = new AdMobProvider();
		}
		else if( pAdId.equals( "noad" ) ) {
			currentProvider = new NoAdProvider();
		}
		else if( pAdId.equals( "inmobi" ) ) {
			currentProvider = new InMobiProvider();
		}
		else {
			currentProvider = null;
		}
		
		return currentProvider;
	}
	
	static public void resetProvider() {
		currentProvider = null;
	}
}
