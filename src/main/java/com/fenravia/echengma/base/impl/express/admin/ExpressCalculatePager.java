/*
 * Shows express statistics entries in a pull-to-refresh list. A pull calls getDataFromServer,
 * which replaces mCalculateBeanList with the list from express_calculateAllExpresss.action and
 * resets apart to 0. Reaching the end calls getMoreDataFromServer, which asks
 * express_lastMonthCalculateAllExpresss.action for one month further back and appends that
 * response's single lastMonth entry. initView must run before initData, because the first load
 * reports back through lvList and the adapter. apart counts the earlier months already appended
 * and advances only after a successful response.
 */
package com.fenravia.echengma.base.impl.express.admin;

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

public class ExpressCalculatePager extends BaseNormalPager {
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private List<CalculateBean> mCalculateBeanList;

	private MyHttpUtils mHttpUtils;
	private Gson gson;
	private CalculateListAdapter mCalculateListAdapter;
	/**
	 * Number of earlier months already appended. It is 0 after every successful refresh.
	 */
	private int apart;

	public ExpressCalculatePager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View
				.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mCalculateListAdapter = new CalculateListAdapter();
		lvList.setAdapter(mCalculateListAdapter);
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
		// When logged out, only a toast is shown. The list is kept and the pull is closed.
		if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		} else {
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_calculateAllExpresss.action", null,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Reset before the list is replaced, so the next load-more starts
							// again at one month back.
							apart = 0;
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							// The server list replaces the old one, including any appended months.
							// If the response has no list this is null and the adapter shows no
							// rows.
							mCalculateBeanList = jsonData.list;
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

	protected void getMoreDataFromServer() {
		if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			// Like a refresh while logged out, this only shows a toast and closes the pull. The
			// list and apart stay as they were.
			lvList.onRefreshComplete(false);
		}
		// 每次加载再往前一个月的统计
		else {
			RequestParams params = new RequestParams();
			// Example: with apart 2 this sends apart=3. apart becomes 3 only in onSuccess, so a
			// failed request asks for the same month again next time. The local is final so the
			// callback can read it.
			final int tempApart = apart + 1;
			params.addQueryStringParameter("apart", tempApart + "");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_lastMonthCalculateAllExpresss.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							apart = tempApart;
							// Each successful response adds exactly one row, taken from lastMonth
							// rather than from list.
							CalculateBean bean = jsonData.lastMonth;
							// Appends the single lastMonth entry, to a new list when no first load
							// has succeeded yet.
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
							// Failure leaves apart and the list unchanged.
							lvList.onRefreshComplete(false);
						}
					});
		}
	}

	/**
	 * One row per CalculateBean. getCount is 0 while the list is null, so no row is drawn before a
	 * load succeeds.
	 */
	class CalculateListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public CalculateListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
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
			// Views are looked up only when a row is first inflated. Recycled rows take them back
			// from the tag.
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
			// Every text field is rewritten on each bind, so a recycled row never shows the
			// previous entry's numbers.
			CalculateBean mCalculateBean = mCalculateBeanList.get(position);
			holder.tvName.setText(mCalculateBean.getName());
			holder.tvTotalAmount.setText("总单数:" + mCalculateBean.getTotalAmount());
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
		public TextView tvRefuse;
		public TextView tvNotFinish;
	}

	/**
	 * Gson fills these fields by name. A refresh reads only list, and load-more reads only
	 * lastMonth.
	 */
	static class JsonData {
		public List<CalculateBean> list;
		public CalculateBean lastMonth;
	}

}
