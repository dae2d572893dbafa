/*
 * Measures and clears the app-private cache directory with two recursive walks over java.io.File:
 * sizeOf adds up file lengths, and deleteChildren empties directories depth first. The size label
 * is worked out again after cleaning, so it shows whatever is left, such as files that could not
 * be deleted.
 */
package com.fenravia.echengma.base.impl.me;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BasePushActivity;

import java.io.File;

/**
 * 清除缓存: shows the size of the app's cache directory and empties it on the button.
 */
public class CleanCacheActivity extends BasePushActivity implements View.OnClickListener {

	@ViewInject(R.id.tv_cache_size)
	private TextView tvCacheSize;
	@ViewInject(R.id.btn_clean_cache)
	private Button btnCleanCache;

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.activity_clean_cache, null);
		ViewUtils.inject(this, view);
		flContent.addView(view);
		tvTitle.setText("清除缓存");
		btnCleanCache.setOnClickListener(this);
		showCacheSize();
		return view;
	}

	@Override
	public void onClick(View v) {
		deleteChildren(getCacheDir());
		showCacheSize();
		Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
	}

	private void showCacheSize() {
		long size = sizeOf(getCacheDir());
		String text;
		// Below 1 MiB the size is shown in KB and above it in MB; for example, 524288 bytes gives
		// "512.0KB" and 3145728 bytes gives "3.0MB".
		if (size < 1024 * 1024) {
			text = String.format("%.1fKB", size / 1024.0);
		} else {
			text = String.format("%.1fMB", size / 1024.0 / 1024.0);
		}
		tvCacheSize.setText("缓存大小: " + text);
	}

	private long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles returns null for something that is not a directory or on an I/O error, and
		// such entries count as zero bytes.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/** 删除目录里的所有内容, 保留目录本身 */
	private void deleteChildren(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are emptied first because File.delete removes only empty directories.
				deleteChildren(child);
				// The result of delete is ignored; anything left behind still shows up in the next
				// size count.
				child.delete();
			}
		}
	}
}
