/*
 * Shows the expresses returned by express_submitList.action for the logged-in account, with
 * pull-down refresh, pull-up paging, and accept and refuse buttons on each row. initData's first
 * fetch notifies the adapter that initView creates, so initView must run first. A refresh replaces
 * mExpressList and records lastId and totalCount. Load-more sends lastId and appends rows while
 * the list is shorter than totalCount. Accept and refuse go from onClick to changeExpressState,
 * which removes the row whose id the server echoes back. Every request first checks
 * User2Utils.account, and when that returns null the list is cleared instead.
 */
package com.fenravia.echengma.base.impl.express.expressman;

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
import com.fenravia.echengma.base.impl.express.ExpressShowActivity;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.global.GlobalConstants;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;
import com.fenravia.echengma.view.PullToRefreshListView;

import java.util.List;

public class ExpressSubmitPager extends BaseNormalPager implements View.OnClickListener {
    @ViewInject(R.id.lv_list_base_with_refresh)
    private PullToRefreshListView lvList;
    /**
     * Total number of expresses as reported by the server. Load-more only requests another page
     * while mExpressList holds fewer rows than this.
     */
    private int totalCount;
    /**
     * Id of the last row in mExpressList, sent as the lastId query parameter by load-more. It is
     * updated after each non-empty refresh or load-more.
     */
    private long lastId;
    private MyHttpUtils mHttpUtils;
    private Gson gson;
    /**
     * Rows shown by the adapter. It is null before the first load and after a logged-out refresh,
     * and the adapter counts that as zero rows. Refresh replaces it, load-more appends to it and
     * changeExpressState removes from it.
     */
    private List<Express> mExpressList;
    private ExpressListAdapter mExpressListAdapter;

    public ExpressSubmitPager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        View view = View.inflate(mActivity, R.layout.list_view_flx_fresh, null);
        // Injection fills lvList from its @ViewInject annotation, so it must run before
        // setListViewRefresh and setAdapter use lvList.
        ViewUtils.inject(this, view);

        setListViewRefresh();

