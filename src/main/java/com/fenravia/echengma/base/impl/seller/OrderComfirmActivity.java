/*
 * Shows a confirmation screen for a meal order handed in by the caller, listing each meal with its
 * unit price and quantity beside the total, and posts the order to the server. The caller supplies
 * a "list" extra, in which each entry pairs a Meal with its count, and a precomputed "totalMoney"
 * extra. The address button's label also serves as state: setupTempAddress writes either the
 * account's temporary address or a placeholder prompt, and postInfo refuses to submit while the
 * placeholder shows. A broadcast with action ACTION_NAME makes the screen re-read the address; its
 * receiver is registered from initData and unregistered in onDestroy. On an "ok" reply the screen
 * opens payment with the returned order and then removes itself through the task manager.
 */
package com.fenravia.echengma.base.impl.seller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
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
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.base.impl.me.AddressAdminActivity;
import com.fenravia.echengma.base.impl.me.LoginRegisterActivity;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.FlexibleListView;

import java.util.List;

public class OrderComfirmActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.lv_list_order_comfirm)
	private FlexibleListView mListView;

	

	/**
	 * Each inner list is read by position as [Meal, count]: index 0 is cast to Meal and index 1
	 * holds the quantity, both here in the adapter and in postInfo.
	 */
	private List<List<Object>> list;

	/**
	 * Taken as given from the intent extra, with 0.0 when it is absent; it is only displayed and
	 * never recomputed from list.
	 */
	private double totalMoney;
	private MealAdapter mMealAdapter;
	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	@ViewInject(R.id.btn_order_address_text)
	private Button btnAddress;
	@ViewInject(R.id.btn_orderComfirm_post)
	private Button btnPost;

	private MyHttpUtils httpUtils;

	private Gson gson;
	@ViewInject(R.id.tv_order_comfirm_totalMoney)
	private TextView tvTotalMoney;

	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Action that other screens broadcast so that this screen refreshes the address label from the
	 * account.
	 */
	public static final String ACTION_NAME = "setupAddress";
	@ViewInject(R.id.ed_order_remark)
	private EditText etRemark;
	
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
	protected void onDestroy() {
		// The receiver is registered in setupBroadcast, which runs from onCreate, so each created
		// instance unregisters exactly the one it registered.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_comfirm);
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		btnPost.setOnClickListener(this);
		btnAddress.setOnClickListener(this);
		// Must run after ViewUtils.inject, because initData writes to the injected list, total and
		// address views.
		initData();

		// 讲此activity添加至任务管理器
		ActivityTaskManager.getInstance()
				.putActivity("OrderComfirmActivity", this);
	}

	@SuppressWarnings("unchecked")
	public void initData() {

		httpUtils = new MyHttpUtils();
		gson = new Gson();
		Intent intent = getIntent();
		// The unchecked cast trusts the caller's extra; when it is absent, list is null and
		// getCount shows no rows.
		list = (List<List<Object>>) intent.getSerializableExtra("list");
		totalMoney = intent.getDoubleExtra("totalMoney", 0.0);
		setupTempAddress();
		mMealAdapter = new MealAdapter();
		mListView.setAdapter(mMealAdapter);
		// Rounds to two decimals, so a total of 12.5 shows as 12.50.
		tvTotalMoney.setText("总金额:￥" + String.format("%.2f", totalMoney));
		setupBroadcast();

	}

	class MealAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list yields zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public List<Object> getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and looks up child views only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = View.inflate(OrderComfirmActivity.this,
						R.layout.list_item_order_comfirm, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_order_name);

				holder.tvCost = (TextView) convertView
						.findViewById(R.id.tv_order_cost);
				holder.tvCount = (TextView) convertView
						.findViewById(R.id.tv_order_amount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			List<Object> list = getItem(position);
			Meal meal = (Meal) list.get(0);

			// Unboxing requires index 1 to be an Integer here, while postInfo parses its string
			// form instead.
			int count = (Integer) list.get(1);

			holder.tvName.setText(meal.getName());
			holder.tvCost.setText("单价：" + String.format("%.2f", meal.getMoney()));

			holder.tvCount.setText(count + "份");
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView tvName;

		public TextView tvCost;

		public TextView tvCount;
	}

	/**
	 * 设置广播接受者
	 */
	private void setupBroadcast() {
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the address label is refreshed; the meal list and total are left as they
				// were.
				if (intent.getAction().equals(ACTION_NAME)) {
					setupTempAddress();

				}

			}
		};
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);

	}

	// 获得当前地址选择器选择的地址
	public void setupTempAddress() {
		// 未登录时没有地址
		String tempAddress = User2Utils.account(this) != null
				? User2Utils.account(this).getTempAddress() : null;
		// An empty address counts the same as none and shows the placeholder prompt that postInfo
		// checks for.
		if (tempAddress != null && tempAddress.length() > 0) {
			btnAddress.setText("收件人:" + tempAddress + "  >");
		} else {
			btnAddress.setText("点击此处添加地址  >");
		}
	}

	// 更改地址
	public void changeTempAddress() {
		// Logged-in users go to address management and others to login; in both cases the label
		// changes only when an ACTION_NAME broadcast arrives.
		if (User2Utils.account(this) != null) {
			Intent intent = new Intent(this, AddressAdminActivity.class);
			startActivity(intent);

		} else {
			Intent intent = new Intent(this, LoginRegisterActivity.class);
			startActivity(intent);

		}
	}

	// 点击提交订单
	public void postInfo() {

		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}

		// 必须先选地址
		if (btnAddress.getText().toString().contains("点击此处添加地址")) {
			Toast.makeText(this, "请添加地址", Toast.LENGTH_SHORT).show();
			return;
		}

		// Builds two parallel comma-joined strings in list order, e.g. meals with ids 3 and 7 and
		// counts 2 and 1 give mealIds "3,7" and counts "2,1" once the trailing comma is cut off.
		RequestParams params = new RequestParams();
		String mealIds = "";
		String counts = "";
		for (int i = 0; i < list.size(); i++) {
			Meal meal = (Meal) list.get(i).get(0);
			int count = Integer.parseInt(list.get(i).get(1).toString());
			counts += count + ",";
			mealIds += meal.getId() + ",";
		}
		// 去除尾部的　，　号
		counts = counts.substring(0, counts.length() - 1);
		mealIds = mealIds.substring(0, mealIds.length() - 1);
		// The address is read again from the account rather than from the button label.
		params.addQueryStringParameter("tempAddress", User2Utils
				.account(this).getTempAddress());
		params.addQueryStringParameter("mealIds", mealIds);
		params.addQueryStringParameter("counts", counts);
		params.addQueryStringParameter("remark", etRemark.getText().toString());
		// A non-cancelable progress dialog stays up until one of the two callbacks dismisses it.
		final SweetAlertDialog pDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE).setTitleText("提交中...");
		pDialog.show();
		pDialog.setCancelable(false);
		httpUtils.send(this, HttpRequest.HttpMethod.POST, "order_add.action", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pDialog.dismiss();
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result,
								JsonData.class);
						// A missing msg becomes "" so the comparisons below cannot throw and fall
						// through to the unknown-error toast.
						String msg = jsonData.msg == null ? "" : jsonData.msg;

						// "closed" keeps the user on this screen and notifies listeners of
						// "homeDetailPager".
						if (msg.equals("closed")) {
							Toast.makeText(OrderComfirmActivity.this,
									"订单失败，商家休息中...", Toast.LENGTH_SHORT).show();
							Intent mIntent = new Intent("homeDetailPager");
							mIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
							sendBroadcast(mIntent);
						} else if (msg.equals("ok")) {
							// 通知订单列表刷新
							Intent mIntent2 = new Intent("Reflesh_orderList");
							mIntent2.putExtra("yaner", "发送广播，相当于在这里传送数据");
							sendBroadcast(mIntent2);
							// Hands the server-built order to payment under the "order" key, then
							// removes this screen under the key registered in onCreate.
							Intent intent = new Intent(OrderComfirmActivity.this,PayActivity.class);
							Bundle bundle = new Bundle();
							// 储存订单信息
							bundle.putSerializable("order", jsonData.order);
							intent.putExtras(bundle);
							// 启动活动
							startActivity(intent);
							// 关闭订单确认页
							ActivityTaskManager.getInstance()
									.removeActivityWithFinish(
											"OrderComfirmActivity");
						} else {
							Toast.makeText(OrderComfirmActivity.this, "发生未知错误！", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure only closes the dialog; no message is shown and the user stays
						// on the screen.
						pDialog.dismiss();
					}
				});
	}

	/**
	 * Gson target for the order_add reply, filled by field name.
	 */
	static class JsonData {
		public Order order;
		public String msg;
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			// 返回
			finish();
			break;
		case R.id.btn_order_address_text:
			changeTempAddress();
			break;
		case R.id.btn_orderComfirm_post:
			postInfo();
			break;
		default:
			break;
		}
	}

}
