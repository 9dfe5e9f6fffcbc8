/*
 * Base for background update checks. Subclasses implement doInBackground and share the fields held
 * here: server address, app key, stored date, version code, progress dialog and listener. Callers
 * register a MyUpdateListener before executing, so the outcome can be reported back. The two
 * helpers fetch remote content, either as a pull parser over a URL's stream or as gzip-decoded
 * text.
 */
package com.priterex.booklib;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CheckUpdate extends AsyncTask<String, Void, Boolean> {
		String RemoteBaseUrl = "http://updates.example/android/update/";
		MainPageActivity context;
		String AppKey;
		String CurDate = "";
		int LocalVerCode = 0;
		Date NewDate;
	    public interface MyUpdateListener {
	    	void Update(boolean Updated);
	 	}
	    protected MyUpdateListener TheListener;
	    ProgressDialog pDlg = null;

	    void SetOnUpdateListener(MyUpdateListener Listener){
	    	TheListener = Listener;
	    }
		/**
		 * Namespace processing is off, and the null encoding lets the parser detect it from the
		 * stream. The caller owns the returned parser and the stream it reads.
		 */
		public static XmlPullParser GetParser(URL Url) throws XmlPullParserException, IOException  { 
	    	 XmlPullParser parser = Xml.newPullParser();
		     parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		     parser.setInput(Url.openConnection().getInputStream(), null);
		     return parser;
		}
		// Downloads a gzip-compressed text resource and returns it decoded as windows-1256, or "" on failure
		public String GetUrlGZipContent(String RemoteUrl, boolean SetTimeOut){
			try{
				URL url = new URL(RemoteUrl);
				InputStream IS = MyUrlConnection.getStream(url, SetTimeOut);
				GZIPInputStream gs = new GZIPInputStream(IS);
				BufferedReader BR = new BufferedReader(new InputStreamReader(gs, "windows-1256"));
				String Line, s = "";
				// readLine strips line endings, so each line is rejoined with CRLF. Any read line
				// leaves a trailing CRLF, and an empty body gives an empty string.
				while ((Line = BR.readLine()) != null) {
				    s += Line + "\r\n";
				}
				BR.close();
				gs.close();
				IS.close();
				return s;
			}
			catch(Exception error){
				error.printStackTrace();
				return "";
			}
		}
		@Override
		protected abstract Boolean doInBackground(String... arg0);
}
