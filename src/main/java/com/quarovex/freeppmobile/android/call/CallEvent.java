/*
 * Describes one step of a voice or video call as a value written only by its static factories:
 * create(Intent) maps broadcast actions, create(PushMessage) maps push commands, and the other
 * factories wrap UI and HTTP results. The type code says which fields matter; the rest keep their
 * defaults of null strings, NORMAL reject reason, true opFlag and opResult, and zero numbers.
 * Readers switch on getType and then use the matching getters.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Intent;

import com.quarovex.freeppmobile.android.push.message.NCL;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.push.message.RCK;
import com.quarovex.freeppmobile.android.push.message.RCL;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Map;

/**
*
* "CallEvent"音视频通话过程中所有要处理的事件
*
*/
public class CallEvent {

	public static final String TAG = CallEvent.class.getSimpleName();
	
	/**
	 * Codes returned by getType; several, such as the UI answer and hangup codes, are set only
	 * through createEvent.
	 */
	public static final int TYPE_IAX_REG				= 0x0B;    //注册成功
	public static final int TYPE_IAX_ANSWER			 	= 0x0C;    //对方接听
	public static final int TYPE_IAX_INCOMING		 	= 0x0D;    //来电
	public static final int TYPE_IAX_HANGUP			 	= 0x0E;    //对方挂断
	public static final int TYPE_IAX_HOLD			 	= 0x0F;    //Hold通知
	public static final int TYPE_PUSH_INCOMING			= 0x15;    //freepp推送来电
	public static final int TYPE_PUSH_HANGUP			= 0x16;    //freepp推送挂断
	public static final int TYPE_UI_DIAL				= 0x1E;    //UI呼出电话
	public static final int TYPE_UI_ANSWER				= 0x1F;    //UI接听
	public static final int TYPE_UI_HANGUP				= 0x20;    //UI挂断
	public static final int TYPE_UI_HOLD			 	= 0x21;    //UI 暂停通话
	public static final int TYPE_HTTP_DIAL				= 0x34;    //物理拨号
	public static final int TYPE_ENTER_GSM			 	= 0x2A;    //进入GSM模式
	public static final int TYPE_LEAVE_GSM			 	= 0x2B;    //离开GSM模式
	public static final int TYPE_HTTP_FIND_CALLEE 		= 0x33;
	public static final int TYPE_HTTP_QUERY_CALLEE_RING	= 0x35;
	public static final int TYPE_HTTP_PREPARE_CALL		= 0x36;
	public static final int TYPE_IAX_UPDATE_SIGNAL	 	= 0x3C;	//网络状态轮训
	public static final int TYPE_IAX_VIDEO_SIGNAL	 	= 0x3D;	//视频网络状态轮训
	public static final int TYPE_VIDEO_INIT				= 0xC8;
	public static final int TYPE_VIDEO_UI_START			= 0xC9;
	public static final int TYPE_VIDEO_REMOTE_START		= 0xCA;
	public static final int TYPE_VIDEO_UI_STOP			= 0xCB;
	public static final int TYPE_VIDEO_REMOTE_STOP		= 0xCC;
	public static final int TYPE_NO_VIDEO_DECOD			= 0xCD;	//无法解码
	public static final int TYPE_IAX_VIDEO_READY  		= 0x64; //视频准备好了
	public static final int TYPE_CALL_QUALITY			= 0xCE; //网络质量
	/**
	 * 0 is none of the codes, so an event still at 0 came from an unrecognised action or push
	 * command.
	 */
	private int type = 0;
	private String callerId = null;
	private String callerNumber = null;
	private String calleeNumber = null;
	private String callerRs = null;
	private String calleeRs = null;
	private String callId = null;
	private String via = null;
	private String loadedState = null;
	/**
	 * Only RCK pushes and the HTTP factories change it, and those factories store a null errType
	 * as given.
	 */
	private RejectReason rejectReason = RejectReason.NORMAL;
	/**
	 * Milliseconds, converted from the seconds carried by push messages.
	 */
	private long callTime = 0;
	private boolean opFlag = true;
	private boolean opResult = true;
	private boolean isP2P = false;
	private boolean isNetTip = false;
	private int value = 0;
	private String mData;                   //通话质量信息

	
	/**
	 * 网络状态的level
	 * @return
	 */
	public  int getValue() {
		return value;
	}

