/*
 * Shows a delivery worker's settlement figures in a pull-to-refresh list. initView must run before
 * initData, because the fetches that initData starts use lvList and the adapter that initView sets
 * up. A refresh GETs order_calculateOrders.action, replaces the whole list with the response's
 * list and resets apart to 0. A load-more GETs order_lastMonthCalculateOrders.action with apart +
 * 1 and appends the single entry it returns. mCalculateBeanList is the one store that both paths
 * write and the adapter reads, so every change is followed by notifyDataSetChanged.
 */
package com.fenravia.echengma.base.impl.order.postman;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.fenravia.echengma.domain.CalculateBean;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 配送员结算界面
 */
public class PostmanCalculatePager extends BaseNormalPager {

    /**
     * Bound by ViewUtils.inject in initView and null before that, so nothing may touch it earlier.
     */
    @ViewInject(R.id.lv_list_base_with_refresh)
    private PullToRefreshListView lvList;

    /**
     * Created in initData and used by both fetch methods, so no fetch can be started before
     * initData.
     */
    private MyHttpUtils mHttpUtils;
    private Gson gson;
    /**
     * Null until the first successful refresh or load-more; the adapter's getCount treats null as
     * an empty list.
     */
    private List<CalculateBean> mCalculateBeanList;
    private CalculateListAdapter mCalculateListAdapter;


    /**
     * Count of load-more steps that have succeeded since the last successful refresh. Refresh sets
     * it to 0, and load-more sends apart + 1 but stores it only on success. Example: after a
     * refresh it is 0, so the first load-more sends 1; once that succeeds, the next sends 2. A
     * failed load-more leaves it unchanged, so a retry sends the same value.
     */
    private int apart;

    public PostmanCalculatePager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        // Inflate first and inject next, so the @ViewInject field is bound before
        // setListViewRefresh and setAdapter use lvList.
        View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
        ViewUtils.inject(this, view);
        setListViewRefresh();
        mCalculateListAdapter = new CalculateListAdapter();
        lvList.setAdapter(mCalculateListAdapter);
        return view;
    }

    /**
     * 设置下拉刷新控件相关属性
     */
    private void setListViewRefresh() {
        // Pulling down reloads the full list, while reaching the end requests one more step.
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
        mHttpUtils = new MyHttpUtils();
        gson = new Gson();
        getDataFromServer();
    }

    /**
     * 从服务器获取数据
     */
    protected void getDataFromServer() {
        // Without an account no request is sent, and the list is told the refresh did not succeed,
        // the same as on a network failure.
        if (User2Utils.account(mActivity) == null) {
            Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(false);
        } else {
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_calculateOrders.action", null, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Reset together with the list replacement, so the next load-more starts again
                    // at 1.
                    apart = 0;

                    JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);

                    // Replaces rather than appends, so entries added by earlier load-mores are
                    // dropped; a null list shows as empty through getCount.
                    mCalculateBeanList = jsonData.list;

                    mCalculateListAdapter.notifyDataSetChanged();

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
            Toast.makeText(mActivity, "尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(false);
        } else {
            RequestParams params = new RequestParams();
            // Final so the callback can read it; apart itself only advances once the request
            // succeeds.
            final int tempApart = apart + 1;
            params.addQueryStringParameter("apart",""+tempApart);

            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "order_lastMonthCalculateOrders.action",params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);

                    apart = tempApart;

                    // Each successful load-more appends exactly one entry, the lastMonth object of
                    // the response (to a new list when no refresh has succeeded yet).
                    CalculateBean bean=jsonData.lastMonth;

                    if (mCalculateBeanList == null) mCalculateBeanList = new ArrayList<CalculateBean>();
                    mCalculateBeanList.add(bean);

                    mCalculateListAdapter.notifyDataSetChanged();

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
     * 结算列表适配器
     */
    class CalculateListAdapter extends BaseAdapter {
        private BitmapUtils mBitmapUtils;

        public CalculateListAdapter() {
            mBitmapUtils = new BitmapUtils(mActivity);
            // 配置加载中图片
            mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
        }

        @Override
        public int getCount() {
            // Null-safe so the list can be shown before any data has arrived.
            return mCalculateBeanList == null ? 0 : mCalculateBeanList.size();
        }

        @Override
        public CalculateBean getItem(int position) {
            return mCalculateBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are looked up once per inflated row and kept in the tag, so recycled rows
            // skip findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_express_calculate, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_express_calculate_name);
                holder.tvTotalAmount = (TextView) convertView.findViewById(R.id.tv_express_calculate_totalAmount);
                holder.tvTotalMoney = (TextView) convertView.findViewById(R.id.tv_express_calculate_totalMoney);
                holder.tvSuccess = (TextView) convertView.findViewById(R.id.tv_express_calculate_success);
                holder.tvQuestion = (TextView) convertView.findViewById(R.id.tv_express_calculate_question);
                holder.tvNotFinish = (TextView) convertView.findViewById(R.id.tv_express_calculate_notFinish);
                holder.tvRefuse = (TextView) convertView.findViewById(R.id.tv_express_calculate_refuse);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //设置数据
            CalculateBean mCalculateBean = mCalculateBeanList.get(position);
            // Every field is set on each bind because a recycled row still holds the previous
            // item's text. The 尚未完成 label is filled from getCancel.
            holder.tvName.setText(mCalculateBean.getName());
            holder.tvTotalAmount.setText("总单数:"+mCalculateBean.getTotalAmount());
            holder.tvTotalMoney.setText("总金额:"+mCalculateBean.getTotalFee());
            holder.tvSuccess.setText("顺利完成:"+mCalculateBean.getSuccess());
            holder.tvQuestion.setText("异常订单:"+mCalculateBean.getProblem());
            holder.tvRefuse.setText("拒绝接单:"+mCalculateBean.getRefuse());
            holder.tvNotFinish.setText("尚未完成:"+mCalculateBean.getCancel());

            return convertView;
        }
    }

    /**
     * Holds one row's text views so that getView can rebind a recycled row without looking them up
     * again.
     */
    static class ViewHolder {
        public TextView tvName;
        public TextView tvTotalAmount;
        public TextView tvTotalMoney;
        public TextView tvSuccess;
        public TextView tvQuestion;
        public TextView tvNotFinish;
        public TextView tvRefuse;
    }

    /**
     * Gson target shared by both requests: refresh reads only list and load-more reads only
     * lastMonth. A field absent from the JSON stays null.
     */
    static class JsonData {
        public List<CalculateBean> list;
        public CalculateBean lastMonth;
    }
}
