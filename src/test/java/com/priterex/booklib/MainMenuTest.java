package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.db.Compress;
import com.priterex.booklib.db.MyDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	stubs.UpdateServer server;

	@Before
	public void up() throws Exception { server = UpdateStub.start(); }

	@After
	public void down() { server.stop(); }

	static ListView list(Activity a) { return (ListView) a.findViewById(android.R.id.list); }

	static Intent click(Activity a, int pos) {
		list(a).performItemClick(null, pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps entry pos, checks the screen asked for and its extras (key, value pairs), starts it. */
	static Activity open(Activity a, int pos, Class<?> cls, Object... extras) {
		Intent i = click(a, pos);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		Bundle b = i.getExtras();
		for (int k = 0; k < extras.length; k += 2) {
			Object v = b.get((String) extras[k]);
			if (v instanceof BookInfoClass) v = ((BookInfoClass) v).BookKey;
			assertEquals((String) extras[k], String.valueOf(extras[k + 1]), String.valueOf(v));
		}
		return Host.start(i);
	}

	static void sql(String s, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("booklib.db").getPath(), null, 0);
		db.execSQL(s, args);
		db.close();
	}

	static MainPageActivity reload() {
		MainPageActivity m = Host.start(MainPageActivity.class, new Intent());
		assertTrue(Host.waitUntil(() -> list(m).getAdapter() != null, 20000));
		return m;
	}

	/** The shown alert with this message (tasks of earlier tests may show others). */
	static AlertDialog alert(int msg) {
		String t = RuntimeEnvironment.getApplication().getString(msg);
		AlertDialog[] a = {null};
		assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& t.equals(String.valueOf(shadowOf(a[0] = (AlertDialog) d).getMessage()))), 20000));
		return a[0];
	}

	static long progressDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
	}

	static String keys(ArrayList<BookInfoClass> l) {
		StringBuilder s = new StringBuilder();
		for (BookInfoClass b : l) s.append(b.BookKey).append(' ');
		return s.toString().trim();
	}

	@Test // job 1: a tap or 4 s open the main page; Back closes without opening it
	public void splash() {
		Activity backed = Host.launch(), tapped = Host.launch(), timed = Host.launch();
		assertNotNull(((ImageView) timed.findViewById(R.id.ImageView1)).getDrawable());
		assertNull(((StartActivity) timed).getSupportActionBar());
		tapped.findViewById(R.id.ImageView1).performClick();
		assertEquals(MainPageActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapped.isFinishing());
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
		assertTrue(Host.waitUntil(() -> timed.isFinishing(), 10000));
		assertEquals(MainPageActivity.class.getName(), shadowOf(timed).getNextStartedActivity().getComponent().getClassName());
		Host.idle(500);
		assertNull(shadowOf(backed).getNextStartedActivity());
		assertNull(shadowOf(tapped).getNextStartedActivity());
	}

	@Test // job 2: first run copies under a progress dialog, later runs only reload
	public void mainPageLoads() {
		MainPageActivity m = Host.mainPage();
		assertEquals(1, progressDialogs());
		Dialog p = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertTrue(String.valueOf(shadowOf((ProgressDialog) p).getMessage()).endsWith("(9/9)"));
		assertEquals("کتابخانه نمونه", m.getTitle().toString());
		assertEquals(16, list(m).getAdapter().getCount());
		assertEquals("8,7,6,5,4,3,2,1", m.App.getSharedString("Pages2", ""));
		assertEquals("3,2,1", m.App.getSharedString("Pages3", ""));
		assertEquals("2,1", m.App.getSharedString("Pages4", ""));
		sql("delete from bookContent where PageNo='string-arrays'");
		MainPageActivity again = reload();
		assertEquals(1, progressDialogs());
		assertEquals(m.getResources().getStringArray(R.array.MainPageItems).length, list(again).getAdapter().getCount());
	}

	@Test // job 2: failed copy, previous package, Back twice
	public void mainPageBranches() {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("booklib.db");
		assertTrue(db.mkdirs());
		MainPageActivity m = Host.start(MainPageActivity.class, new Intent());
		alert(R.string.db_copy_error).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle(0);
		assertTrue(m.isFinishing());

		assertTrue(db.delete());
		PackageInfo prev = new PackageInfo();
		prev.packageName = "com.priterex.booklib";
		shadowOf(m.getPackageManager()).installPackage(prev);
		m = Host.start(MainPageActivity.class, new Intent());
		alert(R.string.removeprevapp).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		Intent del = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.priterex.booklib", del.getDataString());
		MainPageActivity main = m;
		assertTrue(Host.waitUntil(() -> list(main).getAdapter() != null, 20000));

		m.onBackPressed();
		assertFalse(m.isFinishing());
		assertEquals(m.MyGetResources().getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		m.onBackPressed();
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test // job 3: every entry of the main menu and its sub-menus opens its screen
	public void menuActions() {
		MainPageActivity m = Host.mainPage();
		open(m, 0, ReadActivity.class, "MenuTitleID", R.string.read);
		open(m, 1, MainIndexActivity.class, "ListType", R.string.toc_all_page);
		open(m, 2, SearchBookIndexActivity.class);
		open(m, 3, ReadActivity.class, "MenuTitleID", R.string.tools);
		open(m, 4, ReadActivity.class, "MenuTitleID", R.string.read, "ReadBookKey", "books");
		open(m, 5, BookIndexActivity.class, "BookInfo", "arts", "TocMediaType", MediaTypes.TEXT);
		open(m, 6, MainIndexActivity.class, "SeirList", "[3, 2]", "ListType", R.string.toc_seir);
		open(m, 7, BookIndexActivity.class, "BookInfo", "2", "TocParID", 10, "TocMediaType", MediaTypes.TEXT);
		open(m, 8, BookIndexActivity.class, "BookInfo", "seir", "TocMediaType", MediaTypes.SEIR);
		Activity lec = open(m, 9, MenuActivity.class, "ItemsName", "LecItems");
		assertEquals(m.MyGetResources().getString(R.string.lecs), lec.getTitle().toString());
		open(lec, 0, BookIndexActivity.class, "BookInfo", "lec", "TocMediaType", MediaTypes.AUDIO);
		open(lec, 1, BookIndexActivity.class, "BookInfo", "leca", "TocMediaType", MediaTypes.AUDIO);
		open(lec, 2, BookIndexActivity.class, "BookInfo", "lec", "TocMediaType", MediaTypes.AUDIO);
		open(m, 10, BookIndexActivity.class, "BookInfo", "app", "TocMediaType", MediaTypes.APP);
		open(m, 11, BookIndexActivity.class, "BookInfo", "1", "TocMediaType", MediaTypes.APP);
		Activity about = open(m, 12, MenuActivity.class, "ItemsName", "AboutPageItems");
		assertEquals(list(m).getAdapter().getItem(12).toString(), about.getTitle().toString());
		open(about, 0, WebPageViewActivity.class, "Url", "about.htm");
		open(about, 1, WebPageViewActivity.class, "Url", "Bio.htm");
		open(about, 2, WebPageViewActivity.class, "Url", "help.htm");
		open(about, 3, WebPageViewActivity.class, "Url", "help.htm");
		open(about, 4, WebPageViewActivity.class, "Url", "intro");
		assertNull(click(m, 13));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ProgressDialog && d.isShowing());
		open(m, 14, SettingsActivity.class);
		assertNull(click(m, 15));
		assertTrue(m.isFinishing());
	}

	@Test // job 3: reading from "تازه ها" lowers its count, its book's and the total, also after a restart; so does mark all read
	public void newPagesEntry() {
		MainPageActivity m = Host.mainPage();
		assertTrue(UpdateTest.row(m, MenuAction.DINDEX).endsWith("(2)"));
		Activity t = open(m, 7, BookIndexActivity.class, "Unreads", 2);
		ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ActivityResult.FROM_DINDEX.value(), r.requestCode);
		assertTrue(shadowOf(t).getOptionsMenu().findItem(R.id.menu_clear_all).isVisible());
		((ListView) t.findViewById(R.id.Main_index_listView)).performItemClick(null, 1, 1);
		shadowOf(m).receiveResult(r.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertTrue(UpdateTest.row(m, MenuAction.DINDEX).endsWith("(1)"));
		assertTrue(UpdateTest.row(m, MenuAction.READ).endsWith("(4)"));
		m = reload();
		assertTrue(UpdateTest.row(m, MenuAction.DINDEX).endsWith("(1)"));
		assertTrue(UpdateTest.row(m, MenuAction.READ).endsWith("(4)"));
		assertEquals("2,0,0,0", UpdateTest.q(m, "select Unreads from bookinfo where ID=2"));
		t = open(m, 7, BookIndexActivity.class, "Unreads", 1);
		shadowOf(t).clickMenuItem(R.id.menu_clear_all);
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals("تازه ها", UpdateTest.row(m, MenuAction.DINDEX));
	}

	@Test // entry forms: the first matching form wins; text after '=' is the description
	public void menuEntryParsing() {
		Host.mainPage();
		String[] in = {"a@b@c%d%e", "a%2%10=d", "a$seir$1", "a~b~c", "a#b#c", "a#b", "a^b^c", "x=y"};
		sql("update bookContent set Text=? where PageNo='string-arrays'", Compress.compress("<string-arrays><string-array name=\"MainPageItems\"><item>"
				+ String.join("</item><item>", in) + "</item></string-array></string-arrays>"));
		ListView l = list(reload());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < in.length; i++) {
			MyMenuItemInfo e = (MyMenuItemInfo) l.getAdapter().getItem(i);
			s.append(e.Action + ":" + e.Text + ":" + e.getKey() + ":" + e.getVal() + ":" + e.HtmlName + ":" + e.Desc + " ");
		}
		assertEquals("BOOK:a:b:null:null:null DINDEX:a:2:10:null:d DTOCSEIR:a:seir:1:null:null DMENU:a:c:b:null:null "
				+ "HTML:a:null:null:b:null null:a:null:null:null:null APPPAGE:a:null:null:b:null INDEX:x:null:null:null:y ", s.toString());
		assertEquals("x (5)\ny", ((TextView) l.getAdapter().getView(7, null, l).findViewById(R.id.item_title)).getText().toString());
	}

	@Test // books follow the Next chain; named keys are hidden; self-linked books dropped
	public void bookOrder() {
		MainPageActivity m = Host.mainPage();
		GlobalApp app = m.App;
		assertEquals("2 3 1", keys(app.GetBookList(m)));
		assertEquals("arts seir books lec leca app", keys(app.InvisibleBookList));
		assertEquals(5, app.AllUnreads);
		sql("update bookinfo set Next=case BookKey when '1' then '3' when '3' then '2' else 'arts' end where BookKey in ('1','2','3')");
		assertEquals("1 3 2", keys(app.GetBookList(m)));
		sql("update bookinfo set Next=case BookKey when '3' then 'arts' else BookKey end where BookKey in ('1','2','3')");
		MainPageActivity one = reload();
		assertEquals(1, app.NoBooks);
		open(one, 1, MediaSelectActivity.class, "BookInfo", "3");
	}

	@Test // "Pages<id>": last page first along Next; a loop falls back to reverse page order; self-links dropped
	public void pageOrder() {
		MainPageActivity m = Host.mainPage();
		String[][] cases = {{"3", "0", "2", "2,3,1"}, {"2", "3", "1", "3,2,1"}, {"2", "-1", "3", "2,1"}};
		for (String[] c : cases) {
			for (int p = 1; p <= 3; p++) sql("update bookContent set Next='" + c[p - 1] + "' where BookID=3 and PageNo='" + p + "'");
			MyDBHelper dbh = new MyDBHelper(m);
			assertEquals(c[3], m.App.UpdatePageNos(dbh, m, 3));
			dbh.close();
			assertEquals(c[3], m.App.getSharedString("Pages3", ""));
		}
	}
}
