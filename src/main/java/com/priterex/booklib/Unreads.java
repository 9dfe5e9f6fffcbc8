package com.priterex.booklib;

import java.io.Serializable;

/** Unread page counts per media kind, stored as Str(): "text,audio,video,app". */
public class Unreads implements Serializable {
	private static final long serialVersionUID = 1L;
	public int text, audio, video, app;

	public Unreads() {
	}

	public Unreads(int text) {
		this.text = text;
	}

	/** Reads back what Str() wrote; anything else (or null) counts as no unreads. */
	public Unreads(byte[] b) {
		try {
			String[] v = new String(b).split(",");
			text = Integer.parseInt(v[0].trim());
			audio = Integer.parseInt(v[1].trim());
			video = Integer.parseInt(v[2].trim());
			app = Integer.parseInt(v[3].trim());
		} catch (Exception e) {
			text = audio = video = app = 0;
		}
	}

	public String Str() {
		return text + "," + audio + "," + video + "," + app;
	}

	public int GetUnreadVal(MediaTypes m) {
		if (m == MediaTypes.AUDIO || m == MediaTypes.DOWNAUDIO) return audio;
		if (m == MediaTypes.VIDEO) return video;
		if (m == MediaTypes.APP) return app;
		return text;
	}

	public void MinusUnreads(int n, MediaTypes m) {
		int v = Math.max(0, GetUnreadVal(m) - n);
		if (m == MediaTypes.AUDIO || m == MediaTypes.DOWNAUDIO) audio = v;
		else if (m == MediaTypes.VIDEO) video = v;
		else if (m == MediaTypes.APP) app = v;
		else text = v;
	}

	public boolean HasUnread() {
		return All() > 0;
	}

	public int All() {
		return text + audio + video + app;
	}
}
