/*
 * Turns a JSON push payload into a typed message object chosen by its "type" field. build() parses
 * the text, picks the subclass and copies fields through the getString, getInt and getLong
 * helpers, which return null or -1 for missing keys instead of failing. Text and file names arrive
 * URL-encoded and are decoded here; the text goes through tempDecode according to the payload's
 * "ver". An empty input, an unknown type or any exception during parsing makes build() return
 * null.
 */
package com.quarovex.freeppmobile.android.push.message;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushMessage {

	private static final String TAG = "PushMessage";

	public abstract String getJson();

	public abstract String getType();

	public static PushMessage build(String msg) {
		try {
			if (TextUtils.isEmpty(msg)) {
				return null;
			}
			JSONObject obj = new JSONObject(msg);
			PushMessage message;
			// A missing "type" throws here and, through the outer catch, produces null.
			String type = obj.getString("type");
			if (type.equals("MMS")) {
				message = new MMS();
				MMS mmsMessage = (MMS) message;
				mmsMessage.id = getString(obj, "id");
				mmsMessage.mime = getString(obj, "mime");
				mmsMessage.group = getString(obj, "group");
				mmsMessage.size = getString(obj, "size");
				mmsMessage.duration = getString(obj, "duration");
				mmsMessage.src = getString(obj, "src");
				mmsMessage.srcm = getString(obj, "srcm");
				mmsMessage.time = getString(obj, "time");
				mmsMessage.server = getString(obj, "mmsserver");
				mmsMessage.modifyImage = getString(obj, "modified");
				mmsMessage.forward = getString(obj, "forward");
				// File names are URL-decoded once; for example, "a%20b.jpg" becomes "a b.jpg".
				String file = getString(obj, "filename");
				if (!TextUtils.isEmpty(file)) {
					mmsMessage.file = URLDecoder.decode(file, "UTF-8");
				}
				// A sticker carries its name in "stickername" and returns before the text decoding
				// below.
				if (mmsMessage.mime.startsWith("sticker/")) {
					mmsMessage.text = getString(obj, "stickername");
					return message;
				}
				String text = getString(obj, "text");
				if (!TextUtils.isEmpty(text)) {
					String ver = getString(obj, "ver");
					mmsMessage.text = tempDecode(text, ver);
				}
			} else if (type.equals("MMG")) {
				message = new MMG();
				MMG mmgMessage = (MMG) message;
				mmgMessage.id = getString(obj, "id");
				mmgMessage.mime = getString(obj, "mime");
				mmgMessage.group = getString(obj, "group");
				mmgMessage.size = getString(obj, "size");
				mmgMessage.duration = getString(obj, "duration");
				mmgMessage.src = getString(obj, "src");
				mmgMessage.srcm = getString(obj, "srcm");
				mmgMessage.time = getString(obj, "time");
				mmgMessage.server = getString(obj, "mmsserver");
				mmgMessage.modifyImage = getString(obj, "modified");
				// optString with a null default returns null for a missing key, like getString but
				// without its warning log.
				mmgMessage.groupAddr = obj.optString("groupaddr", null);
				mmgMessage.forward = obj.optString("forward", null);
				String file = getString(obj, "filename");
				if (!TextUtils.isEmpty(file)) {
					mmgMessage.file = URLDecoder.decode(file, "UTF-8");
				}
				if (mmgMessage.mime.startsWith("sticker/")) {
					mmgMessage.text = getString(obj, "stickername");
					return message;
				}
				String text = getString(obj, "text");
				if (!TextUtils.isEmpty(text)) {
					String ver = getString(obj, "ver");
					mmgMessage.text = tempDecode(text, ver);
				}
			} else if (type.equals("IFM")) {
				IFM ifmMessage = new IFM();
				ifmMessage.srcm = getString(obj, "srcm");
				ifmMessage.src = getString(obj, "src");
				ifmMessage.time = getString(obj, "time");
				ifmMessage.ver = getString(obj, "ver");
				ifmMessage.os = getString(obj, "os");
				message = ifmMessage;
			} else if (type.equals("MRD")) {
				MRD mrdMessage = new MRD();
				mrdMessage.id = getString(obj, "id");
				mrdMessage.time = getString(obj, "time");
				message = mrdMessage;
			} else if (type.equals("MRV")) {
				MRV mrvMessage = new MRV();
				mrvMessage.id = getString(obj, "id");
				mrvMessage.time = getString(obj, "time");
				message = mrvMessage;
			} else if (type.equals("NCL")) {
				NCL nclMessage = new NCL();
				nclMessage.srcm = getString(obj, "srcm");
				nclMessage.src = getString(obj, "src");
				nclMessage.rs = getString(obj, "rs");
				nclMessage.callid = getString(obj, "callid");
				nclMessage.time = getString(obj, "time");
				// A missing "via" becomes "" rather than null.
				nclMessage.via = obj.optString("via", "");
				message = nclMessage;
			} else if (type.equals("RCL")) {
				RCL rclMessage = new RCL();
				rclMessage.callid = getString(obj, "callid");
				rclMessage.time = getString(obj, "time");
				rclMessage.src = getString(obj, "src");
				rclMessage.srcm = getString(obj, "srcm");
				message = rclMessage;
			} else if (type.equals("RCK")) {
				RCK rckMessage = new RCK();
				// RCK reads with obj.getString directly, so any missing key throws and the whole
				// message becomes null, not just that field.
				rckMessage.callid = obj.getString("callid");
				rckMessage.time = obj.getString("time");
				rckMessage.cause = obj.getString("cause");
				message = rckMessage;
			} else if (type.equals("MLG")) {
				MLG mlgMessage = new MLG();
				mlgMessage.srcm = getString(obj, "srcm");
				mlgMessage.src = getString(obj, "src");
				mlgMessage.callid = getString(obj, "callid");
				mlgMessage.time = getString(obj, "time");
				message = mlgMessage;
			} else if (type.equals("JMG")) {
				JMG jmgMessage = new JMG();
				jmgMessage.id = getString(obj, "id");
				jmgMessage.inviter = getString(obj, "inviter");
				String name = getString(obj, "groupname");
				if (!TextUtils.isEmpty(name)) {
					jmgMessage.groupname = URLDecoder.decode(name, "UTF-8");
				}
				jmgMessage.join = getString(obj, "join");
				jmgMessage.time = getString(obj, "time");
				jmgMessage.server = getString(obj, "mmsserver");
				message = jmgMessage;
			} else if (type.equals("LMG")) {
				LMG lmgMessage = new LMG();
				lmgMessage.id = getString(obj, "id");
				lmgMessage.leave = getString(obj, "leave");
				lmgMessage.time = getString(obj, "time");
				lmgMessage.ltype = getString(obj, "ltype");
				lmgMessage.server = getString(obj, "mmsserver");
				message = lmgMessage;
			} else if (type.equals("GMP")) {
				message = GMP.build(obj);
			} else if (type.equals("OCN")) {
				OCN ocnMessage = new OCN();
				// OCN reads "time" as a long and "routingid" as an int, where missing keys give
				// -1; a missing "silence" gives 0.
				ocnMessage.time = getLong(obj, "time");
				ocnMessage.src = getString(obj, "src");
				ocnMessage.srcm = getString(obj, "srcm");
				ocnMessage.routingid = getInt(obj, "routingid");
				ocnMessage.silence = obj.optInt("silence", 0);
				message = ocnMessage;
			} else if ("DCN".equals(type)) {
				DCN dcnMessage = new DCN();
				dcnMessage.cmd = getString(obj, "cmd");
				dcnMessage.time = getString(obj, "time");
				dcnMessage.srcm = getString(obj, "srcm");
				dcnMessage.src = getString(obj, "src");
				dcnMessage.error = getString(obj, "error");
				dcnMessage.data = getString(obj, "data");
				message = dcnMessage;
			} else {
				FileLog.log_w(TAG, "unkonw message type = " + type);
				return null;
			}
			return message;
		} catch (Exception e) {
			Print.e(TAG, e.toString(), e);
		}
		return null;
	}

	/**
	 * Always URL-decodes once, then applies a second step chosen by ver. For example, with
	 * "a%2520b" the first pass gives "a%20b"; ver null or "1" decodes again to "a b"; ver "2"
	 * replaces "%25" with "%", which leaves "a%20b"; any other ver keeps the single decode.
	 */
	private static String tempDecode(String text, String ver) {
		String returnDecode = null;
		try {
			// URLDecoder also turns "+" into a space; a malformed escape throws
			// IllegalArgumentException, which is not caught here and reaches the catch in build().
			returnDecode = URLDecoder.decode(text, "UTF-8");
			if (ver == null || "1".equals(ver)) {
				returnDecode = URLDecoder.decode(returnDecode, "UTF-8");
			} else if ("2".equals(ver)) {
				returnDecode = returnDecode.replace("%25", "%");
			} else if ("3".equals(ver)) {

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnDecode;
	}

	/**
	 * JSONObject.getString turns numbers and booleans into text; a missing key logs a warning and
	 * yields null.
	 */
	protected static String getString(JSONObject obj, String key) {
		try {
			return obj.getString(key);
		} catch (JSONException e) {
			Print.w(TAG, "getString not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing or non-numeric value yields -1, which can't be told apart from a real -1 in the
	 * payload.
	 */
	protected static int getInt(JSONObject obj, String key) {
		try {
			return obj.getInt(key);
		} catch (JSONException e) {
			Print.w(TAG, "getInt not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * A missing or non-numeric value yields -1, as in getInt.
	 */
	protected static long getLong(JSONObject obj, String key) {
		try {
			return obj.getLong(key);
		} catch (JSONException e) {
			Print.w(TAG, "getLong not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1l;
	}

}
