/*
 * Checks a remote server for new book-list data for the current app key and, when some is found,
 * downloads and stores the app's pages. doInBackground sends a BOOKLIST request with the stored
 * date and version code. onPostExecute then either asks the user first (partial update) or goes
 * straight to OnAlertYes. OnAlertYes runs a second background task that sends an APPPAGES request
 * and passes it, with the fetched book list, to the database helper; it then refreshes the main
 * page's list on the UI thread. When a listener is set, it hears false if nothing is found, the
 * user declines, or the update returns -1 bytes, and true otherwise.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.priterex.booklib.db.MyDBHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

class CheckAppDataUpdate extends CheckUpdate{
	/**
	 * Filled by doInBackground from the BOOKLIST response and left null when the response is empty
	 * or the request fails. OnAlertYes is reached only after it holds at least one entry.
	 */
	ArrayList<BookInfoClass> RemoteBookList = null; 
	/**
	 * Replaced by the value UpdateAppData returns in OnAlertYes.
	 */
	Unreads ApplistUnreads = new Unreads();
	boolean partialUpdate; // true: ask for confirmation prior to update
	GlobalApp App;
	public CheckAppDataUpdate(MainPageActivity myActivity, boolean _partialUpdate){
		partialUpdate = _partialUpdate;
		context = myActivity;
		App = context.getApp();
		AppKey = App.getAppKey();
		MyDBHelper dbh = new MyDBHelper(context);
		// A partial update sends the date stored for this app with each request. A full update, or
		// a failed date lookup, sends an empty date instead.
		if (_partialUpdate)
		{
			try {
				CurDate = dbh.GetAppDate(AppKey);
			} catch (Exception error) {
				CurDate = "";
			}
		}else{
			CurDate = "";
		}
		// The local version code goes into every request as the v parameter.
		LocalVerCode = dbh.GetAppVerCode(AppKey);
		dbh.close();
	}
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean HasUpdate;
		try{
			// The query is p = app key, d = URL-encoded date, t = request type, v = version code.
			// Encoding keeps characters such as spaces or '+' in the date from breaking the query
			// string.
			String RemoteUrlBooks = RemoteBaseUrl + "?p=" + AppKey + "&d=" + URLEncoder.encode(CurDate, "UTF-8") +"&t=" +
					GlobalApp.UpdateRequestTypes.BOOKLIST + "&v=" + LocalVerCode;
			// A timeout is applied only when the progress dialog is already showing.
			String BookNewTags = GetUrlGZipContent(RemoteUrlBooks, pDlg.isShowing());
			if (BookNewTags == null || BookNewTags.equals("")){
					HasUpdate = false;
			}
			else{
				RemoteBookList = App.GetBookList(BookNewTags);
				// An update exists only if the parsed list has at least one book; any exception,
				// including one in parsing, reports no update.
				HasUpdate = RemoteBookList.size() > 0;
			}
	    }
	    catch(Exception e){
	    	HasUpdate = false; 
	    }
    	return HasUpdate;
	}

	@Override
	public void onPostExecute(Boolean Updated){
		super.onPostExecute(Updated);
		if (pDlg != null && pDlg.isShowing())
		    pDlg.dismiss();
		// Partial updates ask for confirmation first; full updates start downloading immediately.
		if (Updated)
			if (partialUpdate)
				ShowAlert(R.string.UpdateInfoMessage);
			else
				OnAlertYes();
		else{
			if (TheListener != null)
				TheListener.Update(false);
		}
	}
	public void ShowAlert(int MessID) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
			alertDialogBuilder.setTitle(R.string.UpdateTitle);
			alertDialogBuilder.setMessage(MessID);
			alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						if (TheListener != null)
							TheListener.Update(false);
					}
			});
			alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						OnAlertYes();
					}
			});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	void OnAlertYes(){
		// The same message string is also handed to the database helper along with the progress
		// dialog.
		final String DlgMess = context.MyGetResources().getString(R.string.downloading) + "...";
		pDlg = ProgressDialog.show(context, "", DlgMess, true);
		new AsyncTask<Integer, Integer, Long>() {
			@Override
			protected Long doInBackground(Integer... params) {
				MyDBHelper dbh = new MyDBHelper(context);
				dbh.pDlg = pDlg;
				dbh.DlgMess = DlgMess;
			    try {
					// Same query as the book-list check, but with the APPPAGES type; the list
					// fetched earlier goes along with it.
					String RemoteUrlBooks = RemoteBaseUrl + "?p=" + AppKey + "&d=" + URLEncoder.encode(CurDate, "UTF-8") +"&t=" +
							GlobalApp.UpdateRequestTypes.APPPAGES + "&v=" + LocalVerCode;
					ApplistUnreads = dbh.UpdateAppData(AppKey, RemoteBookList, RemoteUrlBooks, partialUpdate);
			    }
			    catch(Exception e){
			    	e.printStackTrace();
			    }
			    // Read after the try, so a byte count is returned even when the update threw;
			    // onPostExecute treats -1 as a failed update.
			    long TotalBytes = dbh.TotalUpdateBytes;
				dbh.close();
				
				// The list refresh touches views, so it is posted to the UI thread. It opens a
				// fresh helper because the one above is already closed.
				context.runOnUiThread ( 
					new Runnable() { 
					 @Override
					 public void run() {
						 MyDBHelper dbh = new MyDBHelper(context); 
						 context.FillBookList(dbh);
						 context.bookCounter = 1;
						 context.UpdatePageNos(dbh, pDlg, RemoteBookList, RemoteBookList.size());
						 dbh.close();
					 } 
					} 
				);
				return TotalBytes;
			}
			@Override
		    protected void onPostExecute(Long TotalUpdateBytes) {
				// The progress dialog shown in OnAlertYes is closed before either result dialog
				// appears.
				pDlg.dismiss();
				if (TotalUpdateBytes == -1){
					new AlertDialog.Builder(context)
			        .setCancelable(false)
			        .setTitle(R.string.error)
			        .setMessage(R.string.db_update_error)
			        .setNeutralButton(context.MyGetResources().getString(R.string.ok), 
			           new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int arg1) {
			        		  dialog.dismiss();
			        		  if (TheListener != null)
			  					TheListener.Update(false);

							} 
			           }).show();
				}
				else{
					new AlertDialog.Builder(context)
			        .setCancelable(false)
			        .setMessage(R.string.update_success)
			        .setNeutralButton(context.MyGetResources().getString(R.string.ok), 
			           new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int arg1) {
			        		   dialog.dismiss();
			        		   if (TheListener != null)
			        			   TheListener.Update(true);
						   } 
			           }).show();
				}
		    }
		}.execute();
	}

}
