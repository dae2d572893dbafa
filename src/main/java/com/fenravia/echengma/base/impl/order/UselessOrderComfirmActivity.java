/*
 * Confirms a free-text request before submitting it. It shows the text passed as "expressContent",
 * the logged-in account's temp address and a remark box, then POSTs content, tempAddress and
 * remark to "express_add.action". The address button both opens address management (or login when
 * no account exists) and holds the state that gates submission, because its placeholder text
 * blocks posting. onResume re-reads the address so a change made on those screens appears on
 * return. A reply of "ok" closes every activity tracked by ActivityTaskManager, and "closed"
 * reports the queue is full.
 */
package com.fenravia.echengma.base.impl.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.me.AddressAdminActivity;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;

public class UselessOrderComfirmActivity extends Activity implements
		View.OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	@ViewInject(R.id.et_express_content_info)
	private TextView mTextView;
	@ViewInject(R.id.btn_express_address_text)
	private Button btnAddress;
	@ViewInject(R.id.btn_expressComfirm_post)
	private Button btnPost;
	@ViewInject(R.id.ed_express_remark)
	private EditText etRemark;

	private MyHttpUtils httpUtils;
	private Gson gson;

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		// Back from adding an address or logging in: show the account's address now.
		setupTempAddress();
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
		// 一定要写在setContentView后面
		ViewUtils.inject(this);

		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		btnMenu.setVisibility(View.GONE);

		btnPost.setOnClickListener(this);
		btnAddress.setOnClickListener(this);

		initData();

	}

	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();

		// onResume calls this again right after onCreate, so on start the label is set twice with
		// the same result.
		setupTempAddress();

		String content = getIntent().getStringExtra("expressContent");
		mTextView.setText(content);

	}

	/**
	 * A missing account and an empty address both fall back to the placeholder text that postInfo
	 * later checks for.
	 */
	public void setupTempAddress() {

		String tempAddress = null;
		if (User2Utils.account(UselessOrderComfirmActivity.this) != null) {
			tempAddress = User2Utils
					.account(UselessOrderComfirmActivity.this).getTempAddress();
		}
		if (tempAddress == null || tempAddress.length() <= 0) {
			btnAddress.setText("点击此处添加地址  >");
		} else {
			btnAddress.setText("收件人:" + tempAddress + "  >");
		}
	}

	/**
	 * Neither target returns a result; the new address is picked up by setupTempAddress in
	 * onResume.
	 */
	public void changeTempAddress() {
		if (User2Utils.account(UselessOrderComfirmActivity.this) != null) {
			Intent intent = new Intent(UselessOrderComfirmActivity.this,
					AddressAdminActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(UselessOrderComfirmActivity.this,
					LoginRegisterActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Login is checked first, then the address by looking for the placeholder in the button label.
	 * The address that is sent is re-read from the account, not parsed from the label.
	 */
	public void postInfo() {

		if (User2Utils.account(UselessOrderComfirmActivity.this) == null) {
			Toast.makeText(UselessOrderComfirmActivity.this, "请先登录",
					Toast.LENGTH_SHORT).show();
			return;
		} else if (btnAddress.getText().toString().contains("点击此处添加地址")) {
			Toast.makeText(UselessOrderComfirmActivity.this, "请添加地址",
					Toast.LENGTH_SHORT).show();
			return;
		}

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("content", mTextView.getText()
				.toString());
		params.addQueryStringParameter("tempAddress", User2Utils
				.account(UselessOrderComfirmActivity.this).getTempAddress());
		params.addQueryStringParameter("remark", etRemark.getText().toString());

		httpUtils.send(UselessOrderComfirmActivity.this, HttpRequest.HttpMethod.POST,
				"express_add.action", params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(
								responseInfo.result, JsonData.class);

						// A null msg is mapped to "" so the comparisons cannot throw; any reply
						// other than "closed" or "ok" shows nothing.
						String msg = jsonData.msg == null ? "" : jsonData.msg;

						if (msg.equals("closed")) {
							Toast.makeText(UselessOrderComfirmActivity.this,
									"订单爆满,无法再提交,请稍后再试", Toast.LENGTH_SHORT)
									.show();
						} else if (msg.equals("ok")) {
							Toast.makeText(UselessOrderComfirmActivity.this,
									"提交成功,请尽快付款", Toast.LENGTH_SHORT).show();
							// Closes the tracked activities as a group rather than calling
							// finish() on this screen alone.
							ActivityTaskManager.getInstance().closeAllActivity();
						}

					}

					// Network failures are ignored, so the user gets no feedback and can post
					// again.
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_express_address_text:
			changeTempAddress();
			break;
		case R.id.btn_expressComfirm_post:
			postInfo();
			break;
		default:
			break;
		}

	}

	// ///json解析辅助类
	static class JsonData {
		/**
		 * Only msg is read from express_add responses.
		 */
		public String msg;
	}
}
