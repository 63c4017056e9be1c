/*
 * Feeds a list view from a shared list of moments. The entry flagged TOP is drawn with a
 * TopMomentItem; every other entry is a FriendMomentItem wrapped in text, picture, audio and video
 * decorators, each enabled by the moment's types. Each built item is cached by moment id in a
 * 20-entry LRU, and the one whose id matches m_momentId also goes into a one-entry cache for the
 * item now playing. The list's scroll listener sets the scrolling flag that items query, and
 * resetAudioView and playAudio reach items through these caches by id.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.BaseMoment.MomentType;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;

import java.util.List;

/**
 * Adapter of one user's own moment list: the top item, then the moments with small pictures
 * (UserMomentActivity, and the "my moments" tab of FriendMomentActivity).
 */
public class UserMomentAdapter extends MomentAdapter implements AbsListView.OnScrollListener {

    public static final String TAG = UserMomentAdapter.class.getSimpleName();
    /**
     * Up to 20 moment items are kept by id, and the least recently used ones drop out as more are
     * bound.
     */
    private static final int CACHE_SIZE = 20;
    private static final int ITEM_STYLE_MOMENT = 0;
    private static final int ITEM_STYLE_TOP = 1;
    private static final int TOTAL_ITEM_STYLE = 2;

    private final Context m_context;
    private final List<BaseMoment> m_momentList;
    private final PullRefrashListView m_pullRefrashLv;
    private final LruCache<String, MomentItem> m_contentViews = new LruCache<String, MomentItem>(CACHE_SIZE);
    /**
     * Size 1, so putting a new playing item evicts the previous one.
     */
    private final LruCache<String, MomentItem> m_currentPlayingView = new LruCache<String, MomentItem>(1);
    /**
     * Id of the moment whose media is playing; null when nothing plays.
     */
    private String m_momentId;
    private boolean m_isScrolling = false;

    public UserMomentAdapter(Context context, List<BaseMoment> list, PullRefrashListView lv) {
        m_context = context;
        // The list is held rather than copied, so removeItem changes the caller's list too.
        m_momentList = list;
        m_pullRefrashLv = lv;
    }

    @Override
    public void removeItem(BaseMoment moment) {
        if (moment != null) {
            m_momentList.remove(moment);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setMomentId(String momentId) {
        m_momentId = momentId;
    }

    @Override
    public String getMomentId() {
        return m_momentId;
    }

    @Override
    public int getCount() {
        return m_momentList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_momentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A moment counts as top when TOP is among its types, whatever other types it has.
        return m_momentList.get(position).getMomentTypes().contains(MomentType.TOP) ? ITEM_STYLE_TOP : ITEM_STYLE_MOMENT;
    }

    @Override
    public int getViewTypeCount() {
        // With two types, the list recycles top views only for the top row and moment views only
        // for moments.
        return TOTAL_ITEM_STYLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseMoment moment = m_momentList.get(position);
        List<MomentType> list = moment.getMomentTypes();
        MomentItem item;
        View view = convertView;
        if (getItemViewType(position) == ITEM_STYLE_TOP) {
            if (convertView == null) {
                item = new TopMomentItem(m_context, m_momentList);
                view = item.getItemView();
                view.setTag(item);
            } else {
                item = (MomentItem) convertView.getTag();
            }
        } else {
            // The base row is reused from the recycled view's tag, but the decorators around it
            // are built anew on every call, each told by a flag from the moment's types whether it
            // applies.
            MomentItem base;
            if (convertView == null) {
                base = new FriendMomentItem(m_context, position + 1, 0);
                view = base.getItemView();
                view.setTag(base);
            } else {
                base = (FriendMomentItem) convertView.getTag();
            }
            // Wrapping order is text, single picture, multi picture, audio, then video; the
            // outermost video decorator is the item that receives setItemContent.
            base = new MomentItemWithText(m_context, base, list.contains(MomentType.TEXT), m_pullRefrashLv, position);
            base = new MomentItemWithSinglePicture(m_context, base, list.contains(MomentType.SINGLE_PICTURE));
            base = new MomentItemWithMultiPicture(m_context, base, list.contains(MomentType.MULTI_PICTURE));
            base = new MomentItemWithAudio(m_context, base, list.contains(MomentType.AUDIO));
            base = new MomentItemWithVideo3(m_context, base, list.contains(MomentType.VIDEO), m_pullRefrashLv, position);
            item = base;
            // Non-top entries are read as Moment here, and their id keys both caches.
            String momentId = ((Moment) moment).getMomentId();
            m_contentViews.put(momentId, item);
            // When the playing moment is bound again, its new item replaces the old one, so
            // resetAudioView reaches the controls now on screen.
            if (momentId.equals(m_momentId)) {
                m_currentPlayingView.put(momentId, item);
            }
        }
        // Runs for both kinds once the view and item are ready; passing this adapter lets items
        // call back, for example removeItem.
        item.setItemContent(moment, this);
        return view;
    }

    @Override
    public LruCache<String, MomentItem> getContentViews() {
        return m_contentViews;
    }

    @Override
    public LruCache<String, MomentItem> getCurrentPlayingView() {
        return m_currentPlayingView;
    }

    @Override
    public void cacheCurrentPlayingView(MomentItem current) {
        // Stores under the current m_momentId, so setMomentId must run first.
        m_currentPlayingView.put(m_momentId, current);
    }

    @Override
    public boolean isScrolling() {
        return m_isScrolling;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle, whether touch scrolling or flinging, counts as scrolling.
        m_isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    /** Puts the controls of the playing item back to the stopped look and forgets the playing moment. */
    @Override
    public void resetAudioView() {
        // The item is found only through the one-entry playing cache; if it was evicted or never
        // bound, the only effect is clearing m_momentId.
        if (m_momentId != null) {
            MomentItem contentItem = m_currentPlayingView.get(m_momentId);
            if (contentItem != null) {
                View view = contentItem.getItemView();
                view.findViewById(R.id.rl_player).setVisibility(View.GONE);
                view.findViewById(R.id.btn_player_start).setVisibility(View.VISIBLE);
                ((RelativeLayout) view.findViewById(R.id.rl_video_stop)).setVisibility(View.VISIBLE);
            }
        }
        // Cleared in every case, so a later bind of that moment no longer enters the playing
        // cache.
        m_momentId = null;
    }

    public void playAudio(String momentId) {
        // Does nothing once the moment's item has dropped out of the 20-entry cache.
        MomentItem contentItem = m_contentViews.get(momentId);
        if (contentItem != null) {
            contentItem.playAudio();
        }
    }
}
