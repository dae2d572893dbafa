/*
 * Shows a pull-to-refresh list of orders fetched from "order_successOrCompleteList.action" and
 * lets the user mark each order as successful or as a problem. A refresh resets the paging cursor
 * fields and replaces the list, while load-more sends the cursor back and appends whatever the
 * server returns. The server's reply always sets the next cursor, and its "done" message hides the
 * footer to stop further loading. Marking an order removes it from the local list and sets
 * reloadNewOrders, so the next load-more turns into a full refresh. The adapter, the click handler
 * and both request paths share mOrderList and the paging fields.
 */
package com.fenravia.echengma.base.impl.order.postman;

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
import com.fenravia.echengma.base.impl.order.OrderShowActivity;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * 点单列表页面Pager
 *
 */
public class OrderCompletePager extends BaseNormalPager implements View.OnClickListener {

    /**
     * The cursor fields from here to checkHasData are sent as query parameters on every list
     * request and then overwritten with the server's values, so the server alone decides how
     * paging moves forward.
     */
    private long lastCheckedId = 0;//用于加载更多，为result_success未确认的最小值或者complete_always确认以后的最小值
    private int pageNum = 1;//第几页
    private int lastNotCheckedId = 0;//用于加载更多，为result_success未确认的最大值
    private int apartToday = 0;//表示第几天，今天将表示0
    private boolean checkHasData = true;//是否还有历史数据查看
    /**
     * Set to true by changeOrderState after an order is removed. getDataFromServer clears it
     * again.
     */
    private boolean reloadNewOrders = false;//是否刷新新订单数据，当有订单数据改变的时候，应该刷新
    /**
     * Set to true when the server answers "done". While it is true, getMoreDataFromServer sends no
     * request. Only a refresh that returns data sets it back to false.
     */
    private boolean hideFooter = false;//底部隐藏标志符
    /**
     * Created in initData along with mHttpUtils. Every response callback depends on both, so no
     * request can be sent before initData has run.
     */
    private Gson gson;

    private MyHttpUtils mHttpUtils;

    @ViewInject(R.id.lv_list_base_with_refresh)
    private PullToRefreshListView lvList;

    /**
     * Reads mOrderList directly, so a call to notifyDataSetChanged is enough after the list is
     * replaced or changed.
     */
    private OrderListAdapter mOrderListAdapter;

    /**
     * Null until the first successful refresh, and set back to null when no account is found. The
     * adapter, the load-more guard and changeOrderState each handle this field.
     */
    private List<Order> mOrderList;// 点单列表数据

    public OrderCompletePager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {

        // ViewUtils.inject fills lvList from the inflated layout through its @ViewInject
        // annotation. It has to run before setListViewRefresh and setAdapter, because both use
        // lvList.
        View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
        ViewUtils.inject(this, view);

        setListViewRefresh();

        // Adapter
        mOrderListAdapter = new OrderListAdapter();

        lvList.setAdapter(mOrderListAdapter);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click position is shifted down by one before indexing mOrderList, so list
                // position 1 opens the first order.
                Intent intent = new Intent(mActivity, OrderShowActivity.class);
                System.out.println(mOrderList.get(position - 1).getId());
                // The id is passed as a string extra under "orderId".
                intent.putExtra("orderId", "" + mOrderList.get(position - 1).getId());
                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Pull-down runs a full reload that resets the cursors. Reaching the bottom runs the
     * cursor-based append.
     */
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

        // getDataFromServer uses lvList and mOrderListAdapter, which initView creates, so initView
        // must have run before initData.
        mHttpUtils = new MyHttpUtils();

        gson = new Gson();

        getDataFromServer();

    }


