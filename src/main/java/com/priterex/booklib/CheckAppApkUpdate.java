/*
 * Checks whether a newer build of the app is available and offers to install it. In the background
 * it reads the local version code from the database and asks the remote server for the current
 * one; any error or empty reply counts as no update. On completion a yes/no dialog is shown when
 * the remote code is higher; yes downloads the APK and hands it to the system installer, then
 * finishes the activity. Every path without an install reports false to TheListener.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.util.ArrayList;

public class CheckAppApkUpdate extends CheckUpdate
{
	AppInfoClass RemoteAppInfo ;

	public CheckAppApkUpdate (MainPageActivity myActivity, String tAppKey)
	{
		context = myActivity;
		AppKey = tAppKey;
	}

	@Override
	protected Boolean doInBackground(String... arg0) 
	{
		Boolean HasUpdate;
		try 
		{
			MyDBHelper dbh = new MyDBHelper(context);
			int LocalVerCode = dbh.GetAppVerCode(AppKey);
			dbh.close();
			
			// Sends the app key, request type and local version code as query parameters p, t and
			// v.
			String RemoteUrl= RemoteBaseUrl + "?p="+ AppKey + "&t="+ GlobalApp.UpdateRequestTypes.VERCODE +"&v=" + LocalVerCode;
			String Res = GetUrlGZipContent(RemoteUrl,pDlg.isShowing()).trim();
			if (Res.equals(""))
				HasUpdate= false;
			else 
			{
				// A non-numeric reply throws here and is handled as no update.
				int RemoteVerCode = Integer.parseInt(Res);
				HasUpdate = RemoteVerCode > LocalVerCode;
			}
		}
		catch (Exception e) 
		{
			//any failure (timeout etc.) is treated as no update
			e.printStackTrace();
			HasUpdate=false;
		}
	    return HasUpdate;
	}
	
	@Override
	public void onPostExecute(Boolean Updated) 
	{
		super.onPostExecute(Updated);
		if (pDlg!=null && pDlg.isShowing())
		{
			pDlg.dismiss();
		}
		// Only a strictly higher remote version code shows the dialog; otherwise the listener is
		// told nothing changed.
		if (Updated)
			ShowAlert(R.string.UpdateAppMessage);
		else
			if (TheListener != null)
				TheListener.Update(false);
	}
	
	void OnAlertYes() 
	{
		DownloadDialog barProgressDialog = new DownloadDialog(context, new DownloadStruct(context.MyGetResources().getString(R.string.AppUpdateTitle),-1,AppKey + "/app/",AppKey + ".apk",
				"http://www.booksite.example/android/link/?p="+AppKey + "/" + AppKey + ".apk",true), "-1");
	        barProgressDialog.SetOnDownloadCompletedListener(new DownloadDialog.DownloadCompletedListener() 
	        {
				@Override
				public void DownloadCompleted(ArrayList<DownloadStruct> dA)
				{
					DownloadStruct DS = dA.get(0);
					if (DS.Downloaded)
					{
						// Opens the downloaded file with the package-archive MIME type so the
						// system installer handles it, then closes this activity.
						Intent SetupIntent = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ DS.FilePath + DS.FileName)), "application/vnd.android.package-archive");
						context.startActivity(SetupIntent);
						context.finish();
					}
					else if (TheListener != null)
						TheListener.Update(false);
				}
		    	});
		barProgressDialog.show();
	}
	
	/**
	 * Also dismisses the progress dialog so it can be shown directly, not only from onPostExecute.
	 */
	public void ShowAlert(int MessID)
	{
		if (pDlg!=null && pDlg.isShowing())
		{
			pDlg.dismiss();
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.UpdateTitle);
		alertDialogBuilder.setMessage(MessID);
		alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
 			{
 				@Override
 				public void onClick(DialogInterface dialog,int id) 
 				{
		        	dialog.dismiss();
		        	OnAlertYes();
 				}
 			});
 		alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() 
 			{
 				@Override
 				public void onClick(DialogInterface dialog,int id) 
 				{
 					dialog.dismiss();
					if (TheListener != null)
						TheListener.Update(false);
 				}
 			});
 		AlertDialog alert = alertDialogBuilder.create();
 		alert.show();
	}
}
