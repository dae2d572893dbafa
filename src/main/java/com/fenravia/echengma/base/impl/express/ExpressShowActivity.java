/*
 * Shows the details of one express delivery order, fetched from the server by the "expressId"
 * extra of the launching intent, in a header view above a pull-to-refresh list whose adapter has
 * no rows. onCreate binds views and calls initData, which creates the HTTP helper and Gson and
 * then calls getDataFromServer. A successful fetch stores the parsed order in the shared express
 * field, fills the header through setupHeaderView, and sets up the bottom cancel and comment
 * buttons. Cancel goes through a confirmation dialog to cancelExpress, and comment opens the
 * comment screen only for a completed order.
 */
package com.fenravia.echengma.base.impl.express;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

/**
 * 快递信息详情
 *
 */
public class ExpressShowActivity extends Activity implements OnClickListener {

	/**
	 * Shown in orange for normal steps and red when the order is stopped.
	 */
	@ViewInject(R.id.tv_express_state)
	private TextView tvOrderState;
	
	@ViewInject(R.id.tv_express_time)
	private TextView tvOrderTime;
	
	@ViewInject(R.id.tv_express_address)
	private TextView tvOrderAddress;
	
	@ViewInject(R.id.tv_express_servicePhone)
	private TextView tvServicePhone;
	
	@ViewInject(R.id.tv_express_content)
	private TextView tvOrderContent;
	
	@ViewInject(R.id.tv_express_remark)
	private TextView tvOrderRemark;
	
	@ViewInject(R.id.rl_express_bottom)
	private RelativeLayout rlBottom;
	
	@ViewInject(R.id.btn_express_cancel)
	private Button btnExpressCancel;

	@ViewInject(R.id.btn_express_comment)
	private Button btnExpressComment;
	
	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;

	/**
	 * Carries no data rows; all order details live in the header added to it.
	 */
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	
	private MyHttpUtils httpUtils;
	private Gson gson;
	
	private ExpressShowAdapter mAdapter;
	
	/**
	 * Stays null until the first successful fetch, which lets setupHeaderView tell its first call
	 * from later refreshes.
	 */
	private View mHeaderView;

