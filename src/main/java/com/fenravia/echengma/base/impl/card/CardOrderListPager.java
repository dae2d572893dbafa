/*
 * Shows the logged-in user's card orders in a pull-to-refresh list fetched from
 * cardOrder_list.action, and routes row taps and each row's pay and comment buttons to other
 * screens. Refresh replaces the list; load-more sends the id of the last held order as lastId and
 * appends the reply, so mCardOrderList, lastId and totalCount are shared by both fetches and the
 * adapter. When User2Utils.account returns null, either fetch clears the list and shows a
 * not-logged-in toast instead of calling the server. The pager is the click listener for every
 * row's buttons, and each button's tag carries the order it acts on.
 */
package com.fenravia.echengma.base.impl.card;

import android.app.Activity;
import android.content.Intent;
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
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

public class CardOrderListPager extends BaseNormalPager implements
		View.OnClickListener {

	private MyHttpUtils mHttpUtils;
	private Gson gson;
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private CardOrderListAdapter mCardOrderListAdapter;
	private List<CardOrder> mCardOrderList;
	/**
	 * Cursor for the next page; only a non-empty refresh or a load-more moves it, so an empty
	 * refresh leaves its old value.
	 */
	private long lastId;
	/**
	 * Server's total order count; load-more stops requesting once the list holds this many.
	 */
	private int totalCount;

	static class JsonData {
		public List<CardOrder> list;
		public int totalCount;
	}

	/**
	 * Caches one row's views in the row's tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		public ImageView ivHeader;
		public TextView tvTime;
		public TextView tvTotalMoney;
		public TextView tvInfo;
		public TextView tvErrorInfo;
		public TextView tvPayAccount;
		public RelativeLayout bottomPayComment;
		public Button btnComment;
		public Button btnPay;
	}

	public CardOrderListPager(Activity activity) {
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
				// 点击头部或尾部条目时不处理
				if (position < lvList.getHeaderViewsCount() || position - lvList.getHeaderViewsCount() >= mCardOrderListAdapter.getCount()) {
					return;
				}
				Intent intent = new Intent(mActivity, CardOrderShowActivity.class);
				// position - 1 maps a list position to a data index, which lines up with the check
				// above when the list has exactly one header row.
				System.out.println(mCardOrderList.get(position - 1).getId());
				// The detail screen receives the id as a String, and hideBottom false.
				intent.putExtra("cardOrderId", mCardOrderList.get(position - 1).getId()+ "");
				
				intent.putExtra("hideBottom", false);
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

	public void getDataFromServer() {

		// Login is checked on every refresh, so refreshing after logging out empties the list.
		if (User2Utils.account(mActivity) == null) {
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		} else {

			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"cardOrder_list.action", null,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							JsonData jsonData = gson.fromJson(result,
									JsonData.class);
							// The reply's list replaces the held one even when it is null or
							// empty, which clears the rows.
							mCardOrderList = jsonData.list;
							mCardOrderListAdapter.notifyDataSetChanged();
							if (mCardOrderList != null
									&& mCardOrderList.size() > 0) {
								// lastId is read from the last row so load-more continues after
								// it; orders with ids 9, 7, 5 leave lastId at 5.
								lastId = mCardOrderList.get(mCardOrderList
										.size() - 1).getId();
							}
							totalCount = jsonData.totalCount;
							lvList.onRefreshComplete(true);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							error.printStackTrace();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
									.show();
							lvList.onRefreshComplete(false);
						}
					});
		}
	}

	protected void getMoreDataFromServer() {
		if (User2Utils.account(mActivity) == null) {
			mCardOrderList = null;
			mCardOrderListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		} else if (mCardOrderList == null || mCardOrderList.size() >= totalCount) {
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		} else {
			RequestParams params = new RequestParams();
			// Paging is by cursor: the server gets the last id seen rather than a page number.
			params.addQueryStringParameter("lastId", lastId + "");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"cardOrder_list.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);

							// Appends the new page (a reply without a list adds nothing), then lastId
							// moves to the new last order.
							if (jsonData.list != null)
								mCardOrderList.addAll(jsonData.list);
							mCardOrderListAdapter.notifyDataSetChanged();
							totalCount = jsonData.totalCount;
							lastId = mCardOrderList
									.get(mCardOrderList.size() - 1).getId();
							lvList.onRefreshComplete(true);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							error.printStackTrace();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
									.show();
							lvList.onRefreshComplete(false);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener; the view id tells them apart and the tag set in
		// getView supplies the order.
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_comment:
			commentUI((CardOrder) v.getTag());
			break;
		case R.id.btn_pay:
			System.out.println("支付:" + v.getTag());
			gotoPay((CardOrder) v.getTag());
			break;
		default:
			break;
		}
	}

	private void gotoPay(CardOrder cardOrder) {
		Intent intent = new Intent(mActivity, PayActivity.class);
		Bundle bundle = new Bundle();
		// The whole order goes to PayActivity as a Serializable under "cardOrder".
		bundle.putSerializable("cardOrder", cardOrder);
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	}

	private void commentUI(CardOrder cardOrder) {
		// Only orders whose state reports complete can be commented; any other order gets a long
		// toast and no new screen.
		if (!cardOrder.getStateAndStep().getComplete()) {
			Toast.makeText(mActivity, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(mActivity,
					CardOrderCommentActivity.class);
			Bundle bundle = new Bundle();
			// Stored under the same "cardOrder" key that CardOrderCommentActivity reads back.
			bundle.putSerializable("cardOrder", cardOrder);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
	}

	class CardOrderListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public CardOrderListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// Zero while the list is null, so no row asks getItem for data that is not there.
			return mCardOrderList == null ? 0 : mCardOrderList.size();
		}

		@Override
		public CardOrder getItem(int position) {
			return mCardOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View
						.inflate(mActivity, R.layout.list_item_card_order,
								null);
				holder = new ViewHolder();
				holder.bottomPayComment = (RelativeLayout) convertView
						.findViewById(R.id.rl_card_order_item_bottom_pay_comment);

				holder.btnComment = (Button) convertView
						.findViewById(R.id.btn_comment);
				holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);

				holder.ivHeader = (ImageView) convertView
						.findViewById(R.id.iv_header_order);

				holder.tvTotalMoney = (TextView) convertView
						.findViewById(R.id.tv_order_total_money);

				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time_order);

				holder.tvInfo = (TextView) convertView
						.findViewById(R.id.tv_card_order_info);

				holder.tvErrorInfo = (TextView) convertView
						.findViewById(R.id.tv_card_order_errorInfo);

				holder.tvPayAccount = (TextView) convertView
						.findViewById(R.id.tv_client_pay_account);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CardOrder cardOrder = getItem(position);

			// Visibility is set on every bind because a recycled row keeps whatever the previous
			// order left.
			holder.bottomPayComment
					.setVisibility(View.VISIBLE);
			// A paid order with a non-empty pay time shows that time; any other order shows
			// getTime instead.
			if (cardOrder.getPaid() && cardOrder.getPayTime()!=null
					&& !cardOrder.getPayTime().equals("")) {
				holder.tvTime.setText(cardOrder.getPayTime());
			} else {
				holder.tvTime.setText(cardOrder.getTime());
			}
			// Alpha 127 of 255 draws the time in roughly half-transparent black.
			holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));

			// Cleared first so a recycled row never shows another order's error or account text.
			holder.tvErrorInfo.setText(null);
			holder.tvPayAccount.setText(null);

			mBitmapUtils.display(holder.ivHeader, cardOrder.getHeaderImage());

			holder.tvInfo.setText(cardOrder.getName());
			if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep()
						.getReasonOfStop());
				// An order whose steps contain "3" is treated as already commented, and its
				// comment button is hidden.
				boolean commented = cardOrder.getStateAndStep().getSteps().contains("3");
				holder.btnComment.setVisibility(commented ? View.GONE
						: View.VISIBLE);
				holder.btnPay
						.setVisibility(cardOrder.getPaid() ? View.GONE
								: View.VISIBLE);// 已经支付,不再显示支付按钮
			} else {
				holder.tvErrorInfo.setText(cardOrder.getStateAndStep()
						.getReasonOfStop());
				holder.tvPayAccount.setText(cardOrder.getStateAndStep()
						.getStop() ? cardOrder.getBuyer_email() : null);

			}

			boolean hide = holder.bottomPayComment.getVisibility() == View.GONE;
			if (hide) {
				holder.tvTotalMoney.setText(cardOrder.getId() + "  ￥"
						+ String.format("%.2f", cardOrder.getTotalMoney()));
			} else {
				// Money is shown with two decimals, e.g. 12.5 becomes ￥12.50.
				holder.tvTotalMoney.setText("￥"
						+ String.format("%.2f", cardOrder.getTotalMoney()));
			}
			// Tags are reset on each bind, so a recycled row's buttons always point at the order
			// now shown.
			holder.btnComment.setTag(cardOrder);
			holder.btnComment.setOnClickListener(CardOrderListPager.this);

			holder.btnPay.setTag(cardOrder);
			holder.btnPay.setOnClickListener(CardOrderListPager.this);
			return convertView;
		}
	}
}
