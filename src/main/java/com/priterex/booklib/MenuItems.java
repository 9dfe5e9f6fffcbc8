/*
 * Builds a menu from string arrays, draws it in a ListView and starts the matching screen when an
 * item is clicked. The arrays come from database page content first; if that fails they come from
 * an intent extra or from packaged resources. InitMenu must run first: it sets App and
 * StringArrays and fills MainItems. The adapter from GetAdapter and the listener from GetItemClick
 * then read MainItems by list position. Clicks on a few item kinds pass StringArrays on to a child
 * MenuActivity, so a nested menu can fall back to the same data.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.db.MyDBHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

class MenuItems {
	/**
	 * Parsed entries in display order; the ListView position equals the index here, which both the
	 * adapter and the click listener rely on. InitMenu clears and refills it.
	 */
	ArrayList<MyMenuItemInfo> MainItems = new ArrayList<MyMenuItemInfo>();
	/**
	 * Position of the last entry parsed with the key "app", or -1 if none has been parsed yet;
	 * InitMenu does not reset it between calls.
	 */
	int AppListIdx=-1;
	/**
	 * Position of the last entry parsed in the '%' or '$' format, or -1 if none yet; like
	 * AppListIdx it is not reset between InitMenu calls.
	 */
	int DIndexIdx=-1;
	/**
	 * Both are set at the start of InitMenu; the click listener and adapter read App, so they must
	 * not be used before InitMenu has run.
	 */
	GlobalApp App;	String AppKey;
	/**
	 * Maps an array name to its item strings; InitMenu overwrites it with the result of
	 * FillStringArrays, which is null when loading failed.
	 */
	HashMap<String, ArrayList<String>> StringArrays = null;
	public MyMenuItemInfo GetItemInfo(int idx){
		// Throws IndexOutOfBoundsException for an index outside the parsed items.
		return MainItems.get(idx);
	}

	/**
	 * Parses the XML page "string-arrays" into a map; for example a string-array tag whose first
	 * attribute is X, holding items A and B, gives X -> [A, B]. Any exception yields null, which
	 * InitMenu treats as the signal to fall back to other sources.
	 */
	HashMap<String, ArrayList<String>> FillStringArrays(MyDBHelper dbh,MyActivity context){
		try {
			String StrArr = BookInfoClass.GetAppPageContent(dbh,context,"string-arrays");
			XmlPullParser parser = PageContentClass.GetParser(StrArr);
			int eventType = parser.getEventType();
			String Name = "";			
			// The field is replaced before parsing, but InitMenu reassigns it from the return
			// value, so a partial map left by an exception is discarded there.
			StringArrays = new HashMap<String, ArrayList<String>>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for text and document events, so the null check guards the
				// equals call.
				if ((parser.getName() != null) && (eventType == XmlPullParser.START_TAG)){
					if (parser.getName().equals("string-array")) {
						// The first attribute is taken as the array name whatever that attribute
						// is called.
						Name = parser.getAttributeValue(0);					
					}
				}
				// Every event, including ones before the first string-array tag, makes sure a list
				// exists under the current name; text outside any string-array is therefore
				// collected under the key "". Whitespace between tags is not an entry.
				if (StringArrays.get(Name)==null) StringArrays.put(Name, new ArrayList<String>());
				
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					StringArrays.get(Name).add(parser.getText());
				}
				eventType = parser.next();
				
			}
			return StringArrays;
		} catch (Exception e) {
		}
		// Reached only after an exception, such as a missing page or malformed XML.
		return null;
	}
	
	/**
	 * Returns the index of the first element that starts with Item (indexOf 0 means a prefix
	 * match), so "Exit=..." matches "Exit"; -1 when none does. An empty Item matches element 0.
	 */
	int ItemIndex(ArrayList<String> List,String Item){
		for(int i=0;i<List.size();i++){
			String ListStr = List.get(i);
			if (ListStr.indexOf(Item)==0) return i;
		}
		return -1;
	}
	
	/**
	 * Picks the source strings by the intent's ItemsName ("MainPageItems" by default) and parses
	 * each one into a MyMenuItemInfo. Parsing is by separator, with the first match winning in
	 * this order: '@', '%', '$', '~', '#', '^', then a plain label. The ListView gets its adapter
	 * only after the list is built.
	 */
	public void InitMenu(MyDBHelper dbh,final MyActivity context,boolean IsMainMenu,boolean IsAppLibMenu, ListView MainLV){	
		MyResources Res = context.MyGetResources();
		App = context.getApp();
		AppKey = App.getAppKey();
		String[] MainMenuStrings;

		String ItemsName = context.getIntent().getStringExtra("ItemsName");
		if (ItemsName==null) ItemsName = "MainPageItems";
		StringArrays = FillStringArrays(dbh,context);
		if (StringArrays==null){
			// Without database arrays, only the app-lib main menu, "AboutPageItems" and "LecItems"
			// try the "MenuItems" intent extra; each uses the array of its own fixed name and
			// falls back to the packaged array of the same name.
			if (IsAppLibMenu && IsMainMenu){
				StringArrays = (HashMap<String, ArrayList<String>>)context.getIntent().getSerializableExtra("MenuItems");
				if (StringArrays!=null){
					ArrayList<String> List = StringArrays.get("MainPageItems");
					MainMenuStrings = List.toArray(new String[List.size()]);
				}else MainMenuStrings = Res.getStringArray(R.array.MainPageItems);
			}else{
				if (ItemsName.equals("AboutPageItems")) {
					StringArrays = (HashMap<String, ArrayList<String>>)context.getIntent().getSerializableExtra("MenuItems");
					if (StringArrays!=null){
						ArrayList<String> List = StringArrays.get("AboutPageItems");
						MainMenuStrings = List.toArray(new String[List.size()]);
					}else MainMenuStrings = Res.getStringArray(R.array.AboutPageItems);
				} else {
					if (ItemsName.equals("LecItems")) {
						StringArrays = (HashMap<String, ArrayList<String>>)context.getIntent().getSerializableExtra("MenuItems");
						if (StringArrays!=null){
							ArrayList<String> List = StringArrays.get("LecItems");
							MainMenuStrings = List.toArray(new String[List.size()]);
						}else MainMenuStrings = Res.getStringArray(R.array.LecItems);
					} else MainMenuStrings = Res.getStringArray(R.array.MainPageItems);
					
				}
			}
		}else{
			ArrayList<String> List = StringArrays.get(ItemsName);
			// A name absent from the database map also falls back to the packaged main page array.
			if (List != null) {
				if (IsAppLibMenu) {					
					// In app-lib menus, each of these four fixed labels removes the first entry
					// starting with it, so at most one entry per label is dropped. The removal
					// edits the list held in StringArrays, so the pruned list is what a child menu
					// later receives.
					String[] SkipList = new String[]{"\u062e\u0631\u0648\u062c",
							"\u0628\u0647 \u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u064a",
							"\u062a\u0646\u0638\u064a\u0645\u0627\u062a",
							"\u062f\u064a\u06af\u0631 \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627"};
					for(int i=0;i<SkipList.length;i++){
						int Idx  = ItemIndex(List, SkipList[i]);
						if (Idx!=-1) List.remove(Idx);
					}					
				} 
				MainMenuStrings = List.toArray(new String[List.size()]);				
			} else MainMenuStrings = Res.getStringArray(R.array.MainPageItems);
		}
		int ItemIdx = 0;
		MainItems.clear();
		for (String Text : MainMenuStrings) {
			MyMenuItemInfo Info = new MyMenuItemInfo();
			Info.ItemIdx = ItemIdx;
			// text after '=' is the item description
			int Idx = Text.indexOf('=');
			// Only the first '=' splits, so the description may contain further '=' signs;
			// splitting first keeps them out of the pattern matching below.
			if (Idx!=-1){
				Info.Desc = Text.substring(Idx+1);
				Text = Text.substring(0,Idx);
			}
			// Format text@key@icon with lazy groups. For example, "Talks@lec@lec_icon" gives Text
			// "Talks", key "lec", action LECSUB and the icon looked up by name "lec_icon". A
			// string with only one '@' does not match.
			Matcher M = Pattern.compile("(.+?)@(.+?)@(.+)").matcher(Text);
			if (M.find()) {
				Info.Text = M.group(1);
				//app
				if (M.group(2).equals("app")){
					Info.setKey(M.group(2));
					Info.Action = MenuAction.APP;
					AppListIdx = ItemIdx;
				}else if (M.group(2).equals("lec")) {
					Info.setKey(M.group(2));
					Info.Action = MenuAction.LECSUB;
				} else
					if (M.group(2).equals("leca")) {
						Info.setKey(M.group(2));
						Info.Action = MenuAction.LECALPHA;
					} else
						if (M.group(2).equals("tocdwmedia")) {
							Info.setKey(M.group(2));
							Info.Action = MenuAction.MEDIADOWNLOADEDLIST;
						} else
							
					if (M.group(2).endsWith("seir")) {
						Info.setKey(M.group(2));
						Info.Action = MenuAction.BOOKSEIR;
					} else
						if (M.group(2).equals("applib")) {
							Info.setKey(M.group(2));
							Info.Action = MenuAction.APPLIB;
						} else {
						// Any other key is taken as a book key; the label equal to the read string
						// opens that book directly (READBOOK), and any other label opens the
						// book's index (BOOK).
						Info.setKey(M.group(2));
						if (Info.Text.equals(Res.getString(R.string.read))) Info.Action = MenuAction.READBOOK;
							else Info.Action = MenuAction.BOOK;
					}

				// getIdentifier returns 0 when no drawable has that name; GetAdapter then shows
				// the row with no icon and no decorations.
				Info.IconResID = Res.getIdentifier(M.group(3),"drawable",context.getPackageName());
			} else {
				//Start Of Dindex Tocid
				M = Pattern.compile("(.+?)%(.+?)%(.+)").matcher(Text);
				if (M.find()) {
					Info.Text = M.group(1);
					// for DIndex
					Info.setKey(M.group(2));
					Info.setVal(M.group(3));
					Info.Action = MenuAction.DINDEX;
					Info.IconResID = R.drawable.read;
					DIndexIdx = ItemIdx;
				} else {
					//SeirToc
					M = Pattern.compile("(.+?)\\$(.+?)\\$(.+)").matcher(Text);
					if (M.find()) {
						Info.Text = M.group(1);
						Info.setKey(M.group(2));
						Info.setVal(M.group(3));
						Info.Action = MenuAction.DTOCSEIR;
						Info.IconResID = R.drawable.read;
						DIndexIdx = ItemIdx;
					} else {
						//Menu
						M = Pattern.compile("(.+?)~(.+?)~(.+)").matcher(Text);
						if (M.find()) {
							Info.Text = M.group(1);
							Info.setVal(M.group(2));
							Info.setKey(M.group(3));
							Info.IconResID = Res.getIdentifier(M.group(3),"drawable",context.getPackageName());
							Info.Action = MenuAction.DMENU;

						} else {
							Idx = Text.indexOf('#');
							// Format text#page#icon; with only one '#', Text is set but no action,
							// page or icon is assigned.
							if (Idx != -1) {
								Info.Text = Text.substring(0, Idx);
								Text = Text.substring(Idx + 1);
								Idx = Text.indexOf('#');
								if (Idx != -1) {
									Info.HtmlName = Text.substring(0, Idx);
									Info.IconResID = Res.getIdentifier(Text.substring(Idx + 1),"drawable",context.getPackageName());
									Info.Action = MenuAction.HTML;
								}
							} else {
								//Html From AppPage Content
								Idx = Text.indexOf('^');
								if (Idx != -1) {
									Info.Text = Text.substring(0, Idx);
									Text = Text.substring(Idx + 1);
									Idx = Text.indexOf('^');
									if (Idx != -1) {
										Info.HtmlName = Text.substring(0, Idx);
										Info.IconResID = Res.getIdentifier(Text.substring(Idx + 1),"drawable",context.getPackageName());
										Info.Action = MenuAction.APPPAGE;
									}
								} else {
									//MainIndex
									Info.Text = Text;
									Info.IconResID = R.drawable.read;
									Info.Action = MenuAction.INDEX;
	
									if (Text.equals(Res.getString(R.string.read))) {
										Info.IconResID = R.drawable.read;
										Info.Action = MenuAction.READ;
									}
									if (Text.equals(Res.getString(R.string.index))) {
										Info.IconResID = R.drawable.index;
										Info.Action = MenuAction.INDEX;
									}
	
									if (Text.equals(Res.getString(R.string.Search))) {
										Info.IconResID = R.drawable.search;
										Info.Action = MenuAction.SEARCH;
	
									}
									if (Text.equals(Res.getString(R.string.menu_settings))) {
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
															continue; //Settings Disabled 
										Info.IconResID = R.drawable.settings;
										Info.Action = MenuAction.SETTINGS;
									}
	
									if (Text.equals(Res.getString(R.string.lecs))) {
										Info.IconResID = R.drawable.lec;
										Info.Action = MenuAction.LECS;
	
									}
	
									if (Text.equals(Res.getString(R.string.bio))) {
										Info.IconResID = R.drawable.info;
										Info.Action = MenuAction.HTML;
										Info.HtmlName = "Bio";
	
									}
									if (Text.equals(Res.getString(R.string.help))) {
										Info.IconResID = R.drawable.help;
										Info.Action = MenuAction.HTML;
										Info.HtmlName = "help";
	
									}
									if (Text.equals(Res.getString(R.string.update))) {
										Info.IconResID = R.drawable.update;
										Info.Action = MenuAction.UPDATE;
	
									}
	
									if (Text.equals(Res.getString(R.string.about))) {
										Info.IconResID = R.drawable.info;
										Info.Action = MenuAction.ABOUT;
	
									}
									if (Text.equals(Res.getString(R.string.tools))) {
										Info.IconResID = R.drawable.tools;
										Info.Action = MenuAction.TOOLS;
	
									}
									if (Text.equals(Res.getString(R.string.exit))) {
										Info.IconResID = R.drawable.exit;
										Info.Action = MenuAction.EXIT;
	
									}
								}
							}
						}//Menu
					}//Seir Index
				}//End of DIndex TocId
			}
			MainItems.add(Info);
			ItemIdx++;
		} 
		MainLV.setAdapter(GetAdapter(context));
	}

	/**
	 * The listener reads MainItems and App, so InitMenu must have filled them before the first
	 * click.
	 */
	public AdapterView.OnItemClickListener GetItemClick(final MyActivity context){
		return new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {		
				MyMenuItemInfo CurMenuItemInfo = MainItems.get(position);
				MenuAction TheAction = CurMenuItemInfo.Action;
				// Exactly one book switches INDEX and SEARCH to single-book screens.
				int NoBooks = App.NoBooks;

				if (TheAction == MenuAction.TOOLS) {
					Intent intent = new Intent(context, ReadActivity.class);
					intent.putExtra("MenuTitleID", R.string.tools);
					context.startActivity(intent);
				}else
				if (TheAction == MenuAction.READBOOK) {
					Intent intent = new Intent(context, ReadActivity.class);
					intent.putExtra("MenuTitleID", R.string.read);
					intent.putExtra("ReadBookKey", CurMenuItemInfo.getKey());
					context.startActivity(intent);
				}else if (TheAction == MenuAction.INDEX) {
					// With one book, it asks for media selection first when the book needs it;
					// otherwise it opens that book's index. With several books, it opens the
					// combined index.
					if (NoBooks == 1) {
						BookInfoClass CurBook = App.GetBookList(context).get(0);
						if (CurBook.NeedMediaSelect(context)) {
							Intent intent = new Intent(context, MediaSelectActivity.class);
							intent.putExtra("BookInfo", CurBook);
							context.startActivityForResult(intent, ActivityResult.FROM_MEDIA_SELECT.value());
						} else {
							Intent intent = new Intent(context, BookIndexActivity.class);
							intent.putExtra("BookInfo", CurBook);
							intent.putExtra("TocMediaType",CurBook.GetMediaType());
							context.startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
						}
					} else {
						Intent intent = new Intent(context, MainIndexActivity.class);
						intent.putExtra("ListType", R.string.toc_all_page);
						context.startActivityForResult(intent, ActivityResult.FROM_MAIN_INDEX.value());
					}
				}else {

					// Each comparison below tests the same action against a different constant, so
					// only one branch runs per click even where they are not chained with else.
					if (TheAction == MenuAction.READ) {
						Intent intent = new Intent(context, ReadActivity.class);
						intent.putExtra("MenuTitleID", R.string.read);
						context.startActivity(intent);
					}

					if (TheAction == MenuAction.SETTINGS) {
						Intent intent = new Intent(context, SettingsActivity.class);
						context.startActivityForResult(intent, ActivityResult.FROM_SETTINGS.value());
					}
					if (TheAction == MenuAction.SEARCH) {
						if (NoBooks == 1) {
							context.onSearchRequested();
						} else {
							Intent intent = new Intent(context, SearchBookIndexActivity.class);
							context.startActivity(intent);
						}
					}

					if (TheAction == MenuAction.HTML) {
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						// HTML entries name a page without its extension, so ".htm" is appended
						// here.
						ContentIntent.putExtra("Url", CurMenuItemInfo.HtmlName + ".htm");
						ContentIntent.putExtra("Title", CurMenuItemInfo.Text);
						context.startActivity(ContentIntent);
					}
					if (TheAction == MenuAction.APPPAGE) {
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", CurMenuItemInfo.HtmlName);
						ContentIntent.putExtra("Title", CurMenuItemInfo.Text);
						context.startActivity(ContentIntent);
					}

					if (TheAction == MenuAction.HELP) {
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", "help.htm");
						ContentIntent.putExtra("Title", context.MyGetResources().getString(R.string.help));
						context.startActivity(ContentIntent);
					}
					if (TheAction == MenuAction.ABOUT) {
						Intent ContentIntent = new Intent(context, WebPageViewActivity.class);
						ContentIntent.putExtra("Url", "about.htm");
						ContentIntent.putExtra("Title", context.MyGetResources().getString(R.string.about));
						context.startActivity(ContentIntent);
					} else

					if (TheAction == MenuAction.BOOK) {
						// Only books in InvisibleBookList are searched; the first key match opens
						// it and returns, and no match does nothing.
						for(BookInfoClass BookInfo:App.InvisibleBookList){
							if (BookInfo.BookKey.equals(CurMenuItemInfo.getKey())){
								if (BookInfo.NeedMediaSelect(context)) {
									Intent intent = new Intent(context, MediaSelectActivity.class);
									intent.putExtra("BookInfo", BookInfo);
									context.startActivity(intent);
								} else {
									Intent intent = new Intent(context, BookIndexActivity.class);
									intent.putExtra("BookInfo", BookInfo);
									intent.putExtra("TocMediaType",BookInfo.GetMediaType());
									context.startActivity(intent);
								}
								return;
							}
						}						
					}
					if (TheAction == MenuAction.DINDEX) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						BookInfoClass BookInfo = App.FromBookKey(context, CurMenuItemInfo.getKey());
						// A non-numeric third field from the '%' format throws
						// NumberFormatException here.
						int TocID = Integer.parseInt(CurMenuItemInfo.getVal());
						intent.putExtra("BookInfo", BookInfo);
						
						intent.putExtra("TocParID", TocID);
						intent.putExtra("TocMediaType", MediaTypes.TEXT);
						// The cast assumes the menu is hosted by MainPageActivity.
						if (((MainPageActivity) context).DIndexTocID != null)
							intent.putExtra("Unreads", ((MainPageActivity) context).DIndexTocID.Unreads.GetUnreadVal(MediaTypes.TEXT));
						context.startActivityForResult(intent, ActivityResult.FROM_DINDEX.value());
					} else
						if (TheAction == MenuAction.DTOCSEIR) {
							Intent intent = new Intent(context, MainIndexActivity.class);
							// A separate helper is opened, fills the book's TOC ids under the
							// parent id and is closed before the series keys are read; a failure
							// while filling is printed and the screen still opens.
							MyDBHelper dbh = new MyDBHelper(context);
							BookInfoClass BookInfo = App.FromBookKey(dbh,context, CurMenuItemInfo.getKey());
							int ParTocID = Integer.parseInt(CurMenuItemInfo.getVal());
							try {
								if (BookInfo.TocIDs==null) BookInfo.TocIDs = new ArrayList<>();
								BookInfo.FillTocIDs(dbh, context,ParTocID, BookInfo.GetMediaType());
							} catch (Exception e) {
								e.printStackTrace();
							}
							dbh.close();
							intent.putExtra("SeirList", BookInfo.GetSeirBookKeys(context));
							intent.putExtra("MainTitle", CurMenuItemInfo.Text);
							intent.putExtra("ListType", R.string.toc_seir);
							context.startActivity(intent);

						} else 
							if (TheAction == MenuAction.APP) {
							Intent intent = new Intent(context, BookIndexActivity.class);
							intent.putExtra("BookInfo", App.FromBookKey(context, "app"));
							intent.putExtra("TocMediaType", MediaTypes.APP);
							context.startActivityForResult(intent, ActivityResult.FROM_APPLIST.value());
						} else if (TheAction == MenuAction.UPDATE) {
							// Offline, only an alert with a dismissing OK button is shown; online,
							// the host activity checks for updates.
							if (!GlobalApp.isNetworkConnected(context)) {
								new AlertDialog.Builder(context)
										.setTitle(R.string.alert)
										.setMessage(R.string.nointernet)
										.setNeutralButton(context.MyGetResources().getString(R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															// Action for 'OK' Button
															dialog.cancel();
														}
													}).show();
							}else ((MainPageActivity)context).CheckUpdates(true);
						} else

							if (TheAction == MenuAction.LECS) {
								BookInfoClass BookInfo = App.FromBookKey(context, "lec");
								// && binds tighter than ||, so the index refresh runs when the
								// book has downloads but a count of 0, or when the UpdateDownList
								// flag is set. The if covers only the try statement, and this
								// branch leaves the flag set.
								if ((BookInfo.HasDownloads(context)) && (BookInfo.GetDownloadCount(context)==0) || (App.getSharedBoolean("UpdateDownList"+BookInfo.BookKey, false)))
								try {
									BookInfo.UpdateDownloadedMediaIndex(context, MediaTypes.AUDIO);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								Intent ContentIntent = new Intent(context, MenuActivity.class);
								ContentIntent.putExtra("MenuTitleID", R.string.lecs);
								// Passing the arrays lets the child menu use them for "LecItems"
								// if its own database load fails.
								if (StringArrays!= null) ContentIntent.putExtra("MenuItems", StringArrays);
								ContentIntent.putExtra("ItemsName", "LecItems");
								ContentIntent.putExtra("BookInfo", BookInfo);
								context.startActivity(ContentIntent);
							}
						if (TheAction == MenuAction.DMENU) {
							Intent ContentIntent = new Intent(context, MenuActivity.class);
							ContentIntent.putExtra("MenuTitle", CurMenuItemInfo.Text);
							// The child looks this name up in its own string arrays.
							ContentIntent.putExtra("ItemsName", CurMenuItemInfo.getVal());
							context.startActivity(ContentIntent);
					    }
					if (TheAction == MenuAction.LECSUB) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						intent.putExtra("TocTitle", context.MyGetResources().getString(R.string.toc_subject_list));
						intent.putExtra("BookInfo", App.FromBookKey(context, "lec"));
						context.startActivity(intent);
					}else if (TheAction == MenuAction.LECALPHA) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						intent.putExtra("TocTitle", context.MyGetResources().getString(R.string.toc_alpha_list));
						intent.putExtra("BookInfo", App.FromBookKey(context, "leca"));
						context.startActivity(intent);
					}else
					if (TheAction == MenuAction.BOOKSEIR) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("BookInfo", App.FromBookKey(context, CurMenuItemInfo.getKey()));
						intent.putExtra("TocMediaType", MediaTypes.SEIR);
						context.startActivity(intent);
					}else if (TheAction == MenuAction.APPLIB) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("BookInfo", App.FromBookKey(context, "1"));
						intent.putExtra("TocMediaType", MediaTypes.APP);
						context.startActivity(intent);
					}else 
					if (TheAction == MenuAction.MEDIADOWNLOADEDLIST) {
						Intent intent = new Intent(context, BookIndexActivity.class);
						intent.putExtra("TocMediaType", MediaTypes.AUDIO);
						// Reuses the BookInfo that started this screen, which the LECS branch
						// supplies. It refreshes the downloaded index once and then clears the
						// flag, so the next open skips the refresh.
						BookInfoClass BookInfo = (BookInfoClass) context.getIntent().getSerializableExtra("BookInfo");
						BookInfo.IsDownloadedList = true;						
						intent.putExtra("BookInfo", BookInfo);
						intent.putExtra("Unreads", context.getIntent().getIntExtra("Unreads",0));
						try {
							if (App.getSharedBoolean("UpdateDownList"+BookInfo.BookKey, false)){
								BookInfo.UpdateDownloadedMediaIndex(context, MediaTypes.AUDIO);
								App.putSharedBoolean("UpdateDownList"+BookInfo.BookKey, false);
							}	
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						context.startActivityForResult(intent, ActivityResult.FROM_MEDIADOWNLOADEDLIST.value());
					
					}
					else if (TheAction == MenuAction.EXIT) {
						context.finish();
					}
				}

				
			}
		};

		
	}

	
	/**
	 * The adapter wraps MainItems itself, so each row's base text is what ArrayAdapter puts in
	 * item_title for that item. getView then adds a 128-pixel icon at the end of the title,
	 * unread-count spans and the description.
	 */
	public ArrayAdapter<MyMenuItemInfo> GetAdapter(final MyActivity context){


		return new ArrayAdapter<MyMenuItemInfo>(context, R.layout.list_view_item, R.id.item_title,MainItems) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				MyMenuItemInfo CurMenuItemInfo = MainItems.get(position);
				MenuAction CurAction = CurMenuItemInfo.Action;
				
				// Unread and description decorations are applied only when the item has an icon.
				// Otherwise the drawables are cleared so a reused row view does not keep an
				// earlier icon.
				if (CurMenuItemInfo.IconResID != 0) {
					Drawable DR = context.MyGetResources().getDrawable(CurMenuItemInfo.IconResID);
					DR.setBounds(0, 0, 128, 128);
					TextView Title = (TextView) view.findViewById(R.id.item_title);
					Title.setCompoundDrawables(null, null, DR, null);

					if (CurAction == MenuAction.UPDATE) {
							// Recomputed on every bind from the host's last update text, replacing
							// any description parsed from '='.
							CurMenuItemInfo.Desc = context.MyGetResources().getString(R.string.lasttime) + " : " + ((MainPageActivity) context).lastUpdateStr;
					}

					if ((CurAction == MenuAction.INDEX) || (CurAction == MenuAction.READ)) {

						// INDEX and READ rows get the total unread span only when it is positive;
						// APP and DINDEX rows get theirs whenever the host has loaded the data.
						if (App.AllUnreads > 0) {							
							Title.setText(App.GetUnreadSpan(Title.getText(),App.AllUnreads));
						}

					}

					if (CurAction == MenuAction.APP){
						if (((MainPageActivity) context).ApplistBookInfo!=null){	
							int appUnreads = ((MainPageActivity) context).ApplistBookInfo.Unreads.GetUnreadVal(MediaTypes.APP);							
							Title.setText(App.GetUnreadSpan(Title.getText(), appUnreads));
						}						
					}
					if (CurAction == MenuAction.DINDEX){
						if (((MainPageActivity) context).DIndexTocID!=null){
							int dIndexUnreads = ((MainPageActivity) context).DIndexTocID.Unreads.GetUnreadVal(MediaTypes.TEXT);
							Title.setText(App.GetUnreadSpan(Title.getText(), dIndexUnreads));
						}
					}
					// Applied last to the current title text, so the description is added after
					// any unread span.
					if (CurMenuItemInfo.Desc!=null) Title.setText(App.GetMenuDescSpan(Title.getText(), CurMenuItemInfo.Desc));
				} else ((TextView) view.findViewById(R.id.item_title)).setCompoundDrawables(null, null, null, null);

				return view;
			}
		};
	}

}
