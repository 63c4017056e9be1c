/*
 * Exposes one shared settings object over the preference file "camtalk_verification_code". It is
 * built from Freepp.context when the class is first loaded, and because the constructor is
 * private, getInstance is the only way to reach it.
 */
package com.elvefen.faces.android.config;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class CamtalkVerificationCodeConfig extends SharedPreferencesUtil{
	public static final String CONFIG_FILE = "camtalk_verification_code";
	private static final CamtalkVerificationCodeConfig config = new CamtalkVerificationCodeConfig();
	String TAG = getClass().getSimpleName();
	private CamtalkVerificationCodeConfig() {
		super(Freepp.context, CONFIG_FILE);
	}
	public static CamtalkVerificationCodeConfig  getInstance(){
		return config;
	}

}
