/*
 * Shows the "me" menu as one flat list, in which two header rows ("A组", "B组") are interleaved with
 * the item rows, and click handling is keyed on fixed positions in that list. initData rebuilds
 * the data and re-registers a receiver for "refleshMeItem". That receiver redraws the list when
 * LoginRegisterActivity saves an account, so row 1 then shows the phone. Logout deletes the local
 * account first, redraws the list, and then calls the server. After the server call, either
 * outcome broadcasts refreshes to the order and express lists. The adapter re-reads the account
 * state on every redraw.
 */
package com.fenravia.echengma.base.impl.me;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BaseMenuDetailPager;
import com.fenravia.echengma.domain.User2;
import com.fenravia.echengma.utils.MyHttpUtils;
import com.fenravia.echengma.utils.User2Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的界面逻辑处理
 * 
 */
public class MeDetailPager extends BaseMenuDetailPager {

    /**
     * Must equal the action string that LoginRegisterActivity broadcasts after a successful login,
     * registration or reset.
     */
    public static final String ACTION_NAME = "refleshMeItem";

    @ViewInject(R.id.lv_list)
    private ListView lvList;

    private MyHttpUtils  mHttpUtils;
    private List<String> mMeItemStringListA;
    private List<Integer> mMeItemImageListA;
    private List<String> mMeItemStringListB;
    private List<Integer> mMeItemImageListB;

    /**
     * Assigned in initData. Both the receiver and logout call notifyDataSetChanged on it, so
     * neither may run before initData.
     */
    private MeAdapter mAdapter;// 定义在外面，收到广播时刷新item

    private BroadcastReceiver mBroadcastReceiver;

