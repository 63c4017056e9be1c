/*
 * Extends RecyclerView with a load-more hook. Every constructor funnels into the three-argument
 * one, which attaches its own RecyclerViewScrollListener. The two public setters pass the loading
 * flag and the load callback on to that listener.
 */
package com.elvefen.faces.android.ui.recommendfriend.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elvefen.faces.android.ui.recommendfriend.recyclerview.RecyclerViewScrollListener;

/**
 * 支持加载更多的recyclerview
 */
public class LoadRecyclerView extends RecyclerView {

    /**
     * 自定义的滚动监听器
     */
    private RecyclerViewScrollListener rvScrollListener;

    public LoadRecyclerView(Context context) {
        this(context,null);
    }

    public LoadRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        rvScrollListener = new RecyclerViewScrollListener();
        this.addOnScrollListener(rvScrollListener);
    }

    /**
     * The listener is created during construction, so it already exists when either setter is
     * called.
     */
    public void setLoading(boolean loading){
        rvScrollListener.setLoadingMore(loading);
    }

    public void setOnLoadListener(RecyclerViewScrollListener.OnLoadListener onLoadListener) {
        if (null != rvScrollListener) {
            rvScrollListener.setOnLoadListener(onLoadListener);
        }
    }
}
