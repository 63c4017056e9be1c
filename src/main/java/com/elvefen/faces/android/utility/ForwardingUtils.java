/*
 * Opens the share picker for a result and turns its reply into outgoing messages. The navigate
 * methods start ShareActivity with a function type, and optionally a share limit, under request
 * code 2. The calling activity's result callback then hands the same request code, result code and
 * returned intent to one of the handle methods. Each handler acts only on RESULT_OK with that
 * request code. It reads the select type and the target ids from the intent and sends messages,
 * images, videos or a contact card through MessageManager or the ForwardMsgs command. A true
 * return means the result was consumed here; false means it belonged to another request, or, for
 * the contact handler only, that the device was offline.
 */
package com.elvefen.faces.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.MessageOfContact;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.command.ForwardMsgs;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.roryhool.commonvideolibrary.MediaHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class ForwardingUtils {

    /**
     * Request code used by every startActivityForResult call here and checked by every handler, so
     * results from any other request are ignored.
     */
    private static final int INTENT_RESULT_FORWARD_TO = 2;

    /**
     * Orders messages oldest first by getMsgTime and breaks ties with the timestamp inside each
     * message's serial-number UUID, read through DateUtil.getTimeFromUUID. The casts make any
     * element that is not a BaseMessage throw ClassCastException.
     */
    private static Comparator sharedMessageComparator = new Comparator() {
        @Override
        public int compare(Object leftMessage, Object rightMessage) {
            int timeDifference = Long.compare(((BaseMessage) leftMessage).getMsgTime(), ((BaseMessage) rightMessage)
                    .getMsgTime());
            // The serial numbers are parsed only on a tie, for example two messages both at time
            // 1000, so UUID.fromString runs only for those pairs.
            if (timeDifference == 0) {
                timeDifference = Long.compare(DateUtil.getTimeFromUUID(UUID.fromString(((BaseMessage) leftMessage)
                        .getMsgSerialNum())), DateUtil.getTimeFromUUID(UUID
                        .fromString(((BaseMessage) rightMessage).getMsgSerialNum())));
            }
            return timeDifference;
        }
    };

    /**
     * Function type 1 with no share_limit extra added to the intent.
     */
    public static void navigateToForwardShareActivity(Activity activity) {
        navigateToShareActivity(activity, 1);
    }

    /**
     * funcType goes under the func_type extra, and the picker's answer returns to the activity's
     * result callback with request code 2.
     */
    public static void navigateToShareActivity(Activity activity, int funcType) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("com.elvefen.faces.func_type", funcType);
        activity.startActivityForResult(intent, INTENT_RESULT_FORWARD_TO);
    }

    /**
     * Same as the one-argument launcher, but also passes shareLimit to the picker.
     */
    public static void navigateToForwardShareActivity(Activity activity, int shareLimit) {
        navigateToShareActivity(activity, 1, shareLimit);
    }

    public static void navigateToShareActivity(Activity activity, int funcType, int shareLimit) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("com.elvefen.faces.func_type", funcType);
        intent.putExtra("com.elvefen.faces.share_limit", shareLimit);
        activity.startActivityForResult(intent, INTENT_RESULT_FORWARD_TO);
    }

    /**
     * Forwards existing messages to the targets picked in ShareActivity. Select type 1, also the
     * default when the extra is missing, means one conversation: each kept message goes to
     * MessageManager.transmitMms, then that chat opens. Any other select type means several
     * targets: the messages are sorted, filtered and sent in one ForwardMsgs command. In that
     * branch the caller's list is sorted in place.
     */
    public static boolean handleOnShareResult(Context context, int requestCode, int resultCode, Intent intent, List<BaseMessage> messages) {
        if (Activity.RESULT_OK == resultCode && requestCode == INTENT_RESULT_FORWARD_TO) {
            int selectType = intent.getIntExtra("com.elvefen.faces.select_type", 1);
            if(selectType == 1){
                // selected_conv_group tells transmitMms whether the single target is a group; it
                // defaults to false.
                String targetProfileId = intent.getStringExtra("com.elvefen.faces.selected_conv");
                boolean targetIsGroup = intent.getBooleanExtra("com.elvefen.faces.selected_conv_group", false);
                // An empty or missing target id skips sending, navigation and the toast, yet the
                // method still returns true below.
                if (!TextUtils.isEmpty(targetProfileId)) {
                    for(BaseMessage item : messages){
                        // The two direction tests together reduce to direction 1. A message with
                        // direction 1 and sender status 5 or 1 is left out; every other message is
                        // forwarded.
                        boolean invalidInviteIsGoingToForward = item.getDirection() != 2
                                && item.getDirection() == 1
                                && (item.getSenderStatus() == 5
                                || item.getSenderStatus() == 1);

                        if (invalidInviteIsGoingToForward == false) {
                            MessageManager.getInstance().transmitMms(item, targetProfileId, targetIsGroup);
                        }
                    }

                    // The chat with the target opens only after every kept message has been passed
                    // to transmitMms.
                    Navigator.navigateToMessage(context, targetProfileId, false);
                    Print.toast(String.format(context.getString(R.string.STRID_050_083)));
                }
            }else{
                // Several targets arrive as one string of ids separated by single spaces, so "a b
                // c" gives the list [a, b, c].
                String targetProfileIdString = intent.getStringExtra("com.elvefen.faces.selected_conv");
                String[] targetProfileIdStringArray = targetProfileIdString.split(" ");
                List<String> targetProfileIdArray = new ArrayList<String>(Arrays.asList(targetProfileIdStringArray));

                // When offline, nothing is sent and only a No Network toast appears, but the
                // method still returns true.
                if (HttpUtil.isInternetAvailable()) {
                    // The filter below keeps list order, so the batch goes out ordered by message
                    // time, then by serial-number time.
                    Collections.sort(messages, sharedMessageComparator);

                    // Sized to the input because at most every message passes the filter.
                    List<BaseMessage> validMessageToSend = new ArrayList<>(messages.size());

                    for(BaseMessage item : messages) {
                        // Same exclusion rule as the single-target branch, applied before the
                        // batch command is built.
                        boolean invalidInviteIsGoingToForward = item.getDirection() != 2
                                && item.getDirection() == 1
                                && (item.getSenderStatus() == 5
                                || item.getSenderStatus() == 1);

                        if (invalidInviteIsGoingToForward == false) {
                            validMessageToSend.add(item);
                        }
                    }

                    // One ForwardMsgs command carries all kept messages and all target ids.
                    new ForwardMsgs(validMessageToSend, targetProfileIdArray).execute();
                    Print.toast(String.format(context.getString(R.string.STRID_050_083)));
                } else {
                    Print.toast("No Network");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends baseProfile as a contact card to the picked targets. Unlike the other handlers, it
     * checks connectivity first: when offline it shows a toast and returns false, even for a
     * matching result. A null baseProfile sends nothing, yet the single-target path still opens
     * the chat and both paths still show the success toast.
     */
    public static boolean handleOnShareContactResult(Context context, int requestCode, int resultCode, Intent intent, BaseProfile baseProfile) {
        if (Activity.RESULT_OK == resultCode && requestCode == INTENT_RESULT_FORWARD_TO) {

            if (!HttpUtil.isInternetAvailable()) {
                Print.toast(String.format(context.getString(R.string.STRID_050_146)));
                return false;
            }

            int selectType = intent.getIntExtra("com.elvefen.faces.select_type", 1);
            if(selectType == 1){
                String targetProfileId = intent.getStringExtra("com.elvefen.faces.selected_conv");
                boolean targetIsGroup = intent.getBooleanExtra("com.elvefen.faces.selected_conv_group", false);
                if (!TextUtils.isEmpty(targetProfileId)) {
                    MessageOfContact sendMessage = new MessageOfContact();
                    if (baseProfile != null) {
                        String contactAvatar = baseProfile.getItemAvatarUrl();
                        String contactName = baseProfile.getName();

                        // The empty MessageOfContact created above is replaced. The builder gets
                        // the target id twice, the shared profile's pid, the current profile id,
                        // and the avatar and name.
                        sendMessage = MessageOfContact.buildSendContactMsg(targetProfileId, baseProfile.getPid(), targetProfileId, Util.getCurrentProfileId(), contactAvatar, contactName);

                        MessageManager.getInstance().transmitMms(sendMessage, targetProfileId, targetIsGroup);
                    }

                    Navigator.navigateToMessage(context, targetProfileId, false);
                    Print.toast(String.format(context.getString(R.string.STRID_050_145)));
                }
            }else{
                String targetProfileIdString = intent.getStringExtra("com.elvefen.faces.selected_conv");
                String[] targetProfileIdStringArray = targetProfileIdString.split(" ");
                List<String> targetProfileIdArray = new ArrayList<String>(Arrays.asList(targetProfileIdStringArray));
                // One group flag read from the intent applies to every target in the list.
                boolean targetIsGroup = intent.getBooleanExtra("com.elvefen.faces.selected_conv_group", false);

                for(String targetProfileId : targetProfileIdArray){
                    MessageOfContact sendMessage = new MessageOfContact();
                    if (baseProfile != null) {
                        String contactAvatar = baseProfile.getItemAvatarUrl();
                        String contactName = baseProfile.getName();

                        sendMessage = MessageOfContact.buildSendContactMsg(targetProfileId, baseProfile.getPid(), targetProfileId, Util.getCurrentProfileId(), contactAvatar, contactName);

                        MessageManager.getInstance().transmitMms(sendMessage, targetProfileId, targetIsGroup);
                        //save group first status
                        if (Util.getIDType(targetProfileId) == 7
                                && MessageManager.getInstance()
                                .isExistConv(targetProfileId, Util.getCurrentProfileId()) == false) {
                            // Reached when the target id's type is 7 and the current profile has
                            // no conversation with it yet. The Group is taken from GroupManager's
                            // current groups, a first conversation is built from it and stored,
                            // and its last-message info is updated.
                            Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(targetProfileId);
                            Conversation newGropuConversation = GroupManager.getInstance()
                                    .buildGroupFirstConv(group);

                            MessageManager.getInstance().addGroupConv(newGropuConversation,
                                    newGropuConversation.getMyProfileId());
                            MessageManager.getInstance().updateConvLastMsgInfo(targetProfileId,
                                    Util.getCurrentProfileId());
                        }
                    }
                }
                // Shown once after all targets, not once per target.
                Print.toast(String.format(context.getString(R.string.STRID_050_145)));
            }
            return true;
        }
        return false;
    }

    /**
     * Sends each image path as its own message to every picked target, but only for select type 2.
     * Any other select type is still reported as handled (true) with nothing sent.
     */
    public static boolean handleOnToolShareResult(Context context, int requestCode, int resultCode, Intent intent, ArrayList<String> images) {
        if (Activity.RESULT_OK == resultCode && requestCode == INTENT_RESULT_FORWARD_TO) {
            int selectType = intent.getIntExtra("com.elvefen.faces.select_type", 1);

            if(selectType == 2){
                String targetProfileIdString = intent.getStringExtra("com.elvefen.faces.selected_conv");
                String[] targetProfileIdStringArray = targetProfileIdString.split(" ");
                List<String> targetProfileIdArray = new ArrayList<String>(Arrays.asList(targetProfileIdStringArray));

                if (HttpUtil.isInternetAvailable()) {

                    // The nested loops make one sendMms call per target and image: 2 targets and 3
                    // images give 6 calls, each with an empty second argument.
                    for(String targetProfileId : targetProfileIdArray){
                        for (int i = 0; i < images.size(); i++) {
                            MessageOfImage sendMessage = MessageOfImage.buildSendImageMsg(targetProfileId, images.get(i), targetProfileId, Util.getCurrentProfileId());
                            MessageManager.getInstance().sendMms(sendMessage, "");

                            //save group first status
                            if (Util.getIDType(targetProfileId) == 7
                                    && MessageManager.getInstance().isExistConv(targetProfileId, Util.getCurrentProfileId()) == false) {
                                // This group-conversation check sits inside the image loop, so it
                                // runs after every image rather than once per target.
                                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(targetProfileId);
                                Conversation newGropuConversation = GroupManager.getInstance().buildGroupFirstConv(group);

                                MessageManager.getInstance().addGroupConv(newGropuConversation, newGropuConversation.getMyProfileId());
                                MessageManager.getInstance().updateConvLastMsgInfo(targetProfileId, Util.getCurrentProfileId());
                            }
                        }
                    }
                    Print.toast(String.format(context.getString(R.string.STRID_081_065)));
                } else {
                    Print.toast("No Network");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends one image path to every picked target, but only for select type 3; other select types
     * return true without sending. Unlike the chat handlers, it opens no conversation afterwards.
     */
    public static boolean handleOnMomentShareResult(Context context, int requestCode, int resultCode, Intent intent, String image) {
        if (Activity.RESULT_OK == resultCode && requestCode == INTENT_RESULT_FORWARD_TO) {
            int selectType = intent.getIntExtra("com.elvefen.faces.select_type", 1);

            if(selectType == 3){
                String targetProfileIdString = intent.getStringExtra("com.elvefen.faces.selected_conv");
                String[] targetProfileIdStringArray = targetProfileIdString.split(" ");
                List<String> targetProfileIdArray = new ArrayList<String>(Arrays.asList(targetProfileIdStringArray));

                if (HttpUtil.isInternetAvailable()) {

                    for(String targetProfileId : targetProfileIdArray){
                            // The target id is passed twice to buildSendImageMsg, together with
                            // the current profile id.
                            MessageOfImage sendMessage = MessageOfImage.buildSendImageMsg(targetProfileId, image, targetProfileId, Util.getCurrentProfileId());
                            MessageManager.getInstance().sendMms(sendMessage, "");
                    }
                    Print.toast(String.format(context.getString(R.string.STRID_050_083)));
                } else {
                    Print.toast("No Network");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Video overload: image is passed alongside the video path to buildSendVideoMsg, together with
     * the video's duration.
     */
    public static boolean handleOnMomentShareResult(Context context, int requestCode, int resultCode, Intent intent, String video, String image) {
        if (Activity.RESULT_OK == resultCode && requestCode == INTENT_RESULT_FORWARD_TO) {
            int selectType = intent.getIntExtra("com.elvefen.faces.select_type", 1);

            if(selectType == 3){
                String targetProfileIdString = intent.getStringExtra("com.elvefen.faces.selected_conv");
                String[] targetProfileIdStringArray = targetProfileIdString.split(" ");
                List<String> targetProfileIdArray = new ArrayList<String>(Arrays.asList(targetProfileIdStringArray));

                if (HttpUtil.isInternetAvailable()) {

                    for(String targetProfileId : targetProfileIdArray){
                        // Uri.parse turns the video path string into the Uri from which
                        // MediaHelper.GetDuration reads the length.
                        long duration = MediaHelper.GetDuration(Uri.parse(video));
                        MessageOfVideo sendMessage = MessageOfVideo.buildSendVideoMsg(targetProfileId, video, image, targetProfileId, Util.getCurrentProfileId(), duration);
                        MessageManager.getInstance().sendMms(sendMessage, "");
                    }
                    Print.toast(String.format(context.getString(R.string.STRID_050_083)));
                } else {
                    Print.toast("No Network");
                }
            }
            return true;
        }
        return false;
    }
}
