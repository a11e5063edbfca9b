/*
 * Base for the Robolectric tests. Before each test it takes the application and clears static
 * state that would otherwise carry between tests: CrashReporter's private fields, set by
 * reflection, and BlockAlarm's flags. After each test it stops the block check and shake detection
 * and removes the default exception handler. The helpers seed the PIN, fake installed packages and
 * drive the UI, and each UI helper idles the main looper so posted work finishes before the test
 * asserts.
 */
package com.torvaza;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared set-up: a fresh app state for each test, and the background block check, shake detection
 * and crash handler stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void freshState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(CrashReporter.class, "instance", null);
		setStatic(CrashReporter.class, "reporting", false);
		BlockAlarm.alarmSet = false;
		BlockAlarm.alarmId = 0;
	}

	@After
	public void stopBackground() {
		ReciverService.pauseBlockCheck();
		MyApp.stopShakeDetection(app);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Writes a static field by name even when it is private; a wrong name throws
	 * NoSuchFieldException and fails the set-up.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for replies of background tasks. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 25 ms, about five seconds: the sleep lets background threads finish,
		// and idling runs the callbacks they posted to the main looper, such as onPostExecute.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		if (!condition.call())
			throw new AssertionError("condition not met in time");
	}

	SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void setPin(String pin) {
		// commit writes synchronously, so the next read of "entryCode" sees the PIN.
		defaults().edit().putString("entryCode", pin).commit();
	}

	void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The label is given directly rather than through a resource, so the package manager can
		// report it for the fake package.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Presses the keypad's digit buttons. */
	static void type(Activity login, String digits) {
		View root = login.getWindow().getDecorView();
		// The keypad buttons are found by their digit as a tag; a digit with no matching button
		// gives null and a NullPointerException.
		for (char digit : digits.toCharArray())
			root.findViewWithTag(String.valueOf(digit)).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static String entry(Activity login) {
		return ((EditText) login.findViewById(R.id.entry)).getText().toString();
	}
}
