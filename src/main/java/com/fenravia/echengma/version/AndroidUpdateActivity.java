/*
 * Screen offering an app update: it shows the installed version name and code, and its two buttons
 * either open the store page for this package or just close.
 */
package com.fenravia.echengma.version;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;

/**
 * 版本更新页: 显示当前安装的版本,点"立即更新"去应用市场下载新版本
 */
public class AndroidUpdateActivity extends Activity implements View.OnClickListener {
	
	@ViewInject(R.id.tv_current_version)
	private TextView tvCurrentVersion;
	@ViewInject(R.id.btn_update)
	private Button btnUpdate;
	@ViewInject(R.id.btn_update_cancel)
	private Button btnCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android_update);
		// Must follow setContentView, since the injected fields are looked up in the content just
		// set.
		ViewUtils.inject(this);
		// Shows e.g. "当前版本: 1.2 (12)" for versionName 1.2 and versionCode 12.
		tvCurrentVersion.setText("当前版本: " + VersionUtils.getVersionName(this)
				+ " (" + VersionUtils.getVersionCode(this) + ")");
		btnUpdate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
			// Finishing after the store is opened keeps Back from returning to this screen.
			finish();
			break;
		case R.id.btn_update_cancel:
			finish();
			break;
		}
	}
}
