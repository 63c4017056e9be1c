/*
 * Builds DCN command objects for a device: each builder creates a fresh DCN, copies the password,
 * sets cmd to "get", "set" or "reboot", and writes data as JSON text whose top-level keys are
 * module names. Each builder also records its module and command in the public static fields.
 * Those fields therefore always describe the most recently built command and are shared by every
 * caller in the process. A separate helper shows the dialog used when a request fails; from it the
 * user either opens the device info screen or cancels, which finishes the calling activity.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.ui.device.CamtalkContactDeviceInfo;

import java.util.List;

import org.json.JSONObject;

public class CamtalkDcnUtil {
	private static final String TAG = CamtalkDcnUtil.class.getSimpleName();

	/**
	 * Holds the module name written by the latest builder call; it is overwritten on every call
	 * and is not tied to any particular DCN instance.
	 */
	public static String dcnModule;
	/**
	 * Set only by the two- and five-module getDcn overloads, so after the single-module overload
	 * this and the later module fields still hold values from earlier calls.
	 */
	public static String dcnModule2;
	public static String dcnModule3;
	public static String dcnModule4;
	public static String dcnModule5;
	public static String dcnCommand;
	public static List<String> dcnModules;

	/**
	 * Asks for one module by giving it an empty value, e.g. module "elist" gives data
	 * {"elist":""}.
	 */
	public static DCN getDcn(String pwd, String module) {
		DCN dcn = new DCN();
		dcnModule = module;
		dcnCommand = "get";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		dcn.data = "{\"" + module + "\":\"\"}";
		return dcn;
	}

	public static DCN getDcn(String pwd, String module, String module2) {
		DCN dcn = new DCN();
		dcnModule = module;
		dcnModule2 = module2;
		dcnCommand = "get";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// Two modules "a" and "b" give {"a":"","b":""}.
		dcn.data = "{\"" + module + "\":\"\",\"" + module2 + "\":\"\"}";
		return dcn;
	}

	public static DCN getDcn(String pwd, String module, String module2,
			String module3, String module4, String module5) {
		DCN dcn = new DCN();
		dcnModule = module;
		dcnModule2 = module2;
		dcnModule3 = module3;
		dcnModule4 = module4;
		dcnModule5 = module5;
		dcnCommand = "get";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// Same pattern extended to five keys, written in argument order.
		dcn.data = "{\"" + module + "\":\"\",\"" + module2 + "\":\"\",\""
				+ module3 + "\":\"\",\"" + module4 + "\":\"\",\"" + module5
				+ "\":\"\"}";
		return dcn;
	}

	/*************** set ***********************************************/

	public static DCN setDcnWblist(String pwd, String data) {
		DCN dcn = new DCN();
		dcnModule = "wblist";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// data is inserted without quotes, so it must already be JSON text such as an object or
		// array, e.g. data "[1]" gives {"wblist":[1]}.
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	/**
	 * Set builders nest their fields one level under the module key, e.g. phones "1" and "2" give
	 * {"elist":{"phone1":"1","phone2":"2"}}. Here and in most setters, values are concatenated
	 * without escaping, so they must contain no quote or backslash for the JSON to stay valid.
	 */
	public static DCN setDcnElist(String pwd, String phone1, String phone2) {
		DCN dcn = new DCN();
		dcnModule = "elist";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"phone1\":\"" + phone1 + "\",\"phone2\":\"" + phone2
				+ "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnChangeAuth(String pwd, String auth_code) {
		DCN dcn = new DCN();
		dcnModule = "ch_auth";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"auth_code\":\"" + auth_code + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnRingmodeSetting(String pwd, String option,
			String start, String stop, String camera_enable) {
		DCN dcn = new DCN();
		dcnModule = "ringmode_setting";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"option\":\"" + option + "\",\"start\":\"" + start
				+ "\",\"stop\":\"" + stop + "\",\"camera_enable\":\""
				+ camera_enable + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN dcnChangePassword(String pwd, String newpassword) {
		DCN dcn = new DCN();
		newpassword.getBytes();
		dcnModule = "ch_pw";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
		// backslashes, so unlike the other setters the new password may hold any text.
		String data = "{\"newpassword\":" + JSONObject.quote(newpassword) + "}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN dcnReboot(String pwd) {
		DCN dcn = new DCN();
		dcnModule = "reboot";
		// Reboot uses its own command word rather than "set" and sends an empty value under its
		// key, like a get request.
		dcnCommand = "reboot";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		dcn.data = "{\"" + dcnModule + "\":\"\"}";
		return dcn;
	}

	public static DCN setDcnRemind(String pwd, String repeat_mode,
			String option, String repeat_time, String repeat_period) {
		DCN dcn = new DCN();
		dcnModule = "remind";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"repeat_mode\":\"" + repeat_mode + "\",\"option\":\""
				+ option + "\",\"repeat_time\":\"" + repeat_time
				+ "\",\"repeat_period\":\"" + repeat_period + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnRingbeepSelect(String pwd, String ringtone,
			String beeptone) {
		DCN dcn = new DCN();
		dcnModule = "ringbeep_select";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"ringtone\":\"" + ringtone + "\",\"beeptone\":\""
				+ beeptone + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnMdsetting(String pwd, String phonenumber1,
			String phonenumber2, String phonenumber3, String phonenumber4,
			String phonenumber5, String enable) {
		DCN dcn = new DCN();
		dcnModule = "mdsetting";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"phonenumber1\":\"" + phonenumber1
				+ "\",\"phonenumber2\":\"" + phonenumber2
				+ "\",\"phonenumber3\":\"" + phonenumber3
				+ "\",\"phonenumber4\":\"" + phonenumber4
				+ "\",\"phonenumber5\":\"" + phonenumber5 + "\",\"enable\":\""
				+ enable + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnScheduleMdsetting(String pwd, String schedule,
			String schT) {
		DCN dcn = new DCN();
		dcnModule = "sch_mdsetting";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// schedule is quoted but schT is inserted raw, so schT must itself be valid JSON text,
		// e.g. an array or a number.
		String data = "{\"schedule\":\"" + schedule + "\",\"schT\":" + schT
				+ "}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnSurveillance(String pwd, String enable,
			String mode, String photo_sec, String record_min,
			String w_schedule, String p_schedule, String w_schT, String p_schT) {
		DCN dcn = new DCN();
		dcnModule = "surveillance";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		// Both schT values go in unquoted, as in setDcnScheduleMdsetting; every other field is
		// sent as a JSON string.
		String data = "{\"enable\":\"" + enable + "\",\"mode\":\"" + mode
				+ "\",\"photo_sec\":\"" + photo_sec + "\",\"record_min\":\""
				+ record_min + "\",\"w_schedule\":\"" + w_schedule
				+ "\",\"p_schedule\":\"" + p_schedule + "\",\"w_schT\":"
				+ w_schT + ",\"p_schT\":" + p_schT + "}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnSystime(String pwd, String tzName) {
		DCN dcn = new DCN();
		dcnModule = "systime";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"tzName\":\"" + tzName + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}

	public static DCN setDcnSetlanguage(String pwd, String language) {
		DCN dcn = new DCN();
		dcnModule = "setlanguage";
		dcnCommand = "set";
		dcn.password = pwd;
		dcn.cmd = dcnCommand;
		String data = "{\"language\":\"" + language + "\"}";
		dcn.data = "{\"" + dcnModule + "\":" + data + "}";
		return dcn;
	}
	
	/**
	 * Takes an Activity rather than a plain Context because the cancel path calls setResult and
	 * finish on it.
	 */
	public static void showDcnRequestFailDialog(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   	builder.setTitle(R.string.graffiti_dialog_title);
		builder.setMessage(R.string.CAMTALK_NETWORK_VISIT_TIMEOUT);
		
		builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK button launches CamtalkContactDeviceInfo on top of the current activity
				// without finishing it.
				Intent intent = new Intent(context,CamtalkContactDeviceInfo.class);
				context.startActivity(intent);
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog returns RESULT_CANCELED with the extra "finish" set to
				// true and then closes the activity, so whichever activity started this one
				// receives that flag.
				Intent data = new Intent();
			    data.putExtra("finish", true);
			    context.setResult(Activity.RESULT_CANCELED, data);
				context.finish();
			}
		});
		
		builder.create().show();
	}

}
