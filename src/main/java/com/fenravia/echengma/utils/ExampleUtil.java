/*
 * Small input checks used around push registration: blank strings, the allowed tag and alias
 * characters, and whether any network is connected.
 */
package com.fenravia.echengma.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * JPush 设置标签和别名时用到的检查
 */
public class ExampleUtil {
	
	public static boolean isEmpty(String s) {
		// Trims first, so a string of spaces counts as empty.
		return s == null || s.trim().length() == 0;
	}
	
	/**
	 * 标签和别名只允许字母,数字,汉字和 _!@#$&*+=.|
	 */
	public static boolean isValidTagAndAlias(String s) {
		// The trailing + requires at least one character, so "" fails; a null s throws from
		// matcher.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");
		Matcher m = p.matcher(s);
		return m.matches();
	}
	
	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network; this then returns false.
		NetworkInfo info = conn.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
