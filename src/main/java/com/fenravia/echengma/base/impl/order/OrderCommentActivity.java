/*
 * Screen for writing a comment on one order, which is passed in through the Intent under "order".
 * initView inflates the form into flContent and then calls initData itself. initData reads the
 * order and creates the HTTP helper and Gson. The send button triggers post, which sends the order
 * id and comment text to the server and closes the screen once a reply has been parsed.
 */
package com.fenravia.echengma.base.impl.order;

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
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.utils.MyHttpUtils;

public class OrderCommentActivity extends BasePushActivity implements
		View.OnClickListener {
	@ViewInject(R.id.et_express_comment)
	private EditText etComment;

	@ViewInject(R.id.btn_express_comment_send)
	private Button btnSend;

	private MyHttpUtils httpUtils;

	private Gson gson;

	private Order order;

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.ll_express_comment, null);
		ViewUtils.inject(this, view);
		flContent.addView(view);
		// initData runs only after injection because it registers the click listener on the
		// injected button. It reads order.getId() at once, so the Intent must carry a non-null
		// order.
		initData();
		return view;
	}

	@Override
	public void initData() {
		btnSend.setOnClickListener(this);
		// 获取Intent中传入的订单
		order = (Order) getIntent().getSerializableExtra(
				"order");
		System.out.println("bundle____________" + order.getId());

		httpUtils = new MyHttpUtils();
		gson = new Gson();
	}

	// 写评论后发送
	public void post() {
		String content = etComment.getText().toString();
		if (content.length() <= 0) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			// Both values go as query-string parameters of a GET request. The id is turned into
			// text by concatenating it with an empty string.
			params.addQueryStringParameter("order.id", "" + order.getId());
			params.addQueryStringParameter("content",
					etComment.getText().toString());
			httpUtils.send(this, HttpRequest.HttpMethod.GET, "comment_add.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							String msg = jsonData.msg;
							// Only "ok" and "commented" produce a toast. Any other msg, or a
							// missing one, shows nothing.
							if (msg != null && msg.equals("ok")) {
								Toast.makeText(OrderCommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
							} else if (msg != null && msg.equals("commented")) {
								Toast.makeText(OrderCommentActivity.this, "你已经评论过！", Toast.LENGTH_SHORT).show();
							}
							// The screen closes after every successful reply, whatever msg it
							// holds. On a request failure it stays open with the text intact.
							finish();
						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}

					});
		}
	}

	static class JsonData {
		// "ok":success
		// "commented":你已经评论过
		public String msg;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_express_comment_send:
			// 进行提交数据给服务器的操作
			post();
			break;

		default:
			break;
		}
	}

}
