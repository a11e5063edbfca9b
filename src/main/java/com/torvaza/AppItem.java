/*
 * Snapshot of an installed app for the lock list. create returns null when the package lookup
 * fails; the constructor copies the name, icon and package and reads the locked state from the
 * saved locked-app list. setLocked changes only this object, so saving the change is the caller's
 * job.
 */
package com.torvaza;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

public class AppItem
{
 public static AppItem create(Context context, String pkg, int pos) {
     AppInfo appInfo = AdHelper.getAppInfo(context, pkg);
     return appInfo != null ? new AppItem(context, appInfo, pos) : null;
 }

	private String name;
	private Drawable icon;
	private String packageName;
	private boolean locked;
	private int position;

	private AppItem(Context context, AppInfo app, int position)
	{
		name = app.getName();
		icon = app.getIcon();
		packageName = app.getPackageName();
		List<String> lockedPackages = Prefs.getLockedAppList(context);
		locked = lockedPackages.contains(packageName);
		this.position = position;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getName()
	{
		return name;
	}

	public Drawable getIcon()
	{
		return icon;
	}
}
