/*
 * Scroll listener that triggers loading more once the list is scrolled down to its last item,
 * holding a flag so that each trigger waits until the owner clears it.
 */
package com.elvefen.faces.android.ui.recommendfriend.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 滚动到底部时加载更多: when a downward scroll shows the last item and no load is running, marks
 * loading and calls the OnLoadListener once. The owner clears the flag (setLoadingMore(false))
 * when the load ends.
 */
public class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;

    private boolean isLoadingMore = false;

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // An upward or zero scroll, a load already running or a missing listener ends here; dy > 0
        // means the user scrolled down.
        if (dy <= 0 || isLoadingMore || onLoadListener == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Other layout managers never trigger a load.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // For example, with 20 items a last visible position of 19 triggers the load and 18 does
        // not.
        if (lastVisible >= layoutManager.getItemCount() - 1) {
            // The flag is set before the listener is called, so a scroll event during onLoad
            // cannot trigger a second load.
            isLoadingMore = true;
            onLoadListener.onLoad();
        }
    }
}
