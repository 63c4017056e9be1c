/*
 * Lets the user pick either the call ringtone or the message-notification tone, chosen by the
 * "selectRingtongTyp" extra, from a built-in FreePP tone plus the device's system sounds. onCreate
 * builds one flat list of FreePPRingtone rows whose positions carry meaning: 0 and 2 are headers,
 * 1 is the built-in tone, system tones follow, and a blank row may close the list. RingtongAdapter
 * draws and enables rows by position alone. loadCursorRingTone reads the system tones from
 * MediaStore and pre-selects the saved one. A click rewrites the mode's type, uri and name config
 * keys and redraws, and onPause stops the tone at mRingPos.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectRingtongActivity extends BaseActivity {
	/**
	 * Extra value that opens ring mode; any other value, NOTIFI_TONE_ACTION included, gives
	 * notification mode.
	 */
	public static final String RING_TONE_ACTION = "callRingtone";
	public static final String NOTIFI_TONE_ACTION = "mgsRingtone";

	private String TAG = SelectRingtongActivity.class.getSimpleName();
	private TextView mTitle;
	private ListView listView;

	private List<FreePPRingtone> audioModelist = new ArrayList<FreePPRingtone>();
	private RingtongAdapter mAdapters;
	/**
	 * This is the extra key, not a value: it is read with bundle.getString to choose the mode, and
	 * that value is also passed to loadCursorRingTone.
	 */
	private String mLink = "selectRingtongTyp";
	/**
	 * True in call-ringtone mode, which uses the key.ringtone.* config keys and
	 * playSetRingtone(0); false uses the key.mms.notification.* keys and playSetRingtone(1).
	 */
	private boolean isRingtone = false;
	/**
	 * Index of the checked row in audioModelist, or -1. It is set to 1 only when the saved type is
	 * 0. Otherwise it stays -1 until a click, even when loadCursorRingTone pre-selects a system
	 * tone.
	 */
	private int mRingPos = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_ringtong_itme);

		mTitle = (TextView) findViewById(R.id.selet_ring_title);
		listView = (ListView) findViewById(R.id.tip_select_ring_listview);

		Intent intent = getIntent();
		// The launching intent must carry extras, since the mode is read from them straight away.
		Bundle bundle = intent.getExtras();

		if (RING_TONE_ACTION.equals(bundle.getString(mLink))) {
			mTitle.setText(R.string.STR_RINGTONE_SETTING);
			isRingtone = true;
		} else {
			mTitle.setText(R.string.STR_RINGTONE_MMS);
			isRingtone = false;
		}
		// Rows 0 and 2 are section headers; row 1 is the built-in FreePP tone
		if (isRingtone == false) {
			audioModelist.add(new FreePPRingtone(this, 2));
			FreePPRingtone freePPRingtone = new FreePPRingtone(this, 0);
			freePPRingtone.setUri(AudioHelper.EXCLUSIVE_NOTIFICATION_URI[0]);
			freePPRingtone.setTitle("FreePP");
			// A saved type of 0 means the built-in tone is current, so it starts checked; any
			// other type leaves the check to loadCursorRingTone matching the saved uri.
			int type = Freepp.getConfig().getInt("key.mms.notification.type", 0);
			if (type == 0) {
				freePPRingtone.setSelect(true);
				mRingPos = 1;
			}
			audioModelist.add(freePPRingtone);
			audioModelist.add(new FreePPRingtone(this, 2));
		} else {
			audioModelist.add(new FreePPRingtone(this, 2));
			FreePPRingtone freePPRingtone = new FreePPRingtone(this, 0);
			freePPRingtone.setUri(AudioHelper.EXCLUSIVE_RINGTONE_URI[0]);
			freePPRingtone.setTitle("FreePP");
			int type = Freepp.getConfig().getInt("key.ringtone.type", 0);
			if (type == 0) {
				freePPRingtone.setSelect(true);
				mRingPos = 1;
			}
			audioModelist.add(freePPRingtone);
			audioModelist.add(new FreePPRingtone(this, 2));
		}
		// System tones fill the list from index 3 on, already sorted.
		audioModelist.addAll(loadCursorRingTone(bundle.getString(mLink)));
		// The adapter draws the last row blank, under the last sound and its closing line.
		if (audioModelist.size() > 3) {
			// With two system tones the list grows from 5 to 6 rows; with none it stays at 3, so
			// isEnabled and getView treat header row 2 as the last row.
			audioModelist.add(new FreePPRingtone(this, 2));
		}

		mAdapters = new RingtongAdapter(audioModelist, this);
		listView.setAdapter(mAdapters);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Unchecks every other row so only the clicked one is checked; header rows are
				// included, but their radio button is hidden.
				for (int i = 0; i < audioModelist.size(); i++) {
					if (i == position) {
						((FreePPRingtone) audioModelist.get(i)).setSelect(true);
					} else {
						((FreePPRingtone) audioModelist.get(i)).setSelect(false);
					}
				}
				// Only enabled rows reach here: row 1 and rows 3 through size-2, per isEnabled.
				mRingPos = position;
				FreePPRingtone tone = audioModelist.get(position);
				if (isRingtone) {
					// Only row 1 has type 0, so the stored uri is the string "1"; system rows
					// store their content URI and title instead.
					if(tone.getType() == 0) {
						Freepp.getConfig().put("key.ringtone.type", 0);
						Freepp.getConfig().put("key.ringtone.uri", String.valueOf(position));
						Freepp.getConfig().put("key.ringtone.name", "FreePP");
					} else {
						Freepp.getConfig().put("key.ringtone.type", 1);
						Freepp.getConfig().put("key.ringtone.uri", tone.getUri().toString());
						Freepp.getConfig().put("key.ringtone.name", tone.getTitle());
					}
					// Ring mode passes 0 here; the notification branch passes 1.
					AudioHelper.getInstance().playSetRingtone(0);
				} else {
					if(tone.getType() == 0) {
						Freepp.getConfig().put("key.mms.notification.type", 0);
						Freepp.getConfig().put("key.mms.notification.uri", String.valueOf(position));
						Freepp.getConfig().put("key.mms.notification.name", "FreePP");
					} else {
						Freepp.getConfig().put("key.mms.notification.type", 1);
						Freepp.getConfig().put("key.mms.notification.uri", tone.getUri().toString());
						Freepp.getConfig().put("key.mms.notification.name", tone.getTitle());
					}
					AudioHelper.getInstance().playSetRingtone(1);
				}
				// Redraws so each radio button shows the new isSelect values.
				mAdapters.notifyDataSetChanged();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mAdapters.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Calls stop() on the checked row's tone; with mRingPos at -1 nothing is stopped.
		if(mRingPos != -1){
			audioModelist.get(mRingPos).stop();
		}
	}

	class RingtongAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater layoutInflater;
		/**
		 * This is the activity's own audioModelist, so changes to it show after
		 * notifyDataSetChanged.
		 */
		private List<FreePPRingtone> datas;

		public RingtongAdapter(List<FreePPRingtone> data, Context context) {
			this.datas = data;
			this.mContext = context;
			layoutInflater = LayoutInflater.from(mContext);
		}

		public RingtongAdapter() {
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows 0 and 2 and the last row are not clickable; with only three rows, row 2 is both
			// a header and the last row.
			if (0 == position) {
				return false;
			} else if (2 == position) {
				return false;
			} else if (position == datas.size() - 1) {
				// The blank last row under the system tones picks nothing.
				return false;
			} else {
				return true;
			}
		}

		@Override
		public int getCount() {
			return datas != null ? datas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder = null;
			if (contentView == null) {
				contentView = layoutInflater.inflate(R.layout.select_ringtong_checkbox, null);
				holder = new ViewHolder();
				holder.mLinearLayout = (LinearLayout) contentView.findViewById(R.id.text_size_linearlayout);
				holder.mTitle = (TextView) contentView.findViewById(R.id.text_title);
				holder.mRadioButton = (RadioButton) contentView.findViewById(R.id.text_checkbox);
				holder.mTip = (TextView) contentView.findViewById(R.id.text_ringtong_summary);
				holder.slistDriver = (TextView) contentView.findViewById(R.id.ring_underline);
				holder.longlistDriver = (TextView) contentView.findViewById(R.id.ring_long_underline);
				holder.llistDriver = (TextView) contentView.findViewById(R.id.ring_last_underline);
				contentView.setTag(holder);
				// The radio button ignores taps, so the click reaches the list's item listener,
				// which owns the checked state.
				holder.mRadioButton.setClickable(false);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			if (position == 0) {
				holder.mTip.setVisibility(View.VISIBLE);
				holder.mTip.setText(R.string.STR_RINGTONE_FREEPP);
				holder.mLinearLayout.setVisibility(View.GONE);
				holder.llistDriver.setVisibility(View.VISIBLE);
				holder.longlistDriver.setVisibility(View.VISIBLE);
				holder.slistDriver.setVisibility(View.GONE);
			} else if (position == 1) {
				holder.mTip.setVisibility(View.GONE);
				holder.mLinearLayout.setVisibility(View.VISIBLE);
				holder.mTitle.setText(datas.get(position).getTitle());
				holder.mRadioButton.setChecked(datas.get(position).isSelect());
				holder.llistDriver.setVisibility(View.VISIBLE);
				holder.longlistDriver.setVisibility(View.GONE);
				holder.slistDriver.setVisibility(View.GONE);
			} else if (position == 2) {
				holder.mTip.setVisibility(View.VISIBLE);
				holder.mTip.setText(R.string.STR_RINGTONE_SYSTEM);
				holder.mLinearLayout.setVisibility(View.GONE);
				holder.llistDriver.setVisibility(View.VISIBLE);
				holder.longlistDriver.setVisibility(View.VISIBLE);
				holder.slistDriver.setVisibility(View.GONE);
			} else if (position == 3) {
				holder.mTip.setVisibility(View.GONE);
				holder.mLinearLayout.setVisibility(View.VISIBLE);
				holder.mTitle.setText(datas.get(position).getTitle());
				holder.mRadioButton.setChecked(datas.get(position).isSelect());
				holder.llistDriver.setVisibility(View.GONE);
				holder.longlistDriver.setVisibility(View.GONE);
				holder.slistDriver.setVisibility(View.VISIBLE);
			} else {
				// The last entry is drawn as a blank tip row with no divider: the blank row added
				// after the system tones, so the final system tone shows above it as a selectable row.
				if (position == datas.size() - 1) {
					holder.mTip.setVisibility(View.VISIBLE);
					holder.mLinearLayout.setVisibility(View.GONE);
					holder.mTip.setText("");
					holder.llistDriver.setVisibility(View.GONE);
					holder.longlistDriver.setVisibility(View.GONE);
					holder.slistDriver.setVisibility(View.GONE);
				} else if (position == datas.size() - 2) {
					holder.mTip.setVisibility(View.GONE);
					holder.mLinearLayout.setVisibility(View.VISIBLE);
					holder.mTitle.setText(datas.get(position).getTitle());
					holder.mRadioButton.setChecked(datas.get(position).isSelect());
					holder.llistDriver.setVisibility(View.VISIBLE);
					holder.longlistDriver.setVisibility(View.GONE);
					holder.slistDriver.setVisibility(View.GONE);
				} else {
					holder.mTip.setVisibility(View.GONE);
					holder.mLinearLayout.setVisibility(View.VISIBLE);
					holder.mTitle.setText(datas.get(position).getTitle());
					holder.mRadioButton.setChecked(datas.get(position).isSelect());
					holder.llistDriver.setVisibility(View.GONE);
					holder.longlistDriver.setVisibility(View.GONE);
					holder.slistDriver.setVisibility(View.VISIBLE);
				}
			}
			return contentView;
		}

		public class ViewHolder {
			private TextView llistDriver;
			private TextView longlistDriver;
			private TextView slistDriver;
			private TextView mTitle;
			private TextView mTip;
			private LinearLayout mLinearLayout;
			private RadioButton mRadioButton;
		}
	}

	// The third column returns the content URI itself, used as base for ContentUris.withAppendedId
	private static final String[] INTERNAL_COLUMNS = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.TITLE_KEY };

	private static final String[] MEDIA_COLUMNS = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.TITLE_KEY };

	/**
	 * Returns type-1 rows for every matching internal sound, then every matching external sound
	 * when storage is mounted, and re-sorts the merged list.
	 */
	private List<FreePPRingtone> loadCursorRingTone(String action) {
		List<FreePPRingtone> audioModelist = new ArrayList<FreePPRingtone>();
		String where = "";
		FreePPRingtone audioModel;
		String defaultStr = null;
		if(RING_TONE_ACTION.equals(action)) {
			where = "is_ringtone=1";
			// defaultStr is set only when a system tone was saved, so with type 0 no row built
			// here is pre-selected.
			int type = Freepp.getConfig().getInt("key.ringtone.type", 0);
			if(type != 0)
				defaultStr = Freepp.getConfig().getString("key.ringtone.uri", null);
		} else {
			where = "is_notification=1";
			int type = Freepp.getConfig().getInt("key.mms.notification.type", 0);
			if(type != 0)
				defaultStr = Freepp.getConfig().getString("key.mms.notification.uri", null);
		}
		Print.i(TAG, "defaultStr = " + defaultStr);
		// A null cursor is skipped, leaving that source empty.
		Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, where, null,
				MediaStore.Audio.Media.TITLE_KEY);

		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					audioModel = new FreePPRingtone(this, 1);
					Uri uri1 = ContentUris.withAppendedId(Uri.parse(cursor1.getString(2)), cursor1.getLong(0));
					audioModel.setUri(uri1);
					if(uri1.toString().equals(defaultStr))
						audioModel.setSelect(true);
					audioModel.setTitle(cursor1.getString(1));
					audioModelist.add(audioModel);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}

		String status = Environment.getExternalStorageState();
		// External sounds are read only when storage is mounted, including read-only; otherwise
		// only internal sounds are listed.
		if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Cursor cursor2 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MEDIA_COLUMNS, where, null,
					MediaStore.Audio.Media.TITLE_KEY);
			if (cursor2 != null) {
				if (cursor2.moveToFirst()) {
					do {
						audioModel = new FreePPRingtone(this, 1);
						Uri uri2 = ContentUris.withAppendedId(Uri.parse(cursor2.getString(2)), cursor2.getLong(0));
						if(uri2.toString().equals(defaultStr))
							audioModel.setSelect(true);
						audioModel.setUri(uri2);
						audioModel.setTitle(cursor2.getString(1));
						audioModelist.add(audioModel);
					} while (cursor2.moveToNext());
				}
				cursor2.close();
			}
		}
		// The merge puts internal sounds before external ones, so this sort by FreePPRingtone's
		// compareTo, not the queries' TITLE_KEY order, sets the final order.
		Collections.sort(audioModelist);
		return audioModelist;
	}
}
