/*
 * Reads this app's version name and code from its PackageInfo and the device's API level. Both app
 * getters look up the package anew on each call.
 */
package com.fenravia.echengma.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 版本信息: 本应用的版本名和版本号,手机系统的版本
 */
public class VersionUtils {
	
	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			// Flags 0 asks for the basic PackageInfo only, which already holds versionName and
			// versionCode.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 本应用自己的包总能找到
			throw new RuntimeException(e);
		}
	}
	
	public static String getVersionName(Context ctx) {
		return getPackageInfo(ctx).versionName;
	}
	
	public static int getVersionCode(Context ctx) {
		return getPackageInfo(ctx).versionCode;
	}
	
	/**
	 * 系统的 SDK 版本号, 如 19
	 */
	public static int getDevSystemVersion(Context ctx) {
		return Build.VERSION.SDK_INT;
	}
}
