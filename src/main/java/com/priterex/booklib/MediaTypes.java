package com.priterex.booklib;

/**
 * Media kinds of a book. getId() is used as a request code, so the ids stay distinct and clear
 * of the ActivityResult codes.
 */
public enum MediaTypes {
	TEXT(1), AUDIO(2), DOWNAUDIO(3), VIDEO(4), APP(5), SEIR(6);

	private final int id;

	MediaTypes(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static MediaTypes Construct(int id) {
		for (MediaTypes m : values())
			if (m.id == id) return m;
		return null;
	}
}
