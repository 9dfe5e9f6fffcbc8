package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	static ListView list(Activity a) {
		View v = a.findViewById(R.id.Main_index_listView);
		return (ListView) (v != null ? v : a.findViewById(android.R.id.list));
	}
	static TextView row(Activity a, int i) {
		View r = list(a).getAdapter().getView(i, null, list(a));
		TextView t = (TextView) r.findViewById(R.id.item_title);
		return t != null ? t : (TextView) r.findViewById(R.id.index_title);
	}
	static void tap(Activity a, int i) { list(a).performItemClick(row(a, i), i, i); }
	static String text(Activity a, int i) { return row(a, i).getText().toString(); }
	static java.util.Map<Activity, Integer> codes = new java.util.HashMap<>();
	static <T extends Activity> T open(Activity from) {
		IntentForResult f = shadowOf(from).peekNextStartedActivityForResult();
		Intent i = shadowOf(from).getNextStartedActivity();
		T a = Host.start(i);
		if (f != null && f.intent == i) codes.put(a, sent(from).requestCode);
		return a;
	}
	static void close(Activity parent, Activity child) {
		child.finish();
		Integer c = codes.get(child);
		if (c != null) shadowOf(parent).callOnActivityResult(c, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
	static IntentForResult sent(Activity a) { return shadowOf(a).getNextStartedActivityForResult(); }
	static BookInfoClass book(Intent i) { return (BookInfoClass) i.getSerializableExtra("BookInfo"); }
	static String str(MyActivity a, int id) { return a.MyGetResources().getString(id); }

	static ReadActivity read(MainPageActivity main, int item) {
		assertTrue(Host.waitUntil(() -> list(main).getOnItemClickListener() != null, 20000));
		tap(main, item);
		return Host.next(main);
	}

	static Intent place(ReadActivity r, int entry, String key) {
		tap(r, entry);
		MainIndexActivity m = Host.next(r);
		for (int i = 0; i < m.BookList.size(); i++)
			if (m.BookList.get(i).BookKey.equals(key)) {
				assertTrue(text(m, i).endsWith("/" + (key.equals("2") ? "زيبايي" : "يادداشت")));
				tap(m, i);
			}
		return shadowOf(m).getNextStartedActivity();
	}

	static PageViewActivity go(ReadActivity r, int book, String page) {
		tap(r, 3);
		String tag = str(r, R.string.gotopart);
		assertTrue(Host.waitUntil(() -> r.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000));
		GotoDialog g = (GotoDialog) r.getSupportFragmentManager().findFragmentByTag(tag);
		AlertDialog d = (AlertDialog) g.getDialog();
		((Spinner) d.findViewById(R.id.goto_booklist)).setSelection(book);
		Spinner p = (Spinner) d.findViewById(R.id.goto_pagelist);
		BookInfoClass b = g.AddressList.get(book);
		assertTrue(Host.waitUntil(() -> b.PageNos != null && p.getCount() == b.PageNos.length, 5000));
		p.setSelection(((ArrayAdapter<String>) p.getAdapter()).getPosition(page));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitUntil(() -> shadowOf(r).peekNextStartedActivity() != null, 5000));
		return Host.next(r);
	}

	// Robolectric's WebView has no height to scroll, so the reader's scroll is set directly.
	static void scroll(PageViewActivity p, int y) throws Exception {
		java.lang.reflect.Field f = View.class.getDeclaredField("mScrollY");
		f.setAccessible(true);
		f.setInt(((MyPageAdapter) p.pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.PageScrollView), y);
	}

	static void assertPlace(Intent i, String key, String page, int pos) {
		assertEquals(PageViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(key, book(i).BookKey);
		assertEquals(page, book(i).BookPageNo);
		assertEquals(pos, book(i).BookScrollPos);
	}

	@Test // job 4: entries by book count, greyed empty lists with a toast, arts, series, tools
	public void readingMenu() {
		MainPageActivity main = Host.mainPage();
		ReadActivity r = read(main, 0);
		assertEquals(str(r, R.string.read), r.getTitle().toString());
		int[] ids = { R.string.toc_all_page, R.string.toc_seir, R.string.toc_arts, R.string.gotopart, R.string.lastread, R.string.toc_bookmark };
		for (int i = 0; i < 6; i++) assertTrue(text(r, i).startsWith(str(r, ids[i])));
		assertTrue(text(r, 0).startsWith(str(r, R.string.toc_all_page) + " (5)"));
		assertEquals(Color.BLACK, row(r, 0).getCurrentTextColor());
		assertEquals(Color.GRAY, row(r, 4).getCurrentTextColor());
		assertEquals(Color.GRAY, row(r, 5).getCurrentTextColor());
		tap(r, 4);
		assertEquals(str(r, R.string.lastread_empty), ShadowToast.getTextOfLatestToast());
		tap(r, 5);
		assertEquals(str(r, R.string.bookmark_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(r).getNextStartedActivity());
		tap(r, 2);
		assertEquals("arts", book(shadowOf(r).getNextStartedActivity()).BookKey);
		tap(r, 1);
		IntentForResult s = sent(r);
		assertEquals("seir", book(s.intent).BookKey);
		assertEquals(ActivityResult.FROM_MAIN_INDEX.value(), s.requestCode);
		r = read(main, 3);
		assertEquals(str(r, R.string.tools), r.getTitle().toString());
		main.getApp().NoBooks = 1;
		r = read(main, 0);
		assertEquals(4, list(r).getCount());
		assertTrue(text(r, 0).startsWith(str(r, R.string.toc_page)));
		tap(r, 0);
		assertEquals("2", book(shadowOf(r).getNextStartedActivity()).BookKey);
	}

	@Test // job 5: a book read from the list lowers its count, the list's and the menus'
	public void bookListUnreads() {
		MainPageActivity main = Host.mainPage();
		ReadActivity r = read(main, 0);
		tap(r, 0);
		MainIndexActivity m = open(r);
		assertTrue(text(m, 1).startsWith(m.BookList.get(1).Title + " (2)"));
		tap(m, 1);
		MediaSelectActivity ms = open(m);
		tap(ms, 0);
		BookIndexActivity t = open(ms);
		tap(t, 1);
		assertEquals("2", book(shadowOf(t).getNextStartedActivity()).BookPageNo);
		close(ms, t);
		close(m, ms);
		assertTrue(text(m, 1).endsWith(" (1)"));
		assertTrue(text(m, 0).endsWith(" (3)"));
		tap(m, 0);
		assertEquals(ActivityResult.FROM_BOOK_INDEX.value(), shadowOf(m).peekNextStartedActivityForResult().requestCode);
		BookIndexActivity b = open(m);
		tap(b, 0);
		BookIndexActivity f = open(b);
		tap(f, 0);
		assertEquals("6", book(shadowOf(f).getNextStartedActivity()).BookPageNo);
		close(b, f);
		close(m, b);
		assertTrue(text(m, 0).endsWith(" (2)"));
		assertEquals(2, shadowOf(m).getResultCode());
		close(r, m);
		r.onResume();
		assertTrue(text(r, 0).startsWith(str(r, R.string.toc_all_page) + " (3)"));
		assertTrue(text(main, 0).endsWith(" (3)"));
	}

	@Test // jobs 4, 5: the reading list of a book key and a series of the menu
	public void seriesLists() {
		MainPageActivity main = Host.mainPage();
		ReadActivity r = read(main, 4);
		tap(r, 0);
		Host.start(sent(r).intent);
		MainIndexActivity m = Host.next(r);
		assertEquals(str(r, R.string.toc_seir), m.getTitle().toString());
		java.util.TreeSet<String> keys = new java.util.TreeSet<>();
		for (BookInfoClass b : m.BookList) keys.add(b.BookKey);
		assertEquals("[1, 2, 3]", keys.toString());
		tap(main, 6);
		m = Host.next(main);
		assertEquals("مجموعه نخست", m.getTitle().toString());
		assertEquals(2, m.BookList.size());
	}

	@Test // jobs 9, 4, 5: go to a page; last-read places and bookmarks saved by the reader, listed and reopened
	public void placesAndGoto() throws Exception {
		ReadActivity r = read(Host.mainPage(), 0);
		PageViewActivity p = go(r, 0, "6");
		assertEquals("6", p.BookInfo.PageNos[p.pager.getCurrentItem()]);
		scroll(p, 700);
		shadowOf(p).clickMenuItem(R.id.menu_setbookmark);
		p.onBackPressed();
		r.onResume();
		assertEquals(Color.BLACK, row(r, 4).getCurrentTextColor());
		tap(r, 4);
		assertPlace(shadowOf(r).getNextStartedActivity(), "2", "6", 700);
		assertEquals(Color.BLACK, row(r, 5).getCurrentTextColor());
		tap(r, 5);
		assertPlace(shadowOf(r).getNextStartedActivity(), "2", "6", 700);
		p = go(r, 1, "3");
		assertEquals("3", p.BookInfo.BookKey);
		shadowOf(p).clickMenuItem(R.id.menu_setbookmark);
		p.onBackPressed();
		r.onResume();
		assertPlace(place(r, 4, "2"), "2", "6", 700);
		assertPlace(place(r, 4, "3"), "3", "3", 0);
		Intent i = place(r, 5, "3");
		assertPlace(i, "3", "3", 0);
		p = Host.start(i);
		shadowOf(p).clickMenuItem(R.id.menu_clearbookmark);
		r.onResume();
		tap(r, 5);
		assertPlace(shadowOf(r).getNextStartedActivity(), "2", "6", 700);
	}
}
