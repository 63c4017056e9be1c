/*
 * Binds a moment's message text into a CollapsibleTextView within a list row and adapts it to the
 * activity hosting the row. In MomentDetailActivity collapsing is turned off and the translate
 * control hidden; in UserMomentActivity taps on the text become a click on the list row and
 * translate is hidden; in FriendMomentActivity the translate control translates the bound moment.
 * The collapse state is written back into the Moment through onCollapsibleStateChanged and
 * reapplied in setItemContent, so it survives when the row is bound again.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;

public class MomentItemWithText extends MomentAttachment implements CollapsibleTextView.CollapsibleStateListener {

    private CollapsibleTextView m_contentTextView;

    private Moment m_moment;

    private MomentItem m_momentItem;

    @SuppressWarnings("unused")
    private boolean m_isShow = false;

    private Context m_context;

    private final PullRefrashListView m_pullRefrashLv;

    private final int momentPos;

    public MomentItemWithText(Context context, MomentItem item, boolean isShow, final PullRefrashListView pullRefrashLv, final int position) {
        // Logic.
        m_isShow = isShow;
        m_context = context;
        m_pullRefrashLv = pullRefrashLv;
        m_momentItem = item;
        momentPos = position;
        // UI related.
        m_contentTextView = (CollapsibleTextView) item.getItemView().findViewById(R.id.tv_content);
        // Applied before the isShow check, so detail screens lose collapsing even when the text is
        // hidden.
        if (m_context instanceof MomentDetailActivity) {
            m_contentTextView.setCollapsible(false);
        } 
        if (isShow) {
            m_contentTextView.setVisibility(View.VISIBLE);
            m_contentTextView.setCollapsibleListener(this);
            m_contentTextView.setListener();
            if (m_context instanceof UserMomentActivity) {
                m_contentTextView.getM_descTV().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Forwards the tap to the list's item-click handling at one past the
                        // moment position, e.g. position 2 clicks list position 3.
                        int clickPosition = position + 1;
                        if (m_pullRefrashLv != null) {
                            m_pullRefrashLv.performItemClick(m_pullRefrashLv.getChildAt(clickPosition),
                                    clickPosition, m_pullRefrashLv.getItemIdAtPosition(clickPosition));
                        }
                    }
                });
                
                m_contentTextView.getmLlMomentTranslate().setVisibility(View.GONE);
            } 
            if (m_context instanceof MomentDetailActivity) {
                
                m_contentTextView.getmLlMomentTranslate().setVisibility(View.GONE);
            }
            if (m_context instanceof FriendMomentActivity) {
                m_contentTextView.getmLlMomentTranslate().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // With no connection a toast is shown and no translation starts.
                        if (!HttpUtil.isInternetAvailable()) {

                            Toast.makeText(m_context, R.string.STRID_999_098, Toast.LENGTH_SHORT).show();

                            return;
                        }
                        // Reads m_moment, which only setItemContent assigns, so the row must be
                        // bound before translate is tapped.
                        m_contentTextView.setTranslate(m_moment);

                    }
                });

            }
        } else {
            m_contentTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getDescription() {
        String superDes = super.getDescription();
        return superDes + "，type is text";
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
    public void setItemContent(BaseMoment baseMoment, MomentAdapter adapter) {
        m_momentItem.setItemContent(baseMoment, adapter);

        Moment moment = (Moment) baseMoment;
        m_moment = moment;

        if (!m_isShow) {
            return;
        }

        if (null != m_moment) {
            // Restores the collapse state stored on the moment, then sets the message; both calls
            // also receive the list and this row's position.
            m_contentTextView.setCollopsibaleState(moment.getCurCollableState(),m_pullRefrashLv,momentPos);
            m_contentTextView.setDesc(moment, moment.getMsg(),m_pullRefrashLv,momentPos);
            // A message of only whitespace hides the view, while a null message leaves it visible;
            // nothing in this method makes a hidden view visible again on a later bind.
            if (moment.getMsg()!=null&&moment.getMsg().trim().length()==0) {
                m_contentTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void playAudio() {
        m_momentItem.playAudio();
    }

    @Override
    public void onCollapsibleStateChanged(Moment.CollopsibaleState curCollableState) {
        // Stored on the moment so the next setItemContent for it restores the same state; m_moment
        // must already be bound or this throws NullPointerException.
        m_moment.setCurCollableState(curCollableState);
        
    }
}
