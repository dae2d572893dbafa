// Stand-in for the JPush SDK's BasicPushNotificationBuilder (not served by any registry): the notification
// style settings the app fills in and hands to JPushInterface.setPushNotificationBuilder.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	/**
	 * The context is ignored and nothing here reads the three fields back, whereas JPush uses them
	 * to style the notifications it shows.
	 */
	public BasicPushNotificationBuilder(Context context) {
	}
}
