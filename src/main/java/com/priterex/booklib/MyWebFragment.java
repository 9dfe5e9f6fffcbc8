/*
 * Builds one page of a book in a pager: the page body is shown in a web view, with an optional
 * one-row header that offers to download, play, install, launch or upgrade that page's audio or
 * app. `newInstance` or `onCreateView` calls `FillPageContent`, which loads the page and sets the
 * fields that the later steps read. `SetHeaderListItem` then sets up the header row, and
 * `InitBrowser` renders the HTML. The header adapter, the click handler and the download callback
 * share the fields `DownloadableFileExists`, `NeedUpgradeApp` and `DownloadLV`, so a finished
 * download can redraw the row in its new state.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.priterex.booklib.audio.PlayerActivity;
import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MyWebFragment extends Fragment {

	String CurBookKey;
	public String CurPageNo;
	PageContentClass PageContent = null;
	GlobalApp App;
	String PageTitle = "";
	boolean DownloadableFileExists = false;
	boolean NeedUpgradeApp = false;
	ListView DownloadLV = null;
	public boolean AudioFileExists = false;

	/**
	 * The page index goes into the arguments so a fragment recreated by the system can reload its
	 * page in `onCreateView`. Content is also filled now, and a parse or IO failure is only
	 * printed, which leaves `PageContent` unset.
	 */
	static MyWebFragment newInstance(int num, PageViewActivity PageContext) {
		MyWebFragment MyWebFr = new MyWebFragment();
		Bundle args = new Bundle();
		args.putInt("CurPageIdx", num);
		MyWebFr.setArguments(args);
		try {
			MyWebFr.FillPageContent(num, PageContext);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return MyWebFr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.page_fragment,
				container, false);
		try {
			PageViewActivity PageContext = (PageViewActivity) getActivity();
			// A null `App` means `FillPageContent` has not run on this instance, which happens
			// when the framework recreates the fragment without `newInstance`.
			if (App == null) {
				Bundle args = getArguments();
				if (args == null)
					args = savedInstanceState;
				FillPageContent(args.getInt("CurPageIdx"), PageContext);
			}
			String AppKey = App.getAppKey();
			// The separator is kept only when a header row will be shown, meaning the page has
			// audio, an app, or both.
			if (PageContent.AudioInfo == null && PageContent.AppInfo == null)
				v.removeView(v.findViewById(R.id.list_sep));
			else {
				// The default target is the page's audio file, for example AppKey "k", book "b"
				// and page "12" give `<external storage>/k/audio/b/12.mp3`. When the page also has
				// an app, the apk path replaces it.
				String LocalFilePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/"
						+ AppKey
						+ "/audio/"
						+ CurBookKey
						+ "/"
						+ CurPageNo
						+ ".mp3";
				if (PageContent.AppInfo != null)
					LocalFilePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ AppKey
							+ "/app/"
							+ PageContent.AppInfo.Key + ".apk";
				SetHeaderListItem(inflater, v, LocalFilePath, AppKey,
						PageContext);
			}

			View wv = v.findViewById(R.id.myfragment);
			ScrollView PageScrollView = (ScrollView) wv
					.findViewById(R.id.PageScrollView);
			MyWebView browser = (MyWebView) PageScrollView
					.findViewById(R.id.mywebview);
			InitBrowser(browser, CurPageNo, PageContent.Content, PageContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Must run before `SetHeaderListItem` and `InitBrowser`, because it sets `App`, `CurBookKey`,
	 * `CurPageNo`, `PageContent` and `AudioFileExists`. The database helper is used only for this
	 * lookup and is closed right after.
	 */
	void FillPageContent(int idx, PageViewActivity PageContext)
			throws XmlPullParserException, IOException {
		App = PageContext.getApp();
		CurBookKey = PageContext.BookInfo.BookKey;
		CurPageNo = PageContext.BookInfo.PageNos[idx];
		MyDBHelper dbh = new MyDBHelper(PageContext);
		PageContent = PageContext.BookInfo.GetPageContent(dbh, PageContext,
				CurPageNo, null, true);
		dbh.close();

		// When the flag resource is "1", page "12" with title "Intro" gets the title "(12) Intro".
		if (PageContext.MyGetResources().getString(R.string.ShowViewPageNumber)
				.equals("1"))
			PageContent.Title = "(" + CurPageNo + ") " + PageContent.Title;

		AudioFileExists = false;
		if (PageContent.AudioInfo != null) {
			String AppKey = App.getAppKey();
			String LocalFilePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ AppKey
					+ "/audio/"
					+ CurBookKey
					+ "/" + CurPageNo + ".mp3";
			File F = new File(LocalFilePath);
			AudioFileExists = F.exists();
		}
		PageTitle = PageContent.Title;
	}

	void SetHeaderListItem(LayoutInflater inflater, ViewGroup vgr,
			String LocalFilePath, String AppKey, PageViewActivity PageContext) {
		// When audio was already found on disk in `FillPageContent`, the file check is skipped.
		if (!AudioFileExists) {
			File F = new File(LocalFilePath);
			DownloadableFileExists = F.exists();
		} else
			DownloadableFileExists = true;
		// Anonymous classes below can only capture final locals, which is why these values are
		// copied into final variables.
		final boolean IsApp = PageContent.AppInfo != null;
		final boolean IsUptoDateApp;
		if (IsApp) {
			PageContent.AppInfo.FillApkStates(PageContext);
			NeedUpgradeApp = PageContent.AppInfo.State == PageContentClass.ApkState.NEEDUPGRADE;
			IsUptoDateApp = PageContent.AppInfo.State == PageContentClass.ApkState.UPTODATE;
		} else
			IsUptoDateApp = false;
		final MyResources Res = PageContext.MyGetResources();
		DownloadLV = (ListView) vgr.findViewById(android.R.id.list);
		// The list has a single placeholder row, and `getView` replaces its text and icon every
		// time it is drawn.
		String[] ItemText = new String[1];
		ItemText[0] = " ";
		final boolean isApp = IsApp, isUpToDateApp = IsUptoDateApp;
		final String locf = LocalFilePath;
		final PageViewActivity pc = PageContext;
		ArrayAdapter<String> LA = new ArrayAdapter<String>(PageContext,
				R.layout.list_view_item, R.id.item_title, ItemText) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// `DownloadableFileExists` and `NeedUpgradeApp` are read on each call rather than
				// captured, so `invalidateViews` after a download shows the new label and icon.
				View v = super.getView(position, convertView, parent);
				Drawable DR;
				if (isApp) {
					if (PageContent.AppInfo.AppIcon != null)
						DR = PageContent.AppInfo.AppIcon;
					else
						DR = Res.getDrawable(PageContent.AppInfo.IconID);
				} else if (DownloadableFileExists)
					DR = Res.getDrawable(R.drawable.audio);
				else
					DR = Res.getDrawable(R.drawable.download);
				// `setCompoundDrawables` draws with the drawable's own bounds, so without this the
				// icon would have no size.
				DR.setBounds(0, 0, 90, 90);
				MyTextView TV = (MyTextView) v.findViewById(R.id.item_title);
				TV.setCompoundDrawables(null, null, DR, null);

				if (isApp) {
					if (isUpToDateApp)
						TV.setText(Res.getString(R.string.app_lunch));
					else if (DownloadableFileExists)
						TV.setText(NeedUpgradeApp ? Res
								.getString(R.string.app_upgrade) : Res
								.getString(R.string.app_install));
					else
						TV.setText(NeedUpgradeApp ? Res
								.getString(R.string.app_upgrade) : Res
								.getString(R.string.app_download));
				} else if (PageContent.AudioInfo != null
						&& PageContent.AudioInfo.Size != 0)
					TV.setText(DownloadableFileExists ? Res
							.getString(R.string.play_audio) : Res
							.getString(R.string.download_audio)
							+ " ( "
							+ PageContent.AudioInfo.Size + "MB)");
				else
					TV.setText(DownloadableFileExists ? Res
							.getString(R.string.play_audio) : Res
							.getString(R.string.download_audio));
				return v;
			}
		};
		DownloadLV.setAdapter(LA);

		DownloadLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, final long id) {
				// The early returns cover launching an up-to-date app, installing a downloaded apk
				// that needs no upgrade, and playing downloaded audio. Every other case falls
				// through to the download path, including an app that needs an upgrade even when
				// its apk is present.
				if (isApp) {
					if (isUpToDateApp) {
						Intent LaunchIntent = pc.getPackageManager()
								.getLaunchIntentForPackage(
										PageContent.AppInfo.PackagePath);
						startActivity(LaunchIntent);
						return;
					} else {
						if (DownloadableFileExists && !NeedUpgradeApp) {
							Intent SetupIntent = new Intent(Intent.ACTION_VIEW)
									.setDataAndType(Uri.fromFile(new File(
											locf)),
											"application/vnd.android.package-archive");
							startActivity(SetupIntent);
							return;
						}
					}
				} else if (DownloadableFileExists) {
					Intent PlayerIntent = new Intent(pc, PlayerActivity.class);
					PlayerIntent.putExtra("BookInfo", pc.BookInfo);
					startActivity(PlayerIntent);
					return;
				}

				if (!GlobalApp.isNetworkConnected(pc)) {
					new AlertDialog.Builder(pc)
							.setTitle(R.string.alert)
							.setMessage(R.string.nointernet)
							.setNeutralButton(Res.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
				} else {
					// The `DownloadStruct` carries the title, a folder relative to external
					// storage, the file name, the source address and the app flag. For audio, the
					// page's own URL is URL-encoded as UTF-8 into the address, and the encoding
					// exception is the only one caught here.
					DownloadDialog barProgressDialog = null;
					try {
						barProgressDialog = new DownloadDialog(
								pc,
								new DownloadStruct(
										PageContent.Title,
										0,
										isApp ? AppKey + "/app/" : AppKey
												+ "/audio/" + CurBookKey + "/",
										isApp ? PageContent.AppInfo.ApkName
												: CurPageNo + ".mp3",
										isApp ? "http://www.booklib.example/android/link/?p="
												+ PageContent.AppInfo.Key + "/"
												+ PageContent.AppInfo.ApkName
												: "http://www.booklib.example/android/link/?p="
														+ AppKey
														+ "/audio/"
														+ CurBookKey
														+ "/"
														+ CurPageNo
														+ ".mp3&url="
														+ URLEncoder
																.encode(PageContent.AudioInfo.Url,
																		"UTF-8"),
										isApp), CurBookKey);

						barProgressDialog
								.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() {
									public void DownloadCompleted(
											ArrayList<DownloadStruct> downloadStructs) {
										final DownloadStruct DS = downloadStructs
												.get(0);
										// The callback may run off the UI thread, and the state
										// change plus list redraw must happen on it.
										if (DS.Downloaded) {
											// The list refresh is posted to the UI thread.
											pc.runOnUiThread(new Runnable() {
												public void run() {
													MyWebFragment CurFr = MyWebFragment.this;
													CurFr.DownloadableFileExists = true;
													if (isApp)
														CurFr.NeedUpgradeApp = false;
													CurFr.DownloadLV.invalidateViews();
												}
											});
											// The installer is pointed at the file at external
											// storage + `FilePath` + `FileName`, and the page
											// activity is then finished.
											if (isApp) {
												Intent SetupIntent = new Intent(
														Intent.ACTION_VIEW)
														.setDataAndType(
																Uri.fromFile(new File(
																		Environment
																				.getExternalStorageDirectory()
																				.getAbsolutePath()
																				+ "/"
																				+ DS.FilePath
																				+ DS.FileName)),
																"application/vnd.android.package-archive");
												startActivity(SetupIntent);
												pc.finish();
											}
										}
									}
								});
						barProgressDialog.show();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The HTML is assembled as the app's head, then the page body, then the foot, and it is loaded
	 * against the asset folder so relative links resolve to bundled files.
	 */
	void InitBrowser(MyWebView browser, String PageNo, String PageStr,
			final PageViewActivity pageContext) {
		browser.PageNo = PageNo;
		String PageHtml = App.GetWebPageHead();
		PageHtml += PageStr;

		if (pageContext.Query != null && !pageContext.Query.equals("")) {
			Pattern QueryPattern = Pattern.compile(SearchClass.GetQueryPattern(pageContext.Query));
			Matcher M = QueryPattern.matcher(PageHtml);
			// highlight every search match that isn't already highlighted
			while (M.find()) {
				// `M` keeps scanning the unmodified string. Each matched text is wrapped wherever
				// it occurs, and the lookahead skips occurrences already followed by `</font>`, so
				// repeated matches of the same word are not wrapped twice.
				PageHtml = PageHtml.replaceAll(Pattern.quote(M.group(1)) + "(?!</font>)",
						"<font color=red>$0</font>");
			}
		}
		PageHtml += App.GetWebPageFoot();

		browser.loadDataWithBaseURL("file:///android_asset/", PageHtml,
				"text/html", "UTF-8", null);

		// A tap release toggles the action bar. Returning false lets the web view still handle the
		// touch for scrolling and links.
		browser.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ActionBar ab = pageContext.getSupportActionBar();
					if (!ab.isShowing())
						ab.show();
					else
						ab.hide();
				}
				return false;
			}
		});
	}
}