        // The adapter reads mExpressList directly instead of holding a copy, so each change to
        // that field below is followed by notifyDataSetChanged.
        mExpressListAdapter = new ExpressListAdapter();
        lvList.setAdapter(mExpressListAdapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is reduced by one before indexing mExpressList, so list
                // position 1 opens the first express. Its id is passed as a String extra under the
                // key expressId.
                Intent intent = new Intent(mActivity, ExpressShowActivity.class);
                System.out.println(mExpressList.get(position - 1).getId());
                intent.putExtra("expressId", mExpressList.get(position - 1).getId() + "");

                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    private void setListViewRefresh() {
        //下拉刷新、上拉加载更多
        lvList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 获取服务器完整数据
                getDataFromServer();
            }

            @Override
            public void onLoadMore() {
                // 获取更多数据
                getMoreDataFromServer();
            }
        });
    }

    @Override
    public void initData() {
        // 加载网络数据
        mHttpUtils = new MyHttpUtils();
        gson = new Gson();

        getDataFromServer();// 加载网络数据
    }

    /**
     * 加载下拉刷新的网络的数据
     */
    protected void getDataFromServer() {
        // With no logged-in account, the list is cleared and redrawn instead of fetched. The
        // gesture is still completed, so the list does not stay in its loading state.
        if (User2Utils.account(mActivity) == null) {
            mExpressList = null;
            mExpressListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true); // 千万记得调用，数据加载完毕
        } else {
            // Sent without lastId, unlike the load-more request. The parsed list replaces
            // mExpressList instead of being appended to it.
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "express_submitList.action", null,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String result = responseInfo.result;

                            // The body is parsed into JsonData, and only submitList and totalCount
                            // are read here. A null submitList leaves the adapter with zero rows.
                            JsonData jsonData = gson.fromJson(result, JsonData.class);
                            mExpressList = jsonData.submitList;

                            mExpressListAdapter.notifyDataSetChanged();

                            if (jsonData.submitList != null && jsonData.submitList.size() > 0) {
                                if (mExpressList != null && mExpressList.size() > 0) {
                                    // lastId becomes the id of the final row. For example, rows
                                    // with ids 41, 40, 37 give lastId 37, which the next load-more
                                    // sends.
                                    lastId = mExpressList.get(mExpressList.size() - 1)
                                            .getId();
                                }
                                // totalCount is only taken from a non-empty page. On an empty page
                                // it keeps its previous value.
                                totalCount = jsonData.totalCount;

                                lvList.onRefreshComplete(true); // 数据加载完毕
                                if (mExpressList == null || mExpressList.size() == 0) {
                                    Toast.makeText(mActivity, "无新快递", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                lvList.onRefreshComplete(true); // 数据加载完毕
                                Toast.makeText(mActivity, "无新快递", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A failed refresh keeps the previous mExpressList, lastId and
                            // totalCount, and shows the library's message text.
                            error.printStackTrace();
                            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                            lvList.onRefreshComplete(false); // 数据加载失败
                        }
                    });
        }
    }

    /**
     * 加载更多数据
     */
    protected void getMoreDataFromServer() {
        // The logged-out case is handled exactly as in getDataFromServer, which clears the list
        // even while paging.
        if (User2Utils.account(mActivity) == null) {
            mExpressList = null;
            mExpressListAdapter.notifyDataSetChanged();
            Toast.makeText(mActivity, "你尚未登录", Toast.LENGTH_SHORT).show();
            lvList.onRefreshComplete(true); // 千万记得调用，数据加载完毕
        } else {
            // 校验是否还有下一页
            if (mExpressList != null && mExpressList.size() < totalCount) {
                RequestParams params = new RequestParams();
                // lastId tells the server where the already-loaded rows end, and it is the only
                // parameter this request adds.
                params.addQueryStringParameter("lastId", lastId + "");

                mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "express_submitList.action",
                        params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                JsonData jsonData = gson.fromJson(responseInfo.result,
                                        JsonData.class);

                                if (jsonData.submitList != null && jsonData.submitList.size() > 0) {
                                    // New rows are placed after the existing ones. For example,
                                    // appending ids 36 and 35 after lastId 37 moves lastId to 35
                                    // on the line below.
                                    mExpressList.addAll(jsonData.submitList); // 在原来的集合上追加数据
                                    mExpressListAdapter.notifyDataSetChanged();

                                    // totalCount is refreshed from every non-empty page, so the
                                    // next paging check compares against the server's latest
                                    // count.
                                    totalCount = jsonData.totalCount;

                                    lastId = mExpressList.get(mExpressList.size() - 1).getId();

                                    lvList.onRefreshComplete(true); // 数据加载完毕
                                } else {
                                    // An empty page leaves mExpressList, lastId and totalCount
                                    // unchanged, so a later pull-up repeats the same request.
                                    lvList.onRefreshComplete(true); // 数据加载完毕
                                    Toast.makeText(mActivity, "无新快递", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                error.printStackTrace();
                                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                                lvList.onRefreshComplete(false); // 数据加载失败
                            }
                        });
            } else {
                Toast.makeText(mActivity, "没有更多数据了", Toast.LENGTH_SHORT).show();
                lvList.onRefreshComplete(true); // 数据加载完毕
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the accept and refuse buttons are handled. getView stores the express id (a long)
        // as each button's tag, and toString turns it into the id string sent to the server.
        int id = v.getId();
        switch (id) {
            case R.id.btn_express_accept:
                acceptExpress(v.getTag().toString());
                break;
            case R.id.btn_express_refuse:
                refuseExpress(v.getTag().toString());
                break;
            default:
                break;
        }
    }

    // 拒接接单
    private void refuseExpress(final String expressId) {
        // Refusing asks for confirmation first. Cancel only dismisses the dialog, while confirm
        // sends the refuse request and then dismisses.
        SweetAlertDialog dialog = new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确认拒单？")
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
                        changeExpressState(expressId, "express_refuseExpress.action");
                        sDialog.dismiss();
                    }
                });
        dialog.show();
    }

    // 接单
    private void acceptExpress(String expressId) {
        // Accepting sends the request at once, without the confirmation dialog that refusing
        // shows.
        changeExpressState(expressId, "express_acceptExpress.action");
    }

    //改变快递状态
    private void changeExpressState(final String expressId, String url) {
        // When logged out, no request is sent and no message is shown.
        if (User2Utils.account(mActivity) != null) {
            RequestParams params = new RequestParams();
            // The row's id goes as the id query parameter to whichever action URL the caller
            // chose, accept or refuse.
            params.addQueryStringParameter("id", expressId);
            mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            JsonData jsonData = gson.fromJson(responseInfo.result, JsonData.class);
                            // A msg of "2" means the user cancelled the order. The pager shows a
                            // toast and reloads the whole list instead of removing a single row.
                            if (jsonData.msg != null && jsonData.msg.equals("2")) {
                                Toast.makeText(mActivity, "用户已经取消该订单", Toast.LENGTH_SHORT).show();
                                getDataFromServer();
                            } else {
                                // Otherwise the response's expressId picks the row to drop. The
                                // first row with that id is removed and the scan stops, so rows
                                // 41, 40, 37 with expressId 40 leave 41, 37. An expressId of 0,
                                // which is what an absent field leaves, removes nothing.
                                long expressId = jsonData.expressId;
                                if (expressId != 0 && mExpressList.size() > 0) {
                                    for (int i = 0; i < mExpressList.size(); i++) {
                                        Express express = mExpressList.get(i);
                                        if (express.getId() == expressId) {
                                            mExpressList.remove(i);
                                            mExpressListAdapter.notifyDataSetChanged();
                                            return;
                                        }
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
     * Adapter over the pager's mExpressList. Because it reads the field on every call, a replaced
     * list shows up after the next notifyDataSetChanged.
     */
    class ExpressListAdapter extends BaseAdapter {

        private BitmapUtils mBitmapUtils;

        public ExpressListAdapter() {
            // Each row's header image is loaded from express.getHeader(), with news_pic_default
            // shown while it loads.
            mBitmapUtils = new BitmapUtils(mActivity);
            mBitmapUtils.configDefaultLoadingImage(R.drawable.news_pic_default);
        }

        @Override
        public int getCount() {
            return mExpressList == null ? 0 : mExpressList.size();
        }

        @Override
        public Express getItem(int position) {
            return mExpressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id. The click listener in initView ignores this
            // id and indexes mExpressList itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled. A new row is inflated and its child views looked up once, and the
            // ViewHolder stored as its tag is reused when the row is bound to later positions.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.list_item_express, null);
                holder = new ViewHolder();
                holder.bottomPayComment = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_pay_comment);
                holder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
                holder.btnPay = (Button) convertView.findViewById(R.id.btn_pay);
                holder.bottomAcceptRefuse = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_accept_refuse);
                holder.btnAccept = (Button) convertView.findViewById(R.id.btn_express_accept);
                holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_express_refuse);
                holder.bottomSuccessProblem = (RelativeLayout) convertView.findViewById(R.id.rl_express_item_bottom_success_problem);
                holder.btnSuccess = (Button) convertView.findViewById(R.id.btn_express_success);
                holder.btnProblem = (Button) convertView.findViewById(R.id.btn_express_problem);

                holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header_order);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_express_total_cost);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_order);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_express_info);
                holder.tvErrorInfo = (TextView) convertView.findViewById(R.id.tv_express_errorInfo);
                holder.tvPayAccount = (TextView) convertView.findViewById(R.id.tv_client_pay_account);
                holder.tvAddressAR = (TextView) convertView.findViewById(R.id.tv_express_address_ar);
                holder.tvAddressSP = (TextView) convertView.findViewById(R.id.tv_express_address_sp);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Express express = getItem(position);
            // Each bind resets all three bottom bars, so a recycled row keeps none of its earlier
            // bar state. The accept and refuse bar is the one left visible, and that decides which
            // branch below runs.
            holder.bottomPayComment.setVisibility(View.GONE);
            holder.bottomAcceptRefuse.setVisibility(View.VISIBLE);
            holder.bottomSuccessProblem.setVisibility(View.GONE);
            if (express.getPostTime() != null && !express.getPostTime().equals("")) {
                holder.tvTime.setText(express.getPostTime());
                // The red mark applies only to unfinished orders whose post time mentions hours.
                // The number before "小时" is parsed. For example, "3小时前" reads as 3 and turns red.
                if (!express.getStateAndStep().getComplete() && express.getPostTime().contains("小时")) {
                    if (2 <= Integer.parseInt(express.getPostTime().substring(0, express.getPostTime().indexOf("小时")))) {
                        holder.tvTime.setTextColor(Color.RED);
                    } else {
                        // Color.argb(127, 0, 0, 0) is black at about half opacity, the normal time
                        // color. It is set on each non-red path so that a recycled row that was
                        // red turns back to grey.
                        holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                    }
                } else {
                    holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                }
            } else {
                holder.tvTime.setTextColor(Color.argb(127, 0, 0, 0));
                holder.tvTime.setText(express.getPostTime());
            }
            if (holder.bottomPayComment.getVisibility() == View.GONE) {
                // The pay and comment bar has just been hidden, so this branch runs on each bind.
                // The title is the express id followed by 免费, for example "1024 免费".
                holder.tvName.setText(express.getId() + " 免费");
            } else {
                holder.tvName.setText("免费");
            }
            holder.tvErrorInfo.setText(express.getStateAndStep().getReasonOfStop());
            // The pay account text is cleared on each bind, so a recycled row shows none unless a
            // later branch sets it.
            holder.tvPayAccount.setText(null);

            mBitmapUtils.display(holder.ivHeader, express.getHeader());
            if (express.getContent() != null && express.getContent().length() > 20) {
                String source = express.getContent();
                source = source.substring(0, 10) + "...";
                holder.tvInfo.setText(source);
            } else {
                holder.tvInfo.setText(express.getContent());
            }

            //根据状态显示下面部分
            // 待评价状态
            if (holder.bottomPayComment.getVisibility() == View.VISIBLE) {
                if (express.getStateAndStep().getSteps().contains("5"))
                    holder.btnComment.setVisibility(View.GONE);
                else
                    holder.btnComment.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);

                holder.btnComment.setOnClickListener(ExpressSubmitPager.this);
                holder.btnComment.setTag(express.getId());
                holder.btnPay.setOnClickListener(ExpressSubmitPager.this);
                holder.btnPay.setTag(express.getId());
            } else if (holder.bottomAcceptRefuse.getVisibility() == View.VISIBLE) {//待接单状态
                // In the accept and refuse bar, the buttons appear only when the current step
                // equals GlobalConstants.expressSubmit. At any other step both buttons are hidden,
                // but the address is still shown.
                holder.tvAddressAR.setText(express.getTempAddress());
                if (express.getStateAndStep().getStepNow() == GlobalConstants.expressSubmit) {
                    holder.btnAccept.setVisibility(View.VISIBLE);
                    holder.btnRefuse.setVisibility(View.VISIBLE);

                    holder.btnAccept.setOnClickListener(ExpressSubmitPager.this);
                    holder.btnAccept.setTag(express.getId());
                    holder.btnRefuse.setOnClickListener(ExpressSubmitPager.this);
                    holder.btnRefuse.setTag(express.getId());
                } else {
                    holder.btnAccept.setVisibility(View.GONE);
                    holder.btnRefuse.setVisibility(View.GONE);
                }
            } else if (holder.bottomSuccessProblem.getVisibility() == View.VISIBLE) {// 待服务状态底栏
                holder.tvPayAccount.setText(express.getStateAndStep().getStop() ? express.getBuyer_email() : null);
                holder.tvAddressSP.setText(express.getTempAddress());

                if (express.getStateAndStep().getStop() && !express.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (express.getStateAndStep().getStop() && express.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                } else if (!express.getStateAndStep().getStop() && !express.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.VISIBLE);
                    holder.btnProblem.setVisibility(View.VISIBLE);
                } else if (!express.getStateAndStep().getStop() && express.getStateAndStep().getSteps().contains("9")) {
                    holder.btnSuccess.setVisibility(View.GONE);
                    holder.btnProblem.setVisibility(View.GONE);
                }
            }
            // Tags and listeners are set again for every row after the branches. Even rows with
            // hidden buttons therefore carry the current express id and not one left over from a
            // recycled row.
            holder.btnAccept.setTag(express.getId());
            holder.btnAccept.setOnClickListener(ExpressSubmitPager.this);
            holder.btnRefuse.setTag(express.getId());
            holder.btnRefuse.setOnClickListener(ExpressSubmitPager.this);
            return convertView;
        }
    }

    /**
     * Holds a row's child views so that getView looks them up only when it inflates a new row.
     */
    static class ViewHolder {
        public RelativeLayout bottomPayComment;
        public Button btnComment;
        public Button btnPay;
        public RelativeLayout bottomAcceptRefuse;
        public Button btnAccept;
        public Button btnRefuse;
        public RelativeLayout bottomSuccessProblem;
        public Button btnSuccess;
        public Button btnProblem;

        public ImageView ivHeader;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvInfo;
        public TextView tvErrorInfo;
        public TextView tvPayAccount;
        public TextView tvAddressAR;
        public TextView tvAddressSP;
    }

    //json实体类
    static class JsonData {
        /**
         * The list responses supply submitList and totalCount, and the accept and refuse responses
         * are read for msg and expressId. Any field missing from the JSON stays null or 0.
         */
        public List<Express> submitList;
        public int totalCount;
        public long expressId;
        public String msg;
    }
}
