/*
 * Lists the signed-in user's express orders in a pull-to-refresh list and opens detail or comment
 * screens from it. A refresh GETs express_list.action without parameters and replaces
 * mExpressList. A load-more sends the id of the last loaded order as lastId, appends the next
 * batch, and stops once the list holds totalCount entries. lastId and totalCount are the paging
 * state that both paths share and update from each successful response. A broadcast carrying
 * ACTION_NAME reruns the refresh, and a static field lets each new page unregister the previous
 * page's receiver on the same activity.
 */
package com.fenravia.echengma.base.impl.orderPager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.fenravia.echengma.base.impl.express.ExpressCommentActivity;
import com.fenravia.echengma.base.impl.express.ExpressShowActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

/**
 * Implements OnClickListener so that the comment and pay buttons of every row share one handler,
 * onClick, which identifies the row by the button's tag.
 */
public class ExpressOrderListPager extends BaseNormalPager implements View.OnClickListener {
    //订单列表广播的Action名
    public static final String ACTION_NAME = "reflesh_expressList";
    @ViewInject(R.id.lv_list_base_with_refresh)
    private PullToRefreshListView lvList;

    private MyHttpUtils mHttpUtils;
    private List<Express> mExpressList;
    private Gson gson;
    private ExpressListAdapter mExpressListAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The page registered last: SmartServicePager builds new pages on every 订单 choice, and the new
     * one ends the old one's receiver.
     */
    private static ExpressOrderListPager sLastPager;

    /**
     * Id of the last order held, sent as the lastId parameter on load-more. It keeps its old value
     * when a refresh returns no orders.
     */
    private long lastId;
    /**
     * Server-reported total. Load-more only sends a request while fewer orders than this are
     * loaded.
     */
    private int totalCount;

    public ExpressOrderListPager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        // Inflate then inject, so lvList is bound before the refresh listener, adapter and click
        // listener are attached to it.
        View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
        ViewUtils.inject(this, view);
        setListViewRefresh();
        mExpressListAdapter = new ExpressListAdapter();
        lvList.setAdapter(mExpressListAdapter);
        //快递列表点击事件处理
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Click positions include header rows. The guard ignores header and footer rows, then
            // the order is read at position - 1, and its id is passed as the string extra
            // expressId along with hideBottom false.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击头部或尾部条目时不处理
                if (position < lvList.getHeaderViewsCount() || position - lvList.getHeaderViewsCount() >= mExpressListAdapter.getCount()) {
                    return;
                }
                //打开快递详情界面
                Intent intent = new Intent(mActivity, ExpressShowActivity.class);
                System.out.println(mExpressList.get(position - 1).getId());
                intent.putExtra("expressId", mExpressList.get(position - 1).getId() + "");
                intent.putExtra("hideBottom", false);
                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * 设置下拉刷新控件相关属性
     */
    private void setListViewRefresh() {
        // A pull-down reloads from the start, while reaching the end continues from lastId.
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
        // mHttpUtils and gson must exist before any fetch. The first refresh is started before the
        // receiver is registered.
        mHttpUtils = new MyHttpUtils();
        gson = new Gson();
        getDataFromServer();
        rigisterMyBroadcast();
    }

