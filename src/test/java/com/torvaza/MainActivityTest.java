/*
 * Covers the main screen. It checks locking and unlocking a listed app and the service that
 * follows the lock state, the lock-time stepper, sharing, the built-in promo and the order of
 * permission prompts. Each test seeds installed packages or preferences, builds MainActivity, then
 * checks views, stored preferences and the intents, services and dialogs Robolectric recorded.
 */
package com.torvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Resource id the ImageView's drawable was created from, so icons can be compared by id.
	 */
	private static int drawableOf(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void lockToggleIsStoredShownAndRunsTheService() {
		install(AdHelper.WHATSAPP_PACKAGE, "WhatsApp");
		install("com.example.other", "Not in the list");
		MainActivity main = start();
		ListView list = (ListView) main.findViewById(R.id.lstApps);
		shadowOf(list).populateItems();
		// Only the WHATSAPP_PACKAGE entry is listed; the other installed package is left out.
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("WhatsApp", ((TextView) row.findViewById(R.id.txtApp)).getText().toString());
		assertEquals(R.drawable.btn_off, drawableOf(row, R.id.imgBtn));
		assertEquals(View.GONE, main.findViewById(R.id.layMin).getVisibility());

		row.findViewById(R.id.imgBtn).performClick();
		// Each locked package is stored with a leading ';', so one locked app reads ';' followed
		// by its package name.
		assertEquals(";" + AdHelper.WHATSAPP_PACKAGE, Prefs.getLockedApps(app));
		assertEquals(R.drawable.btn_on, drawableOf(row, R.id.imgBtn));
		assertEquals(R.drawable.locked, drawableOf(row, R.id.imgLock));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layMin).getVisibility());
		// Locking the first app starts ReciverService and the block check. Unlocking the last one
		// stops both and hides layMin again.
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(ReciverService.isBlockCheckRunning(app));

		row.findViewById(R.id.imgBtn).performClick();
		assertFalse(Prefs.hasLockedApps(app));
		assertEquals(R.drawable.unlocked, drawableOf(row, R.id.imgLock));
		assertEquals(View.GONE, main.findViewById(R.id.layMin).getVisibility());
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(ReciverService.isBlockCheckRunning(app));
	}

	@Test
	public void toggleKeepsLockedAppsWhoseNamesContainEachOther() {
		install(AdHelper.WHATSAPP_PACKAGE, "WhatsApp");
		// The pre-locked ".w4b" entry contains the WHATSAPP_PACKAGE name, which shows toggling
		// matches whole entries. Adding appends ";" plus the package after ";pkg.w4b", and
		// removing takes off only that entry, leaving ";pkg.w4b".
		Prefs.addLockedApp(app, AdHelper.WHATSAPP_PACKAGE + ".w4b");
		ListView list = (ListView) start().findViewById(R.id.lstApps);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.imgBtn).performClick();
		assertEquals(";" + AdHelper.WHATSAPP_PACKAGE + ".w4b;" + AdHelper.WHATSAPP_PACKAGE, Prefs.getLockedApps(app));
		list.getChildAt(0).findViewById(R.id.imgBtn).performClick();
		assertEquals(";" + AdHelper.WHATSAPP_PACKAGE + ".w4b", Prefs.getLockedApps(app));
	}

	@Test
	public void lockTimeStepsThroughShakeImmediatelyAndMinutes() {
		install(AdHelper.WHATSAPP_PACKAGE, "WhatsApp");
		Prefs.addLockedApp(app, AdHelper.WHATSAPP_PACKAGE);
		MainActivity main = start();
		TextView label = (TextView) main.findViewById(R.id.txtMins);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertEquals(app.getString(R.string.minDisable), label.getText().toString());

		// One step down from the default is shake mode, stored as -1. It registers one sensor
		// listener and sets a two-hour alarm interval (7200000 ms).
		click(main, R.id.btnSub);
		assertEquals(-1, Prefs.getMode(app));
		assertEquals(app.getString(R.string.shake), label.getText().toString());
		assertEquals(R.drawable.ic_shake, drawableOf(main.getWindow().getDecorView(), R.id.imgIcon));
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertEquals(7200000, Prefs.getAlarmInterval(app));

		// One step up reaches mode 0: the sensor listener is removed and the interval becomes one
		// minute (60000 ms).
		click(main, R.id.btnAdd);
		assertEquals(0, Prefs.getMode(app));
		assertEquals(R.drawable.ic_now, drawableOf(main.getWindow().getDecorView(), R.id.imgIcon));
		assertEquals(0, shadowOf(sensors).getListeners().size());
		assertEquals(60000, Prefs.getAlarmInterval(app));
		click(main, R.id.btnAdd);
		assertEquals("1 minutes", label.getText().toString());
		// From 1 minute, nine more steps reach 60, and one step down from 60 shows 30, so the
		// minute steps are not evenly spaced.
		for (int i = 0; i < 9; i++)
			click(main, R.id.btnAdd);
		assertEquals(60, Prefs.getMode(app));
		assertEquals(R.drawable.ic_time, drawableOf(main.getWindow().getDecorView(), R.id.imgIcon));
		click(main, R.id.btnSub);
		assertEquals("30 minutes", label.getText().toString());
		assertFalse(Prefs.isAllowRunning(app));
	}

	@Test
	public void shareOpensChooserWithShareText() {
		MainActivity main = start();
		click(main, R.id.btnShare);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.txt_compartir), send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(main.isFinishing());
	}

	@Test
	public void builtInPromoShowsItsImageAndOpensStore() {
		MainActivity main = start();
		// Pins the generated id of the mini drawable that the promo image is compared against.
		assertEquals(2131165351, R.drawable.mini);
		assertEquals(R.drawable.mini, drawableOf(main.getWindow().getDecorView(), R.id.imgAd));
		click(main, R.id.imgAd);
		// With no house ad saved by this test, tapping the promo opens the store page of
		// AdController.packageName.
		assertEquals("market://details?id=" + AdController.packageName, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void cameraThenUsageAccessAreAsked() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Usage access is marked as ignored so a second prompt follows the camera one.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		MainActivity main = start();
		AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permissionsText), shadowOf(camera).getMessage().toString());
		press(camera, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		// The usage-access prompt appears only after the camera grant is reported, here with
		// request code 2.
		main.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.needPermission), shadowOf(usage).getMessage().toString());
		press(usage, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		ShadowAlertDialog.reset();
		// With the camera granted and usage access allowed, a fresh start shows no prompt. The
		// reset keeps the earlier dialogs from counting.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
