package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.audio.PlayerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Jobs 13 (audio) and 14 (apps), from the main page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioAppTest.Dm.class)
public class AudioAppTest {
	static final int LIST = android.R.id.list, TOC = R.id.Main_index_listView;

	/** The host's download manager: the file is there (and playable) once queued, unless it fails. */
	@Implements(DownloadManager.class)
	public static class Dm extends ShadowDownloadManager {
		static boolean fail;

		@Implementation
		protected long enqueue(DownloadManager.Request r) {
			ShadowRequest sr = Shadow.extract(r);
			if (fail) {
				sr.setStatus(DownloadManager.STATUS_FAILED);
				return super.enqueue(r);
			}
			String f = sr.getDestination().getPath();
			try { new File(f).createNewFile(); } catch (Exception e) { throw new AssertionError(e); }
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new ShadowMediaPlayer.MediaInfo(1000, 0));
			return super.enqueue(r);
		}
	}

	@Test // one page's audio: no network alert, download, play, downloaded list in the media choice
	public void audioPage() {
		MainPageActivity main = start();
		Activity books = tap(main, LIST, 1);
		BookIndexActivity toc = tap(tap(books, LIST, 1), LIST, 1);
		ListView l = (ListView) toc.findViewById(TOC);
		ConnectivityManager c = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = c.getActiveNetworkInfo();
		ShadowConnectivityManager cm = shadowOf(c);
		cm.setActiveNetworkInfo(null);
		l.performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.nointernet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "booklib/audio/3").exists());
		cm.setActiveNetworkInfo(net);
		Dm.fail = true; // a failed download ends the dialog, not downloaded; Back right then and "no" close it
		l.performItemClick(null, 0, 0);
		DownloadDialog dd = (DownloadDialog) ShadowDialog.getLatestDialog();
		for (long end = System.currentTimeMillis() + 5000; dd.myTimer != null && System.currentTimeMillis() < end; ) Thread.yield();
		dd.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		Dm.fail = false;
		assertFalse(dd.isShowing());
		assertFalse(toc.MediaFileExistList.get(0));
		l.performItemClick(null, 0, 0);
		assertTrue(Host.waitUntil(() -> toc.BookInfo.GetDownloadCount(toc) == 1, 10000));
		PlayerActivity p = tap(toc, TOC, 0);
		assertEquals(main.getString(R.string.stop), btn(p).getText().toString());
		btn(p).performClick();
		assertEquals(main.getString(R.string.play_audio), btn(p).getText().toString());
		Activity sel = tap(books, LIST, 1);
		assertEquals(3, ((ListView) sel.findViewById(LIST)).getCount());
		Activity down = tap(sel, LIST, 2);
		assertEquals(1, ((ListView) down.findViewById(TOC)).getCount());
		assertEquals(text(l, 0, R.id.index_title), text((ListView) down.findViewById(TOC), 0, R.id.index_title));
		Host.idle(100); // filtered to the page not downloaded: its row downloads, it doesn't play
		((SearchView) MenuItemCompat.getActionView(shadowOf(toc).getOptionsMenu().findItem(R.id.search))).setQuery(l.getAdapter().getItem(1).toString(), false);
		assertTrue(Host.waitUntil(() -> l.getCount() == 1, 5000));
		l.performItemClick(null, 0, 0);
		assertNull(shadowOf(toc).getNextStartedActivity());
		assertTrue(Host.waitUntil(() -> toc.BookInfo.GetDownloadCount(toc) == 2, 10000));
	}

	@Test // download all missing lectures; the lectures menu's downloaded list plays one
	public void downloadAll() throws Exception {
		MainPageActivity main = start();
		Activity menu = tap(main, LIST, 9);
		BookIndexActivity toc = tap(menu, LIST, 0);
		File dir = new File(Environment.getExternalStorageDirectory(), "booklib/audio/lec");
		dir.mkdirs();
		assertTrue(new File(dir, "2.mp3").createNewFile());
		ViewGroup g = (ViewGroup) toc.findViewById(TOC).getParent();
		assertEquals("3.4 MB", text((ListView) g.getChildAt(0).findViewById(LIST), 0, R.id.index_page));
		((ListView) g.getChildAt(0).findViewById(LIST)).performItemClick(null, 0, 0);
		assertTrue(Host.waitUntil(() -> toc.BookInfo.GetDownloadCount(toc) == 5, 10000));
		assertEquals(2, ((ShadowDownloadManager) Shadow.extract(main.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount());
		Activity down = tap(menu, LIST, 2);
		assertEquals(2, ((ListView) down.findViewById(TOC)).getCount());
		PlayerActivity p = tap(tap(down, TOC, 0), TOC, 0);
		assertEquals(main.getString(R.string.stop), btn(p).getText().toString());
	}

	@Test // the reader's header row for a page with audio: download, then play that page
	public void readerAudioRow() {
		MainPageActivity main = start();
		PageViewActivity pv = tap(tap(tap(tap(main, LIST, 1), LIST, 1), LIST, 0), TOC, 2);
		ListView h = header(pv);
		assertEquals(main.getString(R.string.download_audio) + " ( 1.2MB)", text(h, 0, R.id.item_title));
		h.performItemClick(null, 0, 0);
		String play = main.getString(R.string.play_audio);
		assertTrue(Host.waitUntil(() -> play.equals(text(h, 0, R.id.item_title)), 10000));
		h.performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.stop), btn(Host.next(pv)).getText().toString());
	}

	@Test // app catalogue: state from the package manager and the downloaded file, and its action
	public void appCatalogue() {
		install(2);
		MainPageActivity main = start();
		BookIndexActivity toc = tap(main, LIST, 10);
		assertEquals(2, ((ListView) toc.findViewById(TOC)).getCount());
		assertEquals(main.getString(R.string.app_upgrade), text(header(tap(toc, TOC, 0)), 0, R.id.item_title));
		install(3);
		PageViewActivity pv = tap(toc, TOC, 0);
		ListView h = header(pv);
		assertEquals(main.getString(R.string.app_lunch), text(h, 0, R.id.item_title));
		h.performItemClick(null, 0, 0);
		assertEquals("com.priterex.quran", shadowOf(pv).getNextStartedActivity().getPackage());
		pv = tap(toc, TOC, 1);
		h = header(pv);
		assertEquals(main.getString(R.string.app_download), text(h, 0, R.id.item_title));
		h.performItemClick(null, 0, 0);
		PageViewActivity p = pv;
		assertTrue(Host.waitUntil(p::isFinishing, 10000));
		Intent in = shadowOf(pv).getNextStartedActivity();
		assertTrue(in.getData().getPath().endsWith("/booklib/app/nahj.apk"));
		h = header(pv = tap(toc, TOC, 1));
		assertEquals(main.getString(R.string.app_install), text(h, 0, R.id.item_title));
		h.performItemClick(null, 0, 0);
		assertEquals(in.getData(), shadowOf(pv).getNextStartedActivity().getData());
	}

	@Test // app library: another app's library opens inside this one; Back restores key, params and menu
	public void appLib() {
		MainPageActivity main = start();
		GlobalApp app = main.getApp();
		ListView ml = (ListView) main.findViewById(LIST);
		String head = app.GetWebPageHead(), index = text(ml, 1, R.id.item_title);
		BookIndexActivity toc = tap(main, LIST, 11);
		((ListView) toc.findViewById(TOC)).performItemClick(null, 0, 0);
		Intent in = shadowOf(toc).getNextStartedActivityForResult().intent;
		MainPageActivity lib = ready(Host.start(in));
		assertEquals("divan", app.getAppKey());
		assertEquals("ديوان", lib.getTitle().toString());
		assertNotEquals(head, app.GetWebPageHead());
		assertTrue(app.GetWebPageHead().contains("<style>@import url(style.css);")); // it has no style page
		assertEquals(3, ((ListView) tap(lib, LIST, 1).findViewById(TOC)).getCount());
		lib.finish(); // Back in app-lib mode
		shadowOf(toc).receiveResult(in, shadowOf(lib).getResultCode(), shadowOf(lib).getResultIntent());
		assertEquals("booklib", app.getAppKey());
		assertEquals(head, app.GetWebPageHead());
		assertEquals(index, text(ml, 1, R.id.item_title));
		assertTrue(tap(main, LIST, 1) instanceof MainIndexActivity);
	}

	private static MainPageActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Host.mainPage();
	}

	private static MainPageActivity ready(MainPageActivity m) { // taps work once the load has ended
		ListView l = (ListView) m.findViewById(LIST);
		assertTrue(Host.waitUntil(() -> l.getOnItemClickListener() != null, 20000));
		return m;
	}

	private static void install(int ver) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.priterex.quran";
		pi.versionCode = ver;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pm.installPackage(pi);
		ComponentName cn = new ComponentName(pi.packageName, "Main");
		pm.addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, f);
		pm.setApplicationIcon(pi.packageName, new ColorDrawable());
	}

	private static <T extends Activity> T tap(Activity a, int id, int pos) {
		ListView l = (ListView) a.findViewById(id);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		return Host.next(a);
	}

	private static String text(ListView l, int pos, int id) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	private static TextView btn(Activity p) {
		return (TextView) ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static ListView header(PageViewActivity pv) {
		MyPageAdapter a = (MyPageAdapter) pv.pager.getAdapter();
		assertTrue(Host.waitUntil(() -> a.getCurrentFragment() != null && a.getCurrentFragment().getView() != null, 5000));
		return (ListView) a.getCurrentFragment().getView().findViewById(LIST);
	}
}
