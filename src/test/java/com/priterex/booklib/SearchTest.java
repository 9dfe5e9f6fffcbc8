/*
 * Drives the search flow under Robolectric, from the main page's search entry through the book
 * picker to the results list and into the reader. The picker's button starts SearchActivity, whose
 * SearchTask fills ResList, and tapping a result opens PageViewActivity on that page with the hit
 * highlighted. The Dialog shadow takes over SearchManager.startSearch, so the reader's in-page
 * search menu item leaves an ACTION_SEARCH intent in the static Dialog.sent, which the test starts
 * itself. tap and click follow a list click to the activity it queued, results waits for the task
 * and checks the count label, and again reruns a search in place.
 */
package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.Dialog.class)
public class SearchTest {
	/** The search dialog: sends ACTION_SEARCH to the manifest's default searchable of the caller. */
	@Implements(SearchManager.class)
	public static class Dialog {
		/**
		 * Static because Robolectric creates shadow instances itself; nothing here resets it
		 * between tests, so it is read right after the call that sets it.
		 */
		static Intent sent;

		@Implementation
		protected void startSearch(String q, boolean sel, ComponentName from, Bundle data, boolean global) throws Exception {
			// The activity's own meta-data is tried first, and the application's meta-data is used
			// only when the activity has none.
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			Bundle m = pm.getActivityInfo(from, PackageManager.GET_META_DATA).metaData;
			if (m == null) m = pm.getApplicationInfo(from.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Builds an explicit intent to the class named by default_searchable in the caller's
			// package, with the caller's Bundle as APP_DATA; the query is not added here, and the
			// test puts it on before starting.
			sent = new Intent(Intent.ACTION_SEARCH).setClassName(from.getPackageName(), m.getString("android.app.default_searchable"))
					.putExtra(SearchManager.APP_DATA, data);
		}
	}

	// Job 10: alerts for no query / no book, results across the chosen books, a tap opens the reader there
	@Test
	public void searchFromMainPage() {
		SearchBookIndexActivity s = tap(Host.mainPage(), "جستجو");
		// Started directly, without the book selection the picker would pass, so pressing its
		// button has no books to search.
		SearchActivity bare = Host.start(new Intent(Intent.ACTION_SEARCH).setClass(s, SearchActivity.class).putExtra(SearchManager.QUERY, "اين"));
		bare.findViewById(R.id.StopBtn).performClick(); // no book list: no search
		// SearchTask staying null shows that no background search was created.
		assertNull(bare.SearchTask);
		View go = s.findViewById(R.id.SearchBtn);
		// With an empty query the button only raises the no-query alert; assertAlert also checks
		// that no activity was started.
		go.performClick();
		assertAlert(s, R.string.search_noquery);
		TextView et = (TextView) s.findViewById(R.id.SearchEditText);
		et.requestFocus();
		et.setText("این");
		go.performClick();
		// A query but no chosen book gives the second alert.
		assertAlert(s, R.string.search_nobooksel);
		ListView books = (ListView) s.findViewById(R.id.Main_index_listView);
		// Rows 0 and 1 mark two books, which the results title later reports as "2".
		click(books, 0);
		click(books, 1);
		go.performClick();
		// The lines come in ResList order with each hit wrapped in red font tags; the first line
		// shows a word whose first letter differs from the query's still counts as a hit.
		SearchActivity r = results(Host.next(s), "مؤمن <font color=red>آين</font>ه مؤمن است.",
				"<font color=red>اين</font> صفحه تازه است و هنوز خوانده نشده.", "<font color=red>اين</font> درس ها را با حوصله بخوانيد و ...");
		assertTrue(r.getTitle().toString().endsWith(" - \"2\" کتاب"));
		// Row 2 is built straight from the adapter, so its title and page fields can be read
		// without scrolling.
		View row = r.ListAdapter.getView(2, null, (ViewGroup) r.findViewById(android.R.id.list));
		assertEquals("درس هاي اخلاق/يادداشت", text(row, R.id.res_title));
		assertEquals("3", text(row, R.id.res_page));
		// Tapping the second result opens the reader; the pager's current item must index the page
		// "7" in the book's PageNos array.
		PageViewActivity p = click((ListView) r.findViewById(android.R.id.list), 1);
		assertEquals("7", p.BookInfo.PageNos[p.pager.getCurrentItem()]);
		// The page's WebView loads asynchronously, so the test polls for up to ten seconds for a
		// MyWebView on page "7" that has loaded data.
		assertTrue(Host.waitUntil(() -> html(p.pager, "7") != null, 10000));
		assertTrue(html(p.pager, "7").contains("<font color=red>اين</font> صفحه"));
	}

