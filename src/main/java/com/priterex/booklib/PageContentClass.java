/*
 * Holds one parsed book page: its title and HTML body, plus optional audio and app descriptions
 * taken from inline `pb:` tags. The constructor strips those tags from the body in a fixed order.
 * Audio comes first, then the app tag and its icon, then string arrays, which are read only when
 * an app tag was found. `GetParser` wraps a tag string as XML for the attribute readers, and
 * `GetDrawable` turns a Base64 icon into a drawable.
 */
package com.priterex.booklib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PageContentClass implements Serializable {
	private static final long serialVersionUID = 1L;
	int ParID;
	float Ver = 0;
	AudioInfoClass AudioInfo = null;
	AppInfoClass AppInfo = null;
	String Title;
	String Content;
	String PageNo;

	enum ApkState{NOTDOWNLOADED,NOTINSTALLED,NEEDUPGRADE,UPTODATE};
	
	PageContentClass(MyActivity context,String Pagetitle,String PageStr,String PageNo,
			Drawable[] Icon) throws XmlPullParserException, IOException{
		Title = Pagetitle;
		Content = PageStr;
		// The order matters, because `FillStringArrays` returns the body unchanged unless
		// `FillApp` has already set `AppInfo`. When nothing but tags was present, the title
		// becomes the body.
		Content = FillAudio(Content);
		Content = FillApp(context,Content,Icon);
		Content = FillStringArrays(Content);
		if (Content.trim().equals(""))
			Content = Title;
		this.PageNo = PageNo;
	}

    String FillAudio(String PageStr){
		Pattern P = Pattern.compile("<pb:Audio(.+?)/>");
		Matcher M = P.matcher(PageStr);
		// Only the first audio tag is used. If its attributes fail to parse, the error is printed,
		// `AudioInfo` stays null, and the tag is still removed.
		if (M.find()) {
			try{
			 AudioInfo = new AudioInfoClass(M.group(0));
			}catch(Exception e){
				e.printStackTrace();
			}
		  PageStr=PageStr.replace(M.group(0), "");
		}
		return PageStr.trim();
	}

	String FillStringArrays(String PageStr) throws XmlPullParserException, IOException {
		if (AppInfo == null)
			return PageStr;

		// Without DOTALL, `.` does not cross line breaks, so the block is found only when it sits
		// on one line. The greedy group reaches the last closing tag on that line.
		Pattern P = Pattern.compile("<string-arrays>(.+)</string-arrays>");
		Matcher M = P.matcher(PageStr);
		if (M.find()) {
			AppInfo.StringArrays = new HashMap<String,ArrayList<String>>();
			XmlPullParser parser = PageContentClass.GetParser(M.group(0));
			parser.next();
			int eventType = parser.getEventType();
			String Name = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (parser.getName() != null && eventType == XmlPullParser.START_TAG
						&& parser.getName().equals("string-array")) {
						// Each later text node is filed under the first attribute of the most
						// recent `string-array` start tag.
						Name =parser.getAttributeValue(0);
				}
				if(AppInfo.StringArrays.get(Name)==null)
					AppInfo.StringArrays.put(Name, new ArrayList<String>());
				if(eventType == XmlPullParser.TEXT && !parser.isWhitespace())
				    AppInfo.StringArrays.get(Name).add(parser.getText());
				eventType = parser.next();
		    }
			PageStr=PageStr.replace(M.group(0), "");
		}
		return PageStr.trim();
	}

	String FillApp(MyActivity context, String PageStr,Drawable[] Icon) {
		// `Icon` is an out-parameter of length at least one, and it is cleared first so that a
		// page without an icon returns null in it.
		if (Icon != null)
			Icon[0] = null;
		Pattern P = Pattern.compile("<pb:App(.+?)/>");
		Matcher M = P.matcher(PageStr);
		if (M.find()) {
		   // Any failure is swallowed. If `AppInfoClass` throws, `AppInfo` stays null and the app
		   // tag is left in the body.
		   try{
			AppInfo = new AppInfoClass(M.group(0));
			PageStr=PageStr.replace(M.group(0), "");
			
			String RegEx = "<pb:Icon\\s*>(.+?)</pb:Icon>";  
			M = Pattern.compile(RegEx).matcher(PageStr); 
			if(M.find()){
				if(Icon!=null)
				   Icon[0] =GetDrawable(M.group(1).trim(),context.MyGetResources());
			   PageStr=PageStr.replace(M.group(0),"");
			}
		   }catch(Exception e){
		   }
		}
		return PageStr.trim();
	}

	class AudioInfoClass implements Serializable {
		private static final long serialVersionUID = 1L;
		String Url;
		float Size=0;
		String Len;
		long QueueID=0;

		/**
		 * The parser is positioned on the tag itself. A missing or non-numeric `size` throws from
		 * `parseFloat`, and `FillAudio` catches it.
		 */
		AudioInfoClass(String TagStr) throws XmlPullParserException, IOException {
			XmlPullParser parser = GetParser(TagStr);
			if (parser.getName().equals("pb:Audio")) {
				Url = parser.getAttributeValue("", "url");
				Size = Float.parseFloat(parser.getAttributeValue("", "size"));
				Len = parser.getAttributeValue("", "len");
			}
		}
	}

	class VideoInfoClass implements Serializable {
		private static final long serialVersionUID = 1L;
		String Url;
		String Len;
		String Size;
	}
	
	public static Drawable GetDrawable(String IconStr,MyResources res){
		Drawable dr;
		// Null or empty text gives a null drawable. Otherwise the Base64 bytes are decoded into a
		// bitmap and wrapped with the app's resources.
		if (IconStr == null || IconStr.equals("")) {
			dr = null;
		} else {
			byte[] decodedBytes = Base64.decode(IconStr, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
					decodedBytes.length);
			dr = new BitmapDrawable(res.res, bitmap);
		}
		return dr;
	}
	
	/**
	 * Returns a parser already on the first start tag. Bare & is escaped, so URLs with query
	 * strings parse as XML, but an existing &amp; also becomes double-escaped.
	 */
	public static XmlPullParser GetParser(final String TagStr) throws XmlPullParserException,IOException{
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		StringReader in = new StringReader(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				TagStr.replaceAll("&", "&amp;"));
		parser.setInput(in);
		parser.nextTag();
		return parser;
	}
}
