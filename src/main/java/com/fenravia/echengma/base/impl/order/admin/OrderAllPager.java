/*
 * Shows orders in a pull-to-refresh list whose adapter reads mOrderList on every redraw, and loads
 * them only when User2Utils reports an account. initView injects lvList and creates the adapter,
 * and initData then creates the HTTP helper and Gson parser and runs the first refresh, so
 * initView must come first. Pulling down calls getDataFromServer, which replaces the list with the
 * first page of order_allOrders.action; reaching the end calls getMoreDataFromServer, which sends
 * lastId and appends the next page. Successful loads update lastId and totalCount, and every
 * branch calls lvList.onRefreshComplete. Tapping a row opens OrderShowActivity with that order's
 * id.
 */
package com.fenravia.echengma.base.impl.order.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.base.impl.order.OrderShowActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**所有订单列表*/
public class OrderAllPager extends BaseNormalPager implements View.OnClickListener{
	/** 动态改变界面内容的LISTVIEW*/
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	/** 服务器的总订单数量*/
	private int totalCount;
	/** 订单全部信息*/
	private List<Order> mOrderList;
	/** 订单列表的适配器*/
	private OrderListAdapter mOrderListAdapter;
	/** 列表中最后一条消息的相应Id(分页)*/
	private long lastId;
	/** 网络操作类*/
	private MyHttpUtils mHttpUtils;
	/** gson解析器*/
	private Gson gson;
	/** 服务器返回数据对象*/
	static class JsonData {
		/**
		 * Gson fills list and totalCount by field name from the reply; a key missing from the
		 * reply leaves list null or totalCount 0.
		 */
		public List<Order> list;
		public int totalCount;
	}
	public OrderAllPager(Activity activity) {
		super(activity);
	}
	@Override
	public View initView() {
		// ViewUtils.inject fills the @ViewInject field lvList from this view, so it has to run
		// before setListViewRefresh and setAdapter use lvList.
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);
		
