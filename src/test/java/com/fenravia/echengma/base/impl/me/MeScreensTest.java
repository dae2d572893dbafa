/*
 * Checks two Me-tab screens that run wholly on the device under Robolectric: the about screen's
 * text and back button, and the cache screen, which reports the size of the files under the cache
 * directory and empties it. The cache test plants a file before it starts the screen it inspects.
 */
package com.fenravia.echengma.base.impl.me;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.fenravia.echengma.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Me tab's own screens that need no server: about us and the cache cleaner. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

	@Test
	public void aboutUsShowsTheInstructionAndBackFinishes() {
		AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		TextView tvInstruction = (TextView) activity.findViewById(R.id.tv_instruction);
		assertTrue(tvInstruction.getText().toString().startsWith("关于我们"));
		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cleanCacheEmptiesTheCache() throws Exception {
		// Only created, to reach the cache directory; the screen under test is built afresh below
		// so that it measures the planted file when it starts.
		CleanCacheActivity activity = Robolectric.buildActivity(CleanCacheActivity.class).create().get();
		File dir = new File(activity.getCacheDir(), "img");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"));
		out.write(new byte[2048]);
		out.close();
		activity = Robolectric.buildActivity(CleanCacheActivity.class).setup().get();
		TextView tvSize = (TextView) activity.findViewById(R.id.tv_cache_size);
		// The 2048-byte file gives 2048 / 1024 = 2.0 in KB.
		assertEquals("缓存大小: 2.0KB", tvSize.getText().toString());

		activity.findViewById(R.id.btn_clean_cache).performClick();
		// Cleaning leaves nothing at all in the cache directory, not even the img subdirectory.
		assertEquals(0, activity.getCacheDir().list().length);
		assertEquals("缓存大小: 0.0KB", tvSize.getText().toString());
	}
}
