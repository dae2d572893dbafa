/*
 * Shows the refund card orders in a pull-to-refresh list that pages through results from the
 * server. initView injects the views, wires the refresh and load-more callbacks, and sets the
 * adapter and row click handler. initData then creates the HTTP helper and Gson and runs the first
 * fetch, so initView must run first, because the fetch touches the adapter and lvList. A refresh
 * replaces the shared mCardOrderList, and load-more appends to it using the lastId cursor and
 * totalCount. The adapter reads that list directly, and tapping a row opens CardOrderShowActivity
 * for that order.
 */
package com.fenravia.echengma.base.impl.card.admin;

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
import com.fenravia.echengma.base.impl.card.CardOrderShowActivity;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * Implements View.OnClickListener, but in the code shown nothing registers this pager as a
 * listener on any view.
 */
public class CardOrderRefundPager extends BaseNormalPager implements View.OnClickListener{
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	/**
	 * Null until the first refresh returns rows, and set back to null when the user is logged out;
	 * the adapter counts null as zero rows.
	 */
	private List<CardOrder> mCardOrderList;
	private CardOrderListAdapter mCardOrderListAdapter;
	/**
	 * Id of the last loaded order, sent as the lastId query parameter so the server returns the
	 * page that follows it.
	 */
	private long lastId;
	/**
	 * Total number of orders reported by the server; load-more stops once the list size reaches
	 * this value.
	 */
	private int totalCount;
	private MyHttpUtils mHttpUtils;
	private Gson gson;

