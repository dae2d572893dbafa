/*
 * Card-type list page hosted by CardDetailActivity. initView inflates a pull-to-refresh list,
 * injects it, hooks up refresh and binds the host activity's buy button. initData creates the HTTP
 * helper and Gson before the first fetch. Each fetch sends a GET to card_list.action, parses the
 * JSON into JsonData, replaces mCardList and refreshes the adapter. Tapping a row moves a single
 * check mark and stores the chosen card, unless that type is sold out. buyCard then checks the
 * selection and the login before it opens the order confirmation with the card.
 */
package com.fenravia.echengma.base.impl.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BaseNormalPager;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * 网卡列表页,继承BaseNormalPager
 * 
 */
public class CardListPager extends BaseNormalPager implements View.OnClickListener {
	/**
	 * Bound from the view that initView passes to ViewUtils.inject, so the field is null until
	 * initView runs.
	 */
	@ViewInject(R.id.lv_list_base_with_refresh)
	private PullToRefreshListView lvList;
	
	private MyHttpUtils mHttpUtils;
	private CardListAdapter mCardListAdapter;
	private Gson gson;

	/**
	 * Replaced as a whole on each successful fetch. It is null before the first one, which the
	 * adapter counts as zero rows.
	 */
	private List<Card> mCardList;
	/**
	 * Row view that currently shows the check mark, kept so the next tap can hide it.
	 */
	private View itemView;
	/**
	 * Card chosen for purchase. It is null when nothing is chosen or when the last tap hit a
	 * sold-out type.
	 */
	private Card card;

	public CardListPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.list_view_flx_fresh,
				null);
		
		ViewUtils.inject(this, view);//要加this
		// setListViewRefresh uses lvList, so it must follow inject. The cast to CardDetailActivity
		// below means this pager only works inside that activity.
		setListViewRefresh();//要在获取到ListView之后设置
		//给btn绑定事件
		((CardDetailActivity) mActivity).btnBuyCard.setOnClickListener(this);
		
		mCardListAdapter = new CardListAdapter();
		lvList.setAdapter(mCardListAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//每个item的内容选中对号
				//item加一个标志符,多个item标志的状态
				//设置条目的显示
				ImageView ivSelected = (ImageView) view.findViewById(R.id.iv_card_selected);
				// The first tap only records the row. Later taps hide the mark on the previous row
				// before showing it on the new one.
				if (itemView == null) {
					itemView = view;
					ivSelected.setVisibility(View.VISIBLE);
				} else {
					ImageView ivOldSelected = (ImageView) itemView.findViewById(R.id.iv_card_selected);
					ivOldSelected.setVisibility(View.GONE);
					ivSelected.setVisibility(View.VISIBLE);
					itemView = view;
				}
				// The data index is one less than the tap position, so a tap at position 1 reads
				// the first card.
				Card nowCard = mCardList.get(position-1);
				// A sold (SALED) card type is out of stock. The mark and the buy button are hidden and the
				// selection is cleared.
				if (nowCard.getState().equals(Card.SALED)) {
					Toast.makeText(mActivity, "该类型暂时缺货", Toast.LENGTH_SHORT).show();
					ivSelected.setVisibility(View.GONE);
					((CardDetailActivity) mActivity).btnBuyCard.setVisibility(View.GONE);
					card = null;
				} else {
					// Keeping a non-null card here is what lets buyCard go past its first check.
					card = nowCard;
					//设置底部按钮逻辑
					((CardDetailActivity) mActivity).btnBuyCard.setVisibility(View.VISIBLE);
					ivSelected.setVisibility(View.VISIBLE);
				}
				
			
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
				// onLoadMore fetches nothing; it closes the loading state at once with true.
				lvList.onRefreshComplete(true);
			}
		});
	}

	@Override
	public void initData() {
		mHttpUtils = new MyHttpUtils();
		gson = new Gson();
		// initData must run before any refresh, because getDataFromServer uses the mHttpUtils and
		// gson created here.
		getDataFromServer();
	}

	protected void getDataFromServer() {

		// No request parameters are sent; the callback runs on completion and updates the list.
		mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
				"card_list.action",null, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						//解析数据,填充到界面
						JsonData jsonData = gson.fromJson(result, JsonData.class);
						// A reply without a list leaves mCardList null, which getCount reports as
						// 0 rows.
						mCardList = jsonData.list;
						mCardListAdapter.notifyDataSetChanged();
						// onRefreshComplete gets true on success and false on failure, so the pull
						// state ends either way.
						lvList.onRefreshComplete(true);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
						lvList.onRefreshComplete(false);
					}
				});

	}

	class CardListAdapter extends BaseAdapter {

		private BitmapUtils mBitmapUtils;

		public CardListAdapter() {
			mBitmapUtils = new BitmapUtils(mActivity);
			mBitmapUtils
					.configDefaultLoadingImage(R.drawable.news_pic_default);
		}

		@Override
		public int getCount() {
			// The null check lets the list render empty before the first response arrives.
			return mCardList == null ? 0 : mCardList.size();
		}

		@Override
		public Card getItem(int position) {
			return mCardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled rows reuse the ViewHolder stored as the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.list_item_card,
						null);
				holder = new ViewHolder();
				holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header_card);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name_card);
				holder.tvTip = (TextView) convertView.findViewById(R.id.tv_tip_card);
				holder.tvCost = (TextView) convertView.findViewById(R.id.tv_card_cost);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Card card = getItem(position);// 获取Card对象
			mBitmapUtils.display(holder.ivHeader,
					card.getHeaderImage());
			holder.tvName.setText(card.getName());
			holder.tvTip.setText(card.getRemark());
			// The price is shown with two decimals; 30.5, for example, becomes "30.50".
			holder.tvCost.setText(String.format("%.2f",card.getMoney()));
			//判断该类型的网卡是否有货
			if (card.getState().equals(Card.SALED)) {
				// tvName is set again in both branches because a recycled row may still carry the
				// sold-out suffix from an earlier card.
				holder.tvName.setText(card.getName() + "  暂时缺货");
			} else {
				holder.tvName.setText(card.getName());
			}
			return convertView;
		}

	}
	
	static class ViewHolder {
		public TextView tvCost;
		public ImageView ivHeader;
		public TextView tvName;
		public TextView tvTip;

	}
	
	//解析数据
	static class JsonData {
		/**
		 * Gson fills these fields from the response keys of the same names. Only list is read in
		 * this class.
		 */
		public int totalCount;
		public List<Card> list;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_buy_card:
			buyCard();
			break;
		default:
			break;
		}
	}

	//购买该网卡
	private void buyCard() {
		// Checks run in order: a valid selection first, then a login, meaning User2Utils.account
		// is non-null. Only then does the confirmation screen open.
		if (card == null) {
			Toast.makeText(mActivity, "请选择有效的网卡", Toast.LENGTH_SHORT).show();
		} else if (User2Utils.account(mActivity) == null) {
			Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
		} else {
			//进入订单确认页
			System.out.println("buyCard");
			Intent intent = new Intent(mActivity, CardOrderComfirmActivity.class);
			Bundle bundle = new Bundle();
			// The card travels as a Serializable extra under "card", the key
			// CardOrderComfirmActivity reads back.
			bundle.putSerializable("card", card);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
		
	}
}
