/*
 * Shows the signed-in user's submitted orders in a pull-to-refresh list and lets them accept or
 * refuse each one. A refresh replaces mOrderList with the first page from
 * "order_submitList.action". Loading more appends the next page, using lastId as a cursor, while
 * the list is shorter than totalCount. OrderListAdapter draws rows straight from mOrderList and
 * tags each accept/refuse button with its Order for onClick. Accept and refuse both go through
 * changeOrderState, which removes the handled order from the list. initView must run before
 * initData, because the first fetch uses the adapter and list view created there.
 */
package com.fenravia.echengma.base.impl.order.postman;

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

import cn.pedant.SweetAlert.SweetAlertDialog;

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

public class OrderSubmitPager extends BaseNormalPager implements View.OnClickListener{
	/**
	 * Filled by ViewUtils.inject in initView, so it is null until initView has run.
	 */
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	
	private MyHttpUtils mHttpUtils;
	/**
	 * Shared by the adapter, both fetch paths and changeOrderState; null before the first load or
	 * after a check finds no logged-in account.
	 */
	private List<Order> mOrderList;
	private OrderListAdapter mOrderListAdapter;
	
	private Gson gson;
	
	/**
	 * Total reported by the server; load-more sends a request only while mOrderList is smaller
	 * than this.
	 */
	private int totalCount;
	/**
	 * Id of the last order currently in mOrderList, sent as the "lastId" query parameter to ask
	 * for the page after it.
	 */
	private long lastId;
	
