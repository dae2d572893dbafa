/*
 * Order confirmation screen for one card. onCreate injects the views, reads the Card passed under
 * the "card" extra, shows it in a one-row list and registers itself with ActivityTaskManager. The
 * post button calls postInfo, which sends the card id to cardOrder_add.action behind a progress
 * dialog the user cannot cancel. On an "ok" reply it opens PayActivity with the returned CardOrder
 * and finishes itself through the task manager. Every other reply shows a sold-out message.
 */
package com.fenravia.echengma.base.impl.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;

public class CardOrderComfirmActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;

	@ViewInject(R.id.lv_card_order_list)
	private ListView lvList;
	
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	
	@ViewInject(R.id.btn_cardOrderComfirm_post)
	private Button btnPost;
	
	private MyHttpUtils httpUtils;
	/**
	 * Read from the intent in onCreate. The adapter and postInfo both dereference it.
	 */
	private Card card;
	private Gson gson;
	
	
	@Override
	protected void onResume() {
		super.onResume();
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
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 进来要设置一下哦,不然没效果~
		setContentView(R.layout.activity_card_order_comfirm);
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		btnPost.setOnClickListener(this);
		card = (Card)getIntent().getSerializableExtra("card");
		// The adapter is attached only after card is read, because getView uses it.
		lvList.setAdapter(new CardOrderAdapter());
		// initData must run before postInfo can be triggered, since it creates httpUtils and gson.
		initData();
		// The key registered here is the same one postInfo later passes to
		// removeActivityWithFinish.
		ActivityTaskManager.getInstance().putActivity("CardOrderComfirmActivity", this);
	}
	
	
	public void initData() {
		httpUtils = new MyHttpUtils();
		gson = new Gson();
	}
	
	
	//提交订单,成功后进入支付页面
	public void postInfo() {
		RequestParams params = new RequestParams();
		// The card id is sent as the query parameter cardParentId and turned into a string by
		// concatenation.
		params.addQueryStringParameter("cardParentId", ""+card.getId());
		
		final SweetAlertDialog pDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE)
			.setTitleText("提交中...");
		pDialog.show();
		// The dialog cannot be cancelled while the request runs; both callbacks dismiss it.
		pDialog.setCancelable(false);
		
		httpUtils.send(this, HttpRequest.HttpMethod.GET, "cardOrder_add.action", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pDialog.dismiss();
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				// msg is compared null-safely. "noMoreCard", a null msg and any unknown value all
				// lead to the same sold-out toast.
				if (jsonData.msg!=null && jsonData.msg.equals("noMoreCard")) {
					Toast.makeText(CardOrderComfirmActivity.this, "同学你手慢了,已售空,稍后退款", Toast.LENGTH_LONG).show();
				} else if (jsonData.msg!=null && jsonData.msg.equals("ok")) {
					Intent payIntent = new Intent(CardOrderComfirmActivity.this, PayActivity.class);
					Bundle payBundle = new Bundle();
					payBundle.putSerializable("cardOrder", jsonData.cardOrder);
					payIntent.putExtras(payBundle);
					startActivity(payIntent);
					// This screen is finished after payment starts, so going back from PayActivity
					// does not return here.
					ActivityTaskManager.getInstance().removeActivityWithFinish("CardOrderComfirmActivity");
				}else{
					Toast.makeText(CardOrderComfirmActivity.this, "同学你手慢了,已售空,稍后退款", Toast.LENGTH_LONG).show();
				}
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed request only closes the dialog and shows no message.
				pDialog.dismiss();
			}
		});
	}
	
	class CardOrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// There is always one row: the card received in the intent, with the amount fixed at
			// one.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return card;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(CardOrderComfirmActivity.this,
					R.layout.list_item_card_order_comfirm, null);
			TextView tvName = (TextView) view.findViewById(R.id.tv_card_name);
			TextView tvCost = (TextView) view.findViewById(R.id.tv_card_order_cost);
			TextView tvAmount = (TextView) view.findViewById(R.id.tv_card_amount);
			tvName.setText(card.getName());
			tvCost.setText(String.format("%.2f", card.getMoney()));
			tvAmount.setText("一张");
			return view;
		}

	}
	
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_cardOrderComfirm_post:
			postInfo();
		default:
			break;
		}
	}
	
	//解析Json
	static class JsonData {
		/**
		 * Gson fills cardOrder and msg by key name. cardOrder is passed on to PayActivity only
		 * when msg is "ok".
		 */
		public CardOrder cardOrder;
		public String msg;
	}
	
}
