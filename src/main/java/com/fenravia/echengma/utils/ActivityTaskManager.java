/*
 * Process-wide registry of open activities keyed by name, so one screen can find or close another.
 * Screens register under a name with putActivity and look each other up with getActivity or
 * getMainActivity. removeActivityWithFinish and closeAllActivity both drop the entry and finish
 * the activity, while the "MainActivity" entry survives closeAllActivity.
 */
package com.fenravia.echengma.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import android.app.Activity;

import com.fenravia.echengma.MainActivity;

/**
 * 任务管理器: 以名字登记打开的页面,以便别的页面找到或关闭它们.
 * MainActivity registers itself as "MainActivity"; closeAllActivity leaves it open.
 */
public class ActivityTaskManager {
	private static final String MAIN_KEY = "MainActivity";
	
	/**
	 * Created lazily by getInstance; the map lives as long as the process.
	 */
	private static ActivityTaskManager instance;
	
	/**
	 * One activity per name; entries stay referenced until removed by one of the methods below.
	 */
	private HashMap<String, Activity> activityMap = new HashMap<String, Activity>();
	
	private ActivityTaskManager() {
	}
	
	/**
	 * Synchronized so two first callers cannot each build their own instance.
	 */
	public static synchronized ActivityTaskManager getInstance() {
		if (instance == null) {
			instance = new ActivityTaskManager();
		}
		return instance;
	}
	
	/**
	 * 登记页面,同名的旧页面被替换
	 */
	public void putActivity(String name, Activity activity) {
		activityMap.put(name, activity);
	}
	
	public Activity getActivity(String name) {
		return activityMap.get(name);
	}
	
	/**
	 * Null when no activity is registered under "MainActivity"; a different type under that key
	 * makes the cast throw.
	 */
	public MainActivity getMainActivity() {
		return (MainActivity) activityMap.get(MAIN_KEY);
	}
	
	/**
	 * 移除并关闭页面
	 */
	public void removeActivityWithFinish(String name) {
		// Removed before finishing, so a later lookup never returns a finished activity; an
		// unknown name does nothing.
		Activity activity = activityMap.remove(name);
		if (activity != null) {
			activity.finish();
		}
	}
	
	/**
	 * 关闭除主页面外所有登记的页面
	 */
	public void closeAllActivity() {
		// Removing through the iterator is what lets entries go while the map is being walked,
		// without ConcurrentModificationException.
		Iterator<Map.Entry<String, Activity>> it = activityMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Activity> entry = it.next();
			if (!entry.getKey().equals(MAIN_KEY)) {
				entry.getValue().finish();
				it.remove();
			}
		}
	}
}
