/*
 * Inflates one item_moments_main row per instance and binds it to a Moment in setItemContent,
 * filling the author name and avatar, the short creation time, a delete link on the user's own
 * moments, the like button text, a comma list of likers and the comment list. Clicks act on the
 * bound moment and are ignored before the first binding. Like toggles the user's Remark locally,
 * asks MomentsManager to add or delete it, and binds the row again. Delete asks for confirmation,
 * then requests deletion and drops the moment from the adapter.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.Remark;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The base of a moment row: author, time, likes and comments. The MomentItemWith* layers wrap it
 * and fill the text and attachment views of the same layout.
 */
public class FriendMomentItem implements MomentItem, View.OnClickListener {

    public static final String TAG = FriendMomentItem.class.getSimpleName();

    /** When true, failed moments stay in the list to be edited; else one send-fail row stands for them. */
    public static boolean supportEditMoment = false;

    private final Context m_context;
    private final int m_position;
    private final int m_momentFlag;
    private final View m_rootView;
    private final ImageView m_avatar;
    private final TextView m_name;
    private final TextView m_time;
    private final TextView m_delete;
    private final TextView m_like;
    private final TextView m_likes;
    private final CommentListView m_commentListView;

    private Moment m_moment;
    /**
     * Set by setItemContent; passed on to the comment list and the reply view, and told to remove
     * the moment after a delete.
     */
    private MomentAdapter m_adapter;

    public FriendMomentItem(Context context, int position, int momentFlag) {
        m_context = context;
        m_position = position;
        m_momentFlag = momentFlag;
        // Inflated without a parent; the adapter attaches the row through getItemView.
        m_rootView = LayoutInflater.from(context).inflate(R.layout.item_moments_main, null);
        m_avatar = (ImageView) m_rootView.findViewById(R.id.iv_moment_avatar);
        m_name = (TextView) m_rootView.findViewById(R.id.tv_moment_name);
        m_time = (TextView) m_rootView.findViewById(R.id.tv_moment_time);
        m_delete = (TextView) m_rootView.findViewById(R.id.tv_moment_delete);
        m_like = (TextView) m_rootView.findViewById(R.id.btn_like);
        m_likes = (TextView) m_rootView.findViewById(R.id.tv_moment_likes);
        m_commentListView = (CommentListView) m_rootView.findViewById(R.id.comment_list_view);
        m_delete.setOnClickListener(this);
        m_like.setOnClickListener(this);
        // Reply needs no field, only the click listener.
        m_rootView.findViewById(R.id.btn_reply).setOnClickListener(this);
        // The detail screen shows every comment.
        if (context instanceof MomentDetailActivity) {
            // Integer.MAX_VALUE as the count means no comment is left out.
            m_commentListView.setShowReplyCount(Integer.MAX_VALUE);
        }
    }

    @Override
    public View getItemView() {
        return m_rootView;
    }

    @Override
    public int getPosition() {
        return m_position;
    }

    @Override
    public void playAudio() {
    }

    @Override
    public String getDescription() {
        // Reads "nobody" until setItemContent has run.
        return "Moment of " + (m_moment == null ? "nobody" : m_moment.getAuthor()) + ", flag " + m_momentFlag;
    }

    @Override
    public void setItemContent(BaseMoment baseMoment, MomentAdapter adapter) {
        // The cast requires a Moment; any other BaseMoment throws ClassCastException here.
        m_moment = (Moment) baseMoment;
        m_adapter = adapter;

        BaseProfile profile = getProfile(m_moment.getAuthor());
        String name = m_moment.getAuthorName();
        // The profile's name wins over the name stored on the moment, and the raw author id is the
        // last fallback.
        if (profile != null && !TextUtils.isEmpty(profile.getName())) {
            name = profile.getName();
        }
        m_name.setText(TextUtils.isEmpty(name) ? m_moment.getAuthor() : name);
        String avatarUrl = profile == null ? null : profile.getAvatarUrl();
        // Picasso shows the default avatar while loading and on failure; without a URL the default
        // is set directly, which also replaces the avatar of a previously bound moment.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(Freepp.context).load(avatarUrl).fit()
                    .placeholder(R.drawable.sidebar_avatar_current_profile_default)
                    .error(R.drawable.sidebar_avatar_current_profile_default)
                    .into(m_avatar);
        } else {
            m_avatar.setImageResource(R.drawable.sidebar_avatar_current_profile_default);
        }
        // An empty create time leaves the time text as it was.
        if (!TextUtils.isEmpty(m_moment.getCreateTime())) {
            m_time.setText(DateUtil.convertISOTimeToShort(m_moment.getCreateTime(), false));
        }
        // Delete shows only when the current profile wrote the moment.
        m_delete.setVisibility(Util.getCurrentProfileId().equals(m_moment.getAuthor()) ? View.VISIBLE : View.GONE);

