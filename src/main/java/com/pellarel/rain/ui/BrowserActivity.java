package com.pellarel.rain.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * Shows the page of extra loadUrl. Extra urlNum picks the title: 1 disclaimer, 2 privacy, 3 licence,
 * 4 FAQ, 5 shop, 6 and 7 voice pairing help, 8 Wi-Fi setup help, 9 a page linked from the live list.
 */
public class BrowserActivity extends BaseActivity {
	@InjectView(R.id.aboutReturn)private ImageView browserBack;
	@InjectView(R.id.browserTitle)private TextView browserTitle;
	@InjectView(R.id.webview)private WebView webView;
	private static final int[] TITLES = { R.string.about_no_pro, R.string.about_protect_pro,
			R.string.about_agree_pro, R.string.questionLin_title, R.string.usercenter_shop,
			R.string.steptwo_voice_notaccept, R.string.stepone_next_novoice,
			R.string.step_wifi_pop_more, R.string.alive_fg_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);
		int urlNum = getIntent().getIntExtra("urlNum", 0);
		if (urlNum >= 1 && urlNum <= TITLES.length)
			browserTitle.setText(TITLES[urlNum - 1]);
		browserBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("loadUrl"));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
