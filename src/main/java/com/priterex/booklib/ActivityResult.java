/*
 * Maps each activity-result source to a fixed integer code, returned by value().
 */
package com.priterex.booklib;

enum ActivityResult
{

	FROM_MAIN_INDEX(41),
	FROM_MEDIA_SELECT(42),
	FROM_BOOK_INDEX(70),
	FROM_DINDEX(71),
	FROM_SETTINGS(121) ,
	FROM_APPLIST(110), 
	FROM_MEDIADOWNLOADEDLIST(0),
	FROM_PARSILIBAPP(1919);

	private int val;

	ActivityResult(int v)
	{
		val = v;
	};

	public int value()
	{
		return val;
	}

}