        m_like.setText(m_moment.isLike() ? R.string.moments_liked : R.string.moments_like);
        // Each Remark adds one liker, by profile name or else by pid, joined by ", ", e.g. two
        // likers give "A, B"; an empty list hides the view.
        StringBuilder likes = new StringBuilder();
        List<Remark> remarks = m_moment.getRemarks();
        if (remarks != null) {
            for (Remark remark : remarks) {
                BaseProfile p = getProfile(remark.getPid());
                if (likes.length() > 0) {
                    likes.append(", ");
                }
                likes.append(p != null && !TextUtils.isEmpty(p.getName()) ? p.getName() : remark.getPid());
            }
        }
        m_likes.setText(likes);
        m_likes.setVisibility(likes.length() > 0 ? View.VISIBLE : View.GONE);

        // Old comment views are removed first, because binding again after a like would otherwise
        // add a second copy.
        m_commentListView.removeAllViews();
        m_commentListView.createReplyDataSource(m_moment, TAG, adapter);
        List<Comment> comments = m_moment.getCommentList();
        if (comments != null) {
            m_commentListView.createReplyViewItem(comments);
        }
    }

    private BaseProfile getProfile(String pid) {
        // The activity's profile map is tried first; the profile store is the fallback and may
        // return null.
        if (m_context instanceof BaseMomentsActivity && ((BaseMomentsActivity) m_context).getAllBaseProfile() != null) {
            BaseProfile profile = ((BaseMomentsActivity) m_context).getAllBaseProfile().get(pid);
            if (profile != null) {
                return profile;
            }
        }
        return NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
    }

    @Override
    public void onClick(View v) {
        if (m_moment == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_reply:
                if (m_context instanceof BaseMomentsActivity) {
                    int[] location = new int[2];
                    // location[1] is the row's top on screen; adding its height gives the y of its
                    // bottom edge.
                    m_rootView.getLocationOnScreen(location);
                    ((BaseMomentsActivity) m_context).showReplyView(m_moment, null, m_adapter, location[1] + m_rootView.getHeight());
                }
                break;
            case R.id.btn_like:
                if (m_moment.isLike()) {
                    // Only the current profile's first remark is removed; the break leaves the
                    // loop right after the list changes, so iteration does not continue over a
                    // modified list.
                    for (Remark remark : m_moment.getRemarks()) {
                        if (Util.getCurrentProfileId().equals(remark.getPid())) {
                            MomentsManager.getInstance().deleteLike(m_moment, remark);
                            m_moment.getRemarks().remove(remark);
                            m_moment.setHasRemark(m_moment.getHasRemark() - 1);
                            break;
                        }
                    }
                    m_moment.setLike(false);
                } else {
                    // The request goes out, and a local "Like" Remark and count are added at once
                    // so the row updates without waiting for a reply.
                    MomentsManager.getInstance().requestAddRemark(m_moment);
                    Remark remark = new Remark();
                    remark.setMomentId(m_moment.getMomentId());
                    remark.setPid(Util.getCurrentProfileId());
                    remark.setType("Like");
                    m_moment.getRemarks().add(remark);
                    m_moment.setHasRemark(m_moment.getHasRemark() + 1);
                    m_moment.setLike(true);
                }
                // Binding again redraws the like text and the likers list.
                setItemContent(m_moment, m_adapter);
                break;
            case R.id.tv_moment_delete:
                // Empty title; only the OK listener acts, and the null listener for the other
                // button just closes the dialog.
                DialogFactory.createAlertDialogWithOKAndCancel(m_context, "", m_context.getString(R.string.moments_delete_confirm),
                        m_context.getString(R.string.STRID_067_032), m_context.getString(R.string.STRID_000_002),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is requested and the row removed at once, without
                                // waiting for the result.
                                MomentsManager.getInstance().requestDeleteObject(m_moment);
                                if (m_adapter != null) {
                                    m_adapter.removeItem(m_moment);
                                }
                            }
                        }, null).show();
                break;
        }
    }
}
