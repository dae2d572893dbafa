/*
 * Shows a pull-to-refresh list of comments that are loaded page by page from the server. initData
 * creates the HTTP helper and Gson and loads the first page. A pull refresh repeats that load,
 * which replaces commentList and resets pageNum to 1. Load-more asks for pageNum + 1 and appends
 * the results, and it is skipped once the list holds totalCount entries. commentList, pageNum and
 * totalCount are shared between the callbacks and the adapter. The callbacks use the adapter and
 * list view built in initView, so initView must have run before a reply arrives.
 */
package com.fenravia.echengma.base.impl.order;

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

import java.util.List;

public class OrderCommentListPager extends BaseNormalPager {
	private ExpressCommentListAdapter mExpressCommentListAdapter;

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;

	private MyHttpUtils mHttpUtils;

	private List<Comment> commentList;

	private Gson gson;

	/**
	 * Last page loaded. A full load sets it to 1, and it rises by one only when a load-more reply
	 * succeeds.
	 */
	private int pageNum;

	/**
	 * Total reported by the latest reply. It stays 0 until the first load succeeds, which keeps
	 * onLoadMore from requesting anything before then.
	 */
	private int totalCount;

	public OrderCommentListPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {

		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mExpressCommentListAdapter = new ExpressCommentListAdapter();
		lvList.setAdapter(mExpressCommentListAdapter);
		return view;
	}

	// 设置ListView内容刷新事件
	private void setListViewRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			@Override
			public void onLoadMore() {
				// No request once the local list has reached the server total, e.g. 20 of 20
				// comments; nor before a first load has succeeded (no list, total 0).
				if (commentList == null || commentList.size() >= totalCount) {
					Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
					// The pull view is still told the load finished, with the same true flag used
					// on success.
					lvList.onRefreshComplete(true);
				} else {
					getMoreDataFromServer();
				}
			}
		});
	}

	@Override
	public void initData() {
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}

	// 直接从服务器获取数据
	protected void getDataFromServer() {
		// No pageNum parameter is sent, so the reply is treated as the first page, which is why
		// pageNum becomes 1.
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "comment_expressList.action",
				null, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						// Gson解析
						JsonData jsonData = gson.fromJson(result,
								JsonData.class);
						// The list is replaced, not merged, so a refresh discards every page
						// loaded earlier.
						commentList = jsonData.list;
						mExpressCommentListAdapter.notifyDataSetChanged();
						pageNum = 1;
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

	// 从服务器获取更多的数据
	protected void getMoreDataFromServer() {
		// The next page number is committed to pageNum only on success, so a failed request leaves
		// the same page to retry. For example, with pageNum 2 the request asks for 3, and pageNum
		// stays 2 if it fails.
		final int newPageNum = pageNum + 1;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNum", newPageNum + "");
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "comment_expressList.action",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result,
								JsonData.class);
						// The new page is appended to the list installed by the last full load.
						commentList.addAll(jsonData.list);
						pageNum = newPageNum;
						mExpressCommentListAdapter.notifyDataSetChanged();
						// The total is refreshed from each page, so onLoadMore compares against
						// the newest count.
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

	/**
	 * Adapter over commentList that reads the field directly, so after notifyDataSetChanged it
	 * shows whichever list the latest reply installed.
	 */
	class ExpressCommentListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public ExpressCommentListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// commentList is null before the first successful load, so the list shows zero rows
			// instead of failing.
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
			ViewHolder holder = null;
			// A new row is inflated only when none is recycled, and its child views are cached in
			// a ViewHolder stored as the row's tag. A recycled row reuses that cached holder.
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
				// 将holder和convertView绑定在一起的
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Comment mComment = getItem(position);
			holder.tvTime.setText(mComment.getTime().toString());
			String telphone = mComment.getTelphone();
			// Only the first two and last four characters are kept, so "1234567890" becomes
			// "12***7890". The number needs at least four characters for these substring bounds.
			String telphone1 = telphone.substring(0, 2);
			String telphone2 = telphone.substring(telphone.length() - 4,
					telphone.length());
			telphone = telphone1 + "***" + telphone2;
			holder.tvTelphone.setText(telphone);
			holder.tvContent.setText(mComment.getContent());
			return convertView;
		}
	}

	static class ViewHolder {
		public ImageView ivHeader;
		public TextView tvTelphone;
		public TextView tvTime;
		public TextView tvContent;
	}

	/**
	 * Gson maps the reply's list and totalCount fields by name. A missing totalCount stays 0.
	 */
	static class JsonData {
		public List<Comment> list;
		public int totalCount;
	}

}
