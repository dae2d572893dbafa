/*
 * Displays one card order that is fetched by the id passed in the launching intent, and fills a
 * list header with its state, time, address or buyer phone, service phone and card credentials.
 * onCreate binds views and calls initData, which reads the id and sends the first GET request.
 * Each successful response replaces the shared cardOrder field and rebuilds the header, and
 * pull-to-refresh repeats the same fetch. When the intent's "hideBottom" extra is false, a bottom
 * bar offers cancel and comment buttons, which route through the activity's onClick. Cancel asks
 * for confirmation and then sends a second request.
 */
package com.fenravia.echengma.base.impl.card;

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
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;
import com.fenravia.echengma.view.PullToRefreshListView.OnRefreshListener;

public class CardOrderShowActivity extends Activity implements OnClickListener{

	/**
	 * Reports zero rows, so the list shows only the header view.
	 */
	private CardOrderShowAdapter mAdapter;

	/**
	 * Stays null until the first successful fetch, and so acts as the flag that makes inflating,
	 * adding the header and installing the adapter happen once.
	 */
	private View mHeaderView;

	/**
	 * setupHeaderView injects this and the other header TextViews again from the inflated header
	 * view before they are first written.
	 */
	@ViewInject(R.id.tv_card_order_state)
	private TextView tvOrderState;

	@ViewInject(R.id.tv_card_order_time)
	private TextView tvOrderTime;
	
	@ViewInject(R.id.tv_card_order_account)
	private TextView tvOrderAccount;

	@ViewInject(R.id.tv_card_order_password)
	private TextView tvOrderPassword;
	
	@ViewInject(R.id.tv_card_order_address)
	private TextView tvOrderAddress;
	
	@ViewInject(R.id.tv_card_order_servicePhone)
	private TextView tvServicePhone;

	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	
	@ViewInject(R.id.btn_card_order_comment)
	private Button btnCardOrderComment;
	
	@ViewInject(R.id.btn_card_order_cancel)
	private Button btnCardOrderCancel;

	@ViewInject(R.id.rl_card_order_bottom)
	private RelativeLayout rlBottom;
	
	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;

	private MyHttpUtils httpUtils;
	private Gson gson;

	/**
	 * Read once from the "cardOrderId" intent extra and sent as the "id" query parameter on every
	 * refresh.
	 */
	private String cardOrderId;

