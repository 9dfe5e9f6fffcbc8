package com.priterex.booklib;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.database.Cursor;

import com.priterex.booklib.db.MyDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	MyActivity a;
	MyDBHelper dbh;

	@Before
	public void up() {
		a = (MyActivity) Host.launch();
		dbh = new MyDBHelper(a);
	}

	@After
	public void down() { dbh.close(); }

	// A partial update marks its new page unread and recounts the nested folders and the book; ClearUnread stores one kind read; blobs read back
	@Test
	public void unreads() throws Exception {
		String text = "<p>" + "کتاب ي ".repeat(900) + "</p>";
		File f = new File(a.getCacheDir(), "p.gz");
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), "windows-1256")) {
			w.write("<pb:Page ID=\"20\" BookID=\"2\" ParID=\"3\" PageNo=\"10\" Next=\"-1\" New=\"1\" Media=\"5\" Size=\"0\" Title=\"سخن نو\""
					+ " Date=\"4/10/2025 10:00:00 AM\" TotalLen=\"1\">\r\n" + text + "\r\n");
		}
		GlobalApp app = a.getApp();
		ArrayList<BookInfoClass> books = new ArrayList<>();
		books.add(app.FromBookKey(dbh, a, "2"));
		dbh.pDlg = new ProgressDialog(a);
		dbh.DlgMess = "...";
		dbh.UpdateAppData(app.getAppKey(), books, f.toURI().toString(), true);
		assertNotEquals(-1, dbh.TotalUpdateBytes);
		MyDBHelper d = new MyDBHelper(a);
		BookInfoClass b = app.FromBookKey(d, a, "2");
		assertEquals("4,1,0,0", b.Unreads.Str());
		assertEquals("1,1,0,0", b.GetTocByID(d, a, 1).Unreads.Str());
		assertEquals("1,1,0,0", b.GetTocByID(d, a, 3).Unreads.Str());
		assertEquals("2,0,0,0", b.GetTocByID(d, a, 10).Unreads.Str());
		TocIDClass t = b.GetTocByID(d, a, 20);
		assertEquals(10, t.Media.packed());
		assertEquals("سخن نو", t.Title);
		t.ClearUnread(a, MediaTypes.TEXT);
		t = b.GetTocByID(d, a, 20);
		assertFalse(t.Media.HasUnread(MediaTypes.TEXT));
		assertTrue(t.Media.HasUnread(MediaTypes.AUDIO));
		Cursor c = d.GetPageContent(2, "10");
		c.moveToFirst();
		assertEquals(text, d.GetBlob(c, "Text"));
		c.close();
		d.close();
	}

	// Dates: GetDate and GetFormattedDate are inverse; GetAppPersianDate reads what is stored as a solar date
	@Test
	public void dates() throws Exception {
		assertEquals("3/20/2024 1:05:09 PM", TocIDClass.GetFormattedDate(TocIDClass.GetDate("03/20/2024 01:05:09 PM")));
		String[][] cases = { { "3/20/2024 1:05:09 PM", "1403/01/01-13:05" }, { "3/20/2025 12:00:00 AM", "1403/12/30-00:00" },
				{ "3/21/2025 11:59:00 PM", "1404/01/01-23:59" }, { "1/1/2000 9:00:00 AM", "1378/10/11-09:00" } };
		for (String[] c : cases) {
			dbh.InitDB().execSQL("update AppInfo set Date=?", new Object[] { TocIDClass.GetFormattedDate(TocIDClass.GetDate(c[0])) });
			assertEquals(c[1], dbh.GetAppPersianDate(a.getApp().getAppKey(), true));
		}
	}
}
