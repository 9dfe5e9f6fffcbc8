package com.priterex.booklib;

/** A contents entry hidden from the lists (see GlobalApp.IsTocInvisible). */
public class TocData {
	String AppKey, BookKey;
	int TocID;

	public TocData(String AppKey, String BookKey, int TocID) {
		this.AppKey = AppKey;
		this.BookKey = BookKey;
		this.TocID = TocID;
	}
}
