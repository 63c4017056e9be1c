/*
 * Wraps a MomentItem for moments with several pictures. Position, item view, content binding and
 * audio playback are forwarded to the wrapped item, and the wrapper adds a NoScrollGridView fed by
 * an AttachMultiPictureAdapter. The constructor shows or hides the grid once, from isShow.
 * setItemContent binds the wrapped item first and, only when the grid is shown, passes the
 * moment's attachment list to the adapter.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;

import java.util.ArrayList;
import java.util.List;

public class MomentItemWithMultiPicture extends MomentAttachment{

	private String TAG = this.getClass().getSimpleName();
	private AttachMultiPictureAdapter m_adapter;

	private MomentItem m_momentItem;
    private BaseMoment m_baseMoment;
    private Moment m_moment;
    private Context m_context;
    private boolean m_isShow;

    private List<Attachment> m_pictureAttachList;
    
    private NoScrollGridView m_multiPictureGridView ;
    

    public MomentItemWithMultiPicture(Context context, MomentItem momentItem,boolean isShow) {
    	m_isShow = isShow;
    	m_context = context;
    	m_momentItem = momentItem;
    	
    	m_pictureAttachList = new ArrayList<Attachment>();

    	m_multiPictureGridView = (NoScrollGridView) m_momentItem.getItemView().findViewById(R.id.iv_multi_picture);

        if(m_isShow)
        {
        	m_multiPictureGridView.setVisibility(View.VISIBLE);
        }
        else
        {
        	m_multiPictureGridView.setVisibility(View.GONE);        	
        }
        
        // The adapter is built before any moment is bound, with an empty list, so its real data
        // comes from updateData in setItemContent.
        m_adapter = new AttachMultiPictureAdapter(m_context, m_moment, m_pictureAttachList);
        m_multiPictureGridView.setAdapter(m_adapter);
        

    }
	
	@Override
	public String getDescription() {
		return super.getDescription() + "，type is single picture";
	}

	@Override
	public int getPosition() {
		return m_momentItem.getPosition();
	}

	@Override
	public View getItemView() {
		return m_momentItem.getItemView();
	}

	@Override
	public void setItemContent(BaseMoment baseMoment, MomentAdapter baseAdapter) {
		m_momentItem.setItemContent(baseMoment, baseAdapter);
		m_baseMoment=baseMoment;
		// The cast expects every bound moment to be a Moment; any other BaseMoment subclass throws
		// ClassCastException here.
		m_moment=(Moment) baseMoment;
		if(!m_isShow)
		{
			return;
		}				
		// A null moment keeps the previous attachment list, and the adapter is then updated with a
		// null moment and that list.
		if (m_moment != null) {
			m_pictureAttachList = m_moment.getAttachList();
		}				
		m_adapter.setBaseAdapter(baseAdapter);
		m_adapter.updateData(m_moment, m_pictureAttachList);	
    }

	@Override
	public void playAudio() {
		m_momentItem.playAudio();
	}

}
