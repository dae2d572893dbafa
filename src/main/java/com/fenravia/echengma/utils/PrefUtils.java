/*
 * Thin wrapper around the private SharedPreferences file "config". Each call reopens the file by
 * name, so callers need only a Context.
 */
package com.fenravia.echengma.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置的读写, SharedPreferences "config"
 */
public class PrefUtils {
	public static final String PREF_NAME = "config";
	
	private static SharedPreferences getSp(Context ctx) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static String getString(Context ctx, String key, String defValue) {
		return getSp(ctx).getString(key, defValue);
	}
	
	public static void setString(Context ctx, String key, String value) {
		// commit writes synchronously before returning; its boolean result is ignored.
		getSp(ctx).edit().putString(key, value).commit();
	}
	
	public static void remove(Context ctx, String key) {
		getSp(ctx).edit().remove(key).commit();
	}
}
