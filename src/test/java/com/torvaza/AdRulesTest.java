/*
 * Checks AdController's house-ad and notification rules and Login's banner fallback, each test on
 * fresh state from AppTestBase. House ads are entries joined by "--", with '|' between fields.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class AdRulesTest extends AppTestBase {
	private static final String VAULT = "1|v|label|Vault|c|d|com.example.vault||10";
	private static final String DIALOG = "2|d|label|Dialog|c|d|com.example.dialog||60";

	/**
	 * A dialog shown 30 minutes ago makes getAd pass over the Dialog entry to Vault, and once
	 * Vault's package is installed no entry is left.
	 */
	@Test
	public void houseAdSkipsInstalledAppsAndSpacesDialogs() {
		Prefs.setHouseTime(app, System.currentTimeMillis());
		Prefs.setHouseStr(app, VAULT + "--" + DIALOG);
		AdController controller = new AdController(app);
		assertEquals("Dialog", controller.getAd().getTitle());
		Prefs.setDialogTime(app, System.currentTimeMillis() - 30 * 60000L);
		assertEquals("Vault", controller.getAd().getTitle());
		install("com.example.vault", "Vault");
		assertNull(controller.getAd());
	}

	/**
	 * Notification 1238 stays away while the count is at 10 and the last one is 3 days old. At 5
	 * days old it is posted, the count restarts at 1 and the interval is stored as 370.
	 */
	@Test
	public void adNotificationsStopAtTenUntilFourDaysPass() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Prefs.setCantNotif(app, 10);
		Prefs.setLastNotif(app, System.currentTimeMillis() - 3 * 24 * 3600000L);
		new AdController(app).showAd(VAULT, false);
		assertNull(shadowOf(manager).getNotification(1238));

		Prefs.setLastNotif(app, System.currentTimeMillis() - 5 * 24 * 3600000L);
		new AdController(app).showAd(VAULT, false);
		assertNotNull(shadowOf(manager).getNotification(1238));
		assertEquals(1, Prefs.getCantNotif(app));
		assertEquals(370, Prefs.getIntervalNotif(app));
	}

	@Test
	public void noBannerOnceEveryNetworkFailed() {
		// Both networks get empty unit ids, so each load fails and refreshAds moves on until
		// AdManager.getAdView returns null and the bottom banner holder stays empty.
		Prefs.setAdPref(app, "admob||-1;mopub||-1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, ((ViewGroup) login.findViewById(R.id.layAdmob_bottom)).getChildCount());
	}
}
