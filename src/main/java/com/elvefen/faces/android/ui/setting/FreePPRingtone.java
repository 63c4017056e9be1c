/*
 * Holds one entry of a ringtone list. Each entry has a kind (app ringtone, system ringtone or
 * title row), a display title, a URI, a raw resource id, an audio stream, a selection flag and a
 * position. Entries sort by title, ignoring case. stop calls AudioHelper's stopSetRingtone.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.Print;

public class FreePPRingtone implements Comparable<FreePPRingtone>{
	public static final int TYPE_FREEPP_RINGTONE = 0;
	public static final int TYPE_SYSTEM_RINGTONE = 1;
	public static final int TYPE_TITLE = 2;
	private final String TAG = this.getClass().getSimpleName();
	
	private int mType;
	private String mTitle;
	private Uri mUri;
	/**
	 * Playback defaults to the ring stream, and the raw id stays -1 until setRawId is called.
	 */
	private int mStreamType = AudioManager.STREAM_RING;
	private int mRawId = -1;
	private boolean isSelect = false;
	private int mPos; 

	/**
	 * The Context argument is not stored; only the type is kept.
	 */
	public FreePPRingtone(Context c, int type){
		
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
		this.mUri = uri;
	}
	public int getStreamType() {
		return mStreamType;
	}
	public void setStreamType(int streamType) {
		this.mStreamType = streamType;
	}
	public int getRawId() {
		return mRawId;
	}
	public void setRawId(int rawId) {
		this.mRawId = rawId;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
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
	public int compareTo(FreePPRingtone t) {


		// Both titles must be non-null, or this throws NullPointerException. Case is ignored, so
		// "alarm" sorts before "Beep".
		return this.mTitle.compareToIgnoreCase(t.mTitle);
	}

}
