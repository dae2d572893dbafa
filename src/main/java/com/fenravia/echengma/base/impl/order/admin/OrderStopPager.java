/*
 * Shows a pull-to-refresh list of orders fetched from "order_refundOrders.action" for the
 * logged-in account, fetching later pages by the id of the last loaded order. initView inflates
 * the layout, injects lvList, attaches the adapter and the refresh, load-more and item-click
 * listeners, and initData then creates the HTTP helper and Gson and loads the first page. A
 * refresh replaces mOrderList, a load-more appends to it, and both update lastId and totalCount,
 * which decide whether another page is requested. OrderListAdapter binds each Order into a
 * recycled row through ViewHolder, tagging the comment and pay buttons with their Order so clicks
 * reach this pager's onClick.
 */
package com.fenravia.echengma.base.impl.order.admin;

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
import com.fenravia.echengma.base.impl.order.OrderShowActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * @des 终止订单
 */
public class OrderStopPager extends BaseNormalPager implements View.OnClickListener {
    /**
     * ViewUtils.inject in initView fills the field below from the inflated view, so lvList is null
     * until initView has run.
     */
    @ViewInject(R.id.lv_list_base_with_refresh)

    private PullToRefreshListView lvList;
    /**
     * Null until a first load succeeds, and reset to null when no account is found; the adapter
     * counts null as zero rows.
     */
    private List<Order> mOrderList;
    private OrderListAdapter mOrderListAdapter;

    /**
     * Created in initData, not in initView, so a refresh or load-more fired before initData has
     * run would find this and gson still null.
     */
    private MyHttpUtils mHttpUtils;
    private Gson gson;
    /**
     * Paging cursor sent as the "lastId" query parameter on load-more; it holds the id of the last
     * order in mOrderList.
     */
    private long lastId;// 最后一条记录的id
    /**
     * Total reported by the server; load-more only sends a request while fewer orders than this
     * are loaded, e.g. 10 loaded of 25.
     */
    private int totalCount; //总的记录数

