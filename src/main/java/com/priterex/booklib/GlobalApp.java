/*
 * Holds process-wide state for the book reader and shares it among activities. Init, run from
 * onCreate, sets the app key, the style and the database version, then loads six typefaces from
 * assets; the font getters return null fields until it has run. Helpers turn string preference
 * indexes into typefaces, sizes, labels and CSS values that GetWebPageHead puts into HTML.
 * Settings are read from and written to a preference file named by the app key. GetBookListArray
 * and UpdatePageNos rebuild ordered book and page lists from cursor rows that link to each other
 * through a "Next" column.
 */
package com.priterex.booklib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GlobalApp extends Application
{
	/**
	 * Font color used by the three unread span helpers near the end of the class.
	 */
	private static final String UnreadColor="#008040";

	/**
	 * Stays 0 until Init copies R.string.db_version into it.
	 */
	private int DBVersion;
	
	/**
	 * All six typefaces are null until Init loads them from assets; GetFont(int,int) returns these
	 * fields directly.
	 */
	Typeface MitraB;
	Typeface Mitra;
	Typeface ZarB;
	Typeface Zar;
	Typeface TrafficB;
	Typeface Traffic;
	
	
	/**
	 * Each constant carries an integer id, and toString returns that id, so concatenating BOOKLIST
	 * into a string gives "3", not the constant name.
	 */
	public enum UpdateRequestTypes { BOOKLIST(3),APPPAGES(4),VERCODE(5);
	Integer eid;
	UpdateRequestTypes(int id){eid=id;}
	public int getValue(){return eid;}
	public String toString(){return eid.toString();}
	}
	/**
	 * Like the other two enums here, toString returns the number, so MITRAB prints as "3".
	 */
	public enum FontNames { MITRA(0), ZAR(1), TRAFFIC(2), MITRAB(3), ZARB(4), TRAFFICB(5);
	Integer v;
	FontNames(int val){v = val;}
	public int getValue(){return v;}
	public String toString(){return v.toString();}
	}
	public enum FontWeights { NORMAL(0), BOLD(1);
	Integer v;
	FontWeights(int val){v = val;}
	public int getValue(){return v;}
	public String toString(){return v.toString();}
	}
	/**
	 * Both counters are overwritten by each GetBookListArray call.
	 */
	int NoBooks=0;
	int AllUnreads=0;
/**
 * Names the preference file used by GetSharedData and the shared book lists; getAppKey fills it
 * from resources when it is null.
 */
private String AppKey=null;
/**
 * GetBookListArray clears and refills InvisibleBookList with chained books that are not in the
 * main list; IsTocInvisible scans InvisibleTocList.
 */
ArrayList<BookInfoClass> InvisibleBookList=new ArrayList<BookInfoClass>();
ArrayList<TocData> InvisibleTocList=new ArrayList<TocData>();
/**
 * Null until FillAppParams runs, which puts a new map here before it starts parsing.
 */
HashMap<String,String> AppParams=null;
/**
 * CSS text put into the style block of every page head; FillStyle replaces it.
 */
private String StyleStr;
  final int DefaultFontIdx=0;
  final int DefaultBoldIdx=1;
  final int DefaultSizeIdx=0;
 /**
  * DefFontSize 19 is the same point size that GetSize gives for index 0.
  */
 FontNames DefFontName=FontNames.MITRA;
 FontWeights DefFontWeight=FontWeights.BOLD;
 int DefFontSize=19;

public GlobalApp()
{
	super();
}
public void onCreate()
{
  super.onCreate();
  Init();
  }
/**
 * The key, style and version are set before the typefaces load; each value comes from resources or
 * from getDefStyle.
 */
public void Init()
{
    setAppKey(getDefAppKey());
    setStyle(getDefStyle());
    setDBVersion(getDefDBVersion());
	AssetManager Assets=getApplicationContext().getAssets();
    MitraB = Typeface.createFromAsset(Assets, "BMitraBold.ttf");
    Mitra = Typeface.createFromAsset(Assets, "BMitra.ttf");
    ZarB = Typeface.createFromAsset(Assets, "BZarBd.ttf");
    Zar = Typeface.createFromAsset(Assets, "BZar.ttf");
    TrafficB = Typeface.createFromAsset(Assets, "BTRAFB.TTF");
    Traffic = Typeface.createFromAsset(Assets, "BTraffic.ttf");
    }

public void setDBVersion(int dbVersion)
{
    DBVersion=dbVersion;
}
public int getDefDBVersion()
{
	// Integer.parseInt throws NumberFormatException if the resource string is not a number.
	return Integer.parseInt(getResources().getString(R.string.db_version));
}
public int getDBVersion()
{
	return DBVersion;
}
/**
 * Preferences hold the indexes as strings; if unset, weight "1" (bold) and face "0" are used, so
 * by default GetFont(1,0) returns MitraB.
 */
public Typeface GetFont()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	
	int CurBoldIdx=Integer.parseInt(preferences.getString("pref_prog_fontweight", "1"));
	int CurFontIdx=Integer.parseInt(preferences.getString("pref_prog_fontface", "0"));
	
		return GetFont(CurBoldIdx, CurFontIdx);
}
public Typeface GetTextFont()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	
	int CurBoldIdx=Integer.parseInt(preferences.getString("pref_text_fontweight", "1"));
	int CurFontIdx=Integer.parseInt(preferences.getString("pref_text_fontface", "0"));
	
	return GetFont(CurBoldIdx, CurFontIdx);
}
/**
 * Face index 0, 1 or 2 picks a family, and weight 1 picks its bold cut; any other face index, such
 * as 5, falls through to GetFont(1,0) and returns MitraB whatever weight was asked for.
 */
