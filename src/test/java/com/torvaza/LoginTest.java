/*
 * Drives the Login PIN screen through five flows: setting a PIN with confirmation, unlocking with
 * a wrong and then the right PIN, and recovering a forgotten PIN through the security question. It
 * also covers the review prompt shown on some unlocks, and changing the PIN from the main screen
 * and from settings. Results are read back from the default shared preferences, toasts, dialogs
 * and the next started activity.
 */
package com.torvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LoginTest extends AppTestBase {

	/**
	 * A null intent builds Login as a plain launch.
	 */
	private Login start(Intent intent) {
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	/**
	 * Class name of the next activity Login started, or null when it started none.
	 */
	private String nextActivity(Login login) {
		Intent next = shadowOf(login).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstStartSetsPinAfterConfirmationAndOpensMainScreen() {
		Login login = start(null);
		TextView prompt = (TextView) login.findViewById(R.id.txtDefault);
		assertEquals(app.getString(R.string.setPass), prompt.getText().toString());
		// While a PIN is being set, four typed digits move to the next step without OK. A
		// confirmation mismatch goes back to the first step and stores nothing.
		type(login, "1234");
		assertEquals(app.getString(R.string.confirmPass), prompt.getText().toString());
		type(login, "1243");
		assertEquals(app.getString(R.string.passNotMatch), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.setPass), prompt.getText().toString());
		assertNull(defaults().getString("entryCode", null));

		type(login, "5678");
		type(login, "5678");
		assertEquals("5678", defaults().getString("entryCode", null));
		assertEquals(MainActivity.class.getName(), nextActivity(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPinIsRefusedAndPhotographedRightPinOpensMainScreen() {
		setPin("1234");
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers a front-facing camera for the photo a wrong PIN triggers; the .nomedia check
		// below shows the photo folder was prepared.
		ShadowCamera.addCameraInfo(0, front);
		Login login = start(null);
		assertEquals(View.INVISIBLE, login.findViewById(R.id.txtDefault).getVisibility());

		type(login, "12");
		// Back removes the last digit, so "12" becomes "1" and the next three digits make "1111".
		click(login, R.id.btnBack);
		assertEquals("1", entry(login));
		type(login, "111");
		click(login, R.id.btnOk);
		assertEquals(app.getString(R.string.passwordIncorrect), ShadowToast.getTextOfLatestToast());
		assertEquals("", entry(login));
		assertTrue(new File(app.getExternalFilesDir(null), "data/multilock/.nomedia").exists());
		assertNull(nextActivity(login));

		type(login, "1234");
		click(login, R.id.btnOk);
		assertEquals(MainActivity.class.getName(), nextActivity(login));
	}

	/**
	 * Opens the forgot-PIN dialog, types the answer into its text field, confirms and returns the
	 * dialog shown in reply.
	 */
	private AlertDialog answer(Login login, String text) {
		click(login, R.id.btnForgot);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pet's name?", shadowOf(question).getMessage().toString());
		((EditText) shadowOf(question).getView()).setText(text);
		press(question, DialogInterface.BUTTON_POSITIVE);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void forgottenPinIsShownOnlyForTheRightAnswer() {
		setPin("4321");
		Login login = start(null);
		click(login, R.id.btnForgot);
		assertEquals(app.getString(R.string.noSecurityQuestion), ShadowToast.getTextOfLatestToast());

		defaults().edit().putString("recoverQuestion", "Pet's name?").putString("recoverCode", "rex").commit();
		login = start(null);
		assertEquals("Your PIN is 4321", shadowOf(answer(login, "rex")).getMessage().toString());
		// A wrong answer on the same screen gets the answerIncorrect message instead of the PIN.
		assertEquals(app.getString(R.string.answerIncorrect), shadowOf(answer(login, "max")).getMessage().toString());
	}

	/**
	 * Stores how many unlocks came before this one, unlocks once with the right PIN and returns
	 * the latest dialog. The result is null when no dialog was shown since the last reset.
	 */
	private AlertDialog unlockWithReviewCount(int count) {
		setPin("1234");
		defaults().edit().putInt("revstatus", count).commit();
		Login login = start(null);
		type(login, "1234");
		click(login, R.id.btnOk);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void reviewIsAskedOnThirdAndEverySixthUnlock() {
		// revstatus counts earlier unlocks, so 2 makes this the third unlock and 17 the
		// eighteenth, a multiple of six, while 3 gives the fourth.
		assertNull(unlockWithReviewCount(0));
		AlertDialog third = unlockWithReviewCount(2);
		assertTrue(third.isShowing());
		assertEquals(app.getString(R.string.reviewDlgText), shadowOf(third).getMessage().toString());
		assertEquals(View.GONE, third.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		press(third, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(defaults().getBoolean("reviewed", false));

		// The latest dialog outlives its activity, so it is cleared before each unlock that must
		// show none.
		ShadowAlertDialog.reset();
		assertNull(unlockWithReviewCount(3));
		AlertDialog eighteenth = unlockWithReviewCount(17);
		assertEquals(View.VISIBLE, eighteenth.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		press(eighteenth, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(defaults().getBoolean("reviewed", false));
		// Once the neutral button has set reviewed, the twenty-fourth unlock asks nothing, though
		// it is also a multiple of six.
		ShadowAlertDialog.reset();
		assertNull(unlockWithReviewCount(23));
	}

	@Test
	public void pinIsChangedFromMainScreenAndFromSettings() {
		setPin("1111");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.btnChangePass);
		Intent change = shadowOf(main).getNextStartedActivity();
		Login login = start(change);
		// Backing out of a PIN change starts a plain Login with no extras.
		login.onBackPressed();
		Intent back = shadowOf(login).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		assertNull(back.getExtras());
		login = start(change);
		assertEquals(View.VISIBLE, login.findViewById(R.id.txtDefault).getVisibility());
		type(login, "2222");
		type(login, "2222");
		assertEquals("2222", defaults().getString("entryCode", null));
		assertEquals(MainActivity.class.getName(), nextActivity(login));

		PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		// Started from the settings changePin entry, a completed change starts no activity and
		// just finishes Login.
		login = start(settings.findPreference("changePin").getIntent());
		type(login, "3333");
		type(login, "3333");
		assertEquals("3333", defaults().getString("entryCode", null));
		assertNull(nextActivity(login));
		assertTrue(login.isFinishing());
	}
}
