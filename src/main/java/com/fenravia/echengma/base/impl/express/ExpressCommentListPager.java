/*
 * A pull-to-refresh list of express comments, loaded page by page from comment_expressList.action.
 * A refresh sends no page number and replaces commentList, while load-more asks for pageNum + 1
 * and appends to it. Each successful reply updates pageNum and totalCount, and those two values
 * decide whether load-more sends another request. The adapter reads commentList directly and masks
 * each commenter's phone number before showing it.
 */
package com.fenravia.echengma.base.impl.express;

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

public class ExpressCommentListPager extends BaseNormalPager {

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private MyHttpUtils mHttpUtils;
	private List<Comment> commentList;
	private Gson gson;
	/**
	 * The last page loaded: set to 1 by a refresh and raised only by a successful load-more.
	 */
	private int pageNum;
	/**
	 * The total count from the latest reply; load-more stops once commentList holds this many
	 * items.
	 */
	private int totalCount;
	private ExpressCommentListAdapter mExpressCommentListAdapter;

	public ExpressCommentListPager(Activity activity) {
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

	private void setListViewRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			@Override
			public void onLoadMore() {
				// Stops requesting once the loaded count reaches the server total, e.g. with 20 of
				// 20 loaded it shows "no more data". It also stops before any first page has loaded.
				if (commentList == null || commentList.size() >= totalCount) {
					Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT)
							.show();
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

	protected void getDataFromServer() {
		// No parameters are sent, and pageNum is then set to 1, so the server's default must be
		// the first page.
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"comment_expressList.action", null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result,
								JsonData.class);
						// The list object is replaced, which drops every page that load-more had
						// appended.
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
						// Passing false tells the list view that the refresh failed; the success
						// path passes true.
						lvList.onRefreshComplete(false);
					}
				});
	}

	protected void getMoreDataFromServer() {
		// pageNum is only advanced on success, so a failed load-more asks for the same page next
		// time. For example, with pageNum 1 this requests page 2, and pageNum becomes 2 only when
		// that reply arrives.
		final int newPageNum = pageNum + 1;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNum", "" + newPageNum);
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"comment_expressList.action", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(
								responseInfo.result, JsonData.class);
						// This runs only after a first page has loaded, because onLoadMore refuses
						// while commentList is null.
						commentList.addAll(jsonData.list);
						pageNum = newPageNum;
						mExpressCommentListAdapter.notifyDataSetChanged();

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

	class ExpressCommentListAdapter extends BaseAdapter {

		private BitmapUtils mBitmapUtils;

		public ExpressCommentListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// Before the first reply commentList is null, so the list shows no rows.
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
			// Rows are inflated once and then reused through the ViewHolder stored in the tag, so
			// the findViewById calls run only for new rows.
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
			holder.tvTime.setText(mComment.getTime().toString());
			String telphone = mComment.getTelphone();
			// The number is masked as its first 2 characters, then "***", then its last 4. For
			// example, the 11-character value "abcdefghijk" becomes "ab***hijk".
			String telphone1 = telphone.substring(0, 2);
			String telphone2 = telphone.substring(telphone.length() - 4,
					telphone.length());
			telphone = telphone1 + "***" + telphone2;
			holder.tvTelphone.setText(telphone);
			holder.tvContent.setText(mComment.getContent());
			return convertView;
		}
	}

	/**
	 * Gson target for the list reply; if "totalCount" is missing it stays 0, and load-more then
	 * reports that there is no more data.
	 */
	static class JsonData {
		public int totalCount;
		public List<Comment> list;
	}

	static class ViewHolder {
		public ImageView ivHeader;
		public TextView tvTelphone;
		public TextView tvTime;
		public TextView tvContent;
	}
}
