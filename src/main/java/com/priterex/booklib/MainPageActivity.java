package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

/**
 * Home list of the books for one app key. It copies or opens the local database off the UI thread,
 * then wires the menu and checks the server for apk and data updates.
 */
public class MainPageActivity extends MyActivity {
	GlobalApp App;
	String AppKey;
	BookInfoClass ApplistBookInfo;

	ListView MainLV;
	MenuItems MyMenuItems;
	CheckAppApkUpdate checkSelfApkUpdate;
	CheckAppDataUpdate checkAppDataUpdate = null;
	CheckAppDataUpdate getAppBaseData = null;
	ArrayList<BookInfoClass> BookList = null;
	String prevPackageName;
	private boolean doubleBackToExitPressedOnce = false;

	public boolean IsAppLibMenu = false;
	public boolean Updateable = false;

	public TocIDClass DIndexTocID = null;
	public String lastUpdateStr = "";
	int bookCounter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Initview must run first, because the branch below reads IsAppLibMenu and HasPrevPackage
		// reads prevPackageName, and both are set there.
		Initview();

		//----- offer to delete previous package
		if (!IsAppLibMenu) {
			if (!HasPrevPackage()) DoAsyncTask();
			else ShowDelPrevAlert();
		} else DoAsyncTask();
	}

	void ShowDelPrevAlert() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.UpdateTitle)
			.setMessage(R.string.removeprevapp)
			.setCancelable(false)
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DoAsyncTask();
				}
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:" + prevPackageName));
					startActivity(intent);
					// The load starts right after the uninstall screen is launched, without
					// waiting for its result, so a cancelled uninstall still loads the books.
					DoAsyncTask();
				}
			}).show();
	}

	void Initview() {
		setContentView(R.layout.list_view);

		App = this.getApp();
		AppKey = App.getAppKey();
		// Derived from the app key, e.g. key "Quran" gives "com.priterex.quran".
		prevPackageName = "com.priterex." + AppKey.toLowerCase();
		IsAppLibMenu = getIntent().getBooleanExtra("IsAppLib", false);

		MainLV = (ListView) findViewById(android.R.id.list);

		MyMenuItems = new MenuItems();
	}

	/**
	 * The first run, with no database yet, copies it and rebuilds page numbers under a
	 * non-cancelable progress dialog. Later runs only reload the book list. The helper is closed
	 * on every path.
	 */
	void DoAsyncTask() {
		AsyncTask<Integer, Integer, Boolean> InitTask = new AsyncTask<Integer, Integer, Boolean>() {
			MyDBHelper dbh;
			ProgressDialog pDlg = null;
			boolean LastDBExists = true;

			protected void onPreExecute() {
				dbh = new MyDBHelper(MainPageActivity.this);

				// This check runs on the UI thread, so whether the dialog is shown is fixed before
				// the background work starts.
				LastDBExists = dbh.LastDBExists();
				if (!LastDBExists) {
					String DBCopyDlgMess = MainPageActivity.this.getResources().getString(R.string.loading) + "...";
					pDlg = new ProgressDialog(MainPageActivity.this);
					pDlg.setCancelable(false); // false : disable back key
					pDlg.setMessage(DBCopyDlgMess);
					pDlg.show();

					dbh.pDlg = pDlg;
					dbh.DlgMess = DBCopyDlgMess;
				}
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				try {
					if (!LastDBExists) {
						// A null result means the copy failed. Returning false shows the error
						// dialog, which closes the activity.
						if (dbh.InitDB() == null) {
							dbh.close();
							return false;
						}

						//fill book list
						FillBookList(dbh);

						//update page numbers
						UpdatePageNumbers(dbh, pDlg);
					} else {
						//fill book list
						FillBookList(dbh);
					}

					return true;
				} catch (Exception Ex) {
					dbh.close();
					Ex.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean resultOK) {
				if (pDlg != null) pDlg.cancel();

				if (!resultOK) {
					//error copying db
					new AlertDialog.Builder(MainPageActivity.this)
							.setCancelable(false)
							.setTitle(R.string.error).setMessage(R.string.db_copy_error)
							.setNeutralButton(MyGetResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {
											MainPageActivity.this.finish();
										}
									}).show();
					dbh.close();
				} else {
					// An empty list only means a missing database when book updates are enabled.
					// Without updates an empty list takes the normal path.
					if (BookList.size() == 0 && Updateable) {
						//database not found
						if (GlobalApp.isNetworkConnected(MainPageActivity.this)) {
							//get from internet
							GetDBFromServer();
							// The click listener is attached before the download ends, so items
							// can be tapped while the base data is still loading.
							MainLV.setOnItemClickListener(MyMenuItems.GetItemClick(MainPageActivity.this));
						} else {
							new AlertDialog.Builder(MainPageActivity.this)
									.setCancelable(false)
									.setTitle(R.string.error).setMessage(R.string.netforgetbasedb)
									.setNeutralButton(MyGetResources().getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, final int which) {
													MainPageActivity.this.finish();
												}
											}).show();
						}
						dbh.close();
					} else {
						//everything is ok
						dbh.close();
						MainLV.setOnItemClickListener(MyMenuItems.GetItemClick(MainPageActivity.this));

						// check for new updates
						if (GlobalApp.isNetworkConnected(MainPageActivity.this))
							CheckUpdates(false);
					}
				}
			}
		};
		//----- run task
		InitTask.execute();
	}

	/**
	 * Runs on the background thread. Title and menu changes go through runOnUiThread.
	 */
	public void FillBookList(MyDBHelper dbh) {
		//fill params
		App.FillParamsFromDB(dbh, this);

		//----- update app title -----
		runOnUiThread(new Runnable() {
			public void run() {
				String Title = MainPageActivity.this.getIntent().getStringExtra("MenuTitle");
				if (Title == null || Title.equals("")) {
					Title = MainPageActivity.this.MyGetResources()
							.getString(MainPageActivity.this.getIntent().getIntExtra("MenuTitleID", R.string.app_name));
				}
				MainPageActivity.this.setTitle(Title);
			}
		});
		// Updateable must be set before FillAppDateStr and the empty-list test below, since both
		// read it.
		Updateable = MyGetResources().getString(R.string.EnableBookUpdate).equals("1");
		FillAppDateStr(dbh);

		//fill book list
		if (BookList != null) BookList.clear();
		BookList = App.GetBookList(dbh, this);

		// The menu is built only when there is something to show, or when no server download will
		// follow.
		if (BookList.size() != 0 || !Updateable) {
			//database exists, copy menu items
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//------ copy menu items
					MyMenuItems.InitMenu(dbh, MainPageActivity.this, true, IsAppLibMenu, MainLV);
					UpdateMenu(dbh);
				}
			});
		}
	}

	/**
	 * Each check redraws the list only when a count shows unread items.
	 */
	void UpdateMenu(MyDBHelper dbh) {
		if (App.AllUnreads > 0) MainLV.invalidateViews();

		if (MyMenuItems.AppListIdx != -1) {
			ApplistBookInfo = App.FromBookKey(dbh, this, "app");
			if (ApplistBookInfo != null && ApplistBookInfo.Unreads.HasUnread())
				MainLV.invalidateViews();
		}

		if (MyMenuItems.DIndexIdx != -1) {
			MyMenuItemInfo Info = MyMenuItems.GetItemInfo(MyMenuItems.DIndexIdx);

			BookInfoClass BookInfo = App.FromBookKey(dbh, this, Info.getKey());
			// The menu item value must be a numeric TOC id, otherwise parseInt throws.
			int TocID = Integer.parseInt(Info.getVal());
			DIndexTocID = BookInfo.GetTocByID(dbh, this, TocID);

			if (App.InvisibleTocList != null) App.InvisibleTocList.clear();
			// The add runs even when InvisibleTocList is null. The clear only guards the case
			// where it is not null.
			App.InvisibleTocList.add(new TocData(AppKey, Info.getKey(), TocID));

			if (DIndexTocID != null && DIndexTocID.Unreads.HasUnread())
				MainLV.invalidateViews();
		}
	}

	/**
	 * On any failure the date falls back to an empty string instead of stopping the load.
	 */
	public void FillAppDateStr(MyDBHelper dbh) {
		try {
			lastUpdateStr = dbh.GetAppPersianDate(App.getAppKey(), Updateable);
		} catch (Exception e) {
			e.printStackTrace();
			lastUpdateStr = "";
		}
	}

	/**
	 * Downloads the base data when no books are stored locally. A failure shows an error dialog
	 * whose OK closes the activity.
	 */
	void GetDBFromServer() {
		//show dialog
		String UpdateDlgMess = MyGetResources().getString(R.string.getbasedb) + "...";
		final ProgressDialog pDlg = new ProgressDialog(this);
		pDlg.setCancelable(false); // false : disable back key
		pDlg.setMessage(UpdateDlgMess);
		pDlg.show();

		//get new data from server
		getAppBaseData = new CheckAppDataUpdate(this, false);
		getAppBaseData.pDlg = pDlg;

		getAppBaseData.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
			public void Update(boolean Updated) {	//Updated : no error
				if (Updated) {
					MainPageActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (MainLV != null) MainLV.invalidateViews();
						}
					});
				} else {
					new AlertDialog.Builder(MainPageActivity.this)
							.setCancelable(false)
							.setTitle(R.string.error).setMessage(R.string.getbasedberror)
							.setNeutralButton(MyGetResources().getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{public void onClick(final DialogInterface dialog, final int which) {
										MainPageActivity.this.finish();
										}}).show();
				}
			}
		});
		getAppBaseData.execute();
	}

	/**
	 * The progress dialog is always created but shown only when showDlg is true. The data check
	 * runs after the apk check finishes, whatever its outcome, or right away in app-lib mode.
	 */
	public void CheckUpdates(boolean showDlg) {
		//show dialog
		ProgressDialog pDlg = new ProgressDialog(this);
		if (showDlg) {
			String UpdateDlgMess = MyGetResources().getString(R.string.checking) + "...";
			pDlg.setCancelable(false); // false : disable back key
			pDlg.setMessage(UpdateDlgMess);
			pDlg.show();
		}

		if (!IsAppLibMenu) {
			//get new apk from server
			checkSelfApkUpdate = new CheckAppApkUpdate(this, AppKey);
			checkSelfApkUpdate.pDlg = pDlg;

			checkSelfApkUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
				public void Update(boolean Updated) {
					CheckDataUpdate(pDlg);
				}
			});

			checkSelfApkUpdate.execute();
		} else CheckDataUpdate(pDlg);
	}

	void CheckDataUpdate(final ProgressDialog pDlg) {
		//get new data from server
		checkAppDataUpdate = new CheckAppDataUpdate(this, true);
		checkAppDataUpdate.pDlg = pDlg;

		checkAppDataUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
			public void Update(boolean Updated) {	//Updated : no error
				if (Updated) {
					//update views
					MainPageActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (MainLV != null) MainLV.invalidateViews();
						}
					});
				}
			}
		});
		checkAppDataUpdate.execute();
	}

	/**
	 * The message shows the counter before it is incremented. bookCounter is shared across both
	 * calls, so the numbering continues from the first list into the second, e.g. 1/5 … 3/5, then
	 * 4/5 … 5/5.
	 */
	public void UpdatePageNos(MyDBHelper dbh, final ProgressDialog pDlg,
							  ArrayList<BookInfoClass> TheList, final int NoAllBooks) {
		final MyResources Res = MyGetResources();

		for (BookInfoClass book : TheList) {
			final int n = bookCounter;
			runOnUiThread(new Runnable() {public void run() {
				if (pDlg != null) pDlg.setMessage(Res.getString(R.string.preparing) +
						" (" + n + "/" + NoAllBooks + ")");
			}});

			App.UpdatePageNos(dbh, this, book.BookID);
			++bookCounter;
		}
	}

	public void UpdatePageNumbers(MyDBHelper dbh, ProgressDialog pDlg) {
		bookCounter = 1;
		// The total counts visible and invisible books so the progress denominator covers both
		// passes.
		int NoAllBooks = BookList.size() + App.InvisibleBookList.size();

		UpdatePageNos(dbh, pDlg, BookList, NoAllBooks);
		UpdatePageNos(dbh, pDlg, App.InvisibleBookList, NoAllBooks);
	}



	/**
	 * Returns false when the derived name equals this package, so the app never offers to remove
	 * itself. Any lookup error, such as the package not being found, also counts as not found.
	 */
	boolean HasPrevPackage() {
		boolean found = false;

		if (!prevPackageName.equals(getPackageName())) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(prevPackageName, PackageManager.GET_ACTIVITIES);
				if (packageInfo != null)
					found = true;
			} catch (Exception e) {
			}
		}

		return found;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code carries the number of items read, which is subtracted from the unread
		// counters.
		if (requestCode == ActivityResult.FROM_APPLIST.value()) {
			if (ApplistBookInfo != null && ApplistBookInfo.Unreads != null) {
				ApplistBookInfo.Unreads.MinusUnreads(resultCode, MediaTypes.APP);
				ApplistBookInfo.UpdateUnread(this);
				if (MainLV != null) MainLV.invalidateViews();
			}
		} else if (requestCode == ActivityResult.FROM_SETTINGS.value()) {
			// Settings may change the layout or menu, so the view is rebuilt and the menu reloaded
			// with a short-lived helper.
			Initview();
			MyDBHelper dbh = new MyDBHelper(this);
			MyMenuItems.InitMenu(dbh, this, true, IsAppLibMenu, MainLV);
			dbh.close();
			MainLV.setOnItemClickListener(MyMenuItems.GetItemClick(this));
		} else if (requestCode == ActivityResult.FROM_MEDIA_SELECT.value()) {
			//update main menu items
			if (MainLV != null) MainLV.invalidateViews();
		} else if (requestCode == ActivityResult.FROM_MAIN_INDEX.value()) {
			//update main menu items
			if (MainLV != null) MainLV.invalidateViews();
		} else if (requestCode == ActivityResult.FROM_BOOK_INDEX.value()) {
			App.AllUnreads -= resultCode;

			if (data != null && data.getSerializableExtra("TocMediaType") != null) {
				MediaTypes TocMediaType = (MediaTypes) data.getSerializableExtra("TocMediaType");
				// The media-typed counts are charged to the first book in the list.
				BookInfoClass CurBook = BookList.get(0);
				CurBook.Unreads.MinusUnreads(resultCode, TocMediaType);
				CurBook.UpdateUnread(this);
			}

			//update main menu items
			if (MainLV != null) MainLV.invalidateViews();
		} else if (requestCode == ActivityResult.FROM_DINDEX.value() && resultCode > 0 && DIndexTocID != null) {
			BookInfoClass DIndexBook = App.FromBookKey(this, MyMenuItems.GetItemInfo(MyMenuItems.DIndexIdx).getKey());
			DIndexTocID.UpdateUnread(DIndexBook.BookID, this, resultCode, MediaTypes.TEXT);
			DIndexBook.Unreads.MinusUnreads(resultCode, MediaTypes.TEXT);
			DIndexBook.UpdateUnread(this);
			App.AllUnreads -= resultCode;
			if (MainLV != null) MainLV.invalidateViews();
		} else if (requestCode == ActivityResult.FROM_MEDIADOWNLOADEDLIST.value()) {
			// The result code is passed back through to this activity's caller.
			setResult(resultCode);
		}
	}

	@Override
	protected void onDestroy() {
		if (checkSelfApkUpdate != null) checkSelfApkUpdate.cancel(true);
		if (checkAppDataUpdate != null) checkAppDataUpdate.cancel(true);
		if (getAppBaseData != null) getAppBaseData.cancel(true);

		super.onDestroy();
	}

	@Override
	public void finish() {
		// In app-lib mode the caller always gets FROM_PARSILIBAPP. The app key is attached only
		// when books were loaded.
		if (IsAppLibMenu) {
			//----- send result to main window if not exists bookinfo
			if (BookList == null || BookList.size() == 0) setResult(ActivityResult.FROM_PARSILIBAPP.value());
			else {
				Intent Info = new Intent();
				Info.putExtra("AppKey", App.getAppKey());
				setResult(ActivityResult.FROM_PARSILIBAPP.value(), Info);
			}
		}

		super.finish();
	}


	@Override
	public void onBackPressed() {
        if (IsAppLibMenu) {
            super.onBackPressed();
        } else{
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, MyGetResources().getString(R.string.back_again), Toast.LENGTH_SHORT).show();
            // A second back press within 2000 ms exits. After that the flag resets.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
	}

	@Override
	public boolean onSearchRequested() {
		boolean Result;

		// Search is offered only when exactly one book is loaded. It starts with that book's last
		// saved query.
		if (BookList != null && BookList.size() == 1) {		//just for one book
			Bundle appData = new Bundle();

			ArrayList<BookInfoClass> IA = new ArrayList<BookInfoClass>();
			IA.add(BookList.get(0));

			appData.putSerializable("BookInfoArray", IA);
			String LastQuery = getSharedPreferences(AppKey, Context.MODE_PRIVATE).getString("SearchQuery", "");
			startSearch(LastQuery, true, appData, false);
			Result = true;
		} else Result = false;

		return Result;
	}
}
