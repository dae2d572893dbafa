/*
 * Shows the signed-in user's orders in a pull-to-refresh list. It fetches them page by page from
 * the order_list.action endpoint and parses each reply with Gson into JsonData. initView must run
 * before initData, because the loaders use the adapter and list view that initView creates.
 * initData then builds the HTTP helper and Gson, loads the first page and registers a receiver
 * that reloads whenever ACTION_NAME is broadcast. A refresh replaces mOrderList, and load-more
 * appends the page after lastId until the list holds totalCount orders. The pay and comment
 * buttons in each row report to onClick, which opens the payment or comment screen using the Order
 * stored as the button's tag.
 */
package com.fenravia.echengma.base.impl.orderPager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.alipay.PayActivity;
import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.impl.order.OrderCommentActivity;
import com.fenravia.echengma.base.impl.order.OrderShowActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * Acts as the click listener for the pay and comment buttons of every row, so button handling
 * lives here rather than in the adapter.
 */
public class OrderListPager extends BaseNormalPager implements View.OnClickListener{
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	/**
	 * Shared by both loaders and the adapter; null means signed out or nothing loaded yet, and the
	 * adapter then reports zero rows.
	 */
	private List<Order> mOrderList;
	private OrderListAdapter mOrderListAdapter;
	private MyHttpUtils mHttpUtils;
	/**
	 * Id of the last order in mOrderList, sent as the lastId query parameter so the server returns
	 * the page after it.
	 */
	private long lastId ;
	/**
	 * Server's count of all the user's orders; load-more stops once mOrderList.size() reaches it,
	 * e.g. 20 loaded with totalCount 20 shows the no-more toast without a request.
	 */
	private int totalCount ;
	private Gson gson;
	/**
	 * Broadcasting this action makes a registered page reload its first page.
	 */
	public static final String ACTION_NAME = "Reflesh_orderList";
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * The page registered last: SmartServicePager builds new pages on every 订单 choice, and the new
	 * one ends the old one's receiver.
	 */
	private static OrderListPager sLastPager;
	public OrderListPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mOrderListAdapter = new OrderListAdapter();
		lvList.setAdapter(mOrderListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 点击头部或尾部条目时不处理
				if (position < lvList.getHeaderViewsCount() || position - lvList.getHeaderViewsCount() >= mOrderListAdapter.getCount()) {
					return;
				}
				// Opens the order detail screen with the id as a string under "orderId"; the
				// header count is subtracted, so with one header, list position 3 maps to
				// mOrderList index 2.
				Intent intent = new Intent(mActivity, OrderShowActivity.class);
				System.out.println(mOrderList.get(position-1).getId());
				int headerCount = lvList.getHeaderViewsCount();
				intent.putExtra("orderId", ""+mOrderList.get(position-headerCount).getId());
				intent.putExtra("hideBottom", false);
				mActivity.startActivity(intent);
			}
		});
		return view;
	}
	/**
	 * Pull-down triggers a full reload and pull-up asks for the next page.
	 */
	private void setListViewRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getDataFromServer();
			}
			
			@Override
			public void onLoadMore() {
				getMoreDataFromServer();
			}
		});
	}
	/**
	 * Must run after initView, because getDataFromServer touches the adapter and lvList, which are
	 * created there.
	 */
	@Override
	public void initData() {
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
		rigisterMyBroadcast();
	}
	private void rigisterMyBroadcast() {
		//重新获取数据
		IntentFilter myIntentFilter = new IntentFilter();
		// Reloads the first page for each broadcast whose action is ACTION_NAME.
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(ACTION_NAME)){
					getDataFromServer();
				}
			}
		};
		myIntentFilter.addAction(ACTION_NAME);
		// A receiver on an activity that was destroyed is gone already.
		if(sLastPager != null && sLastPager.mActivity == mActivity){
			mActivity.unregisterReceiver(sLastPager.mBroadcastReceiver);
		}
		// Remembered so the next registration on the same activity can unregister this receiver,
		// leaving one live receiver per activity.
		sLastPager = this;
		mActivity.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	/**
	 * Reloads from the first page: with no account it clears the rows and ends the refresh at
	 * once, otherwise it sends a GET with no parameters.
	 */
	public void getDataFromServer() {
		if(User2Utils.account(mActivity)== null){
			mOrderList = null;
			mOrderListAdapter.notifyDataSetChanged();
			lvList.onRefreshComplete(true);
		}else{
			mHttpUtils.send(mActivity,
					HttpRequest.HttpMethod.GET,"order_list.action",null,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// 联网成功回调此方法
							String result = responseInfo.result;
							// Gson maps the reply's "list" and "totalCount" fields onto JsonData.
							JsonData jsonData =gson.fromJson(result, JsonData.class);
							// A missing or empty list leaves the old rows, lastId and totalCount
							// unchanged and only ends the refresh.
							if(jsonData.list !=null&&jsonData.list.size()!=0){
								mOrderList = jsonData.list;
								mOrderListAdapter.notifyDataSetChanged();
								// Takes lastId from the final row so the next load-more continues
								// after it.
								lastId = mOrderList.get(mOrderList.size()-1).getId();
								totalCount = jsonData.totalCount;
								lvList.onRefreshComplete(true);
							}else{
								lvList.onRefreshComplete(true);
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							// 联网失败回调此方法
							error.printStackTrace();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							lvList.onRefreshComplete(false);
						}
					});
		}
	}
	
	/**
	 * Appends the next page, and contacts the server only when signed in and the list holds fewer
	 * than totalCount orders.
	 */
	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity)== null){
			mOrderList = null;
			mOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else if(mOrderList==null || mOrderList.size()==0||mOrderList.size()>= totalCount){
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			RequestParams params = new RequestParams();
			// The server receives the last shown order's id as a string, e.g. "57".
			params.addQueryStringParameter("lastId", lastId+"");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,"order_list.action", params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							JsonData jsonData =gson.fromJson(result, JsonData.class);
							if(jsonData.list !=null&&jsonData.list.size()!=0){
								// New orders go after the existing ones, so mOrderList must be the
								// modifiable list Gson built during the refresh.
								mOrderList.addAll(jsonData.list);
								mOrderListAdapter.notifyDataSetChanged();
								// Both values come from this page, so the next pull-up continues
								// from its last row.
								totalCount = jsonData.totalCount;
								lastId = mOrderList.get(mOrderList.size()-1).getId();
								lvList.onRefreshComplete(true);
							}else{
								lvList.onRefreshComplete(true);
								Toast.makeText(mActivity, "无更多订单", Toast.LENGTH_SHORT).show();
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							// 联网失败回调此方法
							error.printStackTrace();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
							lvList.onRefreshComplete(false);
						}
					});
		}
	}
	

	
	/**
	 * Reads mOrderList directly, so callers change that field first and then call
	 * notifyDataSetChanged.
	 */
	class OrderListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;
		public OrderListAdapter() {
			// BitmapUtils loads header images in the background and shows the default picture
			// until each one arrives.
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);// 设置默认加载图片
		}

		@Override
		public int getCount() {
			return mOrderList == null ? 0:mOrderList.size();
		}

		@Override
		public Order getItem(int position) {
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not order ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each recycled row inflates its layout only once; its child views are cached in a
			// ViewHolder stored as the row's tag.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_item_order, null);
				holder = new ViewHolder();
				holder.bottomPayComment = (RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_pay_comment);
				holder.btnComment = (Button)convertView.findViewById(R.id.btn_comment);
				holder.btnPay = (Button)convertView.findViewById(R.id.btn_pay);
				holder.bottomAcceptRefuse =(RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_accept_refuse);
				holder.btnAccept = (Button)convertView.findViewById(R.id.btn_order_accept);
				holder.btnRefuse = (Button)convertView.findViewById(R.id.btn_order_refuse);
				holder.bottomSuccessProblem =(RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_success_problem);
				holder.btnSuccess = (Button)convertView.findViewById(R.id.btn_order_success);
				holder.btnProblem = (Button)convertView.findViewById(R.id.btn_order_problem);
				holder.ivHeader = (ImageView) convertView
						.findViewById(R.id.iv_header_order);
				holder.tvTotalMoney = (TextView) convertView
						.findViewById(R.id.tv_order_total_cost);
				holder.tvSellerName = (TextView)convertView.findViewById(R.id.tv_header_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_order);
				holder.tvName =  (TextView) convertView.findViewById(R.id.tv_order_info);
				holder.tvErrorInfo = (TextView) convertView.findViewById(R.id.tv_order_errorInfo);
				holder.tvPayAccount =  (TextView) convertView.findViewById(R.id.tv_client_pay_account);
				holder.tvAddressAR = (TextView) convertView.findViewById(R.id.tv_order_address_ar);
				holder.tvAddressSP = (TextView)convertView.findViewById(R.id.tv_order_address_sp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row may still carry another order's text and visibility, so every field
			// is reset below.
			Order order = getItem(position);
			holder.bottomPayComment.setVisibility(View.VISIBLE);//底部的两个按钮刚开始设置一样的逻辑，不能设置gone，否则设置数据时候，bottomPayComment.getVisibility() == gone
			holder.bottomAcceptRefuse.setVisibility(View.GONE);
			holder.bottomSuccessProblem.setVisibility(View.GONE);
			// A paid order with a non-empty pay time shows that time; any other order shows
			// getTime(), e.g. an unpaid order shows its order time.
			if(order.getPaid() && order.getPayTime()!=null && !order.getPayTime().equals("")){
				holder.tvTime.setText(order.getPayTime());
			}else{
				holder.tvTime.setText(order.getTime());
			}
			holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
			holder.tvErrorInfo.setText(null);
			holder.tvPayAccount.setText(null);
			holder.tvName.setText(order.getName());
			mBitmapUtils.display(holder.ivHeader, order.getHeaderImage());
			// Which panel gets filled depends on the visibilities set just above.
			if(holder.bottomPayComment.getVisibility() == View.VISIBLE){
				holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
				//评论的可见性
				boolean hideBtnComment = order.getStateAndStep().getSteps().contains("5");
				boolean showBtnComment =  !hideBtnComment;
				holder.btnComment.setVisibility(showBtnComment?View.VISIBLE:View.GONE);
				//付款的可见性
				boolean hideBtnPay = order.getPaid();
				boolean showBtnPay =  !hideBtnPay;
				holder.btnPay.setVisibility(showBtnPay?View.VISIBLE:View.GONE);
			}else if(holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE){
				holder.tvAddressAR.setText(order.getTempAddress());
				// Accept and refuse appear only for a paid order whose current step equals
				// GlobalConstants.orderSubmit.
				if(order.getStateAndStep().getStepNow()==GlobalConstants.orderSubmit && order.getPaid()){
					holder.btnAccept.setVisibility(View.VISIBLE);
					holder.btnRefuse.setVisibility(View.VISIBLE);
				}else{
					holder.btnAccept.setVisibility(View.GONE);
					holder.btnRefuse.setVisibility(View.GONE);
				}
			}else if(holder.bottomSuccessProblem.getVisibility() == View.VISIBLE){
				holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
				// The buyer's email is shown only for a stopped order.
				holder.tvPayAccount.setText(order.getStateAndStep().getStop()? order.getBuyer_email():null);
				holder.tvAddressSP.setText(order.getTempAddress());
				// A stopped order without step "9" shows only the success button; a stopped order
				// with step "9" shows neither button.
				if(order.getStateAndStep().getStop()==true && order.getStateAndStep().getSteps().contains("9") == false){
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(order.getStateAndStep().getStop()==true && order.getStateAndStep().getSteps().contains("9") == true){
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(order.getStateAndStep().getStop()==false && order.getStateAndStep().getSteps().contains("9") == false){
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.VISIBLE);
				}else if(order.getStateAndStep().getStop()==false && order.getStateAndStep().getSteps().contains("9") == false){
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}

			}
			// The order id is put in front of the amount only when the pay/comment bar is hidden.
			// For example, id 12 and total 30 give "12 ￥30.0"; otherwise the text is "￥30.0".
			String moneyText = holder.bottomPayComment.getVisibility()==View.GONE? order.getId()+" ￥"+order.getTotalMoney():"￥"+order.getTotalMoney();
			holder.tvTotalMoney.setText(moneyText);
			holder.tvSellerName.setText(order.getSeller().getName());
			// Both buttons share the pager as their listener and carry this row's Order as their
			// tag, which onClick and gotoPay cast back.
			holder.btnComment.setOnClickListener(OrderListPager.this);
			holder.btnComment.setTag(order);
			holder.btnPay.setOnClickListener(OrderListPager.this);
			holder.btnPay.setTag(order);
			return convertView;
		}

	}

	/**
	 * Static, so cached views hold no reference to the pager.
	 */
	static class ViewHolder {
		public RelativeLayout bottomPayComment;//底部
		public RelativeLayout bottomAcceptRefuse;//底部
		public RelativeLayout bottomSuccessProblem;//底部
		public TextView tvTotalMoney;//合计
		public TextView tvName;
		public TextView tvErrorInfo;
		public TextView tvPayAccount;
		public ImageView ivHeader;
		public TextView tvSellerName;
		public TextView tvTime;
		public Button btnProblem;
		public Button btnSuccess;
		public Button btnAccept;
		public Button btnRefuse;
		public Button btnComment;
		public Button btnPay;
		public TextView tvAddressAR;
		public TextView tvAddressSP;
	}
	@Override
	public void onClick(View v) {
		// Only the comment and pay buttons are handled; any other id does nothing.
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_comment:
			System.out.println("评论:"+v.getTag());
			commentUI((Order)v.getTag());
			break;
		case R.id.btn_pay:
			gotoPay(v);
			break;
		default:
			break;
		}

	}
	/**
	 * Passes the Order from the button's tag to PayActivity as a Serializable extra under "order".
	 */
	private void gotoPay(View v) {
		Intent intent = new Intent(mActivity,PayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", (Order)v.getTag());
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	
	}

	private void commentUI(Order order) {
		// Commenting opens only for a completed order; otherwise a long toast explains why.
		if(order.getStateAndStep().getComplete()==false){
			Toast.makeText(mActivity, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG).show();
		}else{
			Intent intent = new Intent(mActivity,OrderCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
	}
	/**
	 * Shape of each order_list.action reply: one page of orders plus the overall order count.
	 */
	static class JsonData{
		public List<Order> list;
		public int totalCount;
	}
}