	/**
	 * Replaced on each successful fetch; the dial listeners read it at click time, so they always
	 * use the latest order.
	 */
	private CardOrder cardOrder;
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
		// Must run before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_order_show);
		// Needs the content view set above so annotated fields can be found.
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		initData();
		ActivityTaskManager.getInstance().putActivity("CardOrderShowActivity", this);
	}

	private void setupHeaderView() {
		if (mHeaderView == null) {
			// 将布局播放成view
			mHeaderView = View.inflate(this, R.layout.card_order_header, null);
			ViewUtils.inject(this, mHeaderView);
			// The header is added before setAdapter, which older ListView versions require.
			lvList.addHeaderView(mHeaderView);
			mAdapter = new CardOrderShowAdapter();
			lvList.setAdapter(mAdapter);

			setupRefresh();
		}

		// The colour is reset on every call because a stopped order turns it red, and a later
		// refresh of an order that is no longer stopped would otherwise stay red.
		tvOrderState.setTextColor(Color.rgb(255, 153, 0));
		// A step code that matches no case leaves the previous text in place.
		switch (cardOrder.getStateAndStep().getStepNow()) {
		case GlobalConstants.cardOrderCancelNoPay:
			tvOrderState.setText("用户取消订单(未付款)");
			break;
		case GlobalConstants.cardOrderSubmit:
			tvOrderState.setText("订单已提交，等待处理...");
			break;
		case GlobalConstants.cardOrderSuccessed:
			tvOrderState.setText("配送成功");
			break;
		case GlobalConstants.cardOrderCommented:
			tvOrderState.setText("评论成功");
			break;
		case GlobalConstants.cardOrderProblem:
			tvOrderState.setText("问题订单");
			break;
		case GlobalConstants.cardOrderCancel:
			tvOrderState.setText("用户取消订单(已付款)");
			break;
		case GlobalConstants.cardOrderComplete:
			tvOrderState.setText("已完成");
			break;
		}
		// A stopped order shows its stop reason instead of the step text.
		if(cardOrder.getStateAndStep().getStop()){
			tvOrderState.setText(cardOrder.getStateAndStep().getReasonOfStop());
			tvOrderState.setTextColor(Color.RED);
		}
		
		// The pay time is used only when the order is paid and that time is non-empty; a paid
		// order with an empty pay time falls back to the original time.
		if(cardOrder.getPaid()&&cardOrder.getOriginalPayTime().length()>0){
			tvOrderTime.setText(cardOrder.getOriginalPayTime());
		}else{
			tvOrderTime.setText(cardOrder.getOriginalTime());
		}
		
		// ACTION_CALL places the call directly rather than opening the dialer; the number is read
		// when the view is tapped.
		OnClickListener clickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = cardOrder.getBuyer().getTelphone();
				Intent myIntentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		        startActivity(myIntentDial);
			}
		};
		
		
		// The text shows the temporary address first, then the buyer phone, then nothing. Both
		// filled cases dial the buyer telephone, not the shown address.
		if (cardOrder.getTempAddress() != null && cardOrder.getTempAddress().length() > 0) {
			tvOrderAddress.setText(cardOrder.getTempAddress());
			tvOrderAddress.setOnClickListener(clickListener);
		} else if(cardOrder.getBuyer()!=null&&cardOrder.getBuyer().getTelphone()!=null){
			tvOrderAddress.setText(cardOrder.getBuyer().getTelphone());
			tvOrderAddress.setOnClickListener(clickListener);
		}else{
			tvOrderAddress.setOnClickListener(null);
			tvOrderAddress.setText("");
		}
		
		// setFlags replaces the whole flag set with underline alone, so any other paint flags are
		// dropped.
		tvOrderAddress.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		tvOrderAddress.setTextColor(Color.BLUE); 
		
		if (cardOrder.getContactPhone() != null && cardOrder.getContactPhone().length() > 0) {

			tvServicePhone.setText("服务电话:10010  "+cardOrder.getContactPhone());
			tvServicePhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = cardOrder.getContactPhone();
					Intent myIntentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			        startActivity(myIntentDial);
				}
			});
		} else {
			tvServicePhone.setOnClickListener(null);
			tvServicePhone.setText("网卡订单同学电话: 10010");
		}
		
		tvServicePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		tvServicePhone.setTextColor(Color.BLUE); 
		
		// Credentials show only when all three hold: the order is paid, a card is attached and the
		// order is not stopped.
		if (cardOrder.getPaid()&&cardOrder.getCard()!=null&&!cardOrder.getStateAndStep().getStop()) {
			tvOrderAccount.setText("账号: " + cardOrder.getCard().getCardNum());
			tvOrderPassword.setText("密码: " + cardOrder.getCard().getCardPassword());
		} else {
			tvOrderAccount.setText("账号:");
			tvOrderPassword.setText("密码:");
		}
	}

	private void setupRefresh() {
		lvList.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			@Override
			public void onLoadMore() {
				// Ends the load-more spinner at once, since the adapter has no rows to page.
				lvList.onRefreshComplete(true);
			}
		});
	}

	public void initData() {
		cardOrderId = getIntent().getStringExtra("cardOrderId");
		System.out.println(cardOrderId);
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		getDataFromServer();
	}

	private void getDataFromServer() {
		// Without a logged-in account no request is sent, and the refresh is closed as failed so
		// the spinner stops.
		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "你尚未登录", Toast.LENGTH_SHORT).show();
			lvList.onRefreshComplete(false);
		} else {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("id", cardOrderId);
			httpUtils.send(this, HttpMethod.GET, "cardOrder_show.action", params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Expects a JSON object with a "cardOrder" key; setupHeaderView then reads
					// that order.
					JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
					cardOrder = jsonData.cardOrder;
					setupHeaderView();
					lvList.onRefreshComplete(true);
					// Defaults to true, so the bottom bar is hidden unless the caller passes false
					// explicitly.
					boolean hideBottom=getIntent().getBooleanExtra("hideBottom",true);
					if(!hideBottom){
						rlBottom.setVisibility(View.VISIBLE);
						// Cancel is offered only up to the submitted step. Any later step removes
						// the button.
						if(cardOrder.getStateAndStep().getStepNow()>=GlobalConstants.cardOrderSuccessed){
							btnCardOrderCancel.setEnabled(false);
							btnCardOrderCancel.setVisibility(View.GONE);
						}else{
							btnCardOrderCancel.setOnClickListener(CardOrderShowActivity.this);
							btnCardOrderCancel.setEnabled(true);
							btnCardOrderCancel.setVisibility(View.VISIBLE);
						}
						// The comment button is hidden when the order's steps contain "3";
						// otherwise the activity handles its clicks.
						if(cardOrder.getStateAndStep().getSteps().contains("3")){
							btnCardOrderComment.setEnabled(false);
							btnCardOrderComment.setVisibility(View.GONE);
						}else{
							btnCardOrderComment.setOnClickListener(CardOrderShowActivity.this);
							btnCardOrderComment.setEnabled(true);
							btnCardOrderComment.setVisibility(View.VISIBLE);
						}
					}else{
						rlBottom.setVisibility(View.GONE);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// On failure the header keeps whatever order was last loaded.
					lvList.onRefreshComplete(false);
				}
			});
		}
	}

	/**
	 * Because getCount returns 0, the list never calls getItem or getView.
	 */
	class CardOrderShowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Comment getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	/**
	 * Serves both responses: the show request fills cardOrder, and the cancel request is read only
	 * for msg.
	 */
	static class JsonData {
		public CardOrder cardOrder;
		public String msg;
	}
	@Override
	public void onClick(View view) {
		// Three views register this activity as their listener: cancel, comment and back.
		switch (view.getId()) {
			case R.id.btn_card_order_cancel:
				warnCancelOrder();
				break;
			case R.id.btn_card_order_comment:
				comment();
				break;
			case R.id.btn_back:
				finish();
				break;
		}
	}
	private void warnCancelOrder() {
		new SweetAlertDialog(this , SweetAlertDialog.WARNING_TYPE)  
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
        .setConfirmClickListener(new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				// The cancel request is asynchronous, so the dialog closes before its result
				// arrives.
				cancelCardOrder();
                sDialog.dismiss();
			}
		})
		.show();  
	}
	private void comment() {
		// Commenting depends on the complete flag, not on the step code, and the whole order is
		// passed as a Serializable under "cardOrder".
		if(!cardOrder.getStateAndStep().getComplete()){
			Toast.makeText(this, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG).show();
		}else{
			Intent intent=new Intent(this,CardOrderCommentActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("cardOrder", cardOrder);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	private void cancelCardOrder() {
		if (User2Utils.account(this) == null) {
			Toast.makeText(this, "尚未登录", Toast.LENGTH_LONG).show();
		} else {
			RequestParams params = new RequestParams();
			// Uses the loaded order's own id rather than the cardOrderId extra.
			params.addQueryStringParameter("id",""+cardOrder.getId());
			httpUtils.send(this, HttpMethod.GET, "cardOrder_cancelCardOrder.action", params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
					String msg = jsonData.msg;
					// "1" finishes the screen and "2" only shows a message; any other value shows
					// nothing.
					if (msg != null && msg.equals("1")) {
						Toast.makeText(CardOrderShowActivity.this, "取消成功", Toast.LENGTH_LONG).show();
						finish();
					} else if (msg != null && msg.equals("2")) {
						Toast.makeText(CardOrderShowActivity.this,  "已接单,取消失败,请联系送网卡订单同学", Toast.LENGTH_LONG).show();
					}
					// The button is hidden after any successful response, whatever msg holds.
					btnCardOrderCancel.setEnabled(false);
					btnCardOrderCancel.setVisibility(View.GONE);
				}

				// A failed request leaves the cancel button visible, so it can be tried again.
				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});
		}
	}
}
