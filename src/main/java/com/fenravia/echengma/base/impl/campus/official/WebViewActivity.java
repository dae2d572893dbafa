/*
 * Shows one web page with JavaScript enabled; the URL is read once from the "url" extra when the
 * view is built.
 */
package com.fenravia.echengma.base.impl.campus.official;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenravia.echengma.R;
import com.fenravia.echengma.base.BasePushActivity;

/**
 * Shows the web page of the "url" extra (campus sites, meal instructions); links open in place.
 */
public class WebViewActivity extends BasePushActivity {
	public WebView mWebView;

	@Override
	public View initView() {
		View view = View.inflate(this, R.layout.activity_web_view, null);
		flContent.addView(view);
		mWebView = (WebView) view.findViewById(R.id.wv_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, clicked links would be passed to an outside browser; a plain
		// client keeps navigation inside this view.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("url"));
		return view;
	}
}
