/*
 * Plain holder built through a package-private constructor, as AdHelper.getAppInfo does from the
 * package manager; the getters return the stored values.
 */
package com.torvaza;

import android.graphics.drawable.Drawable;

/**
 * Name, icon and package of an installed app.
 */
public class AppInfo {
	private String name;
	private Drawable icon;
	private String packageName;

	AppInfo(String name, Drawable icon, String packageName) {
		this.name = name;
		this.icon = icon;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}
}
