/*
 * Builds the home tab: a three-page banner that advances every three seconds, a row of three
 * buttons that open other screens, and a pull-to-refresh list of sellers loaded from the server.
 * initView inflates and injects the views, wires the list and starts the banner request; initData
 * creates the HTTP helper and Gson, registers a receiver that reloads sellers on ACTION_NAME,
 * hooks up the buttons and loads the sellers. The banner and seller lists live in fields that the
 * two inner adapters read directly, so each server reply replaces a field and then notifies its
 * adapter. setupButtonListener in initData uses buttons that only initView injects, so initView
 * must run first. For admin users, the row switches and the express switch send state changes to
 * the server and then redraw or reload.
 */
package com.fenravia.echengma.base.impl.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.MainActivity;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BaseMenuDetailPager;
import com.fenravia.echengma.base.impl.campus.official.CampusOfficialActivity;
import com.fenravia.echengma.base.impl.card.CardDetailActivity;
import com.fenravia.echengma.base.impl.express.ExpressDetailActivity;
import com.fenravia.echengma.base.impl.seller.SellerDetailActivity;
import com.fenravia.echengma.domain.Other;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.version.AndroidUpdateActivity;
import com.fenravia.echengma.version.VersionUtils;
import com.fenravia.echengma.view.PullToRefreshListView;
import com.fenravia.echengma.view.TopNewsViewPager;
import com.viewpagerindicator.CirclePageIndicator;
import com.zcw.togglebutton.ToggleButton;

import java.util.List;

/**
 * Acts as the click listener for the three header buttons, and onClick tells them apart by view
 * id.
 */
public class HomeDetailPager extends BaseMenuDetailPager implements View.OnClickListener{


	@ViewInject(R.id.vp_top_news)
	private TopNewsViewPager mViewPager;
	@ViewInject(R.id.indicator)
	private CirclePageIndicator mIndicator;
	@ViewInject(R.id.lv_list)
	private PullToRefreshListView lvList;
	
	@ViewInject(R.id.btn_express_detail)
	private Button btnExpressDetail;
	@ViewInject(R.id.btn_net_card)
	private Button btnNetCard;
	@ViewInject(R.id.btn_campus_offical)
	private Button btnOfficial;
	@ViewInject(R.id.tb_express_on_off)
	private ToggleButton tBtnExpressOpenOff;
	
	/**
	 * Created in initData and used for every request except the banner one; it is given only
	 * relative action names, such as seller_list.action.
	 */
	private MyHttpUtils mHttpUtils;
	private Gson gson;
	
	private BannerAdapter mBannerAdapter;
	/**
	 * Stays null until a banner reply with at least one entry arrives; the pages use it only once
	 * it holds three or more entries.
	 */
	protected List<Other> mBannersList;
	
	/**
	 * Drives the banner auto-scroll by re-posting one empty message every 3000 ms; the next
	 * pager's initData clears all of its messages.
	 */
	private Handler mHandler;
	/**
	 * Replaced as a whole by each successful seller reload and read directly by SellersAdapter and
	 * the banner click handlers.
	 */
	private List<Seller> mSellersList;
	private SellersAdapter mSellersAdapter;
	
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * The home page shown last: HomePager builds a new one on every 首页 choice, and the new one ends
	 * the old one's receiver and banner loop.
	 */
	private static HomeDetailPager sLastPager;
	
	/**
	 * Both the filter and onReceive match this action, so a broadcast that carries it reloads the
	 * seller list.
	 */
	public static final String ACTION_NAME = "homeDetailPager";
	
