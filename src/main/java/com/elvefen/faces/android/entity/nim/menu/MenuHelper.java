/*
 * Static factories for the fixed menu buttons shown for a contact: each returns an anonymous
 * SimpleMenuAction whose label comes from a string resource or from the caller, with execute
 * overridden. At click time execute receives the context plus the friend and group IDs. It then
 * opens the bot chat panel, starts a voice or video call, shows an alias dialog, opens a profile
 * or detail screen, or opens the friend invitation screen. The call and alias buttons look the
 * friend up in the current profile's friend map at click time, while the add-friend button
 * captures its profile when it is created.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.Map;

public class MenuHelper {
    public static final String TAG = MenuHelper.class.getSimpleName();

    public static MenuAction createMessageMenu(Context context) {
        // The label comes from a string resource; the anonymous subclass is what gives this button
        // its behaviour, since SimpleMenuAction's own execute does nothing.
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_055_012)) {
            /**
             * 進入機器人的聊天面板
             */
            @Override
            public void execute(Context context, String friendID, String groupID) {
                // The last argument is true only for this message button; the more, live and
                // talk-pic buttons pass false.
                ConvMsgUtil.startBotChat(context, friendID, groupID, true);
            }
        };
        return action;
    }

    public static MenuAction createMoreMenu(Context context) {
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_067_002)) {
            /**
             * 進入機器人的聊天面板
             */
            @Override
            public void execute(Context context, String friendID, String groupID) {
                ConvMsgUtil.startBotChat(context, friendID, groupID, false);
            }
        };
        return action;
    }

    /**
     * Behaves the same as the more button but uses a label supplied by the caller.
     */
    public static MenuAction createLiveMenu(Context context, String label, MenuAction action) {
        MenuAction menuAction = new SimpleMenuAction(label) {
            /**
             * 進入機器人的聊天面板
             */
            @Override
            public void execute(Context context, String friendID, String groupID) {
                ConvMsgUtil.startBotChat(context, friendID, groupID, false);
            }
        };
        return menuAction;
    }

    public static MenuAction createTalkPicMenu(Context context, String label) {
        MenuAction action = new SimpleMenuAction(label) {
            /**
             * 進入機器人的聊天面板
             */
            @Override
            public void execute(Context context, String friendID, String groupID) {
                ConvMsgUtil.startBotChat(context, friendID, groupID, false);
            }
        };
        return action;
    }

    public static MenuAction createVoiceCallMenu(Context context) {
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_083_033)) {

            @Override
            public void execute(final Context context, String friendID, String groupID) {
                // Requires an Activity context, since the context is cast to Activity when the
                // call is placed; the friend is looked up at click time, so the current friend
                // data is used.
                NIMFriendManager fMgr = NIMFriendManager.getInstance();
                // The friend map belongs to the current profile; remoteProfile is null when
                // friendID is not in it.
                Map<String, FriendProfile> map = fMgr.getCurrentFriendProfiles(Util.getCurrentProfileId());
                FriendProfile remoteProfile = map.get(friendID);
                // 1：語音通話
                CallManager.getInstance().checkPermissionThenMakeCall((Activity) context,
                        1, remoteProfile);
            }
        };
        return action;
    }

    public static MenuAction createVideoCallMenu(Context context) {
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_075_010)) {
            
            @Override
            public void execute(Context context, String friendID, String groupID) {
                // Does the same lookup as the voice call button and differs only in the call type
                // passed.
                NIMFriendManager fMgr = NIMFriendManager.getInstance();
                Map<String, FriendProfile> map = fMgr.getCurrentFriendProfiles(Util.getCurrentProfileId());
                FriendProfile remoteProfile = map.get(friendID);

                // 2：視訊通話
                CallManager.getInstance().checkPermissionThenMakeCall((Activity) context,
                        2, remoteProfile);
            }
        };
        return action;
    }

    public static MenuAction createAliasMenu(Context context) {
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_055_040)) {

            @Override
            public void execute(Context context, String friendID, String groupID) {
                NIMFriendManager fMgr = NIMFriendManager.getInstance();
                Map<String, FriendProfile> map = fMgr.getCurrentFriendProfiles(Util.getCurrentProfileId());
                FriendProfile friendProfile = map.get(friendID);
                // The dialog receives whatever the map holds for friendID, which is null if the
                // friend is absent.
                DialogFactory.createSetAliasDialog(context, friendProfile).show();
            }
        };
        return action;
    }

    public static MenuAction createDetailMenu(Context context) {
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_075_008)) {

            @Override
            public void execute(Context context, String friendID, String groupID) {
                // 好友 ID 進入好友資料頁，其他（如硬件）進入詳情頁
                int type = Util.getIDType(friendID);
                // Only ID type 23 takes the friend-info path, which ignores groupID; every other
                // type is passed with the group ID to the detail screen.
                if (type == 23) {
                    startFriendInfoActivity(context, friendID);
                } else {
                    startDetailActivity(context, friendID, groupID);
                }
            }
        };
        return action;
    }

    public static MenuAction createAddFriendMenu(Context context, BaseProfile profile) {
        // The profile is captured when the menu is built, so execute uses it whatever friend ID is
        // passed at click time.
        final BaseProfile friendProfile = profile;
        MenuAction action = new SimpleMenuAction(context.getString(R.string.STRID_078_001)) {
            
            @Override
            public void execute(Context context, String friendID, String groupID) {
                
                // A null profile only logs an error and opens nothing.
                if (friendProfile == null) {
                    Print.e(TAG, "createAddFriendMenu() , Get friend profile fail!");
                    return;
                }
                Intent it = new Intent(context, FriendInvitationActivity.class);
                Bundle bundle = new Bundle();
                // 邀請朋友頁面判斷
                bundle.putString("method", "search");
                // 判斷從什麼地方進入邀請朋友頁面,暫無
                bundle.putString("sourceType", "");
                // Wraps the captured profile with a new, default FriendSetting so the invitation
                // screen receives a FriendProfile.
                FriendProfile remoteProfile = new FriendProfile(friendProfile, new FriendSetting());
                bundle.putParcelable("remoteProfile", remoteProfile);
                it.putExtras(bundle);
                context.startActivity(it);
            }
        };
        return action;
    }

    /** 進入詳情頁 */
    private static void startDetailActivity(Context context, String robotId, String groupId) {
        Intent it = new Intent(context, DetailActivity.class);
        // The friend ID is passed under the robot ID key.
        it.putExtra("key.robot.id", robotId);
        it.putExtra("key.group.id", groupId);
        context.startActivity(it);
    }

    /** 进入好友资料详情页 */
    private static void startFriendInfoActivity(Context context, String friendID) {
        Intent intent = new Intent(context, FriendInfoActivity.class);
        // Loads the stored base profile for the ID from the profile DAO and sends it as the
        // "Profile" extra.
        BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(friendID);
        intent.putExtra("Profile", baseProfile);
        context.startActivity(intent);
    }
}
