/*
 * Tests app and data updates against stubs.UpdateServer on a local port: it is started before each
 * test and stopped after, and UpdateStub points the HTTP proxy properties at it. Each test opens
 * the main page, answers the app-update and data-update alerts in the order they appear, then
 * checks rows in booklib.db and the main menu. alert is the sync point: it polls for a new,
 * showing, non-progress alert, checks its message and presses a button, and each call passes the
 * previous dialog so that it is skipped. noBooks empties both book tables and opens a fresh main
 * page, which then has to load base data.
 */
package com.priterex.booklib;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Set for each test; serverDown stops it midway so that later requests fail.
	 */
	stubs.UpdateServer server;

	@Before
	public void up() throws Exception { server = UpdateStub.start(); }

	@After
	public void down() { server.stop(); }

	/** The next alert shown after `after` (progress dialogs aside), with its message checked; clicks `button` (0: none). */
	static AlertDialog alert(AlertDialog after, Context c, int msg, int button) {
		// The previous dialog is excluded by identity so the same alert is not matched twice; the
		// wait's outcome is not asserted, so a timeout surfaces as a failed message check.
		Host.waitUntil(() -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != after && !(d instanceof ProgressDialog) && d.isShowing(); }, 30000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.getString(msg), shadowOf(d).getMessage().toString());
		// button is a DialogInterface constant such as BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2)
		// or BUTTON_NEUTRAL (-3); 0 leaves the alert open.
		if (button != 0) d.getButton(button).performClick();
		return d;
	}

	static SQLiteDatabase db(Context c) {
		// Flags 0 is SQLiteDatabase.OPEN_READWRITE.
		return SQLiteDatabase.openDatabase(c.getDatabasePath("booklib.db").getPath(), null, 0);
	}

	static String q(Context c, String sql) {
		SQLiteDatabase db = db(c);
		// Returns the first column of the first row, which suits the single-value queries used
		// here.
		String s = DatabaseUtils.stringForQuery(db, sql, null);
		db.close();
		return s;
	}

	static int pos(MainPageActivity m, MenuAction a) {
		int i = 0;
		while (m.MyMenuItems.GetItemInfo(i).Action != a) i++;
		return i;
	}

	/** The main page's row of the given action, as shown. */
	static String row(MainPageActivity m, MenuAction a) {
		ListView lv = (ListView) m.findViewById(android.R.id.list);
		// Builds the row view from the adapter so its title, including the count in parentheses,
		// can be read.
		return ((TextView) lv.getAdapter().getView(pos(m, a), null, lv).findViewById(R.id.item_title)).getText().toString();
	}

	static void tapUpdate(MainPageActivity m) {
		shadowOf((ListView) m.findViewById(android.R.id.list)).performItemClick(pos(m, MenuAction.UPDATE));
	}

	/** Waits for the data check to end. */
	static void dataChecked(MainPageActivity m, CheckAppDataUpdate prev) {
		// A new CheckAppDataUpdate object must appear and finish; passing the earlier task ensures
		// the wait is for the latest check.
		assertTrue(Host.waitUntil(() -> m.checkAppDataUpdate != prev && m.checkAppDataUpdate.getStatus() == AsyncTask.Status.FINISHED, 30000));
	}

	static MainPageActivity noBooks(MainPageActivity m) {
		SQLiteDatabase db = db(m);
		db.execSQL("delete from bookinfo");
		db.execSQL("delete from bookContent");
		db.close();
		// A fresh main page is started on the emptied tables.
		return Host.start(MainPageActivity.class, new Intent(m, MainPageActivity.class));
	}

	// Check at start: a newer version is offered; yes downloads the package and opens its installer
	@Test
	public void appUpdateAtStart() {
		// External storage is reported as mounted before the main page starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainPageActivity main = Host.mainPage();
		alert(null, main, R.string.UpdateAppMessage, BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog, 5000));
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request queued under the dialog's QueueID must point to the package file.
		assertTrue(shadowOf(shadowOf(dm).getRequest(((DownloadDialog) ShadowDialog.getLatestDialog()).QueueID)).getUri().toString().endsWith("booklib.apk"));
		// Polls until the installer intent is queued, then checks its MIME type and file path, and
		// that the main page finishes.
		assertTrue(Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertTrue(i.getData().getPath().endsWith("booklib/app/booklib.apk"));
		assertTrue(main.isFinishing());
	}

	// No to the app and to the data at start; then UPDATE: the data update writes books, pages and unread counts
	@Test
	public void dataUpdateFromMenu() {
		MainPageActivity main = Host.mainPage();
		// Both offers are declined at start, so book 10 is still absent and the index row still
		// shows (5).
		AlertDialog d = alert(null, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		d = alert(d, main, R.string.UpdateInfoMessage, BUTTON_NEGATIVE);
		assertEquals("0", q(main, "select count(*) from bookinfo where ID=10"));
		assertTrue(row(main, MenuAction.INDEX).contains("(5)"));
		tapUpdate(main);
		// UPDATE repeats both offers; this time the data offer is accepted and the success alert
		// follows.
		d = alert(d, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		d = alert(d, main, R.string.UpdateInfoMessage, BUTTON_POSITIVE);
		d = alert(d, main, R.string.update_success, BUTTON_NEUTRAL);
		// Unreads holds four comma-separated numbers per book; these are the values the data
		// update must have written.
		assertEquals("2,0,0,0", q(main, "select Unreads from bookinfo where ID=10"));
		assertEquals("3,0,0,0", q(main, "select Unreads from bookinfo where ID=2"));
		assertEquals("1,1,0,0", q(main, "select Unreads from bookinfo where ID=3")); // sent after book 10, no page changed
		// Book 2 now links to book 10, and its pages carry the new Media and Text values.
		assertEquals("10", q(main, "select Next from bookinfo where ID=2"));
		assertEquals("2", q(main, "select Media from bookContent where BookID=2 and ID=13"));
		assertEquals("1", q(main, "select Media from bookContent where BookID=2 and ID=12"));
		assertEquals("2,0,0,0", q(main, "select Text from bookContent where BookID=2 and ID=10"));
		// Book 10 now sits second in the in-memory BookList, and the index count rises from 5 to
		// 7.
		assertEquals("10", main.BookList.get(1).BookKey);
		assertTrue(row(main, MenuAction.INDEX).contains("(7)"));
		// nothing newer now: an empty answer, no offer
		CheckAppDataUpdate c = main.checkAppDataUpdate;
		tapUpdate(main);
		d = alert(d, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		dataChecked(main, c);
		// No alert follows the check, so no data offer was shown.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	// No books with updates on: the base data comes from the server
	@Test
	public void baseDataFromServer() {
		MainPageActivity main = Host.mainPage();
		// Button 0 leaves the app offer open while the books are removed.
		AlertDialog d = alert(null, main, R.string.UpdateAppMessage, 0);
		MainPageActivity m = noBooks(main);
		alert(d, m, R.string.update_success, BUTTON_NEUTRAL);
		// Ten books arrive and book 10 gets two pages, PageNo '-1' excluded, while BookList holds
		// four entries.
		assertEquals("10", q(m, "select count(*) from bookinfo"));
		assertEquals("2", q(m, "select count(*) from bookContent where BookID=10 and PageNo!='-1'"));
		assertEquals(4, m.BookList.size());
		assertTrue(((ListView) m.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
	}

	// A page that can't be written fails the whole update; stand-in down: no update at start, a failed
	// page download and a missing base data show their errors
	@Test
	public void serverDown() {
		MainPageActivity main = Host.mainPage();
		AlertDialog d = alert(null, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		d = alert(d, main, R.string.UpdateInfoMessage, BUTTON_NEGATIVE);
		SQLiteDatabase db = db(main);
		// This makes the update's new page for book 10 impossible to write.
		db.execSQL("insert into bookContent (ID,BookID,PageNo) values (2,10,'1')"); // the new page's row is there
		db.close();
		tapUpdate(main);
		d = alert(d, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		d = alert(d, main, R.string.UpdateInfoMessage, BUTTON_POSITIVE);
		d = alert(d, main, R.string.db_update_error, BUTTON_NEUTRAL);
		// The failure must leave nothing of book 10 behind.
		assertEquals("0", q(main, "select count(*) from bookinfo where ID=10"));
		tapUpdate(main);
		d = alert(d, main, R.string.UpdateAppMessage, BUTTON_NEGATIVE);
		d = alert(d, main, R.string.UpdateInfoMessage, 0);
		// The data offer stays open while the server stops, so accepting it makes the download
		// fail.
		server.stop();
		d.getButton(BUTTON_POSITIVE).performClick();
		d = alert(d, main, R.string.db_update_error, BUTTON_NEUTRAL);
		assertEquals("0", q(main, "select count(*) from bookinfo where ID=10"));
		// With the server down, a new main page finishes its check without any alert, so the
		// latest alert is still d.
		MainPageActivity m = Host.start(MainPageActivity.class, new Intent(main, MainPageActivity.class));
		dataChecked(m, null);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		// With no books and no server, base data can't be fetched: the error alert appears, then
		// the page finishes.
		m = noBooks(m);
		alert(d, m, R.string.getbasedberror, BUTTON_NEUTRAL);
		assertTrue(Host.waitUntil(m::isFinishing, 5000));
	}
}
