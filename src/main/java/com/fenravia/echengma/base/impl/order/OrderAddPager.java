/*
 * Builds a page where the user types parcel details and, after checks, opens a confirmation screen
 * carrying that text. On setup it asks the server for the service state without waiting for the
 * reply, and the reply stores a flag in isOn that post reads when the send button is clicked. Only
 * a flag of "0" blocks sending. A null flag, because the reply has not arrived or the request
 * failed, lets post go ahead.
 */
package com.fenravia.echengma.base.impl.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.utils.MyHttpUtils;

/**
 * 发布快递信息的页面,提交前检查内容长度和快递服务的营业状态
 */
public class OrderAddPager extends BaseNormalPager implements View.OnClickListener {

	@ViewInject(R.id.et_addExpress_info)
	private EditText etExpressInfo;

	@ViewInject(R.id.btn_express_sendInfo)
	private Button button;

	private MyHttpUtils httpUtils;

	private Gson gson;

	/**
	 * Holds the server's isOnString value. It stays null until the state request succeeds.
	 */
	private String isOn;

	public OrderAddPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.ll_express_add, null);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		button.setOnClickListener(this);
		// The state request is asynchronous, so a click made before its reply arrives finds isOn
		// still null and is not blocked.
		getExpress();
	}

	public void post() {
		String info = etExpressInfo.getText().toString();
		// Text of 1 to 100 characters passes. For example, exactly 100 characters is accepted and
		// 101 is rejected.
		if (info.length() <= 0) {
			Toast.makeText(mActivity, "快递信息不能为空", Toast.LENGTH_SHORT).show();
		} else if (info.length() > 100) {
			Toast.makeText(mActivity, "快递信息不能超过100字数", Toast.LENGTH_SHORT).show();
		} else {
			if ("0".equals(isOn)) {
				Toast.makeText(mActivity, "快递功能不在营业状态,请稍后重试", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent(mActivity, UselessOrderComfirmActivity.class);
				intent.putExtra("expressContent", info);
				mActivity.startActivity(intent);
			}
		}
	}

	public void getExpress() {
		httpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "express_state.action", null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						final JsonData jsonData = gson.fromJson(responseInfo.result,
								JsonData.class);
						// The flag is stored before a dialog is chosen, so a tip dialog still
						// leaves a "0" flag in force for post.
						isOn = jsonData.isOnString;
						// A server tip takes precedence. The closed-state dialog appears only when
						// no tip came back.
						if (jsonData.tip != null) {
							new SweetAlertDialog(mActivity).setTitleText("提示")
									.setContentText(jsonData.tip).show();
						} else if (isOn != null && isOn.equals("0")) {
							new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
									.setTitleText("提示")
									.setContentText("现在处于休息时间,或该服务异常火爆,暂时达到了接单顶峰,请稍后再试")
									.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	/**
	 * Gson fills these fields by name from the state reply, and a missing field stays null.
	 */
	static class JsonData {
		public String tip;
		public String isOnString;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_express_sendInfo:
			post();
			break;

		default:
			break;
		}
	}

}
