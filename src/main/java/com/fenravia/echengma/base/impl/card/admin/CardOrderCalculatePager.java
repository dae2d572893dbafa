/*
 * Shows order statistics as CalculateBean rows in a pull-to-refresh list. A refresh loads the
 * current list from one action and resets the period counter apart to 0. Each load-more asks a
 * second action for one earlier summary, passing apart + 1, and appends the returned lastMonth
 * bean. The adapter reads mCalculateBeanList directly, so initView must run before initData, whose
 * first request updates lvList and the adapter.
 */
package com.fenravia.echengma.base.impl.card.admin;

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

public class CardOrderCalculatePager extends BaseNormalPager {

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private List<CalculateBean> mCalculateBeanList;
	private MyHttpUtils mHttpUtils;
	private Gson gson;
	private CalculateListAdapter mCalculateListAdapter;
	/**
	 * Number of earlier periods already appended: 0 after a refresh, 1 after the first successful
	 * load-more, and so on.
	 */
	private int apart;

	public CardOrderCalculatePager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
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
		// Without a login only a toast is shown and the indicator closes as failed; rows already
		// loaded stay in the list.
		if(User2Utils.account(mActivity)==null){
		Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
		lvList.onRefreshComplete(false);
		return ;
		}
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_calculateAllCardOrders.action", null, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// apart is reset before parsing, so the next load-more starts again at 1 against
				// the fresh list.
				apart = 0;
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				// The server list replaces all rows, including summaries appended by load-more; a
				// missing list leaves the adapter with zero rows.
				mCalculateBeanList = jsonData.list;
				mCalculateListAdapter.notifyDataSetChanged();
				lvList.onRefreshComplete(true);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				lvList.onRefreshComplete(false);
			}
		});
	}
	
	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity)==null){
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
			return;
		}
		RequestParams requestParams = new RequestParams();
		// The next index is held in a final local and written to apart only on success, so a
		// failed request is retried with the same value; for example, apart 2 sends apart=3 and
		// becomes 3 only when the response arrives.
		final int tempApart = apart+1;
		requestParams.addQueryStringParameter("apart", tempApart+"");
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "cardOrder_lastMonthCalculateAllCardOrders.action", requestParams, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
				apart = tempApart;
				// Load-more responses fill lastMonth rather than list.
				CalculateBean bean = jsonData.lastMonth;
				// A list left unset by a failed or empty refresh is started here. Exactly one
				// summary is added per load.
				if (mCalculateBeanList == null) mCalculateBeanList = new ArrayList<CalculateBean>();
				mCalculateBeanList.add(bean);
				mCalculateListAdapter.notifyDataSetChanged();
				lvList.onRefreshComplete(true);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				lvList.onRefreshComplete(false);
			}
		});
		
	}
	
	/**
	 * One Gson target serves both actions: refresh reads list and load-more reads lastMonth.
	 */
	static class JsonData{
		public CalculateBean lastMonth;
		public List<CalculateBean> list;
	}
	
	class CalculateListAdapter extends BaseAdapter{

		private BitmapUtils mBitmapUtils;
		public CalculateListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the adapter can be set before the first response
			// arrives.
			return mCalculateBeanList == null ? 0 : mCalculateBeanList.size();
		}

		@Override
		public CalculateBean getItem(int position) {
			return mCalculateBeanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, since the beans carry no id used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered; otherwise the holder is
			// taken from the view's tag.
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.list_item_card_order_calculate, null);
				holder = new ViewHolder();
				holder.tvName= (TextView)convertView.findViewById(R.id.tv_card_order_calculate_name);
				holder.tvTotalAmount = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_totalAmount);
				holder.tvTotalMoney = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_totalMoney);
				holder.tvSuccess = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_success);
				holder.tvQuestion = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_question);
				holder.tvNotFinish = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_notFinish);
				holder.tvRefuse = (TextView)convertView.findViewById(R.id.tv_card_order_calculate_refuse);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			CalculateBean mCalculateBean = mCalculateBeanList.get(position);
			// Every label is set on each call, so a recycled row never keeps an earlier bean's
			// numbers.
			holder.tvName.setText(mCalculateBean.getName());
			holder.tvTotalAmount.setText("总单数:"+mCalculateBean.getTotalAmount());
			holder.tvTotalMoney.setText("总金额:"+mCalculateBean.getTotalFee());
			holder.tvSuccess.setText("顺利完成:"+mCalculateBean.getSuccess());
			holder.tvQuestion.setText("异常订单:"+mCalculateBean.getProblem());
			holder.tvRefuse.setText("拒绝接单:"+mCalculateBean.getRefuse());
			holder.tvNotFinish.setText("尚未完成:"+mCalculateBean.getCancel());
			return convertView;
		}
		
	}
	
	/**
	 * Caches the seven statistic text views of a row in its tag.
	 */
	static class ViewHolder{
		public TextView tvName;
		public TextView tvTotalAmount;
		public TextView tvTotalMoney;
		public TextView tvSuccess;
		public TextView tvQuestion;
		public TextView tvNotFinish;
		public TextView tvRefuse;
	}

}
