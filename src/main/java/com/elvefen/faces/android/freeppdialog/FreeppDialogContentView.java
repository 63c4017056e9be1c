/*
 * Inflates the freeppdialog layout into this LinearLayout and hands out its head, content and tail
 * sections so callers can fill them. When measured, it fits the inflated layout to the screen
 * width stored in the common config and caps its height.
 */
package com.elvefen.faces.android.freeppdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

public class FreeppDialogContentView extends LinearLayout
{
    private Context mContext;
    private View m_view = null; //引入的布局
    private LinearLayout m_head = null;
    private LinearLayout m_content = null;
    private LinearLayout m_tail = null;

    public FreeppDialogContentView(Context context)
    {
        super(context);
        mContext = context;
        m_view = LayoutInflater.from(context).inflate(R.layout.freeppdialog, null);
        // The layout was inflated with no parent, so addView gives it LinearLayout default params;
        // that is what lets onMeasure cast them to LayoutParams.
        addView(m_view);
        initView();
    }

    public void initView()
    {
        m_head = (LinearLayout) m_view.findViewById(R.id.lv_freeppdialog_head);
        m_content = (LinearLayout) m_view.findViewById(R.id.lv_freeppdialog_content);
        m_tail = (LinearLayout) m_view.findViewById(R.id.lv_freeppdialog_tail);
    }

    public LinearLayout getHead()
    {
        return m_head;
    }

    public LinearLayout getContent()
    {
        return m_content;
    }

    public LinearLayout getTail()
    {
        return m_tail;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defMargin = mContext.getResources().getDimensionPixelSize(R.dimen.freeppdialog_bg_margin);
        int defMarginTop = mContext.getResources().getDimensionPixelSize(R.dimen.freeppdialog_bg_margin_top);
        int screenWhit = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
        int parentSh = Freepp.getCommonConfig().getInt("key.screen.height", 0);
        // Available height is the screen height minus three top margins, e.g. 1920 - 3 * 40 =
        // 1800, so a measured height of 2000 would be capped to 1800.
        parentSh = parentSh - 3 * defMarginTop;
        int viewSh = getMeasuredHeight();

        // Fit the dialog to the screen width and cap its height
        LayoutParams layoutParams = (LayoutParams) m_view.getLayoutParams();
        // Width is the screen width minus a margin on each side, e.g. 1080 - 2 * 30 = 1020; the
        // height is changed only when the view is too tall.
        layoutParams.width = screenWhit - 2 * defMargin;
        if (viewSh > parentSh)
        {
            layoutParams.height = parentSh;
        }
    }

}
