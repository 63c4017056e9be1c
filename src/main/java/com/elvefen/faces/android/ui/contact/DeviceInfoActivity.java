/*
 * Shows one contact's profile page: avatar, name, up to three recent moment images, an optional
 * more-info row, and chat, free-call and video-call actions. onCreate runs resolveIntent, then
 * findViews, then initViewData. findViews reads the isFriend and peerIsNotExist flags that
 * resolveIntent sets, so that order must hold. onResume recomputes isCallvalid and the button
 * states each time the screen returns. A call goes through checkMakeCallPermission, which stores
 * the call type in CurrentCall; if permissions had to be requested, onRequestPermissionsResult
 * posts a delayed handler message, and handleMessage reads the type back and calls makeCall.
 */
package com.elvefen.faces.android.ui.contact;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener, Handler.Callback
{
    public static final String TAG = DeviceInfoActivity.class.getSimpleName();

    /**
     * Intent extra keys read by resolveIntent; INTENT_PROFILE is also the key used when passing
     * the profile on to FriendMoreInfoActivity.
     */
    public static final String INTENT_PROFILE                      = "Profile";
    public static final String INTENT_WHERE_FROM                   = "WhereFrom";
    public static final String INTENT_PEER_IS_NOT_EXIST            = "peer_is_not_exist";

    /**
     * Handler message code, not a permission request code (permission requests use 50);
     * handleMessage maps it to makeCall.
     */
    private final static int   PERMISSION_ALLOW_CALL = 100;
    /**
     * Delay before that message fires once both audio and camera permissions are granted.
     */
    private final static int   PERMISSION_ALLOW_CALL_DELAY_TIME    = 1000;                                                     // UNIT:ms

    /**
     * True when the current local profile has a non-empty service token. It is recomputed on every
     * onResume, and makeCall shows an alert instead of calling when it is false.
     */
    boolean                    isCallvalid                         = true;
    private static final int   MAX_MOMENT_IMAGE                    = 3;

    private View               mMainView;
    private RelativeLayout     rlTitleBar;
    private LinearLayout       llBack;
    private ImageView          ivAddFriend;

    private ImageView          ivProfileDetailHead;
    private TextView           tvProfileName;
    private TextView           tvProfileId;

    private RelativeLayout     rlMoment;
    private RelativeLayout     rlMoreInfo;
    private ImageView          ivMomentImage1;
    private ImageView          ivMomentImage2;
    private ImageView          ivMomentImage3;

    private LinearLayout       llChats;
    private LinearLayout       llFreeCall;
    private LinearLayout       llVideoCall;
    private ImageView          ivChats;
    private ImageView          ivFreeCall;
    private ImageView          ivVideoCall;
    private String             whereFrom                           = "";

    // Model
    private BaseProfile        profile;
    /**
     * Rebuilt on each handleMomentImage call and capped at three entries, one per moment image
     * view.
     */
    private ArrayList<Attachment> attachmentList;

    /**
     * Also true for a null or own profile. findViews shows the add-friend icon only when this and
     * peerIsNotExist are both false.
     */
    private boolean            isFriend                            = false;
    private boolean            peerIsNotExist                      = false;
    /**
     * Created with this activity as its callback, so its messages, including the delayed
     * PERMISSION_ALLOW_CALL, arrive in handleMessage.
     */
    private Handler            handler                             = new Handler(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mMainView = getLayoutInflater().inflate(R.layout.activity_friend_info, null);
        setContentView(mMainView);

        resolveIntent();

        findViews();
        initViewData();
    }

    /**
     * Takes the profile from the intent. A GroupMemberProfile is swapped for the stored profile of
     * the same pid only when that pid is in the current friend map and the profile DAO returns
     * one; otherwise the group member copy is kept.
     */
    private void resolveIntent()
    {
        BaseProfile receivedProfile = getIntent().getParcelableExtra(INTENT_PROFILE);
        profile = receivedProfile;

        peerIsNotExist = getIntent().getBooleanExtra(INTENT_PEER_IS_NOT_EXIST, false);

        if (receivedProfile instanceof GroupMemberProfile)
        {
            String remoteProfileId = receivedProfile.getPid();

            if (NIMFriendManager.getInstance().getCurrentFriendProfiles(Util.getCurrentProfileId()).containsKey(remoteProfileId))
            {
                BaseProfile fullDetailProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(remoteProfileId);
                if (fullDetailProfile != null)
                {
                    profile = fullDetailProfile;
                }
            }
        }
        if (getIntent().hasExtra(INTENT_WHERE_FROM))
        {
            whereFrom = getIntent().getStringExtra(INTENT_WHERE_FROM);
        }

        // A null profile, the user's own profile or an existing friend setting all count as
        // friend, which keeps the add-friend prompt off and the action bar in place in findViews.
        if (profile == null ||
                TextUtils.equals(Util.getCurrentProfileId(), profile.getPid()) ||
                NIMFriendManager.getInstance().isFriendSettingExist(Util.getCurrentProfileId(), profile.getPid()))
        {
            isFriend = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only between onResume and onPause, matching the unSubscribe in onPause.
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        // Requires a MyProfile entry for the current profile id. An empty or null service token
        // marks calls invalid, and both call buttons are dimmed to half opacity.
        isCallvalid = !TextUtils.isEmpty(((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId())).getServiceToken());
        if (!isCallvalid) {
            llFreeCall.setAlpha(0.5F);
            llVideoCall.setAlpha(0.5F);
        }

        setControlButtonsByProfile();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    /*--------------------------------------------- extends --------------------------------------------------*/

    public void findViews()
    {
        int baseColor = ThemeUtils.getColorByIndex();

        // Back
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(baseColor);

        ivAddFriend = (ImageView) findViewById(R.id.iv_add_contact);
        ivAddFriend.setOnClickListener(this);

        // A stranger whose account exists gets the add-friend icon and loses the whole action bar,
        // including the chat and call buttons.
        if (!isFriend && !peerIsNotExist)
        {
            // Add Friend
            ivAddFriend.setVisibility(View.VISIBLE);

            // block the bottom label, the 'more', the 'chats', 'free call' and
            // 'video call'
            View bottomView = findViewById(R.id.ll_actions);
            bottomView.setVisibility(View.GONE);
        }

        ivProfileDetailHead = (ImageView) findViewById(R.id.prof_detail_headview);
        ivProfileDetailHead.setOnClickListener(this);
        tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        tvProfileId = (TextView) findViewById(R.id.tv_profile_id);

        // Moment
        ivMomentImage1 = (ImageView) findViewById(R.id.iv_moment_image1);
        ivMomentImage2 = (ImageView) findViewById(R.id.iv_moment_image2);
        ivMomentImage3 = (ImageView) findViewById(R.id.iv_moment_image3);
        rlMoment = (RelativeLayout) findViewById(R.id.rl_moment_item);
        rlMoment.setOnClickListener(this);

        rlMoreInfo = (RelativeLayout) findViewById(R.id.rl_more_info);
        rlMoreInfo.setOnClickListener(this);

        llChats = (LinearLayout) findViewById(R.id.ll_chats);
        llChats.setOnClickListener(this);
        llFreeCall = (LinearLayout) findViewById(R.id.ll_freecall);
        llFreeCall.setOnClickListener(this);
        llVideoCall = (LinearLayout) findViewById(R.id.ll_videocall);
        llVideoCall.setOnClickListener(this);
        ivChats = (ImageView) findViewById(R.id.iv_chats);
        ivFreeCall = (ImageView) findViewById(R.id.iv_freecall);
        ivVideoCall = (ImageView) findViewById(R.id.iv_videocall);
        // tv_profile_id is looked up again and hidden, so the identity text set later in
        // initViewData stays invisible unless its visibility is changed elsewhere.
        tvProfileId = (TextView) findViewById(R.id.tv_profile_id);
        tvProfileId.setVisibility(View.GONE);
    }

    /**
     * With a null profile from the intent, only the head image, name, moments and more-info row
     * are set; the rest needs a profile.
     */
    private void initViewData()
    {
        setHeadImage();
        setProfileName();
        handleMomentImage();

        showMoreInfoItem();

        if (profile == null)
        {
            return;
        }

        // Personal Info
        tvProfileId.setText(profile.getIdentity());
        List<MyProfile> myProfiles = NIMProfileManager.getInstance().getAllLocalProfiles();

        // If the peer is one of the user's own local profiles, both call buttons are hidden; chat
        // stays unless it is the current profile.
        for (MyProfile p : myProfiles) {
            if (p.getPid().equals(profile.getPid())) {
                llFreeCall.setVisibility(View.GONE);
                llVideoCall.setVisibility(View.GONE);
                break;
            }
        }

        // Disable call button while blocked
        if (NIMFriendManager.getInstance().getCurrentBlackProfiles(Util.getCurrentProfileId()).containsKey(profile.getPid()))
        {
            // Only free call is hidden for a blacklisted peer; video call keeps its visibility.
            llFreeCall.setVisibility(View.GONE);
        }

        // Hide chat button if it is self
        if (Util.getCurrentProfileId().equals(profile.getPid()))
        {
            // Viewing the current profile hides chat and then the entire action bar.
            llChats.setVisibility(View.GONE);
            // block the bottom label, the 'more', the 'chats', 'free call' and
            // 'video call'
            View bottomView = findViewById(R.id.ll_actions);
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /*--------------------------------------------- Listeners --------------------------------------------------*/

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.prof_detail_headview:
                // Uses the same non-blank avatar test as setHeadImage, so the avatar dialog opens
                // only when a real avatar was loaded.
                if (profile != null && profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0)
                {
                    DialogFactory.showAvatarDialog(this, profile.getPid());
                }
                break;

            case R.id.iv_add_contact:
                startFriendInvitationActivity();
                break;
            case R.id.ll_back:
                this.onBackPressed();
                break;
            case R.id.ll_chats:
                // Open chat screen
                Navigator.navigateToMessage(this, profile.getPid(), false);

                // Clears the new-friend add time after opening the chat, as makeCall does after
                // placing a call.
                checkAndUpdateNewFriendAddTime();
                break;
            case R.id.ll_freecall:
                // Only free call (type 1) checks the network before the permission step; video
                // call (type 2) goes straight to checkMakeCallPermission.
                if (!NetworkDetector.isNetworkAvailable(this))
                {
                    Print.toast(getResources().getString(R.string.STRID_000_049));
                    return;
                }
                checkMakeCallPermission(1);
                break;
            case R.id.ll_videocall:
                checkMakeCallPermission(2);
                break;
            case R.id.rl_moment_item:
                Navigator.navigateToMoment(this, profile.getPid(), 0);
                break;
            case R.id.rl_more_info:
                startMoreInfoActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the profile avatar when its URL is non-blank after trimming. Otherwise it shows the
     * default individual avatar, center-cropped, used both as the image and as its fallback.
     */
    private void setHeadImage()
    {
        if (profile != null && profile.getAvatarUrl() != null && profile.getAvatarUrl().trim().length() > 0)
        {
            ImageUtil.imageLoaderAvatar(TAG, ivProfileDetailHead, profile);

        } else
        {
            // Default profile picture
            ivProfileDetailHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageUtil.imageLoaderDisplayDrawble(TAG, ivProfileDetailHead,
                    R.drawable.sidebar_avatar_individual_default,
                    R.drawable.sidebar_avatar_individual_default);
        }
    }

    /**
     * Collects up to three attachments across the peer's moments in list order, taking only
     * moments whose first attachment's getMine is "image". Example: moments holding 2, then 0,
     * then 4 such attachments yield both of the first and one of the third, then scanning stops at
     * three. A null profile leaves the list empty, so no moment image is set.
     */
    private void handleMomentImage()
    {

        attachmentList = new ArrayList<Attachment>();
        attachmentList.clear();
        List<Moment> list = profile == null ? null : MomentsManager.getInstance().getMomentsOfSomeone("", profile.getPid());
        if (list != null && list.size() > 0)
        {
            for (Moment m : list)
            {
                // The cast requires getAttachList to return a LinkedList, which provides getFirst.
                LinkedList<Attachment> momentAttachList = (LinkedList<Attachment>) m.getAttachList();
                if (momentAttachList != null && momentAttachList.size() > 0
                        && ("image".equals(momentAttachList.getFirst()
                        .getMine())))
                {
                    for (Attachment a : momentAttachList)
                    {
                        if (attachmentList.size() < 3)
                            attachmentList.add(a);
                        else
                            break;
                    }
                }
                if (attachmentList.size() >= 3)
                    break;
            }
        }

        setMomentImage();

    }

    private void setProfileName()
    {
        if (profile != null && !TextUtils.isEmpty(profile.getName()))
        {
            tvProfileName.setText(profile.getName());
        } else
        {
            tvProfileName.setText(R.string.STRID_050_067);
        }
    }

    /**
     * Fills slots from the right: one image goes to slot 3, two go to slots 2 and 3, and three
     * fill all slots. An empty list sets nothing and leaves the views as inflated.
     */
    private void setMomentImage()
    {
        switch (attachmentList.size())
        {
            case 1:
                setMomentImage(attachmentList.get(0), ivMomentImage3);
                break;

            case 2:
                setMomentImage(attachmentList.get(0), ivMomentImage2);
                setMomentImage(attachmentList.get(1), ivMomentImage3);
                break;

            case 3:
                setMomentImage(attachmentList.get(0), ivMomentImage1);
                setMomentImage(attachmentList.get(1), ivMomentImage2);
                setMomentImage(attachmentList.get(2), ivMomentImage3);
                break;

            default:
                break;
        }
    }

    /**
     * Picks the first non-empty source in this order: local thumbnail, local full image loaded at
     * the size from getThumbnailResize, server thumbnail, server full path. If all four are empty,
     * only the scale type changes.
     */
    private void setMomentImage(final Attachment a, ImageView image)
    {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final String thumbnailImage = a.getThumbnailImageLocal();
        final String path = a.getPathLocal();
        final String thumbnailImage2 = a.getThumbnailImagePath();
        final String path2 = a.getPath();
        // White drawable handed to the three callback-style loaders together with the attachment.
        ColorDrawable resId = new ColorDrawable(getResources().getColor(R.color.white));
        if (!TextUtils.isEmpty(thumbnailImage))
        {

            ImageUtil.imageLoaderDisplayByPath(TAG, image, thumbnailImage,
                    R.drawable.gallery_image_error);
        } else if (!TextUtils.isEmpty(path))
        {
            // Expects "width" and "height" keys in the map, which are unboxed to build the target
            // size.
            Map<String, Integer> imageSize = ImageUtil.getThumbnailResize(path);
            ImageSize targetSize = new ImageSize(imageSize.get("width"),
                    imageSize.get("height"));
            ImageUtil.imageLoaderDisplayByPathWithSizeAndCallback(TAG, image, path, targetSize, a, resId);
        } else if (!TextUtils.isEmpty(thumbnailImage2))
        {// server image

            ImageUtil.imageLoaderDisplayByPathWithCallBack(TAG, image, thumbnailImage2, a, resId);
        } else if (!TextUtils.isEmpty(path2))
        {// server image
            ImageUtil.imageLoaderDisplayByPathWithCallBack(TAG, image, path2, a, resId);
        }
    }

    /**
     * A null profile disables chat and calls and hides the moments row. A peer that
     * queryFriendsProfile doesn't return gets chat and calls disabled but keeps moments. Nothing
     * in this class re-enables them, and the icons are tinted in every case.
     */
    private void setControlButtonsByProfile()
    {
        if (profile == null)
        {
            llChats.setEnabled(false);
            llFreeCall.setEnabled(false);
            llVideoCall.setEnabled(false);
            rlMoment.setVisibility(View.GONE);
        } else if (NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), profile.getPid()) == null)
        {
            llChats.setEnabled(false);
            llFreeCall.setEnabled(false);
            llVideoCall.setEnabled(false);
        }
        setControlButtonImage();
    }

    private void showMoreInfoItem()
    {
        // Shown only when at least one of the seven profile switches equals 1; a null profile
        // hides the row.
        if (profile != null
                && (profile.isLocaleSwitch() == 1
                || profile.isGenderSwitch() == 1
                || profile.isBirthdaySwitch() == 1
                || profile.isInterestSwitch() == 1
                || profile.isEducationSwitch() == 1
                || profile.isMarriageSwitch() == 1
                || profile.isCompanySwitch() == 1))
        {
            rlMoreInfo.setVisibility(View.VISIBLE);
        } else
        {
            rlMoreInfo.setVisibility(View.GONE);
        }
    }

    private void startMoreInfoActivity()
    {
        Intent intent = new Intent(this, FriendMoreInfoActivity.class);
        intent.putExtra(INTENT_PROFILE, profile);
        this.startActivity(intent);
    }

    /**
     * Opens the invitation screen in search mode by nickname, wrapping the shown profile in a
     * FriendProfile with a fresh FriendSetting.
     */
    private void startFriendInvitationActivity()
    {
        Intent intent = new Intent(this, FriendInvitationActivity.class);
        Bundle b = new Bundle();
        b.putString("method", "search");
        b.putString("sourceType", "nickname");
        b.putParcelable("remoteProfile", new FriendProfile(profile, new FriendSetting()));
        intent.putExtras(b);
        this.startActivity(intent);
    }

    private void setControlButtonImage()
    {
        // Tints the add-friend and action icons with the current theme color on every onResume.
        ivAddFriend.setColorFilter(ThemeUtils.getColorByIndex());

        ivChats.setColorFilter(ThemeUtils.getColorByIndex());
        ivFreeCall.setColorFilter(ThemeUtils.getColorByIndex());
        ivVideoCall.setColorFilter(ThemeUtils.getColorByIndex());
    }

    /*--------------------------------------------- Handler --------------------------------------------------*/

    @Override
    public boolean handleMessage(Message msg)
    {
        Bundle b = msg.getData();

        switch (msg.what)
        {

            // Avatar download finished
            case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
                // Only an avatar download for this profile's pid reloads the head image, 300 ms
                // after the message.
                if ((msg.getData().getString("key.id")).equals(profile.getPid()))
                {
                    ivProfileDetailHead.postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            ImageUtil.imageLoaderAvatar(TAG, ivProfileDetailHead, profile);
                        }
                    }, 300);

                }
                break;
            case PERMISSION_ALLOW_CALL:
                // Uses the call type stored by checkMakeCallPermission, since this message carries
                // none.
                makeCall(CurrentCall.getCallType());
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /*--------------------------------------------- Others --------------------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 50 matches the request code in checkMakeCallPermission. Audio is checked first, then
            // camera, each with its own toast. The call is posted only when both are granted,
            // after PERMISSION_ALLOW_CALL_DELAY_TIME.
            case 50:
                if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, getResources().getString(R.string.STRID_998_022), Toast.LENGTH_SHORT).show();
                } else {
                    if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                        Toast.makeText(this, getResources().getString(R.string.STRID_998_025), Toast.LENGTH_SHORT).show();
                    } else {
                        handler.sendEmptyMessageDelayed(PERMISSION_ALLOW_CALL, PERMISSION_ALLOW_CALL_DELAY_TIME);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the current user's friend setting for this peer and requires one to exist. A
     * non-zero add time marks a new friend and is reset to 0 for the setting's own pair of ids; a
     * zero add time leaves it untouched.
     */
    private void checkAndUpdateNewFriendAddTime()
    {
        FriendSetting friendSetting = (FriendSetting) NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId()).get(profile.getPid());
        long addTime = friendSetting.getAddTime();
        if (addTime != 0)
        {
            String myProfileId = friendSetting.getMyProfileId();
            String friendProfileId = friendSetting.getFriendProfileId();
            // This is a new friend, so need to reset the add time
            NIMFriendManager.getInstance().updateAddTime(myProfileId, friendProfileId, 0);
        }
    }

    /**
     * Stores the call type first so a later handler message can recover it. Both RECORD_AUDIO and
     * CAMERA are required for either call type. If checkPermission reports any missing, they are
     * requested with code 50, and the call waits for onRequestPermissionsResult. The final else
     * calls directly when the grant check fails but checkPermission returns an empty list.
     */
    private void checkMakeCallPermission(int calltype)
    {

        CurrentCall.setCallType(calltype);
        List<String> missPermission = PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        if (PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)
                && PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            makeCall(calltype);
        } else if (missPermission.size() != 0) {
            String [] permissionArray = missPermission.toArray(new String[missPermission.size()]);
            ActivityCompat.requestPermissions(this, permissionArray, 50);
        }else{
            makeCall(calltype);
        }
    }

    /**
     * Does nothing when CallManager.isCallingTo reports a call to this profile. Otherwise it
     * places the call with the local profile's name and pid and then clears the add time. When
     * isCallvalid is false, it shows an OK-only alert instead.
     */
    private void makeCall(int calltype)
    {
        MyProfile localProfile = (MyProfile) (NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId()));
        Print.d(TAG, " caller id : "
                + CurrentCall.getCallerFreePPId() + " callee id : "
                + CurrentCall.getCalleeFreePPId() + "friend id : "
                + profile.getPid());
        if (!CallManager.getInstance().isCallingTo(profile, "1"))
        {
            if (isCallvalid)
            {
                CallManager.getInstance().makeCall(localProfile.getName(), localProfile.getPid(), profile, calltype);
                checkAndUpdateNewFriendAddTime();
            } else
            {
                DialogFactory.createAlertDialogWithOK(this,
                        "",
                        getResources().getString(R.string.STRID_083_041),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
            }
        }
    }

}