private Typeface GetFont(int BoldIdx,int FontIdx)
{
	boolean IsBold=(BoldIdx==1);

	if(FontIdx==0)
		return IsBold ? MitraB : Mitra;
	if(FontIdx==1)
		return IsBold ? ZarB : Zar;
	if(FontIdx==2)
		return IsBold ? TrafficB : Traffic;
	else
		return GetFont(1,0);
}

/**
 * Maps the program size index to a point size: 0→19, 1→23, 2→27, 3→33; any other index gives 19.
 */
int GetSize()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurSizeIdx=Integer.parseInt(preferences.getString("pref_prog_fontsize", "0"));

	switch(CurSizeIdx)
	{
		case 0:
		return 19;
		case 1:
		return 23;
		case 2:
		return 27;
		case 3:
		return 33;
		default:
		return 19;
	}
}

/**
 * Reads the program weight preference and turns it into a fixed display label through
 * GetFarFontBoldName.
 */
public String GetFarProgFontBoldName()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurBoldIdx=Integer.parseInt(preferences.getString("pref_prog_fontweight", "1"));
	
	return GetFarFontBoldName(CurBoldIdx);
}
public String GetEnTextFontBoldName()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurBoldIdx=Integer.parseInt(preferences.getString("pref_text_fontweight", "1"));
	
	return GetEnFontBoldName(CurBoldIdx);
}
public String GetFarTextFontBoldName()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurBoldIdx=Integer.parseInt(preferences.getString("pref_text_fontweight", "1"));
	
	return GetFarFontBoldName(CurBoldIdx);
}
/**
 * Only 1 gives the first label; every other index gives the second.
 */
private String GetFarFontBoldName(int BoldIdx)
{
	return BoldIdx==1 ? "\u062f\u0631\u0634\u062a" : "\u0645\u0639\u0645\u0648\u0644\u064a";
}
/**
 * Gives the CSS font-weight keyword that GetWebPageHead writes into the body rule.
 */
private String GetEnFontBoldName(int BoldIdx)
{
	return BoldIdx==1 ? "bold" : "normal";
}

/**
 * Returns the raw index with no range check; the mapping helpers send out-of-range values to index
 * 0.
 */
public int GetProgFontIdx()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurFontIdx=Integer.parseInt(preferences.getString("pref_prog_fontface", "0"));

return CurFontIdx;
}
public int GetTextFontIdx()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurFontIdx=Integer.parseInt(preferences.getString("pref_text_fontface", "0"));

return CurFontIdx;
}
/**
 * Gives the CSS font-family name for a face index; an unknown index falls back to "mitra", the
 * same family that GetFont falls back to.
 */
private String GetEngFontName(int FontIdx)
{
	
	if(FontIdx==0)
		return "mitra";
	else if(FontIdx==1)
		return "zar";
	else if(FontIdx==2)
		return "traffic";
	else
		return "mitra";
}
/**
 * Display names follow the same index order as GetEngFontName and GetFont, with the same fallback
 * to index 0.
 */
