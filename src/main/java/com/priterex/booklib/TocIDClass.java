package com.priterex.booklib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priterex.booklib.db.MyDBHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One contents row of a book. A folder row (PageNo "-1") keeps its unread counts, as
 * Unreads.Str(), in its Text.
 */
public class TocIDClass implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int ParID;
	public String Title;
	public String PageNo;
	public MediaInfo Media = new MediaInfo(0);
	public float Size;
	public Date UDate;
	public Unreads Unreads = new Unreads();
	public String Desc;
	int BookID;

	public TocIDClass(int ID) {
		this.ID = ID;
	}

	public TocIDClass(MyDBHelper dbh, Cursor c, int BookID) throws UnsupportedEncodingException {
		this.BookID = BookID;
		ID = c.getInt(c.getColumnIndex("ID"));
		Title = dbh.GetBlob(c, "Title");
		ParID = c.getInt(c.getColumnIndex("ParID"));
		PageNo = c.getString(c.getColumnIndex("PageNo"));
		Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		Size = c.getFloat(c.getColumnIndex("Size"));
		UDate = GetDate(c.getString(c.getColumnIndex("Date")));
		if (PageNo.equals("-1"))
			Unreads = new Unreads(dbh.GetPageText(BookID, ID));
	}

	@Override
	public String toString() {
		return Title;
	}

	public void ClearUnread(MyActivity context, MediaTypes m) {
		Media.ClearUnread(m);
		MyDBHelper dbh = new MyDBHelper(context);
		dbh.ClearUnread(BookID, ID, Media);
		dbh.close();
	}

	/** Lowers this folder's count by the pages read inside it and stores it. */
	public void UpdateUnread(int BookID, MyActivity context, int n, MediaTypes m) {
		Unreads.MinusUnreads(n, m);
		MyDBHelper dbh = new MyDBHelper(context);
		dbh.UpdateUnread(BookID, ID, Unreads.Str());
		dbh.close();
	}

	/**
	 * Counts the unread pages of the rows in c (ID,ParID,PageNo,Media) under each folder and
	 * stores each folder's counts; returns the book's counts.
	 */
	public Unreads FillUnreads(MyDBHelper dbh, SQLiteDatabase db, Cursor c, BookInfoClass BI) {
		HashMap<Integer, Integer> Par = new HashMap<Integer, Integer>();
		HashMap<Integer, Unreads> Folders = new HashMap<Integer, Unreads>();
		ArrayList<int[]> Pages = new ArrayList<int[]>();
		while (c.moveToNext()) {
			Par.put(c.getInt(0), c.getInt(1));
			if (c.getString(2).equals("-1")) Folders.put(c.getInt(0), new Unreads());
			else Pages.add(new int[] { c.getInt(1), c.getInt(3) });
		}
		c.close();
		Unreads = new Unreads();
		for (int[] p : Pages) {
			MediaInfo m = new MediaInfo(p[1]);
			Add(Unreads, m);
			for (Integer f = p[0]; Folders.containsKey(f); f = Par.get(f))
				Add(Folders.get(f), m);
		}
		for (Integer f : Folders.keySet())
			dbh.UpdateUnread(BI.BookID, f, Folders.get(f).Str());
		return Unreads;
	}

	private static void Add(Unreads u, MediaInfo m) {
		if (m.HasUnread(MediaTypes.TEXT)) u.text++;
		if (m.HasUnread(MediaTypes.AUDIO)) u.audio++;
		if (m.HasUnread(MediaTypes.VIDEO)) u.video++;
		if (m.HasUnread(MediaTypes.APP)) u.app++;
	}

	/** Parses the server's and GetFormattedDate's "M/d/y h:m:s a"; null if absent or unparseable. */
	public static Date GetDate(String s) {
		try {
			return new SimpleDateFormat("M/d/y h:m:s a", Locale.US).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String GetFormattedDate(Date d) {
		return d == null ? null : new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(d);
	}
}
