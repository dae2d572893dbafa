/*
 * Shows a pull-to-refresh list of express orders fetched from
 * "express_successOrCompleteList.action" and lets each row be completed or marked as a problem. A
 * pull-down resets the paging state and replaces mExpressList. Reaching the end appends the next
 * page, using cursors and flags that the server returned on the previous reply. The row buttons
 * call state-change actions, which remove the matching row and set reloadNewExpresss so the next
 * load-more does a full refresh. initView must run before initData, because the first request and
 * its callbacks use lvList and the adapter.
 */
package com.fenravia.echengma.base.impl.express.expressman;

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

import cn.pedant.SweetAlert.SweetAlertDialog;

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
 * Acts as the click listener for the row buttons: getView installs this pager on them, and onClick
 * reads the express id from each button's tag.
 */
public class ExpressCompletePager extends BaseNormalPager implements View.OnClickListener{
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	private List<Express> mExpressList;
	private ExpressListAdapter mExpressListAdapter;
	private MyHttpUtils mHttpUtils;
	private Gson gson;	
	
	/**
	 * All four cursors are sent with every list request. A refresh resets them to 0, 1, 0 and 0,
	 * and a load-more replaces them with the values from the response.
	 */
	private long lastCheckedId = 0;//用来记录后台的分页所需参数
	private int pageNum = 1;//用来记录后台的分页所需参数
	private int lastNotCheckedId = 0;//用来记录后台的分页所需参数
	private int apartToday = 0;//用来记录后台的分页所需参数
	/**
	 * Sent as "1" or "0". A refresh always sends "1", while a load-more sends whatever the server
	 * answered last time.
	 */
	private boolean checkHasData = true;//是否检查后台还存在未接单数据，优化
	private boolean reloadNewExpresss = false;//标志是否要重新加载以获取最新数据，因为改变了未完成订单的状态	
	/**
	 * Set when the server answers "done". While it is true, load-more stops the indicator without
	 * making a request, and a refresh that returns data clears it.
	 */
	private boolean hideFooter = false;//标志数据是否已全部加载完毕