    public OrderStopPager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        // Inflated with a null root, so the caller attaches the returned view.
        View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
        // Must run before setListViewRefresh and setAdapter, which both dereference lvList.
        ViewUtils.inject(this, view);
        setListViewRefresh();
        mOrderListAdapter = new OrderListAdapter();
        lvList.setAdapter(mOrderListAdapter);
        // A tap opens OrderShowActivity with the order id passed as a String extra named
        // "orderId".
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, OrderShowActivity.class);
                System.out.println(mOrderList.get(position - 1).getId());
                // List position p maps to mOrderList index p - 1, so tapping position 1 opens the
                // first loaded order.
                intent.putExtra("orderId", "" + mOrderList.get(position - 1).getId());
                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    private void setListViewRefresh() {
        // Pull-down reloads the first page; reaching the end asks for the next page.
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
     * 数据处理
     */
    @Override
    public void initData() {
        // Gson and the HTTP helper are built here once and reused by every later refresh and
        // load-more.
        mHttpUtils = new MyHttpUtils();
        gson = new Gson();
        getDataFromServer();
    }

    /**
     * 从服务器获取数据
     */
    protected void getDataFromServer() {
        // Without an account the list is emptied rather than left showing the previous account's
        // orders, and the refresh indicator is still closed.
        if (User2Utils.account(mActivity) == null) {
            mOrderList = null;
            mOrderListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } else {
            // No parameters are sent, so the server returns its first page; lastId is only added
            // on load-more.
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
                    "order_refundOrders.action", null, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String result = responseInfo.result;
                            // 使用gson解析
                            JsonData jsonData = gson.fromJson(result, JsonData.class);
                            // A null or empty list leaves mOrderList, lastId and totalCount as
                            // they were, so the rows on screen stay visible.
                            if (jsonData.list != null && jsonData.list.size() > 0) {
                                // The parsed list object itself becomes mOrderList, and later
                                // pages are appended to it with addAll.
                                mOrderList = jsonData.list;
                                // 刷新界面
                                mOrderListAdapter.notifyDataSetChanged();

                                // 获得最后一个记录的id
                                if (mOrderList != null && mOrderList.size() > 0) {
                                    // Resets the cursor so the next load-more continues after the
                                    // last order of this fresh page.
                                    lastId = mOrderList.get(mOrderList.size() - 1).getId();
                                }
                                totalCount = jsonData.totalCount;
                                lvList.onRefreshComplete(true);
                            } else {
                                lvList.onRefreshComplete(true);
                                Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            error.printStackTrace();
                            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                            // false is passed only on HTTP failure; every other path, including
                            // empty results, passes true.
                            lvList.onRefreshComplete(false);
                        }
                    });
        }
    }

    /**
     * 从服务器获取更多数据
     */
    protected void getMoreDataFromServer() {
        if (User2Utils.account(mActivity) == null) {
            mOrderList = null;
            mOrderListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } // 判断是否有下一页数据
        else if (mOrderList != null && mOrderList.size() < totalCount) {
            RequestParams params = new RequestParams();
            // The id of the current last order goes as the cursor; the server's reply is appended,
            // not merged, so any overlap would show twice.
            params.addQueryStringParameter("lastId", lastId + "");
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET,
                    "order_refundOrders.action", params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
                            if (jsonData.list != null && jsonData.list.size() > 0) {
                                mOrderList.addAll(jsonData.list);
                                mOrderListAdapter.notifyDataSetChanged();
                                // totalCount is refreshed from every page, so a changed server
                                // total changes when paging stops.
                                totalCount = jsonData.totalCount;
                                // 获得最后一个记录的id
                                lastId = mOrderList.get(mOrderList.size() - 1).getId();
                                lvList.onRefreshComplete(true);
                            } else {
                                lvList.onRefreshComplete(true);
                                Toast.makeText(mActivity, "暂时无数据", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            error.printStackTrace();
                            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                            lvList.onRefreshComplete(false);
                        }
                    });
        } else {
            Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Order that getView bound to the button, so the log shows which order was
        // tapped.
        int id = v.getId();
        switch (id) {
            case R.id.btn_comment:
                System.out.println("评论:" + v.getTag());
                break;
            case R.id.btn_pay:
                System.out.println("支付:" + v.getTag());
                break;
        }
    }

    /**
     * Gson fills these two public fields by matching JSON keys of the same names; a missing key
     * leaves list null, which both callbacks check.
     */
    static class JsonData {
        public int totalCount;
        public List<Order> list;
    }

    // 列表项的适配器
    class OrderListAdapter extends BaseAdapter {

        /**
         * One loader per adapter, shared by every row to fetch header images.
         */
        private BitmapUtils mBitmapUtils;

        public OrderListAdapter() {
            mBitmapUtils = new BitmapUtils(mActivity);
            // 设置正在加载时显示的默认图片
            mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, which is how the logged-out case clears the screen.
            return mOrderList == null ? 0 : mOrderList.size();
        }

        @Override
        public Order getItem(int position) {
            // Only called with positions below getCount, so the list is non-null whenever this
            // runs.
            return mOrderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position stands in for it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the layout once and caches all child views in a ViewHolder stored
            // as the row's tag; a recycled row reuses that holder.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_order, null);

                holder = new ViewHolder();
                holder.bottomPayComment = (RelativeLayout) convertView.findViewById(R.id.rl_order_item_bottom_pay_comment);
                holder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
                holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);

                holder.bottomAcceptRefuse = (RelativeLayout) convertView.findViewById(R.id.rl_order_item_bottom_accept_refuse);
                holder.btnAccept = (Button) convertView.findViewById(R.id.btn_order_accept);
                holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_order_refuse);


                holder.bottomSuccessProblem = (RelativeLayout) convertView.findViewById(R.id.rl_order_item_bottom_success_problem);
                holder.btnSuccess = (Button) convertView.findViewById(R.id.btn_order_success);
                holder.btnProblem = (Button) convertView.findViewById(R.id.btn_order_problem);

                holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header_order);


                holder.tvTotalMoney = (TextView) convertView.findViewById(R.id.tv_order_total_cost);
                holder.tvSellerName = (TextView) convertView.findViewById(R.id.tv_header_name);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_order);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_order_info);
                holder.tvErrorInfo = (TextView) convertView.findViewById(R.id.tv_order_errorInfo);
                holder.tvPayAccount = (TextView) convertView.findViewById(R.id.tv_client_pay_account);

                holder.tvAddressAR = (TextView) convertView.findViewById(R.id.tv_order_address_ar);
                holder.tvAddressSP = (TextView) convertView.findViewById(R.id.tv_order_address_sp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Order order = getItem(position);

            // Each bind sets the visibility of all three bottom bars because a recycled row keeps
            // whatever the previous order left.
            holder.bottomPayComment.setVisibility(View.GONE);
            holder.bottomAcceptRefuse.setVisibility(View.GONE);
            holder.bottomSuccessProblem.setVisibility(View.VISIBLE);

            // time settings here

            if (order.getPaid() && order.getPayTime() != null && !order.getPayTime().equals("")) {
                holder.tvTime.setText(order.getPayTime());
                // Red is only considered for incomplete orders whose pay time contains "小时"; "1小时"
                // stays grey.
                if (!order.getStateAndStep().getComplete() && order.getPayTime().contains("小时")) {
                    // The number before "小时" is the hour count: "3小时" gives 3 and turns the text red.
                    if (2 <= Integer.parseInt(order.getPayTime().substring(0, order.getPayTime().indexOf("小时")))) {
                        holder.tvTime.setTextColor(Color.RED);
                    } else {
                        holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                    }
                } else {
                    // The colour is set on every path because a recycled row could still be red
                    // from an earlier order.
                    holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                }
            } else {
                holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                holder.tvTime.setText(order.getTime());
            }

            // Cleared first so a recycled row shows none of the previous order's error or account
            // text.
            holder.tvErrorInfo.setText(null);
            holder.tvPayAccount.setText(null);
            holder.tvName.setText(order.getName());

            // IMAGE settings
            mBitmapUtils.display(holder.ivHeader, order.getHeaderImage());

            // set info bottom && address
            if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {
                holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
                // TODO:handle null pointer exception
                boolean hideBtnComment = order.getStateAndStep().getSteps().contains("5");
                holder.btnComment.setVisibility(hideBtnComment ? View.GONE : View.VISIBLE);
                holder.btnPay.setVisibility(order.getPaid() ? View.GONE : View.VISIBLE);
            } else if (holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE) {
                holder.tvAddressAR.setText(order.getTempAddress());
                if (order.getStateAndStep().getStepNow() == GlobalConstants.orderSubmit && order.getPaid()) {
                    holder.btnAccept.setVisibility(View.VISIBLE);
                    holder.btnRefuse.setVisibility(View.VISIBLE);
                } else {
                    holder.btnAccept.setVisibility(View.GONE);
                    holder.btnRefuse.setVisibility(View.GONE);
                }
            } else if (holder.bottomSuccessProblem.getVisibility() == View.VISIBLE) {
                // The pay account (buyer e-mail) is shown only for stopped orders; otherwise the
                // field is cleared.
                holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
                holder.tvPayAccount.setText(order.getStateAndStep().getStop() ? order.getBuyer_email() : null);
                holder.tvAddressSP.setText(order.getTempAddress());
                if (order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (order.getStateAndStep().getStop() && order.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (!order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.VISIBLE);
                } else if (!order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                }

            }

            // When the pay/comment bar is hidden the order id prefixes the amount, e.g. id 42 and
            // total 15 give "42 ￥15"; otherwise only "￥15" is shown.
            String totalCost = (holder.bottomPayComment.getVisibility() == View.GONE ?
                    (order.getId() + " ￥" + order.getTotalMoney()) : ("￥" + order.getTotalMoney()));
            holder.tvTotalMoney.setText(totalCost);
            holder.tvSellerName.setText(order.getSeller().getName());


            // The pager itself handles clicks, and the bound Order is put in the tag so onClick
            // can tell rows apart.
            holder.btnComment.setOnClickListener(OrderStopPager.this);
            holder.btnComment.setTag(order);

            holder.btnPay.setOnClickListener(OrderStopPager.this);
            holder.btnPay.setTag(order);

            holder.btnSuccess.setVisibility(View.GONE);
            holder.btnProblem.setVisibility(View.GONE);
            return convertView;
        }

    }

    /**
     * 列表项控件的缓存
     */
    static class ViewHolder {
        /**
         * The three bottom bars are alternatives; getView decides which is visible for each order.
         */
        public RelativeLayout bottomPayComment, bottomSuccessProblem, bottomAcceptRefuse; //底部
        /**
         * Comment and pay are routed to the pager's onClick; the others are only shown or hidden
         * here.
         */
        public Button btnComment, btnPay, btnSuccess, btnProblem, btnAccept, btnRefuse; //点击逻辑

        public ImageView ivHeader;
        public TextView tvTotalMoney, tvSellerName, tvTime, tvName, tvErrorInfo, tvPayAccount, tvAddressAR, tvAddressSP;


    }
}