	public OrderSubmitPager(Activity activity) {
		super(activity);
	}
	
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		// Injection has to happen before setListViewRefresh and setAdapter touch lvList.
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mOrderListAdapter = new OrderListAdapter();
		lvList.setAdapter(mOrderListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent=new Intent(mActivity,OrderShowActivity.class);
				System.out.println(mOrderList.get(position-1).getId());
				// The clicked position is one ahead of the mOrderList index, so position 1 opens
				// the first order; the id is passed as a String extra.
				intent.putExtra("orderId", mOrderList.get(position-1).getId()+"");
				mActivity.startActivity(intent); 
			}
		});
		return view;
	}

	private void setListViewRefresh() {
		// Pull-down reloads from scratch, while reaching the bottom asks for the next page.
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

	@Override
	public void initData() {
		// The HTTP helper and Gson are created here, before the first request, and the later
		// callbacks reuse them.
		mHttpUtils=new MyHttpUtils();
		gson= new Gson();
		getDataFromServer();
	}

	protected void getDataFromServer() {
			// Without an account the list is cleared so getCount returns 0, and the refresh is
			// still completed so the indicator stops.
			if(User2Utils.account(mActivity)==null){//没登陆
				mOrderList=null;
				mOrderListAdapter.notifyDataSetChanged();
				Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
				lvList.onRefreshComplete(true);
			}else{//已经登陆
				// Sending no parameters asks for the first page.
				mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_submitList.action", null, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result, JsonData.class);
						// Replaces the whole list; a response without submitList leaves it null,
						// which the adapter shows as empty.
						mOrderList=jsonData.submitList;

						mOrderListAdapter.notifyDataSetChanged();
						
						if(jsonData.submitList!=null&&jsonData.submitList.size()>0){
							if(mOrderList!=null&&mOrderList.size()>0)
							lastId=mOrderList.get(mOrderList.size()-1).getId();
							
							totalCount=jsonData.totalCount;
							
							lvList.onRefreshComplete(true);
							
							if(mOrderList==null||mOrderList.size()==0)//设置无数据的状态
								Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
						}else{
							lvList.onRefreshComplete(true);
							Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						// Failures complete the refresh with false, while every other path passes
						// true.
						lvList.onRefreshComplete(false);
					}
				});
			}
	}

	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity)==null){//没登陆
			mOrderList=null;
			mOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			// For example, with 10 loaded and totalCount 25 a request is sent; with 25 of 25 only
			// the "no more data" toast appears.
			if(mOrderList!=null&&mOrderList.size()<totalCount){
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("lastId", lastId+"");
				
				mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_submitList.action", params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result, JsonData.class);
						if(jsonData.submitList!=null&&jsonData.submitList.size()>0){
							// New orders are appended, then lastId moves to the new tail so the
							// next load-more continues after it.
							mOrderList.addAll(jsonData.submitList);
							mOrderListAdapter.notifyDataSetChanged();
							
							totalCount=jsonData.totalCount;
							lastId=mOrderList.get(mOrderList.size()-1).getId();
							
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
	 * Reads mOrderList on every call, so callers only need notifyDataSetChanged after changing
	 * that list.
	 */
	class OrderListAdapter extends BaseAdapter{
		
		private BitmapUtils mBitmapUtils;
		
		public OrderListAdapter() {
			// The default image is shown in the header view while the order's header image loads.
			mBitmapUtils=new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			return mOrderList==null?0:mOrderList.size();
		}

		@Override
		public Order getItem(int position) {
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the row position, not the order id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its views looked up only when there is no recycled view;
			// otherwise the cached ViewHolder is reused.
			if(convertView==null){
				convertView=View.inflate(mActivity, R.layout.list_item_order, null);
				holder=new ViewHolder();
				holder.bottomPayComment=(RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_pay_comment);
				holder.btnComment=(Button)convertView.findViewById(R.id.btn_comment);
				holder.btnPay=(Button)convertView.findViewById(R.id.btn_pay);
				holder.bottomAcceptRefuse=(RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_accept_refuse);
				holder.btnAccept=(Button)convertView.findViewById(R.id.btn_order_accept);
				holder.btnRefuse=(Button)convertView.findViewById(R.id.btn_order_refuse);
				holder.bottomSuccessProblem=(RelativeLayout)convertView.findViewById(R.id.rl_order_item_bottom_success_problem);
				holder.btnSuccess=(Button)convertView.findViewById(R.id.btn_order_success);
				holder.btnProblem=(Button)convertView.findViewById(R.id.btn_order_problem);
				holder.ivHeader=(ImageView)convertView.findViewById(R.id.iv_header_order);
				holder.tvTotalMoney=(TextView)convertView.findViewById(R.id.tv_order_total_cost);
				holder.tvSellerName=(TextView)convertView.findViewById(R.id.tv_header_name);
				holder.tvTime=(TextView)convertView.findViewById(R.id.tv_time_order);
				holder.tvName=(TextView)convertView.findViewById(R.id.tv_order_info);
				holder.tvErrorInfo=(TextView)convertView.findViewById(R.id.tv_order_errorInfo);
				holder.tvPayAccount=(TextView)convertView.findViewById(R.id.tv_client_pay_account);
				holder.tvAddressAR=(TextView)convertView.findViewById(R.id.tv_order_address_ar);
				holder.tvAddressSP=(TextView)convertView.findViewById(R.id.tv_order_address_sp);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			Order item = getItem(position);
			
			// The bars are set again on every bind so a recycled row never keeps the previous
			// item's layout; this pager always shows the accept/refuse bar.
			holder.bottomPayComment.setVisibility(View.GONE);
			holder.bottomAcceptRefuse.setVisibility(View.VISIBLE);
			holder.bottomSuccessProblem.setVisibility(View.GONE);
			
			// A paid order with a non-empty payTime shows that time, and anything else shows the
			// order time in grey.
			if(item.getPaid()&&item.getPayTime()!=null&&!item.getPayTime().equals("")){
				holder.tvTime.setText(item.getPayTime());
				if(!item.getStateAndStep().getComplete()&&item.getPayTime().contains("小时")){
					// Reads the number before "小时" as the hour count: "3小时" gives 3 and turns
					// the time red.
					int hour = Integer.parseInt(item.getPayTime().substring(0,item.getPayTime().indexOf("小时")));
					// A value of 2 or more turns the time red, so "1小时" stays grey at alpha 127.
					// Text before "小时" that is not a plain integer makes parseInt throw.
					if(2<=hour){
						holder.tvTime.setTextColor(Color.RED);
					}else{
						holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}
				}else{
					holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				}
			}else{
				holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				holder.tvTime.setText(item.getTime());
			}
			// Cleared first so a recycled row does not show text from the previous order.
			holder.tvErrorInfo.setText(null);
			holder.tvPayAccount.setText(null);
			
			holder.tvName.setText(item.getName());
			
			mBitmapUtils.display(holder.ivHeader, item.getHeaderImage());
			// The branch is picked by whichever bottom bar was made visible above.
			if(holder.bottomPayComment.getVisibility()==View.VISIBLE){
				holder.tvErrorInfo.setText(item.getStateAndStep().getReasonOfStop());
				// The comment button is hidden once the steps contain "5", and the pay button once
				// the order is paid.
				boolean has5 = item.getStateAndStep().getSteps().contains("5");
				holder.btnComment.setVisibility(has5?View.GONE:View.VISIBLE);
				holder.btnPay.setVisibility(item.getPaid()?View.GONE:View.VISIBLE);
			}else if(holder.bottomAcceptRefuse.getVisibility()==View.VISIBLE){
				holder.tvAddressAR.setText(item.getTempAddress());
				// Accept and refuse appear only while the order's current step equals
				// GlobalConstants.orderSubmit and it is paid.
				if(item.getStateAndStep().getStepNow()==GlobalConstants.orderSubmit&&item.getPaid()){
					holder.btnAccept.setVisibility(View.VISIBLE);
					holder.btnRefuse.setVisibility(View.VISIBLE);
				}else{
					holder.btnAccept.setVisibility(View.GONE);
					holder.btnRefuse.setVisibility(View.GONE);
				}
			}else if(holder.bottomSuccessProblem.getVisibility()==View.VISIBLE){
				holder.tvErrorInfo.setText(item.getStateAndStep().getReasonOfStop());
				// The buyer's email is shown only for stopped orders.
				holder.tvPayAccount.setText(item.getStateAndStep().getStop()?item.getBuyer_email():null);
				holder.tvAddressSP.setText(item.getTempAddress());
				
				// Steps containing "9" are treated as a reported problem and hide both buttons.
				if(item.getStateAndStep().getStop()&&!item.getStateAndStep().getSteps().contains("9")){//停止但是没问题
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(item.getStateAndStep().getStop()&&item.getStateAndStep().getSteps().contains("9")){//停止有问题
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}else if(!item.getStateAndStep().getStop()&&!item.getStateAndStep().getSteps().contains("9")){//未停止
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.VISIBLE);
				}else if(!item.getStateAndStep().getStop()&&!item.getStateAndStep().getSteps().contains("9")){//未停止
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}
			}
			
			// With the pay/comment bar hidden the order id is put in front of the amount, e.g. id
			// 12 and total 30 give "12 ￥30.0".
			String totalMoney = holder.bottomPayComment.getVisibility()==View.GONE?
					item.getId()+" ￥"+item.getTotalMoney():
					"￥"+item.getTotalMoney();
			holder.tvTotalMoney.setText(totalMoney);
			
			holder.tvSellerName.setText(item.getSeller().getName());
			// The listener and tag are set on every bind, so a click acts on the order now shown
			// and not on the one the recycled row held before.
			holder.btnAccept.setOnClickListener(OrderSubmitPager.this);
			holder.btnAccept.setTag(item);
			holder.btnRefuse.setOnClickListener(OrderSubmitPager.this);
			holder.btnRefuse.setTag(item);
			return convertView;
		}
		
	}
	
	/**
	 * Holds each row's views after they are found once at inflation.
	 */
	static class ViewHolder{
		public RelativeLayout bottomPayComment;
		public Button btnComment,btnPay;
		public RelativeLayout bottomAcceptRefuse;
		public Button btnAccept,btnRefuse;
		public RelativeLayout bottomSuccessProblem;
		public Button btnSuccess,btnProblem;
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
		final int viewId = v.getId();
		// The Order comes from the tag that getView put on the button.
		final Order order=(Order) v.getTag();
		switch(viewId){
		case R.id.btn_order_accept:
			acceptOrder(""+order.getId());
			break;
		case R.id.btn_order_refuse:
			refuseOrder(""+order.getId());
			break;
		}
	}

	/**
	 * The refuse request is sent only from the confirm button; cancel just closes the dialog.
	 */
	private void refuseOrder(final String orderId) {
		new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
		.setTitleText("确认拒单？")
		.setCancelText("取消")
		.setConfirmText("确定")
		.showCancelButton(true)
		.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
			}
		})
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				changeOrderState(orderId,"order_refuseOrder.action");
				sDialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * Accepting sends its request at once, without a confirmation dialog.
	 */
	private void acceptOrder(String orderId) {
		changeOrderState(orderId,"order_acceptOrder.action");
	}

	/**
	 * Nothing is sent without a logged-in account; the order id goes in the "id" query parameter.
	 */
	private void changeOrderState(String orderId,String url) {
		if(User2Utils.account(mActivity)!=null){
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("id", orderId);
			
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
					// A msg of "2" means the user has already cancelled the order, so the whole
					// list is reloaded from the server.
					if(jsonData.msg!=null&&jsonData.msg.equals("2")){
						Toast.makeText(mActivity, "用户已经取消该订单", Toast.LENGTH_SHORT).show();
						getDataFromServer();
					}else{
						// Otherwise, only the first order whose id matches the returned orderId is
						// removed. Gson leaves the long field at 0 when it is missing, and 0
						// removes nothing.
						long orderId = jsonData.orderId;
						if(orderId!=0&&mOrderList.size()>0){
							for (int i = 0; i < mOrderList.size(); i++) {
								Order order = mOrderList.get(i);
								if(order.getId()==orderId){
									mOrderList.remove(i);
									mOrderListAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					
				}
			});
		}
	}

	/**
	 * One response shape for all requests: the list calls read submitList and totalCount, and the
	 * state changes read msg and orderId.
	 */
	static class JsonData {
		public String msg;
		public long orderId;
		public List<Order> submitList;
		public int totalCount;
	}
}
