/*
 * Base activity that forwards lifecycle events to the banner view a subclass stores in adView. It
 * pauses, resumes or destroys that view according to its concrete SDK type. Subclasses must set
 * adView, adManager and errorReporter before these callbacks run.
 */
package com.torvaza;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.mobfox.sdk.banner.Banner;
import com.mopub.mobileads.MoPubView;

public abstract class AdActivity extends Activity  {
    protected CrashReporter errorReporter;
    protected AdManager adManager;
    protected View adView;
    
    public void refreshAds(){
    	adManager.stop();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adView instanceof AdView) ((AdView) adView).destroy();
		if(adView instanceof MoPubView) ((MoPubView) adView).destroy();
		// The factory's provider state is reset only after the banner has been destroyed.
		AdProviderFactory.resetProvider();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(adView instanceof AdView) ((AdView) adView).resume();
			if(adView instanceof Banner) ((Banner) adView).onResume();
		}catch(Exception e){
			// A failing resume is reported with the ".onResume" tag instead of crashing the
			// activity.
			errorReporter.reportException(e, AdHelper.APP_CODE + ".onResume");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adView instanceof AdView) ((AdView) adView).pause();
		if(adView instanceof Banner) ((Banner) adView).onPause();
	}
}
