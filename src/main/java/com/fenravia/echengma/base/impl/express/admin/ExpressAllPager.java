/*
 * Shows express orders in a pull-to-refresh list, fetched from express_allExpresss.action through
 * MyHttpUtils and parsed by Gson into JsonData. initView builds the list and its adapter and must
 * run before initData, which creates the HTTP helper and the parser and starts the first load; the
 * logged-out path of that load uses lvList and the adapter at once. A pull calls
 * getDataFromServer, which replaces mExpressList. Reaching the end calls getMoreDataFromServer,
 * which sends the last loaded id and appends the next page. The adapter reads mExpressList on
 * every draw, so each change to it is followed by notifyDataSetChanged, and tapping a row opens
 * ExpressShowActivity with that order's id.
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

public class ExpressAllPager extends BaseNormalPager implements View.OnClickListener {
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	/**
	 * Orders drawn by the adapter. It is null before the first successful load and after a
	 * logged-out refresh, and the list then shows no rows.
	 */
	private List<Express> mExpressList;

	private MyHttpUtils mHttpUtils;
	private Gson gson;
	private ExpressListAdapter mExpressListAdapter;
	/**
	 * Id of the last order held. It is sent as the lastId query parameter so the server returns
	 * the orders after it.
	 */
	private long lastId;
	/**
	 * Total order count reported by the server. Load-more only sends a request while fewer orders
	 * than this are held.
	 */
	private int totalCount;

	public ExpressAllPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity,
				R.layout.list_view_flx_fresh, null);
		// Injection fills lvList from the inflated layout, so it must run before
		// setListViewRefresh or any other use of lvList.
		ViewUtils.inject(this, view);
		setListViewRefresh();
		mExpressListAdapter = new ExpressListAdapter();
		lvList.setAdapter(mExpressListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, ExpressShowActivity.class);
				System.out.println(mExpressList.get(position - 1).getId());
				// pos-1的原因是因为listView添加了头布局，程序会认为有position0(头)，但是并不存在
				intent.putExtra("expressId", "" + mExpressList.get(position - 1).getId());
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

	protected void getDataFromServer() {
		// Without a logged-in account the shown orders are dropped, and the pull is still closed
		// so the refresh indicator does not stay open.
		if (User2Utils.account(mActivity) == null) {
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		} else {
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_allExpresss.action", null,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;

							JsonData jsonData = gson.fromJson(result,
									JsonData.class);
							// A missing or empty list keeps the orders already shown. Only the
							// pull is closed and a toast is shown.
							if (jsonData.list == null
									|| jsonData.list.size() <= 0) {
								lvList.onRefreshComplete(true);
								Toast.makeText(mActivity, "暂时无数据",
										Toast.LENGTH_SHORT).show();
							} else {
								mExpressList = jsonData.list;
								mExpressListAdapter.notifyDataSetChanged();
								if (mExpressList != null
										&& mExpressList.size() > 0) {
									// The cursor for load-more becomes the id of the final row of
									// this page. If that row has id 57, the next request sends
									// lastId=57.
									lastId = mExpressList.get(
											mExpressList.size() - 1).getId();
								}
								totalCount = jsonData.totalCount;
								lvList.onRefreshComplete(true);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							error.printStackTrace();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
									.show();
							// On failure the list, lastId and totalCount are left as they were,
							// and the pull is closed with false.
							lvList.onRefreshComplete(false);
						}
					});
		}

	}

	protected void getMoreDataFromServer() {
		if (User2Utils.account(mActivity) == null) {
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}
		// 当现有数据量小于总数据量时可以请求更多数据
		else if (mExpressList != null && mExpressList.size() < totalCount) {
			// Example: with 20 orders held and totalCount 45 this request is sent. After pages of
			// 20 and 5 the size is 45, the condition above fails, and the last branch reports that
			// there is no more data.
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lastId", lastId + "");
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
					"express_allExpresss.action", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);

							if (jsonData.list != null && jsonData.list.size() > 0) {
								// New orders are added to the same list object. totalCount and
								// lastId are then taken from this response, so the next load
								// continues after the new last row.
								mExpressList.addAll(jsonData.list);
								mExpressListAdapter.notifyDataSetChanged();
								totalCount = jsonData.totalCount;
								lastId = mExpressList.get(
										mExpressList.size() - 1).getId();
								lvList.onRefreshComplete(true);
							} else {
								// An empty page leaves the list and lastId unchanged, so a later
								// load-more asks for the same page again.
								lvList.onRefreshComplete(true);
								Toast.makeText(mActivity, "暂时无数据",
										Toast.LENGTH_SHORT).show();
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
		} else {
			Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}
	}

	/**
	 * Draws one row per order from mExpressList. getItem indexes the list directly, so these
	 * positions do not count the list header, unlike the click listener's position.
	 */
	class ExpressListAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;

		public ExpressListAdapter() {
			// Header images load through this instance, which shows news_pic_default until each
			// image arrives.
			mBitmapUtils = new BitmapUtils(mActivity);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views are looked up once. The holder is then kept in
			// the view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_item_express, null);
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
						.findViewById(R.id.tv_express_total_cost);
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
			// 不建议使用INVISBLE这种效果因为它实际大小还是显示
			holder.bottomPayComment.setVisibility(View.GONE);
			holder.bottomAcceptRefuse.setVisibility(View.GONE);
			holder.bottomSuccessProblem.setVisibility(View.VISIBLE);

			// A null or empty post time always gets the grey colour, so a recycled row that was
			// red does not stay red.
			if (express.getPostTime() != null
					&& !express.getPostTime().equals("")) {
				holder.tvTime.setText(express.getPostTime());
				// An unfinished order whose post time mentions hours turns red when the number
				// before "小时" is 2 or more. "3小时前" gives 3, so it is red.
				if (express.getStateAndStep().getComplete() == false
						&& express.getPostTime().contains("小时")) {
					// The text before 小时 must parse as an integer, or Integer.parseInt throws
					// NumberFormatException while the row is being drawn.
					if (2 <= Integer.parseInt(express.getPostTime().substring(
							0, express.getPostTime().indexOf("小时")))) {
						holder.tvTime.setTextColor(Color.RED);
					} else {
						// The grey is black at alpha 127 out of 255, which is about half opacity.
						holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}
				} else {
					holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				}
			} else {
				holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				holder.tvTime.setText(express.getPostTime());
			}

			// The pay and comment bar was hidden above, so the title shows the order id followed
			// by 免费, for example "12 免费".
			if (holder.bottomPayComment.getVisibility() == View.GONE) {
				holder.tvName.setText(express.getId() + " 免费");
			} else {
				holder.tvName.setText("免费");
			}
			holder.tvErrorInfo
					.setText(express.getStateAndStep().getReasonOfStop());
			// Cleared on every bind so a recycled row does not show another order's account. The
			// success and problem branch below may set it again.
			holder.tvPayAccount.setText(null);

			mBitmapUtils.display(holder.ivHeader, express.getHeader());
			if (express.getContent() != null
					&& express.getContent().length() > 20) {
				String source = express.getContent();
				source = source.substring(0, 10) + "...";
				holder.tvInfo.setText(source);
			} else {
				holder.tvInfo.setText(express.getContent());
			}

			if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {
				// 根据steps中是否具有5判断是否显示评论按钮
				if (express.getStateAndStep().getSteps().contains("5")) {
					holder.btnComment.setVisibility(View.GONE);
				} else {
					holder.btnComment.setVisibility(View.VISIBLE);
				}
				holder.btnPay.setVisibility(View.GONE);
				holder.btnComment.setOnClickListener(ExpressAllPager.this);
				holder.btnComment.setTag(express.getId());
				holder.btnPay.setOnClickListener(ExpressAllPager.this);
				holder.btnPay.setTag(express.getId());

			} else if (holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE) {
				holder.tvAddressAR.setText(express.getTempAddress());
				if (express.getStateAndStep().getStepNow() == GlobalConstants.expressSubmit) {
					holder.btnAccept.setVisibility(View.VISIBLE);
					holder.btnRefuse.setVisibility(View.VISIBLE);
					holder.btnAccept.setOnClickListener(ExpressAllPager.this);
					holder.btnAccept.setTag(express.getId());
					holder.btnRefuse.setOnClickListener(ExpressAllPager.this);
					holder.btnRefuse.setTag(express.getId());
				} else {
					holder.btnAccept.setVisibility(View.GONE);
					holder.btnRefuse.setVisibility(View.GONE);
				}

			} else if (holder.bottomSuccessProblem.getVisibility() == View.VISIBLE) {
				// The buyer email appears only when the order's state reports stop. Otherwise the
				// field stays empty.
				holder.tvPayAccount
						.setText(express.getStateAndStep().getStop() ? express
								.getBuyer_email() : null);
				holder.tvAddressSP.setText(express.getTempAddress());
				if (express.getStateAndStep().getStop()
						&& !express.getStateAndStep().getSteps().contains("9")) {
					// 顺利完成按钮
					holder.btnSuccess.setVisibility(View.VISIBLE);
					// 异常问题按钮
					holder.btnProblem.setVisibility(View.GONE);
				} else if (express.getStateAndStep().getStop()
						&& express.getStateAndStep().getSteps().contains("9")) {
					// 已完成异常处理的话就不再显示了
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				} else if (!express.getStateAndStep().getStop()
						&& !express.getStateAndStep().getSteps().contains("9")) {
					// 如果是配送中的话显示
					holder.btnSuccess.setVisibility(View.VISIBLE);
					holder.btnProblem.setVisibility(View.VISIBLE);
				} else if (!express.getStateAndStep().getStop()
						&& express.getStateAndStep().getSteps().contains("9")) {
					// 如果是异常处理的话按钮不能继续再使用
					holder.btnSuccess.setVisibility(View.GONE);
					holder.btnProblem.setVisibility(View.GONE);
				}

			}
			// 都不显示
			holder.btnProblem.setVisibility(View.GONE);
			holder.btnSuccess.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Holds one row's views. One instance lives in each row's tag for as long as that row view is
	 * reused.
	 */
	static class ViewHolder {
		public RelativeLayout bottomPayComment;
		public RelativeLayout bottomAcceptRefuse;
		public RelativeLayout bottomSuccessProblem;
		public Button btnPay;
		public Button btnComment;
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
	 * Gson fills these fields by name from the response JSON. totalCount drives the load-more
	 * check and list holds one page of orders.
	 */
	static class JsonData {
		public int totalCount;
		public List<Express> list;

	}

	@Override
	public void onClick(View v) {
		

	}

}