	/**
	 * Assigned only in the fetch success callback; the cancel and comment buttons get their
	 * listeners only after that, so their handlers read a loaded order.
	 */
	private Express express;
	private String expressId;

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_express_show);
		ViewUtils.inject(this);

		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		// Starts the first network fetch; the screen stays empty until it succeeds.
		initData();
		
		//压入管理栈  
		ActivityTaskManager.getInstance().putActivity("ExpressShowActivity",this);  

	}

	/**
	 * Runs after every successful fetch. The first call inflates and binds the header, adds it
	 * before setting the adapter (older ListView versions reject headers added after an adapter),
	 * and installs the refresh listener; later calls only rewrite the texts.
	 */
	private void setupHeaderView() {
		if (mHeaderView == null) {
			mHeaderView = View.inflate(this, R.layout.express_header, null);
			ViewUtils.inject(this, mHeaderView);
			
			lvList.addHeaderView(mHeaderView);

			mAdapter = new ExpressShowAdapter();
			lvList.setAdapter(mAdapter);

			setupRefresh();
		}

		// Reset on every call because a stopped order turns the text red; a later refresh of an
		// order that is not stopped must restore orange.
		tvOrderState.setTextColor(Color.rgb(255, 153, 0));
		// A step value matching none of these cases leaves the previous text in place.
		switch (express.getStateAndStep().getStepNow()) {
			case GlobalConstants.expressCancelNoPay: {
				tvOrderState.setText("用户取消订单(未付款)");
				break;
			}
			case GlobalConstants.expressSubmit: {
				tvOrderState.setText("订单已提交，等待处理...");
				break;
			}//订单已提交
			case GlobalConstants.expressChecked: {
				tvOrderState.setText("已接单");
				break;
			}//订单已接单
			case GlobalConstants.expressDeliverying: {
				tvOrderState.setText("配送中");
				break;
			}//配送中
			case GlobalConstants.expressSucessed: {
				tvOrderState.setText("配送成功");
				break;
			}//配送成功
			case GlobalConstants.expressCommented: {
				tvOrderState.setText("评论成功");
				break;
			}//评论成功
			case GlobalConstants.expressRefuse: {
				tvOrderState.setText("拒绝接单");
				break;
			}//拒绝接单
			case GlobalConstants.expressCancel: {
				tvOrderState.setText("用户取消订单(已付款)");
				break;
			}//用户取消订单
			case GlobalConstants.expressProblem: {
				tvOrderState.setText("问题订单");
				break;
			}//单子有问题
			case GlobalConstants.expressComplete: {
				tvOrderState.setText("已完成");
				break;
			}
		}
		// For a stopped order the stop reason replaces the step text. For example, a submitted but
		// stopped order shows its reason in red instead of the "submitted" text.
		if(express.getStateAndStep().getStop()) {

			tvOrderState.setText(express.getStateAndStep().getReasonOfStop());
			tvOrderState.setTextColor(Color.RED);
		}

		//显示时间，如果已支付则显示支付时间
		if (express.getPaid() && express.getOriginalPayTime().length() > 0)
			tvOrderTime.setText(express.getOriginalPayTime());
		else
			tvOrderTime.setText(express.getOriginalPostTime());
		
		// Tapping the address dials the courier, but only when a courier with a non-empty phone
		// number exists; ACTION_CALL needs the CALL_PHONE permission.
		tvOrderAddress.setText(express.getTempAddress());
		tvOrderAddress.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvOrderAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if( express.getExpressman()!=null && express.getExpressman().getTelphone()!=null && express.getExpressman().getTelphone().length()>0){
					String inputTel=express.getExpressman().getTelphone();
					Intent myIntentDial = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + inputTel));  
					startActivity(myIntentDial);  
				}
				
			}
			
		});

		// The else branch clears the listener, so a refresh that returns no courier does not keep
		// dialing an earlier number.
		if (express.getExpressman() != null && express.getExpressman().getTelphone() != null) {
			tvServicePhone.setText("快递同学电话:" + express.getExpressman().getTelphone());
			tvServicePhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String inputTel=express.getExpressman().getTelphone();
					Intent myIntentDial = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + inputTel));  
					startActivity(myIntentDial);  
				}
			});
		}else{
			tvServicePhone.setOnClickListener(null);
			tvServicePhone.setText("快递同学电话:");
		}
		
		tvServicePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvOrderContent.setText(express.getContent());
		tvOrderRemark.setText(null);

		//如果备注为空，则不显示
		if (express.getRemark()!=null && !express.getRemark().equals("")) {
			tvOrderRemark.setText("备注:" + express.getRemark());
		} else {
			tvOrderRemark.setText(null);
		}
	}

	/**
	 * A pull-down refetches the same order. Load-more only ends the loading state, because the
	 * adapter has no rows to extend.
	 */
	private void setupRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			@Override
			public void onLoadMore() {
				lvList.onRefreshComplete(true);
			}
		});
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// 传来的订单id
		expressId = getIntent().getStringExtra("expressId");
		System.out.println(expressId);

		// Both objects must exist before getDataFromServer, since its callbacks use them on every
		// refresh.
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}

	/**
	 * Without a logged-in account, it shows a toast and ends the refresh with false. Otherwise it
	 * sends a GET to express_show.action with the order id.
	 */
	private void getDataFromServer() {
		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		} else {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("id", expressId);

			httpUtils.send(
					ExpressShowActivity.this,
					HttpMethod.GET,
					"express_show.action",
					params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The response JSON is mapped onto JsonData, and only its express key
							// is used here.
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							express = jsonData.express;
							setupHeaderView();
							lvList.onRefreshComplete(true);

							// The extra defaults to true, so the bottom bar appears only when the
							// caller passes false explicitly.
							boolean hideBottom = getIntent().getBooleanExtra("hideBottom", true);
              //不需要隐藏底部的话
							if (hideBottom == false) {
								rlBottom.setVisibility(View.VISIBLE);
								//当大于等于接单的时候过后就不能够取消订单了
								if (express.getStateAndStep().getStepNow() >= GlobalConstants.expressChecked) {
									btnExpressCancel.setEnabled(false);
									btnExpressCancel.setVisibility(View.GONE);
								} else {
									btnExpressCancel.setOnClickListener(ExpressShowActivity.this);
									btnExpressCancel.setEnabled(true);
									btnExpressCancel.setVisibility(View.VISIBLE);
								}

								// The comment button is hidden whenever the step history contains
								// "5".
								if (express.getStateAndStep().getSteps().contains("5")) {
									btnExpressComment.setEnabled(false);
									btnExpressComment.setVisibility(View.GONE);
								} else {
									btnExpressComment.setOnClickListener(ExpressShowActivity.this);
									btnExpressComment.setEnabled(true);
									btnExpressComment.setVisibility(View.VISIBLE);
								}
								// 需要隐藏的话
							} else {
								rlBottom.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failed fetch only stops the refresh indicator; the header keeps
							// whatever it showed before.
							lvList.onRefreshComplete(false);
						}

					});
		}
	}

	/**
	 * Handles clicks for the back button and for the two bottom buttons once they have been wired.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_express_cancel: {
				warnCancel();
				break;
			}
			case R.id.btn_express_comment: {
				comment();
				break;
			}
			case R.id.btn_back: {
				this.finish();
				break;
			}
		}
	}
	
	/**
	 * Confirming calls cancelExpress and then dismisses the dialog; the cancel button only
	 * dismisses it.
	 */
	private void warnCancel() {
		new SweetAlertDialog(ExpressShowActivity.this, SweetAlertDialog.WARNING_TYPE)
			.setTitleText("确认取消订单？")
			.setCancelText("取消")
			.setConfirmText("确定")
			.showCancelButton(true)
			.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
				}
			})
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					cancelExpress();
					sDialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * This checks the complete flag rather than the step number. It passes the whole order as a
	 * Serializable extra named "express", so Express must implement Serializable.
	 */
	private void comment() {
		if (express.getStateAndStep().getComplete() == false) {
			Toast.makeText(ExpressShowActivity.this, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(ExpressShowActivity.this, ExpressCommentActivity.class);

			Bundle bundle = new Bundle();
			bundle.putSerializable("express", express);
			intent.putExtras(bundle);

			startActivity(intent);
		}
	}

	/**
	 * Uses the id of the loaded order rather than the intent's expressId. It sends a GET to
	 * express_cancelExpress.action.
	 */
	private void cancelExpress() {
		if (User2Utils.account(this) == null) {
			Toast.makeText(ExpressShowActivity.this, "尚未登录", Toast.LENGTH_LONG)
					.show();
		} else {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("id", "" + express.getId());

			httpUtils.send(
					ExpressShowActivity.this,
					HttpMethod.GET,
					"express_cancelExpress.action",
					params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JsonData jsonData = gson.fromJson(
									responseInfo.result, JsonData.class);
							String msg = jsonData.msg;
							// A msg of "1" means cancelled and closes the screen. A msg of "2"
							// means the order was already accepted. Any other msg shows no toast.
							if (msg != null && msg.equals("1")) {
								Toast.makeText(ExpressShowActivity.this,
										"取消成功", Toast.LENGTH_LONG).show();
								finish();
							} else if (msg != null && msg.equals("2")) {
								Toast.makeText(ExpressShowActivity.this,
										"已接单,取消失败,请联系送快递同学",
										Toast.LENGTH_LONG).show();
							}
							// Runs for every parsed reply, whatever its msg, so the cancel button
							// disappears after any answer.
							btnExpressCancel.setEnabled(false);
							btnExpressCancel.setVisibility(View.GONE);
						}

						// On a network failure nothing changes, and the cancel button stays
						// available for another try.
						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

		}
	}

	/**
	 * Gson target shared by both requests: the show reply fills express, and the cancel reply
	 * fills msg.
	 */
	static class JsonData {
		public Express express;
		public String msg;
	}

	/**
	 * Reports zero rows, so the list never asks for item views and displays only its header.
	 */
	class ExpressShowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Comment getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}
	
}
