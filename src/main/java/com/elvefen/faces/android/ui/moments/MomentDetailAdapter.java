/*
 * Feeds the detail list. Each row is a FriendMomentItem wrapped in text, single-picture,
 * multi-picture, audio and video layers, each switched on by whether the moment's types include
 * that kind. Every built item is cached by moment id in an LRU cache of 20, so playAudio can reach
 * it. A one-entry cache holds the item whose id matches m_momentId, the moment set as playing.
 * showReply makes the next render click the reply button once.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;

import java.util.ArrayList;
import java.util.List;

public class MomentDetailAdapter extends MomentAdapter
{
	public static final String TAG = MomentDetailAdapter.class.getSimpleName();
	private static final int CACHE_SIZE = 20;
	private Context m_context;
	private ArrayList<BaseMoment> m_momentList;
	private String m_momentId;
	private final LruCache<String, MomentItem> m_contentViews = new LruCache<String, MomentItem>(CACHE_SIZE);
	private final int momentFlag;
	/**
	 * Holds at most one entry, keyed by the moment id that was playing when it was cached.
	 */
	private LruCache<String, MomentItem> m_currentPlayingView;
	private boolean showReply = false;
	private boolean autoPlay = false;

	public MomentDetailAdapter(Context context, ArrayList<BaseMoment> momentList, int flag, boolean autoPlay)
	{
		super();
		m_context = context;
		// Keeps the caller's list reference, so the activity clears and refills this same list and
		// then calls notifyDataSetChanged.
		m_momentList = momentList;
		momentFlag = flag;
		m_currentPlayingView = new LruCache<String, MomentItem>(1);
		this.autoPlay = autoPlay;
	}

	@Override
	public boolean isScrolling()
	{
		// Always false for the detail list.
		return false;
	}
	
	@Override
	public void setMomentId(String momentId)
	{
		m_momentId = momentId;
	}
	
	@Override
	public String getMomentId()
	{
		return m_momentId;
	}
	
	@Override
	public LruCache<String, MomentItem> getContentViews()
	{
		return m_contentViews;
	}
	
	@Override
	public LruCache<String, MomentItem> getCurrentPlayingView()
	{
		return m_currentPlayingView;
	}
	
	@Override
	public void cacheCurrentPlayingView(MomentItem view) {
		// Keyed by m_momentId, so setMomentId must come first; LruCache rejects a null key.
		m_currentPlayingView.put(m_momentId, view);
	}
	
	@Override
	public void resetAudioView()
	{
		if(m_momentId != null)
		{
			MomentItem viewHolder = m_currentPlayingView.get(m_momentId);
			if (viewHolder != null) 
			{
				viewHolder.getItemView();
			}
		}
		// Clearing the id means no row is treated as the playing one until setMomentId is called
		// again.
		m_momentId = null;
	}

	@Override
	public void removeItem(BaseMoment moment)
	{
		// A null moment is ignored; otherwise the first equal entry is removed and the list
		// redrawn.
		if (moment != null)
		{
			m_momentList.remove(moment);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return m_momentList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_momentList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BaseMoment moment = m_momentList.get(position);
		// A null entry, for example an id the manager could not find, returns convertView
		// unchanged, which may be null.
		if (moment == null)
		{
			return convertView;
		}
		List<BaseMoment.MomentType>momentTypeList = moment.getMomentTypes();
		String momentId = ((Moment) moment).getMomentId();
		MomentItem base = null;
		View view = convertView;

		// A recycled row reuses its FriendMomentItem from the view tag; a new one is numbered
		// position + 1.
		if (view == null)
		{
			base = new FriendMomentItem(m_context, position + 1, momentFlag);
			view = base.getItemView();
			view.setTag(base);
		} else
		{
			base = (FriendMomentItem) view.getTag();
		}

		// The layers are rebuilt on every call around the same base item; each flag says whether
		// that layer has content for this moment.
		base = new MomentItemWithText(m_context, base, momentTypeList.contains(BaseMoment.MomentType.TEXT), null, position);
		base = new MomentItemWithSingleBigPicture(m_context, base, momentTypeList.contains(BaseMoment.MomentType.SINGLE_PICTURE));
		base = new MomentItemWithMultiBigPicture(m_context, base, momentTypeList.contains(BaseMoment.MomentType.MULTI_PICTURE));

		base = new MomentItemWithAudio(m_context, base, momentTypeList.contains(BaseMoment.MomentType.AUDIO));
		base = new MomentItemWithVideo(m_context, base, momentTypeList.contains(BaseMoment.MomentType.VIDEO), null, position, autoPlay);
		// Replaces any earlier item for the same id; beyond 20 ids the least recently used is
		// dropped.
		m_contentViews.put(momentId, base);

		if(momentId.equals(m_momentId))
		{
			m_currentPlayingView.put(momentId, base);
		}

		if (view == null)
		{
			view = base.getItemView();
		}

		base.setItemContent(moment, this);

		// Cleared before clicking so the reply opens only on the first render after
		// showReply(true).
		if(showReply){
			showReply = false;
			base.getItemView().findViewById(R.id.btn_reply).performClick();
		}


		return view;

	}

	public void showReply(boolean showReply) {
		this.showReply = showReply;
		notifyDataSetChanged();
	}

	public void playAudio(String momentId){
		// Does nothing when the item for this id was never built or has been evicted.
		MomentItem momentItem = m_contentViews.get(momentId);
		if(momentItem != null){
			momentItem.playAudio();
		}
	}
}
