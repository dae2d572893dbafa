/*
 * Shows an admin menu whose rows open the postman, order admin, expressman, express admin and card
 * order admin screens. initData fills five labels and sets the inner adapter, which shows a tag
 * header at row 0 and one label on each later row. So list position p shows label p-1, and the
 * item-click switch relies on that offset.
 */
package com.fenravia.echengma.base.impl.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.impl.card.admin.CardOrderAdminActivity;
import com.fenravia.echengma.base.impl.express.admin.ExpressAdminActivity;
import com.fenravia.echengma.base.impl.express.expressman.ExpressmanActivity;
import com.fenravia.echengma.base.impl.order.admin.OrderAdminActivity;
import com.fenravia.echengma.base.impl.order.postman.PostmanActivity;

import java.util.ArrayList;
import java.util.List;

public class AdminOrderActivity extends Activity implements OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	/**
	 * These are the row labels in display order. Both the adapter and the click switch index them
	 * one position behind the list rows.
	 */
	private List<String> dataList;
	@ViewInject(R.id.lv_list_admin)
	private ListView lvList;
	private AdminOrderAdapter mAdapter;
	@Override
	protected void onResume()
	{
		super.onResume();
		JPushInterface.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		JPushInterface.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_admin_datail);
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		initData();
	}

	public void initData() {
		// The order here must match the click switch: the first label is position 1, and so on.
		dataList = new ArrayList<String>();

		dataList.add("送餐人员");
		dataList.add("送餐管理");
		dataList.add("快递人员");
		dataList.add("快递管理");
		dataList.add("网卡管理");

		mAdapter = new AdminOrderAdapter();
		lvList.setAdapter(mAdapter);

		lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are adapter rows. Row 1 is dataList[0] and opens PostmanActivity; row
				// 5 is dataList[4] and opens CardOrderAdminActivity. The header at row 0 falls to
				// default and does nothing.
				switch (position) {
				case 1:
					enterPostman();
					break;
				case 2:
					enterOrderAdmin();
					break;
				case 3:
					enterExpressman();
					break;
				case 4:
					enterExpressAdmin();
					break;
				case 5:
					enterCardOrdderAdmin();
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * Each enter method starts its screen on top of this one without finishing it, so pressing
	 * back returns to this menu.
	 */
	private void enterPostman() {
		Intent intent = new Intent(this, PostmanActivity.class);
		startActivity(intent);
	}
	
	private void enterOrderAdmin() {
		Intent intent = new Intent(this, OrderAdminActivity.class);
		startActivity(intent);
	}
	
	private void enterCardOrdderAdmin() {
		Intent intent = new Intent(this,CardOrderAdminActivity.class);
		startActivity(intent);
	}
	
	private void enterExpressman() {
		Intent intent = new Intent(this,ExpressmanActivity.class);
		startActivity(intent);
	}
	
	private void enterExpressAdmin() {
		Intent intent = new Intent(this, ExpressAdminActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			System.out.println("ahhah");
			finish();
			break;
		default:
			break;
		}
	}

	class AdminOrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row is counted for the tag header, so five labels give six rows.
			return dataList.size() + 1;
		}

		@Override
		public String getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;

			// convertView is never reused; every call inflates a new row, either the header layout
			// or a label layout.
			if (position == 0) {
				// 使用tag形式的view
				view = View.inflate(AdminOrderActivity.this, R.layout.list_item_me_tag, null);
			} else {
				view = View.inflate(AdminOrderActivity.this,R.layout.list_item_base_noimage , null);
				TextView tvView = (TextView) view.findViewById(R.id.tv_title_me);
				// The position is shifted by one to skip the header. For example, row 3 shows
				// dataList.get(2), the third label.
				tvView.setText(dataList.get(position - 1));
			}
			return view;
		}

	}

}
