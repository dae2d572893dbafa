/*
 * A pager where a logged-in user types express delivery text and, if the service is open, is sent
 * on to ExpressComfirmActivity with that text. initData wires the send button and requests
 * express_state.action; the reply sets isOn and may show a tip or a "closed" dialog. post() reads
 * isOn, so what a tap does depends on whether that request has already answered.
 */
package com.fenravia.echengma.base.impl.express;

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
import com.fenravia.echengma.utils.User2Utils;

public class ExpressAddPager extends BaseNormalPager implements View.OnClickListener {

	@ViewInject(R.id.et_addExpress_info)
	private EditText etExpressInfo;

	@ViewInject(R.id.btn_express_sendInfo)
	private Button button;
	private MyHttpUtils httpUtils;
	private Gson gson;
	/**
	 * Service state from express_state.action. It stays null until that response arrives; post()
	 * treats null the same as "0" (closed) and then asks for the state again.
	 */
	private String isOn;

	public ExpressAddPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.ll_express_add, null);
		// The annotated fields only point at views in this layout after injection, and initData
		// dereferences button, so initView must have run before initData.
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		button.setOnClickListener(this);

		getExpress();
	}

	public void post() {
		if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
		} else {
			String info = etExpressInfo.getText().toString();
			int length = info.length();
			// Accepted length is 1 to 100 characters: 0 is rejected here, and 101 is rejected by
			// the next branch.
			if (length <= 0) {
				Toast.makeText(mActivity, "快递信息不能为空", Toast.LENGTH_SHORT).show();
			} else if (length > 100) {
				Toast.makeText(mActivity, "快递信息不能超过100字数", Toast.LENGTH_SHORT)
						.show();
			} else if (isOn == null || isOn.equals("0")) {
				Toast.makeText(mActivity, "快递功能不在营业状态,请稍后重试",
						Toast.LENGTH_SHORT).show();
				// Unknown state (no reply yet, or the request failed): ask again, so a later try passes.
				if (isOn == null) getExpress();
			} else {
				Intent intent = new Intent(mActivity,
						ExpressComfirmActivity.class);
				// The key "expressContent" must match the one ExpressComfirmActivity reads to fill
				// its text view.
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
						// Gson fills fields by name, so a reply without an "isOnString" key leaves
						// isOn null, which post() treats as closed.
						JsonData jsonData = gson.fromJson(responseInfo.result,
								JsonData.class);
						isOn = jsonData.isOnString;
						// A server tip takes precedence; the closed-service dialog is only shown
						// when there is no tip and the state is "0".
						if (jsonData.tip != null) {
							new SweetAlertDialog(mActivity)
									.setTitleText("提示")
									.setContentText(jsonData.tip).show();
						} else {
							if (isOn != null && isOn.equals("0")) {
								new SweetAlertDialog(mActivity,
										SweetAlertDialog.ERROR_TYPE)
										.setTitleText("提示")
										.setContentText(
												"现在处于休息时间,或该服务异常火爆,暂时达到了接单顶峰,请稍后再试")
										.show();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	/**
	 * Gson target for the state reply; its field names must match the JSON keys exactly.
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
