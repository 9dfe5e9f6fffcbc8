package com.priterex.booklib;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows an asset page (Url ending in .htm) or an app page (Url is its key in the "app" book) in
 * the app's page frame, titled Title.
 */
public class WebPageViewActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalApp App = getApp();
		String Url = getIntent().getStringExtra("Url");
		setTitle(getIntent().getStringExtra("Title"));

		String PageStr = "";
		try {
			if (Url.endsWith(".htm")) {
				InputStream IS = getAssets().open(Url);
				ByteArrayOutputStream BS = new ByteArrayOutputStream();
				byte[] Buf = new byte[4096];
				int n;
				while ((n = IS.read(Buf)) != -1) BS.write(Buf, 0, n);
				IS.close();
				PageStr = BS.toString("UTF-8");
			} else PageStr = BookInfoClass.GetAppPageContent(this, Url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A plain WebView: MyWebView belongs to PageViewActivity.
		WebView browser = new WebView(this);
		setContentView(browser);
		browser.loadDataWithBaseURL("file:///android_asset/", App.GetWebPageHead() + PageStr + App.GetWebPageFoot(),
				"text/html", "UTF-8", null);
	}
}
