/*
 * Shows a list of card orders with pull-to-refresh and load-more, and starts CardOrderShowActivity
 * with a tapped order's id. initView builds the list and its adapter, and initData then creates
 * the HTTP helper and Gson and makes the first request, so initView must run first because the
 * callbacks use lvList and the adapter. A refresh replaces mCardOrderList with the first page. A
 * load-more sends the id of the last loaded order as lastId and appends the next page until the
 * list size reaches the server's totalCount. The inner adapter reads mCardOrderList directly, so
 * each change to that list is followed by notifyDataSetChanged.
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

public class CardOrderAllPager extends BaseNormalPager implements View.OnClickListener {

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private List<CardOrder> mCardOrderList;
	private MyHttpUtils mHttpUtils;
	private Gson gson;
	private CardOrderListAdapter mCardOrderListAdapter;
	/**
	 * Id of the last order in mCardOrderList; it is sent as the lastId query on load-more and is
	 * moved to the new last element after each page.
	 */
	private long lastId;
	/**
	 * Order count reported by the server, which load-more uses as its stop bound; with 20 orders
	 * loaded and totalCount 20, load-more shows the no-more toast without sending a request.
	 */
	private int totalCount;

	public CardOrderAllPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mCardOrderListAdapter = new CardOrderListAdapter();
		lvList.setAdapter(mCardOrderListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicked positions run one ahead of mCardOrderList indexes here, so position 1
				// opens element 0; the order id is passed as a string extra named cardOrderId.
				Intent intent = new Intent(mActivity,CardOrderShowActivity.class);
				System.out.println(mCardOrderList.get(position-1).getId());
				intent.putExtra("cardOrderId",""+mCardOrderList.get(position-1).getId());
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
		// Without a logged-in account the list is cleared and the indicator is closed, so no
		// request is sent and no earlier orders stay on screen.
		if(User2Utils.account(mActivity)==null){
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}
		// With no parameters the action returns the first page; the response body is parsed into
		// JsonData.
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_allCardOrders.action", null, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				JsonData jsonData = gson.fromJson(result, JsonData.class);
				// An empty or missing list keeps the orders already shown, along with lastId and
				// totalCount, and only shows a no-data toast.
				if(jsonData.list != null && jsonData.list.size()>0){
					mCardOrderList = jsonData.list;
					mCardOrderListAdapter.notifyDataSetChanged();
					if(mCardOrderList != null && mCardOrderList.size()>0){
						lastId = mCardOrderList.get(mCardOrderList.size()-1).getId();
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
				// Network failure closes the indicator with false; every server answer handled in
				// onSuccess closes it with true.
				lvList.onRefreshComplete(false);
			}
			
		});
	}
	
	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity)==null){
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}
		// A null list means nothing has been loaded or the user logged out, so there is nothing to
		// continue from and no request is made.
		if(mCardOrderList == null || mCardOrderList.size() >= totalCount){
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}
		RequestParams params = new RequestParams();
		// The server pages from this id, so the request asks for the orders that follow the last
		// one already shown.
		params.addQueryStringParameter("lastId", lastId+"");
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_allCardOrders.action", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				if(jsonData.list != null && jsonData.list.size()>0){
					// New orders are appended after the existing ones, and lastId moves to the new
					// last element so the next load-more continues from there.
					mCardOrderList.addAll(jsonData.list);
					mCardOrderListAdapter.notifyDataSetChanged();
					totalCount = jsonData.totalCount;
					lastId = mCardOrderList.get(mCardOrderList.size()-1).getId();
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
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Gson target for both requests: a page of orders and the total count that bounds load-more.
	 */
	static class JsonData{
		public List<CardOrder> list;
		public int totalCount;
	}
	
	class CardOrderListAdapter extends BaseAdapter{

		private BitmapUtils mBitmapUtils;
		public CardOrderListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// Returning 0 for a null list lets the adapter be attached in initView before any data
			// has arrived.
			return mCardOrderList == null ? 0 : mCardOrderList.size();
		}

		@Override
		public CardOrder getItem(int position) {
			return mCardOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, not the order id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered; the holder stored in the
			// tag avoids repeating the findViewById lookups.
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.list_item_card_order, null);
				holder = new ViewHolder();
				holder.bottomPayComment = (RelativeLayout)convertView.findViewById(R.id.rl_card_order_item_bottom_pay_comment);
				holder.bottomPlaceHolder = (RelativeLayout)convertView.findViewById(R.id.rl_card_order_item_bottom_place_holder);
				holder.btnComment = (Button)convertView.findViewById(R.id.btn_comment);
				holder.btnPay = (Button)convertView.findViewById(R.id.btn_pay);
				holder.ivHeader = (ImageView)convertView.findViewById(R.id.iv_header_order);
				holder.tvTotalMoney = (TextView)convertView.findViewById(R.id.tv_order_total_money);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time_order);
				holder.tvInfo = (TextView)convertView.findViewById(R.id.tv_card_order_info);
				holder.tvErrorInfo = (TextView)convertView.findViewById(R.id.tv_card_order_errorInfo);
				holder.tvPayAccount = (TextView)convertView.findViewById(R.id.tv_client_pay_account);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			CardOrder cardOrder = getItem(position);
			// Each row starts with the pay/comment bar hidden and the placeholder shown. Views are
			// recycled, so these states must be set on every call.
			holder.bottomPayComment.setVisibility(View.GONE);
			holder.bottomPlaceHolder.setVisibility(View.VISIBLE);
			//order剩余时间的性质
			if(cardOrder.getPaid()==false||cardOrder.getPayTime()==null||cardOrder.getPayTime().equals("")){
				holder.tvTime.setTextColor(Color.argb(0x7f, 0x00, 0x00, 0x00));//时间显示灰色
				holder.tvTime.setText(cardOrder.getTime());
			}else{
				holder.tvTime.setText(cardOrder.getPayTime());
				//判断是否未完成，有时间且超过2小时
				if(cardOrder.getStateAndStep().getComplete()||!cardOrder.getPayTime().contains("小时")){
					holder.tvTime.setTextColor(Color.argb(0x7f, 0x00, 0x00, 0x00));//时间显示灰色
				}else{
					// The number before "小时" is read as the hour count; "3小时" gives 3, which is
					// at least 2 and turns the time red; under 2 it is grey.
					int hours = Integer.parseInt(cardOrder.getPayTime().substring(0, cardOrder.getPayTime().indexOf("小时")));
					if(2<=hours)//大于等于2
					holder.tvTime.setTextColor(Color.RED);//红色
					else
					holder.tvTime.setTextColor(Color.argb(0x7f, 0x00, 0x00, 0x00));//时间显示灰色
				}
			}
			//重置
			holder.tvErrorInfo.setText(null);
			// Both texts are cleared first because a recycled row may still hold the previous
			// order's reason or account.
			holder.tvPayAccount.setText(null);
			mBitmapUtils.display(holder.ivHeader, cardOrder.getHeaderImage());
			holder.tvInfo.setText(cardOrder.getName());
			// This branches on the bar visibility set above. In the visible case it sets the
			// reason of stop, shows the comment button unless the steps contain "3", and shows the
			// pay button only when unpaid. In the other case it shows the reason and, for stopped
			// orders only, the buyer email.
			if(holder.bottomPayComment.getVisibility()==View.VISIBLE){
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep().getReasonOfStop());
				boolean commented = cardOrder.getStateAndStep().getSteps().contains("3");
				if(commented)
					holder.btnComment.setVisibility(View.GONE);
				else{
					holder.btnComment.setVisibility(View.VISIBLE);
				}
				holder.btnPay.setVisibility(cardOrder.getPaid()?View.GONE:View.VISIBLE);
			}else{
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep().getReasonOfStop());
				holder.tvPayAccount.setText(cardOrder.getStateAndStep().getStop()?cardOrder.getBuyer_email():null);
			}
			// When the pay/comment bar is hidden, the order id is put in front of the amount; for
			// example, id 42 with total 12.5 gives "42  ￥12.50", and without the id it gives
			// "￥12.50".
			boolean showId = holder.bottomPayComment.getVisibility()== View.GONE;
			if(showId)
			holder.tvTotalMoney.setText(cardOrder.getId()+"  ￥"+String.format("%.2f", cardOrder.getTotalMoney()));
			else {
			holder.tvTotalMoney.setText("￥"+String.format("%.2f", cardOrder.getTotalMoney()));
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's child views in the row's tag so that findViewById runs once per inflated row.
	 */
	static class ViewHolder{
		public ImageView ivHeader;
		public TextView tvInfo;
		public TextView tvErrorInfo;
		public TextView tvPayAccount;
		public TextView tvTime;
		public TextView tvTotalMoney;
		public TextView tvAddressSP;
		public TextView tvAddressAR;
		
		public RelativeLayout bottomPayComment;
		public RelativeLayout bottomPlaceHolder;
		public Button btnPay;
		public Button btnComment;
		
		public RelativeLayout bottomAcceptRefuse;
		public Button btnAccept;
		public Button btnRefuse;
	
		public RelativeLayout bottomSuccessProblem;
		public Button btnSuccess;
		public Button btnProblem;
	}

}