	public  String getVia() {
		return via;
	}
		
	/**
	 * 返回事件类型 
	 * @return
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * 返回对方注册id
	 * @return
	 */
	public String getCallerId() {
		return callerId;
	}
	
	/**
	 * 返回 对方号码
	 * @return
	 */
	public String getCallerNumber() {
		return callerNumber;
	}
	
	/**
	 * 主动呼出方使用 对方号码
	 * @return
	 */
	public String getCalleeNumber() {
		return calleeNumber;
	}
	
	/**
	 * 呼入方呼入的服务器地址
	 * @return
	 */
	public String getCallerRs() {
		return callerRs;
	}

	
	public String getCallId() {
		return callId;
	}
	
	public long getCallTime() {
		return callTime;
	}
	
	public String getCalleeRs() {
		return calleeRs;
	}
	
	public RejectReason getRejectReason() {
		return rejectReason;
	}
	
	public boolean getOpFlag() {
		return opFlag;
	}
	
	public boolean getOpResult() {
		return opResult;
	}

	public boolean isP2P() {
		return isP2P;
	}
	
	public String getLoadedState() {
		return loadedState;
	}
	public boolean isNetTip() {
		return isNetTip;
	}
	
	public String getData() {
		return mData;
	}
	
	/**
	 * Compares the action exactly against known strings and copies only the extras that action
	 * carries; an unknown action yields type 0, and a null action throws NullPointerException at
	 * the first comparison.
	 */
	public static CallEvent create(Intent intent){
		CallEvent callEvent = new CallEvent();
		String action = intent.getAction();
		Print.d(TAG, "action = " + action);
		if (action.equals("action.update.signal.level")) {
			callEvent.type = TYPE_IAX_UPDATE_SIGNAL;
			// An intent without the signal.level extra yields level 3.
			callEvent.value = intent.getIntExtra("signal.level", 3);
		} 
		else if (action.equals("action.iax.registered")) {
			callEvent.type = TYPE_IAX_REG;
			callEvent.opResult = intent.getBooleanExtra("reg.ok", false);
		} 
		else if (action.equals("action.iax.answer.call")) {
			callEvent.type = TYPE_IAX_ANSWER;
		} 
		else if (action.equals("action.iax.new.call")) {
			callEvent.type = TYPE_IAX_INCOMING;
			callEvent.callId = intent.getStringExtra("call.id");
		} 
		else if (action.equals("action.iax.hangup.call")) {
			callEvent.type = TYPE_IAX_HANGUP;
		} 
		else if (action.equals("action.iax.hold")) {
			callEvent.type = TYPE_IAX_HOLD;
			callEvent.opFlag = intent.getBooleanExtra("hold.flag", false);
			callEvent.isP2P = intent.getBooleanExtra("p2p.flag", false);
			callEvent.isNetTip = intent.getBooleanExtra("hold.tip", false);
		} 
		else if (action.equals("action.leve.gsm")) {
			callEvent.type = TYPE_LEAVE_GSM;
		} 
		else if (action.equals("action.enter.gsm")) {
			callEvent.type = TYPE_ENTER_GSM;
		} 
		else if (action.equals("action.video.ready")) { //IAX准备视频信道成功后的回调
			callEvent.type = TYPE_IAX_VIDEO_READY;
		} 
		else if(action.equals("action.video.init")){
			callEvent.type = TYPE_VIDEO_INIT;
		}
		else if(action.equals("action.video.remote.start")){
			callEvent.type = TYPE_VIDEO_REMOTE_START;
		}
		else if(action.equals("action.video.remote.stop")){
			callEvent.type = TYPE_VIDEO_REMOTE_STOP;
		}
		else if ("action.update.video.signal.level".equals(action)){
			callEvent.type = TYPE_IAX_VIDEO_SIGNAL;
			callEvent.value = intent.getIntExtra("signal.level", 3);
		}
		else if ("action.no.video.decod".equals(action)) {
			callEvent.type = TYPE_NO_VIDEO_DECOD;  //接收到数据，但是无法解码
		}
		else if ("action.call.quality".equals(action)) {
			callEvent.type = TYPE_CALL_QUALITY;
			callEvent.mData = intent.getStringExtra("key.quality.info");
		}
		return callEvent;
	}
	
