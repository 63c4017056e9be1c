/*
 * Helpers shared by message views: loading avatars into an ImageView, turning a send status into
 * display text, formatting times and file sizes, and building bubble backgrounds. Avatar loading
 * always ends in ImageUtil.imageLoaderAvatar with a profile looked up through NIMProfileManager,
 * and group, broadcast and robot senders add their own steps first. isLast is a plain flag kept on
 * the instance for callers.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MsgOfBase {
    private String TAG = getClass().getSimpleName();
    private boolean isLast = false;

    public void setLast(boolean flag) {
        this.isLast = flag;
    }

    public boolean isLast() {
        return isLast;
    }

    /**
     * The profile is looked up once by the other party's id, with an empty second argument, and
     * reused in every branch; for broadcasts a fixed service icon is loaded through Picasso after
     * the avatar load.
     */
    public void loadSenderHeaderImg(ImageView ivHeader, BaseMessage baseMessage) {
        AvatarManager.getAvatarThumbPath(baseMessage.getAnotherProfileId());
        String groupId = baseMessage.getConvId();
        String memberProfileId = baseMessage.getAnotherProfileId();
        BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(memberProfileId, "");
        ImageUtil.imageLoaderAvatar(TAG, ivHeader, baseProfile);

        if (baseMessage.isGroup()) {
            Print.d(TAG, " groupId : " + groupId + " memberProfileId : " + memberProfileId);
            AvatarManager.getDefaultAvatar(groupId);
            AvatarManager.getAvatarThumbPath(memberProfileId);

            ImageUtil.imageLoaderAvatar(TAG, ivHeader, baseProfile);
        } else if (baseMessage.isBroadcast()) {
            Picasso.with(Freepp.context).load(R.drawable.message_list_avatar_service).into(ivHeader);
        }
        // ID type 13 is a robot
        if (Util.getIDType(baseMessage.getAnotherProfileId()) == 13) {
            String robotId = baseMessage.getAnotherProfileId();
            BaseDevice bd = DeviceManager.getInstance().getRobot(robotId);
            if (bd != null) {
                // The main robot's default avatar is requested before the image is loaded again; a
                // missing robot or missing main robot only skips that request.
                if (bd.getMainRobot() != null) {
                    AvatarManager.getDefaultAvatar(bd.getMainRobot().getRid());
                }
            }
            ImageUtil.imageLoaderAvatar(TAG, ivHeader, baseProfile);
        }
    }

    public void loadDisplayHeaderImg(ImageView ivHeader, String profileId) {
        BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(profileId, "");
        // baseProfile must not be null here, since its avatar URL is logged before loading.
        FileLog.log(TAG, "loadDisplayHeaderImg: " + baseProfile.getAvatarUrl());
        ImageUtil.imageLoaderAvatar(TAG, ivHeader, baseProfile);
    }

    /**
     * Maps statuses 1 to 4 to string resources. Status 4 in a group yields an empty string, and
     * any other status logs a warning and returns null, so callers must handle both.
     */
    public String getSendMsgStatus(int msgStatus, int msgType, boolean isGroup) {
        Context context = Freepp.context;
        int resId = 0;
        switch (msgStatus) {
            case 1:
                resId = R.string.STRID_050_010;
                break;
            case 2:
                resId = R.string.STRID_050_011;
                break;
            case 3:
                resId = R.string.STRID_050_012;
                break;
            case 4:
                if (isGroup) {
                    resId = R.string.STRID_050_109;
                } else {
                    resId = R.string.STRID_050_013;
                }

                break;
            default:
                Print.w(TAG, "Error Status : " + msgStatus);
        }
        String msg = null;
        if (resId > 0) {
            if (resId == R.string.STRID_050_109) {
                msg = "";
            }else {
                msg = context.getString(resId);
            }
        }
        return msg;
    }

    public String getMsgShowTime(long mills, long currentMills) {
        // Formats the second argument, read as seconds since the epoch, as 24-hour hours and
        // minutes in the default time zone; for example, 3600 gives 01:00 in UTC.
        return new SimpleDateFormat("HH:mm", Locale.US).format(currentMills * 1000);
    }

    /**
     * Returns null when the database holds no profile for accId.
     */
    private String getAvatarUrlFromDb(String accId) {
        BaseProfile baseProfile = GroupManager.getInstance().getSingleMemberProfileFromDb(accId);
        Print.d(TAG, "baseProfile : " + baseProfile);
        String url = null;
        if (baseProfile != null) {
            url = baseProfile.getAvatarUrl();
        }
        return url;
    }

    public static Drawable getSendMsgBg(Context context) {
        int resId = R.drawable.message_detail_bg_bubble_send_n;
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        int color = ThemeUtils.getSubColorByIndex();
        // Only the normal bubble is tinted with the theme's sub color; SRC_ATOP keeps the bubble's
        // shape and replaces its color, while the pressed drawable stays untinted.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Drawable drawablePress = ContextCompat.getDrawable(context, R.drawable.message_detail_bg_bubble_send_p);

        return ThemeUtils.newSelector(drawable, drawablePress, drawablePress, drawable);
    }

    /**
     * Unlike the send bubble, no theme tint is applied.
     */
    public static Drawable getReceiveMsgBg(Context context) {
        int resId = R.drawable.message_detail_bg_bubble_receive_n;

        Drawable nDrawable = ContextCompat.getDrawable(context, resId);

        Drawable pDrawable = ContextCompat.getDrawable(context, R.drawable.message_detail_bg_bubble_receive_p);

        return ThemeUtils.newSelector(nDrawable, pDrawable, pDrawable, nDrawable);
    }


    /**
     * Compute the content unit (KB,MB)
     *
     * @param contentSize size in bytes
     * @return Content size with unit, or null if it is too large for the known units
     */
    public String computeUnit(double contentSize) {
        String unit[] = {" Byte", " KB", " MB", " GB"};
        int i;
        // Divides by 1024 until the value drops below 1024, with i counting the divisions. For
        // example, 1536 divides once to 1.5 with i=1, giving 1.5 KB; 5000000 divides twice to
        // about 4.77, giving 4.8 MB. A size of 1024 GB or more leaves i at 4.
        for (i = 0; i < unit.length; i++) {
            if (contentSize < 1024.0) {
                break;
            } else {
                contentSize = contentSize / 1024.0;
            }
        }
        if (i == unit.length) {
            return null;
        }
        // Rounds half up to one decimal, so 1023.96 stays in bytes but prints as 1024.0 Byte.
        BigDecimal sizeValue = new BigDecimal(contentSize);
        String result = String.valueOf(sizeValue.setScale(1, RoundingMode.HALF_UP) + unit[i]);
        return result;
    }
}
