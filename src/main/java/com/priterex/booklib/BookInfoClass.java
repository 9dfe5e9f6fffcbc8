/*
 * Holds one book's catalogue data and serves its pages, table of contents, images and saved
 * reading position. An instance is built from a database row, copied from another instance, or
 * parsed from a pb:Book XML tag; the row and tag paths derive InMainBookList, IsAppList and
 * IsLecture from BookKey. Most methods open a MyDBHelper, query by BookID and close it, while
 * overloads taking a helper let a caller reuse one open connection. FillTocIDs refills the shared
 * TocIDs list and records tocMediaType, which GetSeirBookKeys and UpdateAllTocUnreads later read,
 * so it must run before them. FillPageNos sets PageNos and PageIDIdx from BookPageNo, so the page
 * number should be loaded first.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookInfoClass implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String MarkTitle = ""; 
	public String BookKey = "" ;
	public String NextKey = "";
	public String BookPageNo = "0"; //opening page number when entering the book
	public String Title = "";
	public int BookID = -1;
	public Date Date ;
	public Unreads Unreads;
	int BookScrollPos = 0;//opening page scroll position
	public boolean InMainBookList = true;
	boolean IsAppList = false;
	boolean IsLecture = false;
	public MediaInfo Media;
	boolean IsDownloadedList=false;
	
	/**
	 * Reset to true on every FillTocIDs call and cleared as soon as one visible entry has a PageNo
	 * other than "-1", i.e. is a page rather than a folder; this happens before the media filter,
	 * so hidden-by-media pages still count.
	 */
	boolean AllFolder = true;

	public ArrayList<TocIDClass> TocIDs = new ArrayList<TocIDClass>();
	/**
	 * Stays null until FillPageNos runs; GetPageIdx indexes it directly, so it must only be called
	 * after this is set.
	 */
	public String[] PageNos = null;
	public int PageIDIdx;//index of BookPageNo in PageNos
	/**
	 * Set by FillTocIDs and used by UpdateAllTocUnreads to decide which media's unread flag to
	 * clear.
	 */
	MediaTypes tocMediaType;

	/**
	 * Reads one book row from a cursor that is already positioned on a row and has Title, ID,
	 * BookKey, Media, Date and Unreads columns.
	 */
	@SuppressWarnings("deprecation")
	public BookInfoClass(Activity context, Cursor c) 
	{
		Title = c.getString(c.getColumnIndex("Title"));
		BookID = c.getInt(c.getColumnIndex("ID"));
		BookKey = c.getString(c.getColumnIndex("BookKey"));
		try
		{
			// A purely numeric BookKey marks a regular book; any other key, such as "app" or
			// "lec", makes parseInt throw, which sets InMainBookList to false.
			Integer.parseInt(BookKey);
			InMainBookList=true;
		}
		catch (NumberFormatException e)
		{
			InMainBookList = false;
		}
		if (!InMainBookList)
		{
			if (BookKey.equals("app"))
				IsAppList = true;
			else if (BookKey.equals("lec")||BookKey.equals("leca"))
				IsLecture = true;
		}
			
		Media = new MediaInfo(c.getInt(c.getColumnIndex("Media")));
		Date = TocIDClass.GetDate(c.getString(c.getColumnIndex("Date")));
		// A null Unreads column yields an empty Unreads object, so the field is not null after
		// this constructor.
		if (c.getString(c.getColumnIndex("Unreads")) != null)
			Unreads = new Unreads(c.getString(c.getColumnIndex("Unreads")).getBytes());
		else
			Unreads = new Unreads();
	}

	/**
	 * Copies identity fields and BookPageNo only; NextKey, BookScrollPos and IsDownloadedList keep
	 * their defaults. Media, Date and Unreads are the same objects as in the source, so changing
	 * them affects both instances. TocIDs and PageNos start empty, so FillTocIDs and FillPageNos
	 * must run again on the copy.
	 */
	public BookInfoClass(BookInfoClass BookInfo) 
	{
		BookID = BookInfo.BookID;
		Title = BookInfo.Title;
		BookKey = BookInfo.BookKey;
		InMainBookList = BookInfo.InMainBookList;
		IsAppList = BookInfo.IsAppList;
		IsLecture = BookInfo.IsLecture;
		Media = BookInfo.Media;
		Date = BookInfo.Date;
		Unreads = BookInfo.Unreads;
		BookPageNo = BookInfo.BookPageNo;
		TocIDs = new ArrayList<TocIDClass>();
		PageNos = null;
	}

	public BookInfoClass(String BookTagStr) throws XmlPullParserException,IOException 
	{
		XmlPullParser parser = PageContentClass.GetParser(BookTagStr);
		// If the root tag is not pb:Book, no attribute is read and the object keeps its default
		// field values.
		if (parser.getName().equals("pb:Book"))
		{
			Title = parser.getAttributeValue("", "Title");
			BookID = Integer.parseInt(parser.getAttributeValue("", "ID"));
			BookKey = parser.getAttributeValue("", "BookKey");
			try
			{
				Integer.parseInt(BookKey);
				InMainBookList=true;
			}
			catch (NumberFormatException e)
			{
				InMainBookList = false;
			}
			if (!InMainBookList)
			{
				if (BookKey.equals("app"))
					IsAppList = true;
				else if (BookKey.equals("lec")||BookKey.equals("leca"))
					IsLecture = true;
			}
			NextKey = parser.getAttributeValue("", "Next");
    		Media = new MediaInfo(Integer.parseInt(parser.getAttributeValue("", "Media")));
    		Date = TocIDClass.GetDate(parser.getAttributeValue("", "Date"));
    		Unreads = new Unreads(0);
		}
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		if (TocIDs != null)
			TocIDs.clear();
	}
	
	@Override
	public String toString() 
	{
		return Title != null ? Title : " ";
	}	

	public void UpdateUnread(MyActivity context) 
	{
		MyDBHelper db = new MyDBHelper(context);
		db.UpdateBookUnread(BookID, Unreads.Str());
		db.close();
	}

	/**
	 * Checks run in order and the last true flag wins, giving APP over VIDEO over AUDIO over TEXT;
	 * e.g. HasText and HasAudio both set yields AUDIO, and no flag set yields TEXT.
	 */
	public MediaTypes GetMediaType() 
	{
		MediaTypes TocMediaType = MediaTypes.TEXT; 
		if (Media.HasText)
			TocMediaType=MediaTypes.TEXT;
		if (Media.HasAudio)
			TocMediaType=MediaTypes.AUDIO;
		if (Media.HasVideo)
			TocMediaType=MediaTypes.VIDEO;
		if (Media.HasApp)
			TocMediaType = MediaTypes.APP;
		return TocMediaType;
	}
	

	/**
	 * Returns null when no row exists for this BookID and PageNo. With AddTree the title becomes
	 * Tree + PageTitle, and when more than one book is installed (NoBooks > 1) the book Title and
	 * "/" go in front of the tree.
	 */
	PageContentClass GetPageContent(MyDBHelper dbh, MyActivity context,String PageNo, Drawable[] Icon, boolean AddTree)
			throws XmlPullParserException, IOException 
	{
		PageContentClass PageContent = null;
		Cursor c = dbh.GetPageContent(BookID, PageNo);
		// The cursor is moved to the first row before its count is checked, so the column reads
		// below see that row.
		c.moveToFirst();
		if (c.getCount() == 0) 
		{
			c.close();
		}
		else
		{
			int ParID = c.getInt(c.getColumnIndex("ParID"));
			String PageStr = dbh.GetBlob(c, "Text");
			String PageTitle = dbh.GetBlob(c, "Title");
			c.close();
			// A page without its own title takes the previous page's title, as GetPageTitle does.
			if (PageTitle==null || PageTitle.equals(""))
				PageTitle = dbh.GetPrevPageTitle(BookID, PageNo);
			if (AddTree)//add the tree under Title
			{
				String Tree = dbh.GetPageTree(BookID, PageNo, ParID);
				if (context.getApp().NoBooks > 1)
					Tree = Title + "/" + Tree;
				PageTitle = Tree + PageTitle ;
			}
			PageContent = new PageContentClass(context, PageTitle, PageStr, PageNo, Icon);
			PageContent.ParID=ParID;
		}
		return PageContent;
	}
	
	PageContentClass GetPageContent(
			MyActivity context,String PageNo) throws XmlPullParserException, IOException 
	{
		MyDBHelper dbh=new MyDBHelper(context);
		PageContentClass PC = GetPageContent(dbh,context,PageNo,null,false);
		dbh.close();
		return PC;
	}
	
	public static String GetAppPageContent(MyActivity context,String PageKey)
			throws XmlPullParserException, IOException 
	{
		MyDBHelper dbh=new MyDBHelper(context);
		String Str = GetAppPageContent(dbh,context,PageKey);
		dbh.close();
		return Str;
	}
	
	/**
	 * Looks up the book whose key is "app" and returns the Text blob of the given page; the empty
	 * string comes back when there is no such book or page.
	 */
	public static String GetAppPageContent(MyDBHelper dbh, MyActivity context,String PageKey)
			throws XmlPullParserException, IOException 
	{
		String Str="";
		BookInfoClass AppBook = context.getApp().FromBookKey(dbh, context, "app"); 
		if (AppBook == null)
			return Str;
		Cursor c = dbh.GetPageContent(AppBook.BookID, PageKey);
		c.moveToFirst();
		if (c.getCount() == 0) 
			c.close();
		else
		{
			Str = dbh.GetBlob(c, "Text");
			c.close();
		}
		return Str;
	}
	
	public static Drawable GetAppImage(MyActivity context,String PageKey)
	{
		MyDBHelper dbh= new MyDBHelper(context);
		BookInfoClass AppBook = context.getApp().FromBookKey(dbh, context, "app"); 
		Drawable DR = GetAppImage(dbh,AppBook,context,PageKey);
		dbh.close();
		return DR;
	}

	/**
	 * Keys not starting with "img/" get the launcher icon. An image key is looked up in the app
	 * book first, then as an asset file, and the launcher icon is the fallback whenever neither
	 * yields an image.
	 */
	public static Drawable GetAppImage(MyDBHelper dbh, BookInfoClass AppBook, MyActivity context,String PageKey)
	{
		Drawable DR=null;
		if (!PageKey.startsWith("img/"))//show the launcher icon for non-image paths
			DR = context.MyGetResources().getDrawable(R.drawable.ic_launcher);
		else
		{
			if (PageKey.endsWith(".jpg"))
				PageKey = PageKey.substring(0,PageKey.indexOf(".jpg")); //page keys are looked up without .jpg
			if (AppBook==null)
				DR = context.MyGetResources().getDrawable(R.drawable.ic_launcher);
			else
			{
				Cursor c = dbh.GetPageContent(AppBook.BookID, PageKey);
				c.moveToFirst();
				if (c.getCount() == 0) //try in assets folder
				{
					c.close();
					try
					{
						if (!PageKey.endsWith(".jpg"))//asset files are named with .jpg
							PageKey = PageKey + ".jpg";
						// E.g. key "img/cover" opens the asset "img/cover.jpg"; a missing asset
						// raises IOException and falls back to the launcher icon.
						InputStream IS = context.getAssets().open(PageKey);
						DR = Drawable.createFromStream(IS, null);
						IS.close();
					}
					catch (IOException e)
					{
						DR = context.MyGetResources().getDrawable(R.drawable.ic_launcher);
					}
				}
				else
				{
					String PageStr = dbh.GetBlob(c, "Text");
					c.close();
					DR = PageContentClass.GetDrawable(PageStr,context.MyGetResources());
				}
			}
		}
		return DR;
	}

	/**
	 * Returns null when the page row does not exist; otherwise the page's own title or, when
	 * empty, the previous page's title.
	 */
	public String GetPageTitle(MyActivity context, String PageNo) throws UnsupportedEncodingException 
	{
		MyDBHelper db = new MyDBHelper(context);
		Cursor c=db.GetPageTitle(BookID, PageNo);
		c.moveToFirst();
    	String PageTitle = null;
    	if (c.getCount()==0)
    	{
    		c.close();
    		db.close();
    		return null;
    	}
    	PageTitle = db.GetBlob(c, "Title");
    	c.close();
		if (PageTitle==null || PageTitle.equals(""))//no own title, use the previous page's
			PageTitle = db.GetPrevPageTitle(BookID, PageNo);
    	db.close();
    	return PageTitle;
	}

	/**
	 * With PageKey false, for BookKey "12", BookPageNo "5" and Prefix "L" this writes
	 * "LPageNo#12"="5", "LBookInfo#12" and "LPagePos#12". With PageKey true the key becomes
	 * "12@5", so only "LBookInfo#12@5" and "LPagePos#12@5" are written and no page number is
	 * stored. The Title parameter hides the field of the same name.
	 */
	public void SetSharedBookList(MyActivity context, String Prefix, String Title ,boolean PageKey) 
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getApp().getAppKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String Key = BookKey ;
		if (PageKey)//store scroll position per page
			Key = Key + "@" + BookPageNo;
        else
			editor.putString(Prefix + "PageNo#" + Key, BookPageNo);
        editor.putString(Prefix + "BookInfo#" + Key, BookKey);
		// An empty title leaves any earlier stored title in place.
		if (!Title.equals(""))
			editor.putString(Prefix + "Title#" + Key, Title);
        editor.putInt(Prefix + "PagePos#" + Key, BookScrollPos);
        // commit writes to disk synchronously before returning.
        editor.commit();
	}

	void UpdateSharedBookInfo(SharedPreferences preferences, String Prefix) //gets PageNo & BookPos from shared preferences by BookKey
	{
		// Reads the un-suffixed keys, so it pairs with SetSharedBookList called with PageKey
		// false; missing entries give page "0" and scroll 0.
		BookPageNo = preferences.getString(Prefix + "PageNo#" + BookKey, "0");
		BookScrollPos = preferences.getInt(Prefix + "PagePos#" + BookKey, 0);
	}

	/**
	 * Each loaded TocID's PageNo is returned as a book key for GetSeirBookList; TocIDs must
	 * already be filled.
	 */
	public ArrayList<String> GetSeirBookKeys(MyActivity context) 
	{
		ArrayList<String> BookKeys = new ArrayList<String>();
		for (TocIDClass TocID : TocIDs )
		{
			BookKeys.add(TocID.PageNo);
		}
		return BookKeys;
	}
	
	/**
	 * Skips "-1" entries and keys FromBookKey cannot resolve, so the result may be shorter than
	 * BookKeys; all lookups share one helper.
	 */
	public static ArrayList<BookInfoClass> GetSeirBookList(MyActivity context, ArrayList<String> BookKeys) 
	{
		ArrayList<BookInfoClass> SeirList = new ArrayList<BookInfoClass>();
		GlobalApp App=context.getApp();
		BookInfoClass CurBook;
		MyDBHelper dbh = new MyDBHelper(context);
		for (String BookKey : BookKeys )
		{
			if (!BookKey.equals("-1"))
			{
				CurBook = App.FromBookKey(dbh, context, BookKey);
				if (CurBook != null)
					SeirList.add(CurBook);
			}
		}
		dbh.close();
		return SeirList;
	}

	/**
	 * Recursively writes each child's subtree total into its Size and returns the sum; a null
	 * TocItem stands for the root and matches ParID -1. E.g. a folder with pages of size 2 and 5
	 * gets Size 7. An item with no children keeps and returns its own Size.
	 */
	float GetFolderSize(ArrayList<TocIDClass> TocList, TocIDClass TocItem)
	{
		float AllSize=0;
		boolean HasChild = false;
		int AParID;
		if (TocItem==null)
			AParID = -1;
		else
			AParID = TocItem.ID;
		for (TocIDClass TI : TocList )
		{
			if (TI.ParID==AParID)
			{
				TI.Size=GetFolderSize(TocList,TI);
				AllSize = AllSize + TI.Size;
				HasChild = true;
			}
		}
		if (!HasChild && TocItem != null)//leaf item: use its own size
			 AllSize = TocItem.Size;
		return AllSize;
	}

	public boolean NeedMediaSelect(MyActivity context) 
	{
		return (Media.HasMoreThanOneMedia() || HasDownloads(context));
	}
	
	boolean HasDownloads(MyActivity context) 
	{
		// Only the audio folder <external storage>/<AppKey>/audio/<BookKey>/ is checked.
		String TocDownloadedAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getApp().getAppKey() + "/audio/" + BookKey + "/";
		File BookAudioFolder = new File(TocDownloadedAudioPath);
		File[] TheList = BookAudioFolder.listFiles();
		// listFiles gives null when the folder is missing or not a directory; true needs at least
		// one entry.
		return BookAudioFolder.exists() && TheList != null && TheList.length > 0;
	}

	public int GetDownloadCount(MyActivity context) 
	{
		MyDBHelper db = new MyDBHelper(context);
		int Cnt = db.GetDownloadCount(BookID);
		db.close();
		return Cnt;
	}
	
	/**
	 * Rebuilds the downloaded list for AUDIO or VIDEO only; any other type, a missing or empty
	 * folder, or an error while listing returns without touching the database.
	 */
	void UpdateDownloadedMediaIndex(MyActivity context,MediaTypes TocMediaType) throws UnsupportedEncodingException 
	{
		String AppKey = context.getApp().getAppKey();
		String LocalBookFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + AppKey;
		File[] TheList;
		try 
		{
			if (TocMediaType == MediaTypes.AUDIO)
			{
				LocalBookFolderPath = LocalBookFolderPath + "/audio/" + BookKey + "/";
			}
			else if (TocMediaType == MediaTypes.VIDEO)
			{
				LocalBookFolderPath = LocalBookFolderPath + "/video/" + BookKey + "/";
			}
			else
				return;
			TheList = new File(LocalBookFolderPath).listFiles();
			if (TheList==null || TheList.length==0)
				return;
		}
		catch (Exception e)
		{
			return;
		}
		// get downloaded pageno's into PageNoList
		ArrayList<Integer> PageNoList = new ArrayList<Integer>();
		String TheName;
		for (File Thefile : TheList)
		{
			TheName = Thefile.getName();
			try
			{
				// The part of each file name before the first dot is taken as a page number, e.g.
				// "17.mp3" gives 17; names without a dot or with a non-numeric prefix throw and
				// are skipped.
				PageNoList.add(Integer.parseInt(TheName.substring(0,TheName.indexOf('.'))));
			}
			catch (Exception e)
			{}
		}
		// get downloaded folders and files into TheTocIDs
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetAllTocContent(BookID);
		TocIDClass TocID;
		ArrayList<TocIDClass> TheTocIDs = new ArrayList<TocIDClass>();
		int CurPage;
		while (c.moveToNext())
		{
			TocID = new TocIDClass(db,c,BookID);
			try
			{
				// Entries whose PageNo is not numeric throw here and are left out; folders ("-1")
				// parse and are kept.
				CurPage = Integer.parseInt(TocID.PageNo);
				if (!TocID.PageNo.equals("-1"))
					if (PageNoList.indexOf(CurPage)==-1)
						continue;
				if (TocID.PageNo.equals("-1"))
					TocID.Size = 0;
				TheTocIDs.add(TocID);
			}
			catch (Exception e)
			{}
		}
		c.close();
		// After this pass, folders with no downloaded descendants total 0 and are dropped below,
		// as are downloaded pages whose own Size is 0.
		GetFolderSize(TheTocIDs,null);
		//keep only non-zero sized files	
		ArrayList<TocIDClass> TheFinalTocIDs = new ArrayList<TocIDClass>();
		for (TocIDClass TI : TheTocIDs )
		{
			if (TI.Size != 0)
				TheFinalTocIDs.add(TI);
		}
		db.UpdateDownList(BookID,TheFinalTocIDs);
		db.close();
	}

	/**
	 * Returns null when the entry is missing or its text cannot be decoded.
	 */
	TocIDClass GetTocByID(MyDBHelper dbh, MyActivity context, int TocID) 
	{
		TocIDClass tidc;
		Cursor c=dbh.GetTocContentByID(BookID, TocID);
		c.moveToFirst();
		if (c.getCount()==0)
		{
			c.close();
			tidc=null;
		}
		else
		{
			try 
			{
				tidc = new TocIDClass(dbh, c,BookID);
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				return null;
			}
			c.close();
		}
		return tidc;
	}

	ArrayList<TocIDClass> FillTocIDs(MyActivity context, int ParID,
			MediaTypes TocMediaType) throws UnsupportedEncodingException 
	{
		MyDBHelper dbh = new MyDBHelper(context);
		ArrayList<TocIDClass> TI = FillTocIDs(dbh, context, ParID, TocMediaType);
		dbh.close();
		return TI;
	}
	
	/**
	 * Clears TocIDs and refills it with visible, titled entries under ParID that match the media
	 * type, then returns that same list object, so earlier returned lists change too.
	 */
	ArrayList<TocIDClass> FillTocIDs(MyDBHelper dbh, MyActivity context, int ParID,
			MediaTypes TocMediaType) throws UnsupportedEncodingException 
	{
		GlobalApp App = context.getApp();
		boolean EnableBookUpdate = context.MyGetResources().getString(R.string.EnableBookUpdate).equals("1") ;
		// With EnableBookUpdate set to "1" the list is descending; the app list is always
		// ascending.
		boolean Ascending = !EnableBookUpdate;//show descending order for update books
		if (IsAppList)
			Ascending = true;
		TocIDs.clear();
		tocMediaType = TocMediaType;
		AllFolder = true;
		Cursor c;
		if (IsDownloadedList)
			c = dbh.GetTocDownContent(BookID, ParID, Ascending);
		else
			c = dbh.GetTocContent(BookID, ParID, Ascending);
		TocIDClass TocID;
		while(c.moveToNext())
		{
			TocID = new TocIDClass(dbh, c,BookID);
			if (TocID.Title != null && !App.IsTocInvisible(TocID.ID, BookKey))
			{
				if (!TocID.PageNo.equals("-1"))
					AllFolder = false;
				if (CanAddToc(TocMediaType, TocID))
					TocIDs.add(TocID);
			}
		}
		c.close();
		// A level holding only one folder is skipped by descending into it, which again resets
		// TocIDs, AllFolder and tocMediaType.
		if (TocIDs.size()==1 && TocIDs.get(0).PageNo.equals("-1"))//there is only one folder
			return FillTocIDs(dbh, context, TocIDs.get(0).ID, TocMediaType);
		else
			return TocIDs;
	}

	/**
	 * The requested media must be supported by both the book and the entry; SEIR accepts every
	 * entry.
	 */
	boolean CanAddToc(MediaTypes TocMediaType, TocIDClass TocID) 
	{
		return ((TocMediaType == MediaTypes.TEXT && Media.HasText && TocID.Media.HasText)  
			 || (TocMediaType == MediaTypes.AUDIO && Media.HasAudio && TocID.Media.HasAudio)
			 || (TocMediaType == MediaTypes.VIDEO && Media.HasVideo && TocID.Media.HasVideo)
			 || (TocMediaType == MediaTypes.APP && Media.HasApp && TocID.Media.HasApp)
			 || (TocMediaType == MediaTypes.SEIR)
			 );
	}

	/**
	 * Linear search returning 0 when not found, e.g. PageNos {"1","4","9"} gives 1 for "4" and 0
	 * for "7".
	 */
	int GetPageIdx(String PageNo) 
	{
		for (int i=0;i<PageNos.length;i++)
		{
			if (PageNos[i].equals(PageNo))
				return i;
		}
		return 0;
	}

	public boolean HasPageNos(String SharedStr) 
	{
		return (SharedStr != null && !SharedStr.equals(""));
	}

	public void FillPageNos(MyActivity context) 
	{
		GlobalApp App = context.getApp();
		// Page numbers are cached in the shared string "Pages"+BookID; an empty value triggers a
		// rebuild from the database through UpdatePageNos.
		String SharedStr = App.getSharedString("Pages" + BookID,"");
		if (!HasPageNos(SharedStr))
		{
			MyDBHelper dbh = new MyDBHelper(context);
			SharedStr = App.UpdatePageNos(dbh,context,BookID);
			dbh.close();
		}
		PageNos = App.GetPageNos(BookID,SharedStr);
		PageIDIdx = GetPageIdx(BookPageNo); 
	}

	/**
	 * Clears the unread flag for tocMediaType on each page (not folder) in the current TocIDs and
	 * returns how many were cleared.
	 */
	public int UpdateAllTocUnreads(MyActivity context, String appKey) 
	{
		int nClear = 0;
		for (TocIDClass TocID : TocIDs )
		{
			if (!TocID.PageNo.equals("-1"))
			{
				if (TocID.Media.HasUnread(tocMediaType))
				{
					TocID.ClearUnread(context,tocMediaType);
					nClear++;
				}
			}
		}
		return nClear;
	}

}