	public HomeDetailPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.pager_tab_detail, null);
		/**
		 * 要在view后面绑定
		 */
		ViewUtils.inject(this, view);
		
		//初始化listview头布局
		View mHeaderView = View.inflate(mActivity, R.layout.list_item_header, null);
		/**
		 * 要在headerview后面绑定
		 */
		ViewUtils.inject(this, mHeaderView);
		
		// On this first call mSellersList is still null, so setUpBanner skips mSellersAdapter,
		// which is created only a few lines below.
		setUpBanner();
		setUpBannerViewMove();
		// Both headers are added before setAdapter, an order that older ListView versions require.
		lvList.addHeaderView(mHeaderView);
		
		View home3Button = View.inflate(mActivity, R.layout.home_three_button, null);
		ViewUtils.inject(this,home3Button);
		lvList.addHeaderView(home3Button);
		
		mSellersAdapter = new SellersAdapter();
		lvList.setAdapter(mSellersAdapter);
		//设置下拉刷新监听
		lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{

			public void onRefresh() {
				//发送Url请求获取数据
				getDataFromServer();
			}
			
			public void onLoadMore()
			{
				// With the flag fixed at false, every load-more pull shows the no-more-data toast
				// and closes the footer with true.
				boolean isLoadMore = false;
				if(isLoadMore)
				{
					//更多数据getDataFromServer
					getMoreDataFromServer();
				}
				else 
				{
					Toast.makeText(mActivity,"没有更多数据了", Toast.LENGTH_SHORT).show();
					//收起控件
					lvList.onRefreshComplete(true);
				}
			}
		});
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//获得headerView的个数
				int headerViewsCount = lvList.getHeaderViewsCount();
				// The pull header, the banner and the button row sit above the sellers, so list
				// position 3 becomes seller index 0; a header or the footer is no seller.
				position = position - headerViewsCount;
				System.out.println("第" + position + "个被点击了");
				if(position < 0 || position >= mSellersAdapter.getCount())
				{
					return;
				}
				
				// The click reads mSellersList at the time of the click, and the seller travels
				// under the "seller" key, the same key the banner clicks use.
				Seller seller = mSellersList.get(position);
				Intent intent = new Intent(mActivity, SellerDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("seller", seller);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
			}
		});
		// The banner request runs apart from the seller request in initData, and the order of
		// their replies does not matter because banner clicks look sellers up only when clicked.
		getBannerDataFromServer();
		return view;
	}

	@Override
	public void initData() {
		//初始化view和数据,本地、http等数据初始化
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		mBroadcastReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals(ACTION_NAME))
				{
					getDataFromServer();
				}
			}
			
		};
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// Clearing every message on the previous pager's handler stops its banner timer, which
		// would otherwise keep re-posting itself.
		if(sLastPager != null)
		{
			sLastPager.mHandler.removeCallbacksAndMessages(null);
			// A receiver on an activity that was destroyed is gone already.
			if(sLastPager.mActivity == mActivity)
			{
				mActivity.unregisterReceiver(sLastPager.mBroadcastReceiver);
			}
		}
		// The field is static, so it keeps this pager and its activity reachable until the next
		// pager replaces it.
		sLastPager = this;
		mActivity.registerReceiver(mBroadcastReceiver, myIntentFilter);
		setupButtonListener();
		getDataFromServer();
	}
	
	/**
	 * Sends the app version name and code, the device system version and an Android flag, and
	 * reads androidNeedUpdate from the reply; every reply path, success or failure, calls
	 * onRefreshComplete so the pull header always closes.
	 */
	private void getDataFromServer() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("appVersionName", VersionUtils.getVersionName(mActivity));
		params.addQueryStringParameter("appVersionCode", VersionUtils.getVersionCode(mActivity)+"");
		params.addQueryStringParameter("devSystemVersion", VersionUtils.getDevSystemVersion(mActivity)+"");
		params.addQueryStringParameter("isAndroidDev", "1");
		mHttpUtils.send(
				mActivity,
				HttpRequest.HttpMethod.GET,
				"seller_list.action",
				params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
						// A null or empty list shows a toast, ends the refresh and keeps whatever
						// rows were already shown.
						if(jsonData.list!= null && jsonData.list.size() >0)
						{
							// Only the exact value "1" shows the update dialog, and it appears
							// again on each reload that reports it, including reloads started by a
							// broadcast.
							if(jsonData.androidNeedUpdate != null && jsonData.androidNeedUpdate.equals("1"))
							{
								new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("有新版本,现在更新?")
								.setCancelText("取消")
								.setConfirmText("确定")
								.showCancelButton(true)
								.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
								{

									@Override
									public void onClick(
											SweetAlertDialog sDialog) {
										sDialog.dismiss();
									}
								})
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
								{
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										Intent intent = new Intent(mActivity,AndroidUpdateActivity.class);
										mActivity.startActivity(intent);
										sDialog.dismiss();
									}
								})
								.show();
							}
							// The hosting activity must be a MainActivity. The tip shows only
							// while its isFirstTimeIn flag is set, and only when msg is "tbTip"
							// and tbTip is non-empty.
							MainActivity mainActivity =(MainActivity)mActivity;
							if(mainActivity.isFirstTimeIn)
							{
								if(jsonData.msg != null && jsonData.tbTip != null && jsonData.tbTip.length() > 0
									     && jsonData.msg.equals("tbTip"))
									   {
										   new SweetAlertDialog(mActivity)
											.setTitleText("提示")
											.setContentText(jsonData.tbTip)
											.show();
									   }
							}
							// While the stop message is present, the new list is not applied and
							// the old rows stay; the refresh still ends.
							if(jsonData.msg != null && jsonData.tbStop != null && jsonData.tbStop.length() > 0
							     && jsonData.msg.equals("tbStop"))
							   {
								   new SweetAlertDialog(mActivity,SweetAlertDialog.PROGRESS_TYPE)
									.setTitleText("提示")
									.setContentText(jsonData.tbStop)
									.show();
								   lvList.onRefreshComplete(false);
							   }
							else
							{
								mSellersList = jsonData.list;
								mSellersAdapter.notifyDataSetChanged();
								// The admin check runs again on each reload, and for admins
								// expressState then fetches the switch position from the server.
								if(User2Utils.isAdmin(mActivity))
								{
									tBtnExpressOpenOff.setVisibility(View.VISIBLE);
									expressState();
								}
								else
								{
									tBtnExpressOpenOff.setVisibility(View.GONE);
								}
								//收起控件
								lvList.onRefreshComplete(true);
							}
						}
						else
						{
							Toast.makeText(mActivity,"无商家信息,请重新刷新", Toast.LENGTH_SHORT).show();
							lvList.onRefreshComplete(false);
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						//收起控件
						lvList.onRefreshComplete(false);
					}
		});
	}
	
	/**
	 * Sends "1" for on and "0" for off. A success keeps the switch shown in its new position, and
	 * a failure hides it.
	 */
	private void changeState(final boolean on) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("isOnString", on ? "1" : "0");
		mHttpUtils.send(
				mActivity, 
				HttpRequest.HttpMethod.GET, 
				"express_changeState.action",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Toast.makeText(mActivity,
								"修改快递状态成功", Toast.LENGTH_SHORT).show();
						tBtnExpressOpenOff.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						tBtnExpressOpenOff.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Reads the express state and sets the switch to match, then attaches the listener that sends
	 * later user toggles to changeState.
	 */
	public void expressState() {
		mHttpUtils.send(
				mActivity, 
				HttpRequest.HttpMethod.GET, 
				"express_state.action",
				null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
						// With the listener detached first, setting the switch to the server's
						// position sends no changeState request, whatever toggleOn or toggleOff do
						// with a listener.
						tBtnExpressOpenOff.setOnToggleChanged(null);
						// Only "1" turns the switch on; a null or any other value turns it off.
						if(jsonData.isOnString != null && jsonData.isOnString.equals("1")){
							tBtnExpressOpenOff.toggleOn();
						}else{
							tBtnExpressOpenOff.toggleOff();
						}
						tBtnExpressOpenOff.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

							@Override
							public void onToggle(boolean on) {
								changeState(on);
							}
						});
						tBtnExpressOpenOff.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						tBtnExpressOpenOff.setVisibility(View.GONE);
					}
				});
	}
	
	/**
	 * Uses its own HttpUtils with a full address and a fresh Gson, so it does not depend on
	 * mHttpUtils or gson, which initData creates later.
	 */
	private void getBannerDataFromServer() {
		//获取数据API
		//view加载jsonData
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("type", GlobalConstants.BANNERS + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
					"http://www.app-server.example/SD/other_bannerList.action",
					params,
		new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("success");
				JsonData jsonData = new Gson().fromJson(responseInfo.result, JsonData.class);
				if(jsonData.banners != null && jsonData.banners.size() >0)
				{
					System.out.println(jsonData.banners);
					// Because getItemPosition returns POSITION_NONE, this notify rebuilds all
					// three pages, so they pick up the new image addresses and click targets.
					mBannersList = jsonData.banners;
					mBannerAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(mActivity,"无banner数据,请重新刷新", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure only logs, so the pages keep their default image and have no click
				// handler.
				System.out.println("error");
			}
		});
	}
	
	private void getMoreDataFromServer() {
	}

	private void setUpBanner() {
		mBannerAdapter = new BannerAdapter();
		mViewPager.setAdapter(mBannerAdapter);
		// With only three pages, a limit of 3 keeps every page built once it exists.
		mViewPager.setOffscreenPageLimit(3);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setSnap(true);
		
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// 页面滚动后的回调方法
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// 某个页面被选中的回调,position表示哪个页面被选中
			public void onPageSelected(int position) {
			}

			// 页面滚动状态变化,state变化结果, SCROLL_STATE_IDLE空闲状态; SCROLL_STATE_DRAGGING拖动;
			// SCROLL_STATE_SETTLING:被打开或者关闭
			public void onPageScrollStateChanged(int state) {
			}
		});
		mIndicator.onPageSelected(0);
		if(mSellersList!=null)
		{
			mSellersAdapter.notifyDataSetChanged();
		}
	}
	
	private void setUpBannerViewMove() {
		// The guard makes sure that the handler, its first message and the touch listener are set
		// up only once per pager.
		if(mHandler == null)
		{
			mHandler = new Handler()
			{
				public void handleMessage(android.os.Message msg) {
					// Steps through pages 0, 1, 2 and wraps. From page 2 the value becomes 3,
					// which is above 2, so it resets to 0, matching the adapter's fixed count of
					// three.
					int currentItem = mViewPager.getCurrentItem();
					currentItem++;
					if(currentItem > 2)
					{
						currentItem = 0;
					}
					mViewPager.setCurrentItem(currentItem);
					// Each run re-posts itself, so the loop keeps going until a
					// removeCallbacksAndMessages call clears it.
					mHandler.sendEmptyMessageDelayed(0, 3000);
				}
			};
			mHandler.sendEmptyMessageDelayed(0, 3000);
			mViewPager.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch down drops the pending message so the banner does not move under the
					// finger. An up or cancel starts a fresh 3000 ms delay. Returning false lets
					// the ViewPager still handle the swipe.
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							System.out.println("ACTION_DOWN");
							mHandler.removeCallbacksAndMessages(null);
							break;
						case MotionEvent.ACTION_CANCEL:
							mHandler.sendEmptyMessageDelayed(0, 3000);
							break;
						case MotionEvent.ACTION_UP:
							System.out.println("ACTION_UP");
							mHandler.sendEmptyMessageDelayed(0, 3000);
							break;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Always shows three pages, and each time a page is needed it builds a new ImageView for it.
	 */
	class BannerAdapter extends PagerAdapter {

		private BitmapUtils mBitmapUtils;

		public BannerAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.banner1);
		}

		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages;
		 * this is how new banner data reaches pages that already exist.
		 */
		@Override
		public int getItemPosition(Object object) {
			//刷新
			return POSITION_NONE;
		}
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Always equal to position. It is passed on separately as the final value that the
			// click listener takes.
			int myPosition = position;
			ImageView imageView = new ImageView(mActivity);
			imageView.setImageResource(R.drawable.banner1);
			/**
			 * ScaleType.CENTER 不缩放, ScaleType.FIT_XY 完全填充,可能会拉伸, ScaleType.CENTER_CROP
			 * 居中切割全屏
			 */
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The address stays as set here unless setImageView finds at least three banners.
			String imageUrl = "";
			imageUrl = setImageView(position,myPosition, imageView, imageUrl);
			mBitmapUtils.display(imageView, imageUrl);

			// viewpager中必须添加这个imageView
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * With three or more banners, takes source1 of the banner at this position as the image
	 * address and source2 as the seller id for the click. With fewer, for example two, the address
	 * is returned unchanged and no click is set.
	 */
	private String setImageView(int position,final int myPosition, ImageView imageView, String imageUrl) {
		if(mBannersList != null && mBannersList.size() >= 3)
		{
			imageUrl = mBannersList.get(position).getSource1();
			String sellerId = mBannersList.get(position).getSource2();
			setImageViewListener(myPosition, imageView,sellerId);
		}
		return imageUrl;
	}

	private void setImageViewListener(final int myPosition,
			ImageView imageView,final String sellerId) {
		// Only a non-empty seller id gets a click handler.
		if(sellerId != null && sellerId.length() >0)
		{
			//设置点击事件:进入详情引述
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Finds the first seller whose id equals the parsed banner id and opens its
					// detail screen. With no list yet or no match, the click does nothing.
					if(mSellersList != null)
					{
						for(Seller seller : mSellersList)
						{
							if(seller.getId()==Long.parseLong(sellerId))
							{
								Intent intent = new Intent(mActivity, SellerDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("seller", seller);
								intent.putExtras(bundle);
								mActivity.startActivity(intent);
								return;
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Sets one seller open or closed on the server; on success the whole list reloads so every row
	 * shows the server's state.
	 */
	private void switchChangeWithState(boolean state,final Seller seller)
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("id", seller.getId()+"");
		// true is open, false is resting, the two states getView renders.
		params.addQueryStringParameter("state", state ? Seller.sellerStateOpen : Seller.sellerStateClose);
		mHttpUtils.send(
				mActivity, 
				HttpRequest.HttpMethod.GET, 
				"seller_state.action",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						getDataFromServer();
						Toast.makeText(mActivity,
								"操作成功,重新刷新表格中...", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Redraws the rows from the sellers' states, so the switch shows the state
						// the server kept.
						mSellersAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Reads mSellersList directly and reports zero rows while it is null.
	 */
	class SellersAdapter extends BaseAdapter
	{
		private BitmapUtils mBitmapUtils;
		public SellersAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
		}
		@Override
		public int getCount() {
			return mSellersList==null? 0:mSellersList.size();
		}

		@Override
		public Seller getItem(int position) {
			// Expects a position below getCount, as the list click guard makes sure.
			return mSellersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and never uses convertView, so a row never carries
			// a switch listener or state from another seller.
			View view = View.inflate(mActivity, R.layout.list_item_seller, null);
			ViewHolder holder = new ViewHolder();
			holder.ivHeader = (ImageView)view.findViewById(R.id.iv_header_seller);
			holder.tvName = (TextView)view.findViewById(R.id.tv_name_seller);
			holder.tvMonthlySell = (TextView)view.findViewById(R.id.tv_monthly_sell);
			holder.tvInfoSeller = (TextView)view.findViewById(R.id.tv_info_seller);
			holder.tBtnOnOff = (ToggleButton)view.findViewById(R.id.tb_seller_on_off);
			holder.tvSellerState = (TextView)view.findViewById(R.id.tv_state_seller);
			
			final Seller seller = getItem(position);
			holder.tvName.setText(seller.getName());
			if(User2Utils.isAdmin(mActivity))
			{
				holder.tBtnOnOff.setVisibility(View.VISIBLE);
				// The switch is set before its listener is attached below, so drawing a row never
				// sends a state request.
				if(seller.getState() == GlobalConstants.sellerStateOpen)
				{
					holder.tBtnOnOff.toggleOn();
				}
				else
				{
					holder.tBtnOnOff.toggleOff();
				}
				holder.tBtnOnOff.setTag(seller);
				
				holder.tBtnOnOff.setOnToggleChanged(new ToggleButton.OnToggleChanged()
				{
					@Override
					public void onToggle(boolean on) {
						// The seller captured for this row supplies the id sent with the new
						// state.
						switchChangeWithState(on,seller);
					}
				});
			}
			else
			{
				holder.tBtnOnOff.setVisibility(View.GONE); 
			}
			// States other than open and closed leave the state text as the layout sets it.
			if(seller.getState() == GlobalConstants.sellerStateOpen)
			{
				holder.tvSellerState.setTextColor(Color.GREEN);
				holder.tvSellerState.setText("营业中...");
			}
			else if(seller.getState() == GlobalConstants.sellerStateClose)
			{
				holder.tvSellerState.setTextColor(Color.rgb(255, 153, 0));
				holder.tvSellerState.setText("休息中...");
			}
			holder.tvMonthlySell.setText("月销售:"+seller.getMonthlySales());
			holder.tvInfoSeller.setText(seller.getDiscount());
			
			// Loads the seller's header image in the background, showing the placeholder set in
			// the constructor until it arrives.
			mBitmapUtils.display(holder.ivHeader,seller.getHeaderImage());
			return view;
		}
	}
	/**
	 * Holds the views of one row, and getView fills it again for each row.
	 */
	static class ViewHolder{
		public ImageView ivHeader;
		public TextView tvName;
		public TextView tvMonthlySell;
		public TextView tvInfoSeller;
		public ToggleButton tBtnOnOff;
		public TextView tvSellerState;
	}
	
	/**
	 * A single reply shape for the seller list, banner list and express state requests; each
	 * request reads only the fields its reply fills.
	 */
	static class JsonData
	{
		public String isOnString;
		public List<Seller> list;
		public List<Other> banners;
		public String androidNeedUpdate;
		
		/**
		 * Picks which message applies: "tbTip" shows tbTip as a tip, and "tbStop" shows tbStop and
		 * blocks the list update.
		 */
		public String msg;
		public String tbTip;
		public String tbStop;
	}
	public void setupButtonListener()
	{
		btnExpressDetail.setOnClickListener(this);
		btnNetCard.setOnClickListener(this);
		btnOfficial.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Each known button opens its activity with no extras, and any other id is ignored.
		switch(v.getId())
		{
			case R.id.btn_express_detail:
				Intent expressIntent = new Intent(mActivity,ExpressDetailActivity.class);
				mActivity.startActivity(expressIntent);
				break;
			case R.id.btn_net_card:
				Intent cardIntent = new Intent(mActivity,CardDetailActivity.class);
				mActivity.startActivity(cardIntent);
				break;
			case R.id.btn_campus_offical:
				Intent campusOfficialIntent = new Intent(mActivity,CampusOfficialActivity.class);
				mActivity.startActivity(campusOfficialIntent);
				break;
		}
	}
}
