/*
 * Full-screen pager over the files from AdHelper.listCustomImages, showing each file's
 * modification date and its index, with buttons to rotate, zoom and delete the current image and a
 * banner ad. The position field is the shared cursor: the page listener updates it, and
 * showFileInfo, rotation, zoom and delete all read it to find the current ImageCardView by its
 * tag. Rotation builds up per page and resets to zero when the page changes. The activity finishes
 * itself in onPause, so each return to the viewer starts from onCreate again.
 */
package com.torvaza;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvaza.image.ImageCardView;
import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ImageZoomActivity extends LockActivity {
	
	private PhotoPagerAdapter adapter;
	private int position = 0, rotation = 0;
	private List<File> images;
	private CustomViewPager pager;
	TextView nameView, countView;
	RelativeLayout adContainer;
	int adSizeState;
	Activity parentActivity;
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, including one caused by a dialog or the screen turning off, ends the viewer.
		finish();
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.imageviewer);
		nameView = (TextView) findViewById(R.id.txtName);
		countView =  (TextView) findViewById(R.id.txtNro);
		adManager = new AdManager(this);
		
		// loadImages finishes the activity and returns false when there are no images, so the ad
		// and the file info are skipped in that case.
		if (loadImages()) {
			loadAd();
			showFileInfo();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		
		super.onUserLeaveHint();
		try {
			// A null galleryHost or a failing finish throws, and the exception is swallowed here.
			parentActivity = MainActivity.galleryHost;
			parentActivity.finish();
		} catch (Exception ex) {
			
		}
		
	}
	
	private void showFileInfo() {
		Date d = new Date(images.get(position).lastModified());
		// Date and time use the device's locale formats.
		nameView.setText(DateFormat.getDateFormat(this).format(d) + " " + DateFormat.getTimeFormat(this).format(d));
		// The index is shown one-based: position 0 of 5 images reads 1/5.
		countView.setText((position + 1) + "/" + images.size());
	}
	
	protected void showAd() {
		// The ad is attached only when the priority from AdManager is below 3, and a
		// PlaceholderView is never attached.
		if (adSizeState < 3) {
			if (adView != null && !(adView instanceof PlaceholderView) && adContainer != null) {
				adContainer.removeAllViews();
				adContainer.addView(adView);
				if (adView instanceof InMobiBanner)
					((InMobiBanner) adView).load();

			}
		}
	}
	
	/**
	 * Runs showAd on the main thread after the delay posted by loadAd; exceptions are reported,
	 * not rethrown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				showAd();				
			} catch (Exception e) {
				CrashReporter.getInstance(ImageZoomActivity.this).reportException(e, AdHelper.APP_CODE + ".ShowAd");
			}			
		}
	};
	
	protected void loadAd() {
		try {
			adManager = new AdManager(this);
			adView = adManager.getAdView();
			if (adView == null)
				return;
			adSizeState = adManager.getPriority();
			adContainer = (RelativeLayout) findViewById(R.id.layAdmob);
			// The container is 50 dp high, or 54 dp for priority -2, converted to pixels; at
			// density 2.0, 50 dp becomes 100 px.
			int adHeight = 50;
			if (adSizeState == -2)
				adHeight = 54;
			adHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources()
							.getDisplayMetrics());
			adContainer.getLayoutParams().height = adHeight;
			// Attaching the view is deferred by 100 ms through the handler rather than done
			// inline.
			if (handler != null)
				handler.sendEmptyMessageDelayed(0, 100);
		} catch (Exception ex) {
			CrashReporter.getInstance(this).reportException(ex, AdHelper.APP_CODE + ".ImageLoadAd");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	private boolean loadImages() {
		

		images = AdHelper.listCustomImages(this);
		// deleteImage also calls this to rebuild the adapter after a file is removed, and each
		// call puts the pager back on the first page.
		if (images != null && images.size() > 0) {
			adapter = new PhotoPagerAdapter(this, images);	
			pager = (CustomViewPager) findViewById(R.id.imagepager);
			
			pager.setOnPageChangeListener(new PageListener());
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);
			return true;
		} else {
			finish();
			return false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//take care of rotation
		super.onConfigurationChanged(newConfig);
		applyRotation(true);
	}	
	
	@Override
	public void onStop() {
		
		super.onStop();
		System.gc();
	}
	/**
	 * Each page change moves the shared cursor, drops the built-up rotation and refreshes both
	 * labels.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int p) {
        	position = p;
        	rotation = 0;
        	showFileInfo();
        }
    }
	
	@Override
	public void setLocked(boolean value) {
		// The value passed in becomes the pager's paging flag unchanged.
		pager.setPagingEnabled(value);
	}
	
	public void rotateLeft(View view) {
		// Rotation builds up without bounds in 90-degree steps: two left taps give -180.
		rotation -= 90;
		applyRotation(false);
	}
	
	public void rotateRight(View view) {
		rotation += 90;
		applyRotation(false);
	}
	
	private void applyRotation(boolean viewReady) {
		// Pages are found by their Integer position tag; if the current page's view is not found,
		// nothing happens.
		ImageCardView cardView = (ImageCardView) pager.findViewWithTag(Integer
				.valueOf(position));
		if (cardView != null) {
			cardView.setRotatedBitmap(cardView.getDisplayBitmap().getBitmap(), rotation, viewReady);
			// After a configuration change the card is also zoomed back to 1.0.
			if (viewReady)
				cardView.zoomTo(1.0f, 200.0f);
		}
	}
	public void zoomIn(View view) {
		applyZoom(1);
	}
	
	public void zoomOut(View view) {
		applyZoom(-1);
	}
	
	private void applyZoom(int mode) {
		
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
	    int height = display.getHeight();
		// Zoom centres on the middle of the display; integer division means a width of 1081 px
		// gives x = 540.
		float x = width / 2, y = height / 2;
		
		ImageCardView cardView = (ImageCardView) pager.findViewWithTag(Integer.valueOf(position));
		// The direction is stored on the card before zoomAtPoint is called; zoomIn passes 1 and
		// zoomOut passes -1.
		cardView.zoomDirection = mode;
		cardView.zoomAtPoint(x, y);
			
	}
	public void deleteImage(View view) {
		if (images != null && images.size() > position) {
			File file = images.get(position);
			if (file != null) { 
				// The result of delete is not checked; the list is reread and the view returns to
				// the first image.
				file.delete();
				position = 0;
				if (loadImages())
					showFileInfo();
			}
		}
	}
	@Override
	public void refreshAds() {
		try {
			super.refreshAds();
			// The ad view swap is posted to the UI thread and replaces whatever the container
			// held.
			runOnUiThread(new Runnable() {
				public void run() {
					adContainer.removeAllViews();
					
					adView = adManager.getAdView();
					
					if (adView != null) {
						adContainer.addView(adView);
					}

				}
			});

		} catch (Exception ex) {
			CrashReporter.getInstance(this).reportException(ex, AdHelper.APP_CODE + ".noAdFound");
		}

	}
}
