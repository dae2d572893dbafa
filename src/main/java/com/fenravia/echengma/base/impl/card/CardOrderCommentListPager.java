/*
 * Lists card order comments in a pull-to-refresh list, paging through
 * comment_cardOrderList.action. A refresh fetches the first page with no parameters and replaces
 * the held comments; load-more asks for pageNum + 1 and appends, and stops once the held count
 * reaches the server's totalCount. commentList, pageNum and totalCount are shared by both fetches
 * and by the adapter, which reads commentList directly. initView has to run before initData,
 * because the fetch that initData starts uses the list view and adapter that initView creates.
 */
package com.fenravia.echengma.base.impl.card;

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

public class CardOrderCommentListPager extends BaseNormalPager {

	private MyHttpUtils mHttpUtils;
	private Gson gson;

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;

	private CardOrderCommentListAdapter mCardOrderCommentListAdapter;
	private List<Comment> commentList;

	/**
	 * Last page held: a non-empty refresh sets it to 1 and each non-empty load-more raises it by
	 * one.
	 */
	private int pageNum;
	/**
	 * Server's count of all comments, compared with the held list size to decide whether load-more
	 * has anything left.
	 */
	private int totalCount;

	public CardOrderCommentListPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		// lv_list_base_with_refresh
		ViewUtils.inject(this, view);

		setListViewRefresh();
		mCardOrderCommentListAdapter = new CardOrderCommentListAdapter();
		lvList.setAdapter(mCardOrderCommentListAdapter);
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
				// Before the first non-empty refresh commentList is null and nothing is requested;
				// with 20 comments held and totalCount 20, load-more also only shows the toast and
				// ends the indicator.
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
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"comment_cardOrderList.action", null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(responseInfo.result,
								JsonData.class);
						// An empty or missing list keeps the previous comments, page and total
						// unchanged and only stops the refresh indicator.
						if (jsonData.list != null && jsonData.list.size() != 0) {
							// The reply replaces the held list, so a refresh drops every appended
							// page and pageNum restarts at 1.
							commentList = jsonData.list;
							mCardOrderCommentListAdapter.notifyDataSetChanged();
							pageNum = 1;
							totalCount = jsonData.totalCount;
							lvList.onRefreshComplete(true);
						} else {
							lvList.onRefreshComplete(true);
						}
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

	protected void getMoreDataFromServer() {
		// Load-more needs at least one page already held, since it appends to commentList.
		if (commentList == null || commentList.size() == 0) {
			return;
		}
		// pageNum advances only when the reply brings comments, so an empty or failed page is
		// asked for again on the next load-more; after page 1 the request sends pageNum=2.
		final int newPageNum = pageNum + 1;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNum", newPageNum + "");
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"comment_cardOrderList.action", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(responseInfo.result,
								JsonData.class);
						if (jsonData.list != null && jsonData.list.size() != 0) {
							// New comments go after the existing ones, keeping the list in page
							// order.
							commentList.addAll(jsonData.list);
							pageNum = newPageNum;

							mCardOrderCommentListAdapter.notifyDataSetChanged();
							totalCount = jsonData.totalCount;
							lvList.onRefreshComplete(true);
						} else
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
	 * Reply shape for both fetches: one page of comments plus the overall total.
	 */
	static class JsonData {
		public List<Comment> list;
		public int totalCount;
	}

	/**
	 * Holds a row's views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView ivHeader;
		public TextView tvTelphone;
		public TextView tvTime;
		public TextView tvContent;
	}

	class CardOrderCommentListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public CardOrderCommentListAdapter() {
			// One BitmapUtils per adapter, showing the default picture while each header image
			// loads.
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);

		}

		@Override
		public int getCount() {
			// Zero while commentList is null, so the list asks for no rows before data arrives.
			return commentList == null ? 0 : commentList.size();
		}

		@Override
		public Comment getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no stable id from the data.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse; otherwise its
			// cached holder is read back.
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
			// The phone is masked to its first two and last four characters around "***", e.g.
			// abcdefgh becomes ab***efgh, which needs a number of at least four characters.
			String telphone1 = telphone.substring(0, 2);
			String telphone2 = telphone.substring(telphone.length() - 4,
					telphone.length());
			telphone = telphone1 + "***" + telphone2;
			holder.tvTelphone.setText(telphone);

			holder.tvContent.setText(mComment.getContent());
			// Every row loads the same fixed image address into the header; nothing from the
			// Comment is used for it.
			mBitmapUtils.display(holder.ivHeader,
					"http://img.example/beautiful2.png");

			return convertView;
		}
	}
}
