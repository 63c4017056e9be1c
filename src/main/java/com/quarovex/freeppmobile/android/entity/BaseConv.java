/*
 * A plain record of one conversation, keyed by convId through Indexable.getKey. convType and
 * isRemind start at -1, which separates "never set" from any real value. The message link is held
 * twice: as the lastMsg object and as the lastMsgId and lastMsgTime numbers. Nothing here keeps
 * these in step, so whoever updates one must update the others. toString leaves out lastMsg,
 * convUserNumbers and isService.
 */
package com.quarovex.freeppmobile.android.entity;

import com.quarovex.freeppmobile.android.db.dao.Indexable;

import java.util.ArrayList;
import java.util.List;

public class BaseConv implements Indexable
{

    // conversation id
    public String convId;

    // conversation name
    public String convName;

    // conversation type -- consts
    public int convType = -1;

    // conversation creator number
    public String createrNumber;
    /**
     * conversation creator freeppid
     */
    public String regFreePPID;
    public String regNumber;

    public String server;

    // conversation create time
    public long createTime;
    // is remind
    public int isRemind = -1;

    public boolean isService;

    // conversation last quit time
    public long lastQuitTime;

    // conversation total user count
    public int maxUsersCnt;

    // reference to last message
    public BaseMsg lastMsg;

    /**
     * Starts as an empty list rather than null, so callers can add numbers without a null check.
     */
    public List<String> convUserNumbers = new ArrayList<String>();
    public long lastMsgId;

    public long lastMsgTime;

    /**
     * This numeric id is separate from convId; only convId serves as the key in getKey.
     */
    public long id;

    public String convBgImg;



    @Override
    public String toString()
    {
        // lastMsg is not printed, so logging a conversation never formats its message as well.
        StringBuilder sb = new StringBuilder();
        sb.append("BaseConv [");
        sb.append("id=").append(id).append(", ");
        sb.append("convId=").append(convId).append(", ");
        sb.append("convName=").append(convName).append(", ");
        sb.append("convType=").append(convType).append(", ");
        sb.append("createrNumber=").append(createrNumber).append(", ");
        sb.append("createTime=").append(createTime).append(", ");
        sb.append("regNumber=").append(regNumber).append(", ");
        sb.append("regFreePPID=").append(regFreePPID).append(", ");
        sb.append("isRemind=").append(isRemind).append(", ");
        sb.append("lastMsgId=").append(lastMsgId).append(", ");
        sb.append("lastMsgTime=").append(lastMsgTime).append(", ");
        sb.append("server=").append(server).append(", ");
        sb.append("maxuserscnt=").append(maxUsersCnt).append(", ");
        sb.append("lastQuitTime=").append(lastQuitTime).append(", ");
        sb.append("convBgImg=").append(convBgImg);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String getKey()
    {
        // May return null when convId has not been set.
        return convId;
    }

}
