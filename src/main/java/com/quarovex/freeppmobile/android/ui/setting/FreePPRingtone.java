/*
 * Holds one entry of a ringtone picker list: a sound given either by a content Uri or a raw
 * resource id, the audio stream it plays on, a display title, a list type, and selection and
 * position state. Entries sort alphabetically by title, ignoring case, and stop hands off to the
 * shared AudioHelper instance.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.Print;

public class FreePPRingtone implements Comparable<FreePPRingtone>{

	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * These are the values for mType. The constructor stores whatever type it is given and does
	 * not check it against these three.
	 */
	public final static int TYPE_FREEPP_RINGTONE = 0;
	public final static int TYPE_SYSTEM_RINGTONE = 1;
	public final static int TYPE_TITLE = 2;
	private Uri mUri;
	private int mStreamType = AudioManager.STREAM_RING;
	/**
	 * Stays at -1 until setRawId is called.
	 */
	private int mRawId = -1;
	private String mTitle;
	private int mType;
	private boolean isSelect = false;
	private int mPos;
	
	public FreePPRingtone(Context context, int type){
		mType = type;
	}
	
	public void stop(){
		Print.d(TAG, "setting ringtone stop");
		AudioHelper.getInstance().stopSetRingtone();
	}
	
	public Uri getUri() {
		return mUri;
	}
	public void setUri(Uri uri) {
		mUri = uri;
	}
	public int getStreamType() {
		return mStreamType;
	}
	
	public void setStreamType(int streamType) {
		mStreamType = streamType;
	}
	
	public int getRawId() {
		return mRawId;
	}
	public void setRawId(int rawId) {
		mRawId = rawId;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		this.mType = type;
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	@Override
	public String toString() {
		return mTitle;
	}
	
	public int getPos() {
		return mPos;
	}
	public void setPos(int pos) {
		this.mPos = pos;
	}

	@Override
	public int compareTo(FreePPRingtone another) {
		// Both titles must be non-null for sorting to work. For example, "alarm" sorts before
		// "Bell" because case is ignored.
		return mTitle.compareToIgnoreCase(another.mTitle);
	}
}
