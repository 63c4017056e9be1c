/*
 * Static helpers reporting client, OS, package, device, account and locale details; the package
 * and account lookups go through Freepp.context.
 */
package com.elvefen.faces.android.system;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class SystemInfo {
	public static final String LANGUAGE_CODE_ENG = "1033";
	public static final String LANGUAGE_CODE_TCN = "1028";
	public static final String LANGUAGE_CODE_SCN = "2052";

  	public static String getVersionType() {
		return "0";
	}

	public static String getClientName() {
		return "mobile";
	}

	public static String getCpuArch() {
		return "arm";
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	@SuppressWarnings("boxing")
	public static String getVersionName() {
		PackageManager packageManager = Freepp.context.getPackageManager();
		String versionName = "0";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(Freepp.context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * On NameNotFoundException the trace is printed and 0 returned, just as getVersionName falls
	 * back to "0"; FreeppLoaderService stores this value in the common config.
	 */
	public static int getVersionCode() {
		PackageManager packageManager = Freepp.context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(Freepp.context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getDeviceModel() {
		// Every run of spaces is removed, then the result is lowercased with the default locale,
		// so "Pixel 3 XL" becomes "pixel3xl".
		String model = Build.MODEL.replaceAll(" +", "");
		if (null != model) {
			model = model.toLowerCase(Locale.getDefault());
		} else {
			model = "unknown";
		}
		return model;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Returns the name of the first "com.google" account in AccountManager's order, or a fixed
	 * placeholder address when there is none.
	 */
	public static String getGmail() {
		AccountManager accountManager = AccountManager.get(Freepp.context);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if ("com.google".equals(account.type)) {
				return account.name;
			}
		}
		return "anonymous@unknown.com";
	}

	/**
	 * Only the country counts: CN gives "2052", TW gives "1028", and any other, HK included, gives
	 * "1033", while getLanguageCodes maps HK to "zh-hant".
	 */
	public static String getLanguageCode() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		if (country.equals("CN")) {
			return LANGUAGE_CODE_SCN;
		}
		if (country.equals("TW")) {
			return LANGUAGE_CODE_TCN;
		}
		return LANGUAGE_CODE_ENG;
	}

	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		return locale.toString();

	}



	/**
	 * The country wins over the language: zh_TW or zh_HK gives "zh-hant", zh_CN gives "zh-hans",
	 * and fr_FR gives just "fr".
	 */
	public static String getLanguageCodes(){
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country  = locale.getCountry();
		if ("HK".equals(country) || "TW".equals(country)) {
			return "zh-hant";
		}else if("CN".equals(country)){
			return "zh-hans";
		}else{
			return language;
		}
	}

	@SuppressWarnings("boxing")
	public static boolean isSupportStartForeground() {
		// True only at API 17 or below.
		return (android.os.Build.VERSION.SDK_INT <= 17) ? true : false;
	}

}
