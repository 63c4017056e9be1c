package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.quarovex.freeppmobile.device.adapter.LocalDisableVideoManager;
import com.elvefen.faces.android.system.Freepp;

public class DeviceUtil {

	public static final String TAG = "DeviceUtil";

	public static boolean isDebug() {
		return 0 != (Freepp.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}


	/**
	 * @method checkCameraHardware
	 * @description check whether this device have camera hardware.
	 * @return true if the device have camera hardware.
	 */
	public static boolean checkCameraHardware() {
		if (Freepp.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}
	
	
	/**
	 * @method hideSoftInput
	 * @description hide soft keyboard
	 * @param token window token
	 */
	public static void hideSoftInput(IBinder token) {
		InputMethodManager imm = (InputMethodManager) Freepp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * @method displaySoftInput
	 * @description display soft keyboard
	 * @param token window token
	 */
	public static void displaySoftInput(IBinder token){
		InputMethodManager imm = (InputMethodManager) Freepp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(token,InputMethodManager.SHOW_FORCED);
	}
	
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest, for example 10dp at density 1.5 gives
		// 15.5 -> 15, and 3dp at 1.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
	
	
	public static void computeAudioMode()
	{
		int audiomode = getDefaultAudioModeByDeviceName();
		FileLog.log(TAG, "Audio mode value : " + audiomode);
		saveAudioMode(audiomode);
	}
	
	public static int getDefaultAudioModeByDeviceName()
	{
		String device = Util.getDeviceName();
		int mode = AudioManager.MODE_NORMAL;
		
		switch(device.hashCode())
		{
			// Switching on hashCode first; the equals check guards against another device name
			// with the same hash.
			case 1993819650:
				if(device.equals("ASUS_T00G"))
				{
					mode = AudioManager.MODE_IN_COMMUNICATION;
				}
				else
				{
					mode = getAudioModeBySDK();
				}
				break;
			default:
				mode = getAudioModeBySDK();
				break;
		}
		return mode;
	}
	
	public static int getAudioModeBySDK()
	{
		int audioMode = AudioManager.MODE_NORMAL;
		// The initial MODE_NORMAL is overwritten; the stored channel value, default 0, is returned
		// as the audio mode.
		audioMode = getAudioChannel();
		FileLog.log(TAG, "getAudioModeBySDK() audiomode=" + audioMode);
		return audioMode;
	}
	
	public static void saveAudioMode(int audiomode)
	{
		Freepp.getConfig().put("key.compute.audio.mode", audiomode);
	}
	
	public static void setAudioChannel(int audiochannel)
	{
		Freepp.getConfig().put("key.voip.audio.channel", audiochannel);
	}
	
	public static int getAudioChannel()
	{
		int channel = Freepp.getConfig().getInt("key.voip.audio.channel", 0);
		return channel;
	}

	/**
	 * True when the device plays the voice call stream (voice messages at the ear) without being
	 * put in the in-call mode: the audio mode computeAudioMode stored for it is the normal one.
	 */
	public static boolean isSupportStreamVoiceCall() {
		return Freepp.getConfig().getInt("key.compute.audio.mode", AudioManager.MODE_NORMAL) == AudioManager.MODE_NORMAL;
	}

	public static int getVideoMode() {
		int videoMode = 0;
		// Video is reported as unavailable (1) when there is no camera or video is disabled
		// locally; 0 means available.
		if (!checkCameraHardware() || LocalDisableVideoManager.getInstance().localVideoDisable()) {
			videoMode = 1;
			FileLog.log(TAG,"this device have not camera.");
		}
		Print.i(TAG, "videoMode = "+videoMode);
		return videoMode;
	}
	
}
