/*
 * Lets the user pick one of four call audio modes from a radio-style list and applies the choice.
 * onCreate loads the current mode index from config and builds one AudioMode entry per label, with
 * only that index checked. It binds the entries to the list through AudioAdapter. A tap moves the
 * check to the tapped row, updates the index and persists it at once. onPause hands the index to
 * CallManager; if a tap changed the mode, it also pushes a FeedbackAudioMode command and shows a
 * toast.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.command.FeedbackAudioMode;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioModeActivity extends BaseActivity implements android.widget.AdapterView.OnItemClickListener,
        android.view.View.OnClickListener {
	
	private final static String TAG = AudioModeActivity.class.getSimpleName();

	/**
	 * Static, so onCreate resets it; it records whether any tap chose a mode other than the one
	 * current at that moment.
	 */
	private static boolean isChange = false;
	/**
	 * Labels for the four modes; a mode's index in this array is the value stored in config and
	 * passed to CallManager, so the order matters.
	 */
	private final int audioitem[] = {R.string.STRID_083_027, R.string.STRID_083_028, R.string.STRID_083_029, R.string.STRID_083_030};
	
	public List<AudioMode> audioModelist;
	private AudioAdapter audioAdapter;
	
	private ListView lvMode;
	ImageView ivBack;
	RelativeLayout rlTitleBar;
	/**
	 * setAudioModeFormat overwrites this in onCreate before the list is built; the 3 here only
	 * applies until then.
	 */
	private int audioModeFormat = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_mode);

		findViews();
		audioModelist = new ArrayList<AudioMode>();
		isChange = false;
		setAudioModeFormat();
		initAudioModeListData();
		initListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
        audioAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applied on every pause, even when nothing changed, so the manager always holds the index
		// last shown as checked.
		CallManager.getInstance().setAudioMode(audioModeFormat);
		if (isChange) {
			CommandManager.getInstance().pushCommand(new FeedbackAudioMode(audioModeFormat));
			Toast.makeText(this, R.string.STRID_083_032, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ivBack:
			onBackPressed();
			break;

		default:
			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		for (int i = 0; i < audioModelist.size(); i++) {
			if (i == pos) {

				// Tapping the row that is already selected leaves isChange as it was, so the
				// feedback command follows only a real switch.
				if (audioModeFormat != i) {
					isChange = true;
				}
				audioModeFormat = i;
				audioModelist.get(i).setCheck(
						true);
				// Persisted under the user key, which setAudioModeFormat reads first, so the next
				// visit opens with this choice.
				Freepp.getConfig().put("key.user.set.audio.mode", audioModeFormat);

			} else {

				audioModelist.get(i).setCheck(
						false);
			}
		}

		audioAdapter.notifyDataSetChanged();

	}

	private void findViews() {
		rlTitleBar = (RelativeLayout) this.findViewById(R.id.rl_title_bar);
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		ivBack = (ImageView) this.findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
		lvMode = (ListView) findViewById(R.id.audio_tip_listview);
	}

	private void initAudioModeListData() {

		for (int i = 0; i < audioitem.length; ++i) {
			AudioMode audioMode = new AudioMode();
			audioMode.setName(audioitem[i]);
			if (i == audioModeFormat) {
				audioMode.setCheck(true);

			} else {
				audioMode.setCheck(false);

			}

			audioModelist.add(audioMode);

		}

	}

	private void setAudioModeFormat() {
		// -1 means the user never chose a mode; the computed mode is used instead, defaulting to
		// 3. Example: with no user key and a computed value of 2, the index is 2 and the third
		// label is checked. A stored value outside 0 to 3 leaves every row unchecked.
		audioModeFormat = Freepp.getConfig().getInt("key.user.set.audio.mode", -1);
		if (audioModeFormat == -1) {
			audioModeFormat = Freepp.getConfig().getInt("key.compute.audio.mode", 3);
		}
		Print.d(TAG, "Current audio mode format is : " + audioModeFormat);
	}

	private void initListView() {
		audioAdapter = new AudioAdapter(audioModelist, this);
		lvMode.setAdapter(audioAdapter);
		lvMode.setDividerHeight(0);
		lvMode.setOnItemClickListener(this);
	}

	private static class AudioMode {
		private int audioName;
		private boolean audioIsCheck = false;

		public int getName() {
			return audioName;
		}

		public void setName(int audioName) {
			this.audioName = audioName;
		}

		public boolean isCheck() {
			return audioIsCheck;
		}

		public void setCheck(boolean audioIsCheck) {
			this.audioIsCheck = audioIsCheck;
		}

	}

	/**
	 * Reads the same list the activity changes, so notifyDataSetChanged after a tap is enough to
	 * redraw the radio states.
	 */
	public class AudioAdapter extends BaseAdapter

	{
		private List<AudioMode> datas;
		private LayoutInflater layoutInflater;

		public AudioAdapter(List<AudioMode> datas, Context context) {
			this.datas = datas;
			layoutInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// Inflates a row only when no recycled view is given; recycled rows carry their
			// ViewHolder as a tag, so the view lookups run once per row view.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.setting_audio_checkbox, null);
				vh = new ViewHolder();

				vh.mTitle = (TextView) convertView.findViewById(R.id.text_audio_title);
				vh.mRadioButton = (RadioButton) convertView.findViewById(R.id.text_audio_checkbox);
				// The radio button is made non-clickable so taps reach the list's item click
				// handler, which owns the selection state.
				vh.mRadioButton.setClickable(false);
				vh.slistDriver = (TextView) convertView.findViewById(R.id.text_underline);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			if (position == datas.size() - 1) {
				vh.slistDriver.setVisibility(View.VISIBLE);
			} else {
				vh.slistDriver.setVisibility(View.VISIBLE);
			}

			AudioMode audios = datas.get(position);

			// AudioMode stores a string resource id, which is resolved to text on each bind.
			vh.mTitle.setText(getResources().getString(audios.getName()));

			if (audios.isCheck()) {
				vh.mRadioButton.setChecked(true);
			} else {
				vh.mRadioButton.setChecked(false);
			}

			return convertView;

		}

		public class ViewHolder {
			private TextView mTitle;
			private RadioButton mRadioButton;
			private TextView slistDriver;
		}
	}

}
