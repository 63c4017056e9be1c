/*
 * Gives the app one shared preferences store, backed by the file named by CONFIG_FILE.
 */
package com.elvefen.faces.android.ui.device.util;

import android.content.Context;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class CamtalkSaveLoginPassword extends SharedPreferencesUtil {

	public static final String CONFIG_FILE="camtalk_login_password";
	/**
	 * Created eagerly when the class first loads, using whatever Freepp.context holds at that
	 * moment.
	 */
	private static final CamtalkSaveLoginPassword instence=new CamtalkSaveLoginPassword(Freepp.context, CONFIG_FILE);
	
	private CamtalkSaveLoginPassword(Context context, String configFile) {
		super(context, configFile);   
	}
	public static CamtalkSaveLoginPassword getInstance(){
		return instence;
	}
}