public String GetFarFontName(int FontIdx)
{
	if(FontIdx==0)
		return "\u0645\u064a\u062a\u0631\u0627";
	else if(FontIdx==1)
		return "\u0632\u0631";
	else if(FontIdx==2)
		return "\u062a\u0631\u0627\u0641\u064a\u06a9";
	else
		return "\u0645\u064a\u062a\u0631\u0627";
}
/**
 * Uses the program size preference; GetTextSizeName uses the text one, and both share GetSizeName.
 */
public String GetSizeName()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurSizeIdx=Integer.parseInt(preferences.getString("pref_prog_fontsize", "0"));
	
	return GetSizeName(CurSizeIdx);
}
public String GetTextSizeVal()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurSizeIdx=Integer.parseInt(preferences.getString("pref_text_fontsize", "0"));
	
	return GetTextSizeVal(CurSizeIdx);
}
/**
 * Text sizes differ from the program sizes in GetSize for indexes 1 to 3, for example 24px here
 * against 23 there for index 1.
 */
private String GetTextSizeVal(int SizeIdx)
{
	switch(SizeIdx)
	{
		case 0:
	return "19px";
		case 1:
	return "24px";
		case 2:
	return "29px";
		case 3:
	return "35px";
		default:
	return "19px";
	}
}
public String GetTextSizeName()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurSizeIdx=Integer.parseInt(preferences.getString("pref_text_fontsize", "0"));
	
	return GetSizeName(CurSizeIdx);
}

private String GetSizeName(int SizeIdx)
{
	switch(SizeIdx)
	{
		case 0:
	return "\u0631\u064a\u0632";
		case 1:
	return "\u0645\u062a\u0648\u0633\u0637";
		case 2:
	return "\u0628\u0632\u0631\u06af";
		case 3:
	return "\u062e\u064a\u0644\u064a \u0628\u0632\u0631\u06af";
		default:
	return "\u0631\u064a\u0632";
	}
}
/**
 * The line height is always larger than the matching font size: 19/30, 24/35, 29/40 and 35/50 px
 * for indexes 0 to 3.
 */
String GetTextLineHeight()
{
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	int CurSizeIdx=Integer.parseInt(preferences.getString("pref_text_fontsize", "0"));

	if(CurSizeIdx==0)
		return "30px";
	else if(CurSizeIdx==1)
		return "35px";
	else if(CurSizeIdx==2)
		return "40px";
	else if(CurSizeIdx==3)
		return "50px";
	else
		return "30px";
}

/**
 * Night mode is read from the app-key preference file, not from the default preferences that hold
 * the font settings. StyleStr is put into the <style> block as it is, so it holds CSS; the default
 * imports style.css.
 */
String GetWebPageHead()
{
	boolean IsNightMode=getSharedPreferences(getAppKey(), Context.MODE_PRIVATE).getBoolean("NightMode", false);
	// Night mode adds white text on a black background to the body rule; otherwise the rule sets
	// no colors.
	String s=IsNightMode ? "color:white;background-color:black;" : "";

	// With default preferences the rule reads font-family:mitra, font-weight:bold,
	// line-height:30px and font-size:19px. The head opens a content div that only GetWebPageFoot
	// closes, so the two must be used as a pair.
	return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1256\">"
	+"<style>"+StyleStr
	+"\r\nspan,p,ul,b,strong,body{"+s+"direction:rtl;text-align:right;font-family:"+GetEngFontName(GetTextFontIdx())+";font-weight:"+GetEnTextFontBoldName()
	+";line-height:"+GetTextLineHeight()
	+";font-size:"+GetTextSizeVal()+";}</style>"
	+"</head><body dir=rtl><div class=\"content\">";
}
String GetWebPageFoot()
{
	return "</div></body></html>";
}
/**
 * Title is concatenated into the markup as is, so any tags in it are kept as HTML.
 */
String GetWebPageTitleHtml(String Title)
{
	return GetWebPageHead()+"<font color='#603000'>"+Title+"</font>"+GetWebPageFoot();
}
/**
 * The same private file holds the NightMode flag and the page and book-list entries written below.
 */
SharedPreferences GetSharedData()
{
	return getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
}
String getSharedString(String Name,String Def)
{
    SharedPreferences preferences = GetSharedData();

return preferences.getString(Name,Def);
} 
Boolean getSharedBoolean(String Name,Boolean Def)
{
    SharedPreferences preferences =GetSharedData();

return preferences.getBoolean(Name,Def);
} 
/**
 * commit writes synchronously; its boolean result is dropped.
 */