    /**
     * 注册并实现广播接收器
     */
    private void rigisterMyBroadcast() {
        // Any broadcast carrying ACTION_NAME triggers a full reload, including one sent while the
        // list is showing.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ExpressOrderListPager.ACTION_NAME)) {
                    getDataFromServer();
                }
            }

        };
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ExpressOrderListPager.ACTION_NAME);
        //注册广播
        // A receiver on an activity that was destroyed is gone already.
        if (sLastPager != null && sLastPager.mActivity == mActivity) {
            // Only one receiver per activity is kept registered, so repeated pages do not stack
            // reloads for a single broadcast.
            mActivity.unregisterReceiver(sLastPager.mBroadcastReceiver);
        }
        // Recorded before registering so that the next page created on this activity can find and
        // unregister this receiver.
        sLastPager = this;
        mActivity.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 从服务器获取数据
     */
    protected void getDataFromServer() {
        if (User2Utils.account(mActivity) == null) {
            // When logged out, the list is cleared and shown empty, and the refresh completes as
            // successful without a message.
            mExpressList = null;
            mExpressListAdapter.notifyDataSetChanged();
            lvList.onRefreshComplete(true);
        } else {
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "express_list.action", null, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String result = responseInfo.result;


                    JsonData jsonData = gson.fromJson(result, JsonData.class);

                    // Replaces the previous list, including any pages appended by load-more; a
                    // null list shows as empty.
                    mExpressList = jsonData.list;

                    mExpressListAdapter.notifyDataSetChanged();

                    // lastId only moves when the new list has orders, and it then points at the
                    // last one.
                    if (mExpressList != null && mExpressList.size() > 0) {
                        lastId = mExpressList.get(mExpressList.size() - 1).getId();
                    }

                    // Taken from every refresh so that the load-more limit follows the server's
                    // current count.
                    totalCount = jsonData.totalCount;

                    //设置下拉刷新控件状态
                    lvList.onRefreshComplete(true);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();

                    //提示:网络连接失败
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();

                    //设置下拉刷新控件状态
                    lvList.onRefreshComplete(false);
                }
            });
        }
    }

    /**
     * 从服务器加载更多数据
     */
    protected void getMoreDataFromServer() {
        if (User2Utils.account(mActivity) == null) {
            // When logged out, load-more also clears the list, and unlike refresh it tells the
            // user why.
            mExpressList = null;
            mExpressListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } else if (mExpressList == null || mExpressList.size() >= totalCount) {
            // Reached when nothing is loaded yet or the list already holds totalCount orders.
            // Example: with totalCount 25 and 25 loaded, this message shows and no request is
            // sent; with 20 loaded, the request goes out.
            Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true);
        } else {
            RequestParams params = new RequestParams();

            // The server is asked for the orders that follow this id.
            params.addQueryStringParameter("lastId", lastId + "");

            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "express_list.action",params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);

                    // The new batch goes after the orders already shown, keeping their order.
                    mExpressList.addAll(jsonData.list);

                    mExpressListAdapter.notifyDataSetChanged();

                    totalCount = jsonData.totalCount;
                    // lastId moves to the last order now held, so the next load-more continues
                    // after it.
                    lastId = mExpressList.get(mExpressList.size() - 1).getId();
                    //设置下拉刷新控件状态
                    lvList.onRefreshComplete(true);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    //提示:网络连接失败
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                    //设置下拉刷新控件状态
                    lvList.onRefreshComplete(false);
                }
            });
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // Each button's tag is the Express bound to its row in getView. Comment opens the comment
        // screen, while pay only prints.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btn_comment://评论
                System.out.println("评论:" + v.getTag());
                commentUI((Express) v.getTag());
                break;
            case R.id.btn_pay://支付
                System.out.println("支付:" + v.getTag());
                break;
        }
    }

    /**
     * 跳转到评论界面
     */
    private void commentUI(Express express) {
        // Only completed orders can be commented on; any other order gets a long message and no
        // screen change.
        if (!express.getStateAndStep().getComplete()) {
            Toast.makeText(mActivity, "订单尚未完成,尚不能评论", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(mActivity, ExpressCommentActivity.class);
            Bundle bundle = new Bundle();
            // The Express is handed over whole as a Serializable extra under the key express.
            bundle.putSerializable("express", express);
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
        }

    }

    /**
     * 我的快递列表ListView适配器
     */
    class ExpressListAdapter extends BaseAdapter {
        private BitmapUtils mBitmapUtils;

        public ExpressListAdapter() {
            mBitmapUtils = new BitmapUtils(mActivity);
            // 配置加载中图片
            mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
        }

        @Override
        public int getCount() {
            // Null-safe so the list can be shown before any data has arrived or after logout
            // clears it.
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

            // Row views are looked up once per inflated row and kept in the tag for reuse.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_express, null);
                holder = new ViewHolder();
                //支付评论栏
                holder.bottomPayComment = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_pay_comment);
                holder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
                holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);
                //接单拒绝栏
                holder.bottomAcceptRefuse = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_accept_refuse);
                holder.btnAccept = (Button) convertView.findViewById(R.id.btn_express_accept);
                holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_express_refuse);
                //完成异常栏
                holder.bottomSuccessProblem = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_success_problem);
                holder.btnSuccess = (Button) convertView.findViewById(R.id.btn_express_success);
                holder.btnProblem = (Button) convertView.findViewById(R.id.btn_express_problem);
                //文本设置
                holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header_order);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_express_total_cost);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_order);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_express_info);
                holder.tvErrorInfo = (TextView) convertView.findViewById(R.id.tv_express_errorInfo);
                holder.tvPayAccount = (TextView) convertView.findViewById(R.id.tv_client_pay_account);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Express express = getItem(position);

            //默认显示底部支付和评论
            holder.bottomPayComment.setVisibility(View.VISIBLE);
            // Rows are recycled, so all three bottom bars are reset on each bind: pay/comment is
            // shown and the other two are hidden.
            holder.bottomAcceptRefuse.setVisibility(View.GONE);
            holder.bottomSuccessProblem.setVisibility(View.GONE);
            //设置订单发布时间
            holder.tvTime.setText(express.getPostTime());
            //显示费用
            if (holder.bottomPayComment.getVisibility() == View.GONE) {
                holder.tvName.setText(express.getId() + " 免费");
            } else {
                holder.tvName.setText("免费");
            }
            // Cleared so that a recycled row does not keep an earlier order's pay account text.
            holder.tvPayAccount.setText(null);

            //配置头像
            mBitmapUtils.display(holder.ivHeader, express.getHeader());
            //设置订单摘要
            if (express.getContent() != null && express.getContent().length() > 20) {
                // Content longer than 20 characters is cut to its first 10 plus "...", so a
                // 25-character text shows as 13 characters. Content of 20 characters or fewer is
                // shown whole.
                String source = express.getContent();
                source = source.substring(0, 10) + "...";
                holder.tvInfo.setText(source);
            } else {
                holder.tvInfo.setText(express.getContent());
            }

            //显示订单中止原因
            holder.tvErrorInfo.setText(express.getStateAndStep().getReasonOfStop());
            //设置显示状态
            if (express.getStateAndStep().getSteps().contains("5")) {
                // The comment button is hidden when the steps value contains "5" and shown
                // otherwise. Both branches are set because the row may be recycled.
                holder.btnComment.setVisibility(View.GONE);
            } else {
                holder.btnComment.setVisibility(View.VISIBLE);
            }
            holder.btnPay.setVisibility(View.GONE);

            //配置头像
            mBitmapUtils.display(holder.ivHeader, express.getHeader());

            //设置按钮的点击监听和tag
            holder.btnComment.setOnClickListener(ExpressOrderListPager.this);
            // Tags are reset on each bind so that a recycled button carries the current row's
            // Express, which onClick reads.
            holder.btnComment.setTag(express);
            holder.btnPay.setOnClickListener(ExpressOrderListPager.this);
            holder.btnPay.setTag(express);


            return convertView;
        }
    }

    /**
     * Holds one row's bars, buttons and text views so getView can rebind a recycled row without
     * looking them up again.
     */
    static class ViewHolder {
        //支付评论栏
        public RelativeLayout bottomPayComment;
        public Button btnComment;
        public Button btnPay;
        //接单拒绝栏
        public RelativeLayout bottomAcceptRefuse;
        public Button btnAccept;
        public Button btnRefuse;
        //完成异常栏
        public RelativeLayout bottomSuccessProblem;
        public Button btnSuccess;
        public Button btnProblem;

        public ImageView ivHeader;
        public TextView tvTime;
        //文本设置
        public TextView tvName;
        public TextView tvPayAccount;
        public TextView tvInfo;
        public TextView tvErrorInfo;
    }

    /**
     * Gson target for both refresh and load-more responses; totalCount is 0 when the JSON lacks
     * it.
     */
    static class JsonData {
        public List<Express> list;
        public int totalCount;
    }

}
