/*
 * Runs the login, registration and password-reset screen as three panels, of which exactly one is
 * meant to be visible at a time. The visible panel decides what the shared submit button does, and
 * which password field is copied into the saved user when the server answers. The verify-code
 * buttons check for an 11-digit phone, lock themselves for 30 seconds and send a GET request. The
 * register and reset paths check the code length and the repeated password first. All three flows
 * then pass through loginAndRegister, which validates, posts, and on "ok" saves the account,
 * broadcasts three refresh actions and closes the screen.
 */
package com.fenravia.echengma.base.impl.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.User2;
import com.fenravia.echengma.utils.MyGsonUtils;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;

public class LoginRegisterActivity extends Activity implements View.OnClickListener {

	@ViewInject(R.id.btn_login_register_quit)
	private ImageButton quitImageButton;

	@ViewInject(R.id.btn_login_or_register)
	private Button loginOrRegisterButton;

	@ViewInject(R.id.btn_login_register)
	private Button btnLoginRegister;

	@ViewInject(R.id.btn_register_verifyVode)
	private Button btnVerifyCode;

	@ViewInject(R.id.btn_reset_password_verifyVode)
	private Button btnResetPasswordVerifyCode;

	@ViewInject(R.id.btn_forget_password)
	private Button btnLostPass;

	@ViewInject(R.id.et_login_telphone)
	private EditText loginTelphone;
	@ViewInject(R.id.et_login_password)
	private EditText loginPassword;

	@ViewInject(R.id.ll_login)
	private LinearLayout llLogin;

	@ViewInject(R.id.ll_reset_password)
	private LinearLayout llResetPassword;

	// 重置密码手机号，验证码，密码，重复密码
	@ViewInject(R.id.et_reset_password_telphone)
	private EditText resetPassTelphone;
	@ViewInject(R.id.et_reset_password_verifyCode)
	private EditText resetPassVerifyCode;
	@ViewInject(R.id.et_reset_password_password)
	private EditText resetPassPassword;
	@ViewInject(R.id.et_reset_password_password_repeat)
	private EditText resetPassRepeatePassword;

	// 注册手机号，验证码，密码，重复密码
	@ViewInject(R.id.et_register_telphone)
	private EditText registerTelphone;
	@ViewInject(R.id.et_register_verifyCode)
	private EditText registerVerifyCode;
	@ViewInject(R.id.et_register_password)
	private EditText registerPassword;
	@ViewInject(R.id.et_register_password_repeat)
	private EditText registerRepeatePassword;

	// register
	@ViewInject(R.id.ll_register)
	private LinearLayout llRegister;

	/**
	 * Created in initData before any click can arrive; every request on this screen goes through
	 * this one instance.
	 */
	private MyHttpUtils httpUtils;// 封装xUtils HttpUtils的工具类

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with JPushInterface.onPause below so that the push library sees this activity's
		// foreground and background transitions.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_register);

		// Must run before initData, because initData dereferences the injected button fields and
		// would throw on null without it.
		ViewUtils.inject(this);// 注入view和事件

