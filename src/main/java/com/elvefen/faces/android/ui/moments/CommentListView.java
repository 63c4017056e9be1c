/*
 * Renders a moment's comments as a vertical stack of tappable text rows, capped at a display
 * limit, with a trailing row that opens the moment's detail screen. The owner first calls
 * createReplyDataSource to supply the moment and adapter, then createReplyViewItem with the
 * comment list. After that, addOneOfReply and deleteOneOfReply edit that same list and the rows.
 * Each row carries its Comment as the view tag, which the tap and long-press handlers read to
 * offer copy and, for the current user's own comments, delete, through one shared dialog. Tapping
 * a name in a row settles friendship from local settings or a server check, then opens the friend
 * info screen with a flag.
 */
package com.elvefen.faces.android.ui.moments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipBean;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipResponseBean;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.ClickUserName;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.widget.WordClickTextView;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the name-click callback of WordClickTextView and as the tap and long-press listener
 * for every row it creates.
 */
public class CommentListView extends LinearLayout implements WordClickTextView.WordClickTexViewAble, View.OnClickListener, View.OnLongClickListener {

    public static boolean CLICK_LINK = false;
    private final int DEFAULT_SHOW_REPLY_COUNT = 7;//default show count of reply

    private MomentAdapter m_adapter;
    /**
     * Must be a BaseMomentsActivity, because each row build casts it to read the screen's profile
     * map.
     */
    private Context m_context;
    private int m_showReplyCount = DEFAULT_SHOW_REPLY_COUNT;
    /**
     * Must be a Moment, because deleteOneOfReply casts it to read its id and comment list.
     */
    private BaseMoment m_baseMoment;
    /**
     * Shared by both menus and non-null while a menu is open, which stops a second menu from
     * opening until an item is chosen or the menu is cancelled.
     */
    private FreeppAlertDialog m_clickDialog;
    /**
     * Holds the same list object the caller passed, so adding and deleting here also change the
     * caller's list.
     */
    private List<Comment> m_commentList;

