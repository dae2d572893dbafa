/*
 * Shows a comment form for one card order taken from the launching intent and, when the send
 * button is tapped, submits the text with a GET to comment_add.action. initView inflates the
 * layout, injects the annotated views and then calls initData, which wires the button, reads the
 * order and creates the HTTP helper and Gson; post relies on all three being set. The reply's msg
 * field picks which toast appears, and the screen closes after any successful reply.
 */
package com.fenravia.echengma.base.impl.card;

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
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.MyHttpUtils;

public class CardOrderCommentActivity extends BasePushActivity implements
		View.OnClickListener {

	private CardOrder cardOrder;

	@ViewInject(R.id.et_card_order_comment)
	private EditText etComment;
	@ViewInject(R.id.btn_card_order_comment_send)
	private Button btnSend;

	private MyHttpUtils httpUtils;
	private Gson gson;

	/**
	 * Shape of the reply from comment_add.action; only msg is read, and Gson skips any other
	 * fields in the JSON.
	 */
	static class JsonData {
		public String msg;
	}

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.ll_card_order_comment, null);
		// Injection must come before initData, which calls setOnClickListener on the injected
		// btnSend.
		ViewUtils.inject(this, view);
		flContent.addView(view);

		// initData runs as part of building the view, so the order, HTTP helper and Gson exist
		// before the send button can be tapped.
		initData();
		return view;
	}

	@Override
	public void initData() {

		btnSend.setOnClickListener(this);

		// The launching intent must carry a CardOrder under "cardOrder", because the println below
		// dereferences it. CardOrderListPager.commentUI and CardOrderShowActivity.comment supply it.
		cardOrder = (CardOrder) getIntent().getSerializableExtra("cardOrder");
		System.out.println("bundle____________" + cardOrder.getId());
		httpUtils = new MyHttpUtils();
		gson = new Gson();
	}

	public void post() {
		String content = etComment.getText().toString();
		// Empty text shows a toast and sends nothing; text made only of spaces has a length above
		// zero and is still sent.
		if (content.length() <= 0) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			// The order id and the raw text both go as query parameters, so the comment travels in
			// the URL of a GET request.
			params.addQueryStringParameter("cardOrder.id",
					cardOrder.getId()+"");
			params.addQueryStringParameter("content", etComment.getText()+ "");
			httpUtils.send(this, HttpRequest.HttpMethod.GET, "comment_add.action",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							String msg = jsonData.msg;
							// Only "ok" and "commented" produce a toast; a null or any other msg
							// shows nothing, yet the screen still closes below.
							if (msg != null && msg.equals("ok")) {
								Toast.makeText(CardOrderCommentActivity.this,
										"评论成功", Toast.LENGTH_SHORT).show();// 评论成功
							}else if (msg != null && msg.equals("commented")) {
								Toast.makeText(CardOrderCommentActivity.this,
										"你已经评论过！", Toast.LENGTH_SHORT).show();
							}
							finish();
						}

					});

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Only the send button is registered with this listener, in initData.
		case R.id.btn_card_order_comment_send:
			post();
			break;
		default:
			break;
		}
	}
}
