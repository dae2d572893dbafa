/*
 * Loads one order by the "orderId" intent extra with a GET to "order_show.action", parses the JSON
 * through JsonData with Gson, and shows it in a pull-to-refresh list. The list has a header with
 * state, time, address, courier phone and remark, then one row per meal and a final total row. The
 * first successful response inflates the header and creates the adapter and refresh listener;
 * later pulls re-fetch and only rebind the same views. A bottom bar with cancel and comment
 * buttons appears only when the caller passes hideBottom=false. Cancelling asks for confirmation,
 * then calls "order_cancelOrder.action".
 */
package com.fenravia.echengma.base.impl.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class OrderShowActivity extends Activity implements View.OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.rl_order_bottom)
	private RelativeLayout rlBottom;
	@ViewInject(R.id.btn_order_cancel)
	private Button btnOrderCancel;
	@ViewInject(R.id.btn_order_comment)
	private Button btnOrderComment;

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	/**
	 * Created only in setupHeaderView on the first successful load, so it stays null until a
	 * response arrives.
	 */
	private OrderShowAdapter mAdapter;
	/**
	 * Also serves as the one-time-setup flag in setupHeaderView: once inflated, later refreshes
	 * skip the inflate, inject and addHeaderView steps.
	 */
	private View mHeaderView;
	//头布局控件
	@ViewInject(R.id.tv_order_state)
	private TextView tvOrderState;
	@ViewInject(R.id.tv_order_time)
	private TextView tvOrderTime;
	@ViewInject(R.id.tv_order_address)
	private TextView tvOrderAddress;
	@ViewInject(R.id.tv_order_servicePhone)
	private TextView tvServicePhone;
	@ViewInject(R.id.tv_order_remark)
	private TextView tvOrderRemark;
	
	
	

	private String orderId;
	private MyHttpUtils httpUtils;
	private Gson gson;
	/**
	 * Replaced on every successful fetch; the header click handlers, adapter, comment() and
	 * cancelOrder() all read this field, so they always see the latest response.
	 */
	private Order order;
	/**
	 * Copy of the order's meals; the adapter reports zero rows while this is null or empty.
	 */
	private List<Meal> mMealList;
	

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

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_show);
		// 一定要写在setContentView后面
		ViewUtils.inject(this);
		
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		
		initData();
		ActivityTaskManager.getInstance().putActivity("OrderShowActivity", this);
	
	}

	/**
	 * Must run only after order is set, since every line after the setup block reads it.
	 * addHeaderView is called before setAdapter, which older ListView versions require.
	 */
	private void setupHeaderView() {
		if (mHeaderView == null) {
			mHeaderView = View.inflate(this, R.layout.order_header, null);
			ViewUtils.inject(this, mHeaderView);
			lvList.addHeaderView(mHeaderView);
			
			mAdapter = new OrderShowAdapter();
			lvList.setAdapter(mAdapter);
			
			setupRefresh();
		}
		
		// The colour is reset on every bind because an earlier stopped order may have turned it
		// red.
		tvOrderState.setTextColor(Color.rgb(255, 153, 0));
		switch (order.getStateAndStep().getStepNow()) {
		case GlobalConstants.orderCancelNoPay:
			tvOrderState.setText("用户取消订单(未付款)");
			break;
		case GlobalConstants.orderSubmit:
			tvOrderState.setText("订单已提交，等待处理...");
			break;
		case GlobalConstants.orderChecked:
			tvOrderState.setText("已接单");
			break;
		case GlobalConstants.orderDeliverying:
			tvOrderState.setText("配送中");
			break;
		case GlobalConstants.orderSuccessed:
			tvOrderState.setText("配送成功");
			break;
		case GlobalConstants.orderCommented:
			tvOrderState.setText("评论成功");
			break;
		case GlobalConstants.orderRefuse:
			tvOrderState.setText("拒绝接单");
			break;
		case GlobalConstants.orderCancel:
			tvOrderState.setText("用户取消订单(已付款)");
			break;
		case GlobalConstants.orderProblem:
			tvOrderState.setText("问题订单");
			break;
		case GlobalConstants.orderComplete:
			tvOrderState.setText("已完成");
			break;

		default:
			break;
		}
		
		// The later checks override the step text. A stopped order shows its stop reason in red,
		// and an unpaid order then shows "等待付款". For example, a stopped unpaid order reads "等待付款"
		// but stays red.
		if (order.getStateAndStep().getStop()) {
			tvOrderState.setText(order.getStateAndStep().getReasonOfStop());
			tvOrderState.setTextColor(Color.RED);
		}
		
		if (!order.getPaid()) {
			tvOrderState.setText("等待付款");
		}
		
		// The pay time is used only when the order is paid and that field is non-empty; otherwise
		// the original order time is shown.
		if (order.getPaid() && order.getOriginalPayTime().length() > 0 ) {
			tvOrderTime.setText(order.getOriginalPayTime());
		}else {
			tvOrderTime.setText(order.getOriginalTime());
		}
		tvOrderAddress.setText(order.getTempAddress());
		tvOrderAddress.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		// Tapping the address dials the courier only when a non-empty number exists. ACTION_CALL
		// places the call directly, which needs the CALL_PHONE permission.
		tvOrderAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (order.getPostMan() != null && order.getPostMan().getTelphone() != null && order.getPostMan().getTelphone().length() > 0) {
					String number = order.getPostMan().getTelphone();
					// 隐式意图拨号
					Intent myIntentDial = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + number));
					startActivity(myIntentDial);
				}
			}
		});
		
		// Unlike the address handler, this branch only needs a non-null number, so an empty string
		// still gets a label and a dial listener.
		if (order.getPostMan() != null && order.getPostMan().getTelphone() != null) {
			tvServicePhone.setText("订单同学电话:"+order.getPostMan().getTelphone());
			tvServicePhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String number = order.getPostMan().getTelphone();
					// 隐式意图拨号
					Intent myIntentDial = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + number));
					startActivity(myIntentDial);
				}
			});
		}else {
			
			// The listener is cleared so a refresh that no longer has a courier leaves the label
			// inert.
			tvServicePhone.setOnClickListener(null);
			tvServicePhone.setText("订单同学电话:");
		}
		
		tvServicePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		
		// A null or empty remark clears the field, so no bare "备注:" label is shown.
		if (order.getRemark() == null || order.getRemark().equals("")) {
			tvOrderRemark.setText(null);
		}else {
			tvOrderRemark.setText("备注:"+ order.getRemark());
		}
	}

	private void setupRefresh() {
		// 下拉刷新后回调的监听
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getDataFromServer();

			}

			@Override
			public void onLoadMore() {
				// There are no more pages to load, so the footer is released at once.
				lvList.onRefreshComplete(true);

			}
		});
	}

	/**
	 * The HTTP helper and Gson must exist before the first getDataFromServer call, which also
	 * serves every later pull-to-refresh.
	 */
	public void initData() {
		orderId = getIntent().getStringExtra("orderId");
		
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		
		getDataFromServer();
	
	}

	private void getDataFromServer() {
		if (User2Utils.account(OrderShowActivity.this) == null) {
			Toast.makeText(OrderShowActivity.this, "你尚未登录", Toast.LENGTH_SHORT).show();
			// The refresh indicator is still ended so a pull while logged out does not spin
			// forever.
			lvList.onRefreshComplete(false);
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", orderId);
		
		httpUtils.send(OrderShowActivity.this, HttpRequest.HttpMethod.GET, "order_show.action", params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				order = jsonData.order;
				mMealList = new ArrayList<Meal>(order.getMeals());
				// setupHeaderView has to precede notifyDataSetChanged because on the first load it
				// is what creates mAdapter.
				setupHeaderView();
				mAdapter.notifyDataSetChanged();
				setupBottomView();
				lvList.onRefreshComplete(true);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				lvList.onRefreshComplete(false);
				
			}
			
		});
		
	}

	protected void setupBottomView() {
		// The extra defaults to true, so the bar stays hidden unless the caller explicitly passes
		// false.
		boolean hideBottom = getIntent().getBooleanExtra("hideBottom", true);
		if (!hideBottom) {
			rlBottom.setVisibility(View.VISIBLE);
			// Cancel is offered only below orderChecked, that is, cancelled or still waiting to be
			// accepted.
			if (order.getStateAndStep().getStepNow() >= GlobalConstants.orderChecked) {
				btnOrderCancel.setEnabled(false);
				btnOrderCancel.setVisibility(View.GONE);
			}else {
				btnOrderCancel.setOnClickListener(this);
				btnOrderCancel.setEnabled(true);
				btnOrderCancel.setVisibility(View.VISIBLE);
			}
			// The comment button is hidden once the steps value contains "5"; otherwise it is
			// shown and wired to comment().
			if (order.getStateAndStep().getSteps().contains("5")) {
				btnOrderComment.setEnabled(false);
				btnOrderComment.setVisibility(View.GONE);
			}else {
				btnOrderComment.setOnClickListener(this);
				btnOrderComment.setEnabled(true);
				btnOrderComment.setVisibility(View.VISIBLE);
			}
		}else {
			rlBottom.setVisibility(View.GONE);
		}	
	}

	@Override
	public void onClick(View view) {
		switch (view.getId() ) {
		case R.id.btn_order_cancel:
			warinCancel();
			break;
		case R.id.btn_order_comment:
			comment();
			break;
		case R.id.btn_back:
			finish();
		default:
			break;
		}
	}

	/**
	 * Both dialog buttons dismiss it; only confirm sends the cancel request, and it does so before
	 * dismissing.
	 */
	private void warinCancel() {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确认取消订单？")
				.setCancelText("取消").setConfirmText("确定")
				.showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
							}
						}).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								cancelOrder();
								sDialog.dismiss();
							}

						})

				.show();
	}

	/**
	 * Only a complete order may be commented on. The order is passed as a Serializable extra under
	 * "order", which OrderCommentActivity reads.
	 */
	private void comment() {
		if (!order.getStateAndStep().getComplete()) {
			Toast.makeText(this, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG).show();
		}else {
			Intent intent = new Intent( OrderShowActivity.this,OrderCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}


	/**
	 * Reply "1" toasts and closes this screen, and "2" reports the order was already accepted. Any
	 * successful reply hides the cancel button whatever its msg, while a network failure changes
	 * nothing.
	 */
	private void cancelOrder() {
		if (User2Utils.account(OrderShowActivity.this) == null) {
			Toast.makeText(OrderShowActivity.this, "尚未登录", Toast.LENGTH_LONG).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", "" + order.getId());
		
		httpUtils.send(OrderShowActivity.this, HttpRequest.HttpMethod.GET, "order_cancelOrder.action", params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				
				String msg = jsonData.msg;
				
				if (msg != null && msg.equals("1")) {
					Toast.makeText(OrderShowActivity.this, "取消成功", Toast.LENGTH_LONG).show();
					finish();
				}else if (msg != null && msg.equals("2")){
					Toast.makeText(OrderShowActivity.this, "已接单,取消失败,请联系送订单同学", Toast.LENGTH_LONG).show();
				}
				
				btnOrderCancel.setEnabled(false);
				btnOrderCancel.setVisibility(View.GONE);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
			
		});
		
	}

	// ///json解析辅助类
	static class JsonData {
		/**
		 * Filled from order_show responses; msg is filled from order_cancelOrder responses.
		 */
		public Order order;
		public String msg;
	}
	
	/**
	 * Adapter positions exclude the list header. Rows 0..size-1 are meals and row size is the
	 * total. For example, 3 meals give a count of 4, with position 3 showing the total.
	 */
	class OrderShowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mMealList == null || mMealList.size() == 0)
				return 0;
			else
				return mMealList.size()+1;
		}

		@Override
		public Meal getItem(int position) {

			// getView calls this only for positions below mMealList.size(), so the extra total row
			// never reaches it.
			return mMealList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(OrderShowActivity.this,
						R.layout.list_item_order_show, null);
			}
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_order_name);
			TextView tvAmount = (TextView) convertView
					.findViewById(R.id.tv_order_amount);
			TextView tvCost = (TextView) convertView
					.findViewById(R.id.tv_order_cost);
			if (position== mMealList.size()) {
				tvName.setText("总金额: ￥" + order.getTotalMoney());
				tvAmount.setText(null);
				tvCost.setText(null);
			}else {
				Meal meal = getItem(position);
				tvName.setText(meal.getName());
				tvAmount.setText(meal.getCount() + "");
				// Line cost is unit money times count to two decimals, so 12.5 × 2 gives "25.00".
				tvCost.setText(String.format("%.2f", meal.getMoney()
						* meal.getCount()));
			}

			return convertView;
		}

	}
}
