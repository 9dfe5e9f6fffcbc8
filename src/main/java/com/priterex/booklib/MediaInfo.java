package com.priterex.booklib;

import java.io.Serializable;

/**
 * Packed media flags, two bits per kind (text, audio, video, app from bit 0 up): the low bit
 * means "has it, read", the high bit "has it, unread", so doubling a read value marks it unread.
 */
public class MediaInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int packed;
	public boolean HasText, HasAudio, HasVideo, HasApp;

	public MediaInfo(int packed) {
		this.packed = packed;
		int has = (packed | packed >> 1) & 0x55;
		HasText = (has & 1) != 0;
		HasAudio = (has & 4) != 0;
		HasVideo = (has & 16) != 0;
		HasApp = (has & 64) != 0;
	}

	// SEIR lists use the text bits, DOWNAUDIO the audio bits.
	private static int Shift(MediaTypes m) {
		if (m == MediaTypes.AUDIO || m == MediaTypes.DOWNAUDIO) return 2;
		if (m == MediaTypes.VIDEO) return 4;
		if (m == MediaTypes.APP) return 6;
		return 0;
	}

	public boolean HasMoreThanOneMedia() {
		return Integer.bitCount((packed | packed >> 1) & 0x55) > 1;
	}

	public boolean HasUnread(MediaTypes m) {
		return (packed >> Shift(m) & 2) != 0;
	}

	void ClearUnread(MediaTypes m) {
		if (HasUnread(m)) packed = packed & ~(2 << Shift(m)) | 1 << Shift(m);
	}

	public int packed() {
		return packed;
	}
}
