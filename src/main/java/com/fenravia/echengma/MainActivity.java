/*
 * Sets up the app's single main screen in a fixed order: drop the title bar, inflate
 * activity_main, register with ActivityTaskManager, then place one ContentFragment into fl_main
 * under a fixed tag that getContentFragment later uses to find it again.
 */
package com.fenravia.echengma;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Window;

import com.fenravia.echengma.fragment.ContentFragment;
import com.fenravia.echengma.utils.ActivityTaskManager;

/**
 * Launcher screen. It holds the ContentFragment (bottom tab bar and the four tab pages) and
 * registers itself in ActivityTaskManager as "MainActivity".
 */
public class MainActivity extends Activity {
	private static final String FRAGMENT_CONTENT = "fragment_content";

	/**
	 * True until the user first leaves the home tab (ContentFragment clears it); HomeDetailPager
	 * shows the server's tip dialog only while it is true.
	 */
	public boolean isFirstTimeIn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		ActivityTaskManager.getInstance().putActivity("MainActivity", this);
		initFragment();
	}

	private void initFragment() {
		FragmentManager fm = getFragmentManager();
		// replace rather than add, so fl_main holds only this fragment, and FRAGMENT_CONTENT is
		// the one key getContentFragment looks it up by.
		fm.beginTransaction()
				.replace(R.id.fl_main, new ContentFragment(), FRAGMENT_CONTENT)
				.commit();
	}

	//获取主页面的fragment
	public ContentFragment getContentFragment() {
		// commit only schedules the transaction, so this can return null if called before that
		// transaction has run.
		return (ContentFragment) getFragmentManager().findFragmentByTag(FRAGMENT_CONTENT);
	}
}
