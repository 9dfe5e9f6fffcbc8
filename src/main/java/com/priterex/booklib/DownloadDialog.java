/*
 * Shows a horizontal progress dialog while downloading a list of files one after another through
 * the system DownloadManager. show checks that external storage is mounted. startdownload then
 * enqueues the entry at CurDownloadIndex and starts a timer that polls its progress every 100 ms.
 * When the polled byte counts match, the entry is marked downloaded or not, and nextdownload
 * either moves to the next entry or, after the last, dismisses and hands the whole list to the
 * completion listener. Files already on disk are skipped, and the back key offers a choice of how
 * to stop.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadDialog extends ProgressDialog {
	private DownloadManager dm;
	public interface DownloadCompletedListener{
		void DownloadCompleted(ArrayList<DownloadStruct> DA);
	}
	DownloadCompletedListener downloadCompletedListener;
	/**
	 * Id of the currently enqueued download; reset to 0 after it is removed.
	 */
	long QueueID = 0;
	ArrayList<DownloadStruct> DA;
	MyActivity PageContext;
	Timer myTimer = null;
	/**
	 * Index into DA of the entry being downloaded; it only moves forward.
	 */
	int CurDownloadIndex = 0;
	/**
	 * Set only by the single-entry constructor, from that entry's flag; the list constructor
	 * leaves it false.
	 */
	boolean IsApp = false;
	String CurBookKey;

	public DownloadDialog(MyActivity context, ArrayList<DownloadStruct> _DA, String _CurBookKey) {
		super(context);
		PageContext = context;
		DA = _DA;
		CurBookKey = _CurBookKey;
		Init();
	}
	public DownloadDialog(MyActivity context, DownloadStruct DS, String _CurBookKey) {
		super(context);
		PageContext = context;
		DA = new ArrayList<DownloadStruct>();
		DA.add(DS);
		IsApp = DS.IsApp;
		CurBookKey = _CurBookKey;
		Init();
	}
	void SetOnDownloadCompletedListener(DownloadCompletedListener dcl){
		downloadCompletedListener = dcl;
	}
	void Init(){
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.setProgress(0);
        // The maximum starts at 100 and is replaced by the real total size once a poll reports a
        // positive one.
        this.setMax(100);
        this.setCanceledOnTouchOutside(false);
        
	}
	@Override
	public void show(){
	    // Files are written under the external storage directory, so without mounted storage
	    // nothing starts and only an error dialog is shown.
	    boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (isSDPresent){
			super.show();
	        startdownload();
		}else{
			new AlertDialog.Builder(PageContext)
	        .setCancelable(false)
	        .setTitle(R.string.error)
	        .setMessage(R.string.sd_error)
	        .setNeutralButton(PageContext.MyGetResources().getString(R.string.ok), 
	           new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int arg1) {
	        		   dismiss();
					} 
	           }).show();
		}

	}
	@Override
	public void dismiss(){
		super.dismiss();
	}
	@Override
	public void onBackPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.sure_canceldownload);
		// Yes stores a per-book flag under "UpdateDownList" plus the book key and closes the
		// dialog, leaving the timer and the queued download as they are, without calling the
		// listener.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	GlobalApp App = PageContext.getApp();
		    	App.putSharedBoolean("UpdateDownList" + CurBookKey, true);
		    	dialog.dismiss();
		        dismiss();
		    }
		});
		// No stops polling, removes the current download from the manager and reports the list to
		// the listener, with entries finished so far marked.
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (myTimer != null)
		    		myTimer.cancel();
		    	myTimer = null;
		    	dm.remove(QueueID);
		    	QueueID = 0;
		    	dialog.dismiss();
		        dismiss();
		        downloadCompletedListener.DownloadCompleted(DA);
		    }
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void nextdownload(){
		// Example: with three entries, indices 0 and 1 advance; at index 2 (size minus one) the
		// list is finished. Skipped existing files arrive here straight from startdownload, so the
		// two methods call each other once per present file.
		if (CurDownloadIndex >= DA.size() - 1){
			dismiss();
			downloadCompletedListener.DownloadCompleted(DA);
		}else{
			CurDownloadIndex++;
			startdownload();
		}
	}
	public void startdownload(){
        final String Title = DA.get(CurDownloadIndex).Title;
		setProgress(0);
        setMessage(PageContext.MyGetResources().getString(R.string.downloading) + " " + Title + "...");
        setTitle(Title);
		String TheUrl = DA.get(CurDownloadIndex).Url;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(TheUrl));
		String RootPath = DA.get(CurDownloadIndex).FilePath;
		
		String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    File TheDir = new File(SDPath + "/" + RootPath);
	    if (!TheDir.exists())
	    	TheDir.mkdirs();
		
	    // Existing files are skipped, except for app packages which are downloaded again
	    File TheFile = new File(SDPath + "/" + RootPath + "/" + DA.get(CurDownloadIndex).FileName);
	    if (TheFile.exists()){
	    	if (!IsApp){
		    	nextdownload();
		    	return;
	    	}
	    	else{
	    		TheFile.delete();
	    	}
		}
		request.setDestinationUri(Uri.fromFile(TheFile))
				  .setTitle(Title).setDescription("");
		dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		QueueID  = dm.enqueue(request);
		
		// The first poll runs immediately, then every 100 ms on the timer's own thread.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		},0 , 100);
	}
	// Polls the download manager for the progress of the current download
	private void TimerMethod() {
		try{
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(QueueID); 
    
			Cursor cursor = dm.query(q);
			// A download that failed, or was removed (no row), ends here too, not downloaded.
			boolean Failed = !cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
			// Failed or missing downloads read as 0 of 0 bytes, which makes the equality below
			// true and ends polling for this entry.
			int bytes_downloaded = Failed ? 0 : cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			int bytes_total = Failed ? 0 : cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			cursor.close();
			
    
			// Example: 5000 of 5000 bytes ends the entry as downloaded; 1200 of 5000 sets max to
			// 5000 and progress to 1200, and polling continues.
			if(bytes_downloaded==bytes_total){
			    myTimer.cancel();
			    myTimer = null;
			    DA.get(CurDownloadIndex).Downloaded = !Failed;
				setProgress(bytes_downloaded);
				// The next download sets the dialog's views, so it starts on the UI thread.
				PageContext.runOnUiThread(new Runnable() {
					public void run() {
						nextdownload();
					}
				});
			}else{
			    // The total size can be unknown early on, so the maximum is replaced only by a
			    // positive size.
			    if (bytes_total > 0)
			    	setMax(bytes_total);
				setProgress(bytes_downloaded);
			}
		}
		catch (Exception Ex){
			Ex.printStackTrace();
		}

	}
}