		setListViewRefresh();
		// The adapter exists before initData starts a request, since every refresh path calls
		// notifyDataSetChanged on it.
		mOrderListAdapter = new OrderListAdapter();
		lvList.setAdapter(mOrderListAdapter);
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, OrderShowActivity.class);
				// 列表带有下拉刷新头部,位置需减一
				System.out.println(mOrderList.get(position - 1).getId());
				// The id is passed as a string under the key orderId; an id of 42 becomes "42".
				intent.putExtra("orderId", "" +mOrderList.get(position - 1).getId());
				mActivity.startActivity(intent);
			}
		});
		
		return view;
	}
	
	private void setListViewRefresh(){
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			// 下拉刷新
			public void onRefresh() {
				getDataFromServer();
			}
			
			// 获取更多
			public void onLoadMore() {
				getMoreDataFromServer();
			}
		});
	}
	@Override
	public void initData() {
		// mHttpUtils and gson are created only here, so the refresh callbacks work only after
		// initData has run.
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}
	protected void getDataFromServer() {
		// Without an account the list is dropped: a null mOrderList makes getCount return 0, and
		// onRefreshComplete is still called to end the refresh.
		if(User2Utils.account(mActivity) == null){
			mOrderList = null;
			mOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			// The first page is asked for with no parameters, so no lastId is sent.
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, 
					"order_allOrders.action", null, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					JsonData jsonData = gson.fromJson(result, JsonData.class);
					// An empty or missing list keeps the orders already shown and leaves lastId
					// and totalCount unchanged; only a toast is added.
					if(jsonData.list != null && jsonData.list.size() > 0){
						mOrderList = jsonData.list;
						mOrderListAdapter.notifyDataSetChanged();
						if(mOrderList != null && mOrderList.size() > 0){
							// lastId is the id of the last order of this page; a page ending with
							// order 28 sends lastId 28 on the next load-more.
							lastId = mOrderList.get(mOrderList.size() - 1).getId();
						}
						totalCount = jsonData.totalCount;
						lvList.onRefreshComplete(true);
					}else{
						lvList.onRefreshComplete(true);
						Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					error.printStackTrace();
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					lvList.onRefreshComplete(false);
				}
			});
		}
	}
	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity) == null){
			mOrderList = null;
			mOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			// Load-more asks the server only while fewer orders are held than the last reply's
			// totalCount: 20 of 35 sends a request, 35 of 35 shows the no-more toast. A null list,
			// as after a logged-out refresh, also takes the no-more branch.
			if(mOrderList != null && mOrderList.size() < totalCount){
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("lastId", lastId + "" );
				mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_allOrders.action",
						params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						JsonData jsonData = gson.fromJson(response.result, JsonData.class);
						if(jsonData.list != null && jsonData.list.size() > 0){
							// The page is appended to the existing list in place, then totalCount
							// and lastId are taken from this reply and the new last order.
							mOrderList.addAll(jsonData.list);
							mOrderListAdapter.notifyDataSetChanged();
							totalCount = jsonData.totalCount;
							lastId = mOrderList.get(mOrderList.size() - 1).getId();
							lvList.onRefreshComplete(true);
						}else{
							lvList.onRefreshComplete(true);
							Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						lvList.onRefreshComplete(false);
					}
				});
			}else{
				Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
				lvList.onRefreshComplete(true);
			}
		}
	}
	/**
	 * Rows come straight from the outer mOrderList, so any code that replaces or grows it must
	 * call notifyDataSetChanged afterwards.
	 */
	class OrderListAdapter extends BaseAdapter{
		/** 加载图片的工具类*/
		private BitmapUtils mBitmapUtils;
		public OrderListAdapter(){
			mBitmapUtils = new BitmapUtils(mActivity);
			// news_pic_default is shown in ivHeader while an order's header image loads.
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}
		@Override
		public int getCount() {
			return mOrderList == null?0: mOrderList.size();
		}
		@Override
		public Order getItem(int position) {
			return mOrderList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id; clicks read the order from mOrderList by
			// position instead.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row looks up its child views once and stores them in its tag; a recycled row
			// reads them back from the tag.
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.list_item_order, null);
				holder = new ViewHolder();
				holder.bottomPayComment = (RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_pay_comment);
				holder.btnComment = (Button)convertView.findViewById(R.id.btn_comment);
				holder.btnPay = (Button)convertView.findViewById(R.id.btn_pay);
				
				holder.bottomAcceptRefuse = (RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_accept_refuse);
				holder.btnAccept = (Button)convertView.findViewById(R.id.btn_order_accept);
				holder.btnRefuse = (Button)convertView.findViewById(R.id.btn_order_refuse);
				
				holder.bottomSuccessProblem = (RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_success_problem);
				holder.btnSuccess = (Button)convertView.findViewById(R.id.btn_order_success);
				holder.btnProblem = (Button)convertView.findViewById(R.id.btn_order_problem);
				
				holder.ivHeader = (ImageView)convertView.findViewById(R.id.iv_header_order);
				holder.tvTotalMoney = (TextView)convertView.findViewById(R.id.tv_order_total_cost);
				holder.tvSellerName = (TextView)convertView.findViewById(R.id.tv_header_name);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time_order);
				
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_order_info);
				holder.tvErrorInfo = (TextView)convertView.findViewById(R.id.tv_order_errorInfo);
				holder.tvPayAccount = (TextView)convertView.findViewById(R.id.tv_client_pay_account);
				holder.tvAddressAR = (TextView)convertView.findViewById(R.id.tv_order_address_ar);
				holder.tvAddressSP = (TextView)convertView.findViewById(R.id.tv_order_address_sp);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Order order = getItem(position);
			
			//默认显示底部的成功与问题
			holder.bottomPayComment.setVisibility(View.GONE);
			holder.bottomAcceptRefuse.setVisibility(View.GONE);
			holder.bottomSuccessProblem.setVisibility(View.VISIBLE);
			// Paid orders with a non-empty payTime show that time, all others show getTime, in
			// half-transparent black (alpha 127 of 255) unless the red rule below applies.
			if(order.getPaid() && order.getPayTime() != null && !order.getPayTime().equals("")){
				holder.tvTime.setText(order.getPayTime());
				// Only unfinished orders whose payTime contains 小时 can turn red, and the text
				// before 小时 must be a plain integer for parseInt; "1小时" stays grey while "2小时" or
				// more turns red.
				if(!order.getStateAndStep().getComplete() && order.getPayTime().contains("小时")){
					// The number before "小时" is parsed. For example, "3小时" gives 3, and the time
					// is turned red.
					if(2 <= Integer.parseInt(order.getPayTime().substring(0,order.getPayTime().indexOf("小时")))){
						holder.tvTime.setTextColor(Color.RED);
					}else{
						holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}
				}else{
					holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				}
				
			}else{
				// Every branch sets the colour, since a recycled row may still be red from the
				// order it showed before.
				holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				holder.tvTime.setText(order.getTime());
			}
			// Both texts are reset so a recycled row keeps nothing from its previous order when
			// the branch below leaves one of them unset.
			holder.tvErrorInfo.setText(null);
			holder.tvPayAccount.setText(null);
			holder.tvName.setText(order.getName());
			// BitmapUtils loads the header image into ivHeader in the background, showing the
			// default image meanwhile.
			mBitmapUtils.display(holder.ivHeader, order.getHeaderImage());
			if(holder.bottomPayComment.getVisibility() == View.VISIBLE){
				holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
				boolean hideBtnComment = order.getStateAndStep().getSteps().contains("5");
				holder.btnComment.setVisibility(hideBtnComment?View.GONE:View.VISIBLE);
				holder.btnPay.setVisibility(order.getPaid()?View.GONE:View.VISIBLE);
			}else if(holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE){
				holder.tvAddressAR.setText(order.getTempAddress());
				
				if(order.getStateAndStep().getStepNow() == GlobalConstants.orderSubmit && order.getPaid()){
					holder.btnAccept.setVisibility(View.VISIBLE);
					holder.btnRefuse.setVisibility(View.VISIBLE);
				}else{
					holder.btnAccept.setVisibility(View.GONE);
					holder.btnRefuse.setVisibility(View.GONE);
				}
			}else if(holder.bottomSuccessProblem.getVisibility() == View.VISIBLE){
				holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
				// The buyer email shows only for stopped orders; for others the text is set to
				// null.
				holder.tvPayAccount.setText(order.getStateAndStep().getStop()? order.getBuyer_email():null);
				holder.tvAddressSP.setText(order.getTempAddress());
				if(order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")){
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(order.getStateAndStep().getStop() && order.getStateAndStep().getSteps().contains("9")){
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(!order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")){
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.VISIBLE);
				}else if(!order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")){
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}
			}
			// The pay/comment bar is gone here, so the text is id plus amount. For example, id 42
			// and total 15 give "42 ￥15.0".
			String totalMoney = holder.bottomPayComment.getVisibility() == View.GONE?order.getId() + " ￥"+ order.getTotalMoney():
				"￥" + order.getTotalMoney();
			holder.tvTotalMoney.setText(totalMoney);
			holder.tvSellerName.setText(order.getSeller().getName());
			
			holder.btnComment.setOnClickListener(OrderAllPager.this);
			// The order is stored on the button's tag; onClick below does not use it.
			holder.btnComment.setTag(order);
			holder.btnPay.setOnClickListener(OrderAllPager.this);
			holder.btnPay.setTag(order);
			holder.btnSuccess.setVisibility(View.GONE);
			holder.btnProblem.setVisibility(View.GONE);
			return convertView;
		}
	}
	/**
	 * Holds the child views found once per inflated row: three bottom bars with two buttons each,
	 * plus the header image and text fields.
	 */
	static class ViewHolder{
		public RelativeLayout bottomPayComment;
		public Button btnComment;
		public Button btnPay;
		
		public RelativeLayout bottomAcceptRefuse;
		public Button btnAccept;
		public Button btnRefuse;
		
		public RelativeLayout bottomSuccessProblem;
		public Button btnSuccess;
		public Button btnProblem;
		
		public ImageView ivHeader;
		public TextView tvTotalMoney;
		public TextView tvSellerName;
		public TextView tvTime;
		
		public TextView tvName;
		public TextView tvErrorInfo;
		public TextView tvPayAccount;
		public TextView tvAddressAR;
		public TextView tvAddressSP;
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
