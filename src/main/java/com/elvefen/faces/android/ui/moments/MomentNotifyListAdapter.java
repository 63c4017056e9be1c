/*
 * Adapts the activity's notification list to rows: each TimeLineEvent is paired with its Moment
 * from MomentsManager and bound into a recycled MomentItemOfNotify. The list and the name map are
 * the caller's own instances, so the owner changes them and then calls notifyDataSetChanged. The
 * playback, caching and removal hooks required by MomentAdapter return null or false or do
 * nothing.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.manager.impl.MomentsManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MomentNotifyListAdapter extends MomentAdapter
{
    public static final String                TAG                 = MomentNotifyListAdapter.class.getSimpleName();

    private Context                           m_context;

    /**
     * Same instance the activity fills, so count, order and contents always follow that list.
     */
    private List<TimeLineEvent>               m_fmnList;

    private Map<String, String>               m_nameMap;

    public MomentNotifyListAdapter(Context applicationContext, LinkedList<TimeLineEvent> fmnList,
            Map<String, String> nameMap)
    {
        this.m_context = applicationContext;
        this.m_fmnList = fmnList;
        this.m_nameMap = nameMap;
    }

    public Map<String, String> getNameMap()
    {
        return m_nameMap;
    }

    @Override
    public int getCount()
    {

        return m_fmnList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_fmnList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so a row's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final TimeLineEvent evt = m_fmnList.get(position);
        // A missing moment is replaced by an empty Moment so the row can still be bound from the
        // event.
        Moment moment = MomentsManager.getInstance().getMoment(evt.getMnt_id());
        
        if(moment==null)
            moment = new Moment();
        
        MomentItem momentItem = null;
        // Recycled rows carry their MomentItemOfNotify in the view tag; the cast assumes every
        // convertView was created by this adapter.
        if (convertView == null)
        {
            momentItem = new MomentItemOfNotify(m_context);
            
            convertView = momentItem.getItemView();             
            convertView.setTag(momentItem);
        }
        else
        {
            momentItem = (MomentItemOfNotify) convertView.getTag();
        }        
        
        // Only the last row shows the bottom line, e.g. with 3 rows, positions 0 and 1 hide it and
        // position 2 shows it.
        if (position < getCount() - 1)
        {
            ((MomentItemOfNotify)momentItem).hideBottomLine();
        }
        else
        {
            ((MomentItemOfNotify)momentItem).showBottomLine();
        }
        
        ((MomentItemOfNotify)momentItem).setItemContentWithFmn(moment, this, evt);
          
        ((MomentItemOfNotify)momentItem).setisRead(evt.isRead());
        
        return convertView;
    }

    @Override
    public LruCache<String, MomentItem> getContentViews()
    {
       // This adapter keeps no cache of item views, so callers of this hook and of
       // getCurrentPlayingView get null.
       return null;
    }

    @Override
    public boolean isScrolling()
    {
        return false;
    }

    @Override
    public String getMomentId()
    {
        return null;
    }

    @Override
    public void setMomentId(String momentId)
    {        
    }

    @Override
    public void cacheCurrentPlayingView(MomentItem view)
    {        
    }

    @Override
    public LruCache<String, MomentItem> getCurrentPlayingView()
    {
        return null;
    }

    @Override
    public void removeItem(BaseMoment item)
    {        
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Rows whose event has an empty moment id are not clickable.
        return !m_fmnList.get( position ).getMnt_id().isEmpty();
    }

    @Override
    public void resetAudioView()
    {        
    }
}
