/*
 * Shows the settings screen from R.xml.preferences and keeps related options consistent. The
 * recovery answer is enabled only once a question exists. Notification cancelling is enabled only
 * on API 21+ and is unchecked when the app is not a listed notification listener. While resumed,
 * the activity listens for preference changes. It blocks the protective modes when recovery data
 * is missing and offers the system listener settings, whose result is read back on request code
 * 131.
 */
package com.torvaza;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

public class PreferencesFromXml extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	CheckBoxPreference settingsModePreference;
	CheckBoxPreference uninstallModePreference;
	CheckBoxPreference gplayModePreference;
	EditTextPreference recoverCodePreference;
	ListPreference recoverQuestionPreference;
	Preference viewImagePreference;
	CheckBoxPreference notificationCancelPreference;
	String recoverQuestionValue;
	String recoverCodeValue;
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The stored string is null until a question has been chosen, which drives the enabled
		// state below.
		recoverQuestionValue = getPreferenceScreen().getSharedPreferences().getString("recoverQuestion", null);
		viewImagePreference = findPreference("viewImage");
		recoverCodePreference = (EditTextPreference) findPreference("recoverCode");
		recoverQuestionPreference = (ListPreference) findPreference("recoverQuestion");
		uninstallModePreference = (CheckBoxPreference) findPreference("uninstallMode");
		settingsModePreference = (CheckBoxPreference) findPreference("settingsMode");
		gplayModePreference = (CheckBoxPreference) findPreference("gplayMode");
		notificationCancelPreference = (CheckBoxPreference) findPreference("notificationCancel");
		
		if(Build.VERSION.SDK_INT >= 21){
			notificationCancelPreference.setEnabled(true);
		} else{
			notificationCancelPreference.setEnabled(false);
		}
		
		// Both onCreate and onResume can only disable this entry; neither method re-enables it.
		if(AdHelper.listCustomImages(this)==null){
			viewImagePreference.setEnabled(false);
		}
		if(recoverQuestionValue==null){
			recoverCodePreference.setEnabled(false);
		}else{
			recoverCodePreference.setEnabled(true);
			recoverCodePreference.setDialogTitle(recoverQuestionValue);
		}
		// The change listener is not registered yet, so this uncheck triggers no dialog.
		if(!isNotificationListenerEnabled()) notificationCancelPreference.setChecked(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(AdHelper.listCustomImages(this)==null){
			viewImagePreference.setEnabled(false);
		}
	    // The listener is active only between onResume and onPause, so changes made elsewhere
	    // while paused are not checked.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Both values are re-read on every change, whatever key fired.
		recoverQuestionValue = sharedPreferences.getString("recoverQuestion", null);
		recoverCodeValue = sharedPreferences.getString("recoverCode", null);
		// Turning on uninstall, settings or store mode needs a recovery question and a non-empty
		// answer. Without both, all three modes are switched off.
		if(((key.equals("uninstallMode"))||(key.equals("settingsMode"))||(key.equals("gplayMode")))&&sharedPreferences.getBoolean(key, false)&&((recoverQuestionValue==null)||(recoverCodeValue==null)||(recoverCodeValue.equals("")))){
			// Each setChecked(false) stores false and fires this listener again. Those calls read
			// false for their key and skip this block, so there is no loop.
			uninstallModePreference.setChecked(false);
			settingsModePreference.setChecked(false);
			gplayModePreference.setChecked(false);
			// Showing a dialog on a finishing activity would fail to attach a window.
			if(!isFinishing()){
				Dialog showDialog = AdHelper.createDialog(this, R.string.app_name, null, R.string.rememberPIN, R.drawable.icon, AdHelper.createDismissListener(), null);
				showDialog.show();
			}
		} 	
		if(key.equals("recoverQuestion")){
			// The preference is looked up again by key before use.
			recoverCodePreference = (EditTextPreference) findPreference("recoverCode");
			if(recoverQuestionValue==null){
				recoverCodePreference.setEnabled(false);
			}else{
				recoverCodePreference.setEnabled(true);
				recoverCodePreference.setDialogTitle(recoverQuestionValue);
				// Choosing a question enables the answer field titled with that question, and a
				// toast asks the user to fill it in.
				AdHelper.showToast(this, null, R.string.compleateAnswer, Toast.LENGTH_LONG);
			}
		}
		// The dialog is offered only when the option was just turned on and the package is not
		// already a listed listener.
		if(key.equals("notificationCancel")&&sharedPreferences.getBoolean(key, false)&&!isNotificationListenerEnabled()){
			Dialog showDialog = AdHelper.createDialog(this, R.string.app_name, null, R.string.notificationPermission, R.drawable.icon, openNotificationSettingsListener, null);
			if(!isFinishing()){
				showDialog.show();
			}
		}
	}
	
	private DialogInterface.OnClickListener openNotificationSettingsListener =  new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try{
				final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				// Request code 131 is matched in onActivityResult. If no activity handles the
				// intent, the exception shows an incompatibility dialog instead.
				startActivityForResult(intent, 131);
			}catch (Exception e){
				AdHelper.createDialog(PreferencesFromXml.this, R.string.app_name, null, R.string.notificationNotCompatible, R.drawable.icon, AdHelper.createDismissListener(), null).show();
			}
		}
	};
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 131) {
			// The result code is ignored; the checkbox follows the secure setting as it reads now.
			notificationCancelPreference.setChecked(isNotificationListenerEnabled());
		}
	}
	
	private boolean isNotificationListenerEnabled() {
		try {
			final String packageName = this.getPackageName();
			// The setting lists enabled listener components. Matching is a substring test on the
			// package name, so any listed entry containing it counts.
			final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
	        if (flat != null) {
	            if (flat.contains(packageName)) { // Check if it's enabled
	            	return true;
	            }
	        }
	    }
		catch (Exception e){
			e.printStackTrace();
		}
		return false;		
	}
}