    private List<String> groupkey;// 如ABC组
    /**
     * After initData this list holds: 0 "A组", 1–4 the group A items, 5 "B组", 6–7 the group B
     * items, 8 entries in all.
     */
    private List<String> list;// 包含groupkey的list

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME); // 只有持有相同的action的接受者才能接收此广播
        // Registered on the host activity. It stays active until the next initData unregisters it.
        mActivity.registerReceiver(mBroadcastReceiver, myIntentFilter);
    } // 注册广播

    public MeDetailPager(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        View view = View.inflate(mActivity, R.layout.list_view_flx_nofresh, null);
        ViewUtils.inject(this, view);// 注入view和事件
        return view;
    }

    @Override
    public void initData() {

        mHttpUtils = new MyHttpUtils();

        // !!!------------------注册广播，收到后刷新列表-------------------
        // initData每次选中本页都会调用,先注销上次注册的广播
        if (mBroadcastReceiver != null) mActivity.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_NAME)) {
                    System.out.println("ME ACTION_NAME 广播");

                    // Only redraws the list. The list text itself is fixed, while getCount and
                    // getView re-read the stored account each time.
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        registerBoradcastReceiver();

        // -----------------------初始化数据--------------------------
        mMeItemStringListA = new ArrayList<String>();
        mMeItemStringListA.add("登录/注册");
        mMeItemStringListA.add("地址管理");
        mMeItemStringListA.add("清理缓存");
        mMeItemStringListA.add("注销账号");

        mMeItemStringListB = new ArrayList<String>();
        mMeItemStringListB.add("关于我们");
        mMeItemStringListB.add("后台管理");

        mMeItemImageListA = new ArrayList<Integer>();
        mMeItemImageListA.add(R.drawable.me1);
        mMeItemImageListA.add(R.drawable.me2);
        mMeItemImageListA.add(R.drawable.me3);
        mMeItemImageListA.add(R.drawable.me4);

        mMeItemImageListB = new ArrayList<Integer>();
        mMeItemImageListB.add(R.drawable.me5);
        mMeItemImageListB.add(R.drawable.me6);

        groupkey = new ArrayList<String>();
        groupkey.add("A组");
        groupkey.add("B组");

        list = new ArrayList<String>();
        list.add(groupkey.get(0));
        list.addAll(mMeItemStringListA);
        list.add(groupkey.get(1));
        list.addAll(mMeItemStringListB);

        // 格子adapter
        mAdapter = new MeAdapter();
        lvList.setAdapter(mAdapter);

        // ------------------------监听点击事件-------------------------
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The positions are hard-coded against the list layout. Positions 0 and 5 are
                // headers that isEnabled disables. Row 1 opens the login screen only when no
                // account is stored, and does nothing otherwise.
                switch (position) {
                case 1:
                    User2 user = User2Utils.account(mActivity);
                    if (user == null) {
                        // 如果没有登录跳到登录注册界面
                        Intent intentLoginRegister = new Intent(mActivity,
                                LoginRegisterActivity.class);
                        mActivity.startActivity(intentLoginRegister);
                    }
                    break;

                case 2:
                    Intent intentAddressAdmin = new Intent(mActivity, AddressAdminActivity.class);
                    mActivity.startActivity(intentAddressAdmin);
                    break;

                case 3:
                    Intent intentCleanCache = new Intent(mActivity, CleanCacheActivity.class);
                    mActivity.startActivity(intentCleanCache);
                    break;

                case 4:
                    User2 user2 = User2Utils.account(mActivity);
                    // Logout is skipped when no account is stored, so tapping row 4 while logged
                    // out does nothing.
                    if (user2 != null) {
                        // 退出账户，清除本地账号
                        logout();
                    }
                    break;

                case 6:
                    Intent intentAboutUs = new Intent(mActivity, AboutUsActivity.class);
                    mActivity.startActivity(intentAboutUs);
                    break;

                case 7:
                    Intent intentAdminOrder = new Intent(mActivity, AdminOrderActivity.class);
                    mActivity.startActivity(intentAdminOrder);
                    break;
                }
            }
        });

    }

    // 注销账号
    public void logout() {

        // The local account is deleted before the server call, so the list shows the logged-out
        // state even if the network request fails.
        User2Utils.deleteAccount(mActivity);

        // 刷新，格子adapter
        mAdapter.notifyDataSetChanged();

        // 服务器注销删除session
        mHttpUtils.send(mActivity, HttpRequest.HttpMethod.GET, "user2_logout.action", null,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Toast.makeText(mActivity, "注销成功", Toast.LENGTH_SHORT).show();

                        // 通知订单列表和快递列表刷新
                        Intent broadcastIntent = new Intent("Reflesh_orderList");
                        broadcastIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
                        mActivity.sendBroadcast(broadcastIntent);
                        
                        broadcastIntent = new Intent("reflesh_expressList");
						broadcastIntent.putExtra("yaner",
								"发送广播，相当于在这里传送数据");
						mActivity.sendBroadcast(broadcastIntent);

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // 本地账号已清除,订单列表和快递列表同样要刷新
                        mActivity.sendBroadcast(new Intent("Reflesh_orderList"));
                        mActivity.sendBroadcast(new Intent("reflesh_expressList"));
                    }
                });
    }

    class MeAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // When isNotOnlyNormal is false, the count drops from 8 to 7, which hides the last
            // entry ("后台管理", position 7) and so also its click case.
            if (User2Utils.isNotOnlyNormal(mActivity)) {
                return list.size();
            } else {
                return list.size() - 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are recognised by matching their text against groupkey, so any item
            // whose title equals a group name would also be disabled.
            if (groupkey.contains(getItem(position))) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // convertView is never reused. Every row is inflated fresh, which avoids mixing the
            // header and item layouts.
            if (groupkey.contains(getItem(position))) {
                view = View.inflate(mActivity, R.layout.list_item_me_tag, null);
            } else {
                view = View.inflate(mActivity, R.layout.list_item_me, null);

                TextView tvView = (TextView) view.findViewById(R.id.tv_title_me);

                ImageView imView = (ImageView) view.findViewById(R.id.iv_icon_me);

                // The icon is looked up by the title's index in its group's string list. For
                // example, "清理缓存" is at index 2 of group A, which gives R.drawable.me3. The string
                // and image lists must stay in the same order and length.
                if (mMeItemStringListA.contains(list.get(position))) {
                    int pos = mMeItemStringListA.indexOf(list.get(position));
                    imView.setImageResource(mMeItemImageListA.get(pos));
                } else if (mMeItemStringListB.contains(list.get(position))) {
                    int pos = mMeItemStringListB.indexOf(list.get(position));
                    imView.setImageResource(mMeItemImageListB.get(pos));
                }

                // If an account is stored but its id is null, no text is set, so the row keeps the
                // text from the layout.
                if (position == 1) {
                    // 已登录时显示账号

                    User2 user = User2Utils.account(mActivity);
                    if (user == null) {
                        tvView.setText(list.get(position));
                    } else if (user != null) {
                        if (user.getId() != null) {
                            tvView.setText("账号:" + user.getTelphone());
                        }
                    }
                } else {
                    tvView.setText(list.get(position));
                }
            }
            return view;
        }
    }

}