	public CardOrderRefundPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		// Fills the @ViewInject fields such as lvList from the inflated layout; it must come
		// before setListViewRefresh and setAdapter, which both use lvList.
		ViewUtils.inject(this, view);
		setListViewRefresh();
		//设置Adapter
		mCardOrderListAdapter = new CardOrderListAdapter();
		lvList.setAdapter(mCardOrderListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity,CardOrderShowActivity.class);
				// The clicked position is reduced by one before it indexes mCardOrderList.
				System.out.println(mCardOrderList.get(position-1).getId());
				// The id is turned into a String by concatenation, so the receiving activity gets
				// a string extra, not a long.
				intent.putExtra("cardOrderId", mCardOrderList.get(position-1).getId()+"");
				mActivity.startActivity(intent);
			}
		});
		return view;
	}
	
	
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

	@Override
	public void initData() {
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}
	
	protected void getDataFromServer() {
		// With no logged-in account the list is cleared, the adapter is notified so no rows
		// remain, and the refresh indicator is closed.
		if (User2Utils.account(mActivity) == null) {
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity,"你尚未登录",Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		} else{
			// No parameters are sent, so this request asks for the first page; the result replaces
			// the list instead of adding to it.
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_refundCardOrders.action", null, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					JsonData jsonData = gson.fromJson(result, JsonData.class);
					// An empty or missing list keeps the previous rows, lastId and totalCount, and
					// only shows a "no data" toast.
					if(jsonData.list != null && jsonData.list.size() > 0){
						mCardOrderList = jsonData.list;
						mCardOrderListAdapter.notifyDataSetChanged();
						if(mCardOrderList != null && mCardOrderList.size() > 0){
							// Records the id of the last row as the cursor for the next load-more
							// request.
							lastId = mCardOrderList.get(mCardOrderList.size()-1).getId();
						}
						totalCount = jsonData.totalCount;
						lvList.onRefreshComplete(true);
					} else {
						lvList.onRefreshComplete(true);
						Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					error.printStackTrace();
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					// Passes false to end the refresh on a network failure, where the success
					// paths pass true.
					lvList.onRefreshComplete(false);
				}
			});
		}
	}
	
	protected void getMoreDataFromServer() {
		if (User2Utils.account(mActivity) == null) {
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity,"你尚未登录",Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			// More rows are requested only while some are loaded and fewer than totalCount are
			// held. For example, with 20 of 45 loaded the next page after lastId is fetched; at 45
			// of 45 a "no more data" toast is shown instead.
			if (mCardOrderList != null && mCardOrderList.size() < totalCount) {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lastId", lastId+"");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_refundCardOrders.action",params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
					if(jsonData.list != null && jsonData.list.size() > 0){
						// Appends the new page to the existing list in place, then refreshes
						// totalCount and moves lastId to the new last row.
						mCardOrderList.addAll(jsonData.list);
						mCardOrderListAdapter.notifyDataSetChanged();
						totalCount = jsonData.totalCount;
						lastId = mCardOrderList.get(mCardOrderList.size()-1).getId();
						lvList.onRefreshComplete(true);
					} else {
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
		} else {
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}
		}
	}
	@Override
	public void onClick(View v) {
		// Only logs the tag of the clicked pay or comment button; any other view id is ignored.
		switch (v.getId()) {
		case R.id.btn_pay:
			System.out.println("支付:"+v.getTag());
			break;
		case R.id.btn_comment:
			System.out.println("评论:"+v.getTag());
			break;
		}
		
	}
	
	/**
	 * Caches the child views of one row, so findViewById runs only when a row is first inflated
	 * and not on every rebind.
	 */
	static class ViewHolder{
		public ImageView ivHeader;
		public TextView tvInfo;
		public TextView tvAddressSP;
		public TextView tvAddressAR;
		public TextView tvTime;
		public TextView tvTotalMoney;
		public TextView tvErrorInfo;
		
		public RelativeLayout bottomSuccessProblem;
		public RelativeLayout bottomAcceptRefuse;
		public RelativeLayout bottomPayComment;
		public RelativeLayout bottomPlaceHolder;
		
		public Button btnSuccess;
		public Button btnProblem;
		
		public Button btnAccept;
		public Button btnRefuse;
		
		public TextView tvPayAccount;
		public Button btnPay;
		public Button btnComment;
	}
	
	/**
	 * Shape that Gson fills from the response: the JSON fields "list" and "totalCount" map onto
	 * these fields by name.
	 */
	static class JsonData{
		public List<CardOrder> list;
		public int totalCount;
	}
	
	class CardOrderListAdapter extends BaseAdapter{
		private BitmapUtils mBitmapUtils;

		public CardOrderListAdapter() {
			// One BitmapUtils instance serves every row, and it shows the default picture while a
			// header image loads.
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// Treating null as zero lets the list render before any data has arrived and after a
			// logout.
			return mCardOrderList == null ? 0 : mCardOrderList.size();
		}

		@Override
		public CardOrder getItem(int position) {
			return mCardOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id; the click handler reads the order id from
			// the list, not from this value.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a new row must be inflated and its holder created;
			// otherwise the holder stored in the view's tag is reused.
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.list_item_card_order, null);
				holder = new ViewHolder();
				
				holder.bottomPayComment = (RelativeLayout) convertView.findViewById(R.id.rl_card_order_item_bottom_pay_comment);
				holder.bottomPlaceHolder = (RelativeLayout) convertView.findViewById(R.id.rl_card_order_item_bottom_place_holder);
				
				holder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
				holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);
				
				holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header_order);
				holder.tvTotalMoney = (TextView) convertView.findViewById(R.id.tv_order_total_money);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_order);

				holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_card_order_info);
				holder.tvErrorInfo = (TextView) convertView.findViewById(R.id.tv_card_order_errorInfo);
				holder.tvPayAccount = (TextView) convertView.findViewById(R.id.tv_client_pay_account);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CardOrder cardOrder = getItem(position);
			
			//针对分享者的下方布局
			holder.bottomPayComment.setVisibility(View.GONE);
			// Visibility is set on every bind because a recycled row keeps whatever state it had
			// for the order it last showed.
			holder.bottomPlaceHolder.setVisibility(View.VISIBLE);
			
			//时间
			
			if(cardOrder.getPaid()&&cardOrder.getPayTime()!=null && !cardOrder.getPayTime().equals("")){
				// The pay time is shown only when the order is paid and that time is non-empty;
				// otherwise the order time is shown in grey.
				holder.tvTime.setText(cardOrder.getPayTime());
				// A completed order, or a pay time that does not contain "小时", stays grey without
				// any hour parsing.
				if(cardOrder.getStateAndStep().getComplete() || !cardOrder.getPayTime().contains("小时")){
					holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				}else {
					// The number before "小时" is parsed. For example, "3小时" gives 3, which is at
					// least 2, so the time turns red; under 2 it is grey.
					int hour = Integer.parseInt(cardOrder.getPayTime().substring(0, cardOrder.getPayTime().indexOf("小时")));
					if(hour>=2){
						holder.tvTime.setTextColor(Color.RED);
					} else {
						holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}
				}
				
			} else {
				holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				holder.tvTime.setText(cardOrder.getTime());
			}
			
			//默认状态
			holder.tvErrorInfo.setText(null);
			// Clears the texts so a recycled row never shows the previous order's error text or
			// buyer account.
			holder.tvPayAccount.setText(null);
			
			//加载头像和信息
			mBitmapUtils.display(holder.ivHeader, cardOrder.getHeaderImage());
			// Loads the header image asynchronously into the row and shows the order name as its
			// main text.
			holder.tvInfo.setText(cardOrder.getName());
			
			//设置具体布局
			if(holder.bottomPayComment.getVisibility() == View.VISIBLE){
				//错误信息
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep().getReasonOfStop());
				boolean hasComment = cardOrder.getStateAndStep().getSteps().contains("3");
				//评论
				holder.btnComment.setVisibility(hasComment ? View.GONE : View.VISIBLE);
				holder.btnPay.setVisibility(cardOrder.getPaid() ? View.GONE : View.VISIBLE);
			} else {
				//错误信息
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep().getReasonOfStop()
						);
				//购买人账号
				holder.tvPayAccount.setText(cardOrder.getStateAndStep().getStop() ?cardOrder.getBuyer_email(): null);
			}
			
			//底部总金额和Id
			boolean isShareToAll = holder.bottomPayComment.getVisibility() == View.GONE;
			if(isShareToAll){
				// The order id comes first, then the total with two decimals; id 1024 with total
				// 12.5 shows "1024  ￥12.50".
				holder.tvTotalMoney.setText(cardOrder.getId() + "  ￥" + String.format("%.2f", cardOrder.getTotalMoney()));
			} else{
				holder.tvTotalMoney.setText("￥" + String.format("%.2f", cardOrder.getTotalMoney()));
			}
			
			// The same row view that came in is returned when it was recycled, now filled with
			// this position's order.
			return convertView;
		}
		
	}
}
