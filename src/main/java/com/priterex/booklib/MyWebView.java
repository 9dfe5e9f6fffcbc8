/*
 * A web view for a book page that saves every zoom change to shared preferences named by the app
 * key. On each layout, it scrolls the enclosing page scroll view back to the saved position when
 * it shows the bookmarked page. `PageNo` is set from outside before loading.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

public class MyWebView extends WebView {
	SharedPreferences.Editor editor;
	String CurData;
	PageViewActivity PageContext;
	public String PageNo = "0";

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWebView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets `PageContext` and `editor`, and `onLayout` depends on
	 * `PageContext`. The context must be a `PageViewActivity`, or the cast fails.
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		PageContext = (PageViewActivity) context;
		SharedPreferences preferences = context.getSharedPreferences(
				PageContext.getApp().getAppKey(), Context.MODE_PRIVATE);
		editor = preferences.edit();
		MyWebView.this.setWebViewClient(new WebViewClient() {
			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				// The scale is written only when it actually changes, and `commit` writes it
				// synchronously.
				if (oldScale != newScale) {
					editor.putFloat("CurScale", newScale);
					editor.commit();
				}
			}
		});
	}

	public void setCurData(String data) {
		CurData = data;
	}

	public String getCurData() {
		return CurData;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This runs on every layout pass, so the scroll is reapplied whenever the bookmarked page
		// is laid out with a non-zero saved offset.
		if (PageNo.equals(PageContext.BookInfo.BookPageNo)
				&& PageContext.BookInfo.BookScrollPos != 0) {
			ScrollView SV = (ScrollView) PageContext
					.findViewById(R.id.PageScrollView);
			SV.scrollTo(0, PageContext.BookInfo.BookScrollPos);
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
