package com.priterex.booklib;

/** One file for DownloadDialog: saved as FilePath + FileName under external storage. */
public class DownloadStruct {
	public String Title, FilePath, FileName, Url;
	public int ListIdx;
	public boolean IsApp, Downloaded = false;

	public DownloadStruct(String Title, int ListIdx, String FilePath, String FileName, String Url, boolean IsApp) {
		this.Title = Title;
		this.ListIdx = ListIdx;
		this.FilePath = FilePath;
		this.FileName = FileName;
		this.Url = Url;
		this.IsApp = IsApp;
	}
}