	// Matching and trimming in one book, started again with new queries, then from the reader within one page
	@Test
	public void searchRulesAndInPage() {
		SearchBookIndexActivity s = tap(Host.mainPage(), "جستجو");
		TextView et = (TextView) s.findViewById(R.id.SearchEditText);
		et.requestFocus();
		et.setText("است");
		click((ListView) s.findViewById(R.id.Main_index_listView), 0);
		s.findViewById(R.id.SearchBtn).performClick();
		// No expected lines are passed, so results only waits and checks the label; the lines are
		// then checked with contains, in any order.
		SearchActivity r = results(Host.next(s));
		List<String> lines = lines(r);
		// Trimming: the text is cut to a window around the hit, and "..." marks the cut side.
		assertTrue(lines.contains("... مي داني چرا پرسش نيمي از دانش <font color=red>است</font>"));
		// This sentence fits whole, so there is no ellipsis, and the text's diacritics stay in the
		// result.
		assertTrue(lines.contains("عِلْمْ بهتر از ثروت <font color=red>است</font>؛ عِلم نگهبان توست و تو نگهبان ثروت."));
		// again reruns in the same activity; a hit can sit inside a word, and the query's letters
		// also match the other letter forms used in the text.
		again(r, "آیا", "دانش گنجي است که پ<font color=red>ايا</font>ن ندارد.", "<font color=red>آيا</font> مي داني چرا پرسش نيمي از دانش ...");
		// A plain query matches words carrying diacritics, and each occurrence on a line is its
		// own result, trimmed around that hit.
		again(r, "علم", "<font color=red>عِلْمْ</font> بهتر از ثروت است؛ عِلم نگهبان توست ...",
				"عِلْمْ بهتر از ثروت است؛ <font color=red>عِلم</font> نگهبان توست و تو نگهبان ثروت.");
		// The query's letter matches both forms of the same letter used in the text.
		again(r, "كتاب", "<font color=red>كِتابِ</font> خوب، دوستِ هميشگي است.", "هر <font color=red>کتاب</font> پنجره اي به جهاني تازه است.");
		((ListView) r.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// A click with a null view only queues the reader's intent, which is taken here so it can
		// be changed and started by hand.
		Intent read = shadowOf(r).getNextStartedActivity();
		read.removeExtra("Query"); // the reader as the contents open it
		PageViewActivity p = Host.start(read);
		// The menu item calls startSearch, which the Dialog shadow turns into Dialog.sent.
		shadowOf(p).clickMenuItem(R.id.menu_Search_in_page);
		// A search from the reader covers only the open page, so both hits are on page 2, as the
		// title confirms.
		SearchActivity pr = results(Host.start(Dialog.sent.putExtra(SearchManager.QUERY, "است")),
				"كِتابِ خوب، دوستِ هميشگي <font color=red>است</font>.", "هر کتاب پنجره اي به جهاني تازه <font color=red>است</font>.");
		assertTrue(pr.getTitle().toString().endsWith("صفحه 2"));
		again(r, "(ع)", "موسى <font color=red>(ع)</font> از خضر پرسيد و آموخت؛ پرسيدن مسئله ..."); // signs match as typed
		// The result comes from the outer activity r and opens page 4 with the bracketed match
		// highlighted.
		PageViewActivity p4 = click((ListView) r.findViewById(android.R.id.list), 0);
		assertTrue(Host.waitUntil(() -> html(p4.pager, "4") != null, 10000));
		assertTrue(html(p4.pager, "4").contains("موسى <font color=red>(ع)</font> از"));
	}


	/**
	 * Matches each adapter item's toString exactly; an entry that is not there fails with the
	 * entry as the message.
	 */
	private static <T extends Activity> T tap(Activity a, String entry) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().equals(entry)) return click(l, i);
		throw new AssertionError(entry);
	}

	private static <T extends Activity> T click(ListView l, int i) {
		// Builds the row view so the click gets a real view, then starts whatever activity that
		// click queued on the list's activity; returns null when it queued none.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		Intent next = shadowOf((Activity) l.getContext()).getNextStartedActivity();
		return next == null ? null : Host.start(next);
	}

	private static void assertAlert(Activity a, int msg) {
		// Checks the latest alert's message and dismisses it, then confirms that nothing was
		// launched.
		assertEquals(a.getString(msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	private static SearchActivity results(SearchActivity r, String... want) {
		// Polls for up to 30 seconds; when want is given, it must equal ResList's lines in order,
		// and the label must read no_res, a space and ResList's size.
		assertTrue(Host.waitUntil(() -> r.SearchTask.getStatus() == AsyncTask.Status.FINISHED, 30000));
		if (want.length > 0) assertEquals(List.of(want), lines(r));
		assertEquals(r.getString(R.string.no_res) + " " + r.ResList.size(), text(r.getWindow().getDecorView(), R.id.labelTextView));
		return r;
	}

	private static void again(SearchActivity r, String q, String... want) {
		((TextView) r.findViewById(R.id.SearchEditText)).setText(q);
		// Reuses the same SearchActivity: the new query is set and StopBtn is pressed to search
		// again.
		r.findViewById(R.id.StopBtn).performClick();
		results(r, want);
	}

	private static List<String> lines(SearchActivity r) {
		List<String> l = new ArrayList<>();
		for (SearchClass.SearchResultClass x : r.ResList) l.add(x.ResLine);
		return l;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth first for a MyWebView on the given page that has loaded data;
	 * returns that HTML, or null so waitUntil keeps polling.
	 */
	private static String html(View v, String page) {
		if (v instanceof MyWebView && page.equals(((MyWebView) v).PageNo) && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String h = html(((ViewGroup) v).getChildAt(i), page);
				if (h != null) return h;
			}
		return null;
	}
}
