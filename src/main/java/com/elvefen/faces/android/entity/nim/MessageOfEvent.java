/*
 * Builds local event messages for conversations and supplies their preview text for the
 * conversation list. The events are joins, leaves, group renames, meeting start and stop, friend
 * adds, accepted invitations and an unread hint, built from push payloads or plain arguments.
 * Every factory fills the same fields in the same order: conversation id, serial number, the
 * user's own profile id, a mime string with its numeric type, direction 2, sender status 4, read
 * status 1, the display content, the creation time and a message time in seconds. Most factories
 * return null when the Context or payload is missing. getLastMsgContent later dispatches on the
 * mime prefix these factories wrote, preferring text cached per conversation in
 * ConvListActivity.m_EventMsg.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.message.FriendAdd;
import com.elvefen.faces.android.push.message.InvitationAccepted;
import com.elvefen.faces.android.push.message.JoinedMultiGroup;
import com.elvefen.faces.android.push.message.MeetingStart;
import com.elvefen.faces.android.push.message.MeetingStop;
import com.elvefen.faces.android.push.message.MemberMultiJoined;
import com.elvefen.faces.android.push.message.MemberMultiLeft;
import com.elvefen.faces.android.push.message.SettingGroup;
import com.elvefen.faces.android.ui.mms.conv.ConvListActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;
import java.util.Locale;

/**
 * Declares no fields of its own, so all of its state lives in BaseMessage and is set through the
 * static builders below.
 */
public class MessageOfEvent extends BaseMessage {

    private static final String TAG = "MessageOfEvent";

	public MessageOfEvent() {
        super();
    }

    /**
     * Runs only BaseMessage's parcel reading; this class does not override writeToParcel, so the
     * round trip carries just the base state.
     */
    protected MessageOfEvent(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Declared over BaseMessage, but every instance it reads back is a MessageOfEvent, and arrays
     * it makes have MessageOfEvent as their element type.
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
        @Override
        public BaseMessage createFromParcel(Parcel in) {
            return new MessageOfEvent(in);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfEvent[size];
        }
    };

    @Override
    public int getLastMsgIconRes() {
        // Event messages have no icon resource; 0 is returned for every instance.
        return 0;
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage msg) {
        // Starts empty, so a mime with no branch below, such as "event/unread" from
        // buildNewHintMsg, gives an empty preview.
        String content = "";
        final String convId = getConvId();

        // 加入群（单个、多人、批量成员）
        if (getMime().startsWith("event/join")
                || getMime().startsWith("event/join-multi")
                || getMime().startsWith("event/join-member-multi")) {
            // Each branch first takes the text cached under this conversation id and builds it
            // from this message only when the cache holds null or an empty string. "event/join" is
            // a prefix of the two longer join mimes, so a mime such as "event/join-multi" already
            // passes the first test.
            content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildJoinEventText(context, this).toString();
        } else if (getMime().startsWith("event/leave")
                || getMime().startsWith("event/leave-multi")) {
            // buildLeftEventText is assigned straight to the String, so it already yields a String
            // and needs no toString call.
            content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildLeftEventText(context, this);
        } else if (getMime().startsWith("event/setting-group")) {
            // Renames take their text from buildSettingGroupEventText, which reads this message's
            // content, the new group name.
            content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildSettingGroupEventText(context, this).toString();
        } else if (getMime().startsWith("event/meettingstop")) {
            // Meeting stop, meeting start, friend add and invitation accepted all fall back to the
            // generic buildEventText. The spelling "meettingstop" has to stay identical to the
            // mime written by buildMeettingStopEventMsg, or this branch stops matching.
            content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildEventText(context, this).toString();
        } else if (getMime().startsWith("event/meettingstart")) {
            content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildEventText(context, this).toString();
        } else if (getMime().startsWith("event/friendadd")) {
        	content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildEventText(context, this).toString();
        } else if (getMime().startsWith("event/invitationaccepted")) {
        	content = ConvListActivity.m_EventMsg.get(convId);
            if (TextUtils.isEmpty(content))
            content = ConvMsgUtil.buildEventText(context, this).toString();
        }
        
        return content;
    }