void putSharedString(String Name,String Val)
{
    SharedPreferences preferences =GetSharedData();
    SharedPreferences.Editor editor=preferences.edit();

	
	editor.putString(Name,Val);

	editor.commit();
}
void putSharedBoolean(String Name,boolean Val)
{
    SharedPreferences preferences =GetSharedData();
    SharedPreferences.Editor editor=preferences.edit();
    
    editor.putBoolean(Name,Val);
    
    editor.commit();
}
/**
 * Also requires isDownloadManagerAvailable, so below API 9 this returns false even when a network
 * is connected.
 */
public static boolean isNetworkConnected(Context context) 
	{
	ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
	
	return activeNetwork != null && activeNetwork.isConnected() && isDownloadManagerAvailable(context) ;
	}

public static boolean isDownloadManagerAvailable(Context context) 
	{
	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}
/**
 * Above API 8 uses the package's firstInstallTime in milliseconds; older systems use the APK
 * file's last-modified time. NameNotFoundException leaves the result at 0.
 */
public static long getAppFirstInstallTime(Context context)
{
	long dtInstall=0;
	try 
	{
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) 
		{
	    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

	    dtInstall=packageInfo.firstInstallTime;
		} 
		else
		{
	     ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			String sAppFile = appInfo.sourceDir;
			dtInstall = new File(sAppFile).lastModified();
			}
			} catch (PackageManager.NameNotFoundException e) 
			{
			}
			
			return dtInstall;
			}

	/**
	 * Splits the comma list into a same-length copy; an empty string yields a one-element array
	 * holding "".
	 */
	public String[] GetPageNos(int BookID, String SharedStr)
	{
		String[] pages=SharedStr.split(",");
		String[] ip = new String[pages.length];
		int idx=0;
		for(String p : pages)
			{
				ip[idx]=p;idx++;
				}

				return ip;
	}
/**
 * Rows with PageNo 0 and rows that link to themselves are skipped, and a Next of 0 becomes -1 to
 * mark the last page. Rows are inserted at the front, so both lists are in reverse cursor order. A
 * row that throws is dropped silently.
 */
