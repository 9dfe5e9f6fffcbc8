package com.priterex.booklib.audio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.priterex.booklib.BookInfoClass;
import com.priterex.booklib.MyActivity;
import com.priterex.booklib.MyButton;
import com.priterex.booklib.R;

/**
 * Plays the downloaded mp3 of page BookInfo.BookPageNo; one button pauses and plays again.
 */
public class PlayerActivity extends MyActivity {
	MediaPlayer Player = new MediaPlayer();
	MyButton PlayBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookInfoClass BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		setTitle(BookInfo.Title);
		String AppKey = getApp().getAppKey();
		// The same path that BookIndexActivity and MyWebFragment check for a downloaded file.
		String LocalAudioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/"+AppKey+"/audio/" + BookInfo.BookKey + "/"
				+ BookInfo.BookPageNo + ".mp3";

		PlayBtn = new MyButton(this);
		PlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Player.isPlaying()) Player.pause();
				else Player.start();
				SetBtnText();
			}
		});
		LinearLayout LL = new LinearLayout(this);
		LL.setGravity(Gravity.CENTER);
		LL.addView(PlayBtn);
		setContentView(LL);

		Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				SetBtnText();
			}
		});
		try {
			Player.setDataSource(LocalAudioFilePath);
			Player.prepare();
			Player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SetBtnText();
	}

	void SetBtnText() {
		PlayBtn.setText(MyGetResources().getString(Player.isPlaying() ? R.string.stop : R.string.play_audio));
	}

	@Override
	protected void onDestroy() {
		Player.release();
		super.onDestroy();
	}
}