    /** 加群通知 */
    public static MessageOfEvent buildJoinedGroupEventMsg(Context context, String convId, long time, String myPid) {
        // Returns null and logs when the context or conversation id is missing; myPid is not
        // checked.
        if (context == null || TextUtils.isEmpty(convId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildJoinedGroupEventMsg: Some parameters are empty. convid=%s, msgTime=%d", convId, time));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        // The serial always comes from createMsgSerialNum here; this builder has no time-based
        // form.
        msg.setMsgSerialNum(ConvMsgUtil.createMsgSerialNum(myPid));
        msg.setMyProfileId(myPid);
        msg.setAnotherProfileId(myPid);
        msg.setMime("event/join");
        // Type 16 is shared by every join builder in this class; the leave builders use 17.
        msg.setType(16);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        // Stores a fixed join string; the list preview rebuilds its own text with
        // buildJoinEventText when nothing is cached.
        msg.setContent(context.getString(R.string.STRID_050_070));
        msg.setMsgCreateTime(System.currentTimeMillis());
        // The incoming time is in milliseconds and is stored in seconds. A zero or negative time
        // falls back to the creation time: time 5250 gives 5, and time 0 gives
        // currentTimeMillis()/1000.
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 加多人群通知 */
    public static MessageOfEvent buildJoinedMultiGroupEventMsg(Context context, JoinedMultiGroup joined) {
        // Checks context, payload and group id, but not getInfo(), which is dereferenced below.
        if (context == null || joined == null || TextUtils.isEmpty(joined.getGid())) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildJoinedGroupEventMsg: Some parameters are empty."));
            return null;
        }
        final String convId = joined.getGid();
        final String myPid = joined.getMyPid();
        final long time = joined.getTime();

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        String mMsgSerialNum = ConvMsgUtil.createMsgSerialNum(myPid);
        // A non-zero event time replaces the generated serial with a deterministic one, so the
        // same payload always yields the same serial. For example, pid p1 with time 1000 gives
        // "p1-1000-JoinedMultiGroupEvent". A negative time still takes this path, while the
        // message time below falls back to the creation time.
        if(0L != joined.getTime())
        	mMsgSerialNum = myPid + "-" + joined.getTime() + "-JoinedMultiGroupEvent" ; 
        msg.setMsgSerialNum(mMsgSerialNum);
        msg.setMyProfileId(myPid);
        // The other-party id is the group id here, not a member id.
        msg.setAnotherProfileId(convId);
        msg.setMime("event/join-multi");
        msg.setType(16);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        if(joined.getInfo().getMemberPidList() != null){
        	final String proposer = joined.getProposer();
        	// An empty proposer leaves the literal text "null" as the inviter name in the
        	// formatted sentence.
        	String name = "null";
        	if(!TextUtils.isEmpty(proposer))
        		name = Util.getNameOrAlias(proposer, myPid);
        	
        	String content;
        	// Exactly one member uses the inviter-only string. Two or more members, or an empty
        	// list, use the string that lists every member name after the inviter.
        	if(joined.getInfo().getMemberPidList().size() == 1)
        		content = String.format(context.getString(R.string.STRID_050_085), name);
        	else
        	{
        		StringBuilder sbBuilder = new StringBuilder(); 
        		for(String pid : joined.getInfo().getMemberPidList())
        		{
        			sbBuilder.append(Util.getNameOrAlias(pid, myPid));
        			sbBuilder.append(",");
        		}
        		String names = "";
        		// Trims the trailing comma, so members a and b become "a,b"; an empty list leaves
        		// names as "".
        		if(sbBuilder.length() > 0)
        			names = sbBuilder.substring(0, sbBuilder.length()-1);
        		  
        		content = String.format(context.getString(R.string.STRID_050_084), name, names);
        	}
            msg.setContent(content);
        }else{
        	// Without a member list the content falls back to the same generic join string that
        	// buildJoinedGroupEventMsg uses.
        	msg.setContent(context.getString(R.string.STRID_050_070));
        }
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 加多人群批量成员通知 */
    public static MessageOfEvent buildMemberMultiJoinedEventMsg(Context context, MemberMultiJoined memberJoined) {
        // Only the context and payload are checked, so a null group id goes through as the
        // conversation id.
        if (context == null || memberJoined == null) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildMemberJoinedEventMsg: Some parameters are empty."));
            return null;
        }

        final String convId = memberJoined.getGid();
        final String myPid = memberJoined.getMyPid();
        final List<String> attendeeIds = memberJoined.getPidList();
        final String proposer = memberJoined.getProposer();
        final long time = memberJoined.getTime();

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        String mMsgSerialNum = ConvMsgUtil.createMsgSerialNum(myPid);
        // Uses the same deterministic serial scheme as buildJoinedMultiGroupEventMsg, with the
        // suffix "-MemberMultiJoined".
        if(0L != memberJoined.getTime())
        	mMsgSerialNum = myPid + "-" + memberJoined.getTime() + "-MemberMultiJoined" ;
        msg.setMsgSerialNum(mMsgSerialNum);
        msg.setMyProfileId(myPid);
        msg.setAnotherProfileId(convId);
        msg.setMime("event/join-member-multi");
        msg.setType(16);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        if(attendeeIds != null)
        {
        	StringBuilder sbBuilder = new StringBuilder(); 
    		for(String pid : attendeeIds)
    		{
    			sbBuilder.append(Util.getNameOrAlias(pid, myPid));
    			sbBuilder.append(",");
    		}
    		String attendeeName = "";
    		if(sbBuilder.length() > 0)
    			attendeeName = sbBuilder.substring(0, sbBuilder.length()-1);
    		String content = "";
    		// When the user is the proposer, only the attendee names are formatted. Otherwise the
    		// proposer's name comes first, with "null" when the proposer is empty.
    		if(!TextUtils.isEmpty(proposer) && proposer.equals(myPid))
        	{
        		content = String.format(context.getString(R.string.STRID_050_152), attendeeName);
        	}else
        	{
        		String proposerName = "null";
            	if(!TextUtils.isEmpty(proposer))
            		proposerName = Util.getNameOrAlias(proposer, myPid);
        		content = String.format(context.getString(R.string.STRID_050_084), proposerName, attendeeName);
        	}
        	msg.setContent(content);
        }else{
        	msg.setContent(context.getString(R.string.STRID_050_070));
        }
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 其他人加入群 */
    public static MessageOfEvent buildMemberJoinedEventMsg(Context context, String convId, String inviterId, String attendeeId, long time, String my) {
        // Returns null when the attendee is missing; inviterId may be empty and is passed on as
        // is.
        if (context == null || TextUtils.isEmpty(convId) || TextUtils.isEmpty(attendeeId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildMemberJoinedEventMsg: Some parameters are empty. convid=%s, attendeeId=%s, msgTime=%d", convId, attendeeId, time));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        msg.setMsgSerialNum(ConvMsgUtil.createMsgSerialNum(my));
        msg.setMyProfileId(my);
        // The other-party id is the member who joined.
        msg.setAnotherProfileId(attendeeId);
        msg.setMime("event/join");
        msg.setType(16);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        // Content is raw ids assembled by ConvMsgUtil, not display text; the preview turns it into
        // names through buildJoinEventText.
        msg.setContent(ConvMsgUtil.buildJoinEventContent(inviterId, attendeeId));
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }

    /** 其他人退出群 */
    public static MessageOfEvent buildLeaveEventMsg(Context context, String convId, String leaveName, long time, String my) {
        if (context == null || TextUtils.isEmpty(convId) || TextUtils.isEmpty(leaveName)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildLeaveEventMsg: Some parameters are empty. convid=%s, leaveNumbers=%s, msgTime=%d", convId, leaveName, time));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        msg.setMsgSerialNum(ConvMsgUtil.createMsgSerialNum(my));
        msg.setMyProfileId(my);
        // The same leaveName value fills both the other-party id and the content.
        msg.setAnotherProfileId(leaveName);
        msg.setMime("event/leave");
        msg.setType(17);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(leaveName);
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 多人离开群 */
    public static MessageOfEvent buildLeaveMultiEventMsg(Context context, MemberMultiLeft left) {
        // Returns null without logging, unlike the builders above.
        if (context == null || left == null) 
            return null;
        
        String gid = left.getGid();
        String pMyPid = left.getMyPid();
        left.getGid();
        String pInstigator = left.getProposer();
        long pTime = left.getTime();
        List<String> pPids = left.getPidList();

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(gid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(pMyPid);
        // Uses the deterministic serial scheme with the suffix "-LeaveMultiEvent" when the event
        // time is non-zero.
        if(0L != left.getTime())
        	msgSn = pMyPid + "-" + left.getTime() + "-LeaveMultiEvent" ;
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(pMyPid);
        msg.setMime("event/leave-multi");
        msg.setType(17);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        String strContent = "";
        // The other-party id is the first pid in the list. With a null or empty list it stays
        // unset and the content is "".
        if(pPids != null && pPids.size() > 0)
        {
        	msg.setAnotherProfileId(pPids.get(0));
        	StringBuilder sbBuilder = new StringBuilder(); 
        	boolean beLeave = false;
    		for(String pid : pPids)
    		{
    			// If the user's own pid appears anywhere in the list, the fixed self-left text is
    			// chosen over both proposer cases.
    			if(pid.equals(pMyPid))
    				beLeave = true;
    			sbBuilder.append(Util.getNameOrAlias(pid, pMyPid));
    			sbBuilder.append(",");
    		}
    		String attendeeName = "";
    		if(sbBuilder.length() > 0)
    			attendeeName = sbBuilder.substring(0, sbBuilder.length()-1);
    		
    		if(beLeave)
    		{
    			strContent = context.getString(R.string.STRID_050_155);
    		}
    		else if(!TextUtils.isEmpty(pInstigator) && pInstigator.equals(pMyPid))
        	{
        		// When the user removed the members, only their names are shown. Otherwise the
        		// proposer comes first; for example, proposer x and pids a,b format string 154
        		// with x's name and "a,b".
        		strContent = String.format(context.getString(R.string.STRID_050_153), attendeeName);
        	}else{
        		String proposerName = "null";
            	if(!TextUtils.isEmpty(pInstigator))
            		proposerName = Util.getNameOrAlias(pInstigator, pMyPid);
    			strContent = String.format(context.getString(R.string.STRID_050_154), proposerName, attendeeName);
        	}
        	msg.setContent(strContent);
        }else{
        	msg.setContent("");
        }
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(pTime > 0L ? pTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 修改群名称 */
    public static MessageOfEvent buildSettingGroupEventMsg(Context context, SettingGroup settingGroup) {
    	// The payload's fields are read before the check below, so settingGroup must be non-null;
    	// only the context and group id are checked.
    	final String my = settingGroup.getMyPid();
    	final String gid = settingGroup.getGroupId();
    	final String strGroupName = settingGroup.getGroupName();
    	final String proposer = settingGroup.getProposerPid();
    	final long lTime = settingGroup.getTime();
    	
        if (context == null || TextUtils.isEmpty(gid)) {
            // Logs through FileLog rather than Print, unlike most builders here.
            FileLog.log(TAG, String.format(Locale.ENGLISH, "buildSettingGroupEventMsg: Some parameters are empty. convid=%s, msgTime=%d", gid, lTime));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(gid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(my);
        // Same suffix as the other overload, so an equal my and time produce identical serials
        // from either overload.
        if(0L != settingGroup.getTime())
        	msgSn = my + "-" + settingGroup.getTime() + "-SettingGroup" ;
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(my);
        // The other-party id is the proposer of the rename.
        msg.setAnotherProfileId(proposer);
        msg.setMime("event/setting-group");
        msg.setType(29);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        // The content is the bare new group name, not a formatted sentence.
        msg.setContent(strGroupName);
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(lTime > 0L ? lTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 修改群名称 */
    public static MessageOfEvent buildSettingGroupEventMsg(Context context, String convId, String groupName, long time, String my) {
        // Returns null and logs when the context or conversation id is missing; groupName may be
        // null.
        if (context == null || TextUtils.isEmpty(convId)) {
            FileLog.log(TAG, String.format(Locale.ENGLISH, "buildSettingGroupEventMsg: Some parameters are empty. convid=%s, msgTime=%d", convId, time));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        String msgSn = ConvMsgUtil.createMsgSerialNum(my);
        if(0L != time)
        	msgSn = my + "-" + time + "-SettingGroup" ;
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(my);
        // Unlike the payload overload, the other-party id here is the user's own id.
        msg.setAnotherProfileId(my);
        msg.setMime("event/setting-group");
        msg.setType(29);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(groupName);
        msg.setMsgCreateTime(System.currentTimeMillis());
        // Applies the same millisecond-to-second rule as the other builders, with one division
        // after the fallback is chosen.
        msg.setMsgTime((time > 0L ? time : msg.getMsgCreateTime()) / 1000);
        return msg;
    }
    
    /** 群会议结束通知 */
    public static MessageOfEvent buildMeettingStopEventMsg(Context context, MeetingStop meetting) {
        // Returns null without logging when the context or payload is missing.
        if (context == null || meetting == null) 
            return null;
        
        String gid = meetting.getGid();
        String pMyPid = meetting.getMyPid();
        meetting.getGid();
        long pTime = meetting.getTime();

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(gid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(pMyPid);
        // Uses the deterministic serial scheme with the suffix "-MeetingStop".
        if(0L != meetting.getTime())
        	msgSn = pMyPid + "-" + meetting.getTime() + "-MeetingStop" ;
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(pMyPid);
        // No other-party id is set for this event.
        msg.setMime("event/meettingstop");
        msg.setType(31);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        // The content is a fixed string, whoever stopped the meeting.
        String strContent = context.getString(R.string.STRID_083_015);
        msg.setContent(strContent);
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(pTime > 0L ? pTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 多人聊天开始通知 */
    public static MessageOfEvent buildMeettingStartEventMsg(Context context, MeetingStart meetting) {
        if (context == null || meetting == null) 
            return null;
        
        final String gid = meetting.getGid();
        // The user's own id comes from getPid() on this payload, not getMyPid().
        final String pid = meetting.getPid();
        meetting.getGid();
        final long pTime = meetting.getTime();
        final String strInstigator = meetting.getInstigator();

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(gid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(pid);
        if(0L != meetting.getTime())
        	msgSn = pid + "-" + meetting.getTime() + "-MeetingStart" ;
        
        // The instigator's display name is joined directly to a fixed string below, with no
        // separator added.
        String strContent = Util.getNameOrAlias(strInstigator, pid);
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(pid);
        msg.setMime("event/meettingstart");
        msg.setType(32);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(strContent + context.getString(R.string.STRID_050_158));
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(pTime > 0L ? pTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 添加好友 */
    public static MessageOfEvent buildFriendAdd(Context context, FriendAdd friendAdd) {
        if (context == null || friendAdd == null) 
            return null;
        
    	final String fid = friendAdd.getFid();
    	final String my = friendAdd.getMyPid();
    	final long lTime = friendAdd.getTime();
    	 
        final MessageOfEvent msg = new MessageOfEvent();
        // The conversation id is the new friend's id.
        msg.setConvId(fid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(my);
        if(0L != friendAdd.getTime())
        	msgSn = my + "-" + friendAdd.getTime() + "-FriendAdd" ;
        // An empty friend id leaves the literal "null" as the name in the formatted sentence.
        String name = "null";
        if(!TextUtils.isEmpty(fid))
        	name = Util.getNameOrAlias(fid, my);
        
        String content = String.format(context.getString(R.string.STRID_081_054), name);
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(my);
        msg.setMime("event/friendadd");
        msg.setType(33);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(content);
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(lTime > 0L ? lTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 好友接受邀请 */
    public static MessageOfEvent buildInvitationAccepted(Context context, InvitationAccepted invitationAccepted) {
        if (context == null || invitationAccepted == null) 
            return null;
        
        final String my = invitationAccepted.getMyPid();
        // getInvitationReceivedProfile() must be non-null; its pid becomes the conversation id.
        final String pid = invitationAccepted.getInvitationReceivedProfile().getPid();
        invitationAccepted.getInvitationReceivedProfile().getName();
    	final long lTime = invitationAccepted.getTime();
    	 
        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(pid);
        String msgSn = ConvMsgUtil.createMsgSerialNum(my);
        if(0L != invitationAccepted.getTime())
        	msgSn = my + "-" + invitationAccepted.getTime() + "-InvitationAccepted" ;
        String strName = "null";
        // An empty pid leaves the literal "null" as the name in the formatted sentence.
        if(!TextUtils.isEmpty(pid))
        	strName = Util.getNameOrAlias(pid, my);
        
        String content = String.format(context.getString(R.string.STRID_081_055), strName);
        msg.setMsgSerialNum(msgSn);
        msg.setMyProfileId(my);
        msg.setMime("event/invitationaccepted");
        msg.setType(34);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(content);
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(lTime > 0L ? lTime / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
    
    /** 会话栏的“有新的XX条”消息 */
    public static MessageOfEvent buildNewHintMsg(Context context, String convId, String myNum, long time) {
        if (context == null || TextUtils.isEmpty(convId)) {
            Print.w(TAG, String.format(Locale.ENGLISH, "buildNewHintMsg: Some parameters are empty. convid=%s", convId));
            return null;
        }

        final MessageOfEvent msg = new MessageOfEvent();
        msg.setConvId(convId);
        msg.setMsgSerialNum(ConvMsgUtil.createMsgSerialNum(myNum));
        msg.setMyProfileId(myNum);
        // "event/unread" has no branch in getLastMsgContent, so this hint always previews as "".
        msg.setMime("event/unread");
        // Type 24 is used only by this hint among the builders in this class.
        msg.setType(24);
        msg.setDirection(2);
        msg.setSenderStatus(4);
        msg.setReadStatus(1);
        msg.setContent(context.getString(R.string.STRID_050_118));
        msg.setMsgCreateTime(System.currentTimeMillis());
        msg.setMsgTime(time > 0L ? time / 1000 : msg.getMsgCreateTime() / 1000);
        return msg;
    }
}
