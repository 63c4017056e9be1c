/*
 * Adapts a list of moments for a pull-to-refresh list view, choosing one of three row types per
 * moment: a top row, a send-failure row or a regular moment. A regular row is a FriendMomentItem
 * wrapped in a chain of text, single-picture, multi-picture, audio and video layers, each given a
 * flag saying whether its moment type applies. Built items are cached by moment id, so playAudio
 * can reach them. The item of the moment whose id is held in m_momentId is also kept in a
 * one-entry cache, so resetAudioView can restore its controls. The adapter also follows the scroll
 * state and reports it through isScrolling.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used in Friend Home Moment list.
 *
 */
public class FriendMomentAdapter extends MomentAdapter implements AbsListView.OnScrollListener {
    public static final String TAG = FriendMomentAdapter.class.getSimpleName();
    /**
     * At most 20 built moment items are kept by id; binding more evicts the least recently used.
     */
    private static final int CACHE_SIZE = 20;
    private static Drawable blankColor;
    private String m_momentId;
    private Context m_context;
    /**
     * The caller's list is stored as given, so changes made through that list show up after
     * notifyDataSetChanged.
     */
    private ArrayList<BaseMoment> m_momentList;
    private final PullRefrashListView m_pullRefrashLv;
    private final LruCache<String, MomentItem> m_contentViews = new LruCache<String, MomentItem>(
            CACHE_SIZE);
    /**
     * Capacity one: holds only the item of the moment being played, keyed by its id.
     */
    private LruCache<String, MomentItem> m_currentPlayingView;
    /**
     * Holds the single top-row item under the key "top".
     */
    private LruCache<String, TopMomentOpenItem> m_TopView;
    /**
     * Row types returned by getItemViewType; TOTAL_ITEM_STYLE must match their count, because
     * ListView recycles views per type.
     */
    private static final int ITEM_STYLE_MOMENT = 0;
    private static final int ITEM_STYLE_SEND_FAIL = 1;
    private static final int ITEM_STYLE_TOP = 2;
    private static final int TOTAL_ITEM_STYLE = 3;
    private boolean m_isScrolling = false;

    public FriendMomentAdapter(Context context, ArrayList<BaseMoment> list, PullRefrashListView lv) {
        m_context = context;
        m_pullRefrashLv = lv;
        m_momentList = list;
        this.m_currentPlayingView = new LruCache<String, MomentItem>(1);
        this.m_TopView = new LruCache<String, TopMomentOpenItem>(1);
        blankColor = createBlankColor();
    }

    /**
     * Returns a drawable that fills its whole canvas with opaque light grey and ignores alpha and
     * colour filters.
     */
    private static Drawable createBlankColor() {
        return new Drawable() {

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public void draw(Canvas canvas) {
                int blankColor = Color.parseColor("#FFEFEFEF");
                canvas.drawColor(blankColor);
            }
        };
    }

