/*
 * List row that resends failed moments. A tap reads all failed moments of the current profile from
 * the DAO, deletes each one from the database and sends it again as new through
 * MomentsHelper.sendMoment. It then removes itself from the adapter it was bound to.
 * setItemContent must run before the tap for that removal to happen.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

/**
 * The row under the top of the friend moments list that stands for the moments that failed to
 * send (status -1); a tap sends them all again.
 */
public class SendFailMomentItem implements MomentItem {

    private final View m_rootView;
    private BaseMoment m_moment;
    private MomentAdapter m_adapter;

    public SendFailMomentItem(Context context) {
        // Inflated with no parent, so the XML root's layout params are not applied until the list
        // attaches the view.
        m_rootView = LayoutInflater.from(context).inflate(R.layout.item_moments_send_fail, null);
        m_rootView.findViewById(R.id.tv_send_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendFailMoments();
            }
        });
    }

    /**
     * Each resend makes a fresh moment with a new create time, status 0 and the current profile as
     * owner. Only the public type, text, attachments and related ids carry over. When the query
     * finds nothing, only the row removal happens.
     */
    private void resendFailMoments() {
        String profileId = Util.getCurrentProfileId();
        List<Moment> failMoments = MomentsManager.getInstance().getMomentsDao().queryFailMoments(profileId);
        for (Moment moment : failMoments) {
            // The failed copy goes; the new send stores the moment again with its new id.
            MomentsManager.getInstance().deleteMomentinDB(moment.getMomentId());
            MomentsHelper.sendMoment(profileId, moment.getPublicType(), moment.getMsg(), moment.getAttachList(), moment.getRelatedIds());
        }
        // Both stay null until setItemContent runs, and until then the row is left in place.
        if (m_adapter != null && m_moment != null) {
            m_adapter.removeItem(m_moment);
        }
    }

    @Override
    public View getItemView() {
        return m_rootView;
    }

    @Override
    public int getPosition() {
        // Always reports position 0, whatever row it occupies.
        return 0;
    }

    @Override
    public void playAudio() {
    }

    @Override
    public String getDescription() {
        return "Moments that failed to send";
    }

    @Override
    public void setItemContent(BaseMoment moment, MomentAdapter listener) {
        // Keeps the bound moment and adapter so that a later tap can remove this row.
        m_moment = moment;
        m_adapter = listener;
    }
}
