/*
 * Checks which ad banner each screen puts in its ad slot for a given ad preference string, and
 * that an entry that cannot produce a banner gives way to the next entry. Each case saves a
 * preference with Prefs.setAdPref, builds a fresh activity and reads the single child of the slot
 * through bannerIn.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

public class BannerTest extends AppTestBase {

	/**
	 * Advances the main looper by three seconds so queued banner work runs, then requires exactly
	 * one child in the slot and returns it.
	 */
	private static View bannerIn(Activity screen, int slot) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewGroup container = (ViewGroup) screen.findViewById(slot);
		assertEquals(1, container.getChildCount());
		return container.getChildAt(0);
	}

	@Test
	public void eachScreenShowsConfiguredBannerAndFailurePassesToNext() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(bannerIn(login, R.id.layAdmob_bottom) instanceof AdView);

		// Entries are separated by ';' and fields by '|'. The empty-id mopub entry and the unknown
		// network both fail, so the InMobiBanner with id 7 is shown, and it appears in the top
		// slot rather than the bottom one used with no preference.
		Prefs.setAdPref(app, "mopub||0;unknown|x|0;inmobi|7|0");
		login = Robolectric.buildActivity(Login.class).setup().get();
		View banner = bannerIn(login, R.id.layAdmob_top);
		assertEquals("InMobi banner 7", ((InMobiBanner) banner).getText().toString());

		Prefs.setAdPref(app, "mobfox||-1;mmedia|site-1|-1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup mmedia = (ViewGroup) bannerIn(main, R.id.admob_layoutmain);
		assertEquals("Millennial Media banner site-1", ((TextView) mmedia.getChildAt(0)).getText().toString());

		File photos = new File(app.getExternalFilesDir(null), "data/multilock");
		photos.mkdirs();
		new File(photos, "Picture_1.jpg").createNewFile();
		Prefs.setAdPref(app, "mopub|unit-9|-2");
		ImageZoomActivity gallery = Robolectric.buildActivity(ImageZoomActivity.class).setup().get();
		assertTrue(bannerIn(gallery, R.id.layAdmob) instanceof MoPubView);
		// The gallery's slot height must equal 54 dp converted to pixels by AdHelper.dpToPx.
		assertEquals(AdHelper.dpToPx(app, 54), gallery.findViewById(R.id.layAdmob).getLayoutParams().height);
	}
}
