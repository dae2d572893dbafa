/*
 * Shows a fixed "about us" page inside the shared pager layout, with only a back button that
 * closes the screen. The message view is inflated, filled with a constant text and added to the
 * content frame. JPush is notified on every resume and pause.
 */
package com.fenravia.echengma.base.impl.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;

public class AboutUsActivity extends Activity implements OnClickListener {

	@ViewInject(R.id.btn_back)
	private ImageButton btnBack;
	@ViewInject(R.id.btn_menu)
	private ImageButton btnMenu;
	@ViewInject(R.id.fl_content)
	private FrameLayout fl_content;
	
	@ViewInject(R.id.lv_list_admin)
	private ListView lvList;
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
		// This must run before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base_pager);
		ViewUtils.inject(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		
		initData();
	}
	public void initData() {
		View view = View.inflate(this, R.layout.ll_express_instruction, null);
		ViewUtils.inject(this, view);
		TextView tvInstruction = (TextView) view.findViewById(R.id.tv_instruction);
		// The text contains no markup; the paragraph spacing comes only from the embedded line
		// breaks.
		tvInstruction.setText("关于我们\n\n1,本APP完全由本校学生团队自主开发运营管理,目前暂只支持上海市浦东新区杉达学院金海校区,专属APP\n\n2,校园快递、校园网卡等服务在我们工作能力范围下无偿帮本校同学送达指定寝室\n\n3,如遇到服务问题，技术问题都可以联系本校相关同学,我们将尽快回复你,谢谢。\n\n4,本团队欢迎有志之士的加入,接受同学和学校的监督建议,为后续版本更多强劲功能更新作准备,共创美好校园生活。\n\nEmail: contact@campus-app.example\n微信:campus_app_team\n唯一官方主页:www.campus-app.example\n\nAll Right Reserved \n杉达联盟\n2016.05");
		// The inflated view is only shown once it is attached to the frame from base_pager; until
		// then it exists but is not on screen.
		fl_content.addView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			System.out.println("ahhah");
			// finish() removes this activity, so the user goes back to the screen that started it.
			finish();
			break;
		default:
			break;
		}
	}

}
