/*
 * Wraps one app's bundled SQLite book database: query methods return cursors or decoded values
 * from the bookinfo, bookContent, DownContent and AppInfo tables, while UpdateAppData reads a gzip
 * page stream from a URL and writes it in one transaction. Reads go through InitDB, which opens
 * the shared db field only when it is null. UpdateDownList and UpdateAppData close that handle and
 * set it back to null, so the next call reopens it. During an update, UpdateBooksPages parses each
 * header with FillData and writes pages through DoUpdatePage and UpdatePage. The set of books it
 * touched then drives the unread recount in UpdateBookInfo, while UpdateProgress shows the byte
 * counters on the UI thread.
 */
package com.priterex.booklib.db;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Xml;

import com.priterex.booklib.AppInfoClass;
import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MediaInfo;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.R;
import com.priterex.booklib.TocIDClass;
import com.priterex.booklib.Unreads;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyDBHelper extends SQLiteAssetHelper {
     
    /**
     * Shared handle for every query and write; null until InitDB or LastDBExists assigns it, and
     * reset to null after each bulk write closes it.
     */
    SQLiteDatabase db = null;

    /**
     * Running count of characters read from the update stream, counted as line length plus 2 per
     * line; UpdateAppData sets it to -1 when the update fails.
     */
    public long TotalUpdateBytes = 0;
    /**
     * Expected stream size, taken from the first page header that carries a TotalLen attribute; 0
     * means unknown, and UpdateProgress then shows nothing.
     */
    public long TotalLen = 0;
    public ProgressDialog pDlg;
    public String DlgMess;

    MyActivity context;

    public MyDBHelper(MyActivity context) {
        // The file name is the lowercased app key plus ".db", so a key of "Books" opens
        // "books.db".
        super(context, context.getApp().getAppKey().toLowerCase()+".db", null, context.getApp().getDBVersion());
        this.context = context;
    }

    public MyDBHelper(MyActivity context, String Key, int dBVersion) {
        super(context, Key.toLowerCase()+".db", null, dBVersion);
        this.context = context;
    }

    @Override
    public synchronized void close() {
        // The local handle is closed before the helper's own close, because LastDBExists may have
        // set it from returnDatabase rather than from the helper.
        if (db != null)
            db.close();

        super.close();
    }

    /**
     * Returns "" when the column lookup throws or the blob is null. A blob that is not a gzip
     * stream makes the GZIPInputStream constructor throw, and the method then returns "" as well.
     */
    public String GetBlob(Cursor c, String Name) {
       String s = "";
       byte[] t = null;
        try{
            t = c.getBlob(c.getColumnIndex(Name));
            if(t== null)
                return "";
     
        } catch (Exception e)
        {
            return  s;
        }
        
      StringBuilder sb = new StringBuilder();
       
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(t);
            GZIPInputStream gzis = new GZIPInputStream(bais); 
            // Each chunk is decoded on its own. windows-1256 is a single-byte charset, so a
            // 4096-byte boundary never splits a character.
            int sChunk = 4096;                
            byte[] buffer = new byte[sChunk];
            while(true)
            {
                int length = gzis.read(buffer, 0, sChunk);
                if(length== -1)
                {
                             gzis.close();
                        bais.close(); 
                    break;
                }
                    
                sb.append(new String(buffer, 0, length,"windows-1256"));
            }
                 
        } catch (IOException e) {
            // After an IOException, the text decoded up to that point is still returned.
            e.printStackTrace();
        }
       
       s = sb.toString();
       return s;
       
    }
     

    /**
     * Every query method calls this first, so queries keep working after an update has closed and
     * nulled the handle.
     */
    public SQLiteDatabase InitDB() {
        if (db == null)
            db = getReadableDatabase();

        return db;
    }

    public void setDBVersion(String version) {
        // Precondition: db must already be open. The string must be a decimal integer, or parseInt
        // throws.
        db.setVersion(Integer.parseInt(version));
    }

    /**
     * True only when the database file exists and its stored version equals R.string.db_version.
     * Any exception, such as a failed open or a non-numeric resource, gives false. As a side
     * effect the opened database stays in db, so later InitDB calls reuse it.
     */
    public boolean LastDBExists() {
        boolean Exists = false;
        try {
            File dbf = new File(mDatabasePath + "/" + mName);
            if (dbf != null && dbf.exists()) {
                db = returnDatabase();
                int dbver = db.getVersion();
                int appDBVer = Integer.parseInt(context.MyGetResources().getString(R.string.db_version));
                if (appDBVer == dbver)
                    Exists = true;
            }

        } catch (Exception e) {}
        return Exists;

    }

    public Cursor GetBookListCursor(String AppKey, boolean enableBookUpdate) {
        InitDB();
        // With book updates enabled, books are listed in id order; otherwise the newest date comes
        // first, and ties are broken by descending id.
        boolean Ascending = enableBookUpdate;
        return db.rawQuery("select * from bookinfo where AppKey=? order by " + (Ascending ? "id" : "date desc ,id desc"), new String[] { AppKey.toLowerCase() });
    }

    public Cursor GetBookInfoByKey(String AppKey, String BookKey) {
        InitDB();

        return db.rawQuery("select * from bookinfo where AppKey=? and BookKey=?", new String[] { AppKey.toLowerCase(), BookKey });
    }

    public Cursor GetBookInfoByID(String AppKey, int BookID) {
        InitDB();

        return db.rawQuery("select * from bookinfo where AppKey=? and ID=" + BookID, new String[] { AppKey.toLowerCase() });

    }

    public Cursor GetPageList(int BookID) {
        InitDB();
        // PageNo is stored as text, so it is cast for ordering: "10" sorts after "9" instead of
        // after "1". Rows with PageNo '-1' have no page and are excluded.
        return db.rawQuery("select PageNo,Next from bookContent where BookID=" + BookID + " and PageNo!='-1' order by cast(PageNo as int)", null);
    }

    public Cursor GetPageContent(int BookID, String PageKey) {
        InitDB();
        return db.rawQuery("select Title,Text,ParID from bookContent where BookID=" + BookID + " and PageNo=?", new String[] { PageKey });

    }

    public Cursor GetPageTitle(int BookID, String PageNo) {
        InitDB();
        return db.rawQuery("select Title from BookContent where BookID=" + BookID + " and PageNo=?", new String[] { PageNo });
    }

    /**
     * Returns the stored Text blob as is, without GetBlob decoding. The row is expected to exist,
     * because getBlob on an empty cursor throws.
     */
    public byte[] GetPageText(int BookID, int ID) {
        InitDB();
        Cursor c = db.rawQuery("select Text from BookContent where BookID=" + BookID + " and ID=" + ID, null);
        c.moveToFirst();
        byte[] Text = c.getBlob(0);
        c.close();
        return Text;
    }

    /**
     * Builds a path such as "Root/Chapter/" by following ParID up to -1 or to a missing row.
     */
    public String GetPageTree(int BookID, String PageNo, int ParID) {
        InitDB();
        StringBuilder sb = new StringBuilder();
        // Walk up the parent chain, prepending each title
        while (ParID != -1) {
            Cursor c = db.rawQuery("select Title,ParID from bookContent where BookID=" + BookID + " and  ID=" + ParID, null);
            if (c.getCount() == 0) {
                c.close();
                break;
            }
            c.moveToFirst();
            // Prepending builds the path root-first: a page whose parent is "Ch", under a root
            // "Root", yields "Root/Ch/".
            sb.insert(0, GetBlob(c,"Title") + "/");
            ParID = c.getInt(c.getColumnIndex("ParID"));
            c.close();
        }
        return sb.toString();

    }

    public String GetPrevPageTitle(int BookID, String PageNo) {
        String s = "";
        try {
            // Only numeric page numbers go on to the query; anything else returns "".
            Integer.parseInt(PageNo);
        } catch (Exception e)
        {
            return  s;
        }
            
        InitDB();
        // Finds the nearest titled row at or before the page. For page 12, with titles at pages 5
        // and 10, it returns the title of page 10. If no row matches, GetBlob catches the cursor
        // error and gives "".
        Cursor c = db.rawQuery("select Title from bookContent where BookID=" + BookID + " and cast(PageNo as int)<=" + PageNo + " and title is not null order by cast(PageNo as int) desc limit 1", null);
        c.moveToFirst();
        s = GetBlob(c,"Title");
        c.close();
        return  s;
    }

    public Cursor GetAllTocContent(int BookID) {
        InitDB();
        return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,Date from bookContent where BookID=" + BookID + " order by BookID, ID", null);
    }

    public Cursor GetTocContentByID(int BookID, int TocID) {
        InitDB();
        return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,Date from bookContent where BookID=" + BookID + " and ID=" + TocID, null);
    }

    public Cursor GetTocContent(int BookID, int ParID, boolean ascending) {
        InitDB();
        return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,Date from bookContent where BookID=" + BookID + " and ParID=" + ParID + " order by " + (ascending ? "id" : "date desc,id desc"), null);
    }

    public Cursor GetTocDownContent(int BookID, int ParID, boolean ascending) {
        InitDB();
        // Same columns and ordering as GetTocContent, but read from the DownContent table.
        return db.rawQuery("select ID,Title,ParID,PageNo,next,Media,Size,Date from DownContent where BookID=" + BookID + " and ParID=" + ParID + " order by " + (ascending ? "id" : "date desc,id desc"), null);
    }

    public int GetDownloadCount(int BookID) {
        InitDB();
        Cursor c = db.rawQuery("select count(*) from DownContent where bookid=" + BookID, null);
        c.moveToFirst();
        int Cnt = c.getInt(0);
        c.close();
        return Cnt;
    }

    public void UpdateDownList(int BookID, ArrayList<TocIDClass> TheTocIDs) {
        // An empty list returns early, so it never clears the existing DownContent rows for the
        // book.
        if (TheTocIDs.size() == 0)
            return;

        InitDB();
        db.beginTransaction();
        // Replaces the book's whole download list inside one transaction, so readers see either
        // the old list or the new one. The Next column receives TID.Unreads, and Title goes
        // through Compress.compress.
        db.execSQL("delete from DownContent where BookID=" + BookID);
        for (TocIDClass TID : TheTocIDs)
            db.execSQL("insert into DownContent (BookID,ID,Title,ParID,PageNo,Next,Media,Size,Date) values(?,?,?,?,?,?,?,?,?)", new Object[] {
                    BookID, TID.ID, Compress.compress(TID.Title), TID.ParID, TID.PageNo, TID.Unreads, TID.Media.packed(), TID.Size, TocIDClass.GetFormattedDate(TID.UDate) });
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closes the shared handle after the write; the next InitDB opens it again.
        db.close();
        db = null;
    }

    public String GetAppDate(String AppKey) {
        InitDB();
        Cursor c = db.rawQuery("select [Date] from AppInfo where AppKey=?", new String[] { AppKey.toLowerCase() });
        // A missing row or a NULL date both come back as "".
        String DateStr = c.moveToFirst() ? c.getString(0) : null;
        if (DateStr == null)
            DateStr = "";
        c.close();
        return DateStr;
    }

    public int GetAppVerCode(String AppKey) {
        InitDB();
        int VerCode = 0;
        try {
            Cursor c = db.rawQuery("select VerCode from AppInfo where AppKey=?", new String[] { AppKey.toLowerCase() });
            c.moveToFirst();
            // With no AppInfo row, getInt on the empty cursor throws, and the caught exception
            // leaves VerCode at 0.
            VerCode = c.getInt(0);
            c.close();
        } catch (Exception e) {}

        return VerCode;
    }

    public boolean HasAppRec(String AppKey) {
        InitDB();
        Cursor c = db.rawQuery("select count(*) from AppInfo where AppKey=?", new String[] { AppKey.toLowerCase() });
        c.moveToFirst();
        String CountStr = c.getString(0);
        if (CountStr == null)
            CountStr = "0";
        c.close();
        // count(*) is read as a string, and any value other than "0" means a record exists.
        return !CountStr.equals("0");
    }

    public void InsertAppInfoIfNeed(String AppKey) {
        InitDB();
        if (!HasAppRec(AppKey)) {
            // Nothing is inserted unless the launching intent carries a serialized AppInfo extra.
            AppInfoClass AppInfo = (AppInfoClass) context.getIntent().getSerializableExtra("AppInfo");
            if (AppInfo != null) {
                String sqlcommand = "insert into appinfo (id,appkey,title,vercode,vername,size,apkname,packagepath,mainpath,abouthtm,date,unreads) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                // A placeholder date that GetAppPersianDate recognises and turns into "", meaning
                // the app data has not been updated yet.
                String DateStr = "1/1/0001 12:00:00 AM";
                db.execSQL(sqlcommand, new Object[] { 1, AppInfo.Key, AppInfo.Title, AppInfo.VersionCode, AppInfo.VersionName, AppInfo.Size, AppInfo.ApkName, AppInfo.PackagePath,
                        AppInfo.MainPath, null, DateStr, null });
            }
        }

    }

    public String GetAppPersianDate(String AppKey, boolean enableBookUpdate) throws ParseException, PackageManager.NameNotFoundException {
        Date dt = null;
        String dateStr = null;
        java.util.Locale loc = new java.util.Locale("en_US");
        // With book updates enabled, the date comes from AppInfo. Otherwise it is the installed
        // package's date from AppInfoClass.
        if (enableBookUpdate) {
            InitDB();
            Cursor c = db.rawQuery("select [Date] from AppInfo where AppKey=?", new String[] { AppKey.toLowerCase() });
            if (c.getCount() != 0) {

                c.moveToFirst();
                dateStr = c.getString(0);
            }

            c.close();
            if (dateStr == null) {
                // "-1" signals no AppInfo row or a NULL date, which is different from the ""
                // returned for the placeholder or an unparseable date.
                return "-1";
            } else if (dateStr.equals("1/1/0001 12:00:00 AM")) {
                return "";
            }

            try {
                // Three patterns are tried in turn: month/day/year with 12-hour time, a bare
                // month/day/year, then ISO-style with 24-hour time. SimpleDateFormat.parse reads
                // only a matching prefix, so trailing text after a matched pattern is ignored.
                dt = new java.text.SimpleDateFormat("M/d/y h:m:s a", loc).parse(dateStr);
            } catch (ParseException e) {
                try {
                    dt = new java.text.SimpleDateFormat("M/d/y", loc).parse(dateStr);
                } catch (ParseException e1) {
                    try {
                        dt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", loc).parse(dateStr);
                    } catch (ParseException e2) {
                       e2.printStackTrace();
                    }
                }
            }
            
            if (dt == null )
                return "";

        } else {
            dt = AppInfoClass.GetAppPackageDate(context);
        }

        SolarCalendar sc = new SolarCalendar(dt);
        // The result is year/MM/dd-HH:mm, built from SolarCalendar's year, month and date fields
        // plus the clock time. Every field except the year is zero-padded to two digits, so month
        // 3 becomes "03".
        dateStr = String.valueOf(sc.year) + "/" + String.format(loc, "%02d", sc.month) + "/" + String.format(loc, "%02d", sc.date) + "-"+ String.format(loc, "%02d", dt.getHours())+":"+String.format(loc, "%02d", dt.getMinutes());
        return dateStr;
    }

    public Unreads UpdateAppData(String AppKey, ArrayList<BookInfoClass> remoteBIs, String remoteUrl, boolean partialUpdate) {
        Unreads ApplistUnreads = new Unreads();
        InitDB();

        try {
            db.beginTransaction();

            // The counters are reset before streaming so that the progress percentage starts from
            // zero for this update.
            TotalUpdateBytes = 0;
            TotalLen = 0;

            // Pages must be written first, because UpdateBookInfo recounts unreads from the
            // bookContent rows this step has just written.
            ArrayList<Integer> textEditedBooks  =  UpdateBooksPages(remoteUrl, partialUpdate);
            // The returned Unreads are those of the book keyed "app". They are filled only when
            // that book was recounted; otherwise an empty Unreads is returned.
            ApplistUnreads = UpdateBookInfo(AppKey, remoteBIs, textEditedBooks, partialUpdate);

            InsertAppInfoIfNeed(AppKey);
            db.execSQL("update appinfo set [date]=? where AppKey=?", new Object[] { TocIDClass.GetFormattedDate(new Date()), AppKey.toLowerCase() });

            // Reindexing after the bulk inserts rebuilds the indexes inside the same transaction.
            db.execSQL("reindex");
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            db.endTransaction();
            // -1 tells callers the update failed; endTransaction without setTransactionSuccessful
            // has already rolled back every write.
            TotalUpdateBytes = -1;
            e.printStackTrace();
        }
        // The connection is closed after every update; the next InitDB opens it again.
        db.close();
        db = null;

        return ApplistUnreads;
    }

    private Unreads UpdateBookInfo(String AppKey, ArrayList<BookInfoClass> remoteBIs, ArrayList<Integer> textEditedPages, boolean partialUpdate) {
        Unreads ApplistUnreads = new Unreads();

        for (BookInfoClass remoteBI : remoteBIs) {
            Unreads BookUnreads = null;

            boolean bookHasNewText = false;
            // textEditedPages holds book IDs, namely the books that received page text from the
            // stream.
            for (Integer ti : textEditedPages)
                if (ti == remoteBI.BookID) {
                    bookHasNewText = true;
                    break;
                }

            // A book that is not recomputed here keeps the counts it has; a new one starts with none.
            if (partialUpdate && bookHasNewText) {
                Cursor c = db.rawQuery("select ID,ParID,PageNo,Media from bookContent where BookID=" + remoteBI.BookID + " order by parid,id", null);
                try {
                    // A failed recount is swallowed and leaves BookUnreads null, so the fallback
                    // below keeps the stored counts.
                    BookUnreads = new TocIDClass(-1).FillUnreads(this, db, c, remoteBI);
                    
                    if(remoteBI.BookKey.equals("app"))
                        ApplistUnreads =BookUnreads;
                    
                } catch (Exception e)
                {}
            }

            // Books are matched by AppKey and BookKey. A new book is inserted with the remote
            // BookID, while an existing one is updated through its local ID.
            Cursor c = db.rawQuery("select ID from bookinfo where AppKey=? and Bookkey=?", new String[] { AppKey.toLowerCase(), remoteBI.BookKey });
            boolean IsNewBook = c.getCount() == 0;
            
            int BookID = -1;
            if (!IsNewBook) {
                c.moveToFirst();
                BookID = c.getInt(0);
            } 
            c.close();
            if (BookUnreads == null) {
                c = GetBookInfoByKey(AppKey, remoteBI.BookKey);
                BookUnreads = c.moveToFirst() ? new BookInfoClass(context, c).Unreads : new Unreads();
                c.close();
            }
            
            String sqlcommand ;
            Object[] params ; 
            if(IsNewBook)
            {
                sqlcommand = "insert into bookinfo (AppKey,ID,BookKey,Next,Title,Media,Date,Unreads) values(?,?,?,?,?,?,?,?)";
                params = new Object[] { AppKey.toLowerCase(), remoteBI.BookID, remoteBI.BookKey, remoteBI.NextKey, remoteBI.Title, remoteBI.Media.packed(), TocIDClass.GetFormattedDate(remoteBI.Date),BookUnreads.Str() };
                                
            }
            else
            {
                sqlcommand = "update bookinfo set Next=?,Title=?,Media=?,Date=?,Unreads=? where ID=" + BookID;
                params = new Object[] {  remoteBI.NextKey, remoteBI.Title, remoteBI.Media.packed(), TocIDClass.GetFormattedDate(remoteBI.Date),BookUnreads.Str() };
            }     
                      
            db.execSQL(sqlcommand, params);
        }
        
        return ApplistUnreads;

    }

    /**
     * Requires pDlg and DlgMess to be set before an update starts. The "..." in DlgMess is
     * replaced by a percentage.
     */
    void UpdateProgress() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Until a header has set TotalLen there is no percentage to show.
                if (TotalLen == 0)
                    return;
                // 2500 of 10000 shows " 25%". Because the count is only approximate, values at or
                // above TotalLen are capped at " 100%". The -1 failure value divides to " 0%" when
                // TotalLen exceeds 100.
                if (TotalUpdateBytes <= 0 || TotalUpdateBytes < TotalLen) {
                    pDlg.setMessage(DlgMess.replace("...", " " + (TotalUpdateBytes * 100) / TotalLen + "%"));
                } else {
                    pDlg.setMessage(DlgMess.replace("...", " 100%"));
                }
            }
        });

    }
 
    ArrayList<Integer> UpdateBooksPages(String RemoteUrl, boolean partialUpdate) throws Exception{
        ArrayList<Integer> textEditedBooks = new ArrayList<Integer>();
        InputStream IS = new URL(RemoteUrl).openStream();
        GZIPInputStream gs = new GZIPInputStream(IS);
        // The stream is gunzipped and decoded as windows-1256, the same charset GetBlob uses for
        // stored blobs.
        BufferedReader BR = new BufferedReader(new InputStreamReader(gs,"windows-1256"));
        String Line;
        ContentItem ci = null;
        StringBuilder sb = new StringBuilder();
        while ((Line = BR.readLine()) != null) {
            // readLine strips the line break, so 2 is added back: a 98-character line counts as
            // 100.
            TotalUpdateBytes += (Line.length() + 2);
            UpdateProgress();

            // Each header line closes the previous page, whose body lines were gathered in sb, and
            // starts a new one.
            if (Line.startsWith("<pb:Page ")) {
                if (ci != null)
                {
                    DoUpdatePage(sb, ci,textEditedBooks, partialUpdate);
                }

                ci = new ContentItem();
                sb.setLength(0);
                
                // A header that fails to parse sets ci to null, so its body lines are dropped
                // until the next header.
                if(!FillData(Line, ci))
                    ci = null;
                
            } else {
                if (ci != null)
                    sb.append(Line);
            }

        }

        // The final page has no following header to flush it, so it is written here.
        if (ci != null) {
            DoUpdatePage(sb, ci,textEditedBooks, partialUpdate);
        }
        
        BR.close();
        gs.close();
        IS.close();
        return textEditedBooks;
       
    }

    private boolean FillData(String TagStr, ContentItem ci) throws XmlPullParserException, IOException {
        boolean Parsed = false;
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The header line is parsed as a lone XML element. Raw "&" is escaped first so that
            // unescaped ampersands in attribute values do not break the parser. The cost is that
            // an already-escaped entity such as "&amp;" becomes "&amp;amp;".
            StringReader in = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + TagStr.replaceAll("&", "&amp;"));
            parser.setInput(in);
            parser.nextTag();
          
            if (parser.getName().equals("pb:Page")) {
                String Len = parser.getAttributeValue("", "TotalLen");
                // Only the first header that carries TotalLen sets the total; later values are
                // ignored.
                if (TotalLen == 0 && Len != null)
                    TotalLen = Integer.parseInt(Len);
    
                // A missing numeric attribute or a missing New attribute throws, and the catch
                // below turns that into false.
                ci.ID = Integer.parseInt(parser.getAttributeValue("", "ID"));
                ci.BookID = Integer.parseInt(parser.getAttributeValue("", "BookID"));
                ci.ParID = Integer.parseInt(parser.getAttributeValue("", "ParID"));
                ci.PageNo = parser.getAttributeValue("", "PageNo");
                ci.Next = parser.getAttributeValue("", "Next");
                // A row that has neither a page nor a next link gets Next "0" instead of "-1".
                if(ci.Next.equals("-1") && ci.PageNo.equals("-1"))
                    ci.Next ="0";
    
                ci.IsNew = parser.getAttributeValue("", "New").equals("1");
                ci.Media = Integer.parseInt(parser.getAttributeValue("", "Media"));
                ci.Size = Float.parseFloat(parser.getAttributeValue("", "Size"));
                ci.Title = parser.getAttributeValue("", "Title");
                // Html.fromHtml also turns the "&amp;" left by the parser back into "&", so titles
                // undo the extra escaping.
                ci.Title = Html.fromHtml(ci.Title).toString();
                ci.Date = TocIDClass.GetDate(parser.getAttributeValue("", "Date"));
            }
            Parsed= true;
            
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return  Parsed;
        
    }
    void DoUpdatePage(StringBuilder sb, ContentItem ci,ArrayList<Integer> textEditedBooks, boolean partialUpdate)
    {
        if (sb.length() > 0) {
            ci.Text = sb.toString();
            // In a partial update, a new page with a numeric PageNo has its Media value doubled,
            // so 3 becomes 6. Non-numeric or "-1" page numbers keep the original value.
            if (partialUpdate && !ci.PageNo.equals("-1") && ci.IsNew) {
                try {
                    Integer.parseInt(ci.PageNo);
                    ci.Media *= 2;
                }
                catch (Exception e)
                {}
            }
        } else
            ci.Text = null;

        try {
            UpdatePage(ci);
        } catch (Exception e) {
            e.printStackTrace();
            // A page that can't be written fails the whole update, which UpdateAppData rolls back.
            throw e;
        }

        // Only pages that carried text mark their book, and each book ID is recorded once.
        if ((ci.Text != null) && (textEditedBooks.indexOf(ci.BookID) == -1))
            textEditedBooks.add(ci.BookID);

    }
    
    public void UpdatePage(ContentItem ci) {
        String sqlcommand;
        Object[] params;
        // New pages are inserted with every field; existing pages are updated by BookID and ID,
        // and PageNo is never rewritten.
        if (ci.IsNew) {
            sqlcommand = "insert into bookcontent (ID,BookID,Title,ParID,PageNo,Next,Text,Media,Size,Date) values(?,?,?,?,?,?,?,?,?,?)";
            params = new Object[] { ci.ID, ci.BookID, Compress.compress(ci.Title), ci.ParID, ci.PageNo, ci.Next, Compress.compress(ci.Text), ci.Media, ci.Size,
                    TocIDClass.GetFormattedDate(ci.Date) };
        } else if (ci.Text != null) {
            sqlcommand = "Update bookcontent set Title=?,ParID=?,Next=?,Text=?,Media=?,Size=?,Date=? where bookID=" + ci.BookID + " and ID=" + ci.ID;
            params = new Object[] { Compress.compress(ci.Title), ci.ParID, ci.Next, Compress.compress(ci.Text), ci.Media, ci.Size, TocIDClass.GetFormattedDate(ci.Date) };
        } else {
            // On a metadata-only update, numbered pages have their date cleared; rows with PageNo
            // "-1" keep the header's date.
            if (!ci.PageNo.equals("-1"))
                ci.Date = null;
            sqlcommand = "Update bookcontent set Title=?,ParID=?,Next=?,Media=?,Size=?,Date=? where bookID=" + ci.BookID + " and ID=" + ci.ID;
            params = new Object[] { Compress.compress(ci.Title), ci.ParID, ci.Next, ci.Media, ci.Size, TocIDClass.GetFormattedDate(ci.Date) };
        }

        db.execSQL(sqlcommand, params);
    }

    public void ClearUnread(int bookID, int ID, MediaInfo media) {
        this.InitDB();
        try
        {
        // Writes the packed media value for one content row. Failures are only logged.
        this.db.execSQL("update bookContent set media=? where BookID=? and id=?", new Object[] { media.packed(),bookID,ID });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void UpdateUnread(int bookID, int ID, String val) {
        this.InitDB();
        try
        {
            // Writes val into the Text column of one content row.
            this.db.execSQL("update bookContent set text=? where BookID=? and id=?", new Object[] { val,bookID,ID });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    public void  UpdateBookUnread(int bookID, String packed ) {
                this.InitDB();
                try
                {
                    // Stores the packed unread string on the bookinfo row whose id matches.
                    this.db.execSQL("update bookinfo set unreads=? where id=?", new Object[] { packed, bookID });
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

    }

	
    /**
     * One page header from the update stream together with its joined body text. Text stays null
     * when the header had no body lines.
     */
    public class ContentItem {
        public int ID;
        public int BookID;
        public String Title;
        public int ParID;
        public String PageNo;
        public String Next;
        public String Text = null;
        public boolean IsNew;
        public int Media;
        public float Size;
        public Date Date;

    }

}
