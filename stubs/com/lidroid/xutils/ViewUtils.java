// Stand-in for xUtils 2's ViewUtils (not served by any registry): fills @ViewInject fields (of the class
// and its superclasses) with the views found by id; fields whose id the view doesn't hold stay as they are.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View view) {
		for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
			String name = c.getName();
			if (name.startsWith("java.") || name.startsWith("android.")) {
				break;
			}
			// Only @ViewInject fields are filled here, while xUtils 2 also wires its event
			// annotations such as @OnClick to the handler's methods.
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View found = view.findViewById(viewInject.value());
				if (found == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(handler, found);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
