/*
 * Campus-affairs menu screen. onCreate injects the annotated views with xUtils after
 * setContentView, wires the back button and calls initData. initData fills two parallel lists,
 * labels and icon resource ids, in the same order, and binds an adapter whose first row is a
 * header. List positions are therefore one ahead of the data-list indexes. Item clicks open a page
 * in WebViewActivity or show a notice dialog, depending on the position.
 */
package com.fenravia.echengma.base.impl.campus.official;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 校务--进来的界面
 *
 */
public class CampusOfficialActivity extends Activity implements View.OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	
	@ViewInject(R.id.lv_list_admin)
	private ListView lvList;
	
	private CampusOfficialAdapter mAdapter;
	
	/**
	 * Labels for rows 1 to n. Index i pairs with the icon at the same index in mMeItemImageListA.
	 */
	private List<String> dataList;
	
	// 保存显示图标的Id列表
	private List<Integer> mMeItemImageListA;

	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //进来要设置一下哦,不然没效果~
		setContentView(R.layout.activity_admin_datail);
		// ViewUtils.inject looks up the @ViewInject ids in the layout set just before it, so
		// btnBack, btnMenu and lvList stay null until this call.
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		initData();

	}
	
	//初始化数据,设置适配器
	public void initData() {
		// Both lists must keep the same length and order, because getView reads each of them with
		// position - 1.
		dataList = new ArrayList<String>();
		dataList.add("SD主页");
		dataList.add("SD教务处");
		dataList.add("SD社团");
		dataList.add("SD校友");
		
		mMeItemImageListA = new ArrayList<Integer>();
		mMeItemImageListA.add(R.drawable.college_website3);
		mMeItemImageListA.add(R.drawable.college_education);
		mMeItemImageListA.add(R.drawable.college_club);
		mMeItemImageListA.add(R.drawable.college_friends);
		mAdapter = new CampusOfficialAdapter();
		lvList.setAdapter(mAdapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header row and matches no case, so tapping it does nothing.
				// Position 1 is the first label, "SD主页", which opens the campus website.
				switch (position) {
				case 1:
					enterCampusOfficialWeb();
					break;
				case 2:
					enterCampusEducation();
					break;
				case 3:
					// Positions 3 and 4 only show an information dialog; no screen is opened.
					new SweetAlertDialog(CampusOfficialActivity.this,
							SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
							.setContentText("该功能根据反馈,下版本更新").show();
					break;
				case 4:
					new SweetAlertDialog(CampusOfficialActivity.this,
							SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
							.setContentText("该功能根据反馈,下版本更新").show();
					break;
				}
			}
		});
	}
	
	/**
	 * 校务网--adapter
	 */
	class CampusOfficialAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the header at position 0, so four labels give a count of 5.
			return dataList.size() + 1;
		}

		@Override
		public String getItem(int position) {
			return  dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 如果是第一个条目显示为tag
			View view;
			if (position == 0) {
				// A fresh view is inflated on every call, because convertView is not reused. Row 0
				// alone uses the tag layout.
				view = View.inflate(CampusOfficialActivity.this,R.layout.list_item_me_tag, null);
			} else {
				view = View.inflate(CampusOfficialActivity.this, R.layout.list_item_me, null);
				TextView tvView = (TextView) view.findViewById(R.id.tv_title_me);
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon_me);
				// Row 2, for example, reads index 1 of both lists: the education-office label and
				// its icon.
				imageView.setImageResource(mMeItemImageListA.get(position - 1));
				tvView.setText(dataList.get(position - 1));
			}
			return view;
		}

	}
	
	/**
	 * 进入校务网页面
	 */
	private void enterCampusOfficialWeb() {
		Intent intent = new Intent(CampusOfficialActivity.this, WebViewActivity.class);
		// The target address goes to WebViewActivity under the extra key "url".
		intent.putExtra("url", "http://www.sandau.edu.cn/");
		startActivity(intent);
	}
	
	/**
	 * 进入教务系统
	 */
	private void enterCampusEducation() {
		Intent intent = new Intent(CampusOfficialActivity.this, WebViewActivity.class);
		intent.putExtra("url", "http://203.0.113.10:81/eams-shuju/login.action");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, and it finishes the activity.
		switch (v.getId()) {
		case R.id.btn_back:
			System.out.println("ahhah");
			finish();
			break;
		}
		
	}
}
