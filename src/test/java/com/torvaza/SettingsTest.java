/*
 * Checks two rules of the settings screen. The protection options stay on only after a recovery
 * question and answer exist, and turning on notification hiding first asks for
 * notification-listener access. Each test builds PreferencesFromXml and sets values directly on
 * its preferences.
 */
package com.torvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	private PreferencesFromXml start() {
		return Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
	}

	private String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void protectionNeedsQuestionAndAnswer() {
		PreferencesFromXml settings = start();
		CheckBoxPreference uninstall = (CheckBoxPreference) settings.findPreference("uninstallMode");
		CheckBoxPreference gplay = (CheckBoxPreference) settings.findPreference("gplayMode");
		EditTextPreference answer = (EditTextPreference) settings.findPreference("recoverCode");
		// Without a question, the answer field and viewImage stay disabled.
		assertFalse(answer.isEnabled());
		assertFalse(settings.findPreference("viewImage").isEnabled());

		uninstall.setChecked(true);
		// Checking uninstallMode without a question is undone at once, nothing is stored and the
		// rememberPIN dialog appears. gplayMode is refused the same way.
		assertFalse(uninstall.isChecked());
		assertFalse(Prefs.isUninstallMode(app));
		assertEquals(app.getString(R.string.rememberPIN), latestDialogMessage());
		ShadowAlertDialog.reset();
		gplay.setChecked(true);
		assertFalse(Prefs.isGplayMode(app));

		ListPreference question = (ListPreference) settings.findPreference("recoverQuestion");
		// Choosing the second question enables the answer field, uses the question text as its
		// dialog title and shows the compleateAnswer toast.
		question.setValue(question.getEntryValues()[1].toString());
		assertTrue(answer.isEnabled());
		assertEquals(question.getEntryValues()[1], answer.getDialogTitle());
		assertEquals(app.getString(R.string.compleateAnswer), ShadowToast.getTextOfLatestToast());
		// With an answer saved, uninstallMode, settingsMode and gplayMode all stay on.
		answer.setText("Lima");
		uninstall.setChecked(true);
		((CheckBoxPreference) settings.findPreference("settingsMode")).setChecked(true);
		gplay.setChecked(true);
		assertTrue(Prefs.isUninstallMode(app) && Prefs.isSettingsMode(app) && Prefs.isGplayMode(app));
	}

	@Test
	public void hidingNotificationsAsksForListenerAccess() {
		PreferencesFromXml settings = start();
		((CheckBoxPreference) settings.findPreference("notificationCancel")).setChecked(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.notificationPermission), latestDialogMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The listener settings page is opened for a result.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
	}
}