	/**
	 * Casts to the class matching getType, so a message whose type string disagrees with its class
	 * throws ClassCastException; an unknown command yields type 0.
	 */
	public static CallEvent create(PushMessage pushMessage){
		CallEvent callEvent = new CallEvent();
		String cmd = pushMessage.getType();
		
		if (cmd.equals("NCL")) {
			NCL ncl = (NCL)pushMessage;
			callEvent.type = TYPE_PUSH_INCOMING;
			callEvent.callerId = ncl.src;
			callEvent.callerNumber = ncl.srcm;
			callEvent.callerRs = ncl.rs;
			callEvent.callId = ncl.callid;
			callEvent.via = ncl.via;
			// time is in seconds: "120" becomes 120000 ms; a null or non-numeric value throws
			// NumberFormatException.
			callEvent.callTime = Long.parseLong(ncl.time) * 1000;
		} else if (cmd.equals("RCL")) {
			// RCL leaves rejectReason at NORMAL.
			RCL rcl = (RCL)pushMessage;
			callEvent.type = TYPE_PUSH_HANGUP;
			callEvent.callId = rcl.callid;
			callEvent.callerNumber = rcl.srcm;
			callEvent.callTime = Long.parseLong(rcl.time) * 1000;
		} else if (cmd.equals("RCK")) {
			RCK rck = (RCK)pushMessage;
			// RCK also maps to a push hangup but sets no callTime; a null cause throws
			// NullPointerException, and any cause other than "1" gives IN_FREEPP_CALL.
			callEvent.type = TYPE_PUSH_HANGUP;
			callEvent.callId = rck.callid;
			if(rck.cause.equals("1")){//用户拒接该通话
				callEvent.rejectReason = RejectReason.REJECT;
			} else {
				callEvent.rejectReason = RejectReason.IN_FREEPP_CALL;
			}
		}
		
		return callEvent;
	}
		
	/**
	 * calleeId is stored as calleeNumber.
	 */
	public static CallEvent createUiDialEvent(String calleeId, String via){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_UI_DIAL;
		callEvent.calleeNumber = calleeId;
		callEvent.via = via;
		return callEvent;
	}
	
	/**
	 * Sets only the type and does not check it against the codes above.
	 */
	public static CallEvent createEvent(int type){
		CallEvent callEvent = new CallEvent();
		callEvent.type = type;
		return callEvent;
	}

	
	/**
	 * flag is the requested hold state, read back through getOpFlag.
	 */
	public static CallEvent createUiHoldEvent(boolean flag){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_UI_HOLD;
		callEvent.opFlag = flag;
		return callEvent;
	}
	
	public static CallEvent createHttpDialEvent(boolean success, RejectReason errType){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_HTTP_DIAL;
		callEvent.opResult = success;
		callEvent.rejectReason = errType;
		return callEvent;
	}
	
	public static CallEvent createHttpPrepareCallEvent(boolean success, Map<String, String> infoMap){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_HTTP_PREPARE_CALL;
		callEvent.opResult = success;
		if (success) {
			// Joins server and port, e.g. rs_server "host" and rs_port "5000" give "host:5000"; a
			// missing key shows as the text "null", and infoMap must be non-null when success is
			// true.
			callEvent.calleeRs = new StringBuilder(String.valueOf(infoMap.get("rs_server"))).append(":").append(infoMap.get("rs_port")).toString();
		}
		return callEvent;
		
	}

	
	/**
	 * rsHost is stored even when success is false.
	 */
	public static CallEvent createHttpFindCalleeEvent(boolean success, String rsHost, RejectReason errType){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_HTTP_FIND_CALLEE;
		callEvent.opResult = success;
		callEvent.calleeRs = rsHost;
		callEvent.rejectReason = errType;
		return callEvent;
	}
	
	/**
	 * opResult is always true; the outcome travels only in errType.
	 */
	public static CallEvent creatQueryCalleeRingEvent(RejectReason errType){
		CallEvent callEvent = new CallEvent();
		callEvent.type = TYPE_HTTP_QUERY_CALLEE_RING;
		callEvent.opResult = true;
		callEvent.rejectReason = errType;
		return callEvent;
	}
}