    public CommentListView(Context context) {
        super(context);
        m_context = context;
        this.setOrientation(VERTICAL);
    }

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
        this.setOrientation(VERTICAL);
    }

    @TargetApi(11)
    public CommentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;
        this.setOrientation(VERTICAL);
    }

    /**
     * Read only while createReplyViewItem runs, so a new value affects the next build and leaves
     * rows already shown unchanged.
     */
    public void setShowReplyCount(int showReplyCount) {
        this.m_showReplyCount = showReplyCount;
    }

    /**
     * Stores the moment and adapter that deleteOneOfReply and the more row's tap depend on, so it
     * must run before either of them.
     */
    public void createReplyDataSource(BaseMoment baseMoment,
                                      String simpleName, MomentAdapter adapter) {
        this.m_baseMoment = baseMoment;
        this.m_adapter = adapter;
    }

    /**
     * Builds one row per comment up to m_showReplyCount, then a single more row, and stops. With
     * 10 comments and the default of 7, indices 0 to 6 become rows, index 7 adds the more row and
     * breaks, leaving eight children. Existing children are not cleared, so a caller that rebuilds
     * must remove views first, as deleteOneOfReply does.
     */
    public void createReplyViewItem(List<Comment> replyLists) {
        m_commentList = replyLists;
        for (int i = 0; i < replyLists.size(); i++) {
            if (i >= m_showReplyCount) {
                createMoreReplyView(replyLists.size() - i);
                break;
            } else {
                createOneOfReplyViewItem(replyLists.get(i));
            }
        }
    }

    /**
     * Removes the comment from both the kept list and the moment's own comment list, rebuilds
     * every row, then asks the adapter's view for this moment id to redraw its content. This needs
     * createReplyDataSource and createReplyViewItem to have run, and needs the adapter to hold a
     * MomentItem under that id.
     */
    public void deleteOneOfReply(Comment reply) {
        // Cleared first because createReplyViewItem only appends.
        this.removeAllViews();
        m_commentList.remove(reply);
        Moment mMoment = (Moment) m_baseMoment;
        mMoment.getCommentList().remove(reply);
        createReplyViewItem(m_commentList);
        MomentItem mv = (MomentItem) m_adapter.getContentViews().get(((Moment) m_baseMoment).getMomentId());
        mv.setItemContent(m_baseMoment, m_adapter);
    }

    /**
     * Appends the new row at the end of the layout without checking the display limit.
     */
    public void addOneOfReply(Comment reply) {
        m_commentList.add(reply);
        createOneOfReplyViewItem(reply);
    }

    /** A profile the screen's map lacks may have been stored since the map was built (as the moment's author is found). */
    private static BaseProfile profileOf(BaseMomentsActivity screen, String pid) {
        BaseProfile profile = screen.getAllBaseProfile().get(pid);
        return profile != null ? profile : NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
    }

    /**
     * Turns one comment into a WordClickTextView whose clickable names are the author and then,
     * when present, the reply target.
     */
    private void createOneOfReplyViewItem(final Comment reply) {
        List<ClickUserName> clickUserNames = new ArrayList<>();
        ClickUserName clickUserName = new ClickUserName();
        clickUserName.setProfileId(reply.getAuthor());
        BaseMomentsActivity baseMomentsActivity = (BaseMomentsActivity) m_context;
        // With no profile map, the raw profile id is shown as the name. With a map, an unknown
        // profile shows a placeholder string and starts a profile search for that id.
        if (baseMomentsActivity.getAllBaseProfile() != null) {
            BaseProfile baseProfile = profileOf(baseMomentsActivity, reply.getAuthor());
            if (baseProfile != null) {
                // The author's label comes from getNameOrAlias with the author's pid and the
                // current user's id. The reply target below uses the profile's plain name instead.
                clickUserName.setDisplayName(Util.getNameOrAlias(baseProfile.getPid(), Util.getCurrentProfileId()));
            } else {
                clickUserName.setDisplayName(m_context.getString(R.string.STRID_050_067));
                //todo 缺少profile资料
                NIMProfileManager.getInstance().requestSearchProfileIdForMoment(1, 0, reply.getAuthor());
            }
        } else {
            clickUserName.setDisplayName(reply.getAuthor());
        }

        clickUserNames.add(clickUserName);

        // A second clickable name is added only when the reply target is non-empty.
        if (!TextUtils.isEmpty(reply.getReplyTo())) {
            clickUserName = new ClickUserName();
            clickUserName.setProfileId(reply.getReplyTo());
            if (baseMomentsActivity.getAllBaseProfile() != null) {
                BaseProfile replyToProfile = profileOf(baseMomentsActivity, reply.getReplyTo());
                if (replyToProfile != null) {
                    clickUserName.setDisplayName(replyToProfile.getName());
                } else {
                    clickUserName.setDisplayName(m_context.getString(R.string.STRID_050_067));
                    //todo 缺少profile资料
                    NIMProfileManager.getInstance().requestSearchProfileIdForMoment(1, 0, reply.getReplyTo());
                }
            } else {
                clickUserName.setDisplayName(reply.getReplyTo());
            }
            clickUserNames.add(clickUserName);
        }
        WordClickTextView m_wordClickTextView = new WordClickTextView(m_context);
        m_wordClickTextView.setWordClickTexViewAble(this);
        m_wordClickTextView.setTextSize(15);
        m_wordClickTextView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        m_wordClickTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        m_wordClickTextView.setTextColor(getResources().getColor(R.color.trgb_ff4a4a4a));
        m_wordClickTextView.setClickTextColor(m_context.getResources().getColor(R.color.trgb_ff4a4a4a));
        m_wordClickTextView.setText(reply.getMsg(), clickUserNames);
        m_wordClickTextView.setTag(reply);
        int dp0 = DeviceUtil.dip2px(m_context, 0.0f);
        int dp = DeviceUtil.dip2px(m_context, 9);
        int dp2 = DeviceUtil.dip2px(m_context, 0.0f);
        // End padding is 9dp and all other sides are zero. The relative call that follows keeps
        // the 9dp on the end side in right-to-left layouts too.
        m_wordClickTextView.setPadding(dp0, dp2, dp, dp2);
        m_wordClickTextView.setPaddingRelative(dp0, dp2, dp, dp2);
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);

        // onClick and onLongClick cast this tag back to a Comment, so every comment row must keep
        // it.
        m_wordClickTextView.setTag(reply);
        m_wordClickTextView.setOnClickListener(this);
        m_wordClickTextView.setOnLongClickListener(this);
        m_wordClickTextView.setBackgroundResource(R.color.bg_moment_list_item_color);
        this.addView(m_wordClickTextView, layoutParams);
    }

    /**
     * A tap opens a menu only for the current user's own comment, and a null tag fails the
     * instanceof test and returns early. Item 0 copies the text, item 1 sends a delete request
     * through MomentsManager, and item 2 only closes the menu.
     */
    private void clickOperate(final Comment reply, View v) {
        if (!(reply instanceof Comment) || !reply.getAuthor().equals(Util.getCurrentProfileId())) {
            return;
        }

        FreeppAlertDialog.Builder builder =
                new FreeppAlertDialog.Builder(m_context);
        builder.setItems(new String[] {
                m_context.getResources().getString(R.string.STRID_067_031),
                m_context.getResources().getString(R.string.STRID_067_032),
                m_context.getResources().getString(R.string.STRID_000_002)},
                new FreeppDialogInterface.OnClickListener() {
                    @Override
                    public void onClick(FreeppDialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0:
                                copy(reply.getMsg());
                                break;
                            case 1:
                                MomentsManager.getInstance().requestDeleteComment(Util.getCurrentProfileId(), reply);
                                break;
                            case 2:
                                break;
                        }
                        dialog.dismiss();
                        m_clickDialog = null;
                    }
                });
        // The builder is made on every tap, but a dialog is created and shown only when none is
        // open.
        if (m_clickDialog == null) {
            m_clickDialog = builder.create();
            m_clickDialog
                    .setOnCancelListener(new FreeppDialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(FreeppDialogInterface dialog) {
                            dialog.dismiss();
                            m_clickDialog = null;
                        }
                    });
            m_clickDialog.setCanceledOnTouchOutside(true);
            m_clickDialog.show();
        }
    }

    /**
     * Long press offers copy alone for other users' comments, and both copy and delete for the
     * current user's own comments.
     */
    private void longClickOperate(final Comment reply) {
        FreeppAlertDialog.Builder builder =
                new FreeppAlertDialog.Builder(m_context);
        if (!reply.getAuthor().equals(Util.getCurrentProfileId())) {
            builder.setItems(new String[] {
                    m_context.getResources().getString(R.string.STRID_067_031)
                    },
                    new FreeppDialogInterface.OnClickListener() {
                        @Override
                        public void onClick(FreeppDialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    copy(reply.getMsg());
                                    break;
                            }
                            dialog.dismiss();
                            m_clickDialog = null;
                        }
                    });
        } else {
            builder.setItems(new String[] {
                    m_context.getResources().getString(R.string.STRID_067_031),
                    m_context.getResources().getString(R.string.STRID_067_032)},
                    new FreeppDialogInterface.OnClickListener() {
                        @Override
                        public void onClick(FreeppDialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case 0:
                                    copy(reply.getMsg());
                                    break;
                                case 1:
                                    MomentsManager.getInstance().requestDeleteComment(Util.getCurrentProfileId(), reply);
                                    break;
                            }
                            dialog.dismiss();
                            m_clickDialog = null;
                        }
                    });
        }
        if (m_clickDialog == null) {
            m_clickDialog = builder.create();
            m_clickDialog
                    .setOnCancelListener(new FreeppDialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(FreeppDialogInterface dialog) {
                            dialog.dismiss();
                            m_clickDialog = null;
                        }
                    });
            m_clickDialog.setCanceledOnTouchOutside(true);
            m_clickDialog.show();
        }
    }

    /**
     * Adds an end-aligned, theme-coloured tap target whose tag is null, so it carries no comment.
     * Its own listener sends the whole moment to MomentDetailActivity under "moment_base" in place
     * of the row handlers.
     */
    private void createMoreReplyView(int more) {
        TextView moreReplyTx = new TextView(m_context);
        moreReplyTx.setGravity(Gravity.END);
        moreReplyTx.setTextSize(15);
        moreReplyTx.setTextColor(ThemeUtils.getColorByIndex());
        int sideH = DeviceUtil.dip2px(m_context, 6);
        moreReplyTx.setPadding(0, sideH, 0, sideH);
        moreReplyTx.setText(m_context.getString(R.string.STRID_067_002));
        moreReplyTx.setTag(null);
        this.addView(moreReplyTx);
        moreReplyTx.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent momentDetail =
                        new Intent(m_context, MomentDetailActivity.class);
                momentDetail.putExtra("moment_base", m_baseMoment);
                m_context.startActivity(momentDetail);
            }
        });
    }


    /**
     * Called when a name inside a row is tapped.
     */
    @Override
    public void wordClickTexViewCallback(ClickUserName clickUserName) {

        goNewActivityByClickName(clickUserName);
    }

    /**
     * Opens FriendInfoActivity with the looked-up profile wrapped in a FriendProfile with a fresh
     * FriendSetting, and puts momentFlag in the extras. Callers pass 1 for a user judged not to be
     * a friend and 0 otherwise.
     */
    private void goNewActivityByClickName(ClickUserName clickUserName, int momentFlag) {
        BaseProfile profile = NIMProfileManager.getInstance().getProfileByPid(clickUserName.getProfileId(), "");
        if (momentFlag == 1) {
            Intent friendInfo = new Intent(m_context, FriendInfoActivity.class);
            FriendProfile friendProfile = new FriendProfile(profile, new FriendSetting());
            Bundle bundle = new Bundle();
            bundle.putParcelable("Profile", friendProfile);
            bundle.putInt("momentFlag", momentFlag);
            friendInfo.putExtras(bundle);
            m_context.startActivity(friendInfo);
        }else {
            Intent friendInfo = new Intent(m_context, FriendInfoActivity.class);
            FriendProfile friendProfile = new FriendProfile(profile, new FriendSetting());
            Bundle bundle = new Bundle();
            bundle.putParcelable("Profile", friendProfile);
            bundle.putInt("momentFlag", momentFlag);
            friendInfo.putExtras(bundle);
            m_context.startActivity(friendInfo);
        }
    }

    /**
     * Picks the flag. The current user's own name gives 0, and a stored profile with no friend
     * setting gives 1. Every other case, including an id with neither a profile nor a setting,
     * goes to the server check when online and opens with 0 when offline. For example, a tapped
     * friend with a setting online gets 1 only if the server replies with one of three listed
     * friendship results.
     */
    private void goNewActivityByClickName(ClickUserName clickUserName) {
        BaseProfile profile = NIMProfileManager.getInstance().getProfileByPid(clickUserName.getProfileId(), "");
        // The setting is looked up by the tapped profile id, so it works even when the profile
        // is not stored locally.
        FriendSetting setting = NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId()).get(clickUserName.getProfileId());
        if (Util.getCurrentProfileId().equals(clickUserName.getProfileId())) {
            goNewActivityByClickName(clickUserName, 0);
        }else if(setting == null && profile != null){//非好友
            goNewActivityByClickName(clickUserName, 1);
        }else{//好友
            if (HttpUtil.isInternetAvailable()) {
                new MyRequestValidFriend(clickUserName).requestValidFriend(clickUserName.getProfileId());
            }else {
                goNewActivityByClickName(clickUserName, 0);
            }
        }
    }

    private void copy(String text) {
        SystemIntent.copyClipboard(text);
    }

    /**
     * Returning false leaves the press unconsumed, so Android can also deliver a tap on release.
     * For the current user's own comment, the m_clickDialog guard then keeps that tap from opening
     * a second menu.
     */
    @Override
    public boolean onLongClick(View v) {
        Object object = v.getTag();
        longClickOperate((Comment) object);
        return false;
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        clickOperate((Comment) object, v);
    }

    /**
     * Keeps the tapped name so the asynchronous reply can open the screen for it.
     */
    class MyRequestValidFriend{

        private ClickUserName clickUserName;
        public MyRequestValidFriend(ClickUserName clickUserName) {
            this.clickUserName = clickUserName;
        }

        /**
         * Builds the nested request and posts it as JSON. The token and user id come from config,
         * the outer "PFL" request carries the client id, the current profile id and a fresh tag,
         * and the inner "ValidFriendship" command names the tapped pid.
         */
        private void requestValidFriend(String pid) {
            ValidFriendshipBean validFriendshipBean = new ValidFriendshipBean();
            ValidFriendshipBean.ReqBean reqBean = new ValidFriendshipBean.ReqBean();
            ValidFriendshipBean.ReqBean.ValueBeanX valueBeanX = new ValidFriendshipBean.ReqBean.ValueBeanX();
            ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean cmdBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean();
            ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean();

            validFriendshipBean.setTok(Freepp.getConfig().getString("key.token", ""));
            validFriendshipBean.setUid(Freepp.getConfig().getString("key.user.id", ""));
            validFriendshipBean.setReq(reqBean);
            reqBean.setType("PFL");
            reqBean.setValue(valueBeanX);
            valueBeanX.setCid(Util.getClientID(Freepp.context));
            valueBeanX.setPid(Util.getCurrentProfileId());
            valueBeanX.setTag(MassActivity.generateNextTag());
            valueBeanX.setCmd(cmdBean);
            cmdBean.setType("ValidFriendship");
            cmdBean.setValue(valueBean);
            valueBean.setPid(pid);

            validHttp(new Gson().toJson(validFriendshipBean));
        }

        /**
         * Posts to the root request URL with this object as the OkGo request tag.
         */
        private void validHttp(String json){
            ((PostRequest) OkGo.post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
                    .upJson(json))
                    .execute( new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            Gson gson = new Gson();
                            int flag = 0;
                            // A body containing this text is not parsed, and no screen is opened.
                            if(!response.body().contains("The request content was")){
                                ValidFriendshipResponseBean validFriendshipResponseBean =
                                        gson.fromJson(response.body(), ValidFriendshipResponseBean.class);
                                // A reply with no result also opens no screen.
                                if(validFriendshipResponseBean.getRsp().getValue().getRlt() != null){
                                    String type = validFriendshipResponseBean.getRsp().getValue().getRlt().getType();
                                    // Flag 1 is set only for the three listed result types.
                                    // "ValidFriendship.Success" or any other type opens the screen
                                    // with 0.
                                    if (!"ValidFriendship.Success".equals(type)
                                            && ("ValidFriendship.ExistForwardFriendship".equals(type)
                                            || "ValidFriendship.ExistBackwardFriendship".equals(type)
                                            || "ValidFriendship.NotExistDoubleFriendship".equals(type))) {
                                        //非好友
                                        flag = 1;
                                    }
                                    goNewActivityByClickName(clickUserName, flag);
                                }
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // A failed request still opens the screen, with flag 0.
                            goNewActivityByClickName(clickUserName, 0);
                        }
                    });
        }
    }

}
