/*
 * Builds a banner container sized to the widest standard slot the screen fits, then hands it, with
 * the ad unit id, to the media library and registers this class as listener. A library exception
 * during setup is reported and gives a null view. The status callback asks the host to refresh
 * ads, one callback logs, and the rest do nothing.
 */
package com.torvaza;

import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class MmediaAdProvider extends AdProvider implements com.millennialmedia.c.f {

	@Override
	public View createAdView(String adUnitId) {
		// Defaults to 320×50 dp. For example, a 1080 px screen at density 2.0 fits 480 dp (960 px)
		// but not 728 dp (1456 px), so the slot becomes 480×60.
		int height = 50;
		int width = 320;

		if( isScreenWiderThan( 728 ) ) {
			height = 90;
			width = 728;
		}
		else if( isScreenWiderThan( 480 ) ) {
			height = 60;
			width = 480;
		}

		try
		{
			// The container is sized in pixels, pinned to the parent's top and centered
			// horizontally.
			RelativeLayout layout = new RelativeLayout( host );

			int pixWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					width, host.getResources().getDisplayMetrics());
			int pixHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					height, host.getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					pixWidth, pixHeight );

			params.addRule (RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			layout.setLayoutParams(params);

			if( !com.millennialmedia.h.a() ) {
				com.millennialmedia.h.a( host.getApplication() );
			}
			com.millennialmedia.a_2 mmediaConfig = new com.millennialmedia.a_2();
			mmediaConfig.a(AdHelper.MMEDIA_SITE_ID);
			com.millennialmedia.h.a(mmediaConfig);

			com.millennialmedia.h.a(false);

			com.millennialmedia.c ad;
			ad = com.millennialmedia.c.a( adUnitId , layout );

			// Start fetching ads
			ad.a( this );
			ad.a( new com.millennialmedia.c.d().a( com.millennialmedia.c.a.c ) );

			return layout;
		}
		catch( com.millennialmedia.e ex ) {
			CrashReporter.getInstance( host ).reportException( ex, AdHelper.APP_CODE + ".MAD" );
			return null;
		}
	}

	/**
	 * Converts the dp width to pixels and compares it with the display's pixel width; an equal
	 * width counts as fitting.
	 */
	private boolean isScreenWiderThan( int width ) {
		int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				width, host.getResources().getDisplayMetrics());

		DisplayMetrics dm = host.getResources().getDisplayMetrics();

		return dm.widthPixels >= dpWidth;
	}

	@Override
	public void a(com.millennialmedia.c ad, com.millennialmedia.c.e errorStatus) {
		// The host reloads its ads when this callback fires.
		host.refreshAds();
	}

	@Override
	public void a(com.millennialmedia.c ad) {
		Log.i( "MM", "Inline Ad loaded." );
	}

	@Override
	public void b(com.millennialmedia.c ad) {
	}

	@Override
	public void c(com.millennialmedia.c ad) {
	}

	@Override
	public void a(com.millennialmedia.c ad, int width, int height, boolean needsTransition) {
	}

	@Override
	public void a(com.millennialmedia.c ad, int width, int height) {
	}

	@Override
	public void d(com.millennialmedia.c ad) {
	}

	@Override
	public void e(com.millennialmedia.c ad) {
	}

}
