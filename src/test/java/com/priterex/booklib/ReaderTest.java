package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.db.MyDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	private static ListView list(Activity a) {
		View v = a.findViewById(R.id.Main_index_listView);
		return (ListView) (v != null ? v : a.findViewById(android.R.id.list));
	}

	private static int at(ListView l, String s) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).toString().contains(s)) return i;
		throw new AssertionError(s);
	}

	private static <T extends Activity> T open(Activity a, String s) {
		ListView l = list(a);
		int i = at(l, s);
		l.performItemClick(null, i, i);
		return Host.next(a);
	}

	private static CharSequence text(ListView l, String s, int id) {
		return ((TextView) l.getAdapter().getView(at(l, s), null, l).findViewById(id)).getText();
	}

	private static boolean marked(Activity a, String s) {
		CharSequence t = text(list(a), s, R.id.index_title);
		return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class).length > 0;
	}

	private static BookIndexActivity book2() {
		return open(open(Host.mainPage(), "فهرست"), "حکمت");
	}

	private static View page(PageViewActivity pv) {
		Host.idle(100);
		return ((MyPageAdapter) pv.pager.getAdapter()).getCurrentFragment().getView();
	}

	private static String html(PageViewActivity pv) {
		return shadowOf((WebView) page(pv).findViewById(R.id.mywebview)).getLastLoadDataWithBaseURL().data;
	}

	private static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("booklib", 0);
	}

	/** Job 6: folders open nested contents with page numbers, a page opens the reader there. */
	@Test
	public void contentsOpenFoldersAndPages() throws Exception {
		File audio = new File(Environment.getExternalStorageDirectory(), "booklib/audio/2"); // a file, not a folder
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		BookIndexActivity root = book2();
		assertEquals("گنجينه حکمت", root.getTitle().toString());
		assertEquals(2, list(root).getCount());
		assertTrue(marked(root, "رفتار") && text(list(root), "رفتار", R.id.index_title).toString().endsWith("(1)"));
		BookIndexActivity f = open(root, "رفتار");
		assertEquals("گنجينه حکمت/بخش دوم: رفتار", f.getTitle().toString());
		assertEquals("6", text(list(f), "زيبايي", R.id.index_page).toString());
		assertTrue(marked(f, "زيبايي"));
		assertFalse(marked(f, "بخشش"));
		PageViewActivity pv = open(f, "بخشش");
		assertEquals("5", pv.BookInfo.BookPageNo);
		assertEquals("(5) گنجينه حکمت/بخش دوم: رفتار/بخشش", pv.getTitle().toString());
	}

	/** Unread pages opened are cleared in the DB; each level passes the sum of its counts back. */
	@Test
	public void openedUnreadPagesAreClearedAndCountedBack() {
		MainPageActivity main = Host.mainPage();
		MyDBHelper db = new MyDBHelper(main);
		db.ClearUnread(2, 4, new MediaInfo(2));
		db.ClearUnread(2, 6, new MediaInfo(2));
		db.UpdateUnread(2, 1, "2,0,0,0");
		db.UpdateUnread(2, 3, "1,0,0,0");
		db.close();
		MainIndexActivity books = open(main, "فهرست");
		BookIndexActivity root = open(books, "حکمت"), f1 = open(root, "دانش"), f3 = open(f1, "نخست");
		assertTrue(marked(f3, "دوست"));
		open(f3, "دوست");
		assertEquals(1, shadowOf(f3).getResultCode());
		f1.onActivityResult(3, shadowOf(f3).getResultCode(), shadowOf(f3).getResultIntent());
		open(f1, "پرسش");
		assertEquals(2, shadowOf(f1).getResultCode());
		open(f1, "پرسش");
		assertEquals(2, shadowOf(f1).getResultCode());
		root.onActivityResult(1, shadowOf(f1).getResultCode(), shadowOf(f1).getResultIntent());
		assertEquals(2, shadowOf(root).getResultCode());
		assertFalse(marked(root, "دانش"));
		books.onActivityResult(ActivityResult.FROM_BOOK_INDEX.value(), shadowOf(root).getResultCode(), shadowOf(root).getResultIntent());
		assertTrue(text(list(books), "حکمت", R.id.item_title).toString().contains("(1)"));
		BookIndexActivity again = open(root, "دانش");
		assertFalse(marked(again, "پرسش"));
		assertFalse(marked(open(again, "نخست"), "دوست"));
	}

	/** Job 6 menu: the search view filters the list; "mark all read" clears the folder's pages. */
	@Test
	public void contentsMenuFiltersAndMarksAllRead() {
		BookIndexActivity root = book2();
		Host.idle(100);
		assertFalse(shadowOf(root).getOptionsMenu().findItem(R.id.menu_clear_all).isVisible());
		BookIndexActivity f = open(root, "رفتار");
		Host.idle(100);
		assertTrue(shadowOf(f).getOptionsMenu().findItem(R.id.menu_clear_all).isVisible());
		SearchView sv = (SearchView) MenuItemCompat.getActionView(shadowOf(f).getOptionsMenu().findItem(R.id.search));
		sv.setQuery("بخ", false);
		assertTrue(Host.waitUntil(() -> list(f).getCount() == 1, 5000));
		assertEquals("بخشش", list(f).getAdapter().getItem(0).toString());
		sv.setQuery("", false);
		assertTrue(Host.waitUntil(() -> list(f).getCount() == 2, 5000));
		shadowOf(f).clickMenuItem(R.id.menu_clear_all);
		Host.idle(100);
		assertEquals(1, shadowOf(f).getResultCode());
		assertFalse(marked(f, "زيبايي"));
		assertFalse(shadowOf(f).getOptionsMenu().findItem(R.id.menu_clear_all).isVisible());
		assertFalse(marked(open(root, "رفتار"), "زيبايي"));
	}

	/** Job 7 and the page's audio row: media entries with counts, each opens its contents. */
	@Test
	public void mediaChoiceOpensContentsPerMedia() throws Exception {
		File mp3 = new File(Environment.getExternalStorageDirectory(), "booklib/audio/3/1.mp3");
		mp3.getParentFile().mkdirs();
		mp3.createNewFile();
		MediaSelectActivity ms = open(open(Host.mainPage(), "فهرست"), "اخلاق");
		ListView l = list(ms);
		assertEquals(3, l.getCount());
		assertTrue(text(l, "متن", R.id.item_title).toString().startsWith("متن (1)"));
		assertTrue(text(l, "همه صوت", R.id.item_title).toString().startsWith("همه صوت ها (1)"));
		BookIndexActivity down = open(ms, "دريافت شده");
		assertEquals(1, list(down).getCount());
		assertEquals("1.2 MB", text(list(down), "راستي", R.id.index_page).toString());
		assertEquals(2, list(open(ms, "همه صوت")).getCount());
		BookIndexActivity tx = open(ms, "متن");
		assertEquals("درس هاي اخلاق / متن", tx.getTitle().toString());
		assertEquals(3, list(tx).getCount());
		PageViewActivity pv = open(tx, "صبر");
		assertEquals("دريافت صوت ( 2.5MB)", text((ListView) page(pv).findViewById(android.R.id.list), " ", R.id.item_title).toString());
		ms.onActivityResult(MediaTypes.TEXT.getId(), shadowOf(tx).getResultCode(), shadowOf(tx).getResultIntent());
		assertTrue(text(l, "متن", R.id.item_title).toString().startsWith("متن\n"));
		assertEquals(1, shadowOf(ms).getResultCode());
		shadowOf(pv).clickMenuItem(R.id.menu_prev_page);
		ListView head = (ListView) page(pv).findViewById(android.R.id.list);
		assertEquals("پخش صوت", text(head, " ", R.id.item_title).toString());
		head.performItemClick(null, 0, 0);
		assertEquals(com.priterex.booklib.audio.PlayerActivity.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 8: page text in the app's frame; next/previous/first/last follow Next; menu; last read. */
	@Test
	public void readerStepsThePagesAndServesItsMenu() {
		MainPageActivity main = Host.mainPage();
		PageViewActivity pv = open(open(open(open(main, "فهرست"), "حکمت"), "رفتار"), "زيبايي");
		assertEquals("(6) گنجينه حکمت/بخش دوم: رفتار/زيبايي", pv.getTitle().toString());
		assertTrue(html(pv).matches("(?s)<html><head>.*style\\.css.*font-family:mitra.*خداوند زيباست.*</html>"));
		int[] ids = {R.id.menu_next_page, R.id.menu_prev_page, R.id.menu_prev_page, R.id.menu_first_page, R.id.menu_last_page};
		String[] to = {"7", "6", "5", "1", "8"};
		for (int i = 0; i < ids.length; i++) {
			shadowOf(pv).clickMenuItem(ids[i]);
			Host.idle(100);
			assertTrue(pv.getTitle().toString().startsWith("(" + to[i] + ") "));
		}
		shadowOf(pv).clickMenuItem(R.id.menu_setbookmark);
		Host.idle(100);
		assertEquals("2", prefs(pv).getString("MarkBookInfo#2@8", ""));
		assertTrue(shadowOf(pv).getOptionsMenu().findItem(R.id.menu_clearbookmark).isVisible());
		shadowOf(pv).clickMenuItem(R.id.menu_clearbookmark);
		assertFalse(prefs(pv).contains("MarkBookInfo#2@8"));
		shadowOf(pv).clickMenuItem(R.id.menu_share);
		Intent send = shadowOf(pv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("صفحه اي ديگر"));
		shadowOf(pv).clickMenuItem(R.id.night_mode);
		assertTrue(pv.isFinishing());
		PageViewActivity night = Host.next(pv);
		String title = night.getTitle().toString();
		assertTrue(title.startsWith("(8) "));
		assertTrue(html(night).contains("color:white;background-color:black;"));
		shadowOf(night).clickMenuItem(R.id.day_mode);
		PageViewActivity day = Host.next(night);
		assertFalse(html(day).contains("background-color:black"));
		day.onBackPressed();
		assertEquals("8", prefs(pv).getString("LastPageNo#2", ""));
		assertEquals(title, prefs(pv).getString("LastTitle#2", ""));
		PageViewActivity last = open(open(main, "مطالعه"), "آخرين");
		assertEquals("8", last.BookInfo.BookPageNo);
		shadowOf(last).clickMenuItem(R.id.menu_toc_page);
		assertTrue(last.isFinishing());
		assertEquals(2, list(Host.next(last)).getCount());
	}
}
