/*
 * Shows one seller's menu and builds a shopping cart from it. initData asks the server for the
 * seller's meal categories, and a successful reply chains into a second request for the meals of
 * the selected category. The left list picks a category, and the right pull-to-refresh list shows
 * its meals, each with an add button. Cart state is held twice: mapOfcCart is keyed by meal id,
 * and mCartList keeps the same [meal, count] lists in the order they were first added. addToCart
 * and subToCart update both along with the rounded totalMoney. The server callbacks use the views
 * and adapters made in initView, so initView must have run before any reply arrives.
 */
package com.fenravia.echengma.base.impl.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.fenravia.echengma.base.impl.campus.official.WebViewActivity;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.MealCategory;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.FlexibleListView;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FoodMenuPager extends BaseNormalPager implements View.OnClickListener {

	@ViewInject(R.id.lv_list_category)
	private FlexibleListView lvCategoryList;
	@ViewInject(R.id.lv_list_meal)
	private PullToRefreshListView lvMealList;
	@ViewInject(R.id.lv_list_cart)	// 购物车list
	private FlexibleListView lvCartList;
	@ViewInject(R.id.shopping_cart)//购物车按钮
	private ImageButton shoppingCart;
	@ViewInject(R.id.tv_order_total_money) //总价格
	private TextView tvTotalMoney;
	@ViewInject(R.id.btn_comfirm_order) //下单按钮
	private Button btnComfirmOrder;
	/**
	 * Running cart total, rounded back to two decimals after each add or subtract, shown in
	 * tvTotalMoney and passed to the order screen.
	 */
	private double totalMoney = 0;

	private CartAdapter mCartAdapter;
	/**
	 * Each entry is the same List object stored in mapOfcCart, so a count changed through the map
	 * also shows here without touching this list.
	 */
	private List<List<Object>> mCartList; // 购物车封装list,内容位, 第0个meal对象, 第1个为该餐购买数据

	private CategoryAdapter mCategoryAdapter;
	private MealAdapter mMealAdapter;

	private List<MealCategory> mMealCategoryList;
	protected List<Meal> currentMealList; // 代表当前页面菜单列表

	private Gson gson;
	private MyHttpUtils mHttpUtils;
	/**
	 * Index into mMealCategoryList of the selected category; it picks which category
	 * getDataFromServer requests and which row CategoryAdapter enables.
	 */
	public int mCurrentPos; // 当前分类在list中的位置;
	/**
	 * Keyed by the meal id turned into a string, so a second add of the same meal finds its
	 * existing [meal, count] list instead of making a new row.
	 */
	private Map<String,List<Object>> mapOfcCart;//购物车集合
	/**
	 * Field initializers run after the superclass constructor returns, so this reads whatever
	 * mActivity holds by then; that activity must be a SellerDetailActivity or the cast throws.
	 */
	private Seller seller=((SellerDetailActivity)mActivity).seller;
	
	public FoodMenuPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.pager_seller_menu, null);
		ViewUtils.inject(this, view);
		
		mCategoryAdapter = new CategoryAdapter();
		lvCategoryList.setAdapter(mCategoryAdapter);//左边菜单 适配
		
		mMealAdapter=new MealAdapter();
		lvMealList.setAdapter(mMealAdapter); //右侧餐列表
	
		mCartAdapter = new CartAdapter();
		lvCartList.setAdapter(mCartAdapter);//购物车适配
		
		listRefreshClickItem();
		shoppingCart.setOnClickListener(this);
		btnComfirmOrder.setOnClickListener(this);
		
		return view;
	}
	


	/**
	 * Flips the cart list between GONE and VISIBLE. A cart list in any other visibility state is
	 * left as it is. It always refreshes the adapter because add and subtract only notify while
	 * the list is visible.
	 */
	private void showShoppingCart() {		
		if(lvCartList.getVisibility()==View.GONE){
			lvCartList.setVisibility(View.VISIBLE);
		}else if(lvCartList.getVisibility()==View.VISIBLE){
			lvCartList.setVisibility(View.GONE);
		}
		mCartAdapter.notifyDataSetChanged();//购物车列表 适配
	}

	/** 给两个list点击 */
	private void listRefreshClickItem  () { 	
		// 给餐分类点击,和 餐点击
		lvCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click on the already selected category does nothing, so it causes no refetch.
				if (mCurrentPos != position) {//条目内容刷新							
					mCurrentPos = position;
					MealCategory  currentMealCategory=mMealCategoryList.get(mCurrentPos);
					currentMealList=currentMealCategory.getMeals();
					// Categories whose meals were never loaded, or came back empty, are fetched
					// now; the notify first clears the right list so the previous category's meals
					// don't stay on screen while waiting.
					if(currentMealList == null || currentMealList.size() == 0){
						mMealAdapter.notifyDataSetChanged();
						getDataFromServer();
					}else{
						mMealAdapter.notifyDataSetChanged();
					}
					mCategoryAdapter.notifyDataSetChanged();
				}
			}
		});

		// 餐点击
		lvMealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header rows in position, so they are
				// subtracted. With one header, position 1 maps to meal 0.
				int mealPos = position - lvMealList.getHeaderViewsCount();
				// 点击头部或尾部条目时不处理
				if (currentMealList == null || mealPos < 0 || mealPos >= currentMealList.size()) {
					return;
				}
				Meal meal = currentMealList.get(mealPos);//当前的 meal

				// Only a meal with a non-empty instruction reacts to a tap, opening
				// WebViewActivity with that instruction as the "url" extra.
				if (meal.getInstruction() != null
						&& meal.getInstruction().length() > 0) {
					Intent intent = new Intent(mActivity, WebViewActivity.class);
					intent.putExtra("url", meal.getInstruction());
					mActivity.startActivity(intent);

				}
			}
		});

		// 给条目刷新监听 (商品)
		lvMealList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getDataFromServer();
			}

			@Override
			public void onLoadMore() {
				// There is no paging, so load-more only stops the indicator at once.
				lvMealList.onRefreshComplete(true);
			}
		});
	}

	@Override
	public void initData() {
		// Starts with an empty cart and the first category selected each time data is initialised.
		mapOfcCart=new HashMap<String,List<Object>>();
		mCartList=new ArrayList<List<Object>>();
		mCurrentPos = 0;
		
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();	
		getDataCategoryFromServer(); // 初始化菜单分类列表
	}

	static class CategoryJson {
		public List<MealCategory> list;//菜单分类数据
		
	}

	/**
	 * 从服务器获取菜单分类的数据
	 */
	private void getDataCategoryFromServer() {
		RequestParams params = new RequestParams();
		// 服务端传参 : 店铺ID
		params.addQueryStringParameter("seller.id", "" + seller.getId());

		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "mealCategory_list.action",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A reply with no "list" field leaves json.list null, which falls to the
						// toast below rather than showing an empty menu.
						CategoryJson json = gson.fromJson(
								responseInfo.result, CategoryJson.class);
						mMealCategoryList = json.list;// 得到菜单列表
						if(mMealCategoryList!=null && mMealCategoryList.size()>0){
							mCurrentPos=0;//默认
							// Scrolls the meal list back to its top.
							lvMealList.setSelection(mCurrentPos);
							mCategoryAdapter.notifyDataSetChanged();//刷新
							// Loading meals for category 0 is chained here, because
							// getDataFromServer can't request anything until the category list
							// exists.
							getDataFromServer();
						}else{
							Toast.makeText(mActivity, "网络刷新延迟,请重新进入刷新", Toast.LENGTH_SHORT).show();
						}
						
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}
	
	static class JsonData {
		public List<Meal> list;//分类下的商品数据
		
	}
	/**
	 * 从服务器获取当前分类下的商品数据
	 */
	private void getDataFromServer() {
		// 分类尚未加载时无法请求商品
		if (mMealCategoryList == null || mCurrentPos < 0 || mCurrentPos >= mMealCategoryList.size()) {
			// Passing false stops the refresh indicator even though nothing was requested, so a
			// pull before categories load doesn't spin forever.
			lvMealList.onRefreshComplete(false);
			return;
		}
		// Held final so the callback stores meals on the category that was requested, even if the
		// user has picked another by the time the reply arrives.
		final MealCategory  currentMealCategory=mMealCategoryList.get(mCurrentPos);
		RequestParams params = new RequestParams();
		// 服务端传参 : 分类ID
		params.addQueryStringParameter("mealCategory.id", "" + currentMealCategory.getId());

		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "meal_list.action",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(
								responseInfo.result, JsonData.class);
						currentMealCategory.setMeals(jsonData.list);//得到分类下的商品
						// A late reply for a category no longer selected is only kept on that category.
						if (currentMealCategory == mMealCategoryList.get(mCurrentPos)) {
							currentMealList=jsonData.list; //给当前的商品列表赋值
						}
						// Notifying here also covers a late reply that only filled a non-selected
						// category; the list still shows currentMealList.
						mMealAdapter.notifyDataSetChanged();//刷新
						lvMealList.onRefreshComplete(true); // 加载完毕调用
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						lvMealList.onRefreshComplete(false); // 加载完毕调用
					}
				});
	}

	/** 左侧菜单列表 */
	class CategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
		// Returns 0 until the category reply arrives, so the list can be bound before
		// mMealCategoryList exists.
		return mMealCategoryList == null ? 0 : mMealCategoryList.size();
		}

		@Override
		public MealCategory getItem(int position) {
			return mMealCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvName;//文本条目
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_item_left_menu_meal, null);
				tvName = (TextView) convertView.findViewById(R.id.tv_menu);
				convertView.setTag(tvName);
			} else {
				tvName = (TextView) convertView.getTag();
			}

			MealCategory mMealCategory = mMealCategoryList.get(position);//得到菜品分类
			tvName.setText(mMealCategory.getName());//设置菜品名称

			// Only the selected category's text is enabled, and each row is rebound on notify, so
			// the enabled row follows mCurrentPos.
			if (position == mCurrentPos) { // 如果是当前选中条目,状态为true
				tvName.setEnabled(true);
			} else {
				tvName.setEnabled(false);
			}
			return convertView;
		}
	}

	// 餐列表
	class MealAdapter extends BaseAdapter {

		private  BitmapUtils mBitmapUtils;
		/**
		 * One BitmapUtils serves every meal row of this adapter for loading header images.
		 */
		public MealAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default); // 设置图片加载完成之前显示的默认图
		}
		
		@Override
		public int getCount() {
			return currentMealList == null ? 0:currentMealList.size(); // 如果currentMealList为null时,不报错,直接返回0
		}
		
		@Override
		public Meal getItem(int position) {
			return currentMealList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				
				convertView = View.inflate(mActivity, R.layout.list_item_meal_add,
						null);			
					holder = new ViewHolder();
					holder.ivHeader = (ImageView) convertView
							.findViewById(R.id.iv_header_meal);
					holder.tvName = (TextView) convertView
							.findViewById(R.id.tv_name_meal);
					holder.tvMonthlySell = (TextView) convertView
							.findViewById(R.id.tv_month_sell);
					holder.tvCost = (TextView) convertView
							.findViewById(R.id.tv_meal_cost);
					holder.btnMealAdd=(Button)convertView
							.findViewById(R.id.btn_meal_add);

					convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Meal meal=getItem(position);
			holder.tvName.setText(meal.getName());
			holder.tvMonthlySell.setText("月销售:"+ meal.getMonthlySales());
			// Money is shown with two decimals, e.g. 12.5 becomes "12.50元".
			holder.tvCost.setText(String.format("%.2f", meal.getMoney())+"元");
			// The tag carries the meal to onClick, which the pager handles for all add and
			// subtract buttons.
			holder.btnMealAdd.setTag(meal);
			holder.btnMealAdd.setOnClickListener(FoodMenuPager.this);
			mBitmapUtils.display(holder.ivHeader, meal.getHeaderImage());
			return convertView;
		}

	}

	static class ViewHolder {
		public ImageView ivHeader;
		public TextView tvName;
		public TextView tvMonthlySell;
		public TextView tvCost;
		public Button btnMealAdd;

	}
	/**
	 * 添加商品到购物车
	 * @param meal
	 */
	public void addToCart(Meal meal){
		 //首先判断meal类型文件 是否存在与item中
		if(!mapOfcCart.containsKey(""+meal.getId())){//不存在就生产
			// Slot 0 holds the meal and slot 1 the boxed count, starting at 1; the same list goes
			// into both the map and mCartList.
			List<Object> list=new ArrayList<Object>(2);
			list.add(meal);
			list.add(1);
			mapOfcCart.put(""+meal.getId(), list);//条目 数量封装LIST
			mCartList.add(list);
		}else{//存在就修改
			List<Object> list=mapOfcCart.get(""+meal.getId());
			int count=(Integer) list.get(1);
			list.set(1, count+1);
		}
		// Adds one unit's price whether the meal is new or already in the cart.
		totalMoney+=meal.getMoney();
		
		// Rounding to two decimals after each step keeps double error from piling up, e.g. 0.1 +
		// 0.2 gives 0.30000000000000004 and is stored back as 0.3. US symbols: a point in every
		// locale, so parseDouble reads it back.
		DecimalFormat df=new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
		totalMoney =Double.parseDouble(df.format(totalMoney));
		tvTotalMoney.setText("￥"+df.format(totalMoney));
		// A hidden cart is not refreshed here; showShoppingCart refreshes it when it is shown.
		if(lvCartList.getVisibility()==View.VISIBLE){
			
			mCartAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 从购物车删除商品
	 * @param meal
	 */
	private void subToCart(Meal meal) {
		//首先判断meal类型文件 是否存在与item中
		if(mapOfcCart.containsKey(""+meal.getId())){//是否有这个类型

			List<Object> list=mapOfcCart.get(""+meal.getId());
			int count=(Integer) list.get(1);
		
			// The last unit removes the whole row from both collections; otherwise only the count
			// in the shared list drops.
			if(count==1){
				mCartList.remove(mapOfcCart.get(""+meal.getId()));
				mapOfcCart.remove(""+meal.getId());
			}else{
				count--;
				list.set(1, count);
			}
			// Subtraction is rounded the same way, e.g. 0.3 - 0.1 gives 0.19999999999999998, which
			// is stored as 0.2 and shown as "￥0.20".
			totalMoney-=meal.getMoney();
			
			DecimalFormat df=new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
			totalMoney =Double.parseDouble(df.format(totalMoney));
			
			tvTotalMoney.setText("￥"+df.format(totalMoney));
			
			if(lvCartList.getVisibility()==View.VISIBLE){
				
				mCartAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Lists the cart in mCartList order, one row per distinct meal with its count and plus/minus
	 * buttons.
	 */
	class CartAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mCartList == null ? 0 : mCartList.size();//购物车列表条目
		}

		@Override
		public List<Object> getItem(int position) {//0  meal数据,1 购买数量
			return mCartList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderCart holder;
			if(convertView==null){
				convertView=View.inflate(mActivity, R.layout.list_item_left_meal_add_sub, null);
				holder=new ViewHolderCart();
				holder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
				holder.tvCount=(TextView)convertView.findViewById(R.id.tv_count);
				holder.btnMealAdd=(Button)convertView.findViewById(R.id.btn_add_meal);
				holder.btnMealSub=(Button)convertView.findViewById(R.id.btn_sub_meal);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolderCart) convertView.getTag();
			}
			List<Object> mealAndCount=getItem(position);
			Meal meal=(Meal) mealAndCount.get(0);
			// Slot 1 is always an Integer, because addToCart and subToCart only store int counts
			// there.
			int count=(Integer) mealAndCount.get(1);
			
			holder.tvName.setText(meal.getName());
			holder.tvCount.setText(""+count);
			// Both buttons carry the row's meal, so onClick can add or subtract it without knowing
			// the row position.
			holder.btnMealAdd.setTag(meal);
			holder.btnMealAdd.setOnClickListener(FoodMenuPager.this);
			holder.btnMealSub.setTag(meal);
			holder.btnMealSub.setOnClickListener(FoodMenuPager.this);
			
			return convertView;
		}
		
	}
	
	static class ViewHolderCart{
	public TextView tvName;
	public TextView tvCount;
	public Button btnMealAdd;
	public Button btnMealSub;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. btn_add_meal and btn_sub_meal come from cart rows, btn_meal_add
		// comes from meal rows, and each carries its Meal as the view tag.
		int viewId=v.getId();
		switch (viewId) {
		case R.id.shopping_cart:
			showShoppingCart();
			break;
		case R.id.btn_add_meal:
			addToCart((Meal)v.getTag());
			System.out.println(((Meal)v.getTag()).getName());
			break;
		case R.id.btn_sub_meal:
			subToCart((Meal)v.getTag());
			System.out.println(((Meal)v.getTag()).getName());
			
			break;
		case R.id.btn_meal_add:
			addToCart((Meal)v.getTag());
			System.out.println(((Meal)v.getTag()).getName());
			break;
		
		case R.id.btn_comfirm_order:
			enterCheckOrderActovity ();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order: login, then a non-empty cart, then a seller state. Only an open seller
	 * (sellerStateOpen) goes on to the order screen.
	 */
	private void enterCheckOrderActovity () {
		
		if(User2Utils.account(mActivity)==null){
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
		}else
		if(mCartList==null||mCartList.size()==0){
			Toast.makeText(mActivity, "购物车暂无商品", Toast.LENGTH_SHORT).show();
		}else if(seller.getState()!=GlobalConstants.sellerStateOpen){
			Toast.makeText(mActivity, "该店铺暂不在营业状态", Toast.LENGTH_SHORT).show();	
		}else{			
			Intent intent=new Intent(mActivity,OrderComfirmActivity.class);
			Bundle bundle=new Bundle();
			// Sends the cart list itself, as pairs of meal and count, plus totalMoney as a double
			// extra.
			bundle.putSerializable("list", (Serializable)mCartList);
			intent.putExtras(bundle);
			intent.putExtra("totalMoney", totalMoney);
			mActivity.startActivity(intent);
		}
	}
}
