/*
 * Base activity that gives each subclass a shared screen frame and reports resume and pause to the
 * JPush push service. onCreate removes the window title and inflates the shared layout through
 * initBaseView, which also fills the public widget fields. Only then does it call initView, so
 * subclasses can use those fields there. Subclasses put their own content into flContent.
 */
package com.fenravia.echengma.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenravia.echengma.R;

public class BasePushActivity extends Activity {
	public ImageButton btnPhoto;
	public TextView tvTitle;
	public Button btnBuyCard;
	public ImageButton btnMenu;
	public ImageButton btnBack;
	public View mRootView;
	public FrameLayout flContent;
	
	@Override
	protected void onResume() {
		super.onResume();
		// JPushInterface.onResume and onPause are paired with the activity lifecycle so the push
		// SDK can follow this screen's visibility.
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
		// requestWindowFeature has to run before setContentView, which is the next step here.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		View view = initBaseView();//初始化统一的样式
		// The content view is set before initView is called, so subclass code in initView finds
		// the widgets already bound. The View that initView returns is not used here.
		setContentView(view);//为Base类加载一个统一的样式
		//调用的是子类的方法
		initView();
	}
	
	public View initBaseView() {
		View view = View.inflate(this, R.layout.base_pager, null);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		btnBuyCard = (Button) view.findViewById(R.id.btn_buy_card);
		btnMenu = (ImageButton) view.findViewById(R.id.btn_menu);
		btnBack = (ImageButton) view.findViewById(R.id.btn_back);
		btnPhoto = (ImageButton) view.findViewById(R.id.btn_photo);
		flContent = (FrameLayout) view.findViewById(R.id.fl_content);
		
		// Default button state for every subclass: the menu is hidden, and back is shown and
		// finishes this activity.
		btnMenu.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return view;
	}
	//需要子类去复写的逻辑-每个界面的view
	public View initView() {
		return null;
	}
	//需要子类去复写的逻辑-每个界面的数据
	public void initData() {
		
	}
}
