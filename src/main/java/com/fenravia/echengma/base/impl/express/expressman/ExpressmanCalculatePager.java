/*
 * Shows a pull-to-refresh list of CalculateBean statistics records for the logged-in account.
 * initView inflates the layout, injects lvList, wires the pull listeners and attaches the adapter.
 * initData must run after it, because loading uses lvList and the adapter. A pull-down fetches a
 * fresh list that replaces mCalculateBeanList and resets apart. Each load-more fetches one record
 * for apart + 1 and appends it. The adapter reads the shared mCalculateBeanList on every redraw,
 * so each change is followed by notifyDataSetChanged and then onRefreshComplete.
 */
package com.fenravia.echengma.base.impl.express.expressman;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ExpressmanCalculatePager extends BaseNormalPager {

	private List<CalculateBean> mCalculateBeanList;
	private Gson gson;

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;

	private CalculateListAdapter mCalculateListAdapter;

	private MyHttpUtils mHttpUtils;

	/**
	 * Counts the records appended by load-more since the last refresh. Each load-more asks for
	 * apart + 1.
	 */
	private int apart;

	public ExpressmanCalculatePager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);

		// Registered before the adapter is attached, so both pull gestures are live as soon as the
		// view is returned.
		setListViewRefresh();
		
		mCalculateListAdapter = new CalculateListAdapter();
		// The adapter can be attached before any data arrives, because getCount reports 0 while
		// mCalculateBeanList is still null.
		lvList.setAdapter(mCalculateListAdapter);
		return view;
	}

	private void setListViewRefresh() {
		// 设置下拉上拉刷新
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

	/**
	 * Reloads the list from scratch; a successful call replaces the whole list, not just its first
	 * entries.
	 */
	protected void getDataFromServer() {
		// Without a logged-in account, only a toast is shown, the pull is closed and no request is sent.
		if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		} else {
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_calculateExpresss.action", null,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A refresh drops every appended record, so the counter returns to 0
							// and the next load-more asks for apart 1 again.
							apart = 0;
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							// The old list reference is swapped out wholesale. If the response
							// carries no list field, this is null and the list shows as empty.
							mCalculateBeanList = jsonData.list;
							mCalculateListAdapter.notifyDataSetChanged();
							// Passing true ends the pull animation as a success; each failure path
							// passes false instead.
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

	/**
	 * Appends a single further record rather than a page, using the apart counter as the request
	 * parameter.
	 */
	protected void getMoreDataFromServer() {
		// Same login guard as the refresh path: no request goes out, and the pending load-more
		// indicator is closed.
		if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		} else {
			RequestParams params = new RequestParams();
			// Kept final so the callback can read it. apart itself advances only on success, so a
			// failed call is retried with the same value. Example: after a refresh apart is 0 and
			// this sends 1. On success apart becomes 1. On failure it stays 0 and the next attempt
			// sends 1 again.
			final int tempApart = apart + 1;
			params.addQueryStringParameter("apart",tempApart + "");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_lastMonthCalculateBean.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							apart = tempApart;
							// Load-more reads the lastMonth field of the same JsonData shape,
							// while refresh reads list.
							CalculateBean bean = jsonData.lastMonth ;
							// The list is still null when a load-more succeeds before any refresh
							// has, so it is created here before appending.
							if (mCalculateBeanList == null) mCalculateBeanList = new ArrayList<CalculateBean>();
							mCalculateBeanList.add(bean);
							mCalculateListAdapter.notifyDataSetChanged();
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

	class CalculateListAdapter extends BaseAdapter {

		private BitmapUtils mBitmapUtils;

		public CalculateListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// Null counts as empty, so the ListView can be drawn before the first response.
			return mCalculateBeanList == null ? 0 : mCalculateBeanList.size();
		}

		@Override
		public CalculateBean getItem(int position) {
			return mCalculateBeanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. A new row is inflated and its seven TextViews are looked up once,
			// then kept in the tag, so reused rows skip the findViewById calls.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_item_express_calculate, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_name);
				holder.tvTotalAmount = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_totalAmount);
				holder.tvTotalMoney = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_totalMoney);
				holder.tvSuccess = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_success);
				holder.tvQuestion = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_question);
				holder.tvNotFinish = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_notFinish);
				holder.tvRefuse = (TextView) convertView
						.findViewById(R.id.tv_express_calculate_refuse);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every field is set on each call, so a recycled row never keeps text from the record
			// it showed before.
			CalculateBean mCalculateBean = mCalculateBeanList.get(position);
			holder.tvName.setText(mCalculateBean.getName());
			holder.tvTotalAmount.setText("总单数:"
					+ mCalculateBean.getTotalAmount());
			holder.tvTotalMoney.setText("总金额:" + mCalculateBean.getTotalFee());
			holder.tvSuccess.setText("顺利完成:" + mCalculateBean.getSuccess());
			holder.tvQuestion.setText("异常订单:" + mCalculateBean.getProblem());
			holder.tvRefuse.setText("拒绝接单:" + mCalculateBean.getRefuse());
			holder.tvNotFinish.setText("尚未完成:" + mCalculateBean.getCancel());
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView tvName;
		public TextView tvTotalAmount;
		public TextView tvTotalMoney;
		public TextView tvSuccess;
		public TextView tvQuestion;
		public TextView tvNotFinish;
		public TextView tvRefuse;

	}

	/**
	 * Gson target for both endpoints. Each request fills only the field it uses.
	 */
	static class JsonData {
		public CalculateBean lastMonth;
		public List<CalculateBean> list;
	}

}
