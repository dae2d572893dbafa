/*
 * Shows a seller's comments in a pull-to-refresh list that also loads further pages. The pager
 * must be hosted by SellerDetailActivity, because both requests cast mActivity to read the seller
 * id. A refresh requests without a page number, replaces commentList and resets pageNum to 1;
 * load-more requests pageNum + 1, appends the result and advances pageNum only on success. The
 * totalCount from each reply decides whether load-more contacts the server at all. The adapter
 * reads commentList directly, so every change is followed by notifyDataSetChanged.
 */
package com.fenravia.echengma.base.impl.seller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class OrderCommentListPager extends BaseNormalPager {

	@ViewInject(R.id.lv_list_base_with_refresh)// 在需要查找的view对象上方加注解
	private PullToRefreshListView lvList;
	private MyHttpUtils mHttpUtils;
	/**
	 * Shared by both loaders and the adapter; null until the first reply or load-more attempt.
	 */
	private List<Comment> commentList;

	private Gson gson;

	// 当前页数
	private int pageNum;
	// 总条数

	private int totalCount;


	public OrderCommentListPager(Activity activity) {
		super(activity);

	}

	@Override
	public View initView() {
		View view = View
				.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);// 注入到当前view;
		setListViewRefresh();// 初始化,设置刷新
		// The response callbacks call notifyDataSetChanged on this adapter, so it has to exist
		// before any reply arrives.
		mOrderCommentListAdapter = new OrderCommentListAdapter();
		lvList.setAdapter(mOrderCommentListAdapter);
		return view;
	}

	/**
	 * 添加事件,针对刷新
	 * 
	 */
	private void setListViewRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			// 加载更多
			@Override
			public void onLoadMore() {
				// Before the first page has arrived the list is empty.
				if (commentList == null) commentList = new ArrayList<Comment>();
				// With 20 loaded and totalCount 20 no request is sent and the footer is closed;
				// with 10 of 25 page pageNum + 1 is requested.
				if (commentList.size() >= totalCount) {
					// 因为commentlist的数据已经和服务器上的一致,就不发网络请求了,直接取commentlist
					Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
					lvList.onRefreshComplete(true);
				} else {
					getMoreDataFromServer();
				}
			}

		});
	}

	private OrderCommentListAdapter mOrderCommentListAdapter;

	/**
	 * 提供数据,填充ui
	 */
	@Override
	public void initData() {
		// Both loaders use these helpers, so initData has to run before any refresh or load-more.
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}

	/**
	 * 从服务器加载数据(刷新数据使用)
	 */
	protected void getDataFromServer() {

		RequestParams params = new RequestParams();
		// No pageNum is sent here; on success pageNum is set to 1, so the next load-more asks for
		// page 2.
		params.addQueryStringParameter("seller.id", ((SellerDetailActivity)mActivity).seller.getId()+"");

		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "comment_list.action",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;// json字符串
						JsonData jsonData = gson.fromJson(result, JsonData.class);

						// Replaces the list wholesale, dropping any pages appended earlier.
						commentList = jsonData.list;
						mOrderCommentListAdapter.notifyDataSetChanged();

						pageNum = 1;
						totalCount = jsonData.totalCount;

						lvList.onRefreshComplete(true);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						// 刷新失败
						lvList.onRefreshComplete(false);
					}

				});
	}

	/**
	 * 从服务器加载更多数据(加载更多数据使用)
	 */
	protected void getMoreDataFromServer() {
		// 下一页的页码
		final int newPageNum = pageNum + 1;
		// pageNum is only advanced in onSuccess, so a failed load-more retries the same page next
		// time.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNum", newPageNum + "");
		params.addQueryStringParameter("seller.id", ((SellerDetailActivity)mActivity).seller.getId()+"");

		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "comment_list.action",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;// json字符串

						JsonData jsonData = gson.fromJson(result, JsonData.class);
						
						// Appends onto the list that the first page or onLoadMore created.
						commentList.addAll(jsonData.list);

						pageNum = newPageNum;
						mOrderCommentListAdapter.notifyDataSetChanged();
						totalCount = jsonData.totalCount;

						lvList.onRefreshComplete(true);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						// 刷新失败
						lvList.onRefreshComplete(false);
					}

				});
	}
	/**
	 * Gson target for comment_list replies; list holds one page and totalCount the server-side
	 * total used to stop load-more.
	 */
	static  class JsonData{
		public List<Comment> list;
		
		public int totalCount;
		
	}

	

	class OrderCommentListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public OrderCommentListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);// 设置默认图片

		}

		@Override
		public int getCount() {
			return commentList == null ? 0 : commentList.size();
		}

		@Override
		public Comment getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_item_express_comment, null);
				holder = new ViewHolder();
				holder.ivHeader = (ImageView) convertView
						.findViewById(R.id.iv_express_comment_header);
				holder.tvTelphone = (TextView) convertView
						.findViewById(R.id.tv_express_comment_telphone);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_express_comment_time);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_express_comment_content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Comment mComment = getItem(position);

			// Shows the time's toString form unchanged.
			holder.tvTime.setText(mComment.getTime().toString());
			// 手机号只显示前两位和后四位
			String telphone = mComment.getTelphone();
			// Keeps the first two and last four characters, e.g. "1234567890" becomes "12***7890".
			String telphone1 = telphone.substring(0,2);
			String telphone2 = telphone.substring(telphone.length()-4,telphone.length());
			telphone = telphone1+ "***"+telphone2;
			holder.tvTelphone.setText(telphone);
			holder.tvContent.setText(mComment.getContent());

			return convertView;
		}
	}


	static class ViewHolder {
		public TextView tvTelphone;
		public TextView tvTime;
		public TextView tvContent;
		public ImageView ivHeader;
	}
}
