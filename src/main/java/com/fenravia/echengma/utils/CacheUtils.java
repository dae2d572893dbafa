/*
 * Stores and reads the server session id through PrefUtils under one fixed key, so it survives an
 * app restart.
 */
package com.fenravia.echengma.utils;

import android.content.Context;

/**
 * 缓存服务端的 JSESSIONID (存在 PrefUtils 里,重启后仍然有效)
 */
public class CacheUtils {
	private static final String KEY_JSESSIONID = "JSESSIONID";
	
	/**
	 * 没有缓存时返回 null
	 */
	public static String getJSESSIONID(Context ctx) {
		return PrefUtils.getString(ctx, KEY_JSESSIONID, null);
	}
	
	public static void setJSESSIONID(String sessionId, Context ctx) {
		PrefUtils.setString(ctx, KEY_JSESSIONID, sessionId);
	}
}
