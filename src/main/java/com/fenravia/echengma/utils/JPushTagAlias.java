/*
 * Registers the device with the JPush push service under a set of tags and an alias, and sets the
 * basic notification style. setTag and setAlias check their input, then post a message to
 * mHandler, and mHandler makes the JPush call with the matching callback. When JPush reports code
 * 6002, the callback posts the same message again after a 60-second delay, but only while the
 * network is connected. It needs an Activity for its toasts and its application context.
 */
package com.fenravia.echengma.utils;

import android.app.Activity;
import android.app.Notification;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fenravia.echengma.R;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushTagAlias {

    private static final String TAG = "JPush";

    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    private Activity activity;

    public JPushTagAlias(Activity activity) {
        this.activity = activity;
    }

    /**
     * Splits a comma-separated string into an insertion-ordered set with duplicates removed. Only
     * the whole string is trimmed, not each item. If any item fails validation, nothing is sent.
     * For example, " a,b,a " becomes {a, b}.
     */
    public void setTag(String str_tag) {

        if (ExampleUtil.isEmpty(str_tag)) {
            return;
        }


        String tag = str_tag.trim();
        // ","隔开的多个 转换成 Set
        Set<String> tagSet = new LinkedHashSet<String>();
        String[] sArray = tag.split(",");
        for (String sTagItme : sArray) {
            if (!ExampleUtil.isValidTagAndAlias(sTagItme)) {
                Toast.makeText(activity, sTagItme + " tag 不支持", Toast.LENGTH_SHORT).show();
                return;
            }
            tagSet.add(sTagItme);
        }
        System.out.println("tagSet-------->"+ tagSet);
        //调用JPush API设置Tag
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));

    }

    public void setAlias(String str_alias) {

        if (ExampleUtil.isEmpty(str_alias)) {
            return;
        }
        String alias = str_alias.trim();
        if (!ExampleUtil.isValidTagAndAlias(alias)) {
            Toast.makeText(activity, alias + "alias 不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        System.out.println("alias-------->"+ alias);
        //调用JPush API设置Alias
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));

    }

    /**
     * Registers this builder under builder id 1, so that id selects it. The notification
     * disappears when tapped and plays the default sound.
     */
    public void setStyleBasic() {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(activity);
        builder.statusBarDrawable = R.drawable.ic_launcher;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声
        JPushInterface.setPushNotificationBuilder(1, builder);
        Toast.makeText(activity, "Basic Builder - 1", Toast.LENGTH_SHORT).show();
    }

    /**
     * Results of alias requests. Code 0 is only logged, and 6002 schedules a retry with the alias
     * that JPush passed back.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (ExampleUtil.isConnected(activity.getApplicationContext())) {
                        // 1000 * 60 ms is a 60-second delay. With no network the request is
                        // dropped, not queued.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }

    };

    /**
     * Results of tag requests. Success is silent, and a 6002 timeout retries with the tag set that
     * JPush returned.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    break;
                case 6002:
                    String logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (ExampleUtil.isConnected(activity.getApplicationContext())) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);

            }
        }
    };

    /**
     * A Handler made with the no-argument constructor binds to the Looper of the thread that
     * builds this object, so create JPushTagAlias on a thread that has a Looper, such as the UI
     * thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // Each message type sends just one value, with the other argument null, and
                    // each has its own callback so that a retry re-posts the right message type.
                    JPushInterface.setAliasAndTags(activity.getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;

                case MSG_SET_TAGS:
                    Log.d(TAG, "Set tags in handler.");
                    JPushInterface.setAliasAndTags(activity.getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                    break;

                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

}
