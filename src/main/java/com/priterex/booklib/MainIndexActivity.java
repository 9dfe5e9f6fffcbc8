package com.priterex.booklib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

/**
 * Lists all books, a series, or the last-read or bookmarked places (ListType), and opens the one
 * tapped. The result code is the number of unread items cleared below it.
 */
public class MainIndexActivity extends MyActivity {
	GlobalApp App;
	ListView MainList;
	ArrayList<BookInfoClass> BookList;
	ArrayList<Drawable> ImageList = new ArrayList<Drawable>();
	BookInfoClass CurBook;
	int ListType;
	boolean IsPlaceList;
	int ClearedUnreads = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		App = getApp();
		setResult(0);
		MyResources Res = MyGetResources();

		ListType = getIntent().getIntExtra("ListType", R.string.toc_all_page);
		String MainTitle = getIntent().getStringExtra("MainTitle");
		setTitle(MainTitle != null ? MainTitle : Res.getString(ListType));

		IsPlaceList = (ListType == R.string.lastread || ListType == R.string.toc_bookmark);
		if (ListType == R.string.lastread) BookList = App.GetSharedBookList(this, "Last", false);
		else if (ListType == R.string.toc_bookmark) BookList = App.GetSharedBookList(this, "Mark", true);
		else if (ListType == R.string.toc_seir)
			BookList = BookInfoClass.GetSeirBookList(this, (ArrayList<String>) getIntent().getSerializableExtra("SeirList"));
		else BookList = App.GetBookList(this);

		MyDBHelper dbh = new MyDBHelper(this);
		BookInfoClass AppBook = App.FromBookKey(dbh, this, "app");
		for (BookInfoClass BookInfo : BookList) {
			Drawable DR;
			// As in SearchBookIndexActivity: a missing cover falls back to the launcher icon.
			try {
				DR = BookInfoClass.GetAppImage(dbh, AppBook, this, "img/" + BookInfo.BookKey + ".jpg");
				DR.setBounds(0, 0, Integer.parseInt(Res.getString(R.string.BookImageWidth)), Integer.parseInt(Res.getString(R.string.BookImageHeight)));
			} catch (Exception e) {
				DR = Res.getDrawable(R.drawable.ic_launcher);
				DR.setBounds(0, 0, 75, 75);
			}
			ImageList.add(DR);
		}
		dbh.close();

		MainList = (ListView) findViewById(android.R.id.list);
		MainList.setAdapter(new ArrayAdapter<BookInfoClass>(this, R.layout.list_view_item, R.id.item_title, BookList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				BookInfoClass BookInfo = BookList.get(position);
				TextView Title = (TextView) v.findViewById(R.id.item_title);
				Title.setCompoundDrawables(null, null, ImageList.get(position), null);
				// Saved places show the saved page title under the book title.
				Spanned S = App.GetUnreadSpan(BookInfo.Title, IsPlaceList ? 0 : BookInfo.Unreads.All());
				if (IsPlaceList) S = App.GetMenuDescSpan(S, BookInfo.MarkTitle);
				Title.setText(S);
				return v;
			}
		});
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CurBook = BookList.get(position);
				Intent intent;
				if (IsPlaceList) {
					// As ReadActivity does: the last-read place is read again, since reading moves it.
					if (ListType == R.string.lastread)
						CurBook.UpdateSharedBookInfo(getSharedPreferences(App.getAppKey(), Context.MODE_PRIVATE), "Last");
					intent = new Intent(MainIndexActivity.this, PageViewActivity.class);
					intent.putExtra("BookInfo", CurBook);
					startActivity(intent);
				} else if (CurBook.NeedMediaSelect(MainIndexActivity.this)) {
					intent = new Intent(MainIndexActivity.this, MediaSelectActivity.class);
					intent.putExtra("BookInfo", CurBook);
					startActivityForResult(intent, ActivityResult.FROM_MEDIA_SELECT.value());
				} else {
					intent = new Intent(MainIndexActivity.this, BookIndexActivity.class);
					intent.putExtra("BookInfo", CurBook);
					intent.putExtra("TocMediaType", CurBook.GetMediaType());
					startActivityForResult(intent, ActivityResult.FROM_BOOK_INDEX.value());
				}
			}
		});
	}

	/**
	 * MediaSelectActivity has already saved its counts and sends the book's Unreads back; a
	 * contents list's count is charged here, as MediaSelectActivity does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0) return;
		if (requestCode == ActivityResult.FROM_BOOK_INDEX.value()) {
			CurBook.Unreads.MinusUnreads(resultCode, (MediaTypes) data.getSerializableExtra("TocMediaType"));
			CurBook.UpdateUnread(this);
			App.AllUnreads = App.AllUnreads - resultCode;
		} else CurBook.Unreads = (Unreads) data.getSerializableExtra("Unreads");
		ClearedUnreads += resultCode;
		setResult(ClearedUnreads);
		MainList.invalidateViews();
	}
}
