/*
 * Runs a text search over the books passed in the search intent's app-data bundle and shows the
 * hits in a list. onCreate reads the query plus the "BookInfoArray" and "PageNo" extras, wires the
 * result adapter and the stop/start button, and starts a search only when a non-empty query and
 * the bundle are both present. DoSearch sets the title, saves the query under "SearchQuery" in the
 * app's private preferences and starts a SearchClass task over BookInfoArray. ResList is the list
 * the adapter displays, and tapping a hit opens PageViewActivity at that hit's page.
 */
package com.priterex.booklib;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SearchActivity extends MyActivity {

	String Query;
	ListView ResultList;
	ArrayAdapter<SearchClass.SearchResultClass> ListAdapter;
	ArrayList<SearchClass.SearchResultClass> ResList;
	SearchClass SearchTask;
	MyButton StopBtn;
	ArrayList<BookInfoClass> BookInfoArray = null;
	MyEditText ET; 
	
	


	@Override
	protected void onPause(){
		super.onPause();
	}
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.search_view);
       
       findViewById(R.id.MainLayout).requestFocus();
       
       ResultList	=	(ListView)findViewById(android.R.id.list);


       Query = getIntent().getStringExtra(SearchManager.QUERY);
       
       ResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Intent intent = new Intent(SearchActivity.this,PageViewActivity.class);
				// The hit's page number is written into the BookInfo object held by the result, so
				// the viewer opens at that page.
				BookInfoClass CurBookInfo = ResList.get(position).BookInfo;
				CurBookInfo.BookPageNo = ResList.get(position).PageNo;
    			intent.putExtra("BookInfo",CurBookInfo);
    			intent.putExtra("Query",Query);
    	        startActivity(intent);
			} 	
			 

       });
       
  		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		String PageNo = "-1";
		if (appData != null){
			BookInfoArray = (ArrayList<BookInfoClass>)appData.getSerializable("BookInfoArray");
			PageNo = appData.getString("PageNo", "-1");
		}
       StopBtn=(MyButton)findViewById(R.id.StopBtn);
       StopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ET = (MyEditText)findViewById(R.id.SearchEditText);
            			// The button text doubles as the running state: DoSearch sets it to
            			// "stop", so that text means a task was started and pressing cancels it
            			// and switches the label back to "start".
            			if (StopBtn.getText().equals(MyGetResources().getString(R.string.stop))){
            				SearchTask.cancel(true);
            				StopBtn.setText(R.string.start);
            				ET.requestFocus();
            			}
            			// As in onNewIntent, a search needs a book list.
            			else if (BookInfoArray != null){
            				ResultList.requestFocus();
            				String PageNo = "-1";
            				// A restarted search reuses the page restriction from the original
            				// bundle, or "-1" when there is none.
            				if (appData != null){
            					PageNo = appData.getString("PageNo", "-1");
            				}
            				DoSearch(ET.getText().toString(),PageNo);
            				StopBtn.setText(R.string.stop);
            			}
            			}
       });
       
       
       ResList = new ArrayList<SearchClass.SearchResultClass>();
       ListAdapter = new ArrayAdapter<SearchClass.SearchResultClass>(this, R.layout.search_res_item, R.id.res_text, ResList) 
       		{
			
    	   public android.view.View getView(int position,
    			   android.view.View convertView,
    			   android.view.ViewGroup parent) {
    		   View v	=	super.getView(position,convertView,parent);
    		   MyTextView TheText	=	(MyTextView)v.findViewById(R.id.res_text);
    		   MyTextView Title	=	(MyTextView)v.findViewById(R.id.res_title);
    		   MyTextView ThePage	=	(MyTextView)v.findViewById(R.id.res_page);
    		   // With several books, each row shows "book title/result title" and the page in its
    		   // own view. With one book, the page is appended to the text line and the separate
    		   // page view is taken out of the row's RelativeLayout.
    		   if (BookInfoArray.size() > 1){
    			   Title.setText(ResList.get(position).BookInfo.Title+"/"+ResList.get(position).ResTitle);
    			   ThePage.setText(ResList.get(position).PageNo);
    		       TheText.setText(Html.fromHtml(ResList.get(position).ResLine)); 
    		   }
    		   else{
    			   Title.setText(ResList.get(position).ResTitle);
			       TheText.setText(Html.fromHtml(ResList.get(position).ResLine+"("+MyGetResources().getString(R.string.page)+" "+ResList.get(position).PageNo+")"));
			       RelativeLayout Rv = (RelativeLayout)v;
			       Rv.removeView(ThePage);
    		   }
    		   return v;
    	   };
    	   
		}; 

		
		ResultList.setAdapter(ListAdapter);

		ResultList.requestFocus();
		
	    // A search starts at once only when the intent carries both a non-empty query and the
	    // app-data bundle. Otherwise the list stays empty until the button is pressed.
	    String query = getIntent().getStringExtra(SearchManager.QUERY);
	    if (query != null && !query.equals("") && appData != null){
	    	DoSearch(query, PageNo);
	    }
    }

    void DoSearch(String query, String PageNo){
       	Query = query; 
	    // With one book the title names it. With, say, three books the title shows the count 3
	    // followed by the "book" string.
	    String SearchingStr  =  MyGetResources().getString(R.string.Searching) + " \"" + query + " \" ";
     	 if (BookInfoArray.size() == 1){
    		 setTitle(SearchingStr + " - \"" + BookInfoArray.get(0).Title +"\"");
    	 }
    	 else{
    		 setTitle(SearchingStr+ " - \"" + BookInfoArray.size() + "\""+
	    	  MyGetResources().getString(R.string.book)); 	 
    	 }
     	 
 		// "-1" means no page restriction. Any other value is appended to the title as a page
 		// label.
 		if (! PageNo.equals("-1")){
 			setTitle(getTitle() + " " + MyGetResources().getString(R.string.page) + " " + PageNo);
		}
 		
 		// commit writes synchronously, and the query saved under "SearchQuery" is what the
 		// book-picker screen restores into its search field.
 		SharedPreferences preferences = getSharedPreferences(getApp().getAppKey(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("SearchQuery", query);
		editor.commit();
  
        ET = (MyEditText)findViewById(R.id.SearchEditText);
        ET.setText(query);
        MyButton StopBtn=(MyButton)findViewById(R.id.StopBtn);
        StopBtn.setText(R.string.stop);
        // A new task is created for each search and replaces the field, so the stop button and
        // back key cancel the latest one.
        SearchTask	=	new SearchClass(this,BookInfoArray,PageNo);
        SearchTask.execute(new String[] {query});

	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets later getIntent calls see this search rather than the one that
        // created the activity.
        setIntent(intent);
        // A new search delivered to the running activity
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	    		

	    	String query = intent.getStringExtra(SearchManager.QUERY);
	     	 if (BookInfoArray != null){
	        	// Searches delivered this way always cover all pages ("-1").
	        	DoSearch(query,"-1");
	    	 }
        }
    }

    @Override
    public void onBackPressed(){
    	// SearchTask is null when no search has been started yet.
    	if (SearchTask != null){
    		SearchTask.cancel(true);
    	}
    	super.onBackPressed();
    }


    @Override
    public boolean onSearchRequested() {
    	// Focus moves to the in-page search field. The method doesn't call super, so the
    	// framework's search UI isn't shown.
    	ET = (MyEditText)findViewById(R.id.SearchEditText);
        ET.requestFocus();
        return true;
    }	

}
