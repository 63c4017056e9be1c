/*
 * Builds the request that changes a bot's profile settings, wrapped in a PFL envelope addressed to
 * pid, with the stored uid and token at the top level (empty strings when unset). The constructor
 * used decides which fields are filled. buildCommand then sends exactly one group of setting keys:
 * the nickname first, else sex with bid, else the full auto-reply profile.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONObject;

public class SetProfileBot extends Command {
    private String pid;
    private String bid;
    private String sex;
    private String nike;
    private AiBotProfile aiBotProfile;
    private int flag = 0;

    /**
     * The did argument becomes the envelope's pid, and bid stays null because the bot id is read
     * from the profile itself. The profile is sent only when flag is 0; any other flag yields an
     * empty setting object.
     */
    public SetProfileBot(String did, AiBotProfile aiBotProfile, int flag) {
        this.pid = did;
        this.flag = flag;
        this.aiBotProfile = aiBotProfile;
    }

    public SetProfileBot(String pid, String nike) {
        this.pid = pid;
        this.nike = nike;
    }

    public SetProfileBot(String pid, String bid, String sex) {
        this.pid = pid;
        this.bid = bid;
        this.sex = sex;
    }

    public String getBid() {
        return bid;
    }

    /**
     * Changing bid after construction affects only the nickname and sex branches, never the
     * profile branch.
     */
    public void setBid(String bid) {
        this.bid = bid;
    }

    @Override
    public JSONObject buildCommand() {
        try {
            JSONObject request = new JSONObject();
            request.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            request.put("tok",
                    Freepp.getConfig().getString("key.token", ""));

            JSONObject value = new JSONObject();
            JSONObject setting = new JSONObject();
            // Only the first matching branch is used, so a non-empty nickname wins even when sex
            // and bid are also set. When no branch matches, an empty setting object is still sent.
            if (!TextUtils.isEmpty(nike))

            {
                setting.put("nickname", this.nike);

                // Without a bid, only the nickname goes out.
                if (!TextUtils.isEmpty(bid)) {
                    setting.put("nickname", this.nike);
                    setting.put("bid", this.bid);
                }
            } else if (!TextUtils.isEmpty(sex) && !TextUtils.isEmpty(bid)) {
                setting.put("sex", this.sex);
                setting.put("bid", this.bid);

            } else if (aiBotProfile != null && flag == 0) {
                // getReplyScene() must not be null here: a null scene throws inside the try, and
                // buildCommand then returns null.
                setting.put("bid", aiBotProfile.getBid());
                setting.put("isAutoReply", aiBotProfile.isIsAutoReply());
                setting.put("replyContent", aiBotProfile.getReplyContent());
                JSONObject replyScene = new JSONObject();
                replyScene.put("receivemsg",
                        aiBotProfile.getReplyScene().isReceivemsg());
                replyScene.put("receivevoip",
                        aiBotProfile.getReplyScene().isReceivevoip());
                replyScene.put("receivevideo",
                        aiBotProfile.getReplyScene().isReceivevideo());
                replyScene.put("receivegroupfocus",
                        aiBotProfile.getReplyScene().isReceivegroupfocus());
                setting.put("replyScene", replyScene);
            }


            value.put("setting", setting);

            JSONObject cmd = new JSONObject();
            cmd.put("type", "SetProfileBot");
            cmd.put("value", value);

            JSONObject pfl = new JSONObject();
            pfl.put("cid", Util.getClientID(Freepp.context));
            pfl.put("tag", getTag());
            // pid sits on the PFL level beside the tag, not inside the setting.
            pfl.put("pid", pid);
            pfl.put("cmd", cmd);

            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", pfl);

            request.put("req", req);
            return request;
        } catch (Exception e) {
            // Any failure is only printed, and the caller gets null instead of a request.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType() {
        return SetProfileBot.class.getSimpleName();
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_SET_PROFILE_BOT;
    }

}
