/*
 * Lets the user tick books from the library and enter a query, then opens SearchActivity over the
 * ticked books. onCreate loads the book list and the "app" book through MyDBHelper, then builds
 * titles (IndexList) and cover drawables (ImageList) in BookList order. It shows the titles in a
 * checkable list whose rows carry the cover. The counter label, the select-all checkbox and item
 * clicks all read the list's checked positions through GetCheckedCount, and GetCheckedArray maps
 * those positions back to BookList. The search field is prefilled from the "SearchQuery"
 * preference, and TextChanged keeps the search button from accepting the untouched placeholder
 * text.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

public class SearchBookIndexActivity extends MyActivity {
	private GlobalApp App;
	MyTextView ltv;
	ArrayList<BookInfoClass> BookList	=	null;
	/**
	 * Kept parallel to BookList: index i here, in IndexList and in BookList refers to the same
	 * book.
	 */
	ArrayList<Drawable> ImageList = new ArrayList<Drawable>();
	ArrayList<String> IndexList = new ArrayList<String>();
	ArrayAdapter<String> MyListAdapter;
	MyEditText ET;
	/**
	 * Becomes true once the field holds restored or user text instead of the placeholder. The
	 * search button refuses to search while it is false.
	 */
	boolean TextChanged = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App	=	getApp();
        setContentView(R.layout.search_book_list_view);
        ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
        setTitle(MyGetResources().getString(R.string.Search));
        ltv=(MyTextView)findViewById(R.id.SelLB);
        ltv.setText(Html.fromHtml(MyGetResources().getString(R.string.search_nobook)+"<font color=red>"+GetCheckedCount()+"</font>"));
        // Tapping the label toggles the checkbox, which fires its change listener below and so
        // selects or clears every book.
        MyTextView tv = (MyTextView)findViewById(R.id.SelAllLB);
        tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)findViewById(R.id.SelAllCB);
				cb.toggle();
			}
		});

        MyDBHelper dbh = new MyDBHelper(this);
        BookInfoClass AppBook = App.FromBookKey(dbh, this, "app");

    	BookList = App.GetBookList(dbh, this);

    	MyResources Res=MyGetResources();

    	for( BookInfoClass BookInfo : BookList)
  		{
    		IndexList.add(BookInfo.Title);
    		Drawable DR;
    		try{
    		// The cover is read from "img/<BookKey>.jpg" through the app book. Any exception, such
    		// as a missing image or a non-numeric size string, falls back to the launcher icon at
    		// 75x75. setBounds is needed because setCompoundDrawables draws with the drawable's
    		// bounds.
    		DR = BookInfoClass.GetAppImage(dbh,AppBook,this,"img/"+BookInfo.BookKey+".jpg");
        	DR.setBounds(0,0,Integer.parseInt(Res.getString(R.string.BookImageWidth)), Integer.parseInt(Res.getString(R.string.BookImageHeight)));
    		}
    		catch(Exception e){
    			DR	=	MyGetResources().getDrawable(R.drawable.ic_launcher);
    			DR.setBounds(0,0,75,75);
    		}

    		ImageList.add(DR);
  		}
    	
        // Closed only after the loop, since each GetAppImage call uses the helper.
        dbh.close();
        
        String[] items = new String[IndexList.size()];
        IndexList.toArray(items);
        
        MyListAdapter = 
    	        new ArrayAdapter<String>(this,
    	                R.layout.search_book_list_item, items) {
    	            		public android.view.View getView(int position,
    	        					android.view.View convertView,
    	        					android.view.ViewGroup parent) {
    	        						View v	=	super.getView(position,convertView,parent);
    	        						MyCheckedTextView Title	=	(MyCheckedTextView)v.findViewById(R.id.book_list_title);
    	        						// The row's title is mapped back to its index by lookup.
    	        						// With duplicate titles, indexOf returns the first match,
    	        						// so those rows show the first one's cover.
    	        						int RealPos = IndexList.indexOf(MyListAdapter.getItem(position));
    	        						Title.setCompoundDrawables(null, null, ImageList.get(RealPos), null);
    	        				return v;
    	        				
    	        			};
    	            };

    	        MainList.setAdapter(MyListAdapter);
    	        MainList.requestFocus();
    	        
    	        MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View view,
							int position, long id) {
		        		// The list updates its checked state on click, so the counter is
		        		// recomputed afterwards.
		        		ltv.setText(Html.fromHtml(MyGetResources().getString(R.string.search_nobook)+"<font color=red>"+GetCheckedCount()+"</font>"));
					} ;
    	        	});
    	        

		CheckBox cb = (CheckBox)findViewById(R.id.SelAllCB);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
				// Every position is set to the checkbox's new state, and the counter is refreshed
				// after the loop.
				for (int i=0; i<IndexList.size(); i++){
					MainList.setItemChecked(i, isChecked);
				}
				ltv.setText(Html.fromHtml(MyGetResources().getString(R.string.search_nobook)+"<font color=red>"+GetCheckedCount()+"</font>"));
			} 
		});
		
		ET	=	(MyEditText)findViewById(R.id.SearchEditText);
		
		ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Runs on both gaining and losing focus. It clears the text only when it exactly
				// equals the placeholder string, and marks the field as changed.
				String EText	=	ET.getText().toString();
				String ResStr	=	MyGetResources().getString(R.string.search_phrase);
				if (EText.equals(ResStr)){
						ET.setText("");
						ET.setTextColor(Color.BLACK);
						TextChanged = true;
				}
				
			}
		});
		
		
	    SharedPreferences preferences = getSharedPreferences(App.getAppKey(), Context.MODE_PRIVATE);
	    String LastQuery = preferences.getString("SearchQuery", "");
	    // A restored query counts as changed, so it can be searched again without editing.
	    if (LastQuery != null && ! LastQuery.equals("")){
	    	ET.setTextColor(Color.BLACK);
			ET.setText(LastQuery);
			TextChanged = true;
	    }
		
		MyButton SBtn	=	(MyButton)findViewById(R.id.SearchBtn);
		SBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				String Query = ET.getText().toString();
						// Proceeds only when the query is non-blank and TextChanged is true. For
						// example, "  " or the untouched placeholder gives the search_noquery
						// alert.
						if (! ((Query.trim().equals("")) || ! TextChanged)){
							// A valid query with no book ticked shows search_nobooksel instead of
							// starting the search.
							if (GetCheckedCount() == 0){
									AlertDialog.Builder ADB = new AlertDialog.Builder(SearchBookIndexActivity.this);
									ADB.setTitle(R.string.alert).setMessage(R.string.search_nobooksel).
									setNeutralButton(MyGetResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}		
									});    	
									ADB.show();									
							}
							else{
								Intent ContentIntent = new Intent(SearchBookIndexActivity.this,SearchActivity.class);
								ContentIntent.putExtra(SearchManager.QUERY, Query);
								Bundle appData = new Bundle();
								// No "PageNo" is put in the bundle, so SearchActivity falls back
								// to "-1" and searches all pages.
								appData.putSerializable("BookInfoArray",GetCheckedArray());
								ContentIntent.putExtra(SearchManager.APP_DATA, appData);	      
								startActivity(ContentIntent);
							}
						}
									else{
										AlertDialog.Builder ADB = new AlertDialog.Builder(SearchBookIndexActivity.this);
										ADB.setTitle(R.string.alert).setMessage(R.string.search_noquery).
												setNeutralButton(MyGetResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}		
												});    	
										ADB.show();									
									}
				
				}
		    	
		});

    }
	
    @Override
    public boolean onSearchRequested() {
    	// Only moves focus to the search field. Returning true without calling super keeps the
    	// framework's search UI from opening.
    	EditText ET = (EditText)findViewById(R.id.SearchEditText);
        ET.requestFocus();
        return true;
    }
    
    int GetCheckedCount(){
    	ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
    	// The array may keep entries whose value is false for unticked rows, so only true values
    	// are counted. For example, {0:true, 2:false, 3:true} gives 2.
    	SparseBooleanArray checkedItems = MainList.getCheckedItemPositions();
    	int Cnt = 0;
		for (int i=0; i<checkedItems.size(); i++){
			if (checkedItems.valueAt(i))
				Cnt ++;
		}
		return Cnt;
    }
    
    ArrayList<BookInfoClass> GetCheckedArray(){
    	ArrayList<BookInfoClass> ChkList = new ArrayList<BookInfoClass>();
    	ListView MainList = (ListView)findViewById(R.id.Main_index_listView);
    	SparseBooleanArray checkedItems = MainList.getCheckedItemPositions();
		for (int i=0; i<checkedItems.size(); i++){
			if (checkedItems.valueAt(i))
				ChkList.add(BookList.get(checkedItems.keyAt(i)));
		}
		return ChkList;
    }
    
}
