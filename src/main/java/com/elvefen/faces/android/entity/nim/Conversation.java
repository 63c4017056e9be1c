/*
 * Models one chat conversation as a bean that doubles as a list item, with convId serving as both
 * item id and key and convName as item name and sort source. compareTo orders pinned conversations
 * first, then by last message time and id, and toJsonString writes the scalar fields as JSON. The
 * sort key is state shared by three methods: generateSortKey fills it once from the name, while
 * getSortKey and its ALL_HEAD_CHAT helper read it. generateSortKey therefore has to run first;
 * otherwise HEAD_CHAT yields # and ALL_HEAD_CHAT yields an empty string.
 */
package com.elvefen.faces.android.entity.nim;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class Conversation implements IItem {
    private long id;
    private String convId;
    private String myProfileId;
    /**
     * -1 matches none of the CONV_TYPE_ values (1 to 3), and the -1 for isRemind matches neither
     * remind value, so both read as unset until a setter runs.
     */
    private int convType = -1;
    private String convName;
    private long createTime;
    private int isRemind = -1;

    /**
     * Starts empty. setConvUserPids swaps in the caller's list, and addConvUserPid then appends to
     * that list.
     */
    private List<String> convUserPids = new ArrayList<>();
    private long lastMsgId;
    public long lastMsgTime;
    private BaseMessage lastMsg;
    private long unReadMsgCnt;
    /**
     * Filled by generateSortKey and never touched by setConvName, so a rename after the key is
     * built keeps the old key.
     */
    private String sortKey;
    private BaseMessage lastReadedMsg;

    public long topConversationTime;

    public Conversation() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConvId() {
        return convId;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getMyProfileId() {
        return myProfileId;
    }

    public void setMyProfileId(String myProfileId) {
        this.myProfileId = myProfileId;
    }

    public int getConvType() {
        return convType;
    }

    public void setConvType(int convType) {
        this.convType = convType;
    }

    public String getConvName() {
        return convName;
    }

    public void setConvName(String convName) {
        this.convName = convName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public List<String> getConvUserPids() {
        return convUserPids;
    }

    public void setConvUserPids(List<String> convUserPids) {
        this.convUserPids = convUserPids;
    }

    public void addConvUserPid(String convUserPids) {
        this.convUserPids.add(convUserPids);
    }

    public BaseMessage getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(BaseMessage lastMsg) {
        this.lastMsg = lastMsg;
    }

    public long getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void setUnReadMsgCnt(long unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    @Override
    public String getItemId() {
        return convId;
    }

    @Override
    public String getItemName() {
        return convName;
    }

    @Override
    public String getItemAvatarUrl() {
        return null;
    }

    @Override
    public String getItemAvatarVer() {
        return null;
    }

    public BaseMessage getLastReadedMsg() {
        return lastReadedMsg;
    }

    public void setLastReadedMsg(BaseMessage lastReadedMsg) {
        this.lastReadedMsg = lastReadedMsg;
    }

    public long getTopConversationTime() {
        return topConversationTime;
    }

    public void setTopConversationTime(long topConversationTime) {
        this.topConversationTime = topConversationTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public String getFriendType() {
        return null;
    }

    @Override
    public String getKey() {
        return convId;
    }

    /**
     * Writes ten scalar fields and leaves out participants, message objects, the unread count and
     * the sort key. In org.json, putting a null value removes the key, so a null convId,
     * myProfileId or convName produces no key at all. On JSONException the method only logs, and
     * returns the keys put so far.
     */
    public String toJsonString() {
        JSONObject result = new JSONObject();

        try {
            result.put("_id", this.id);
            result.put("conv_id", this.convId);
            result.put("my_profileid", this.myProfileId);
            result.put("conv_type", this.convType);
            result.put("conv_name", this.convName);
            result.put("create_time", this.createTime);
            result.put("is_remind", this.isRemind);
            result.put("last_msg_id", this.lastMsgId);
            result.put("last_msg_time", this.lastMsgTime);
            result.put("top_conversation_time", this.topConversationTime);
        } catch (JSONException e) {
            Print.e("Account", "data error");
        }

        return result.toString();
    }

    @Override
    public int compareTo(@NonNull Sortable another) {

        // Any non-Conversation gets -1, placing this conversation first.
        if (!(another instanceof Conversation)) return -1;

        Conversation conversation = (Conversation) another;
        long lastActiveTime = getLastMsgTime();
        long lastId = getLastMsgId();
        long nextActiveTime = conversation.getLastMsgTime();
        long nextId = conversation.getLastMsgId();

        long lastTopTime = getTopConversationTime();
        long nextTopTime = conversation.getTopConversationTime();

        // 若当前置顶, 另一个没有, 则代表当前的比另一个要新
        if (lastTopTime > 0 && nextTopTime == 0) {
            return -1;
        }

        // Only a top time above zero counts as a pin. A negative value meets none of these three
        // checks and falls through to the unpinned comparison.
        if (lastTopTime == 0 && nextTopTime > 0)
            return 1;

        // When both are pinned, each side's effective time is the later of its top time and its
        // last message time. Example: this side pinned at 500 with its last message at 300 gives
        // 500; the other pinned at 200 with its last message at 600 gives 600, so the result is 1
        // and the other sorts first.
        if (lastTopTime > 0 && nextTopTime > 0) {
            lastActiveTime = lastTopTime > lastActiveTime ? lastTopTime : lastActiveTime;
            nextActiveTime = nextTopTime > nextActiveTime ? nextTopTime : nextActiveTime;
        }

        // Rows with equal time and id return 0. Ties on time fall
        // back to the higher message id first.
        if (lastActiveTime == nextActiveTime && lastId == nextId) return 0;
        // -1 places this conversation first. Example without pins: times 1000 and 900 give -1, and
        // equal times with ids 7 and 9 give 1.
        return (
                lastActiveTime > nextActiveTime || ((lastActiveTime == nextActiveTime) && (lastId > nextId))) ?
                -1 : 1;
    }

    @Override
    public void generateSortKey() {
        // Runs only while the key is null or empty, so a set key is never rebuilt. A null or empty
        // name is passed on as "". Upper-casing with Locale.US keeps the result independent of the
        // device locale.
        boolean isNeedUpdate = sortKey == null || TextUtils.isEmpty(sortKey);
        if (isNeedUpdate) {
            String currentName = convName;
            if (TextUtils.isEmpty(convName)) currentName = "";
            sortKey = ContactSortUtil.generationSortKey(currentName).toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType keyType) {
        String safeSortKey = sortKey;
        // HEAD_CHAT keeps only the upper-cased first character when it is a letter, else #. For
        // example, ZHANG SAN gives Z, 9LIVES gives #, and a null or empty key gives #.
        // Character.isLetter also accepts non-Latin letters such as CJK ideographs, which come
        // back unchanged. Any other key type returns the stored key, which may be null.
        switch (keyType) {
            case HEAD_CHAT:
                if (TextUtils.isEmpty(safeSortKey)) {
                    safeSortKey = String.valueOf('#');
                } else {
                    char ret = Character.toUpperCase(safeSortKey.charAt(0));
                    if (Character.isLetter(ret)) {
                        safeSortKey = String.valueOf(ret);
                    } else {
                        safeSortKey = String.valueOf('#');
                    }
                }
                break;
            case ALL_HEAD_CHAT:
                safeSortKey = generationAllHeadSortKey();
                break;
            default:
                break;
        }
        return safeSortKey;
    }

    /**
     * Builds an initials string by walking the name through the space-free key. For each name
     * character found in the remaining key, it appends the first character of the text before the
     * match, or the name character itself when nothing precedes it, then drops the key up to and
     * including the match. Example: name 张三 with a key such as ZHANG张SAN三 appends Z, then S,
     * giving ZS.
     */
    private String generationAllHeadSortKey() {
        // 转换过程, 是根据name字符串, 逐个查找对应的拼音, 在进行合并
        StringBuilder result = new StringBuilder();
        String originName = convName;
        String safeSortKey = sortKey;
        // An empty but non-null key with a non-empty name gets past this check, finds no matches
        // in the loop, and also ends up empty.
        if (safeSortKey == null || TextUtils.isEmpty(originName)) {
            return result.toString();
        }

        // length相等说明sortKey已经是合并的全拼音, 无需再改变, 如果没有, 则需要重新进行merge
        if (safeSortKey.length() == originName.length()) {
            return safeSortKey;
        }

        // 清除sortkey的间隔符号
        if (safeSortKey.indexOf(" ") != -1) {
            safeSortKey = safeSortKey.replaceAll(" ", "");
        }

        try {
            // deep copy原字符串
            String tempKey = new String(safeSortKey);
            for (int i = 0; i < originName.length(); i++) {
                char current = originName.charAt(i);
                int index = tempKey.indexOf(current);
                if (index != -1) {
                    String pinyinName = tempKey.substring(0, index);
                    // 这里可能会有原字符串中没有的字符, 因此要单独处理
                    if (pinyinName.length() > 0) {
                        char ch = pinyinName.charAt(0);
                        result.append(ch);
                    } else {
                        result.append(current);
                    }
                }

                // This also runs when the character was not found: index -1 gives substring(0),
                // which keeps the whole remaining key, and nothing is appended.
                if (index < tempKey.length()) tempKey = tempKey.substring(index + 1, tempKey.length());
            }
        } catch (Exception ex) {
            // On any exception, the initials gathered so far are returned.
            Print.w(getClass().getSimpleName(), " getSortKey ", ex);
        }

        return result.toString();
    }
}
