/*
 * Shows one meal as three rows (name, price and instruction) in a pull-to-refresh list beneath a
 * header whose order fields are all hidden. onCreate binds the views, then initData takes the
 * food-menu pager from the seller detail screen registered in ActivityTaskManager, reads the
 * "meal" extra and builds the list. Pulling down asks "meal_show.action" for the same id and swaps
 * in the returned meal. The add-to-cart button hands whichever meal is current at that moment to
 * that pager.
 */
package com.fenravia.echengma.base.impl.seller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.utils.ActivityTaskManager;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.view.PullToRefreshListView;

/**
 * 点单菜品详情界面
 * Detail screen for one meal, opened with a "meal" extra; its add-to-cart button hands that
 * meal to the food-menu pager of the open seller screen.
 */
public class OrderItemDetailActivity extends Activity implements View.OnClickListener{

	@ViewInject(R.id.btn_back)private ImageButton btnBack;
	@ViewInject(R.id.tv_title)private TextView navTitle;
	@ViewInject(R.id.lv_list_item_refresh)private PullToRefreshListView lvList;
	
	private MyHttpUtils httpUtils;
	private Gson gson;
	/**
	 * Shared by the adapter, the refresh callback and addToCart; null when the intent carries no
	 * "meal" extra, and replaced only when a refresh returns a meal.
	 */
	public Meal meal;
	public FoodMenuPager mFoodMenuPager;
	/**
	 * Stays null until the first setupHeaderViewAndList call, whose null check makes the header
	 * get inflated, bound and attached only once.
	 */
	private View mHeaderView;
	/**
	 * These header views are bound from mHeaderView by the second ViewUtils.inject call, not from
	 * the content layout.
	 */
	@ViewInject(R.id.tv_order_remark)private TextView tvOrderRemark;
	@ViewInject(R.id.tv_order_state)private TextView tvOrderState;
	@ViewInject(R.id.tv_order_time)private TextView tvOrderTime;
	@ViewInject(R.id.tv_order_address)private TextView tvOrderAddress;
	@ViewInject(R.id.tv_order_servicePhone)private TextView tvServicePhone;
	@ViewInject(R.id.tv_order_title)private TextView tvTitle;
	@ViewInject(R.id.btn_add_to_cart)private Button btnAddToCart;

