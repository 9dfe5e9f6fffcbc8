/*
 * Shows one book's pages in a swipeable ViewPager, with one fragment per entry of
 * BookInfo.PageNos, and handles the overflow menu for page moves, search, night mode, bookmarks,
 * sharing and the table of contents. The BookInfo passed in the launching intent is the shared
 * state: the page listener keeps its BookPageNo in step with the visible page, and the bookmark
 * and back-press handlers write its page and scroll position into the shared "Mark" and "Last"
 * book lists. Night mode is a stored flag, and a change only takes effect by restarting the
 * activity.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class PageViewActivity extends MyActivity {
	public MyWebFragment CurFragment=null;
	
	BookInfoClass BookInfo;
	String Query;
	GlobalApp App;
	String AppKey;
	ViewPager pager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, so the overlay action bar is
        // requested first; the bar is then hidden 1.5 seconds later so it does not cover the page.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        new Handler().postDelayed(new Runnable(){
            public void run() {
            	PageViewActivity.this.getSupportActionBar().hide();
            } }, 1500);
        setContentView(R.layout.page_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BookInfo= (BookInfoClass)getIntent().getSerializableExtra("BookInfo"); 
        Query=getIntent().getStringExtra("Query");
        // PageNos must be filled before the adapter is built, because its length is the adapter's
        // page count and each index maps to one page number.
        BookInfo.FillPageNos(this);
        
        App=getApp();
        AppKey=App.getAppKey();
        pager=(ViewPager)findViewById(R.id.pager);
        pager.setOnPageChangeListener(new MyPageChangeListener());
        pager.setOffscreenPageLimit(1);
        MyPageAdapter adapter=new MyPageAdapter(getSupportFragmentManager(), BookInfo.PageNos.length,PageViewActivity.this);
        pager.setAdapter(adapter);
        // PageIDIdx is the index in PageNos that opens first.
        pager.setCurrentItem(BookInfo.PageIDIdx);
        // ViewPager does not fire onPageSelected when the requested item equals the current one
        // (0), so the listener is called by hand to set the title and BookPageNo for page 0.
        if (BookInfo.PageIDIdx == 0) new MyPageChangeListener().onPageSelected(0);
        SharedPreferences Prefs=getSharedPreferences(AppKey,Context.MODE_PRIVATE);
		boolean IsNightMode=Prefs.getBoolean("NightMode", false);
		if (IsNightMode)
			pager.setBackgroundColor(Color.BLACK);
		else
			pager.setBackgroundColor(Color.WHITE);
    }
    /**
     * Both overloads return the activity title, which onPageSelected sets to the visible
     * fragment's PageTitle; the view argument is not read.
     */
    String GetCurPageTitle(View v){
    	return (String)getTitle();
	};
    
	String GetCurPageTitle(){

		return (String)getTitle();
	};
    
	@Override
	public boolean onSearchRequested() {
		// "-1" asks for a search over the whole book rather than one page.
		return DoSearch("-1");
	};   
	
	/**
	 * Starts the system search UI with the last saved query filled in and selected, passing this
	 * book and the page number in appData so the search side knows its scope.
	 */
	boolean DoSearch(String PageNo) {
        Bundle appData = new Bundle();
        ArrayList<BookInfoClass> IA=new ArrayList<BookInfoClass>();
        IA.add(BookInfo);
        appData.putSerializable("BookInfoArray",IA);
        appData.putString("PageNo",PageNo);
        SharedPreferences Prefs=getSharedPreferences(AppKey,Context.MODE_PRIVATE);

        String LastQuery=Prefs.getString("SearchQuery","");
        startSearch(LastQuery, true, appData, false);
		return true;
	}
	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
	   getMenuInflater().inflate(R.menu.activity_page_view_rtl, menu); 
	   return super.onCreateOptionsMenu(menu); 
		 } 
		 @Override 
		public boolean onPrepareOptionsMenu(Menu menu) {
		    int CurItem=pager.getCurrentItem();
		    String PageNo=BookInfo.PageNos[CurItem];
			// A page counts as bookmarked when the key "MarkBookInfo#<BookKey>@<PageNo>" stores
			// the book's own key, e.g. key "MarkBookInfo#b1@12" holding "b1" for page 12 of book
			// b1.
			String MarkKey=App.getSharedString("MarkBookInfo#"+BookInfo.BookKey+"@"+PageNo, "");
			boolean IsMarkedCurPage=MarkKey.equals(BookInfo.BookKey);
			if (IsMarkedCurPage){
			   menu.findItem(R.id.menu_setbookmark).setVisible(false); 
			   menu.findItem(R.id.menu_clearbookmark).setVisible(true); 
			}else{
			   menu.findItem(R.id.menu_setbookmark).setVisible(true); 
			   menu.findItem(R.id.menu_clearbookmark).setVisible(false); 
			};
			
			// Only one of the night/day items is shown, so the menu always offers the opposite of
			// the current mode.
			boolean IsNightMode=App.getSharedBoolean("NightMode", false);
			if (IsNightMode){
			   menu.findItem(R.id.night_mode).setVisible(false); 
			   menu.findItem(R.id.day_mode).setVisible(true); 
			}else{
			   menu.findItem(R.id.night_mode).setVisible(true); 
			   menu.findItem(R.id.day_mode).setVisible(false); 
			};
			
			// A non-empty Query means the page was opened from a search result, so the search and
			// contents items are removed for this view.
			if ((Query!=null)&& !Query.equals("")){
				menu.removeItem( R.id.menu_Search_in_page);
				menu.removeItem( R.id.menu_Search_in_book);
				menu.removeItem( R.id.menu_toc_page);
			};
		return super.onPrepareOptionsMenu(menu); 
		}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    int CurItem=pager.getCurrentItem();
	    String PageNo=BookInfo.PageNos[CurItem];
	    
	    // Page indexes run opposite to the menu labels: "next" moves to a lower index and the
	    // first page is the highest index, so the bounds checks keep the move inside 0..count-1.
	    if ((item.getItemId()==R.id.menu_next_page)&&(CurItem>0))
	    	pager.setCurrentItem(CurItem-1, true);
	    if ((item.getItemId()==R.id.menu_prev_page)&&(CurItem<pager.getAdapter().getCount()-1))
	    	pager.setCurrentItem(CurItem+1, true);
	    if (item.getItemId()==R.id.menu_first_page)
	        pager.setCurrentItem(pager.getAdapter().getCount()-1, true);
	    if (item.getItemId()==R.id.menu_last_page)
	    	pager.setCurrentItem(0, true);
	    if (item.getItemId()==R.id.menu_Search_in_page)
		    DoSearch(PageNo);
	    if (item.getItemId()==R.id.menu_Search_in_book)
		    DoSearch("-1");
	    
	    // Each item id matches at most one of the checks below, so they are written as plain ifs
	    // rather than an else chain.
	    SharedPreferences preferences=getSharedPreferences(AppKey,Context.MODE_PRIVATE);
		if (item.getItemId()==R.id.night_mode) {
		   SharedPreferences.Editor editor=preferences.edit();
		   editor.putBoolean("NightMode", true);
		   editor.commit();
		   // The mode only takes effect after a restart, because the background colour is applied
		   // in onCreate.
		   RefreshCurPage();
		};
		if (item.getItemId()==R.id.day_mode) {
		   SharedPreferences.Editor editor=preferences.edit();
		   editor.putBoolean("NightMode", false);
		   editor.commit();
		   RefreshCurPage();
		};
		// The reader is closed before the contents screen opens, so going back from the contents
		// does not return here.
		if (item.getItemId()==R.id.menu_toc_page){
			finish();
			Intent intent=new Intent(this,BookIndexActivity.class);
			intent.putExtra("BookInfo",BookInfo);
			intent.putExtra("TocMediaType",MediaTypes.TEXT);
			startActivity(intent);
		}
		if (item.getItemId()==R.id.menu_setbookmark){
			// The scroll offset is stored with the bookmark so the page can reopen at the same
			// position.
			BookInfo.BookScrollPos=GetCurPagePos();
			BookInfo.SetSharedBookList(this, "Mark", GetCurPageTitle(), true);
			Toast.makeText(this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
			supportInvalidateOptionsMenu();
		};
		if (item.getItemId()==R.id.menu_clearbookmark){
			// BookPageNo is kept equal to the visible page by onPageSelected, so this removes the
			// current page's mark; the menu is then rebuilt to swap the set and clear items.
			App.RemoveSharedBookList(this, BookInfo.BookKey, BookInfo.BookPageNo, "Mark", true);
			Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
			supportInvalidateOptionsMenu();
		};
		if (item.getItemId()==R.id.menu_share){
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,GetCurPageTitle());
			sharingIntent.putExtra(Intent.EXTRA_TEXT, GetCurPageText().toString());
			startActivity(Intent.createChooser(sharingIntent, MyGetResources().getString(R.string.sharetext)));
		};
		return super.onOptionsItemSelected(item);
		 }

	/**
	 * The restarted activity receives only BookInfo, so Query is null in the new instance and the
	 * search items stay in its menu.
	 */
	void RefreshCurPage(){
		finish();
		Intent intent=new Intent(this,PageViewActivity.class);
		intent.putExtra("BookInfo",BookInfo);
	    startActivity(intent);
	}
	
	/**
	 * Loads the current page's HTML and strips it to plain text for sharing; on a read or parse
	 * failure it returns the text "Error" instead of throwing.
	 */
	CharSequence GetCurPageText(){
		String PageText;
		try {
			PageText=Html.fromHtml(BookInfo.GetPageContent(this, BookInfo.PageNos[pager.getCurrentItem()]).Content).toString();

		} catch (IOException e) {
			e.printStackTrace();
			PageText="Error";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			PageText="Error";
		}
		return PageText;
	}

	/**
	 * Reads the vertical scroll offset of the visible fragment's ScrollView, so the fragment's
	 * view must already exist.
	 */
	int GetCurPagePos(){
        Fragment CurFr=((MyPageAdapter)pager.getAdapter()).getCurrentFragment();
        View v=CurFr.getView();
        ScrollView PageScrollView = (ScrollView) v.findViewById(R.id.PageScrollView);
        return PageScrollView.getScrollY();
	}

	@Override
	public void onBackPressed() {
		// With no pages there is no current index to read, so nothing is saved as the last-read
		// position.
		if (BookInfo.PageNos.length>0){
		   BookInfo.BookPageNo=BookInfo.PageNos[pager.getCurrentItem()];
		   BookInfo.BookScrollPos=GetCurPagePos();
	       Fragment CurFr=((MyPageAdapter)pager.getAdapter()).getCurrentFragment();
	       View v=CurFr.getView();
		   BookInfo.SetSharedBookList(this, "Last", GetCurPageTitle(v), false);
		};
		// The position is saved before super.onBackPressed, which finishes the activity.
		super.onBackPressed();
	}

	class MyPageChangeListener implements ViewPager.OnPageChangeListener{
		  public MyPageChangeListener(){	  
		  }
		  /**
		   * Uses pos for the page number and the pager's current item for the fragment; both are 0
		   * in the manual call from onCreate.
		   */
		  public void onPageSelected(int pos){
			    String CurPageNo=BookInfo.PageNos[pos];
			    BookInfo.BookPageNo=CurPageNo;
			    MyWebFragment CurFr=((MyPageAdapter)pager.getAdapter()).getItem(pager.getCurrentItem());
			      CurFragment=CurFr;
			      // The title set here is what GetCurPageTitle returns for bookmarks and sharing;
			      // invalidating the menu re-runs the bookmark check for the new page.
			      setTitle(CurFr.PageTitle);
			      supportInvalidateOptionsMenu();
				};

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	     
				} 
				public void onPageScrollStateChanged(int state){
				}

	}

}
