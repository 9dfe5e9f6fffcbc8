/*
 * Checks the settings screen and the about pages under Robolectric. settings launches
 * SettingsActivity for a result from the main page, changes three list preferences and checks that
 * each summary follows its value. It then feeds a cancelled result back and checks that the main
 * menu's first row picks up the new size and the app's font. webPages opens each page from the
 * info sub-menu and checks its title and the HTML loaded into its WebView. Here tap returns the
 * queued intent without starting it, so callers start it themselves.
 */
package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsWebTest {
	// Job 11: font settings show in their summaries; on return the main page rebuilds its menu with them
	@Test
	public void settings() {
		MainPageActivity main = Host.mainPage();
		tap(main, "تنظيمات");
		// Taken as a for-result launch so its request code can be checked and the same intent
		// replayed with the result.
		ShadowActivity.IntentForResult go = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ActivityResult.FROM_SETTINGS.value(), go.requestCode);
		SettingsActivity s = Host.start(go.intent);
		assertEquals("تنظيمات", s.getTitle().toString());
		// The preferences live in a fragment placed in android.R.id.content.
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		set(f, "pref_prog_fontsize", "ريز", "2", "بزرگ");
		set(f, "pref_prog_fontface", "ميترا", "1", "زر");
		set(f, "pref_text_fontweight", "درشت", "0", "معمولي");
		s.finish();
		// Feeds RESULT_CANCELED back with the original intent, then idles so the menu can be
		// rebuilt before it is read.
		shadowOf(main).receiveResult(go.intent, Activity.RESULT_CANCELED, null);
		Host.idle(300);
		TextView item = (TextView) ((ListView) main.findViewById(android.R.id.list)).getChildAt(0);
		// 27 is the pixel text size the rebuilt row must have after the size change.
		assertEquals(27f, item.getTextSize(), 0);
		// assertSame: the row must use the very Typeface object GetFont returns.
		assertSame(main.getApp().GetFont(), item.getTypeface());
	}

	// Job 15: the about sub-menu opens the about, bio and app pages under their titles in the app's frame
	@Test
	public void webPages() {
		// tap returns an intent, so Host.start is wrapped around it.
		MenuActivity m = Host.start(tap(Host.mainPage(), "اطلاعات"));
		String[][] pages = {{"درباره ما", "<h3>درباره ما</h3>"}, {"زندگينامه", "<h3>زندگي نامه</h3>"},
				{"پيام ما", "<h3>به کتابخانه نمونه خوش آمديد</h3>"}};
		for (String[] p : pages) {
			WebPageViewActivity w = Host.start(tap(m, p[0]));
			assertEquals(p[0], w.getTitle().toString());
			// The page's WebView is the first child of the content frame.
			WebView v = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
			String h = shadowOf(v).getLastLoadDataWithBaseURL().data;
			// The HTML must begin with the app's shared page head and contain the page's heading;
			// h serves as the failure message.
			assertTrue(h, h.startsWith(w.getApp().GetWebPageHead()) && h.contains(p[1]));
		}
	}

	/**
	 * Each summary must show the label of the chosen value, checked before and after the change;
	 * for example, font size value "2" must read "بزرگ".
	 */
	private static void set(PreferenceFragment f, String key, String was, String val, String now) {
		ListPreference p = (ListPreference) f.findPreference(key);
		assertEquals(was, p.getSummary().toString());
		p.setValue(val);
		assertEquals(now, p.getSummary().toString());
	}

	private static Intent tap(Activity a, String entry) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().equals(entry)) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity.
				return shadowOf(a).peekNextStartedActivity();
			}
		throw new AssertionError(entry);
	}
}
