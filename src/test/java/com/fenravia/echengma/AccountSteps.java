package com.fenravia.echengma;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import cn.pedant.SweetAlert.SweetAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test steps as a user takes them: log in through LoginRegisterActivity, drag a list, find views. */
public class AccountSteps {

	/** Logs in through the app's own login screen (seed password) and waits till it closes. */
	public static void logIn(String telphone) throws Exception {
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_telphone)).setText(telphone);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login_register).performClick();
		Backend.waitFor(login::isFinishing);
	}

	/** A finger drag from y0 to y1 (in steps), then release. */
	public static void drag(View view, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y1, 0));
	}

	/** Every shown view with this id under root, in screen order. */
	public static List<View> all(View root, int id) {
		List<View> out = new ArrayList<View>();
		if (root.getId() == id && root.isShown()) {
			out.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return out;
	}

	/** The texts of the shown views with this id under root. */
	public static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		for (View view : all(root, id)) {
			out.add(((TextView) view).getText().toString());
		}
		return out;
	}

	/** The shown SweetAlert dialogs' content texts. */
	public static List<String> dialogTexts() {
		List<String> out = new ArrayList<String>();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
				SweetAlertDialog d = (SweetAlertDialog) dialog;
				out.add(d.getTitleText() + "|" + d.getContentText());
			}
		}
		return out;
	}
}
