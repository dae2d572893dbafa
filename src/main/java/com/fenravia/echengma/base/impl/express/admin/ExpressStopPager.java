/*
 * Loads a paged list of Express orders from express_refundExpresss.action into a pull-to-refresh
 * list, and opens ExpressShowActivity with the id of the tapped order. initView inflates the
 * layout, injects lvList, wires the refresh callbacks and sets the adapter. initData then creates
 * the HTTP helper and Gson and requests the first page. A pull-down refresh replaces the shared
 * mExpressList, while load-more appends pages keyed by lastId until the list reaches totalCount.
 * Both requests first check for a logged-in account, and ExpressListAdapter renders whatever
 * mExpressList holds after each notifyDataSetChanged.
 */
package com.fenravia.echengma.base.impl.express.admin;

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
import com.fenravia.echengma.base.impl.express.ExpressShowActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * Implements View.OnClickListener so that row buttons share one handler, onClick, which tells them
 * apart by view id.
 */
public class ExpressStopPager extends BaseNormalPager implements
		View.OnClickListener {

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;// 当前页面的总ListView

	private ExpressListAdapter mExpressListAdapter;// 订单列表适配器

	/**
	 * Null until the first successful load, and set back to null by a logged-out request; the
	 * adapter counts null as zero rows. A refresh replaces it and load-more appends to it.
	 */
	private List<Express> mExpressList;// 当前页面的所有订单数据

	private MyHttpUtils mHttpUtils;// 访问网络的工具类

	private Gson gson;// json解析器对象

	/**
	 * Id of the last order in mExpressList, taken after every successful load and sent as the
	 * lastId query parameter so the next page continues after it.
	 */
	private long lastId; // 已加载的最后一条订单ID,主要分页用

	/**
	 * Order total last reported by the server. Load-more stops once mExpressList.size() reaches
	 * it: with 25 in total and 20 loaded it still fetches, with 25 loaded it does not.
	 */
	private int totalCount;// 服务器返回的数据总数量

	public ExpressStopPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		// 给自定义ListView赋值
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		// 把当前View 注入到 ViewUtils 进行解析
		ViewUtils.inject(this, view);
		
		// 为ListView设置刷新操作
		setListViewRefresh();
		
		// 给ListView设置自定义Adapter
		mExpressListAdapter = new ExpressListAdapter();
		// lvList is non-null only after ViewUtils.inject above, so the refresh setup and this
		// adapter assignment must come after the injection.
		lvList.setAdapter(mExpressListAdapter);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity,
						ExpressShowActivity.class);
				System.out.println(mExpressList.get(position - 1).getId());
				// The position is reduced by one before indexing mExpressList, so list position 1
				// opens the first order; the id is passed as a String extra named expressId.
				intent.putExtra("expressId", "" + mExpressList.get(position - 1).getId());
				mActivity.startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void initData() {

		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		// getDataFromServer uses mExpressListAdapter and lvList, so initView must already have run
		// when this is called.
		getDataFromServer();
	}

	/**
	 * 为ListView设置刷新操作
	 */
	private void setListViewRefresh() {
		// Pulling down reloads the first page, and reaching the end requests the next page after
		// lastId.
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

	/**
	 * 访问服务器,获取下拉刷新数据，刷新ListView
	 */
	protected void getDataFromServer() {
		// Without a logged-in account the list is set to null so getCount returns 0, and the
		// refresh indicator is closed without any request.
		if (User2Utils.account(mActivity) == null) {
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}
		// No parameters are sent, so the request carries no lastId, unlike load-more.
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"express_refundExpresss.action", null,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						JsonData jsonData = gson.fromJson(result,
								JsonData.class);
						// A missing or empty list keeps the rows already shown and only reports
						// that there is no data.
						if (jsonData.list != null && jsonData.list.size() > 0) {
							// Replaces the list rather than appending, so a refresh drops earlier
							// pages and resets lastId and totalCount from this response.
							mExpressList = jsonData.list;
							mExpressListAdapter.notifyDataSetChanged();
							if (mExpressList != null
									&& mExpressList.size() > 0)
								lastId = mExpressList.get(
										mExpressList.size() - 1).getId();
							totalCount = jsonData.totalCount;
							lvList.onRefreshComplete(true);
						} else {
							lvList.onRefreshComplete(true);
							Toast.makeText(mActivity, "暂时异常无数据",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();

						// On failure mExpressList keeps its contents and the indicator is closed
						// with false instead of true.
						lvList.onRefreshComplete(false);
					}
				});
	}

	/**
	 * 访问服务器:获取更多数据,并刷新ListView
	 */
	protected void getMoreDataFromServer() {
		if (User2Utils.account(mActivity) == null) {
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}
		// Also stops when nothing has been loaded yet, because the next page is appended to an
		// existing list.
		if (mExpressList == null || mExpressList.size() >= totalCount) {
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
			return;
		}

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lastId", lastId + "");

		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"express_refundExpresss.action", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(responseInfo.result,
								JsonData.class);
						if (jsonData.list != null && jsonData.list.size() > 0) {
							// Appends the new page; lastId then moves to the last appended order
							// so the following request continues after it.
							mExpressList.addAll(jsonData.list);
							mExpressListAdapter.notifyDataSetChanged();
							totalCount = jsonData.totalCount;
							lastId = mExpressList.get(mExpressList.size() - 1)
									.getId();

							lvList.onRefreshComplete(true);
						} else {
							lvList.onRefreshComplete(true);
							Toast.makeText(mActivity, "暂时异常无数据",
									Toast.LENGTH_SHORT).show();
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

	/**
	 * Reads the pager's mExpressList directly, so each change to that list must be followed by
	 * notifyDataSetChanged, as both request callbacks do.
	 */
	class ExpressListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public ExpressListAdapter() {
			// news_pic_default is shown in the header ImageView while the order's header image
			// loads.
			mBitmapUtils = new BitmapUtils(mActivity);
			// 加载中的预设图片
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			return mExpressList == null ? 0 : mExpressList.size();
		}

		@Override
		public Express getItem(int position) {
			return mExpressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, not the order id; the click handler looks the order up in
			// mExpressList itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated once and its child views are cached in a ViewHolder tag. Recycled
			// rows reuse that holder, so every text, colour and visibility below is set again for
			// each row.
			if (convertView == null) {
				convertView = View
						.inflate(mActivity, R.layout.list_item_express, null);

				holder = new ViewHolder();
				holder.bottomPayComment = (RelativeLayout) convertView
						.findViewById(R.id.rl_express_item_bottom_pay_comment);
				holder.btnComment = (Button) convertView
						.findViewById(R.id.btn_comment);
				holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);

				holder.bottomAcceptRefuse = (RelativeLayout) convertView
						.findViewById(R.id.rl_express_item_bottom_accept_refuse);
				holder.btnAccept = (Button) convertView
						.findViewById(R.id.btn_express_accept);
				holder.btnRefuse = (Button) convertView
						.findViewById(R.id.btn_express_refuse);

				holder.bottomSuccessProblem = (RelativeLayout) convertView
						.findViewById(R.id.rl_express_item_bottom_success_problem);
				holder.btnSuccess = (Button) convertView
						.findViewById(R.id.btn_express_success);
				holder.btnProblem = (Button) convertView
						.findViewById(R.id.btn_express_problem);

				holder.ivHeader = (ImageView) convertView
						.findViewById(R.id.iv_header_order);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_order_total_cost);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time_order);
				holder.tvInfo = (TextView) convertView
						.findViewById(R.id.tv_express_info);
				holder.tvErrorInfo = (TextView) convertView
						.findViewById(R.id.tv_express_errorInfo);

				holder.tvPayAccount = (TextView) convertView
						.findViewById(R.id.tv_client_pay_account);
				holder.tvAddressAR = (TextView) convertView
						.findViewById(R.id.tv_express_address_ar);
				holder.tvAddressSP = (TextView) convertView
						.findViewById(R.id.tv_express_address_sp);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Express express = getItem(position);
			// Only the success/problem bar is made visible, so of the checks below just the first
			// tvName branch and the bottomSuccessProblem branch run.
			holder.bottomPayComment.setVisibility(View.GONE);
			holder.bottomAcceptRefuse.setVisibility(View.GONE);
			holder.bottomSuccessProblem.setVisibility(View.VISIBLE);
			// A null or empty post time is still set as the text, only greyed.
			if (express.getPostTime() == null || express.getPostTime().equals("")) {
				holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				holder.tvTime.setText(express.getPostTime());
			} else {
				holder.tvTime.setText(express.getPostTime());
				// Completed orders and times without "小时" are greyed. Otherwise the number before
				// "小时" is parsed, and a value of 2 or more turns the text red.
				// For example, "3小时" is red.
				if (express.getStateAndStep().getComplete()
						|| !express.getPostTime().contains("小时")) {
					holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				} else {
					// The text before the first 小时 must be a plain integer, e.g. "12小时" parses to
					// 12; any other text makes parseInt throw.
					if (2 <= Integer.parseInt(express.getPostTime()
							.substring(0, express.getPostTime().indexOf("小时")))) {
						holder.tvTime.setTextColor(Color.RED);
					} else {
						holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}
				}
			}
			if (holder.bottomPayComment.getVisibility() == View.GONE) {
				// Shows the order id followed by 免费, e.g. id 42 gives "42 免费".
				holder.tvName.setText(express.getId() + " 免费");
			} else {
				holder.tvName.setText("免费");
			}
			holder.tvErrorInfo.setText(express.getStateAndStep()
					.getReasonOfStop());
			// Cleared for every row so a recycled view does not keep a previous order's account;
			// the success/problem branch may set it again.
			holder.tvPayAccount.setText(null);

			mBitmapUtils.display(holder.ivHeader, express.getHeader());
			// Content longer than 20 characters is cut to its first 10 plus "...", so 30
			// characters show as 13; content of 20 or fewer is shown whole.
			if (express.getContent() != null
					&& express.getContent().length() > 20) {
				String contentSub = express.getContent();
				contentSub = contentSub.substring(0, 10) + "...";
				holder.tvInfo.setText(contentSub);
			} else {
				holder.tvInfo.setText(express.getContent());
			}

			if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {

				// A steps string containing 5 hides the comment button; the pay button is hidden
				// in every case.
				if (express.getStateAndStep().getSteps().contains("5"))
					holder.btnComment.setVisibility(View.GONE);
				else
					holder.btnComment.setVisibility(View.VISIBLE);
				holder.btnPay.setVisibility(View.GONE);
				holder.btnComment.setOnClickListener(ExpressStopPager.this);
				holder.btnComment.setTag(express.getId());

				holder.btnPay.setOnClickListener(ExpressStopPager.this);
				holder.btnPay.setTag(express.getId());
			} else if (holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE) {

				holder.tvAddressAR.setText(express.getTempAddress());
				// Accept and refuse appear only while the current step equals
				// GlobalConstants.expressSubmit, and each carries the order id as its tag.
				if (express.getStateAndStep().getStepNow() == GlobalConstants.expressSubmit) {
					holder.btnAccept.setVisibility(View.VISIBLE);
					holder.btnRefuse.setVisibility(View.VISIBLE);
					holder.btnAccept.setOnClickListener(ExpressStopPager.this);
					holder.btnAccept.setTag(express.getId());

					holder.btnRefuse.setOnClickListener(ExpressStopPager.this);
					holder.btnRefuse.setTag(express.getId());
				} else {
					holder.btnAccept.setVisibility(View.GONE);
					holder.btnRefuse.setVisibility(View.GONE);
				}
			} else if (holder.bottomSuccessProblem.getVisibility() == View.VISIBLE) {

				// Shows the buyer email only while the stop flag is set, otherwise clears the
				// text.
				holder.tvPayAccount.setText(express.getStateAndStep()
						.getStop() ? express.getBuyer_email()
						: null);
				holder.tvAddressSP.setText(express.getTempAddress());
				// The four cases cover every combination of the stop flag and whether steps
				// contains 9: success alone when stopped without 9, both buttons when neither
				// holds, and none whenever 9 is present.
				if (express.getStateAndStep().getStop()
						&& !express.getStateAndStep().getSteps().contains("9")) {
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.GONE);
				} else if (express.getStateAndStep().getStop()
						&& express.getStateAndStep().getSteps().contains("9")) {
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				} else if (!express.getStateAndStep().getStop()
						&& !express.getStateAndStep().getSteps()
								.contains("9")) {
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.VISIBLE);
				} else if (!express.getStateAndStep().getStop()
						&& express.getStateAndStep().getSteps().contains("9")) {
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}

			}

			// These run after the branches above, so both buttons end up hidden for every row
			// whatever those branches chose.
			holder.btnProblem.setVisibility(View.GONE);
			holder.btnSuccess.setVisibility(View.GONE);

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		public RelativeLayout bottomPayComment;
		public RelativeLayout bottomAcceptRefuse;
		public RelativeLayout bottomSuccessProblem;

		public Button btnComment;
		public Button btnPay;
		public Button btnAccept;
		public Button btnRefuse;
		public Button btnSuccess;
		public Button btnProblem;

		public ImageView ivHeader;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvInfo;
		public TextView tvErrorInfo;

		public TextView tvPayAccount;
		public TextView tvAddressAR;
		public TextView tvAddressSP;

	}

	/**
	 * 服务器返回的Json的javabean类
	 */
	static class JsonData {
		/**
		 * Gson fills these fields by name from the response JSON; totalCount drives the check in
		 * getMoreDataFromServer that ends paging.
		 */
		public List<Express> list;
		public int totalCount;
	}

	@Override
	public void onClick(View v) {
		// Buttons carry their order id as a tag; pay and comment clicks only print that id, and
		// any other view id is ignored.
		switch (v.getId()) {
		case R.id.btn_pay:
			System.out.println("支付:" + v.getTag());
			break;
		case R.id.btn_comment:
			System.out.println("评论:" + v.getTag());
			break;
		default:
			break;
		}
	}
}
