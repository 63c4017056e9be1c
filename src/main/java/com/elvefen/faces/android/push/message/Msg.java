/*
 * Models one chat message delivered by push. The static build reads a server JSON object into a
 * new Msg, filling its Body, Info and Client holders, which are created up front, and choosing
 * which extra body fields to read from the body type. build leaves withdrawStatus, hangupReason,
 * sendOrReceive and isGroup at their defaults, so only their setters change them. getType and
 * getEventType both return MSG, and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONObject;

public class Msg extends PushMessage {

    private static final String TAG = Msg.class.getSimpleName();

    /**
     * Held as a String rather than a boolean. build never sets it, so it stays null until
     * setTranslate is called.
     */
    private String isTranslate;
    private boolean isBotAutoReply;

    public String isTranslate() {
        return isTranslate;
    }

    public void setTranslate(String isTranslate) {
        this.isTranslate = isTranslate;
    }

    public boolean isBotAutoReply() {
        return isBotAutoReply;
    }

    public void setBotAutoReply(boolean botAutoReply) {
        isBotAutoReply = botAutoReply;
    }

    private boolean isRead;
    private boolean isGroup;

    /**
     * Both start at 0, and build does not read either of them.
     */
    private int hangupReason = 0;
    private int withdrawStatus = 0;
    public int getWithdrawStatus() {
        return withdrawStatus;
    }

    public void setWithdrawStatus(int withdrawStatus) {
        this.withdrawStatus = withdrawStatus;
    }

    public String getMyProfileId() {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId) {
        this.myProfileId = myProfileId;
    }

    /**
     * build sets this to its profileId argument, or to the message's own pid when that argument is
     * null.
     */
    private String myProfileId;

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Created at construction so build and callers can chain getBody().setX(...) without a null
     * check. Passing null to setBody removes that guarantee.
     */
    private Body body = new Body();

    private Info info = new Info();

    private String pid;

    private Client client = new Client();

    private String seq;

    private String time;

    private boolean sendOrReceive;

    private int readCount;

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isSendOrReceive() {
        return sendOrReceive;
    }

    public void setSendOrReceive(boolean sendOrReceive) {
        this.sendOrReceive = sendOrReceive;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getHangupReason() {
        return hangupReason;
    }

    public void setHangupReason(int hangupReason) {
        this.hangupReason = hangupReason;
    }

    /**
     * Reads the top-level read, readCount, isBotAutoReply, pid, seq and time values, plus the
     * body, info and client objects. For example, a body of
     * {"type":"Sticker","value":"a","stktype":"b"} ends with value b, because the Sticker branch
     * overwrites the value read first.
     */
    public static Msg build(JSONObject object, String profileId) {
        Msg msg = new Msg();
        msg.setIsRead(HttpUtil.getBoolean(object, "read"));
        msg.setReadCount(HttpUtil.getInt(object, "readCount"));
        JSONObject jsonObject1 = HttpUtil.getJsonObject(object, "body");
        msg.getBody().setType(HttpUtil.getString(jsonObject1, "type"));
        msg.getBody().setValue(HttpUtil.getString(jsonObject1, "value"));
        // value and only are read for every body type. The Sticker and Template branches then
        // replace value with stktype or template.
        msg.getBody().setOnly(HttpUtil.getString(jsonObject1, "only"));
        String bodyType = msg.getBody().getType();
        // Types are matched case-sensitively. Any other type keeps only type, value and only.
        if (bodyType.equals("Audio")) {
            msg.getBody().setDuration(HttpUtil.getString(jsonObject1, "duration"));
        } else if (bodyType.equals("Sticker")) {
            String stktype = HttpUtil.getString(jsonObject1, "stktype");
            msg.getBody().setValue(stktype);
        } else if (bodyType.equals("Video")) {
            // Video and AnyFile both read length and filename, and only Video also reads duration.
            msg.getBody().setLength(HttpUtil.getLong(jsonObject1, "length"));
            msg.getBody().setFileName(HttpUtil.getString(jsonObject1, "filename"));
            msg.getBody().setDuration(HttpUtil.getString(jsonObject1, "duration"));
        } else if (bodyType.equals("AnyFile")) {
            msg.getBody().setLength(HttpUtil.getLong(jsonObject1, "length"));
            msg.getBody().setFileName(HttpUtil.getString(jsonObject1, "filename"));
        } else if (bodyType.equals("Rule")) {
            JSONObject jsonObjectRule = HttpUtil.getJsonObject(jsonObject1, "rule");
            Rule rule = new Rule();
            rule.setTriggerId(HttpUtil.getString(jsonObjectRule, "triggerId"));
            rule.setActionId(HttpUtil.getString(jsonObjectRule, "actionId"));
            rule.setDescription(HttpUtil.getString(jsonObjectRule, "description"));
            String ruleId = HttpUtil.getString(jsonObjectRule, "ruleId");
            // ruleId is used when it is non-empty. When it is null or empty, the id comes from
            // appletId instead.
            if (!TextUtils.isEmpty(ruleId)) {
                rule.setId(ruleId);
            } else {
                rule.setId(HttpUtil.getString(jsonObjectRule, "appletId"));
            }
            msg.getBody().setRule(rule);
        } else if (bodyType.equals("Template")) {
            String template = HttpUtil.getString(jsonObject1, "template");
            msg.getBody().setValue(template);
        } else if (bodyType.equals("Contact")) {
            String contactId = HttpUtil.getString(jsonObject1, "contactId");
            String nick = HttpUtil.getString(jsonObject1, "nick");
            String avatarUrl = HttpUtil.getString(jsonObject1, "avatarUrl");
            // Contact cards reuse the Rule holder: trigger = contact id, action = nick, description = avatar URL
            Rule rule = new Rule();
            rule.setTriggerId(contactId);
            rule.setActionId(nick);
            rule.setDescription(avatarUrl);

            msg.getBody().setRule(rule);
        }

        msg.setBotAutoReply(HttpUtil.getBoolean(object, "isBotAutoReply"));
        JSONObject jsonObject2 = HttpUtil.getJsonObject(object, "info");
        msg.getInfo().setSrc(HttpUtil.getString(jsonObject2, "src"));
        msg.getInfo().setDst(HttpUtil.getString(jsonObject2, "dst"));
        msg.getInfo().setMid(HttpUtil.getString(jsonObject2, "mid"));
        msg.setPid(HttpUtil.getString(object, "pid"));
        Print.d(TAG, "profileId : " + profileId);
        // Only null triggers the fallback, so an empty profileId is stored as given.
        if (profileId == null) {
            msg.setMyProfileId(HttpUtil.getString(object, "pid"));
        } else {
            msg.setMyProfileId(profileId);
        }
        JSONObject jsonObject3 = HttpUtil.getJsonObject(object, "client");
        // Without a client object, the Client created at construction keeps its initial values.
        if (jsonObject3 != null) {
            msg.getClient().setType(HttpUtil.getString(jsonObject3, "type"));
            msg.getClient().setModel(HttpUtil.getString(jsonObject3, "model"));
            msg.getClient().setVer(HttpUtil.getString(jsonObject3, "ver"));
        }
        msg.setSeq(HttpUtil.getString(object, "seq"));
        msg.setTime(HttpUtil.getString(object, "time"));
        return msg;
    }

    public Msg() {
    }

    @Override
    public String getType() {
        return "MSG";
    }

    @Override
    public String getJson() {
        return null;
    }

    @Override
    public String getEventType() {
        return "MSG";
    }

}
