/*
 * A comment form for one express order, opened with a serialized Express under the "express"
 * extra. Sending puts the order id and the comment text in the query string of a GET to
 * comment_add.action. The reply is shown as a toast and the screen finishes. BasePushActivity
 * supplies flContent, and initView adds the inflated layout to it.
 */
package com.fenravia.echengma.base.impl.express;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BasePushActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.utils.MyHttpUtils;

public class ExpressCommentActivity extends BasePushActivity implements
		View.OnClickListener {

	@ViewInject(R.id.et_express_comment)
	private EditText etComment;
	@ViewInject(R.id.btn_express_comment_send)
	private Button btnSend;
	
	private MyHttpUtils httpUtils;
	private Gson gson;
	private Express express;

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.ll_express_comment, null);
		ViewUtils.inject(this, view);
		flContent.addView(view);
		// initData is called here, after injection, because it sets a listener on btnSend.
		initData();
		return view;
	}

	@Override
	public void initData() {
		btnSend.setOnClickListener(this);
		// The extra must be present: post() reads the id from it for every request.
		express = (Express) getIntent().getSerializableExtra("express");
		System.out.println("bundle____________" + express.getId());
		httpUtils = new MyHttpUtils();
		gson = new Gson();
	}

	public void post() {
		String content = etComment.getText().toString();
		// Only empty text is rejected; there is no upper length limit, and text made only of
		// spaces passes.
		if (content.length() <= 0) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			// The id goes under the key "express.id"; the comment text follows under "content".
			params.addQueryStringParameter("express.id", "" + express.getId());
			params.addQueryStringParameter("content", etComment.getText()
					.toString());
			httpUtils.send(this, HttpRequest.HttpMethod.GET, "comment_add.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							String msg = jsonData.msg;
							if (msg != null && msg.equals("ok")) {
								Toast.makeText(ExpressCommentActivity.this,
										"评论成功", Toast.LENGTH_SHORT).show();
							} else if (msg != null && msg.equals("commented")) {
								Toast.makeText(ExpressCommentActivity.this,
										"你已经评论过！", Toast.LENGTH_SHORT).show();
							}
							// finish runs for every reply that arrives, including an unrecognised
							// msg. A network failure does nothing, so the form stays open with its
							// text.
							finish();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

		}
	}

	static class JsonData {
		public String msg;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_express_comment_send:
			post();
			break;

		default:
			break;
		}

	}
}
