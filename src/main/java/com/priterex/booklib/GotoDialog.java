/*
 * Builds a jump-to-page dialog. One spinner lists the books from the app's book list, and a second
 * lists the chosen book's page numbers. Selecting a book refills the page spinner through
 * BookListSelectionChanged. The Go button copies the chosen page into that book's info and opens
 * PageViewActivity with it. With a single book, its pages are loaded at once.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GotoDialog extends DialogFragment {
	GlobalApp App;
	ArrayList<BookInfoClass> AddressList = null;
	View GoToView;
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		App = ((MyActivity)getActivity()).getApp();
		AddressList = App.GetBookList((MyActivity)getActivity());
		// Spinner labels are the book titles in list order, so a spinner position indexes
		// AddressList directly.
		String[] TitleList = new String[AddressList.size()];
		for (int i = 0; i < AddressList.size(); i++){
			TitleList[i] = AddressList.get(i).Title;
		}

		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		GoToView = inflater.inflate(R.layout.goto_page, null);
		Spinner BookList = (Spinner) GoToView.findViewById(R.id.goto_booklist);
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ArrayAdapter aa = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, TitleList);
		BookList.setAdapter(aa);
		
		BookList.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	try {
					BookListSelectionChanged(position);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }

		});
		
		builder.setView(GoToView)
	    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(getActivity(), PageViewActivity.class);
				BookInfoClass BookInfo;
				// With one book the spinner has been removed from the layout, so the first entry
				// is used instead of a spinner position.
				if (AddressList.size() > 1){
					Spinner BookList = (Spinner) GoToView.findViewById(R.id.goto_booklist);
					BookInfo = AddressList.get(BookList.getSelectedItemPosition());
				}
				else
					BookInfo = AddressList.get(0);
				Spinner PageListView = (Spinner) GoToView.findViewById(R.id.goto_pagelist);
				// The selected page text is stored as BookPageNo before the whole info object is
				// put in the intent as the "BookInfo" extra.
				BookInfo.BookPageNo = PageListView.getSelectedItem().toString();
				intent.putExtra("BookInfo", BookInfo);
				startActivity(intent);
	    	}
	    })
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		GotoDialog.this.dismiss();
	    	}
    	});
		// With a single book, the book selector is hidden and its pages are shown directly
		if (AddressList.size() == 1){
			try {
				BookListSelectionChanged(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		((LinearLayout)GoToView).removeView(GoToView.findViewById(R.id.textView1));
    		((LinearLayout)GoToView).removeView(BookList);
		}
		return builder.create();
	}
	void BookListSelectionChanged(int pos) throws UnsupportedEncodingException{
		BookInfoClass CurBookInfo = AddressList.get(pos);
		// FillPageNos loads this book's page numbers into PageNos before the loop reads them.
		CurBookInfo.FillPageNos((MyActivity)getActivity());
		ArrayList<String> PageList = new ArrayList<String>();
		// Each page is inserted at the front, so the spinner shows PageNos in reverse order; pages
		// 1, 2, 3 appear as 3, 2, 1.
		for(String PageNo : CurBookInfo.PageNos){
            PageList.add(0, PageNo);
		}
		Spinner PageListView = (Spinner) GoToView.findViewById(R.id.goto_pagelist);
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ArrayAdapter aa = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, PageList);
		// Setting a new adapter replaces the previous book's pages in the spinner.
		PageListView.setAdapter(aa);

	}
}
