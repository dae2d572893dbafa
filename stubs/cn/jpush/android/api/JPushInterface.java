// Stand-in for the JPush SDK's JPushInterface (not served by any registry): a plain stand-in for the push
// service, with no network. It keeps the last alias and tags it is given (null leaves that value as it is,
// as in JPush) and answers the callback with code 0 on the main looper.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

	public static String alias;
	public static Set<String> tags;
	public static final Map<Integer, BasicPushNotificationBuilder> notificationBuilders =
			new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		setAliasAndTags(context, alias, tags, null);
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = new LinkedHashSet<String>(tags);
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, tags);
				}
			});
		}
	}

	public static void setPushNotificationBuilder(Integer notificationBuilderId,
			BasicPushNotificationBuilder builder) {
		notificationBuilders.put(notificationBuilderId, builder);
	}

	/**
	 * Both lifecycle hooks are empty in this stub, while JPush uses onResume and onPause for its
	 * usage statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
