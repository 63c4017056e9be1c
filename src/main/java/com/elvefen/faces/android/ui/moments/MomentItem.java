/*
 * Contract for one rendered moment row: its view, position, audio playback, description, and
 * filling from a moment.
 */
package com.elvefen.faces.android.ui.moments;

import android.view.View;

import com.elvefen.faces.android.entity.moment.BaseMoment;

public interface MomentItem 
{
	View getItemView();
	int getPosition();
	void playAudio();

	public abstract String getDescription();
	
	public abstract void setItemContent(BaseMoment moment, MomentAdapter listener);
}
