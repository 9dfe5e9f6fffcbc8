/*
 * Shows one level of a book's table of contents as a list whose entries open a deeper level of
 * this same screen, a text or video page, an audio track or an embedded app library. onCreate
 * reads the book and parent folder from the intent and loads the entries with FillTocIDs.
 * FillLists then builds per-entry side lists (audio file presence, app icons, download flags),
 * which getView and the click handler read by the entry's index in BookInfo.TocIDs. Unread marks
 * cleared here, or reported by child screens through onActivityResult, add up in ClearedUnreads,
 * which is passed upward as the result code of setResult.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priterex.booklib.audio.PlayerActivity;
import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the extras BookInfo, TocParID, TocMediaType, Unreads and TocTitle. A nested instance is
 * started with the folder ID as request code, and its result code is the number of unread marks it
 * cleared.
 */
public class BookIndexActivity extends MyActivity {
	ListView MainList;
	ArrayAdapter<TocIDClass> MyListAdapter;
	GlobalApp App;
	BookInfoClass BookInfo;
	MediaTypes TocMediaType;
	/**
	 * Created only for AUDIO lists, holding one entry per TocIDs row in order; true when the mp3
	 * is already on external storage.
	 */
	ArrayList<Boolean> MediaFileExistList;
	/**
	 * The three app lists below exist only for APP lists and are appended only for non-folder
	 * entries in FillLists.
	 */
	ArrayList<Drawable> ApkIcons  ;
	ArrayList<String> AppListKeys  ;
	ArrayList<Boolean> ShowDownloadIcon;
	String AppKey;
	/**
	 * Set to false by FillLists only for audio entries without a local file, so the download-all
	 * header can appear only on audio lists.
	 */
	boolean AllMediaDownloaded=true;
	/**
	 * Sum of the Size values of the missing audio entries, shown in megabytes on the download-all
	 * row.
	 */
	float AllMediaSize=0;
	/**
	 * Running total of unread marks cleared on this screen and in child screens; used as the
	 * result code so the parent can update its own counts.
	 */
	int ClearedUnreads=0;
	private int TocParID;
	private int TocUnreads = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);
		// Defaults the result to RESULT_CANCELED (0), which the parent's onActivityResult ignores
		// when nothing was cleared.
		setResult(RESULT_CANCELED);
		App=getApp();
		AppKey = App.getAppKey();
		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		TocParID = getIntent().getIntExtra("TocParID", -1 );
		TocMediaType = (MediaTypes) getIntent().getSerializableExtra("TocMediaType");
		TocUnreads = getIntent().getIntExtra("Unreads", 0 );
		// A top-level launch passes no media type, so the book's own type is used.
		if (TocMediaType == null) TocMediaType = BookInfo.GetMediaType();
		MyDBHelper dbh = new MyDBHelper(this);
		try {
			if (BookInfo.TocIDs == null) BookInfo.TocIDs = new ArrayList<TocIDClass>();
			// Loads the entries under TocParID (-1 when the extra is absent) into BookInfo.TocIDs.
			BookInfo.FillTocIDs(dbh,this,TocParID,TocMediaType);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// A series list not marked AllFolder is shown by MainIndexActivity from the series book
		// keys instead; this screen finishes and hands over.
		if (TocMediaType == MediaTypes.SEIR && !BookInfo.AllFolder) {
				dbh.close();
				finish();
				Intent intent = new Intent(BookIndexActivity.this, MainIndexActivity.class);
				intent.putExtra("ListType",R.string.toc_seir);
				intent.putExtra("SeirList",BookInfo.GetSeirBookKeys(this));
				BookIndexActivity.this.startActivity(intent);
		}
		else {
			MyResources  Res = MyGetResources();
			String TocTitle = getIntent().getStringExtra("TocTitle");
			if (TocTitle == null || TocTitle.equals("")) {
				// With more than one book the book title is used, otherwise the generic contents
				// title.
				if (App.NoBooks > 1) setTitle(BookInfo.Title);
				else setTitle(Res.getString(R.string.toc_page));
			}
			else setTitle(TocTitle);
			// The side lists stay null for other media types, so every read of them sits behind
			// the same media type check.
			if (TocMediaType == MediaTypes.AUDIO) MediaFileExistList = new ArrayList<Boolean>();
			if (TocMediaType == MediaTypes.APP) {
				ApkIcons = new ArrayList<Drawable>();
				ShowDownloadIcon = new ArrayList<Boolean>();
				AppListKeys  = new ArrayList<String>();
			}
			FillLists(dbh);
			MainList = (ListView) findViewById(R.id.Main_index_listView);
			// The header is only added when some audio entry lacks a local file and this is not
			// the downloaded-items list.
			if (!AllMediaDownloaded && !BookInfo.IsDownloadedList) SetDownloadAllListItem((ViewGroup)MainList.getParent());
			MyListAdapter = new ArrayAdapter<TocIDClass>(this, R.layout.book_index_item,R.id.index_title,BookInfo.TocIDs) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					// Maps the adapter row back to its TocIDs index, because a filtered
					// ArrayAdapter can show items at other positions; indexOf returns the first
					// equal entry.
					int RealPos = BookInfo.TocIDs.indexOf(MyListAdapter.getItem(position));
					TocIDClass CurTocID = BookInfo.TocIDs.get(RealPos);
					MyTextView Title=(MyTextView)v.findViewById(R.id.index_title);
					if (CurTocID.Desc != null) Title.setText(App.GetAppDescSpan(CurTocID.Title,CurTocID.Desc));
					TextView ThePage = (TextView) v.findViewById(R.id.index_page);
					if (ThePage != null) {
						ThePage.setVisibility(View.VISIBLE);
						// The page number shows only for text entries that are pages (PageNo not
						// "-1") and when the ShowIndexPageNumber resource is "1".
						if (TocMediaType == MediaTypes.TEXT  &&  !CurTocID.PageNo.equals("-1") && Res.getString(R.string.ShowIndexPageNumber).equals("1"))
							ThePage.setText(CurTocID.PageNo);
						else  {
							if (TocMediaType == MediaTypes.AUDIO &&  CurTocID.Size != 0) {
								// "##.##" keeps at most two decimals, so a Size of 3.456 shows as
								// "3.46 MB".
								ThePage.setText((new DecimalFormat("##.##")).format(CurTocID.Size) + " MB");
							}
							else ThePage.setVisibility(View.GONE);
						}
					}
					Drawable RightDR = Res.getDrawable(R.drawable.toctext);
					Drawable LeftDR = null;
						// Default icon is 95x128 scaled by 0.5, giving 47x64 after the int casts;
						// audio becomes 128x128 at 0.7 (89x89) and app icons 128x128 at full size.
						int IconW=95,IconH=128;
						double Mul=0.5;
					// PageNo "-1" marks a folder, which always gets the folder icon.
					if (!CurTocID.PageNo.equals("-1")) {
						if (TocMediaType == MediaTypes.TEXT)
							RightDR = Res.getDrawable(R.drawable.toctext);
						if (TocMediaType == MediaTypes.AUDIO) {
							// Playable tracks get the audio icon and missing ones the download
							// icon, so the row shows whether a tap plays or downloads.
							if (MediaFileExistList.get(RealPos))
								RightDR = Res.getDrawable(R.drawable.audio);
							else RightDR = Res.getDrawable(R.drawable.download);
							IconW=128;Mul=0.7;
						}
						if (TocMediaType == MediaTypes.VIDEO)
							RightDR = Res.getDrawable(R.drawable.tocvideo);

					    if (TocMediaType == MediaTypes.APP) {
					    	RightDR = ApkIcons.get(RealPos);
					    	// The download icon goes on the left, next to the app icon on the
					    	// right.
					    	if (ShowDownloadIcon.get(RealPos)) LeftDR = MyGetResources().getDrawable(R.drawable.download);
							IconW=128;Mul=1;
					    }

					}
					else RightDR = Res.getDrawable(R.drawable.tocfolder);

					RightDR.setBounds(0,0,(int) (IconW * Mul), (int) (IconH * Mul));
					if (LeftDR != null) LeftDR.setBounds(0,0,(int) (IconW * Mul), (int) (IconH * Mul));
					Title.setCompoundDrawables(LeftDR, null, RightDR, null);
				
					// Folders show their unread count for this media type, while leaf entries get
					// an unread marker when their media has one; the downloaded list shows
					// neither.
					if (!BookInfo.IsDownloadedList) {
						if (CurTocID.PageNo.equals("-1")) {
							int Unreads = CurTocID.Unreads.GetUnreadVal(TocMediaType);
							if (Unreads!=0) Title.setText(App.GetUnreadSpan(Title.getText(), Unreads));
						}
						else if (CurTocID.Media.HasUnread(TocMediaType))
							if (CurTocID.Desc != null) Title.setText(App.GetAppUnreadDescSpan(CurTocID.Title,CurTocID.Desc));
							else Title.setText(App.GetUnreadSpan(Title.getText()));
					}

					return v;
				}
			};
			MainList.setAdapter(MyListAdapter);
			MainList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
					final int RealPos = BookInfo.TocIDs.indexOf(MyListAdapter.getItem(position));
					TocIDClass CurTocID = BookInfo.TocIDs.get(RealPos);
					final String DestPageNo = CurTocID.PageNo;
					// A folder opens a nested instance of this screen with the folder ID as
					// request code, so onActivityResult can find which folder's count to update.
					if (DestPageNo.equals("-1")) {
						Intent intent = new Intent(BookIndexActivity.this,BookIndexActivity.class);
						intent.putExtra("TocParID",CurTocID.ID);
						// Builds a path title: at the top level the folder title alone, deeper
						// down "Parent/Child".
						if (getTitle().toString().equals(Res.getString(R.string.toc_page)))
							intent.putExtra("TocTitle",CurTocID.Title);
						else intent.putExtra("TocTitle",getTitle() +"/"+CurTocID.Title);
						intent.putExtra("BookInfo",BookInfo);
						intent.putExtra("TocMediaType",TocMediaType);
						if (!BookInfo.IsDownloadedList)
							intent.putExtra("Unreads", CurTocID.Unreads.GetUnreadVal(TocMediaType));
						startActivityForResult(intent, CurTocID.ID);
					}
					else if (TocMediaType == MediaTypes.AUDIO) {
						// A track with a local file plays; otherwise it is downloaded first.
						if(MediaFileExistList.get(RealPos)) {
							if (CurTocID.Media.HasUnread(TocMediaType)) {
								// Opening an unread item clears its mark and reports the new total
								// right away, so the parent sees it even if the user backs out of
								// the player.
								ClearedUnreads++;
								CurTocID.ClearUnread(BookIndexActivity.this,TocMediaType);
								setResult(ClearedUnreads,(new Intent()).putExtra("TocMediaType", TocMediaType));
							}
							Intent PlayerIntent = new Intent(BookIndexActivity.this,PlayerActivity.class);
							BookInfo.BookPageNo = DestPageNo;
							// The player gets a copy of the book info with BookPageNo set to the
							// chosen track.
							PlayerIntent.putExtra("BookInfo",new BookInfoClass(BookInfo));
							if (!BookInfo.IsDownloadedList)
							    PlayerIntent.putExtra("Unreads", CurTocID.Unreads.GetUnreadVal(TocMediaType));
							startActivity(PlayerIntent);
						}
						else {
							try {
							DownloadAudio(BookInfo.TocIDs.get(RealPos).Title,DestPageNo,RealPos);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							}
						}
					}
					else if (TocMediaType == MediaTypes.APP && !BookInfo.BookKey.toLowerCase().equals("app")) {
						try {
							Intent intent = new Intent(BookIndexActivity.this, MainPageActivity.class);
							PageContentClass PageContent = BookInfo.GetPageContent(BookIndexActivity.this, DestPageNo);
							intent.putExtra("MenuItems",PageContent.AppInfo.StringArrays);
							intent.putExtra("MenuTitle",PageContent.Content);
							intent.putExtra("ItemsName","MainPageItems");
							intent.putExtra("IsAppLib", true);
							intent.putExtra("AppInfo", PageContent.AppInfo);
							// Switches the global app key, DB version and parameters to the chosen
							// app before opening its main page; onActivityResult switches them
							// back to the defaults.
							App.setAppKey(PageContent.AppInfo.Key);
							App.setDBVersion(PageContent.AppInfo.DBVersion);
							App.FillParamsFromDB(BookIndexActivity.this);
							startActivityForResult(intent, ActivityResult.FROM_PARSILIBAPP.value());
						} 
						catch (XmlPullParserException e) { e.printStackTrace();}
					    catch (IOException e) { e.printStackTrace(); }
					}
					else {
						if (CurTocID.Media.HasUnread(TocMediaType)) {
							ClearedUnreads++;
							CurTocID.ClearUnread(BookIndexActivity.this, TocMediaType);
							setResult(ClearedUnreads,(new Intent()).putExtra("TocMediaType", TocMediaType));
						}
						Intent intent = new Intent(BookIndexActivity.this, PageViewActivity.class);
						BookInfo.BookPageNo = DestPageNo;
						intent.putExtra("BookInfo",new BookInfoClass(BookInfo));
						if (!BookInfo.IsDownloadedList)
						    intent.putExtra("Unreads", CurTocID.Unreads.GetUnreadVal(TocMediaType));
						BookIndexActivity.this.startActivity(intent);
					}
				}
			});

			dbh.close();
		}
	}

	/**
	 * Rebuilds the side lists for the current entries. For audio, each entry's mp3 is looked up
	 * under external storage at AppKey/audio/BookKey/PageNo.mp3. For apps, each entry's page
	 * content supplies its key, description and icon.
	 */
	void FillLists(MyDBHelper dbh) {
		if (TocMediaType == MediaTypes.AUDIO && MediaFileExistList != null)
			MediaFileExistList.clear();
		if (TocMediaType == MediaTypes.APP && ApkIcons != null)  {
			ApkIcons.clear();
			ShowDownloadIcon.clear();
			AppListKeys.clear();
		}

		for (int Idx=0;Idx < BookInfo.TocIDs.size(); Idx++) {
			TocIDClass TocID = BookInfo.TocIDs.get(Idx);
			if (TocMediaType == MediaTypes.AUDIO) {
				boolean Exists = false;
				// Folder entries are recorded as absent, so they also add their Size and clear
				// AllMediaDownloaded.
				if (!TocID.PageNo.equals("-1")) {
					String LocalAudioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/"+AppKey+"/audio/" + BookInfo.BookKey + "/"
							+ TocID.PageNo + ".mp3";
					Exists = new File(LocalAudioFilePath).exists();
				}
				MediaFileExistList.add(Exists);
				if (!Exists) {
					AllMediaSize +=TocID.Size;
					AllMediaDownloaded = false;
				}
			}
			else if (TocMediaType != MediaTypes.SEIR && TocMediaType == MediaTypes.APP) {
				if (!TocID.PageNo.equals("-1")) {
					try {
						Drawable Icon[] = new Drawable[1];
						PageContentClass PageContent = BookInfo.GetPageContent(dbh, this,TocID.PageNo, Icon, false);
						// An entry pointing at the app currently running is removed, and Idx is
						// stepped back so the entry that moves into its slot is not skipped.
						if (PageContent.AppInfo.Key.toLowerCase().equals(AppKey.toLowerCase())) {
							BookInfo.TocIDs.remove(Idx);
							Idx--;
						}
						else {
							TocID.Desc=PageContent.AppInfo.Desc;
							AppListKeys.add(PageContent.AppInfo.Key.toLowerCase());
							// When an icon was returned and the current app key matches this
							// literal, the app's own database is opened to check for its record; a
							// missing record shows the download marker.
							if ( Icon[0] != null && App.getAppKey().toLowerCase().equals("parsilib")) {
								MyDBHelper AppDB = new MyDBHelper(this,PageContent.AppInfo.Key,PageContent.AppInfo.DBVersion);
								boolean IsFullDBExists= AppDB.HasAppRec(PageContent.AppInfo.Key);
								AppDB.close();
								ShowDownloadIcon.add(!IsFullDBExists);
								ApkIcons.add( Icon[0] );
							}
							else {
								// Otherwise the installation state is read and the app's icon is
								// used, falling back to the generic app drawable, with no download
								// marker.
								PageContent.AppInfo.FillApkStates(this);
								if (PageContent.AppInfo.AppIcon != null) ApkIcons.add(PageContent.AppInfo.AppIcon);
								else ApkIcons.add(MyGetResources().getDrawable(R.drawable.app));
								ShowDownloadIcon.add(false);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Inserts a one-row "download all" list at index 0 of the main list's parent and a separator
	 * at index 1, so both sit above the contents list.
	 */
	void SetDownloadAllListItem(final ViewGroup vgr) {
		LayoutInflater inflater = getLayoutInflater();
		MyResources  Res = MyGetResources();
		final ViewGroup dl = (ViewGroup) inflater.inflate(R.layout.list_view, vgr, false);
		vgr.addView(dl, 0);
		View sep =  inflater.inflate(R.layout.list_view_sep, vgr, false);
		vgr.addView(sep, 1);
		ListView LV = (ListView) dl.findViewById(android.R.id.list);
		String[] ItemText = new String[] {Res.getString(R.string.download_all)};
		ArrayAdapter<String> LA = new ArrayAdapter<String>(this,R.layout.book_index_item,R.id.index_title,ItemText) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Drawable DR = Res.getDrawable(R.drawable.download);
				// 128 x 0.7 = 89.6, so the icon is drawn at 89x89.
				int IconW=128,IconH=128;
				double Mul=0.7;
				DR.setBounds(0,0,(int) (IconW * Mul), (int) (IconH * Mul));
				MyTextView TV = (MyTextView)v.findViewById(R.id.index_title);
				TV.setTextColor(Color.RED);
				TV.setCompoundDrawables(null, null, DR, null);
				TextView ThePage = (TextView) v.findViewById(R.id.index_page);
				if (ThePage != null)
					ThePage.setText((new DecimalFormat("##.##")).format(AllMediaSize)  + " MB");
				return v;
			}
		};
		LV.setAdapter(LA);
		LV.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a network connection only an alert is shown and the header stays.
				if (GlobalApp.isNetworkConnected(BookIndexActivity.this))  {
					ArrayList<DownloadStruct> DA = new  ArrayList<DownloadStruct>();
					MyDBHelper dbh = new MyDBHelper(BookIndexActivity.this);
					// Every missing entry is queued; folders are expanded recursively by
					// AddToDownloadList, and their children get list index -1.
					for (int Idx=0;Idx < MediaFileExistList.size(); Idx++) {
						if (! MediaFileExistList.get(Idx)) {
							try {
								// Books from the main list are copied; others are looked up again
								// by key before queuing.
								if (BookInfo.InMainBookList) AddToDownloadList(dbh,DA,new BookInfoClass(BookInfo),Idx,BookInfo.TocIDs.get(Idx));
								else AddToDownloadList(dbh,DA,App.FromBookKey(dbh,BookIndexActivity.this,BookInfo.BookKey),Idx,BookInfo.TocIDs.get(Idx));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					dbh.close();
					// The header is removed as soon as the download starts, whatever its outcome.
					dl.setVisibility(View.GONE);
					vgr.removeView(dl);
					final DownloadDialog barProgressDialog = new DownloadDialog(BookIndexActivity.this,DA,BookInfo.BookKey);
					barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
						public void DownloadCompleted(ArrayList<DownloadStruct> dA) {
							for (DownloadStruct DS : dA) {
								// Children of folders carry index -1 and have no row here, so only
								// direct rows are marked present.
								if (DS.Downloaded && DS.ListIdx != -1) MediaFileExistList.set(DS.ListIdx,true);
							}
						try {
								BookInfo.UpdateDownloadedMediaIndex(BookIndexActivity.this,MediaTypes.AUDIO);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
							// The refresh is posted through runOnUiThread so invalidateViews runs
							// on the UI thread whichever thread calls the listener.
							BookIndexActivity.this.runOnUiThread(new Runnable() {public void run() {MainList.invalidateViews();}});
						}});
					barProgressDialog.show();
				}
				else {
					new AlertDialog.Builder(BookIndexActivity.this)
					.setTitle(R.string.alert)
					.setMessage(R.string.nointernet)
					.setNeutralButton(Res.getString(R.string.ok),
					    	 new DialogInterface.OnClickListener() {
		 					public void onClick(DialogInterface dialog, int which) {
		 						dialog.cancel();
		 					}
						  }).show();
				}
			}
		});
	}

	/**
	 * Adds one DownloadStruct per missing mp3. A leaf's struct holds its title, row index, the
	 * folder relative to external storage, the file name and a link that carries the URL-encoded
	 * source URL. A folder is loaded into a copy of the book info and each child is processed
	 * recursively with index -1, so any depth is covered.
	 */
	void AddToDownloadList(MyDBHelper dbh,ArrayList<DownloadStruct> DA,BookInfoClass BookInfo,int Idx,TocIDClass CurTocID)
	    	   throws IOException,XmlPullParserException {
		if (!CurTocID.PageNo.equals("-1")) {
			PageContentClass PageContent = BookInfo.GetPageContent(dbh,this, CurTocID.PageNo,null,false);
			String LocalAudioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/"+AppKey+"/audio/" + BookInfo.BookKey + "/"
					+ CurTocID.PageNo+ ".mp3";
			// Files already present are skipped, since folder children were never checked by
			// FillLists.
			boolean Exists = new File(LocalAudioFilePath).exists();
			if (!Exists) {
			DA.add(new DownloadStruct(CurTocID.Title,Idx,AppKey+"/audio/" + BookInfo.BookKey + "/",CurTocID.PageNo+ ".mp3","http://www.library-host.example/android/link/?p="+AppKey + "/audio/" + BookInfo.BookKey + "/"+CurTocID.PageNo+ ".mp3&url="+URLEncoder.encode(PageContent.AudioInfo.Url, "UTF-8"),false));
			}
		}
		else  {
			BookInfoClass nBookInfo = new BookInfoClass(BookInfo);
			nBookInfo.FillTocIDs(dbh,this,CurTocID.ID,TocMediaType);
			for (TocIDClass TocID  : nBookInfo.TocIDs ) {
				AddToDownloadList(dbh,DA,nBookInfo,-1,TocID);
			}

		}
	}
	
	/**
	 * Single-track version of the bulk download: the row position becomes ListIdx, so completion
	 * marks exactly that row as present.
	 */
	private void DownloadAudio(String title,String destPageNo,final int Pos)
			throws IOException,XmlPullParserException {
		if (!GlobalApp.isNetworkConnected(BookIndexActivity.this))  {
			new AlertDialog.Builder(BookIndexActivity.this)
			.setTitle(R.string.alert)
			.setMessage(R.string.nointernet)
			.setNeutralButton(MyGetResources().getString(R.string.ok),
			    	 new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.cancel();
 					}
				  }).show();
		}
		else {
			PageContentClass PageContent = BookInfo.GetPageContent(this,destPageNo);
	    	DownloadStruct DS = new DownloadStruct(title,Pos,AppKey+"/audio/" + BookInfo.BookKey + "/",destPageNo+ ".mp3","http://www.library-host.example/android/link/?p="+AppKey + "/audio/" + BookInfo.BookKey + "/"+destPageNo+ ".mp3&url="+URLEncoder.encode(PageContent.AudioInfo.Url, "UTF-8"),false);
			final DownloadDialog barProgressDialog = new DownloadDialog(BookIndexActivity.this,DS,BookInfo.BookKey);
			barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
				public void DownloadCompleted(ArrayList<DownloadStruct> dA) {
					for (DownloadStruct DS : dA) {
						if (DS.Downloaded) MediaFileExistList.set(DS.ListIdx,true);
					}
					try {
						BookInfo.UpdateDownloadedMediaIndex(BookIndexActivity.this,MediaTypes.AUDIO);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					BookIndexActivity.this.runOnUiThread(new Runnable() {public void run() {MainList.invalidateViews();}});
				}});
			barProgressDialog.show();
		}
	}
	
	  @Override
	  protected void onActivityResult(int tocID, int ClearedUnreads, Intent data)  {
	    if (tocID == ActivityResult.FROM_PARSILIBAPP.value() && ClearedUnreads == ActivityResult.FROM_PARSILIBAPP.value()) {
	    	// Restores the default app key, database version, parameters and book list that were
	    	// switched for the app page.
	    	App.setAppKey(App.getDefAppKey());
	    	App.setDBVersion(App.getDefDBVersion());
	    	App.FillParamsFromDB(this);
	    	App.GetBookList(this);
	    	if (MainList != null && data != null) {
 		    	String AppKey = data.getStringExtra("AppKey");
 		    	// Clears the download marker of the app whose key came back, then stops after the
 		    	// first match.
 		    	if (AppKey != null && !AppKey.equals("") && AppListKeys != null) {
 		    	if (ShowDownloadIcon != null)
	 		    	for (int i = 0; i < AppListKeys.size(); i++) {
	 		    		if (AppListKeys.get(i).toLowerCase().equals(AppKey.toLowerCase())) {
	 		    			ShowDownloadIcon.set(i, false);
	 		    			MainList.invalidateViews();
	 		    			return;
	 		    		}
	 		    	}
	    	    }
	    	}
	    	return;
	    }
	    else if (ClearedUnreads == 0) return;
	    else if(BookInfo.IsDownloadedList) return;
	    // Finds the folder the child was opened for and lowers its unread count by the child's
	    // total.
	    for (TocIDClass TocID : BookInfo.TocIDs) {
	    	if (TocID.ID == tocID) {
	    		TocID.UpdateUnread(BookInfo.BookID, BookIndexActivity.this,ClearedUnreads, TocMediaType);
	    		break;
	    	}
	    }
   		// Adds the child's count to this screen's total and passes it up: if the child cleared 2
   		// and this screen had cleared 1, the parent receives 3.
   		this.ClearedUnreads += ClearedUnreads;
   		setResult(this.ClearedUnreads,(new Intent()).putExtra("TocMediaType", TocMediaType));
	  }

	  @Override
		protected void onResume() {
		  super.onResume();
		  // Redraws rows so unread markers and icons reflect changes made in screens opened from
		  // here.
		  if (MainList != null) MainList.invalidateViews();
		}

	@Override
	public boolean onSearchRequested() {
		// The search key expands the search action view in the toolbar and reports the request as
		// handled.
		if (searchMenuItem != null) MenuItemCompat.expandActionView(searchMenuItem);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_index, menu);
		// Clear-all is offered only for folder-level lists that arrived with unreads.
		boolean ShowClearAll = (!BookInfo.AllFolder && TocUnreads > 0);
		menu.findItem(R.id.menu_clear_all).setVisible(ShowClearAll);
		searchMenuItem = menu.findItem(R.id.search);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Gives the list adapter to the base class, and this activity becomes the listener for
		// query text and for the search view opening and closing.
		super.setAdapter(MyListAdapter);
		searchView.setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_all) {
			// Zeroing TocUnreads hides the clear-all item when the menu is rebuilt.
			ClearAllUnreads(); TocUnreads = 0; supportInvalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	private void ClearAllUnreads() {
		// Adds the count cleared across all entries so the parent receives it as the result code.
		ClearedUnreads += BookInfo.UpdateAllTocUnreads(this,AppKey);
		if (MainList != null) MainList.invalidateViews();
		setResult(ClearedUnreads, (new Intent()).putExtra("TocMediaType", TocMediaType));
		Toast.makeText(this,R.string.mark_all_as_read,Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
