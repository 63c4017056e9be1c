/*
 * Drives one state value, mState, from touches and from the owner. onTouchEvent moves it through
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH while the finger pulls at the top and sets REFRESHING on
 * release; onRefreshComplete returns it to DONE. changeHeaderViewByState turns each state into
 * header text, image and position. The bottom load is separate: it is guarded by mBottomLoading
 * and mHasMoreData, started from onScroll and ended by onRefreshBottomComplete.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;

/**
 * 下拉刷新, 上拉加载更多的 ListView (the moments feeds). Pulling the first row down past the header's
 * height and letting go calls OnRefreshListener; the owner calls onRefreshComplete when done.
 * Reaching the last row while there is more data calls OnRefreshBottomListener; the owner calls
 * onRefreshBottomComplete with what came of it.
 */
public class PullRefrashListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Header states held in mState. LOADING is drawn like REFRESHING and, like it, makes
     * onTouchEvent ignore pulls, but only setState sets it.
     */
    public static final int RELEASE_TO_REFRESH = 0;
    public static final int PULL_TO_REFRESH = 1;
    public static final int REFRESHING = 2;
    public static final int DONE = 3;
    public static final int LOADING = 4;

    /** onRefreshBottomComplete results: list empty, more to load, nothing more, load failed. */
    public static final int BOTTOM_EMPTY = 0;
    public static final int BOTTOM_MORE = 1;
    public static final int BOTTOM_NO_MORE = 2;
    public static final int BOTTOM_FAILED = -1;

    /** The pull moves the header a third of the finger's way. */
    private static final int RATIO = 3;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnRefreshBottomListener {
        void onRefreshBottom();
    }

    private final LinearLayout mHeaderView;
    private final ImageView mArrowView;
    private final TextView mHeaderText;
    private final TextView mFooterView;
    private final int mHeaderHeight;

    private int mState = DONE;
    private boolean mHeaderEnabled = true;
    /**
     * Cleared only by a BOTTOM_NO_MORE result or by setHasMoreData; while it is false, reaching
     * the bottom starts no load.
     */
    private boolean mHasMoreData = true;
    /**
     * True from the start of a bottom load until onRefreshBottomComplete, so the many onScroll
     * calls made at the bottom start only one load.
     */
    private boolean mBottomLoading = false;
    private int mRefreshAnimRes;
    private int mArrowRes;

    private boolean mRecording;
    private float mStartY;
    /**
     * Updated by onScroll; a pull begins only while it is 0, that is while the header row is the
     * first visible row.
     */
    private int mFirstVisibleItem;

    private OnRefreshListener mRefreshListener;
    private OnRefreshBottomListener mRefreshBottomListener;
    private OnScrollListener mCustScrollListener;

    public PullRefrashListView(Context context) {
        this(context, null);
    }

    public PullRefrashListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullRefrashListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sixty density-independent pixels in screen pixels, for example 120 at density 2. It is
        // both the header's hidden height and the pull needed to refresh.
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mArrowView = new ImageView(context);
        mHeaderText = new TextView(context);
        // the header's own content is its height, so the negative top padding takes it wholly out of sight
        mHeaderText.setMinHeight(mHeaderHeight);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderView.addView(mArrowView);
        mHeaderView.addView(mHeaderText);
        setHeaderTop(-mHeaderHeight);
        // Added as not selectable, so tapping the header fires no item click.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setMinHeight(mHeaderHeight);
        addFooterView(mFooterView, null, false);

        // Takes the list's single scroll-listener slot. Other listeners go through
        // setCustOnScroolListener, because setOnScrollListener would replace this one and stop
        // mFirstVisibleItem and the bottom loads from updating.
        super.setOnScrollListener(this);
        changeHeaderViewByState();
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setonRefreshBottomListener(OnRefreshBottomListener listener) {
        mRefreshBottomListener = listener;
    }

    /** A second listener that gets the list's scroll callbacks too. */
    public void setCustOnScroolListener(OnScrollListener listener) {
        mCustScrollListener = listener;
    }

    public void setArrowRes(int resId) {
        mArrowRes = resId;
        changeHeaderViewByState();
    }

    public void setRefreshAnim(int resId) {
        mRefreshAnimRes = resId;
    }

    /** Turns pull-to-refresh off. */
    public void hideListHeader() {
        mHeaderEnabled = false;
        mState = DONE;
        setHeaderTop(-mHeaderHeight);
        // mHeaderEnabled is never set back to true, so the header stays off for this view.
        mHeaderView.setVisibility(View.GONE);
    }

    public void hideListFooter() {
        mFooterView.setVisibility(View.GONE);
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        // Changes only the value; the header follows only after changeHeaderViewByState.
        mState = state;
    }

    public boolean hasMoreData() {
        return mHasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
    }

    /** Shows the header for the current state. */
    public void changeHeaderViewByState() {
        switch (mState) {
            case RELEASE_TO_REFRESH:
                mHeaderText.setText(R.string.moments_release_to_refresh);
                showArrow();
                break;
            case PULL_TO_REFRESH:
                mHeaderText.setText(R.string.moments_pull_to_refresh);
                showArrow();
                break;
            case REFRESHING:
            case LOADING:
                // Pinned fully open while work runs; the pull states leave the position to
                // onTouchEvent, which set it just before this call.
                setHeaderTop(0);
                mHeaderText.setText(R.string.moments_refreshing);
                if (mRefreshAnimRes != 0) {
                    mArrowView.setImageResource(mRefreshAnimRes);
                    Drawable anim = mArrowView.getDrawable();
                    if (anim instanceof AnimationDrawable) {
                        ((AnimationDrawable) anim).start();
                    }
                }
                break;
            case DONE:
            default:
                setHeaderTop(-mHeaderHeight);
                mHeaderText.setText(R.string.moments_pull_to_refresh);
                showArrow();
                break;
        }
    }

    /** Moves the header's top by its padding; while it is pushed wholly out of sight its arrow and text are hidden too. */
    private void setHeaderTop(int top) {
        mHeaderView.setPadding(0, top, 0, 0);
        // At -mHeaderHeight the header sits wholly above its slot, and any larger top shows part
        // of it: with a 120-pixel header, -120 hides it and -20 shows 100 pixels.
        int shown = top > -mHeaderHeight ? View.VISIBLE : View.INVISIBLE;
        mArrowView.setVisibility(shown);
        mHeaderText.setVisibility(shown);
    }

    private void showArrow() {
        if (mArrowRes != 0) {
            mArrowView.setImageResource(mArrowRes);
        }
    }

    public void onRefreshComplete() {
        mState = DONE;
        changeHeaderViewByState();
    }

    /** Ends a bottom load: BOTTOM_EMPTY, BOTTOM_MORE, BOTTOM_NO_MORE or BOTTOM_FAILED. */
    public void onRefreshBottomComplete(int result) {
        mBottomLoading = false;
        // The footer is shown again even after hideListFooter, and onScroll starts loads only
        // while the footer is visible.
        mFooterView.setVisibility(View.VISIBLE);
        switch (result) {
            case BOTTOM_MORE:
                mHasMoreData = true;
                mFooterView.setText(R.string.moments_load_more);
                break;
            case BOTTOM_NO_MORE:
                mHasMoreData = false;
                mFooterView.setText(R.string.moments_no_more);
                break;
            // mHasMoreData is left as it was, so reaching the bottom again retries the load.
            case BOTTOM_FAILED:
                mFooterView.setText(R.string.moments_load_failed);
                break;
            case BOTTOM_EMPTY:
            default:
                mFooterView.setText("");
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While refreshing or loading, or with the header turned off, gestures go straight to the
        // list.
        if (mHeaderEnabled && mState != REFRESHING && mState != LOADING) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mFirstVisibleItem == 0) {
                        mRecording = true;
                        mStartY = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture that began lower starts measuring once the list reaches its top,
                    // so the pull counts from that point and not from the first touch.
                    if (!mRecording && mFirstVisibleItem == 0) {
                        mRecording = true;
                        mStartY = event.getY();
                    }
                    if (mRecording) {
                        // With a 120-pixel header, a 300-pixel drag gives 100: PULL_TO_REFRESH
                        // with the header top at -20. A 400-pixel drag gives 133:
                        // RELEASE_TO_REFRESH with the top at 13.
                        int pulled = (int) ((event.getY() - mStartY) / RATIO);
                        if (pulled > 0) {
                            mState = pulled >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                            setHeaderTop(pulled - mHeaderHeight);
                            changeHeaderViewByState();
                            // Consumed so the list does not scroll while the header is being
                            // pulled.
                            return true;
                        }
                        // Dragging back above the starting point cancels the pull and lets the
                        // list scroll normally.
                        mState = DONE;
                        setHeaderTop(-mHeaderHeight);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel is treated like a release, so a pull past the header's height refreshes
                // either way.
                case MotionEvent.ACTION_CANCEL:
                    mRecording = false;
                    if (mState == RELEASE_TO_REFRESH) {
                        mState = REFRESHING;
                        changeHeaderViewByState();
                        if (mRefreshListener != null) {
                            mRefreshListener.onRefresh();
                        }
                        return true;
                    } else if (mState == PULL_TO_REFRESH) {
                        // Released short of the header's height: the header is hidden and nothing
                        // is refreshed.
                        mState = DONE;
                        changeHeaderViewByState();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mCustScrollListener != null) {
            mCustScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        if (mCustScrollListener != null) {
            mCustScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Only lists with rows of their own (beyond header and footer) load more.
        boolean atBottom = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        // With one header and one footer, 10 rows make 12 items; with item 5 first and 7 items
        // visible, 5+7 ≥ 12 counts as the bottom. With no rows, 2 items are not more than 2, so
        // nothing loads.
        if (atBottom && mHasMoreData && !mBottomLoading && mRefreshBottomListener != null
                && mFooterView.getVisibility() == View.VISIBLE) {
            // Set before calling out, so later onScroll calls wait for onRefreshBottomComplete.
            mBottomLoading = true;
            mFooterView.setText(R.string.moments_loading);
            mRefreshBottomListener.onRefreshBottom();
        }
    }
}