    /**
     * Ignores null; otherwise removes the first entry equal to the moment and refreshes the list.
     */
    @Override
    public void removeItem(BaseMoment moment) {
        if (moment != null) {
            m_momentList.remove(moment);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void setMomentId(String momentId) {
        this.m_momentId = momentId;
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

    /**
     * A moment tagged TOP is a top row even if it also has MOMENT_SEND_FAIL. MOMENT_SEND_FAIL wins
     * over every other type, and anything else is a regular moment. A null entry gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        BaseMoment moment = m_momentList.get(position);
        if (moment != null) {
            List<MomentType> list = moment.getMomentTypes();
            if (list.contains(MomentType.TOP)) {
                type = ITEM_STYLE_TOP;
            } else if (list.contains(MomentType.MOMENT_SEND_FAIL)) {
                type = ITEM_STYLE_SEND_FAIL;
            } else {
                type = ITEM_STYLE_MOMENT;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TOTAL_ITEM_STYLE;
    }

    /**
     * Builds or reuses the row item for the moment's type, then binds the moment through
     * setItemContent, which also receives this adapter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MomentItem item = null;
        BaseMoment moment = m_momentList.get(position);
        int type = getItemViewType(position);
        View view = convertView;
        List<MomentType> list = moment.getMomentTypes();

        switch (type) {
            case ITEM_STYLE_TOP:
                // A top item is built once per new view and found again later through the tag of
                // the recycled view; each new one replaces the cached "top" entry.
                if (convertView == null) {
                    TopMomentOpenItem topItem = new TopMomentOpenItem(m_context, m_momentList);
                    m_TopView.put("top", topItem);
                    item = topItem;
                    view = item.getItemView();
                    view.setTag(item);
                } else {
                    item = (MomentItem) convertView.getTag();
                }
                break;
            // A send-failure row gets a new item and view on every call; convertView is not used.
            case ITEM_STYLE_SEND_FAIL:
                item = new SendFailMomentItem(m_context);
                view = item.getItemView();
                break;
            case ITEM_STYLE_MOMENT:
                // A regular row's entry is cast to Moment, so it must hold one.
                Moment moment_item = (Moment) moment;
                String momentId = moment_item.getMomentId();
                MomentItem friendMomentLayout = null;
                // The base layout is reused through the tag of a recycled view. The wrapping
                // layers are rebuilt on each call, so their flags always match the current moment.
                if (convertView == null) {
                    friendMomentLayout = new FriendMomentItem(m_context, position + 1, 0);
                    view = friendMomentLayout.getItemView();
                    view.setTag(friendMomentLayout);
                } else {
                    friendMomentLayout = (FriendMomentItem) convertView.getTag();
                }

                // Each layer wraps the one before it and gets its own flag. For a moment with only
                // TEXT and AUDIO, the text and audio layers are active and the picture and video
                // layers get false.
                boolean isText = list.contains(MomentType.TEXT);
                MomentItemWithText momentItem = new MomentItemWithText(m_context, friendMomentLayout, isText, m_pullRefrashLv, position);

                boolean isSingleBigPicture = list.contains(MomentType.SINGLE_PICTURE);
                MomentItemWithSingleBigPicture momentItem2 = new MomentItemWithSingleBigPicture(m_context, momentItem, isSingleBigPicture);

                boolean isMultiBigPicture = list.contains(MomentType.MULTI_PICTURE);
                MomentItemWithMultiBigPicture momentItem3 = new MomentItemWithMultiBigPicture(m_context, momentItem2, isMultiBigPicture);

                boolean isAudio = list.contains(MomentType.AUDIO);
                MomentItemWithAudio momentItem4 = new MomentItemWithAudio(m_context, momentItem3, isAudio);

                boolean isVideo = list.contains(MomentType.VIDEO);
                MomentItemWithVideo momentItem5 = new MomentItemWithVideo(m_context, momentItem4, isVideo, m_pullRefrashLv, position, false);

                item = momentItem5;
                // The outermost layer is cached by moment id, replacing any older item for the
                // same id.
                m_contentViews.put(momentId, item);

                // keep the item of the moment that is currently playing
                if (momentId.equals(m_momentId)) {
                    m_currentPlayingView.put(momentId, item);
                }
                break;
        }

        if (view == null) {
            view = item.getItemView();
        }

        item.setItemContent(moment, this);
        return view;

    }

    @Override
    public LruCache<String, MomentItem> getContentViews() {
        return m_contentViews;
    }

    public LruCache<String, TopMomentOpenItem> getTopView() {
        return m_TopView;
    }

    @Override
    public LruCache<String, MomentItem> getCurrentPlayingView() {
        return m_currentPlayingView;
    }

    @Override
    public void cacheCurrentPlayingView(MomentItem current) {
        m_currentPlayingView.put(m_momentId, current);
    }

    @Override
    public boolean isScrolling() {
        return this.m_isScrolling;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Dragging and flinging both count as scrolling; only the idle state clears the flag.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.m_isScrolling = false;
        } else if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
            this.m_isScrolling = true;
        } else if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            this.m_isScrolling = true;
        }
    }

    @Override
    public void resetAudioView() {
        if (m_momentId != null) {
            MomentItem contentItem = this.m_currentPlayingView.get(m_momentId);
            if (contentItem != null) {
                View view = contentItem.getItemView();
                View rl_player = view.findViewById(R.id.rl_player);
                RelativeLayout rl_video_stop = (RelativeLayout) view.findViewById(R.id.rl_video_stop);
                View btn_player_start = view.findViewById(R.id.btn_player_start);
                rl_player.setVisibility(View.GONE);
                btn_player_start.setVisibility(View.VISIBLE);
                rl_video_stop.setVisibility(View.VISIBLE);
            }
        }
        this.m_momentId = null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Only items still in the 20-entry cache can be played; an evicted or never-bound id does
     * nothing.
     */
    public void playAudio(String momentId) {
        MomentItem contentItem = this.m_contentViews.get(momentId);
        if (contentItem != null) {
            contentItem.playAudio();
        }
    }
}