    // 从服务器获取数据
    public void getDataFromServer() {
        // With no account, the list is emptied and the refresh spinner is stopped, and no request
        // is sent.
        if (User2Utils.account(mActivity) == null) {
            mOrderList = null;
            mOrderListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } else {
            // Resets the cursor to the first page, so a refresh always sends lastNotCheckedId=0,
            // lastCheckedId=0, apartToday=0, pageNum=1 and checkHasData=1, whatever has been
            // loaded before.
            this.lastCheckedId = 0;//用于加载更多，为result_success未确认的最小值或者complete_always确认以后的最小值
            this.pageNum = 1;//第几页
            this.lastNotCheckedId = 0;//用于加载更多，为result_success未确认的最大值
            this.apartToday = 0;//表示第几天，今天将表示0
            checkHasData = true;//是否还有历史数据查看
            reloadNewOrders = false;//是否刷新新订单数据，当有订单数据改变的时候，应该刷新

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("lastNotCheckedId", lastNotCheckedId + "");
            params.addQueryStringParameter("lastCheckedId", lastCheckedId + "");
            params.addQueryStringParameter("apartToday", apartToday + "");
            params.addQueryStringParameter("pageNum", pageNum + "");
            params.addQueryStringParameter("checkHasData", "1");
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_successOrCompleteList.action", params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // 解析结果
                            JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
                                // "done" means the server has no data. On a refresh the old list
                                // stays on screen and only the footer is hidden.
                                if (jsonData.msg != null && jsonData.msg.equals("done")) {
                                    Toast.makeText(mActivity, "数据加载完毕", Toast.LENGTH_SHORT).show();
                                    hideFooter = true;
                                    lvList.onRefreshComplete(true);
                                } else {
                                    // A refresh with data makes load-more possible again after an
                                    // earlier "done".
                                    hideFooter = false;// 非底部
                                    apartToday = jsonData.apartToday;
                                    pageNum = jsonData.pageNum;
                                    lastCheckedId = jsonData.lastCheckedId;
                                    lastNotCheckedId = jsonData.lastNotCheckedId;
                                    // Only the exact string "1" counts as true, and any other
                                    // value stops the history check on the next load-more.
                                    checkHasData = jsonData.checkHasData.equals("1");
                                    // Replaces the whole list with the server's page, which drops
                                    // any rows appended earlier.
                                    mOrderList = jsonData.list;
                                    mOrderListAdapter.notifyDataSetChanged();
                                    lvList.onRefreshComplete(true);
                                }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {

                            // On failure, no field changes and the spinner stops with false. The
                            // cursor fields keep the reset values set before the request.
                            lvList.onRefreshComplete(false);

                        }
                    });
        }
    }

    // 加载更多数据
    public void getMoreDataFromServer() {
        if (User2Utils.account(mActivity) == null) {
            mOrderList = null;
            mOrderListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } else {
            // Skips the request when the footer is hidden or there is nothing to page after. The
            // spinner is still stopped so the list does not stay in the loading state.
            if (hideFooter || mOrderList == null || mOrderList.size() == 0) {
                // 已经移除底部，跳过这一步,防止再次请求数据
                lvList.onRefreshComplete(true);
            } else if (reloadNewOrders) {
                //订单数据改变以后，重新刷新，而不是加载更多
                getDataFromServer();
            } else {
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("lastNotCheckedId", this.lastNotCheckedId + "");
                params.addQueryStringParameter("lastCheckedId", this.lastCheckedId + "");
                params.addQueryStringParameter("apartToday", this.apartToday + "");
                params.addQueryStringParameter("pageNum", this.pageNum + "");
                // The boolean goes back to the server as "1" or "0". A refresh always sends "1".
                if (checkHasData) {
                    params.addQueryStringParameter("checkHasData", "1");
                } else {
                    params.addQueryStringParameter("checkHasData", "0");
                }

                mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_successOrCompleteList.action", params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(
                                    ResponseInfo<String> responseInfo) {
                                // 解析结果
                                JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);

                                // Unlike the refresh path, the loaded rows stay and the footer
                                // stays hidden until the next successful refresh.
                                if (jsonData.msg != null && jsonData.msg.equals("done")) {
                                    Toast.makeText(mActivity, "数据加载完毕", Toast.LENGTH_SHORT).show();
                                    lvList.onRefreshComplete(true);
                                    hideFooter = true;
                                } else {
                                    apartToday = jsonData.apartToday;
                                    pageNum = jsonData.pageNum;
                                    checkHasData = jsonData.checkHasData.equals("1");
                                    // Appends the new page after the rows already shown. The
                                    // cursors are then advanced from the same reply, so the next
                                    // request continues from here.
                                    mOrderList.addAll(jsonData.list);
                                    lastCheckedId = jsonData.lastCheckedId;
                                    lastNotCheckedId = jsonData.lastNotCheckedId;
                                    mOrderListAdapter.notifyDataSetChanged();
                                    lvList.onRefreshComplete(true);
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {

                                lvList.onRefreshComplete(false);
                            }
                        });
            }
        }
    }

    /**
     * One response shape for two kinds of reply. List requests fill the paging fields, list and
     * msg, while the state-change requests are read only for orderId.
     */
    static class JsonData {
        public int apartToday;
        public String checkHasData;
        public int pageNum;
        public List<Order> list;
        public int lastNotCheckedId;
        public int lastCheckedId;
        public String msg;
        public int totalCount;
        public long orderId;
    }

    class OrderListAdapter extends BaseAdapter {

        private BitmapUtils mBitmapUtils;

        /**
         * Rows show the default picture until each order's header image has loaded.
         */
        public OrderListAdapter() {
            mBitmapUtils = new BitmapUtils(mActivity);
            mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can be drawn before the first response
            // arrives or after logout.
            return mOrderList == null ? 0 : mOrderList.size();
        }

        @Override
        public Order getItem(int position) {
            return mOrderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id, so it is not the order's own id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in the view's tag instead of repeating
            // findViewById for each view.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_order,
                        null);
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
            // These three lines fix the panel state for every row, so of the branches below only
            // the success/problem branch runs.
            holder.bottomPayComment.setVisibility(View.GONE);
            holder.bottomAcceptRefuse.setVisibility(View.GONE);
            holder.bottomSuccessProblem.setVisibility(View.VISIBLE);
            // A paid order shows its pay time and other orders show their order time. Each branch
            // sets a color as well, so a recycled row never keeps the red color from an earlier
            // order.
            if (order.getPaid() && order.getPayTime() != null && !order.getPayTime().equals("")) {
                holder.tvTime.setText(order.getPayTime());
                // The number before "小时" is parsed as the hour count, so "3小时…" gives 3 and
                // turns the time red. Counts below 2 keep the half-transparent black, alpha 127 of
                // 255.
                if (order.getStateAndStep().getComplete() == false && order.getPayTime().contains("小时")) {
                    int hour = Integer.parseInt(order.getPayTime().substring(0, order.getPayTime().indexOf("小时")));
                    if (2 <= hour) {
                        holder.tvTime.setTextColor(Color.RED);
                    } else {
                        holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                    }
                } else {
                    holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                }
            } else {
                holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                holder.tvTime.setText(order.getTime());
            }
            // Clears text left over from a recycled row before the branches below set it again.
            holder.tvErrorInfo.setText(null);
            holder.tvPayAccount.setText(null);
            holder.tvName.setText(order.getName());
            mBitmapUtils.display(holder.ivHeader, order.getHeaderImage());
            if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {
                holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
                boolean hideBtnComment = order.getStateAndStep().getSteps().contains("5");
                holder.btnComment.setVisibility(hideBtnComment ? View.GONE : View.VISIBLE);
                holder.btnPay.setVisibility(order.getPaid() ? View.GONE : View.VISIBLE);
            } else if (holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE) {
                holder.tvAddressAR.setText(order.getTempAddress());
                if (order.getStateAndStep().getStepNow() == GlobalConstants.orderSubmit && order.getPaid() == true) {
                    holder.btnAccept.setVisibility(View.VISIBLE);
                    holder.btnRefuse.setVisibility(View.VISIBLE);
                } else {
                    holder.btnAccept.setVisibility(View.GONE);
                    holder.btnRefuse.setVisibility(View.GONE);
                }
            } else if (holder.bottomSuccessProblem.getVisibility() == View.VISIBLE) {
                holder.tvErrorInfo.setText(order.getStateAndStep().getReasonOfStop());
                // The buyer's email appears only for stopped orders, and other rows get null.
                holder.tvPayAccount.setText(order.getStateAndStep().getStop() ? order.getBuyer_email() : null);
                holder.tvAddressSP.setText(order.getTempAddress());
                if (order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")) {
                    //已停止，未含步骤9：只显示成功按钮
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (order.getStateAndStep().getStop() && order.getStateAndStep().getSteps().contains("9")) {
                    //已停止，含步骤9：隐藏按钮
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (!order.getStateAndStep().getStop() && !order.getStateAndStep().getSteps().contains("9")) {
                    //未停止，未含步骤9：显示成功和异常按钮
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.VISIBLE);
                } else if (!order.getStateAndStep().getStop() && order.getStateAndStep().getSteps().contains("9")) {
                    //未停止，含步骤9：隐藏按钮
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                }
            }
            // The pay/comment panel is GONE here, so the order id is put in front, e.g. id 42 with
            // total 18.5 shows "42 ￥18.5".
            String totalMoney = holder.bottomPayComment.getVisibility() == View.GONE ? (order.getId() + " ￥" + order.getTotalMoney()) : ("￥" + order.getTotalMoney());
            holder.tvTotalMoney.setText(totalMoney);
            holder.tvSellerName.setText(order.getSeller().getName());

            // Each button carries its row's order in its tag, which onClick reads to find the
            // order id.
            holder.btnSuccess.setOnClickListener(OrderCompletePager.this);
            holder.btnSuccess.setTag(order);
            holder.btnProblem.setOnClickListener(OrderCompletePager.this);
            holder.btnProblem.setTag(order);
            return convertView;
        }
    }

    /**
     * Both buttons share this one listener. The view id picks the action and the tag supplies the
     * order.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Order order = (Order) v.getTag();
        switch (viewId) {
            case R.id.btn_order_success:
                //点单成功按钮被点击，直接提交成功状态
                completeOrder("" + order.getId());
                break;
            case R.id.btn_order_problem:
                problemOrder("" + order.getId());
                break;

            default:
                break;
        }
    }

    /**
     * Asks for confirmation before marking a problem. Cancel only closes the dialog, while confirm
     * sends the request and then closes it.
     */
    private void problemOrder(final String orderId) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText("确定标记异常？")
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
                        changeOrderState(orderId, "order_problemOrder.action");

                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Marking success needs no confirmation and sends the request at once.
     */
    private void completeOrder(final String orderId) {
        changeOrderState(orderId, "order_successOrder.action");
    }

    /**
     * Does nothing when no one is logged in. Failures are ignored too, so the row stays in the
     * list.
     */
    private void changeOrderState(String orderId, String urlStr) {
        if (User2Utils.account(mActivity) != null) {

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("id", orderId);

            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, urlStr, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // 解析结果
                    JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
                    // An orderId of 0 in the reply leaves the list untouched. Otherwise the first
                    // row whose id matches is removed, the list is redrawn, and the next load-more
                    // becomes a full refresh.
                    if (jsonData.orderId != 0) {
                        for (int i = 0; i < mOrderList.size(); i++) {
                            Order order = mOrderList.get(i);
                            long id = order.getId();
                            if (id == jsonData.orderId) {
                                mOrderList.remove(i);
                                mOrderListAdapter.notifyDataSetChanged();
                                reloadNewOrders = true;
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

    /**
     * Holds the looked-up views of one row, stored as the row view's tag.
     */
    static class ViewHolder {
        public ImageView ivHeader;
        public TextView tvName;
        public TextView tvSellerName;
        public TextView tvErrorInfo;
        public TextView tvPayAccount;
        public TextView tvTime;
        public TextView tvTotalMoney;
        public Button btnPay;
        public Button btnComment;
        public Button btnAccept;
        public Button btnRefuse;
        public Button btnSuccess;
        public Button btnProblem;
        public TextView tvAddressAR;
        public TextView tvAddressSP;
        public RelativeLayout bottomPayComment;
        public RelativeLayout bottomAcceptRefuse;
        public RelativeLayout bottomSuccessProblem;
    }
}
