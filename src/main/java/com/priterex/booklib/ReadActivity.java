/*
 * Builds the app's main reading menu as a list whose entries depend on string-resource flags and
 * on how many books the app holds, then sends each tap to the matching contents, index, reader or
 * dialog screen. onResume reloads the last-read and bookmark lists, which both the row renderer
 * and the click handler use to grey out or short-cut empty and single-entry lists. The unread
 * total in App is shown on the contents rows and is reduced when a contents screen started for a
 * result returns a positive count.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ReadActivity extends MyActivity {
	GlobalApp App;
	ListView MainList;
	/**
	 * Both lists are null until onResume, which always runs after onCreate and before the list's
	 * first layout, so getView and clicks see loaded lists.
	 */
	ArrayList<BookInfoClass> LastReadList= null;
	ArrayList<BookInfoClass> BookmarkList= null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.list_view);
        App=getApp(); 
        MyResources Res= MyGetResources();
        
        int MenuTitleID=getIntent().getIntExtra("MenuTitleID", R.string.app_name);
        setTitle(Res.getString(MenuTitleID));
        
        final String ReadBookKey=getIntent().getStringExtra("ReadBookKey");
        final ArrayList<MyMenuItemInfo> MainItems =new  ArrayList<MyMenuItemInfo>();
        // The contents entries are added only when the resource flag is "1"; with more than one
        // book the menu offers the full contents, series contents and an optional "arts" book, and
        // with one book just that book's index.
        if (Res.getString(R.string.ReadActivityHasIndexMenu).equals("1")){
        if (App.NoBooks>1){
        	// A non-empty ReadBookKey narrows the contents entry to that single book instead of
        	// the alphabetical book list.
        	if ((ReadBookKey!=null)&&!ReadBookKey.equals("")){
        		MyMenuItemInfo myMenuItem=new MyMenuItemInfo(MenuAction.READBOOK, Res.getString(R.string.toc_all_page),Res.getString(R.string.toc_all_page_desc), R.drawable.list);
        		   myMenuItem.setKey(ReadBookKey);
        	    MainItems.add(myMenuItem);
        	}else{
           	   MainItems.add(new MyMenuItemInfo(MenuAction.BOOKALPHA, Res.getString(R.string.toc_all_page),Res.getString(R.string.toc_all_page_desc), R.drawable.list));
           	};
        	MainItems.add(new MyMenuItemInfo(MenuAction.BOOKSEIR, Res.getString(R.string.toc_seir),Res.getString(R.string.toc_seir_desc), R.drawable.list));
           	
           	// The "arts" entry appears only when a book with that key can be loaded.
           	BookInfoClass Arts=App.FromBookKey(this, "arts");
            if (Arts!=null){
               MyMenuItemInfo myMenuItem=new MyMenuItemInfo(MenuAction.BOOK, Res.getString(R.string.toc_arts),Res.getString(R.string.toc_arts_desc), R.drawable.list);
                  myMenuItem.setKey("arts");
 		          MainItems.add(myMenuItem);
             };
        }else{
       	   MainItems.add(new MyMenuItemInfo(MenuAction.INDEX, Res.getString(R.string.toc_page),Res.getString(R.string.toc_page_desc), R.drawable.list));
       	};
        };
        
        if (Res.getString(R.string.ReadActivityHasGotoMenu).equals("1"))
           	   MainItems.add(new MyMenuItemInfo(MenuAction.GOTO, Res.getString(R.string.gotopart),Res.getString(R.string.gotopart_desc), R.drawable.gotob));
        
	    // Last-read and bookmark entries are always present, whatever the flags.
	    MainItems.add(new MyMenuItemInfo(MenuAction.LASTREAD, Res.getString(R.string.lastread),Res.getString(R.string.lastread_desc), R.drawable.lastread));
	    MainItems.add(new MyMenuItemInfo(MenuAction.BOOKMARK, Res.getString(R.string.toc_bookmark),Res.getString(R.string.toc_bookmark_desc), R.drawable.bookmark));

        MainList=(ListView)findViewById(android.R.id.list);
        MainList.setAdapter(new ArrayAdapter<MyMenuItemInfo>(this,R.layout.list_view_item,R.id.item_title,MainItems){
        	public View getView(int position, View convertView, ViewGroup parent){
        		MyResources Res=MyGetResources();
        		MyMenuItemInfo CurItem=MainItems.get(position);
        	    Drawable DR= Res.getDrawable(CurItem.IconResID);
        	    // setCompoundDrawables draws with the drawable's bounds rather than its intrinsic
        	    // size, so the icon is sized to 128x128 pixels here.
        	    DR.setBounds(0, 0, 128, 128);
        	    View v=super.getView(position, convertView, parent);
        	    TextView Title=(TextView)v.findViewById(R.id.item_title);
       	        Title.setCompoundDrawables(null, null, DR, null);
       	        
       	        // Rows are matched by icon, so the last-read and bookmark rows turn grey when
       	        // their list is empty and every other row is black.
       	        if (CurItem.IconResID==R.drawable.lastread&&LastReadList.size()==0)
         	        Title.setTextColor(Color.GRAY);
       	        else if (CurItem.IconResID==R.drawable.bookmark&&BookmarkList.size()==0)
         	        Title.setTextColor(Color.GRAY);
       	        else 
       	           Title.setTextColor(Color.BLACK);
       	        // The unread count badge is added first and the description span is then applied
       	        // to that text, so both appear on the contents rows.
       	        if (App.AllUnreads>0){
       	        	if (CurItem.Action==MenuAction.READBOOK
       	        	|| CurItem.Action==MenuAction.BOOKALPHA
       	        	|| CurItem.Action==MenuAction.INDEX)
           	          Title.setText(App.GetUnreadSpan(Title.getText(),App.AllUnreads));
       	        }
       	        if (CurItem.Desc!=null)
                  Title.setText(App.GetMenuDescSpan(Title.getText(),CurItem.Desc));
	    	    
        		return v;
        	};
        });
	    
	    MainList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    	    public void onItemClick(AdapterView<?> parent, View I, int position, long id){
    	    	MyMenuItemInfo CurItem=MainItems.get(position);
                // INDEX opens the first book in the list, going to media selection first when the
                // book needs it; INDEX matches none of the branches below, so only this block runs
                // for it.
                if (CurItem.Action==MenuAction.INDEX){
        	        BookInfoClass BookInfo=App.GetBookList(ReadActivity.this).get(0);
        	        if (BookInfo.NeedMediaSelect(ReadActivity.this)){
        	              Intent intent=new Intent(ReadActivity.this, MediaSelectActivity.class);
        	              intent.putExtra("BookInfo",BookInfo);
        	              startActivity(intent);
        	        }else{
        	             Intent intent=new Intent(ReadActivity.this, BookIndexActivity.class);
          	             intent.putExtra("BookInfo",BookInfo);
          	             intent.putExtra("TocMediaType",BookInfo.GetMediaType());
                         startActivity(intent);
        	        };
                };
    	    	// Empty lists only show a toast; a single entry opens it directly in the reader;
    	    	// longer lists fall through to the list screen below.
    	    	if (CurItem.Action==MenuAction.BOOKMARK&&BookmarkList.size()==0){
      		          Toast.makeText(ReadActivity.this, R.string.bookmark_empty, Toast.LENGTH_SHORT).show();
    	        }else if (CurItem.Action==MenuAction.LASTREAD&&LastReadList.size()==0){
      		          Toast.makeText(ReadActivity.this, R.string.lastread_empty, Toast.LENGTH_SHORT).show();
    	        }else if (CurItem.Action==MenuAction.LASTREAD&&LastReadList.size()==1){
                      SharedPreferences Prefs=getSharedPreferences(App.getAppKey(),Context.MODE_PRIVATE);
		              // Only the single last-read entry is refreshed from the stored preferences
		              // before opening; the single bookmark below is opened as held in the list.
		              LastReadList.get(0).UpdateSharedBookInfo(Prefs, "Last");          
                         Intent intent=new Intent(ReadActivity.this,PageViewActivity.class); 
                         intent.putExtra("BookInfo",LastReadList.get(0));
        	  	         startActivity(intent);
                }else if (CurItem.Action==MenuAction.BOOKMARK&&BookmarkList.size()==1){
                         Intent intent=new Intent(ReadActivity.this,PageViewActivity.class); 
                         intent.putExtra("BookInfo",BookmarkList.get(0));
        	  	         startActivity(intent);
    	    	}else{
    	    	  // Series and single-book contents are started for a result so that
    	    	  // onActivityResult can subtract the pages read there from the unread total.
    	    	  if (CurItem.Action==MenuAction.BOOKSEIR){
	        	        Intent intent=new Intent(ReadActivity.this, BookIndexActivity.class);
	        	        intent.putExtra("BookInfo",App.FromBookKey(ReadActivity.this, "seir"));
	        	        intent.putExtra("TocMediaType",MediaTypes.SEIR);
		                startActivityForResult(intent,ActivityResult.FROM_MAIN_INDEX.value());
    	    	  };
    	    	  if (CurItem.Action==MenuAction.BOOK){
	        	        Intent intent=new Intent(ReadActivity.this, BookIndexActivity.class);
 	        	        BookInfoClass Arts=App.FromBookKey(ReadActivity.this, "arts");
 	        	        intent.putExtra("BookInfo",Arts);
 	        	        intent.putExtra("TocMediaType",Arts.GetMediaType());
		                startActivity(intent);
    	    	  };
    	    	  if (CurItem.Action==MenuAction.READBOOK){
	        	        Intent intent=new Intent(ReadActivity.this, BookIndexActivity.class);
	        	        intent.putExtra("BookInfo",App.FromBookKey(ReadActivity.this, CurItem.getKey()));
	        	        intent.putExtra("TocMediaType",MediaTypes.SEIR);
		                startActivityForResult(intent,ActivityResult.FROM_MAIN_INDEX.value());
    	    	  };
    	        // Alphabetical, last-read and bookmark lists share MainIndexActivity and differ
    	        // only in the ListType string id they pass.
    	        if (CurItem.Action==MenuAction.BOOKALPHA
    		    ||  CurItem.Action==MenuAction.LASTREAD
    		    ||  CurItem.Action==MenuAction.BOOKMARK){
	        	        Intent intent=new Intent(ReadActivity.this, MainIndexActivity.class);
	        	        if (CurItem.Action==MenuAction.BOOKALPHA){
	        	           intent.putExtra("ListType",R.string.toc_all_page);
	         	           startActivity(intent);
	        	        }else	    
		                { //LASTREAD and BOOKMARK MENUS
		        	       if (CurItem.Action==MenuAction.LASTREAD) intent.putExtra("ListType",R.string.lastread);
		        	       if (CurItem.Action==MenuAction.BOOKMARK) intent.putExtra("ListType",R.string.toc_bookmark);
		       	    	   startActivity(intent);
		                };
                }else 
                   if (CurItem.Action==MenuAction.GOTO){
                	  DialogFragment GoToFragment=new GotoDialog();
                      GoToFragment.show(ReadActivity.this.getSupportFragmentManager(), MyGetResources().getString(R.string.gotopart));
                   };

    	    	};
    	    };
	    });
    }

    
	/**
	 * The result code carries the number of items read, e.g. AllUnreads 10 and a result of 3 leave
	 * 7; the positive check skips RESULT_CANCELED (0) and RESULT_OK (-1).
	 */
	protected void onActivityResult(int reqCode, int UnReadCount, android.content.Intent data){
       super.onActivityResult(reqCode,UnReadCount,data);
       if (reqCode==ActivityResult.FROM_MAIN_INDEX.value() && UnReadCount>0){
           App.AllUnreads=App.AllUnreads-UnReadCount;
           // Redrawing the rows recomputes the unread badges from the new total.
           if (MainList!=null) MainList.invalidateViews();
        }
    };


	@Override
	protected void onResume() {
		if (LastReadList!=null)
            LastReadList.clear();
        // Both lists are reloaded on every resume so changes made in the reader, such as new
        // bookmarks or the last-read page, appear when returning here.
        LastReadList=App.GetSharedBookList(this, "Last",false);

		if (BookmarkList!=null)
        BookmarkList.clear();
        BookmarkList=App.GetSharedBookList(this, "Mark",true);
 
	    super.onResume();
        // Redraws the rows so the grey and black colours match the freshly loaded lists.
        if (MainList!=null) MainList.invalidateViews();
	}
}
