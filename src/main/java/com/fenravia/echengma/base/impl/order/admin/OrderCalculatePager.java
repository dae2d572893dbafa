/*
 * Lists order statistics, one CalculateBean per row, in a pull-to-refresh list. Pulling down calls
 * getDataFromServer, which loads order_calculateAllOrders.action, replaces mCalculateBeanList with
 * the reply's list and resets apart to 0. Reaching the end calls getMoreDataFromServer, which
 * sends apart plus one to order_lastMonthCalculateAllOrders.action and appends the reply's single
 * lastMonth entry. initView must run before initData, whose first request calls back into lvList
 * and the adapter.
 */
package com.fenravia.echengma.base.impl.order.admin;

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

/**订单(快递员)*/
public class OrderCalculatePager extends BaseNormalPager {
	/** 联网操作类*/
	private MyHttpUtils mHttpUtils;
	/** 服务器返回数据对象*/
	static class JsonData{
		/**
		 * Gson fills these by field name; the refresh reply is read only for list and the
		 * load-more reply only for lastMonth.
		 */
		public List<CalculateBean> list;
		public CalculateBean lastMonth;
	}
	/** 所有统计对象集合*/
	private List<CalculateBean> mCalculateBeanList;
	/** 请求后数据显示adapter*/
	private CalculateListAdapter mCalculateListAdapter;
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private Gson gson;
	/**
	 * Count of load-more replies appended since the last successful refresh: 0 after a refresh, so
	 * load-more then sends apart=1, then 2, and so on.
	 */
	private int apart;
	public OrderCalculatePager(Activity activity) {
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
		// mHttpUtils and gson are created only here, before the first request, so both request
		// methods need initData to have run.
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}
	/**从服务器获取最新数据*/
	protected void getDataFromServer() {
		// Without an account only a toast is shown and the list already on screen is kept.
		if(User2Utils.account(mActivity) == null){
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		}else{
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_calculateAllOrders.action", null,
					new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					// apart resets only when a refresh succeeds, so after a failed refresh
					// load-more keeps counting from its old value.
					apart = 0;
					JsonData jsonData = gson.fromJson(response.result, JsonData.class);
					// The reply's list replaces the old one whole; a reply without a list sets it
					// to null, which getCount shows as no rows.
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
	}
	/**从服务器获取更多数据*/
	protected void getMoreDataFromServer() {
		if(User2Utils.account(mActivity) == null){
			Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		}else{
			RequestParams params = new RequestParams();
			// tempApart is final so the callback can use it, and is written to apart only on
			// success; with apart 2, every attempt sends apart=3 until one succeeds.
			final int tempApart = apart+1;
			params.addQueryStringParameter("apart", tempApart+"");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_lastMonthCalculateAllOrders.action", params,
					new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					JsonData jsonData = gson.fromJson(response.result, JsonData.class);
					apart = tempApart;
					CalculateBean bean = jsonData.lastMonth;
					// The returned period is appended to the end of the list set by the last
					// refresh, or to a new list when no refresh has succeeded yet.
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
	}
	
	class CalculateListAdapter extends BaseAdapter{
		/** 加载图片的工具类*/
		private BitmapUtils mBitmapUtils;
		public CalculateListAdapter(){
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}
		@Override
		public int getCount() {
			// A null list, before the first successful load, counts as zero rows.
			return mCalculateBeanList == null? 0 : mCalculateBeanList.size();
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
			// Child views are looked up once per inflated row and read back from the tag when a
			// row is recycled.
			if(convertView == null){
				convertView = View.inflate(mActivity, R.layout.list_item_express_calculate, null);
				holder = new ViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_express_calculate_name);
				holder.tvTotalAmount = (TextView)convertView.findViewById(R.id.tv_express_calculate_totalAmount);
				holder.tvTotalMoney = (TextView)convertView.findViewById(R.id.tv_express_calculate_totalMoney);
				holder.tvSuccess = (TextView)convertView.findViewById(R.id.tv_express_calculate_success);
				holder.tvQuestion = (TextView)convertView.findViewById(R.id.tv_express_calculate_question);
				holder.tvNotFinish = (TextView)convertView.findViewById(R.id.tv_express_calculate_notFinish);
				holder.tvRefuse = (TextView)convertView.findViewById(R.id.tv_express_calculate_refuse);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			CalculateBean mCalculateBean = mCalculateBeanList.get(position);
			holder.tvName.setText(mCalculateBean.getName());
			// Each label is a fixed prefix plus the bean's value; a total amount of 12 shows
			// 总单数:12.
			holder.tvTotalAmount.setText("总单数:" + mCalculateBean.getTotalAmount());
			holder.tvTotalMoney.setText("总金额:" + mCalculateBean.getTotalFee());
			holder.tvSuccess.setText("顺利完成:" + mCalculateBean.getSuccess());
			holder.tvQuestion.setText("异常订单:" + mCalculateBean.getProblem());
			holder.tvRefuse.setText("拒绝接单:" + mCalculateBean.getRefuse());
			holder.tvNotFinish.setText("尚未完成:" + mCalculateBean.getCancel());
			return convertView;
		}
	}
	
	/**
	 * Seven labels, one per statistic shown in a row.
	 */
	static class ViewHolder {
		public TextView tvName;
		public TextView tvTotalAmount;
		public TextView tvTotalMoney;
		public TextView tvSuccess;
		public TextView tvQuestion;
		public TextView tvNotFinish;
		public TextView tvRefuse;
	}
}
