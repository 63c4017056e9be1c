/*
 * Shows a contact's profile card and chooses which actions it offers: add friend, chat, voice
 * call, video call, moments, report and more info. onCreate reads the profile from the intent and
 * posts a ValidFriendship request. When the response arrives, it switches between the add-friend
 * bar and the action row and sets momentFlag. findViews and initViewData then bind the views and
 * fill in the avatar, name and up to three moment thumbnails. onResume subscribes MessageCallBack
 * to three UiEventCenter topics and refreshes the alias and call availability; onPause removes the
 * subscriptions. A received call message with enough duration shows a rating panel, and committing
 * it posts a ReportCallResult. Calls pass an audio and camera permission check first; once
 * permission is granted, the call is retried through the handler after a short delay.
 */
package com.elvefen.faces.android.ui.contact;

import android.Manifest.permission;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.ResponseAgentInfoBean;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipBean;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipResponseBean;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.menu.macro.atquickcmd.AtComSend;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.JscPushMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.ui.report.ReportHomeActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.JscUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Define activity to show robot info or NotMyFriendProfile info
 *
 */
public class FriendInfoActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Log tag; it is also passed to ImageUtil as the tag for image loads.
     */
    public static final String TAG = "FriendInfoActivity";
    /**
     * Extra key for the Parcelable BaseProfile, both in the starting intent and in the result data
     * read by onActivityResult.
     */
    public static final String INTENT_PROFILE = "Profile";
    public static final String INTENT_PEER_IS_NOT_EXIST = "peer_is_not_exist";
    public static final String INTENT_WHERE_FROM = "WhereFrom";
    public static final String INTENT_VIA = "via";

    protected static final String NICKNAME = "nick";
    protected static final String NEW_NICKNAME = "newNick";

    /**
     * The "what" code of the delayed handler message posted once both call permissions are
     * granted; handleMessage answers it by calling makeCall with the type stored in CurrentCall.
     */
    private static final int PERMISSION_ALLOW_CALL = 100;
    /**
     * Delay in milliseconds before that retry, so 1000 means the call starts one second after the
     * grant.
     */
    private static final int PERMISSION_ALLOW_CALL_DELAY_TIME = 1000;

    /**
     * Registered with UiEventCenter in onResume and removed in onPause, so topic messages reach
     * setRefreshFlag only while the screen is resumed.
     */
    private MessageCallBack m_messageCallBack = new MessageCallBack();
    /**
     * Recomputed in each onResume. It is false when the current local profile has an empty service
     * token; the call buttons are then dimmed and makeCall shows an alert instead of dialing.
     */
    boolean isCallvalid = true;

    /** head of profile */
    private ImageView ivProfileDetailHead;
    private RelativeLayout rlTitleBar;
    private LinearLayout llBack;
    private ImageView ivAddFriend;
    private RelativeLayout rlMoment;
    private RelativeLayout rlMoreInfo;
    private RelativeLayout rlAddRule;
    private RelativeLayout rlShareFriendCard;
    private RelativeLayout rlReport;
    private LinearLayout llChats;
    private LinearLayout llFreeCall;
    private LinearLayout llVideoCall;
    private ImageView ivChats;
    private ImageView ivFreeCall;
    private ImageView ivVideoCall;

    private View mMainView;

    private TextView tvProfileName;
    private TextView tvProfileId;
    private TextView tvAlias;
    private TextView tvAgentDescription;
    private LinearLayout llAgentDescription;
    private LinearLayout llAgentDivider;
    /**
     * Rebuilt by handleMomentImage and capped at MAX_MOMENT_IMAGE entries; setMomentImage reads
     * its size to decide which slots to fill.
     */
    private ArrayList<Attachment> attachmentList;
    /**
     * Filled asynchronously from the GetAgentInfo response and forwarded to the more-info screen.
     * It stays null if the response has not arrived or carries no usable result.
     */
    private String description;

    private ImageView ivMomentImage1;
    private ImageView ivMomentImage2;
    private ImageView ivMomentImage3;

    private ImageView ivMomentImage3Video;
    private ImageView ivMomentImage2Video;
    private ImageView ivMomentImage1Video;

    private String whereFrom = "";
    /**
     * Taken from the INTENT_VIA extra. When it is non-empty, the rule web view launched from
     * handleMessage receives extra keys.
     */
    private String mVia = "";

    private String mGid;

    /**
     * Comes from the intent and may be swapped for the stored friend profile in resolveIntent.
     * Most methods dereference it without a null check.
     */
    private BaseProfile profile;

    /** true : is profile element of friends of current profile  */
    private boolean isFriend = false;

    /** flag to indicate peer is not exist */
    private boolean peerIsNotExist = false;

    /** display name of alias */
    private String displayName = null;

    /** handler */
    private Handler handler = new Handler(this);
    /**
     * Add-friend bar, shown in place of the ll_actions row when the peer is not yet a friend.
     */
    private LinearLayout mLlAddFriend;

    /**
     * The rating bar, the frame holding it and the commit button together form the post-call
     * rating panel; the frame is shown by setRefreshFlag and hidden by close or commit.
     */
    private RatingBar mRatingBar;
    private FrameLayout mFl;
    private TextView mTvCommit;
    /**
     * Last matching received message captured by setRefreshFlag; the commit handler reads its
     * duration for the report.
     */
    private BaseMessage receiveMsgObj;
    /**
     * The JSON of the most recent ValidFriendship request, kept as sent.
     */
    private String validBean;
    /**
     * Passed to Navigator.navigateToMoment. It starts from the intent extra, becomes 0 on a
     * two-way friendship and 1 on the other response types or when no friend setting exists.
     */
    private int momentFlag = 0;

    /**
     * Upper bound on moment thumbnails; it matches the three image slots and their three video
     * badges.
     */
    private static final int MAX_MOMENT_IMAGE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // resolveIntent must run before findViews, because findViews reads isFriend and
        // peerIsNotExist to choose between the add-friend bar and the action row.
        super.onCreate(savedInstanceState);
        // Inflated without a parent and kept in mMainView as the content root.
        mMainView = getLayoutInflater().inflate(R.layout.activity_friend_info, null);
        setContentView(mMainView);

        resolveIntent();
        findViews();

        if (profile != null) {
            initViewData();
        }
    }

    /**
     * Reads the intent extras, starts the friendship check and settles which profile object the
     * screen shows, then derives isFriend from it.
     */
    private void resolveIntent() {
        // The moment row is bound and given a listener here as well as in findViews; this binding
        // runs first.
        rlMoment = (RelativeLayout) findViewById(R.id.rl_moment_item);
        rlMoment.setOnClickListener(this);
        momentFlag = getIntent().getIntExtra("momentFlag", 0);
        profile = getIntent().getParcelableExtra(INTENT_PROFILE);
        // The item id serves both as the conversation id for MsgListActivity.syncPeerMsg and as
        // the target pid of the ValidFriendship request.
        String id = profile.getItemId();
        MsgListActivity.syncPeerMsg(id);
        peerIsNotExist = getIntent().getBooleanExtra(INTENT_PEER_IS_NOT_EXIST, false);
        // No friendship request is sent for the user's own profile, since there is nothing to
        // check against oneself.
        if(!Util.getCurrentProfileId().equals(id)){
            requestValidFriend(id);
        }

        // use the stored profile when the group member is already a friend
        if (profile instanceof GroupMemberProfile) {
            String pid = profile.getPid();
            // The group member is replaced only when the current profile's friend map contains the
            // pid and the DAO returns a stored profile; otherwise the group-member object stays.
            if(NIMFriendManager.getInstance().getCurrentFriendProfiles(Util.getCurrentProfileId()).containsKey(pid)){
                BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
                if(baseProfile!=null) {
                    this.profile = baseProfile;
                }
            }
        }

        if(getIntent().hasExtra(INTENT_WHERE_FROM)){
            whereFrom = getIntent().getStringExtra(INTENT_WHERE_FROM);
        }

        // Example: when the viewed pid equals the current profile id, isFriend is true even
        // without a friend setting, so findViews keeps the add-friend bar hidden.
        isFriend = profile == null
                        || TextUtils.equals(Util.getCurrentProfileId(), profile.getPid())
                        || NIMFriendManager.getInstance().isFriendSettingExist(Util.getCurrentProfileId(), profile.getPid());
        mVia = getIntent().getStringExtra(INTENT_VIA);
    }

    /**
     * Builds the nested request {tok, uid, req{type PFL, value{cid, pid of the current profile,
     * tag, cmd{type ValidFriendship, value{pid of the peer}}}}}. It serialises the request with
     * Gson, keeps the JSON in validBean and posts it.
     */
    private void requestValidFriend(String id) {
        ValidFriendshipBean bean = new ValidFriendshipBean();
        ValidFriendshipBean.ReqBean reqBean = new ValidFriendshipBean.ReqBean();
        ValidFriendshipBean.ReqBean.ValueBeanX validValueBeanx = new ValidFriendshipBean.ReqBean.ValueBeanX();
        ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean cmdBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean();
        ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean();

        // The token and user id come from the app config and default to empty strings when absent.
        bean.setTok(Freepp.getConfig().getString("key.token", ""));
        bean.setUid(Freepp.getConfig().getString("key.user.id", ""));
        bean.setReq(reqBean);

        reqBean.setType("PFL");
        reqBean.setValue(validValueBeanx);

        String cid = Util.getClientID(Freepp.context);
        String pid = Util.getCurrentProfileId();

        validValueBeanx.setCid(cid);
        validValueBeanx.setPid(pid);
        // Each request gets a fresh tag from generateNextTag.
        validValueBeanx.setTag(generateNextTag());
        validValueBeanx.setCmd(cmdBean);

        cmdBean.setType("ValidFriendship");
        cmdBean.setValue(valueBean);

        valueBean.setPid(id);

        Gson gson = new Gson();
        String jsonString = gson.toJson(bean);
        validBean= jsonString;
        validHttp(jsonString);
    }

    /**
     * Posts the JSON to HttpApi.ROOT_REQUEST and tags the request with this activity, which lets
     * OkGo find or cancel it by tag.
     */
    private void validHttp(String jsonString) {
        PostRequest<String> request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        request.upJson(jsonString).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                String serverDatas = response.body();
                Gson gson = new Gson();

                // Bodies containing this text are not parsed as a response bean; they are only
                // logged.
                if (!serverDatas.contains("The request content was")){
                    ValidFriendshipResponseBean responseBean = gson.fromJson(serverDatas, ValidFriendshipResponseBean.class);
                    // Without an rlt block, nothing on screen changes and only the exception is
                    // logged.
                    if (responseBean.getRsp().getValue().getRlt() != null)
                    {
                        String type = responseBean.getRsp().getValue().getRlt().getType();
                        // For the user's own profile, the chat button and the whole action row are
                        // hidden whatever the result type is.
                        if (Util.getCurrentProfileId().equals(profile.getPid())) {
                            llChats.setVisibility(View.GONE);
                            findViewById(R.id.ll_actions).setVisibility(View.GONE);
                        } else {
                            // The four handled types split in two. Success and
                            // ExistForwardFriendship show and enable the action row, with
                            // momentFlag 0 and 1 respectively. ExistBackwardFriendship and
                            // NotExistDoubleFriendship show the add-friend bar with momentFlag 1.
                            // Any other type leaves the screen as it was.
                            if ("ValidFriendship.Success".equals(type)) {    //双向好友
                                momentFlag = 0;
                                hideProDlg();
                                mLlAddFriend.setVisibility(View.GONE);
                                findViewById(R.id.ll_actions).setVisibility(View.VISIBLE);
                                llChats.setEnabled(true);
                                llFreeCall.setEnabled(true);
                                llVideoCall.setEnabled(true);
                            } else if ("ValidFriendship.ExistForwardFriendship".equals(type)) {    //存在单项好友
                                momentFlag = 1;
                                hideProDlg();
                                mLlAddFriend.setVisibility(View.GONE);
                                findViewById(R.id.ll_actions).setVisibility(View.VISIBLE);
                                llChats.setEnabled(true);
                                llFreeCall.setEnabled(true);
                                llVideoCall.setEnabled(true);
                            } else if ("ValidFriendship.ExistBackwardFriendship".equals(type)) {    //存在单项好友
                                momentFlag = 1;
                                mLlAddFriend.setVisibility(View.VISIBLE);
                                findViewById(R.id.ll_actions).setVisibility(View.GONE);
                            } else if ("ValidFriendship.NotExistDoubleFriendship".equals(type)) {    //不存在单项好友
                                momentFlag = 1;
                                mLlAddFriend.setVisibility(View.VISIBLE);
                                findViewById(R.id.ll_actions).setVisibility(View.GONE);
                            }
                        }
                    }else {
                        FileLog.log(TAG, "ValidFriendship异常:  " + response.getException());
                    }
                }else {
                    FileLog.log(TAG, "ValidFriendship异常:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                Toast.makeText(FriendInfoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "ValidFriendship失败:  " + response.getException());
            }
        });
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the alias, call availability and button states
        // are refreshed after visiting chat, calls or more info.
        super.onResume();

        // subscribe message
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("NIM_JSC_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);

        mIsFriendInfoWinOpened = false;

        // Only FriendProfile instances get an alias lookup. A missing friend setting for a peer
        // other than oneself marks momentFlag 1.
        if (profile instanceof FriendProfile) {
            FriendSetting friendSetting = (FriendSetting) NIMFriendManager.getInstance()
                    .getCurrentFriendSettings(Util.getCurrentProfileId()).get(profile.getPid());

            if (friendSetting != null) {
                displayName = friendSetting.getAlias();
            } else {
                if (!Util.getCurrentProfileId().equals(profile.getPid())) {
                    momentFlag = 1;
                }
            }

            // With an alias, the alias goes in tvAlias and the real name row is shown. Without
            // one, the name goes in tvAlias and the name row becomes INVISIBLE, which keeps its
            // space in the layout.
            if (!TextUtils.isEmpty(displayName)) {
                tvAlias.setText(displayName);
                tvProfileName.setVisibility(View.VISIBLE);
            } else {
                tvAlias.setText(profile.getName());
                tvProfileName.setVisibility(View.INVISIBLE);
            }
        }

        // Casts the current local profile to MyProfile and treats an empty service token as
        // "cannot call".
        isCallvalid = !TextUtils.isEmpty(((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                .get(Util.getCurrentProfileId())).getServiceToken());
        // The buttons are only dimmed and stay clickable; makeCall then shows the alert.
        if (!isCallvalid) {
            llFreeCall.setAlpha(0.5f);
            llVideoCall.setAlpha(0.5f);
        }
        setControlButtonsByProfile();
    }

    @Override
    protected void onPause() {
        // Unsubscribes the same three topics subscribed in onResume, so the callback is not left
        // registered while paused.
        super.onPause();

        // un-subscribe message
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_JSC_TOPIC", m_messageCallBack);

        mIsFriendInfoWinOpened = false;
    }

    /**
     * Find or initialize views.
     */
    public void findViews() {
        // The theme colour paints the title bar here; setControlButtonImage later tints each
        // button icon with the same index colour.
        final int color = ThemeUtils.getColorByIndex();

        llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(color);

        ivAddFriend = (ImageView) findViewById(R.id.iv_add_contact);
        mLlAddFriend = (LinearLayout) findViewById(R.id.ll_add_contact);
        ivAddFriend.setOnClickListener(this);
        mLlAddFriend.setOnClickListener(this);

        // Initial guess from local data. The ValidFriendship response can later flip the
        // add-friend bar and the ll_actions row either way.
        if (!isFriend && !peerIsNotExist) {
            mLlAddFriend.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_actions).setVisibility(View.GONE);
        }

        ivProfileDetailHead = (ImageView) findViewById(R.id.prof_detail_headview);
        ivProfileDetailHead.setOnClickListener(this);

        tvAlias = (TextView) findViewById(R.id.tv_profile_nick_name);
        tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        tvProfileId = (TextView) findViewById(R.id.tv_profile_id);

        ivMomentImage1 = (ImageView) findViewById(R.id.iv_moment_image1);
        ivMomentImage2 = (ImageView) findViewById(R.id.iv_moment_image2);
        ivMomentImage3 = (ImageView) findViewById(R.id.iv_moment_image3);

        ivMomentImage3Video = (ImageView) findViewById(R.id.iv_moment_image3_video);
        ivMomentImage2Video = (ImageView) findViewById(R.id.iv_moment_image2_video);
        ivMomentImage1Video = (ImageView) findViewById(R.id.iv_moment_image1_video);

        rlMoment = (RelativeLayout) findViewById(R.id.rl_moment_item);
        rlMoment.setOnClickListener(this);
        rlMoreInfo = (RelativeLayout) findViewById(R.id.rl_more_info);
        rlMoreInfo.setOnClickListener(this);

        rlShareFriendCard = (RelativeLayout) findViewById(R.id.rl_share_friend_card);
        rlShareFriendCard.setOnClickListener(this);

        rlReport = (RelativeLayout) findViewById(R.id.rl_report);
        rlReport.setOnClickListener(this);

        // The report row is visible only when Freepp.supportReport is set.
        if (Freepp.supportReport) {
            rlReport.setVisibility(View.VISIBLE);
        } else {
            rlReport.setVisibility(View.GONE);
        }

        llChats = (LinearLayout) findViewById(R.id.ll_chats);
        llChats.setOnClickListener(this);
        llFreeCall = (LinearLayout) findViewById(R.id.ll_freecall);
        llFreeCall.setOnClickListener(this);
        llVideoCall = (LinearLayout) findViewById(R.id.ll_videocall);
        llVideoCall.setOnClickListener(this);

        ivChats = (ImageView) findViewById(R.id.iv_chats);
        ivFreeCall = (ImageView) findViewById(R.id.iv_freecall);
        ivVideoCall = (ImageView) findViewById(R.id.iv_videocall);


       // tvProfileId is bound again and hidden, so the identity text set in initViewData is not
       // displayed.
       tvProfileId = (TextView) findViewById(R.id.tv_profile_id);
       tvProfileId.setVisibility(View.GONE);
       tvAgentDescription = (TextView) findViewById(R.id.tv_agent_description);
       llAgentDescription = (LinearLayout) findViewById(R.id.ll_agent_description);
       llAgentDivider = (LinearLayout) findViewById(R.id.ll_agent_divider);
       rlAddRule = (RelativeLayout) findViewById(R.id.rl_add_rule);

        ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar1);
        mFl = (FrameLayout) findViewById(R.id.fl);
        mTvCommit = (TextView) findViewById(R.id.tv_commit);

        // Closing discards the rating without reporting and resets the bar to 2.5 for the next
        // time.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFl.setVisibility(View.GONE);
                mRatingBar.setRating((float) 2.5);
            }
        });
        // Commit doubles the star value before reporting; for example 3.5 stars gives a score of
        // 7.0. The duration comes from receiveMsgObj, which setRefreshFlag sets when it shows this
        // panel. The bar is reset to 2.5 before the report is sent.
        mTvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFl.setVisibility(View.GONE);
                float rating = mRatingBar.getRating() * 2;
                long Duration = receiveMsgObj.getDuration();
                Print.e(TAG,"时长: "+ Duration);
                Print.e(TAG,"评分: "+ rating);
                Print.e(TAG,"主叫ID: "+Util.getCurrentProfileId());
                Print.e(TAG,"被叫ID: "+profile.getPid());
                Print.e(TAG,"被叫昵称: "+profile.getName());
                String Id = CurrentCall.getCallId();
                Print.e(TAG,"电话ID: "+Id);
                mRatingBar.setRating((float) 2.5);
                reportCallResult(Duration,rating);
            }
        });

    }

    /**
     * Initialize activity data
     */
    private void initViewData() {
        // Fills the static content first (avatar, alias, name, moments, identity), then hides
        // actions in order: calls to one's own local profiles or blacklisted peers, the whole
        // action row for one's own profile, and calls for ID type 23.
        setHeadImage();
        tvAlias.setText(displayName);
        setProfileName();
        handleMomentImage();
        showMoreInfoItem();
        tvProfileId.setText(profile.getIdentity());

        // If the viewed pid belongs to any of the user's local profiles, the call buttons are
        // hidden; the loop stops at the first match.
        List<MyProfile> myProfiles = NIMProfileManager.getInstance().getAllLocalProfiles();
        for (MyProfile myProfile : myProfiles) {
            if (myProfile.getPid().equals(profile.getPid())) {
                llFreeCall.setVisibility(View.GONE);
                llVideoCall.setVisibility(View.GONE);
                break;
            }
        }
        // Peers in the current profile's black list also lose both call buttons.
        if (NIMFriendManager.getInstance().getCurrentBlackProfiles(Util.getCurrentProfileId()).containsKey(profile.getPid())) {
            llFreeCall.setVisibility(View.GONE);
            llVideoCall.setVisibility(View.GONE);
        }

        if(Util.getCurrentProfileId().equals(profile.getPid())) {
            llChats.setVisibility(View.GONE);
            findViewById(R.id.ll_actions).setVisibility(View.GONE);
        }

        // For ID type 23, calls are hidden, the more-info row is shown, and the description,
        // divider and rule row stay hidden in each branch below.
        if(Util.getIDType(profile.getPid()) == 23){
            llFreeCall.setVisibility(View.GONE);
            llVideoCall.setVisibility(View.GONE);
            rlMoreInfo.setVisibility(View.VISIBLE);
            llAgentDescription.setVisibility(View.GONE);
            Print.e(TAG,"FriendInfoActivity"+"   initViewData: "+ profile.getFriendType());
            if(profile.getFriendType() != null){
                if(profile.getFriendType().equals("DefaultAgent")){
                    llAgentDivider.setVisibility(View.GONE);
                    rlAddRule.setVisibility(View.GONE);
                }else{
                    llAgentDivider.setVisibility(View.GONE);
                    rlAddRule.setVisibility(View.GONE);
                }
            }else{
                llAgentDivider.setVisibility(View.GONE);
                rlAddRule.setVisibility(View.GONE);
            }

            rlAddRule.setOnClickListener(this);
        }else {
            llAgentDescription.setVisibility(View.GONE);
            llAgentDivider.setVisibility(View.GONE);
            rlAddRule.setVisibility(View.GONE);
        }

        // Agent info is fetched only for ID type 23, and its description is later handed to the
        // more-info screen.
        if(Util.getIDType(profile.getPid()) == 23){
            RequestAgentInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Routes each clickable view. Items that need the peer read the profile field directly.
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_add_contact:
                startFriendInvitationActivity();
                break;

            case R.id.rl_share_friend_card: {
                ForwardingUtils.navigateToForwardShareActivity(this, 9);
                break;
            }
            case R.id.rl_more_info:
                startMoreInfoActivity();
                break;
            case R.id.rl_add_rule:
                // The rule page is requested only for ID type 23. Opening the page happens in
                // handleMessage's GET_URL case, which reads the url and title from a message
                // bundle.
                String title = getString(R.string.STRID_056_007);
                if(Util.getIDType(profile.getPid()) == 23){
                    String url = JscManager.getRulerUrl(profile.getPid());
                    JscManager.getInstance().requestGetUrl(url, title);
                }
                break;
            case R.id.ll_chats:
                // Robot pids open the message screen with the extra true flag; both paths also
                // clear the new-friend add time.
                if(JscUtil.isRobot(profile.getPid())) {
                    Navigator.navigateToMessage(this, profile.getPid(), false, true);
                    checkAndUpdateNewFriendAddTime();
                }else {
                    Navigator.navigateToMessage(this, profile.getPid(), false);
                    checkAndUpdateNewFriendAddTime();
                }
                break;
            case R.id.ll_freecall:
                // Only the voice-call path checks network availability before the permission
                // check; the video path goes straight to it.
                if (NetworkDetector.isNetworkAvailable(this)) {
                    // Call type 1 goes with the voice button and 2 with the video button; the
                    // value is stored in CurrentCall for the delayed retry.
                    checkMakeCallPermission(1);
                }else {
                    Print.toast(getResources().getString(R.string.STRID_000_049));
                }
                break;
            case R.id.ll_videocall:
                checkMakeCallPermission(2);
                break;
            case R.id.rl_report:
                // Opens the report screen for this pid with the report type Profile.
                Intent intent = new Intent(this, ReportHomeActivity.class);
                intent.putExtra("reportedPid", profile.getPid());
                intent.putExtra("reportType", "Profile");
                startActivity(intent);
                break;
            case R.id.rl_moment_item:
                Navigator.navigateToMoment(this, profile.getPid(), momentFlag);
                break;

            case R.id.prof_detail_headview:
                // The avatar dialog opens only when the avatar URL is non-null and not blank after
                // trimming.
                if (profile != null && profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0) {
                    DialogFactory.showAvatarDialog(this, profile.getPid());
                }
                break;
        }
    }

    /**
     * Shared by setHeadImage and the avatar refresh in handleMessage: rounded 12dp corners with a
     * 2dp white border, not an oval.
     */
    Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.WHITE)
            .borderWidthDp(2)
            .cornerRadiusDp(12)
            .oval(false)
            .build();

    /**
     * With a profile but an empty item avatar URL, nothing is loaded and the view keeps whatever
     * the layout gave it; only a null profile loads the default drawable.
     */
    private void setHeadImage() {

        if (profile != null) {
            if (!TextUtils.isEmpty(profile.getItemAvatarUrl())) {
                Picasso.with(Freepp.context)
                        .load(profile.getItemAvatarUrl())
                        .fit()
                        .placeholder(R.drawable.me_avatar_current_profile_default)
                        .error(R.drawable.me_avatar_current_profile_default)
                        .transform(transformation)
                        .into(ivProfileDetailHead);
            }
        } else {
            Picasso.with(Freepp.context)
                    .load(R.drawable.me_avatar_current_profile_default)
                    .placeholder(R.drawable.me_avatar_current_profile_default)
                    .error(R.drawable.me_avatar_current_profile_default)
                    .into(ivProfileDetailHead);
        }
    }

    /**
     * Takes attachments in moment order from moments whose first attachment is an image or a
     * video, stopping at three in total. For example, moments with 2 and then 4 images yield 2
     * plus 1. Moments whose first attachment is of another type are skipped whole.
     */
    private void handleMomentImage() {
        attachmentList = new ArrayList<Attachment>();
        attachmentList.clear();
        if (profile != null) {
            List<Moment> items = MomentsManager.getInstance().getMomentsOfSomeone("", profile.getPid());
            if (items != null && items.size() > 0)  {
                for (Moment item : items) {
                    LinkedList<Attachment> attachments = (LinkedList<Attachment>) item.getAttachList();
                    if (attachments != null && attachments.size() > 0
                            && ("image".equals(attachments.getFirst().getMine()) || "video".equals(attachments.getFirst().getMine()))) {
                        // Only the first attachment's type is checked, so later attachments in an
                        // accepted moment are added whatever their type.
                        for (Attachment attachment : attachments) {
                            if (attachmentList.size() < MAX_MOMENT_IMAGE) {
                                attachmentList.add(attachment);
                            } else {
                                break;
                            }
                        }

                        if (attachmentList.size() >= MAX_MOMENT_IMAGE) {
                            break;
                        }
                    }
                }
            }
            // Runs even with no attachments; setMomentImage then only clears the video badges.
            setMomentImage();
        }
    }

    /**
     * Non-empty names pass through DeviceManager.getRobotName with the pid; an empty name or null
     * profile shows a fixed string resource.
     */
    private void setProfileName() {
        if (profile != null && !TextUtils.isEmpty(profile.getName())) {
            tvProfileName.setText(DeviceManager.getInstance().getRobotName(profile.getPid(), profile.getName()));
        } else {
            tvProfileName.setText(R.string.STRID_050_067);
        }
    }

    /**
     * show up to three moment attachments, filled from the right
     */
    private void setMomentImage() {
        // Video badges are cleared first so none remain from an earlier fill. A size of 0 leaves
        // all three image views untouched. Slots fill from the right: one item goes to slot 3, two
        // items to slots 2 and 3, and three items to all slots.
        ivMomentImage1Video.setVisibility(View.GONE);
        ivMomentImage2Video.setVisibility(View.GONE);
        ivMomentImage3Video.setVisibility(View.GONE);
        switch (attachmentList.size()) {
            case 1:
                setMomentImage(attachmentList.get(0), ivMomentImage3);
                if ("video".equals(attachmentList.get(0).getMine())) {
                    ivMomentImage3Video.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                setMomentImage(attachmentList.get(0), ivMomentImage2);
                setMomentImage(attachmentList.get(1), ivMomentImage3);

                if ("video".equals(attachmentList.get(0).getMine())) {
                    ivMomentImage2Video.setVisibility(View.VISIBLE);
                }
                if ("video".equals(attachmentList.get(1).getMine())) {
                    ivMomentImage3Video.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                setMomentImage(attachmentList.get(0), ivMomentImage1);
                setMomentImage(attachmentList.get(1), ivMomentImage2);
                setMomentImage(attachmentList.get(2), ivMomentImage3);

                if ("video".equals(attachmentList.get(0).getMine())) {
                    ivMomentImage1Video.setVisibility(View.VISIBLE);
                }
                if ("video".equals(attachmentList.get(1).getMine())) {
                    ivMomentImage2Video.setVisibility(View.VISIBLE);
                }
                if ("video".equals(attachmentList.get(2).getMine())) {
                    ivMomentImage3Video.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Picks the first non-empty source in order: local thumbnail, local original resized to a
     * thumbnail size, remote thumbnail, remote original. With none, the view is left unchanged.
     */
    private void setMomentImage(Attachment attachment, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String thumbnailImageLocal = attachment.getThumbnailImageLocal();
        String originImageLocal = attachment.getPathLocal();

        String thumbnailImagePath = attachment.getThumbnailImagePath();
        String originImagePath = attachment.getPath();

        ColorDrawable placeHolder = new ColorDrawable(getResources().getColor(R.color.white));

        if (!TextUtils.isEmpty(thumbnailImageLocal)) {
            ImageUtil.imageLoaderDisplayByPath(TAG, imageView, thumbnailImageLocal, placeHolder);
        } else if (!TextUtils.isEmpty(originImageLocal)) {
            // The resize map must hold both "width" and "height"; a missing key would unbox null
            // into ImageSize and throw.
            Map<String, Integer> size = ImageUtil.getThumbnailResize(originImageLocal);
            ImageSize imageSize = new ImageSize(size.get("width"), size.get("height"));
            ImageUtil.imageLoaderDisplayByPathWithSizeAndCallback(TAG, imageView, originImageLocal, imageSize, attachment, placeHolder);
        } else if (!TextUtils.isEmpty(thumbnailImagePath)) {
            Picasso.with(Freepp.context)
                    .load(thumbnailImagePath)
                    .placeholder(R.drawable.gallery_image_error)
                    .error(R.drawable.gallery_image_error)
                    .into(imageView);
        } else if (!TextUtils.isEmpty(originImagePath)) {
            Picasso.with(Freepp.context)
                    .load(originImagePath)
                    .placeholder(R.drawable.gallery_image_error)
                    .error(R.drawable.gallery_image_error)
                    .into(imageView);
        }
    }

    /**
     * set control buttons by profile's friendSetting status
     */
    private void setControlButtonsByProfile() {

        // This method only ever disables buttons; enabling happens in the ValidFriendship
        // response. A peer with no friend profile record for the current profile ends up with all
        // three disabled.
        if(profile == null) {
            llChats.setEnabled(false);
            llFreeCall.setEnabled(false);
            llVideoCall.setEnabled(false);
        } else {

            if (NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), profile.getPid()) == null) {
                llChats.setEnabled(false);
                llFreeCall.setEnabled(false);
                llVideoCall.setEnabled(false);
            }
        }
        // Tinting runs whether or not the buttons were disabled.
        setControlButtonImage();
    }

    /**
     * start more info activity
     */
    private void startMoreInfoActivity() {
        // Passes the profile, and on SDK versions above KITKAT also the agent description, which
        // may still be null.
        if (profile != null) {
            Intent intent = new Intent(this, FriendMoreInfoActivity.class);
            intent.putExtra(INTENT_PROFILE, this.profile);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                intent.putExtra("description",description);
            }
            startActivity(intent);
        }
    }

    /**
     * register profile to friend profile
     */
    private void startFriendInvitationActivity() {
        // register profile to friend profile
        Intent intent = new Intent(this, FriendInvitationActivity.class);

        // Wraps the profile in a FriendProfile with an empty FriendSetting and marks it as a
        // nickname search. Request code 1 brings the result back to onActivityResult.
        Bundle bundle = new Bundle();
        bundle.putString("method", "search");
        bundle.putString("sourceType", "nickname");
        bundle.putParcelable("remoteProfile", new FriendProfile(this.profile, new FriendSetting()));
        intent.putExtras(bundle);
        this.startActivityForResult(intent, 1);
    }

    /**
     * start result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 with RESULT_OK is a share-contact result and is handed to ForwardingUtils
        // with this profile.
        if (Activity.RESULT_OK == resultCode && requestCode == 2) {
            ArrayList<Long> tempMsgIdList = new ArrayList<Long>();
            ForwardingUtils.handleOnShareContactResult(this, requestCode, resultCode, data, profile);
            return;
        }
        // Any other OK result, such as the invitation flow, toasts and re-runs the friendship
        // check for the returned profile so the bar and actions update. It expects non-null data
        // carrying INTENT_PROFILE.
        if (resultCode == Activity.RESULT_OK) {

            Print.toast(getResources().getString(R.string.STRID_079_003));
            Bundle bundle = data.getExtras();
            BaseProfile friendProfile = bundle.getParcelable(INTENT_PROFILE);

            if(!Util.getCurrentProfileId().equals(friendProfile.getItemId())) {
                requestValidFriend(friendProfile.getItemId());
            }

        }
    }

    /**
     * initialize and set control buttons
     */
    private void setControlButtonImage() {
        // Each control icon is tinted with the current theme colour, matching the title bar set in
        // findViews.
        ivAddFriend.setColorFilter(ThemeUtils.getColorByIndex());
        ivChats.setColorFilter(ThemeUtils.getColorByIndex());
        ivFreeCall.setColorFilter(ThemeUtils.getColorByIndex());
        ivVideoCall.setColorFilter(ThemeUtils.getColorByIndex());
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Handles avatar-downloaded notices, the delayed call retry and rule URL results. Every
        // path returns false.
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
                String pid = bundle.getString("key.id");

                if (pid.equals(profile.getPid())) {
                    if (profile != null) {
                        // The reload uses getAvatarUrl, while setHeadImage uses getItemAvatarUrl.
                        Picasso.with(Freepp.context)
                                .load(profile.getAvatarUrl())
                                .fit()
                                .placeholder(R.drawable.me_avatar_current_profile_default)
                                .error(R.drawable.me_avatar_current_profile_default)
                                .transform(transformation)
                                .into(ivProfileDetailHead);
                    } else {
                        Picasso.with(Freepp.context)
                                .load(R.drawable.me_avatar_current_profile_default)
                                .placeholder(R.drawable.me_avatar_current_profile_default)
                                .error(R.drawable.me_avatar_current_profile_default)
                                .into(ivProfileDetailHead);
                    }
                }
                break;
            case PERMISSION_ALLOW_CALL:
                // The call type is read back from CurrentCall, where checkMakeCallPermission
                // stored it before asking for permissions.
                makeCall(CurrentCall.getCallType());
                break;
            case JscPushMessage.GET_URL:

                String url = bundle.getString("key.result");
                String title = bundle.getString("key.data");
                // An empty URL stops here without opening the web view.
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                Intent intent = new Intent(this, MsgRuleWebViewActivity.class);
                intent.putExtra("key.title", title);
                intent.putExtra("key.web.url", url);
                if (!TextUtils.isEmpty(mVia)) {
                    intent.putExtra("key.via", url);
                    intent.putExtra("key.gid", mVia);
                }
                // Request headers from the bundle are passed on unchanged to the web view screen.
                intent.putExtra("key.headers", bundle.getSerializable("key.headers"));
                startActivity(intent);
                break;
        }
        return false;
    }

    /**
     * Read through isWinOpen by MessageCallBack: while it is false, topic messages reach
     * setRefreshFlag. The assignments in this class set it to false in onResume and onPause.
     */
    private boolean mIsFriendInfoWinOpened = false;


    public boolean isWinOpen() {

        return mIsFriendInfoWinOpened;
    }

    private void setRefreshFlag(Message msg) {
        // Filters topic messages down to this conversation and decides whether to show the rating
        // panel.
        Print.d(TAG, "setRefreshFlat msg.what = " + msg.what);

        Bundle data = msg.getData();
        String sid = null;
        if (data == null) {
            sid = null;
        } else {
            sid = data.getString("key.conversation.id");
        }
        // Messages for another conversation are dropped; a null bundle or a missing conversation
        // id lets the message through.
        if (sid != null && !sid.equals(profile.getItemId())) {
            return;
        }
        if(msg.what == MessageUiMessage.MSG_RECEIVE_MMS){
            receiveMsgObj = (BaseMessage) msg.obj;
            // The panel appears only for message type 18 with a duration of at least 60; for
            // example, 45 shows nothing and 60 shows the panel.
            if (receiveMsgObj.getType() == 18 && receiveMsgObj.getDuration()>=60) {
                mFl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 50 is the one used by checkMakeCallPermission. Audio is checked before
        // camera, so only the first missing permission is toasted. Both granted posts the delayed
        // retry.
        if (requestCode == 50) {
            if (!PermissionUtil.isPermissionGranted(this, permission.RECORD_AUDIO)) {
                Toast.makeText(this, getResources().getString(R.string.STRID_998_022), Toast.LENGTH_SHORT).show();
            } else if (!PermissionUtil.isPermissionGranted(this, permission.CAMERA)) {
                Toast.makeText(this, getResources().getString(R.string.STRID_998_025), Toast.LENGTH_SHORT).show();
            } else {
                handler.sendEmptyMessageDelayed(PERMISSION_ALLOW_CALL, PERMISSION_ALLOW_CALL_DELAY_TIME);
            }
        }
    }

    /**
     * Forwards each topic message to setRefreshFlag unless the window flag is set, and returns
     * false.
     */
    class MessageCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isWinOpen()) {
                setRefreshFlag(msg);
            }
            return false;
        }
    }

    private void checkAndUpdateNewFriendAddTime() {
        // A non-zero add time is reset to 0 using the ids stored in the friend setting itself. It
        // is called after opening a chat or placing a call.
        FriendSetting fs = (FriendSetting) NIMFriendManager.getInstance()
                .getCurrentFriendSettings(Util.getCurrentProfileId()).get(profile.getPid());
        if(fs != null && fs.getAddTime() != 0){
            String myProfileId = fs.getMyProfileId();
            String profileId = fs.getFriendProfileId();

            NIMFriendManager.getInstance().updateAddTime(myProfileId, profileId, 0L);
        }
    }

    private void checkMakeCallPermission(int callType) {
        // The type is stored before any permission prompt because the delayed retry in
        // handleMessage reads it back from CurrentCall.
        CurrentCall.setCallType(callType);
        List<String> permissionLists = PermissionUtil.checkPermission(this, permission.RECORD_AUDIO, permission.CAMERA);
        if (PermissionUtil.isPermissionGranted(this, permission.RECORD_AUDIO) && PermissionUtil.isPermissionGranted(this, permission.CAMERA)) {
            makeCall(callType);
        } else if (permissionLists.size() != 0) {
            // Asks only for the missing permissions under request code 50; an empty missing list
            // falls through to a direct call.
            ActivityCompat.requestPermissions(this, permissionLists.toArray(new String[permissionLists.size()]), 50);
        } else {
            makeCall(callType);
        }
    }

    private void makeCall(int callType) {
        // The caller's name and pid come from the current local profile, cast to MyProfile.
        MyProfile localMyProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());

        Print.d(TAG, " caller id : " + CurrentCall.getCallerFreePPId() + " callee id : " + CurrentCall.getCalleeFreePPId() + "friend id : " + profile.getPid());
        // Nothing happens if CallManager reports a call already going to this profile with "1".
        if (!CallManager.getInstance().isCallingTo(profile, "1")) {
            if (isCallvalid) {
                CallManager.getInstance().makeCall(localMyProfile.getName(), localMyProfile.getPid(), profile, callType);
                checkAndUpdateNewFriendAddTime();
            } else {
                // With no service token, an OK-only alert is shown and its button does nothing
                // beyond closing the dialog.
                DialogFactory.createAlertDialogWithOK(this, "", getResources().getString(R.string.STRID_083_041), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
            }
        }
    }

    /**
     * Left empty: the more-info row stays shown, also for a friend who shares no detail, since
     * alias and block live only on the more-info screen.
     */
    private void showMoreInfoItem() {
    }

    /**
     * Entry point used by initViewData for ID type 23 profiles.
     */
    private void RequestAgentInfo(){
        GetAgentInfoJson();
    }

    /**
     * Builds {tok, uid, req{type USR, value{cid, tag, cmd{type GetAgentInfo, value{agid,
     * locale}}}}}. Unlike ValidFriendship, the value carries no pid. The agid is the viewed pid,
     * and the locale is the lower-cased system language codes.
     */
    private void GetAgentInfoJson() {
        AtComSend atComSend = new AtComSend();
        AtComSend.ReqBean reqBean = new AtComSend.ReqBean();
        AtComSend.ReqBean.ValueBeanX valueBeanX = new AtComSend.ReqBean.ValueBeanX();
        AtComSend.ReqBean.ValueBeanX.CmdBean cmdBean = new AtComSend.ReqBean.ValueBeanX.CmdBean();
        AtComSend.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new AtComSend.ReqBean.ValueBeanX.CmdBean.ValueBean();

        atComSend.setTok(Freepp.getConfig().getString("key.token", ""));
        atComSend.setReq(reqBean);
        atComSend.setUid(Freepp.getConfig().getString("key.user.id", ""));

        reqBean.setType("USR");
        reqBean.setValue(valueBeanX);

        String cid = Util.getClientID(Freepp.context);

        valueBeanX.setCid(cid);
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setTag(generateNextTag());

        cmdBean.setType("GetAgentInfo");
        cmdBean.setValue(valueBean);

        String Agid = profile.getPid();
        valueBean.setAgid(Agid);
        valueBean.setLocale(SystemInfo.getLanguageCodes().toLowerCase());
        Gson gson = new Gson();
        String jsonString = gson.toJson(atComSend);
        requestGetAgentInfo(jsonString);
    }

    /**
     * Posts to the same root URL as the friendship check. Only the description is taken from the
     * response, and network errors are ignored.
     */
    private void requestGetAgentInfo(String jsonString) {
        PostRequest<String> request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        request.upJson(jsonString).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String serverDatas = response.body();
                Gson gson = new Gson();
                ResponseAgentInfoBean responseAgentInfoBean = gson.fromJson(serverDatas, ResponseAgentInfoBean.class);

                if (responseAgentInfoBean.getRsp().getType().equals("TokenNotFound")
                        && responseAgentInfoBean.getRsp().getType().equals("InvalidToken")) {

                } else {
                    // The description is kept only when rlt exists, has a non-empty type, and that
                    // type is not GetAgentInfo.InvalidAgid.
                    if (responseAgentInfoBean.getRsp().getValue().getRlt() != null &&
                            !TextUtils.isEmpty(responseAgentInfoBean.getRsp().getValue().getRlt().getType()) &&
                            !responseAgentInfoBean.getRsp().getValue().getRlt().getType().equals("GetAgentInfo.InvalidAgid")) {
                        description = responseAgentInfoBean.getRsp().getValue().getRlt().getValue().getInfo().getDescription();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {

            }
        });
    }

    /**
     * Builds {uid, tok, req{type SIG, value{cid, tag, pid, cmd{type ReportCallResult,
     * value{callId, duration, score}}}}} by hand with JSONObject. If building fails, the stack
     * trace is printed and nothing is sent.
     */
    private void reportCallResult(long Duration, float rating) {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            json.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject valueBean = new JSONObject();
            // The callId entry is added only when the local call id is non-empty, and its value is
            // the server call id.
            if(CurrentCall.getCallId() != null && !CurrentCall.getCallId().isEmpty()) {
                valueBean.put("callId", CurrentCall.getServerCallId());
            }
            valueBean.put("duration", Duration);
            valueBean.put("score", rating);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "ReportCallResult");
            cmd.put("value", valueBean);

            JSONObject value = new JSONObject();
            value.put("cid", Util.getClientID(Freepp.context));
            value.put("tag", generateNextTag());
            value.put("pid", Util.getCurrentProfileId());
            value.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "SIG");
            req.put("value", value);

            json.put("req", req);

            requestReportCallResult(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the report; the outcome is only logged, and the screen does not react to it.
     */
    private void requestReportCallResult(String jsonString) {
        PostRequest<String> request = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        request.upJson(jsonString).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String serverDatas = response.body();
                Gson gson = new Gson();
                FileLog.log(TAG, "ReportCallResult(FriendInfoActivity)：  " +serverDatas);
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                FileLog.log(TAG, "ReportCallResult(FriendInfoActivity)失败：  " + response.getException());
            }
        });
    }
}
