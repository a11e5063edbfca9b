/*
 * Static helpers that read and write the app's settings. Most values live in one named preferences
 * file opened in multi-process mode; each getter returns a fixed default when its key is absent
 * and each setter commits synchronously. Three mode flags come instead from the default shared
 * preferences and have no setters here. Locked apps are one string of names, each preceded by ';',
 * which the add, remove, list and check helpers all parse. setAllowRunning also reschedules the
 * block alarm to match the new value.
 */
package com.torvaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class Prefs {

    /**
     * Names the preferences file; modeKey reuses the same string, which is only a key inside it.
     */
    private static String prefsFile = "WhatsLock";
    private static String modeKey = "WhatsLock";
    private static String allowRunningKey = "AllowRunningWhats";
    private static String downloadedKey = "Downloaded";
    private static String timeLastUnlockKey = "TimeLastUnlock";
    private static String adPrefKey = "AdPref";
    private static String timeAdKey = "TimeAd";
    private static String houseTimeKey = "HouseTime";
    private static String houseStrKey = "HouseStr";
    private static String dialogTimeKey = "DialogTime";
    private static String lastNotifKey = "LastNotif";
    private static String cantNotifKey = "CantNotif";
    private static String intervalNotifKey = "IntervalNotif";
    private static String updateCheckedKey = "UpdateChecked";
    private static String lastWallKey = "LastWall";
    private static String alarmIntervalKey = "AlarmInterval";
    private static String alarmCycleKey = "AlarmCycle";
    private static String tasksEnabledKey = "TasksEnabled";
    private static String lockedAppsKey = "LockedApps";
    private static String usagesKey = "Usages";
    private static String dateSentKey = "DateSent";
    private static String showKey="Show";

    /**
     * "" when nothing is stored, otherwise of the form ";a;b".
     */
    public static String getLockedApps(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getString(lockedAppsKey, "");
    }

    public static void addLockedApp(Context context, String app) {
        // From "", adding "x" stores ";x"; adding "y" then gives ";x;y", the leading-';' form the
        // other helpers expect.
        String existing = getLockedApps(context);
        // The append is skipped when the name is already stored as a whole entry.
        if (!((existing + ";").contains(";" + app + ";")))
            existing = existing + ";" + app;
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lockedAppsKey, existing);
        editor.commit();
    }

    public static void removeLockedApp(Context context, String app) {
        String existing = getLockedApps(context);
        // Removes the whole entry ";" + app, not an entry that only starts with it. This relies on
        // every entry having a leading ";" and no trailing separator.
        existing = (existing + ";").replace(";" + app + ";", ";");
        // Drops the ';' added before the replace; e.g. removing "a" from ";a;b" goes ";a;b;" to
        // ";b;" to ";b", and removing the only app ";a" leaves "".
        existing = existing.substring(0, existing.length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lockedAppsKey, existing);
        editor.commit();
    }

    public static List<String> getLockedAppList(Context context) {
        // ";a;b" splits to "", "a", "b", with an empty first element, and "" gives one empty
        // element. The list is fixed-size, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(getLockedApps(context).split(";"));
    }

    public static boolean isUninstallMode(Context context){
        // The uninstallMode, gplayMode and settingsMode flags are all read from default
        // preferences, each false when unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("uninstallMode", false);
    }

    public static boolean isGplayMode(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("gplayMode", false);
    }

    public static boolean isSettingsMode(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("settingsMode", false);
    }

    public static int getAlarmCycle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getInt(alarmCycleKey, 0);
    }

    public static void setAlarmCycle(Context context, int alarmCycle) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(alarmCycleKey, alarmCycle);
        editor.commit();
    }

    public static int getAlarmInterval(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getInt(alarmIntervalKey, 0);
    }

    public static void setAlarmInterval(Context context, int alarmInterval) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(alarmIntervalKey, alarmInterval);
        editor.commit();
    }

    public static long getLastNotif(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getLong(lastNotifKey, 0);
    }

    public static void setLastNotif(Context context, long lastNotif) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(lastNotifKey, lastNotif);
        editor.commit();
    }

    public static long getUpdateChecked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getLong(updateCheckedKey, 0);
    }

    public static void setUpdateChecked(Context context, long updateChecked) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(updateCheckedKey, updateChecked);
        editor.commit();
    }

    public static int getCantNotif(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getInt(cantNotifKey, 0);
    }

    public static void setCantNotif(Context context, int cantNotif) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(cantNotifKey, cantNotif);
        editor.commit();
    }

    public static int getIntervalNotif(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // Defaults to 480 (8 * 60) when unset.
        return prefs.getInt(intervalNotifKey, 8 * 60);
    }

    public static void setIntervalNotif(Context context, int intervalNotif) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(intervalNotifKey, intervalNotif);
        editor.commit();
    }

    public static String getAdPref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // Falls back to AdManager.DEFAULT_CONFIG when no ad settings have been stored.
        return prefs.getString(adPrefKey, AdManager.DEFAULT_CONFIG);
    }

    public static void setAdPref(Context context, String adPref) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(adPrefKey, adPref);
        editor.commit();
    }

    public static String getHouseStr(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getString(houseStrKey, "");
    }

    public static void setHouseStr(Context context, String houseStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(houseStrKey, houseStr);
        editor.commit();
    }

    public static long getHouseTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getLong(houseTimeKey, 0);
    }

    public static void setHouseTime(Context context, long houseTime) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(houseTimeKey, houseTime);
        editor.commit();
    }

    public static long getDialogTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getLong(dialogTimeKey, 0);
    }

    public static void setDialogTime(Context context, long dialogTime) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(dialogTimeKey, dialogTime);
        editor.commit();
    }

    public static long getTimeAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getLong(timeAdKey, 0);
    }

    public static void setTimeAd(Context context, long timeAd) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(timeAdKey, timeAd);
        editor.commit();
    }

    public static boolean isAllowRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // False until setAllowRunning stores true.
        return prefs.getBoolean(allowRunningKey, false);
    }

    public static long getTimeLastUnlock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // 0 when unset, so ScreenReceiver sees a very long time since the last unlock.
        return prefs.getLong(timeLastUnlockKey, 0);
    }

    public static boolean hasLockedApps(Context context) {
        // True only when the string has more than one character, e.g. ";a"; "" and a bare ";"
        // count as none.
        return getLockedApps(context).length() > 1;
    }

    public static int getMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // Defaults to 0. ScreenReceiver compares it with the minutes since the last unlock and
        // skips the check when it is below 0.
        return prefs.getInt(modeKey, 0);
    }

    public static void setAllowRunning(Context context, boolean allow) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(allowRunningKey, allow);
        editor.commit();
        // 2500 when mode is 0, otherwise 30000.
        int interval = getMode(context)==0 ? 2500 : 30000;
        // Allowing while BlockAlarm.alarmId is 600 schedules with that interval; disallowing while
        // it isn't 600 schedules with 600. No call is made in the other two cases.
        if (allow && BlockAlarm.alarmId == 600)
            AdHelper.scheduleBlockAlarm(context, interval);
        if (!allow && BlockAlarm.alarmId != 600)
            AdHelper.scheduleBlockAlarm(context, 600);
    }

    public static boolean isDownloaded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(downloadedKey, false);
    }

    public static void setDownloaded(Context context, boolean downloaded) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(downloadedKey, downloaded);
        editor.commit();
    }

    public static boolean isTasksEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(tasksEnabledKey, false);
    }

    public static void setTasksEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tasksEnabledKey, enabled);
        editor.commit();
    }

    /**
     * ScreenReceiver subtracts this from System.currentTimeMillis(), so it is expected in epoch
     * milliseconds.
     */
    public static void setTimeLastUnlock(Context context, long timeLastUnlock) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(timeLastUnlockKey, timeLastUnlock);
        editor.commit();
    }

    public static void setMode(Context context, int mode) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(modeKey, mode);
        editor.commit();
    }

    public static int getUsages(Context context){
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        return prefs.getInt(usagesKey, 0);
    }

    public static String getDateSent(Context context){
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        // Stored as free text, "" when unset.
        return prefs.getString(dateSentKey, "");
    }

    public static void setUsages(Context context, int usages){
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(usagesKey, usages);
        editor.commit();
    }

    public static void setDateSent(Context context, String dateSent){
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(dateSentKey, dateSent);
        editor.commit();
    }
}
