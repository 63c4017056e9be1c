/*
 * Declares what moment list adapters must provide beyond BaseAdapter: the id of the moment being
 * played, caches of built items by moment id, the scroll state, removal of a moment and resetting
 * the playing item's view.
 */
package com.elvefen.faces.android.ui.moments;

import android.support.v4.util.LruCache;
import android.widget.BaseAdapter;

import com.elvefen.faces.android.entity.moment.BaseMoment;

public abstract class MomentAdapter extends BaseAdapter {

    public abstract void setMomentId(String id);

    public abstract boolean isScrolling();

    public abstract String getMomentId();

    public abstract LruCache<String, MomentItem> getContentViews();

    public abstract LruCache<String, MomentItem> getCurrentPlayingView();

    public abstract void cacheCurrentPlayingView(MomentItem item);

    public abstract void removeItem(BaseMoment moment);

    public abstract void resetAudioView();
}