	public ExpressCompletePager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		// ViewUtils.inject fills the @ViewInject fields from this inflated view, so lvList stays
		// null until it has run.
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
		ViewUtils.inject(this,view);
		//设置下拉刷新和加载更多
		setListViewRefresh();
		// The adapter reads mExpressList on every draw, so each path updates the screen by
		// replacing or changing that list and then calling notifyDataSetChanged.
		mExpressListAdapter = new ExpressListAdapter();
		lvList.setAdapter(mExpressListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//列表含有头布局，位置需减一
				Intent intent = new Intent(mActivity,ExpressShowActivity.class);
				System.out.println(mExpressList.get(position-1).getId());
				// The id is passed as a string extra under "expressId".
				intent.putExtra("expressId",""+mExpressList.get(position-1).getId());
				mActivity.startActivity(intent);
			}
		});
		return view;
	}

	private void setListViewRefresh() {
		// A pull-down runs a full refresh, and reaching the bottom of the list appends the next
		// page.
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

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
		// Creates the HTTP helper and the parser before the first request, because both request
		// methods and all their callbacks use mHttpUtils and gson.
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}

	//刷新时的方法
	public void getDataFromServer() {
		// With no logged-in account, the list is cleared and the indicator stopped without sending
		// any request.
		if(User2Utils.account(mActivity)==null){
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else{
			// Resets every cursor and flag so the request starts from the first page. It also
			// clears reloadNewExpresss, the flag that turns the next load-more into a refresh.
			lastCheckedId = 0;
			pageNum = 1;
			lastNotCheckedId = 0;
			apartToday = 0;
			checkHasData = true;
			reloadNewExpresss = false;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("lastNotCheckedId",""+lastNotCheckedId);
			params.addQueryStringParameter("lastCheckedId",""+lastCheckedId);
			params.addQueryStringParameter("apartToday",""+apartToday);
			params.addQueryStringParameter("pageNum",""+pageNum);
			// A refresh always asks the server to check for data, whatever checkHasData held
			// before.
			params.addQueryStringParameter("checkHasData","1");
			
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,"express_successOrCompleteList.action", params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
							// A "done" message means there is nothing to load, and the list
							// already shown is left as it is.
							if(jsonData.msg!=null&&jsonData.msg.equals("done")){
								Toast.makeText(mActivity, "数据加载完毕", Toast.LENGTH_SHORT).show();
								hideFooter = true;
								lvList.onRefreshComplete(true);
							}else{
								hideFooter = false;
								apartToday = jsonData.apartToday;
								pageNum = jsonData.pageNum;
								// checkHasData arrives as a string: "1" maps to true and any other
								// value to false.
								checkHasData = jsonData.checkHasData.equals("1");
								// Replaces the whole list instead of appending. Unlike load-more,
								// this branch leaves lastCheckedId and lastNotCheckedId at the 0
								// set above.
								mExpressList = jsonData.list;
								mExpressListAdapter.notifyDataSetChanged();
								lvList.onRefreshComplete(true);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// 失败后，直接调用刷新完成就好了
							lvList.onRefreshComplete(false);
						}
					});
		}
		
	}
	
	public void getMoreDataFromServer() {
		if(User2Utils.account(mActivity)==null){
			mExpressList = null;
			mExpressListAdapter.notifyDataSetChanged();
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(true);
		}else if(hideFooter||mExpressList==null||mExpressList.size()==0){
			lvList.onRefreshComplete(true);
		}else{
			// After a row has been removed by a state change, load-more runs a full refresh
			// instead of using the stored cursors.
			if(reloadNewExpresss){
				getDataFromServer();
			}else{
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("lastNotCheckedId",""+lastNotCheckedId);
				params.addQueryStringParameter("lastCheckedId",""+lastCheckedId);
				params.addQueryStringParameter("apartToday",""+apartToday);
				params.addQueryStringParameter("pageNum",""+pageNum);
				// Passes on the server's last answer about whether more data exists.
				if(checkHasData){
					params.addQueryStringParameter("checkHasData","1");
				}else{
					params.addQueryStringParameter("checkHasData","0");
				}
				
				mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,"express_successOrCompleteList.action",params,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
								if(jsonData.msg!=null&&jsonData.msg.equals("done")){
									Toast.makeText(mActivity, "数据加载完毕", Toast.LENGTH_SHORT).show();
									lvList.onRefreshComplete(true);
									hideFooter = true;
								}else{
									apartToday = jsonData.apartToday;
									pageNum = jsonData.pageNum;
									checkHasData = jsonData.checkHasData.equals("1");
									// Appends the page to the current list and stores all four
									// cursors for the next call. For example, a reply with pageNum
									// 3 is sent back as pageNum=3 on the following load-more.
									mExpressList.addAll(jsonData.list);
									lastCheckedId = jsonData.lastCheckedId;
									lastNotCheckedId = jsonData.lastNotCheckedId;
									mExpressListAdapter.notifyDataSetChanged();
									lvList.onRefreshComplete(true);
								}
							}
		
							@Override
							public void onFailure(HttpException error, String msg) {
								// 失败后，直接调用刷新完成就好了
								lvList.onRefreshComplete(false);
							}
						});
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_express_success:{
				// getView set this tag to the row's express id, and toString turns it into the
				// query parameter value.
				String expressId = v.getTag().toString();
				completeExpress(expressId);
				break;
			}
			case R.id.btn_express_problem:{
				String expressId = v.getTag().toString();
				problemExpress(expressId);
				break;
			}
			default:{
				break;
			}
		}
	}
	
	//是否要标记异常
	private void problemExpress(final String expressId) {
	    // Only the confirm button sends the request; cancel just closes the dialog.
	    new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
		    .setTitleText("确定标记异常？")
		    .setCancelText("取消")
		    .setConfirmText("确定")
		    .showCancelButton(true)
		    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener(){
		    @Override
		    public void onClick(SweetAlertDialog sDialog) {
		        sDialog.dismiss();
		    }
		}).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			    @Override
			    public void onClick(SweetAlertDialog sDialog) {
					// The request starts before the dialog closes, and its result arrives later in
					// the callback.
					changeExpressState(expressId,"express_problemExpress.action");
			        sDialog.dismiss();
			    }
		    }).show();
	}
	
	//完成任务
	private void completeExpress(final String expressId) {
		//其实和下面的共用
		changeExpressState(expressId,"express_successExpress.action");
	}

	private void changeExpressState(final String expressId,String url) {
		// Without a logged-in account, the call does nothing.
		if(User2Utils.account(mActivity)!=null){
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("id", expressId);
			mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,url,params ,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
							// The server echoes the id it changed. A value of 0, which is also
							// Gson's default when the field is absent, leaves the list unchanged.
							if(jsonData.expressId!=0){
								// Removes only the first row with a matching id, then marks the
								// list so the next load-more performs a full reload.
								for(int i=0;i<mExpressList.size();i++){
									Express express = mExpressList.get(i);
									if(express.getId()==jsonData.expressId){
										mExpressList.remove(i);
										mExpressListAdapter.notifyDataSetChanged();
										reloadNewExpresss = true;
										break;
									}
								}
							}
						}
		
						@Override
						public void onFailure(HttpException error, String msg) {
							
						}
					});
		}
	}


	class ExpressListAdapter extends BaseAdapter{
		
		private BitmapUtils mBitmapUtils;

		public ExpressListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			//加载的时候所用的图片
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}
		
		@Override
		public int getCount() {
			// A null list, which is set when no one is logged in, is shown as an empty list.
			return mExpressList==null?0:mExpressList.size();
		}

		@Override
		public Express getItem(int position) {
			return mExpressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so the id passed to onItemClick is the position and not the
			// express id.
			return position;
		}

		//使用ViewHolder复用条目，减少findViewById的调用
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if(convertView==null){
				convertView = View.inflate(mActivity, R.layout.list_item_express, null);
				viewHolder = new ViewHolder();
				viewHolder.bottomPayComment = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_pay_comment);
				viewHolder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
				viewHolder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);
				
				viewHolder.bottomAcceptRefuse = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_accept_refuse);
				viewHolder.btnAccept = (Button) convertView.findViewById(R.id.btn_express_accept);
				viewHolder.btnRefuse = (Button) convertView.findViewById(R.id.btn_express_refuse);
				
				viewHolder.bottomSuccessProblem = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_success_problem);
				viewHolder.btnSuccess = (Button) convertView.findViewById(R.id.btn_express_success);
				viewHolder.btnProblem = (Button) convertView.findViewById(R.id.btn_express_problem);
				
				viewHolder.ivHeader = (ImageView) 
						convertView.findViewById(R.id.iv_header_order);
				viewHolder.tvName = (TextView)
						convertView.findViewById(R.id.tv_express_total_cost);

				viewHolder.tvTime = (TextView) 
						convertView.findViewById(R.id.tv_time_order);
				viewHolder.tvInfo = (TextView) 
						convertView.findViewById(R.id.tv_express_info);
				viewHolder.tvErrorInfo = (TextView)
						convertView.findViewById(R.id.tv_express_errorInfo);
				viewHolder.tvPayAccount = (TextView) 
						convertView.findViewById(R.id.tv_client_pay_account);
				viewHolder.tvAddressAR = (TextView) 
						convertView.findViewById(R.id.tv_express_address_ar);
				viewHolder.tvAddressSP = (TextView) 
						convertView.findViewById(R.id.tv_express_address_sp);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Express express = getItem(position);
			
			// Every row shows only the success/problem bar. All three visibilities are set on each
			// call because a recycled row keeps whatever visibility it had before.
			viewHolder.bottomPayComment.setVisibility(View.GONE);
			viewHolder.bottomAcceptRefuse.setVisibility(View.GONE);
			viewHolder.bottomSuccessProblem.setVisibility(View.VISIBLE);

			//为控件赋值
			if(express.getPostTime() == null || express.getPostTime().equals("")){
				viewHolder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				viewHolder.tvTime.setText(express.getPostTime());
			}else{
				viewHolder.tvTime.setText(express.getPostTime());
				// Time text stays grey when the order is complete or has no "小时". Otherwise the
				// number before "小时" is the hour count: "3小时前" gives 3, which is red; "1小时前"
				// gives 1, which stays grey.
				if(express.getStateAndStep().getComplete() == true || !express.getPostTime().contains("小时")){
					viewHolder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
				}else{
					int hour = Integer.parseInt(express.getPostTime().substring(0, express.getPostTime().indexOf("小时")));
					if(hour < 2){
						viewHolder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
					}else{
						viewHolder.tvTime.setTextColor(Color.RED);
					}
				}
			}
			if(viewHolder.bottomPayComment.getVisibility() == View.GONE){
				// With the pay/comment bar hidden, the label is the express id followed by " 免费",
				// so id 42 gives "42 免费".
				viewHolder.tvName.setText(express.getId()+" 免费");
			}else{
				viewHolder.tvName.setText("免费");
			}
			viewHolder.tvErrorInfo.setText(express.getStateAndStep().getReasonOfStop());
			// Cleared first so a recycled row keeps no earlier account text; the success/problem
			// branch may set it again.
			viewHolder.tvPayAccount.setText(null);
			// BitmapUtils loads the header image asynchronously and shows the default loading
			// image set in the constructor until it arrives.
			mBitmapUtils.display(viewHolder.ivHeader,express.getHeader());
			//先判断是否是空数据，在判断字符串长度，应为length(null)不行的
			if(express.getContent()==null||express.getContent().length()<=20){
				viewHolder.tvInfo.setText(express.getContent());
			}else{
				String source = express.getContent();
				source = source.substring(0, 10);
				source += "...";
				viewHolder.tvInfo.setText(source);
			}
			
			if(viewHolder.bottomPayComment.getVisibility() == View.VISIBLE){//支付评论部分
				
				// Hides the comment button once the steps string contains "5"; the pay button is
				// always hidden in this branch.
				if(express.getStateAndStep().getSteps().contains("5")){
					viewHolder.btnComment.setVisibility(View.GONE);
				}else{
					viewHolder.btnComment.setVisibility(View.VISIBLE);
				}
				viewHolder.btnPay.setVisibility(View.GONE);
		
				viewHolder.btnComment.setOnClickListener(ExpressCompletePager.this);
				viewHolder.btnComment.setTag(express.getId());
				viewHolder.btnPay.setOnClickListener(ExpressCompletePager.this);
				viewHolder.btnPay.setTag(express.getId());
			}else if(viewHolder.bottomAcceptRefuse.getVisibility() == View.VISIBLE){//接单和拒绝接单
			
				viewHolder.tvAddressAR.setText(express.getTempAddress());
				// Accept and refuse appear only while the current step equals
				// GlobalConstants.expressSubmit; in any other step both are hidden.
				if(express.getStateAndStep().getStepNow()==GlobalConstants.expressSubmit){
					viewHolder.btnAccept.setVisibility(View.VISIBLE);
					viewHolder.btnRefuse.setVisibility(View.VISIBLE);
					viewHolder.btnAccept.setOnClickListener(ExpressCompletePager.this);
					viewHolder.btnAccept.setTag(express.getId());
					viewHolder.btnRefuse.setOnClickListener(ExpressCompletePager.this);
					viewHolder.btnRefuse.setTag(express.getId());
				}else{
					viewHolder.btnAccept.setVisibility(View.GONE);
					viewHolder.btnRefuse.setVisibility(View.GONE);
				}
			}else if(viewHolder.bottomSuccessProblem.getVisibility() == View.VISIBLE){//完成任务和标记异常
				// Each button carries the express id in its tag so that onClick knows which order
				// to act on.
				viewHolder.btnSuccess.setOnClickListener(ExpressCompletePager.this);
				viewHolder.btnSuccess.setTag(express.getId());
				viewHolder.btnProblem.setOnClickListener(ExpressCompletePager.this);
				viewHolder.btnProblem.setTag(express.getId());
				
				// The buyer email is shown only for stopped orders; other orders get null, which
				// leaves the field blank.
				viewHolder.tvPayAccount.setText(
					express.getStateAndStep().getStop()?express.getBuyer_email():null);
				viewHolder.tvAddressSP.setText(express.getTempAddress());
				
				// The four branches cover every combination of a stopped order and steps
				// containing "9". The problem button shows only for a running order without "9",
				// the success button shows whenever "9" is absent, and neither shows once "9" is
				// present.
				if(express.getStateAndStep().getStop() && 
					!express.getStateAndStep().getSteps().contains("9")){
					//异常未改
					viewHolder.btnSuccess.setVisibility(View.VISIBLE);
					viewHolder.btnProblem.setVisibility(View.GONE);
					
				}else if(express.getStateAndStep().getStop() && 
					 express.getStateAndStep().getSteps().contains("9")){
					//异常已改
					viewHolder.btnSuccess.setVisibility(View.GONE);
					viewHolder.btnProblem.setVisibility(View.GONE);
				}else if(!express.getStateAndStep().getStop() && 
					 !express.getStateAndStep().getSteps().contains("9")){
					//正常未改
					viewHolder.btnSuccess.setVisibility(View.VISIBLE);
					viewHolder.btnProblem.setVisibility(View.VISIBLE);
				}else if(!express.getStateAndStep().getStop() && 
					express.getStateAndStep().getSteps().contains("9")){
					//正常已改
					viewHolder.btnSuccess.setVisibility(View.GONE);
					viewHolder.btnProblem.setVisibility(View.GONE);
				}
			}
			return convertView;
		}	
	}
	
	/**
	 * 视图容器，用来存放每个条目的子View对象
	 * 内存优化，减少调用findViewById的次数
	 */
	static class ViewHolder{
		public RelativeLayout bottomPayComment;
		public Button btnComment;
		public Button btnPay;

		public RelativeLayout bottomAcceptRefuse;
		public Button btnAccept;
		public Button btnRefuse;

		public RelativeLayout bottomSuccessProblem;
		public Button btnSuccess;
		public Button btnProblem;
		
		public ImageView ivHeader;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvInfo;
		public TextView tvErrorInfo;
		public TextView tvPayAccount;
		/**
		 * There are two address fields: AR is filled in the accept/refuse bar and SP in the
		 * success/problem bar.
		 */
		public TextView tvAddressAR;
		public TextView tvAddressSP;
	}
	
	/**
	 * Gson parses both list replies and state-change replies into this class. Fields absent from a
	 * reply keep their defaults, such as 0 for expressId or null for msg.
	 */
	static class JsonData{
		public int totalCount;
		public List<Express> list;
		public String checkHasData;
		public int pageNum;
		public int lastCheckedId;
		public int lastNotCheckedId;
		public int apartToday;
		public long expressId;
		public String msg;
	}
}
