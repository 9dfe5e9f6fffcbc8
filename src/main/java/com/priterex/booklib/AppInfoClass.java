/*
 * Holds one app entry read from the attributes of a "pb:App" XML element and works out how that
 * app stands on the device. The constructor gets a parser from PageContentClass.GetParser and
 * copies the attributes into the public fields; any other tag name leaves them unset.
 * FillApkStates builds the expected local apk path, then checks the installed package and any
 * downloaded archive against VersionCode to set State and IconID. The check helpers also fill
 * AppIcon as a side effect, so after FillApkStates the icon comes from whichever source was
 * checked last.
 */
package com.priterex.booklib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppInfoClass implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String VersionName;
	public String Size;
	public String PackagePath;
	public String MainPath;
	public int VersionCode;
	public String IconUrl;
	public String Title;
	public String Desc;
	public String Key;
	public String ApkName;
	public String Date;
	public int DBVersion;

	PageContentClass.ApkState State;
	Drawable AppIcon = null;
	int IconID;
	HashMap<String, ArrayList<String>> StringArrays = null;

	AppInfoClass(String TagStr) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = PageContentClass.GetParser(TagStr);
		GetParserData(parser);
	}

	void GetParserData(XmlPullParser parser)
	{
		String tagname = parser.getName();
		if (tagname.equals("pb:App"))
		{
			Size = parser.getAttributeValue("", "size");
			PackagePath = parser.getAttributeValue("", "packagepath");
			MainPath = parser.getAttributeValue("", "mainpath");
			// versioncode is required: Integer.parseInt throws NumberFormatException when the
			// attribute is missing or not numeric.
			VersionCode = Integer.parseInt(parser.getAttributeValue("", "versioncode"));
			VersionName = parser.getAttributeValue("", "versionname");
			IconUrl = parser.getAttributeValue("", "iconurl");
			Title = parser.getAttributeValue("", "title");
			Desc = parser.getAttributeValue("", "desc");
			Key = parser.getAttributeValue("", "key");
			ApkName = parser.getAttributeValue("", "apkname");
			Date = parser.getAttributeValue("", "Date");
			// dbversion is optional; when it is absent, DBVersion keeps its default of 0.
			String DBV = parser.getAttributeValue("", "dbversion");
			if (DBV != null)
				DBVersion = Integer.parseInt(DBV);
			
		}
	}
	/**
	 * Uses the last-modified time of this app's own apk file in epoch milliseconds;
	 * File.lastModified gives 0 for an unreadable file, which yields the epoch.
	 */
	public static Date  GetAppPackageDate(Context context) throws PackageManager.NameNotFoundException
	{
		PackageManager pm =context.getPackageManager();
		ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		String appFile = appInfo.sourceDir;
		long installed = new File(appFile).lastModified(); //Epoch Time
		return new Date(installed);
	}

	/**
	 * True when PackagePath names an installed package, whatever its version; on success it also
	 * caches that package's icon in AppIcon.
	 */
	boolean IsInstalledApp(MyActivity PageContext)
	{
		boolean app_installed =false;
		PackageManager pm = PageContext.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null)
			{
				app_installed = true;
				AppIcon = pm.getApplicationIcon(PackagePath);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	boolean IsLastInstalledApp(MyActivity PageContext)
	{
		boolean app_installed=false;
		PackageManager pm = PageContext.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(PackagePath, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null)
			{
				// Up to date means the installed version is at least the listed one, e.g.
				// installed 5 against listed 4 gives true, and installed 3 gives false.
				app_installed = packageInfo.versionCode >= VersionCode;
				AppIcon = pm.getApplicationIcon(PackagePath);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	void FillAppIcon(PackageInfo packageInfo, String LocalFilePath, PackageManager pm)
	{
		final ApplicationInfo appInfo = packageInfo.applicationInfo;
		// Pointing both source paths at the downloaded archive lets loadIcon read the icon from
		// that file; before FROYO the paths are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			appInfo.sourceDir = LocalFilePath;
			appInfo.publicSourceDir = LocalFilePath;
		}
		AppIcon = packageInfo.applicationInfo.loadIcon(pm);
	}
	boolean IsLastApkFile(MyActivity PageContext, String LocalFilePath)
	{
		PackageManager pm = PageContext.getPackageManager();		
		// getPackageArchiveInfo returns null for a missing or unparsable file, which makes the
		// method return false and leaves AppIcon untouched.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(LocalFilePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null)
		{
			FillAppIcon(packageInfo, LocalFilePath, pm);
		}
		return packageInfo != null && packageInfo.versionCode >= VersionCode;

	}
	int FillApkStates(MyActivity PageContext)
	{
        // For example, app key "lib" and Key "reader" give <external storage>/lib/app/reader.apk.
        String LocalFilePath =Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+PageContext.getApp().getAppKey()+"/app/"+Key+".apk";
		boolean IsInstalledApp = IsInstalledApp(PageContext);
		boolean DownloadedFileExists = new File(LocalFilePath).exists();
		// When the app is not installed, only the file's presence matters: no file gives
		// NOTDOWNLOADED with the download icon, and a file gives NOTINSTALLED with the run icon.
		if (!IsInstalledApp)
		{
			if (!DownloadedFileExists)
			{
				State = PageContentClass.ApkState.NOTDOWNLOADED;
				IconID = R.drawable.download;
			}
			else
			{
				State = PageContentClass.ApkState.NOTINSTALLED;
				IconID = R.drawable.run;
			}
		}
		else
		{
			// When the app is installed but no file was downloaded, the installed version is
			// compared with VersionCode.
			if (!DownloadedFileExists)
			{
				boolean IsLastInstalledApp = IsLastInstalledApp(PageContext);
				if (IsLastInstalledApp)
				{
					State = PageContentClass.ApkState.UPTODATE;
					IconID = R.drawable.run;
				}
				else
				{
					State = PageContentClass.ApkState.NEEDUPGRADE;
					IconID = R.drawable.download;
				}
			}
			else
			{
				// When the app is installed and a file exists, only the file's version is
				// compared, e.g. an installed version 3 with a file at version 5 against a listed
				// 5 is UPTODATE.
				boolean IsLastApk = IsLastApkFile(PageContext, LocalFilePath);
				if (IsLastApk)
				{
					State = PageContentClass.ApkState.UPTODATE;
					IconID = R.drawable.run;
				}
				else
				{
					State = PageContentClass.ApkState.NEEDUPGRADE;
					IconID = R.drawable.download;
				}
			}
		}
		return IconID;
	}
	
}
