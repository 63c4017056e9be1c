/*
 * Shows four audio modes as a single-choice list and saves the chosen one under
 * "key.user.audio.mode" in the common config. The starting mode comes from the common config,
 * falling back to the value in the older config and then to the device default. Modes are 1-based:
 * list position i stands for mode i+1, and both initViewData and the click handler rely on that
 * mapping. The value is written again on pause, which also shows a hint toast.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class AudioCompatibilityListActivity extends BaseActivity {
	private final static String TAG = AudioCompatibilityListActivity.class.getSimpleName();	
	
	private ListView listView ;
	
	private int audioModeFormat;
	/**
	 * The order of these labels fixes the mode numbers: the first is mode 1 and the last is mode
	 * 4.
	 */
	private final int[] mAudioitem ={
			R.string.STR_AUDIO_MODE_1,
			R.string.STR_AUDIO_MODE_2,
			R.string.STR_AUDIO_MODE_3,
			R.string.STR_AUDIO_MODE_4,
	};
	public List<AudioMode> audioModelist;
	private AudioAdapter mAdapters;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_audio_model_list);
		
		listView = (ListView)findViewById(R.id.adio_tip_listview);
		audioModelist = new ArrayList<AudioMode>();
		// A zero from the older config or from the device default becomes mode 1.
		int olderModeFormat=Freepp.getConfig().getInt("key.user.audio.mode", DeviceUtil.getDeviceAudioMode());
		if(0 == olderModeFormat){
		     olderModeFormat = 1;
		}
	    audioModeFormat= Freepp.getCommonConfig().getInt("key.user.audio.mode", olderModeFormat);
		// Writing the value back means the common config holds a mode once the screen has opened,
		// even if it only had the fallback before.
		Freepp.getCommonConfig().put("key.user.audio.mode", audioModeFormat);
		initViewData();
		mAdapters = new AudioAdapter(audioModelist, this);
		listView.setAdapter(mAdapters);
		
		// 设置item的分割线高度为0  
		listView.setDividerHeight(0);
		// 添加事件  
		listView.setOnItemClickListener(new OnItemClickListener() {  
		        @Override  
		        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		        	// Checks only the tapped row and saves its mode at once, e.g. tapping position
		        	// 2 stores mode 3; the adapter then redraws every row.
		        	for(int i=0; i<audioModelist.size(); i++)
		        	{
		        		if(i==position)
		        		{
		        			audioModeFormat = i+1;
		        			audioModelist.get(i).setCheck(true);
		        			Freepp.getCommonConfig().put("key.user.audio.mode", audioModeFormat);
		        		}
		        		else
		        		{
		        			audioModelist.get(i).setCheck(false);
		        		}
		        	}
		        	mAdapters.notifyDataSetChanged();
		        }
		});  	
	}
	
	private void initViewData()
	{
		Print.d(TAG, "audioModeFormat = " + audioModeFormat);
		for(int i=0; i<mAudioitem.length; i++)
		{
			AudioMode audioMode = new AudioMode();
			audioMode.setName(mAudioitem[i]);		
			// A stored mode outside 1 to 4 leaves every item unchecked.
			if(i==audioModeFormat-1){
			audioMode.setCheck(true);
			}
			else{
			audioMode.setCheck(false);
			}
			audioModelist.add(audioMode);		
		}	
	}
	
	/**
	 * One list row: the label's string resource and whether it is the selected mode.
	 */
	private static class AudioMode {
		
		private int mAudioName;
		private boolean mAudioisCheck = false;
		
		public int getName() {
			return mAudioName;
		}

		public void setName(int name) {
			this.mAudioName = name;
		}

		public boolean isCheck() {
			return mAudioisCheck;
		}
		public void setCheck(boolean isCheck) {
			this.mAudioisCheck = isCheck;
		}
	}

	class AudioAdapter extends BaseAdapter {
		private List<AudioMode> datas;

		private Context mContext;
		private LayoutInflater layoutInflater;
		
		public AudioAdapter() {
		}
		
		public AudioAdapter(List<AudioMode> data, Context context) {
			this.datas = data;
			this.mContext = context;
			layoutInflater = LayoutInflater.from(mContext);		
		}
		
		@Override
		public int getCount() {
			return datas != null ? datas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the AudioMode.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("ResourceAsColor") @Override
		public View getView(int position, View contentView, ViewGroup arg2) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given, and keeps its child views in a
            // ViewHolder tag so later rows skip the lookups.
            if(contentView == null){
	            contentView= layoutInflater.inflate(R.layout.setting_text_size_checkbox,null);
				holder = new ViewHolder();
			    holder.mTitle = (TextView)contentView.findViewById(R.id.text_audio_title);
			    holder.mRadioButton = (RadioButton)contentView.findViewById(R.id.text_audio_checkbox);
			    holder.slistDriver = (TextView)contentView.findViewById(R.id.text_underline);
			    holder.llistDriver = (TextView)contentView.findViewById(R.id.text_last_underline);
			    // The radio button takes no clicks, so a tap on the row drives the selection
			    // through the list's item click listener.
			    holder.mRadioButton.setClickable(false);
			    contentView.setTag(holder);
            }else{
               holder = (ViewHolder)contentView.getTag();
            }
            // The first and middle rows show the short divider and the last row the long one; with
            // a single row, position 0 wins and shows the short one.
            if(position == 0){
           	 holder.slistDriver.setVisibility(View.VISIBLE);
           	 holder.llistDriver.setVisibility(View.GONE);
            }else if(position == (datas.size()-1)){
           	 holder.slistDriver.setVisibility(View.GONE);
           	 holder.llistDriver.setVisibility(View.VISIBLE);
            }else{
           	 holder.slistDriver.setVisibility(View.VISIBLE);
 	         holder.llistDriver.setVisibility(View.GONE);
            }
		    AudioMode audioMode = datas.get(position);
		    holder.mTitle.setText(audioMode.getName());
		    if(audioMode.isCheck()){
		    holder.mRadioButton.setChecked(true); 
		    } else{
		    holder.mRadioButton.setChecked(false); 
		    }
			return contentView;
		}

		public class ViewHolder {
			private TextView mTitle;
			private RadioButton mRadioButton;
			private TextView slistDriver;
			private TextView llistDriver;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows when the screen comes back, so the checks match audioModelist.
		mAdapters.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the current mode again and shows the hint toast on every pause, including when
		// leaving without a change.
		Freepp.getCommonConfig().put("key.user.audio.mode", audioModeFormat);
		Toast.makeText(Freepp.context, R.string.STR_AUDIO_MODE_HINT, Toast.LENGTH_LONG).show();
	}	
}