		initData();
	}

	/**
	 * 初始化数据 包括监听器和网络工具类
	 */
	private void initData() {
		quitImageButton.setOnClickListener(this);
		loginOrRegisterButton.setOnClickListener(this);
		btnLoginRegister.setOnClickListener(this);
		btnVerifyCode.setOnClickListener(this);
		btnResetPasswordVerifyCode.setOnClickListener(this);
		btnLostPass.setOnClickListener(this);

		httpUtils = new MyHttpUtils();
	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		switch (viewID) {
		case R.id.btn_login_register_quit:
			finish();
			break;
		case R.id.btn_login_or_register:
			showLoginOrRegister();
			break;
		case R.id.btn_register_verifyVode:
			getVerifyCodeBtnClick();
			break;
		case R.id.btn_reset_password_verifyVode:
			getResetVerifyCodeBtnClick();
			break;
		case R.id.btn_login_register:
			// The submit button keeps no mode of its own; the visible panel selects the action. If
			// no panel is visible, the click does nothing.
			if (llLogin.getVisibility() == View.VISIBLE) {
				login();// 点击的是登录按钮
			} else if (llRegister.getVisibility() == View.VISIBLE) {
				registerButton();
			} else if (llResetPassword.getVisibility() == View.VISIBLE) {
				resetPassButton();
			}
			break;

		case R.id.btn_forget_password:
			// This button toggles. From the login or register panel it switches to reset; from
			// reset it always returns to the login panel, never to register.
			if (llResetPassword.getVisibility() == View.GONE) {
				llResetPassword.setVisibility(View.VISIBLE);
				llRegister.setVisibility(View.GONE);
				llLogin.setVisibility(View.GONE);
				btnLoginRegister.setText("重置密码");
				loginOrRegisterButton.setText("直接登录");
			} else {
				llResetPassword.setVisibility(View.GONE);
				llRegister.setVisibility(View.GONE);
				llLogin.setVisibility(View.VISIBLE);
				btnLoginRegister.setText("登录");
				loginOrRegisterButton.setText("注册账号");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * login 登录
	 */
	private void login() {
		String telphone = loginTelphone.getText().toString();
		String password = loginPassword.getText().toString();
		RequestParams params = new RequestParams();
		params.addBodyParameter("telphone", telphone);
		params.addBodyParameter("password", password);
		// No checks are done here; loginAndRegister validates the phone and password length before
		// sending.
		loginAndRegister("user2_login.action", params, telphone, password);
	}

	/**
	 * 注册获取验证码的按钮，30s后才能再次发送
	 */
	public void getVerifyCodeBtnClick() {
		String telphone = registerTelphone.getText().toString();

		// String.matches requires the whole text to match, so the phone must be exactly 11 ASCII
		// digits. For example, "1380013800" (10 digits) and "+8613800138000" are both rejected.
		boolean telphoneValidate = telphone.matches("[0-9]{11}");
		if (!telphoneValidate) {
			Toast.makeText(this, "手机号不支持", Toast.LENGTH_SHORT).show();
		} else {
			// 防止重复发送
			btnVerifyCode.setEnabled(false);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					btnVerifyCode.setEnabled(true);
				}
			};
			// The button stays locked for the full 30000 ms unless the request fails or the server
			// answers something other than "ok". Both of those callbacks re-enable it early.
			new Handler().postDelayed(runnable, 30000);// 30s后解锁按钮
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("telphone", telphone);
			httpUtils.send(this, MyHttpUtils.GET, "user2_sendVerifyCode.action",
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String msg = MyGsonUtils.parseJsonWithGson(
									responseInfo.result, "msg");
							// Only the exact text "ok" counts as sent. Any other msg is shown to
							// the user verbatim, and the button is unlocked so the user can retry
							// at once.
							if (msg.equals("ok")) {
								Toast.makeText(LoginRegisterActivity.this,
										"验证码已发送,短信查收,如1分钟未收到可重新获取", Toast.LENGTH_LONG)
										.show();
							} else {
								btnVerifyCode.setEnabled(true);
								Toast.makeText(LoginRegisterActivity.this, msg,
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							btnVerifyCode.setEnabled(true);
						}
					});
		}
	}

	/**
	 * 重置密码获取验证码的按钮，30s后才能再次发送
	 */
	public void getResetVerifyCodeBtnClick() {
		String telphone = resetPassTelphone.getText().toString();

		boolean telphoneValidate = telphone.matches("[0-9]{11}");
		if (!telphoneValidate) {
			Toast.makeText(this, "手机号不支持", Toast.LENGTH_SHORT).show();
		} else {
			// 防止重复发送
			btnResetPasswordVerifyCode.setEnabled(false);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					btnResetPasswordVerifyCode.setEnabled(true);
				}
			};
			new Handler().postDelayed(runnable, 30000);// 30s后解锁按钮
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("telphone", telphone);
			// This flag is the only difference from the registration request. Both flows use the
			// same endpoint and the same 30-second lock.
			params.addQueryStringParameter("resetPassword", "1");
			httpUtils.send(this, MyHttpUtils.GET, "user2_sendVerifyCode.action",
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String msg = MyGsonUtils.parseJsonWithGson(
									responseInfo.result, "msg");
							if (msg.equals("ok")) {
								Toast.makeText(LoginRegisterActivity.this,
										"验证码已发送,短信查收,如1分钟未收到可重新获取", Toast.LENGTH_LONG)
										.show();
							} else {
								btnResetPasswordVerifyCode.setEnabled(true);
								Toast.makeText(LoginRegisterActivity.this, msg,
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							btnResetPasswordVerifyCode.setEnabled(true);
						}
					});
		}
	}

	/**
	 * 注册按钮
	 */
	public void registerButton() {

		String verifyCode = registerVerifyCode.getText().toString();
		// Only the length is checked, not whether the characters are digits. The phone is
		// validated later in loginAndRegister, so the user sees errors in this order: code length,
		// password mismatch, phone, password length.
		if (verifyCode.length() != 4) {
			Toast.makeText(this, "验证码长度错误!", Toast.LENGTH_SHORT).show();
		} else {
			String password = registerPassword.getText().toString();
			String repeatPassword = registerRepeatePassword.getText()
					.toString();
			if (!password.equals(repeatPassword)) {
				Toast.makeText(this, "两次密码不一致!", Toast.LENGTH_SHORT).show();
			} else {
				// register
				RequestParams params = new RequestParams();
				String telphone = registerTelphone.getText().toString();
				params.addBodyParameter("telphone", registerTelphone
						.getText().toString());
				params.addBodyParameter("password", password);
				// The verify code travels in the query string, while the phone and password go in
				// the POST body.
				params.addQueryStringParameter("verifyCode", verifyCode);
				loginAndRegister("user2_add.action", params, telphone, password);
				// end register
			}
		}
	}

	/**
	 * 重置密码按钮
	 */
	public void resetPassButton() {

		String verifyCode = resetPassVerifyCode.getText().toString();
		// Same order of checks as registerButton, but reading the reset panel's fields.
		if (verifyCode.length() != 4) {
			Toast.makeText(this, "验证码长度错误!", Toast.LENGTH_SHORT).show();
		} else {
			String password = resetPassPassword.getText().toString();
			String repeatPassword = resetPassRepeatePassword.getText()
					.toString();
			if (!password.equals(repeatPassword)) {
				Toast.makeText(this, "两次密码不一致!", Toast.LENGTH_SHORT).show();
			} else {
				RequestParams params = new RequestParams();
				String telphone = resetPassTelphone.getText().toString();
				params.addBodyParameter("telphone", resetPassTelphone
						.getText().toString());
				params.addBodyParameter("password", password);
				params.addQueryStringParameter("verifyCode", verifyCode);
				loginAndRegister("user2_resetPassword.action", params,
						telphone, password);
			}
		}
	}

	/**
	 * 登录、注册或重置密码时上传服务器，成功后保存用户信息
	 */
	private void loginAndRegister(String url, RequestParams params,
			String telphone, String password) {

		// This is the shared guard for login, register and reset, so all three flows enforce the
		// same phone and password rules.
		boolean telphoneValidate = telphone.matches("[0-9]{11}");
		if (!telphoneValidate) {
			Toast.makeText(this, "手机号不支持", Toast.LENGTH_SHORT).show();
		} else if (password.equals("") || password.length() < 6) {
			Toast.makeText(this, "密码长度需6位以上", Toast.LENGTH_SHORT).show();
		} else {
			httpUtils.send(this, MyHttpUtils.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Gson gson = new Gson();
							// The reply is mapped onto JsonData. user2 is taken out before msg is
							// checked, and it is used only when msg is "ok".
							JsonData mJsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							User2 user = mJsonData.user2;
							if (mJsonData.msg.equals("ok")) {
								// The password is re-read from whichever panel is visible when the
								// reply arrives, not from the password argument. The typed
								// password is put on the server's user object before it is stored
								// locally.
								if (llLogin.getVisibility() == View.VISIBLE) {
									user.setPassword(loginPassword.getText()
											.toString());
								} else if (llRegister.getVisibility() == View.VISIBLE) {
									user.setPassword(registerPassword.getText()
											.toString());
								} else if (llResetPassword.getVisibility() == View.VISIBLE) {
									user.setPassword(resetPassPassword.getText()
											.toString());
								}

								Toast.makeText(LoginRegisterActivity.this, "成功!",
										Toast.LENGTH_SHORT).show();
								// The stored account is what MeDetailPager later reads through
								// User2Utils.account to decide its login row and click behavior.
								User2Utils.saveAccount(LoginRegisterActivity.this,
										user);

								// 通知刷新我的页面、订单列表和快递列表
								Intent mIntent = new Intent("refleshMeItem");
								mIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
								// The action "refleshMeItem" equals MeDetailPager.ACTION_NAME, so
								// the "me" list redraws and shows the new account.
								LoginRegisterActivity.this.sendBroadcast(mIntent);
								
								// These two actions tell the order list and the express list to
								// reload now that an account is present.
								Intent broadcastIntent = new Intent(
										"Reflesh_orderList");
								broadcastIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
								LoginRegisterActivity.this
										.sendBroadcast(broadcastIntent);
								
								broadcastIntent = new Intent(
										"reflesh_expressList");
								broadcastIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
								LoginRegisterActivity.this
										.sendBroadcast(broadcastIntent);
								
								// The screen closes only on success. On an error msg the user
								// stays on the same panel with their input intact.
								finish();
							} else {
								Toast.makeText(
												LoginRegisterActivity.this,
												mJsonData.msg,
												Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}

					});
		}
	}

	/**
	 * 注册和登录的gson解析,一个msg字符串和一个user2对象。
	 */
	static class JsonData {
		/**
		 * Gson fills these fields by name, so msg and user2 must match the keys in the server's
		 * JSON.
		 */
		public String msg;
		public User2 user2;
		public String newSessionOK;
	}

	// 展示登录或注册界面
	private void showLoginOrRegister() {

		// Toggles between login and register. From the reset panel it also goes to login, since
		// only the login panel counts as the "from" state here.
		if (llLogin.getVisibility() == View.VISIBLE) {
			llLogin.setVisibility(View.GONE);
			llRegister.setVisibility(View.VISIBLE);
			llResetPassword.setVisibility(View.GONE);
			loginOrRegisterButton.setText("直接登录");
			btnLoginRegister.setText("注册");
		} else {
			llLogin.setVisibility(View.VISIBLE);
			btnLoginRegister.setText("登录");
			llRegister.setVisibility(View.GONE);
			llResetPassword.setVisibility(View.GONE);
			
			loginOrRegisterButton.setText("注册账号");
		}

	}
}