public String UpdatePageNos(MyDBHelper dbh,MyActivity context,int bookID)
{
	ArrayList<Integer> ThePageNexts = new ArrayList<Integer>();
    ArrayList<Integer> ThePageNos = new ArrayList<Integer>();
	
    Cursor c = dbh.GetPageList(bookID);
	
	while (c.moveToNext())
	{
		try
		{
			int p=c.getInt(c.getColumnIndex("PageNo"));
			if(p!=0)
			{
				int n=c.getInt(c.getColumnIndex("Next"));
				if(n==0) n=-1;
				
				if(p!=n)
				{
					ThePageNos.add(0, p);
					ThePageNexts.add(0, n);
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	c.close();
	
	int ListSize = ThePageNos.size();

	// Walk the "Next" links backwards from the last page; stop if the chain loops
	int LastPageIdx = ThePageNexts.indexOf(-1);
	// Example: rows (1→2), (2→3), (3→0) give ThePageNos [3,2,1] and ThePageNexts [-1,3,2]. The
	// walk adds 3, finds 3 at index 1 and adds 2, finds 2 at index 2 and adds 1, then stops, so
	// PageNos is [3,2,1], ordered from the last page to the first.
	ArrayList<Integer> PageNos=new ArrayList<Integer>();
	while (LastPageIdx != -1)
	{
		int LastPageNo = ThePageNos.get(LastPageIdx);
		PageNos.add(LastPageNo);

		if (PageNos.size() > ListSize)
		{
     		break;
		}
  		LastPageIdx = ThePageNexts.indexOf(LastPageNo);
	}
	String SharedStr;
	// Only a chain that reaches every page is stored; otherwise the reversed row order is stored.
	// Either way, "[3, 2, 1]" becomes "3,2,1" under the key "Pages"+bookID, and an empty list
	// becomes "".
	if (PageNos.size() == ListSize)
	{
		String s="Pages"+bookID;
		SharedStr=PageNos.toString().replaceAll("[\\[\\] ]","");
		putSharedString(s, SharedStr);
	}
	else
	{
		String s="Pages"+bookID;
		SharedStr=ThePageNos.toString().replaceAll("[\\[\\] ]","");
		putSharedString(s, SharedStr);
	}
	return SharedStr;
}
/**
 * Keys have the form Prefix+"<kind>#"+Key. With PageKey, Key gets "@"+PageNo appended and no
 * PageNo entry is removed; without it, the PageNo entry for the bare book key is removed as well.
 */
public void RemoveSharedBookList(Activity context,
		String BookKey,
		String PageNo,
		String Prefix,
		boolean PageKey) {
		

    SharedPreferences preferences =context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
	SharedPreferences.Editor editor=preferences.edit();
	
	String Key=BookKey;
	if(PageKey)
	Key+="@"+PageNo;
	else
	editor.remove(Prefix+"PageNo#"+Key);
    
	editor.remove(Prefix+"BookInfo#"+Key);
	editor.remove(Prefix+"Title#"+Key);
	editor.remove(Prefix+"PagePos#"+Key);
    
    editor.commit();
}
/**
 * One BookInfoClass per CRLF-separated record; trailing empty records are dropped by split, but an
 * empty string still yields one record built from "".
 */
public ArrayList<BookInfoClass> GetBookList(String BookTags) throws XmlPullParserException, IOException
{
	ArrayList<BookInfoClass> BookList=new ArrayList<BookInfoClass>();
	String[] Recs=BookTags.split("\r\n");

	for(String Rec : Recs)
	{
		BookList.add(new BookInfoClass(Rec));
	}
	
	return BookList;
}

public  ArrayList<BookInfoClass> GetBookList(MyDBHelper dbh,MyActivity context)
{
	// The flag is on only when the resource equals "1"; its negation is passed as the query's
	// second argument.
	boolean EnableBookUpdate=context.MyGetResources().getString(R.string.EnableBookUpdate).equals("1");

	Cursor c=dbh.GetBookListCursor(getAppKey(), !EnableBookUpdate);

    ArrayList<BookInfoClass> BL =GetBookListArray(context,c);
    c.close();
	
return BL;
}

/**
 * Opens its own helper and closes it after the list is built.
 */
public  ArrayList<BookInfoClass> GetBookList(MyActivity context)
{
	MyDBHelper dbh=new MyDBHelper(context);

	ArrayList<BookInfoClass> BL = GetBookList(dbh,context);
    dbh.close();
	
	return BL;
}
/**
 * If loading the style throws, the strings page is not loaded; the exception is only printed.
 */
public void FillParamsFromDB(MyActivity context) 
{
	try 
	{
		FillStyle(BookInfoClass.GetAppPageContent(context,"style"));
		FillAppParams(BookInfoClass.GetAppPageContent(context,"strings"));
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
}
public void FillParamsFromDB(MyDBHelper dbh,MyActivity context) 
{
	try 
	{
		FillStyle(BookInfoClass.GetAppPageContent(dbh,context,"style"));
		FillAppParams(BookInfoClass.GetAppPageContent(dbh,context,"strings"));
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
}
/**
 * Null or empty content puts back the default style.css import.
 */
void FillStyle(String Style)
{
	if(Style!=null && !Style.equals("")) setStyle(Style);
	else setStyle(getDefStyle());
}
/**
 * If GetParser throws, AppParams keeps its previous value. Example: <string
 * name="a">Hello</string> sets "a" to "Hello". Each start tag named "string" takes its name from
 * the first attribute, and the put-if-absent step runs on every event, so the map also gets an
 * entry for the initial empty name. An exception on one event is ignored.
 */
void FillAppParams(String StrArr) 
{
	XmlPullParser parser=null;
	int eventType=0;
	try 
	{
		parser=PageContentClass.GetParser(StrArr);
	
	eventType=parser.getEventType();
	String Name="";

	AppParams=new HashMap<String,String>();
	while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			try 
			{
		            if(parser.getName()!=null && eventType==XmlPullParser.START_TAG)
				    if(parser.getName().equals("string")) Name=parser.getAttributeValue(0);
		            
					if(AppParams.get(Name)==null)AppParams.put(Name, "");
				    
		            // Text events put the trimmed text under the most recent string name;
		            // whitespace between tags is skipped.
		            if(eventType==XmlPullParser.TEXT && !parser.isWhitespace()) AppParams.put(Name, parser.getText().trim());

		            eventType = parser.next();
				}
				catch (Exception e) 
					{
					}
				}
		} catch (Exception e) 
		{
		}
	}
/**
 * Opens its own helper, so each call reads from a new connection.
 */
public BookInfoClass FromBookKey(MyActivity context,String BookKey)
{
	MyDBHelper dbh=new MyDBHelper(context);

	BookInfoClass BookInfo= FromBookKey(dbh, context, BookKey);

	dbh.close();

	return BookInfo;
}
/**
 * Returns null when no row matches; otherwise the book is built from the first row.
 */
public BookInfoClass FromBookKey(MyDBHelper dbh,MyActivity context,String BookKey)
{
	Cursor c=dbh.GetBookInfoByKey(getAppKey(), BookKey);
    c.moveToFirst();
    
    BookInfoClass bic;
    if(c.getCount()==0)
    {
    	c.close();
    	return null;
    }
    else
    {
    bic=new BookInfoClass(context,c);
    c.close();
    return bic;
    }
	}
/**
 * Skips rows whose key equals their Next. BookList and the two string lists are filled together,
 * so one index points to the same book in all three.
 */
public ArrayList<BookInfoClass> GetBookListArray(Activity context,Cursor c)
{
	ArrayList<BookInfoClass> BookList = new ArrayList<BookInfoClass>();
    InvisibleBookList.clear();
        
    ArrayList<String> TheBookKeys=new ArrayList<String>();
    ArrayList<String> TheBookNexts=new ArrayList<String>();
    	
    
    while (c.moveToNext())
    {
    	String k=c.getString(c.getColumnIndex("BookKey"));
        String n=c.getString(c.getColumnIndex("Next"));
        if(k.equals(n)) continue;
        
       TheBookKeys.add(k);
       TheBookNexts.add(n);
        
       BookInfoClass BookInfo=new BookInfoClass(context,c);

        BookList.add(BookInfo);
    }
        
    // Starts at the book whose Next is "-1" and repeatedly finds the book pointing to it,
    // inserting at the front. Example: A→B, B→-1 gives Nexts [B,-1]; index 1 (B) goes in first,
    // then index 0 (A), so the result is [A,B]. Books not on the chain are dropped.
    int LastBookIdx=TheBookNexts.indexOf("-1");
    
  	ArrayList<BookInfoClass> SortedBookList=new ArrayList<BookInfoClass>();
    // AllUnreads and NoBooks are recomputed on every call and count only books that are in the main
    // list.
    AllUnreads=0;
    while (LastBookIdx != -1)
    {
        String LastBookKey=BookList.get(LastBookIdx).BookKey;
        if(BookList.get(LastBookIdx).InMainBookList)
        {
        SortedBookList.add(0,BookList.get(LastBookIdx));
        AllUnreads+=BookList.get(LastBookIdx).Unreads.All();
        }
        else
        {
        InvisibleBookList.add(0,BookList.get(LastBookIdx));
        }
        
        LastBookIdx=TheBookNexts.indexOf(LastBookKey);
     }
    NoBooks=SortedBookList.size();
    
    return SortedBookList;
}
/**
 * Walks every entry of the app-key preference file and keeps keys that start with
 * Prefix+"BookInfo#".
 */
public ArrayList<BookInfoClass> GetSharedBookList(MyActivity context,String Prefix,boolean PageKey)
{
	ArrayList<BookInfoClass> AddressList=new ArrayList<BookInfoClass>();

	SharedPreferences preferences =context.getSharedPreferences(getAppKey(), Context.MODE_PRIVATE);
	if(preferences==null) return null;

	Map<String,?> keys=preferences.getAll();
	if(keys==null) return null;

	MyDBHelper dbh=new MyDBHelper(context);

	Pattern P;
	Matcher M;
	for(Map.Entry<String,?> entry : keys.entrySet())
	{
		String Key=entry.getKey();
		if(Key.indexOf(Prefix+"BookInfo#")==0)
		{
			try
			{
				BookInfoClass BookInfo;

				String Val = entry.getValue().toString();
				// A value without '#' is itself a book key. Otherwise the pattern takes the number
				// after the first '#': "name#-5@7vx" gives book key "-5". Values that don't match
				// are skipped.
				if (Val.indexOf('#') == -1)
				{
					BookInfo = FromBookKey(dbh, context,Val);
				}
				else
				{
					P = Pattern.compile("^([^#]+)#(-?\\d+)(@\\d+)?(v.+)?$");
					M = P.matcher(Val);
					if (!M.matches()) continue;

					BookInfo = FromBookKey(dbh, context, M.group(2));
				}

				// Only books in the main list are kept; the rest of the key after the prefix picks
				// the matching PageNo, PagePos and Title entries.
				if(BookInfo!=null && BookInfo.InMainBookList)
				{
				String BookPageID=Key.substring((Prefix + "BookInfo#").length());
				if(PageKey)
				BookInfo.BookPageNo=BookPageID.substring(BookPageID.indexOf('@')+1);
				else
				{
					// The page number may have been stored as a string or as an int; getString
					// throws ClassCastException for an int, and the fallback reads it with getInt.
					try{
				BookInfo.BookPageNo=preferences.getString(Prefix+"PageNo#"+BookPageID,"0");
		            }
					catch(Exception e)
					{
				BookInfo.BookPageNo=preferences.getInt(Prefix+"PageNo#"+BookPageID,0)+"";
					}
					}
	            
				BookInfo.BookScrollPos=preferences.getInt(Prefix+"PagePos#"+BookPageID,0);
				BookInfo.MarkTitle=preferences.getString(Prefix+"Title#"+BookPageID,"");
		            
				// Each book is put at the front, so the order follows the reverse of the map's
				// iteration order.
				AddressList.add(0,BookInfo);
				}
	        }
			catch(Exception e)
			{
				
			}
		}
	}
    dbh.close();

return AddressList;
}
/**
 * Linear scan; a match needs the same app key, book key and TOC id.
 */
public boolean IsTocInvisible(int TocID,String BookKey)
{
for(TocData item : InvisibleTocList) 
    if(getAppKey().equals(item.AppKey) && BookKey.equals(item.BookKey) && TocID==item.TocID) return true;

	return false; 	
}
protected void finalize() throws Throwable 
{
    if(InvisibleBookList!=null) InvisibleBookList.clear();
    if(InvisibleTocList!=null) InvisibleTocList.clear();
    super.finalize();
}
public String getDefAppKey()
{
	return getResources().getString(R.string.app_key);
}
public String getDefStyle()
{
return "@import url(style.css);";
}
/**
 * Lazily falls back to the resource key, so callers never see a null key after this.
 */
public String getAppKey()
{
if(AppKey==null) setAppKey(getDefAppKey());

	return AppKey;
}
public void setAppKey(String appKey)
{
    AppKey=appKey;
}
public void setStyle(String Style)
{
  StyleStr=Style;
}
/**
 * A zero count gives the plain text; otherwise the count is appended in UnreadColor, so "News"
 * with 3 becomes "News (3)".
 */
Spanned GetUnreadSpan(CharSequence charSequence,int val)
{
	if (val==0)
	return Html.fromHtml(charSequence.toString());
	else
	return Html.fromHtml(charSequence+" <font color='"+UnreadColor+"'>("+val+")</font>");
	
}
/**
 * Colors the whole text rather than adding a count.
 */
Spanned GetUnreadSpan(CharSequence charSequence)
{
return  Html.fromHtml("<font color='"+UnreadColor+"'>"+charSequence+"</font>");
}
/**
 * The description goes on a new line in smaller grey text; GetAppDescSpan builds the same markup.
 */
public Spanned GetMenuDescSpan(CharSequence charSequence,String DescStr)
	{
	if(DescStr==null || DescStr.equals("")) return (Spanned) charSequence;

	return (Spanned) TextUtils.concat(charSequence,Html.fromHtml("<br/><smaller><font color='#C0C0C0'>"+DescStr+"</font></smaller>"));
	}
public Spanned GetAppDescSpan(CharSequence charSequence,String DescStr)
	{
	if(DescStr==null || DescStr.equals("")) return (Spanned) charSequence;

	return (Spanned) TextUtils.concat(charSequence,Html.fromHtml("<br/><smaller><font color='#C0C0C0'>"+DescStr+"</font></smaller>"));
	}
/**
 * An empty description returns the title unchanged, without UnreadColor.
 */
public Spanned GetAppUnreadDescSpan(CharSequence titleStr,String DescStr)
	{
	if(DescStr==null || DescStr.equals("")) return (Spanned) titleStr;
	// The title and description are both shown in UnreadColor.
	return (Spanned) TextUtils.concat(Html.fromHtml("<font color='"+UnreadColor+"'>"+titleStr+"</font>") ,Html.fromHtml("<br/><smaller><font color='"+UnreadColor+"'>"+DescStr+"</font></smaller>"));
	}

}