	private MealShowAdapter mAdapter;
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with JPushInterface.onPause in onPause so the push library is told of each resume
		// and pause of this screen.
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
		// Must run before setContentView, since Android only accepts window features before the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_item_detail);
		// Binds the @ViewInject fields from the content view, so it has to follow setContentView
		// and come before any use of btnBack or initData.
		ViewUtils.inject(this);		
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		initData();
		// Registered under this key so other screens can look this one up through
		// ActivityTaskManager.
		ActivityTaskManager.getInstance().putActivity("OrderItemDetailActivity", this);
	}

	private void setupHeaderViewAndList() {
		if (mHeaderView == null) {
			mHeaderView = View.inflate(this, R.layout.order_header, null);
			ViewUtils.inject(this, mHeaderView);
			
			/**
			 * 把headerView绑定到listview上
			 */
			lvList.addHeaderView(mHeaderView);
			mAdapter = new MealShowAdapter();
			lvList.setAdapter(mAdapter);
			//布局绑定完成后再设置刷新
			/**
			 * 设置refresh
			 */
			setupRefresh();
		}

		/**
		 * 这几个条目在该界面不显示
		 */
		tvOrderRemark.setVisibility(View.GONE);
		tvOrderState.setVisibility(View.GONE);
		tvOrderTime.setVisibility(View.GONE);
		tvOrderAddress.setVisibility(View.GONE);
		tvServicePhone.setVisibility(View.GONE);
		tvTitle.setVisibility(View.GONE);
	}

	private void setupRefresh() {
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {//下拉刷新
				getDataFromServer();
			}
			@Override
			public void onLoadMore() {//上拉加载更多
				// There is nothing beyond the three rows to load, so the load-more gesture ends at
				// once and is reported the way a successful refresh is.
				lvList.onRefreshComplete(true);
			}
		});		
	}

	public void initData(){
		httpUtils = new MyHttpUtils();
		gson = new Gson();
		navTitle.setText("商品详情");
		btnAddToCart.setOnClickListener(this);
		/**
		 * 从sellerDetail那里找到foodmenu那个pager,这样才可以add
		 */
		SellerDetailActivity mSellerDetailActivity = (SellerDetailActivity) ActivityTaskManager
				.getInstance().getActivity("SellerDetailActivity");

		// Assumes SellerDetailActivity is already registered under that key and that its first
		// pager is a FoodMenuPager; otherwise this line fails before the meal is read.
		mFoodMenuPager = (FoodMenuPager)mSellerDetailActivity.mPagers.get(0);

		// May be null; getCount then reports zero rows, a refresh ends at once, and addToCart does
		// nothing.
		meal = (Meal) getIntent().getSerializableExtra("meal");
		//布局绑定
		setupHeaderViewAndList();
	}
	

	private void getDataFromServer() {
		// Opened without a meal: nothing to refresh.
		if (meal == null) {
			lvList.onRefreshComplete(false);
			return;
		}
		RequestParams params = new RequestParams();
		// The numeric id is sent as text, e.g. id 42 becomes the query parameter id=42.
		params.addQueryStringParameter("id",meal.getId()+"");
		httpUtils.send(OrderItemDetailActivity.this, HttpRequest.HttpMethod.GET, "meal_show.action", params,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JsonData jsonData = gson.fromJson(responseInfo.result,JsonData.class);
				// A response without a meal keeps the current one, yet the refresh is still ended
				// as successful.
				if (jsonData.meal != null) {
					meal = jsonData.meal;
					mAdapter.notifyDataSetChanged();
				}
				lvList.onRefreshComplete(true);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				lvList.onRefreshComplete(false);
			}
		});
	}
	/**
	 * mealAdapter
	 */
	class MealShowAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// 0 rows with no meal, otherwise 3: name, price and instruction.
			return meal == null? 0 : 3;
		}
		@Override
		public Meal getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled view is given; the child views are still looked
				// up on every call.
				convertView = View.inflate(OrderItemDetailActivity.this, R.layout.list_item_order_show, null);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_order_name);
			TextView tvAmount = (TextView) convertView.findViewById(R.id.tv_order_amount);
			TextView tvCost = (TextView) convertView.findViewById(R.id.tv_order_cost);

			// Starts empty so that a recycled row shows nothing for an absent or empty instruction
			// instead of the previous row's text.
			String content = "";
			switch (position) {
			case 0:
				content = "名称: " + meal.getName();
				break;
			case 1:
				// getMoney rounds to two places and returns a Double, so money 12.50 shows as "价格:
				// ￥12.5".
				content = "价格: ￥" + meal.getMoney();
				break;
			case 2:
				if (meal.getInstruction() != null && meal.getInstruction().length() > 0) {
					content = "说明: " + meal.getInstruction();
				}
				break;
			default:
				break;
			}
			tvName.setText(content);

			// Only the name view carries text here; the amount and cost views are hidden on every
			// bind, including recycled rows.
			tvAmount.setVisibility(View.GONE);
			tvCost.setVisibility(View.GONE);	

			return convertView;
	}
}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add_to_cart:
			addToCart();
			break;

		default:
			break;
		}
	}
	private void addToCart(){
		// Passes the meal currently shown, which after a refresh is the one returned by the
		// server; without a meal there is nothing to add.
		if (meal != null) {
			mFoodMenuPager.addToCart(meal);
		}
	}
	/**
	 * Gson target for the meal_show.action response; its "meal" key becomes the refreshed meal.
	 */
	static class JsonData{
		public String msg;
		public Meal meal;
	}
}
