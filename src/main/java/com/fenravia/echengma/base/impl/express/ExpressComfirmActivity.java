/*
 * A confirmation screen for an express request that shows the text passed in "expressContent", the
 * account's temporary address and a remark field, then posts all three to express_add.action. The
 * address is changed in AddressAdminActivity, or the user is sent to log in first. The label is
 * refreshed whenever a "setupAddress" broadcast arrives. The address button's label also acts as
 * state, because postInfo refuses to submit while it still shows the placeholder. On an "ok" reply
 * the code moves MainActivity's content fragment to the order tab, broadcasts a list refresh and
 * closes the registered activities through ActivityTaskManager.
 */
package com.fenravia.echengma.base.impl.express;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.SmartServicePager;
import com.fenravia.echengma.base.impl.me.AddressAdminActivity;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.base.impl.orderPager.MainOrderPager;
import com.fenravia.echengma.fragment.ContentFragment;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;

public class ExpressComfirmActivity extends Activity implements
		View.OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;

	@ViewInject(R.id.et_express_content_info)
	private TextView mTextView;

	@ViewInject(R.id.ed_express_remark)
	private EditText etRemark;

	@ViewInject(R.id.btn_expressComfirm_post)
	private Button btnPost;
	@ViewInject(R.id.btn_express_address_text)
	private Button btnAddress;
	private MyHttpUtils httpUtils;
	private Gson gson;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Any broadcast carrying this action makes this screen reread the temporary address into the
	 * button label.
	 */
	public final static String ACTION_NAME = "setupAddress";

	@Override
	protected void onResume() {
		super.onResume();
		// The JPush session calls are paired: onResume here and onPause below.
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
		setContentView(R.layout.activity_express_comfirm);
		// Injection must come before the following lines, which dereference the injected buttons.
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		btnPost.setOnClickListener(this);
		btnAddress.setOnClickListener(this);
		initData();
		// Registering under this key lets closeAllActivity finish this screen after a successful
		// submit.
		ActivityTaskManager.getInstance().putActivity("ExpressComfirmActivity",
				this);
	}

	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		setupTempAddress();
		String content = getIntent().getStringExtra("expressContent");
		mTextView.setText(content);
		setupBroadcast();

	}

	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy, so it stays active
	 * while AddressAdminActivity is on top and the label is already updated when the user returns.
	 */
	private void setupBroadcast() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ACTION_NAME)) {
					setupTempAddress();
				}
			}
		};
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call in setupBroadcast, so the receiver does not
		// outlive the activity.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * A non-empty temporary address produces the recipient label. A null or empty one produces the
	 * placeholder label that postInfo looks for.
	 */
	public void setupTempAddress() {
		String tempAddress = User2Utils.account(this).getTempAddress();
		if (tempAddress != null && tempAddress.length() > 0) {
			btnAddress.setText("收件人:" + tempAddress + "  >");
		} else {
			btnAddress.setText("点击此处添加地址  >");
		}

	}

	public void changeTempAddress() {
		if (User2Utils.account(this) != null) {
			Intent intent = new Intent(this, AddressAdminActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, LoginRegisterActivity.class);
			startActivity(intent);
		}
	}

	public void postInfo() {
		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		} else if (btnAddress.getText().toString().contains("点击此处添加地址")) {
			Toast.makeText(this, "请添加地址", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("content", mTextView.getText()
					.toString());
			// The address is read again from the account at send time rather than taken from the
			// label text.
			params.addQueryStringParameter("tempAddress", User2Utils
					.account(this).getTempAddress());
			params.addQueryStringParameter("remark", etRemark.getText()
					.toString());
			final SweetAlertDialog pDialog = new SweetAlertDialog(this,
					SweetAlertDialog.PROGRESS_TYPE).setTitleText("提交中...");
			pDialog.show();
			// Making the dialog non-cancelable keeps it on screen until one of the callbacks
			// dismisses it, which blocks a second tap while the request is pending.
			pDialog.setCancelable(false);
			httpUtils.send(this, HttpRequest.HttpMethod.POST, "express_add.action",
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							pDialog.dismiss();
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							String msg;
							// A null msg is turned into "" so the equals calls below cannot fail.
							// Any reply other than "closed" or "ok", including "", gives no
							// feedback.
							if (jsonData.msg == null) {
								msg = "";
							} else {
								msg = jsonData.msg;
							}
							if (msg.equals("closed")) {
								Toast.makeText(ExpressComfirmActivity.this,
										"订单爆满,无法再提交,请稍后再试", Toast.LENGTH_SHORT)
										.show();
							} else if (msg.equals("ok")) {
								Toast.makeText(ExpressComfirmActivity.this,
										"提交成功", Toast.LENGTH_SHORT).show();
								// On success, switch the main screen to the smart tab, then to
								// order pager page 0. The list is refreshed via the
								// "reflesh_expressList" broadcast, and then every registered
								// activity except MainActivity is closed.
								MainActivity mMainActivity = ActivityTaskManager
										.getInstance().getMainActivity();

								ContentFragment mContentFragment = mMainActivity
										.getContentFragment();
								mContentFragment.rgGroup.check(R.id.rb_smart);
								// Index 1 of mPagers is cast to SmartServicePager, so that list
								// must keep this pager in the second position.
								SmartServicePager mSmartServicePager = (SmartServicePager) mContentFragment.mPagers
										.get(1);
								MainOrderPager mMainOrderPager = mSmartServicePager.mOrderPager;
								mMainOrderPager.mViewPager.setCurrentItem(0);
								// Receivers have to listen for this exact action string to refresh
								// the express order list.
								Intent mIntent = new Intent("reflesh_expressList");
								mIntent.putExtra("yaner",
										"发送广播，相当于在这里传送数据");
								sendBroadcast(mIntent);
								ActivityTaskManager.getInstance()
										.closeAllActivity();

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failure only dismisses the progress dialog and shows no message,
							// so the user stays on the form and can submit again.
							pDialog.dismiss();
						}
					});

		}

	}

	/**
	 * Gson target for the submit reply; only its "msg" key is read.
	 */
	static class JsonData {
		public String msg;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_expressComfirm_post:
			// post
			postInfo();
			break;
		case R.id.btn_express_address_text:
			// 选择地址
			changeTempAddress();
			break;

		default:
			break;
		}
	}
}
