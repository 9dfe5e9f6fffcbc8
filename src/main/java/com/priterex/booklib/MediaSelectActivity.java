package com.priterex.booklib;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lists the media kinds a book offers (text, audio, downloaded audio, video) and opens the index
 * for the one chosen. Unread counts come back from it as result codes.
 */
public class MediaSelectActivity extends MyActivity {
	private GlobalApp App;

	ListView MainList;
	BookInfoClass BookInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);
		App = this.getApp();

		BookInfo = (BookInfoClass) getIntent().getSerializableExtra("BookInfo");
		setTitle(BookInfo.Title);
		// The default result is 0, meaning nothing was read, in case the user leaves without
		// opening any media.
		setResult(0);

		MyResources Res = MyGetResources();

		final ArrayList<MyMenuItemInfo> MainItems = new ArrayList<MyMenuItemInfo>();
		if (BookInfo.Media.HasText)
			MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.text), Res.getString(R.string.text_desc), R.drawable.index, MediaTypes.TEXT));

		if (BookInfo.Media.HasAudio) {
			// When downloads exist, audio is split into "all" and "downloaded" entries. Otherwise
			// there is a single audio entry.
			if (BookInfo.HasDownloads(this)) {
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.all_audio), Res.getString(R.string.audio_desc), R.drawable.audio, MediaTypes.AUDIO));
				MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.downloaded_audio), Res.getString(R.string.downloaded_audio_desc), R.drawable.audio, MediaTypes.DOWNAUDIO));

				//rebuild the downloaded media index when empty or flagged
				if (BookInfo.GetDownloadCount(this) == 0 || App.getSharedBoolean("UpdateDownList" + BookInfo.BookKey, false))
					try {
						BookInfo.UpdateDownloadedMediaIndex(this, MediaTypes.AUDIO);
						App.putSharedBoolean("UpdateDownList" + BookInfo.BookKey, false);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			} else MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.audio), Res.getString(R.string.audio_desc), R.drawable.audio, MediaTypes.AUDIO));
		}

		if (BookInfo.Media.HasVideo)
			MainItems.add(new MyMenuItemInfo(MenuAction.DUMMY, Res.getString(R.string.video), Res.getString(R.string.video_desc), R.drawable.video, MediaTypes.VIDEO));

		MainList = (ListView) findViewById(android.R.id.list);
		ArrayAdapter<MyMenuItemInfo> MyListAdapter =
			new ArrayAdapter<MyMenuItemInfo>(this, R.layout.list_view_item, R.id.item_title, MainItems) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					MyMenuItemInfo CurItem = MainItems.get(position);

					Drawable DR = MyGetResources().getDrawable(CurItem.IconResID);
					// Icons are set to a fixed 128×128 box, since setCompoundDrawables uses the
					// given bounds and draws nothing without them.
					DR.setBounds(0, 0, 128, 128);

					View v = super.getView(position, convertView, parent);
					TextView Title = (TextView) v.findViewById(R.id.item_title);
					Title.setCompoundDrawables(null, null, DR, null);

					MediaTypes CurMediaType = CurItem.MediaType;
					if (CurMediaType == MediaTypes.TEXT)
						Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.text));
					if (CurMediaType == MediaTypes.AUDIO)
						Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.audio));
					if (CurMediaType == MediaTypes.DOWNAUDIO)
						Title.setText(GetUnreadTitle(CurItem.Text, 0));
					if (CurMediaType == MediaTypes.VIDEO)
						Title.setText(GetUnreadTitle(CurItem.Text, BookInfo.Unreads.video));

					//----- add description
					if (CurItem.Desc != null) Title.setText(App.GetMenuDescSpan(Title.getText(), CurItem.Desc));

					return v;
				}
			};

		MainList.setAdapter(MyListAdapter);
		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				MyMenuItemInfo CurItem = MainItems.get(position);
				MediaTypes CurMediaType = CurItem.MediaType;
				// The request code is the id of the chosen media type, before DOWNAUDIO is mapped
				// to AUDIO. onActivityResult uses it to recover the type.
				int reqCode = CurMediaType.getId();

				if (CurMediaType == MediaTypes.DOWNAUDIO) {
					BookInfo.IsDownloadedList = true;
					CurMediaType = MediaTypes.AUDIO;
				} else BookInfo.IsDownloadedList = false;

				Intent intent = new Intent(MediaSelectActivity.this, BookIndexActivity.class);

				intent.putExtra("TocMediaType", CurMediaType);
				intent.putExtra("BookInfo", BookInfo);
				intent.putExtra("TocTitle", BookInfo.Title + " / " + CurItem.Text);
				// The downloaded list starts at zero unread.
				intent.putExtra("Unreads", (BookInfo.IsDownloadedList ? 0 : BookInfo.Unreads.GetUnreadVal(CurMediaType)));

				startActivityForResult(intent, reqCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A nonzero result is the number of items read. Downloaded-audio results are ignored, so
		// the counts are not charged twice.
		if (resultCode != 0) {
			MediaTypes TocMediaType = MediaTypes.Construct(requestCode);

			if (TocMediaType != MediaTypes.DOWNAUDIO) {
				BookInfo.Unreads.MinusUnreads(resultCode, TocMediaType);
				BookInfo.UpdateUnread(this);
				App.AllUnreads = App.AllUnreads - resultCode;
				setResult(resultCode, new Intent().putExtra("Unreads", BookInfo.Unreads));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MainList != null) MainList.invalidateViews();
	}

	/**
	 * Titles with no unread items are parsed as HTML. The title must be a String, or the cast
	 * fails.
	 */
	Spanned GetUnreadTitle(CharSequence title, int UnreadVal) {
		if (UnreadVal > 0) return App.GetUnreadSpan(title, UnreadVal);
		return Html.fromHtml((String) title);
	}
}
