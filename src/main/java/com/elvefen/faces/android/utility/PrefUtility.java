/*
 * Stores app settings as typed values in the private SharedPreferences file "PREF_DATA", with one
 * fixed key per setter/getter pair. Each setter commits synchronously, blocking the calling thread
 * until the write finishes, and ignores the boolean result. Each getter reads the same file and
 * key. String getters return "" and the boolean getter returns false when the key is absent, so an
 * unset value can't be told from a stored empty one.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtility {

	/**
	 * Setter and getter share the key literal, so renaming it on one side alone makes the getter
	 * fall back to "".
	 */
	public static void setLionicExpiryDate(Context context, String lionicExpiryDate) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		// A null value passed to putString removes the key, which then reads back as "".
		settings.edit().putString("LIONIC_EXPIRY_DATE", lionicExpiryDate).commit();
	}
	
	public static String getLionicExpiryDate(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_EXPIRY_DATE", "");
	}

	public static void setLionicModel(Context context, String lionicModel) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString("LIONIC_MODEL", lionicModel).commit();
	}
	
	public static String getLionicModel(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_MODEL", "");
	}

	public static void setLionicSSN(Context context, String lionicSSN) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString("LIONIC_SSN", lionicSSN).commit();
	}
	
	public static String getLionicSSN(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_SSN", "");
	}

	public static void setLionicTicket(Context context, String lionicTicket) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString("LIONIC_TICKET", lionicTicket).commit();
	}
	
	public static String getLionicTicket(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_TICKET", "");
	}

	/**
	 * The node address and port are kept as separate strings, and nothing here parses or validates
	 * them.
	 */
	public static void setLionicUfnNodeIp(Context context, String lionicUfnNodeIp) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString("LIONIC_UFN_NODE_IP", lionicUfnNodeIp).commit();
	}
	
	public static String getLionicUfnNodeIp(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_UFN_NODE_IP", "");
	}

	/**
	 * The port is stored as text, so callers parse it and must handle "" when it is unset.
	 */
	public static void setLionicUfnNodePort(Context context, String lionicUfnNodePort) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString("LIONIC_UFN_NODE_PORT", lionicUfnNodePort).commit();
	}
	
	public static String getLionicUfnNodePort(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString("LIONIC_UFN_NODE_PORT", "");
	}

    public static void setLionicPcPolicy(Context context, String lionicPcPolicy) {
        SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit().putString("LIONIC_PC_POLICY", lionicPcPolicy).commit();
    }

    public static String getLionicPcPolicy(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        return settings.getString("LIONIC_PC_POLICY", "");
    }

	public static void setSyncUpSettingsState(Context context, boolean syncUpSettingsState) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putBoolean("SYNC_UP_SETTINGS_STATE", syncUpSettingsState).commit();
	}

	/**
	 * Returns false both when false was stored and when nothing was ever set.
	 */
	public static boolean getSyncUpSettingsState(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getBoolean("SYNC_UP_SETTINGS_STATE", false);
	}

    /**
     * The JSON text is stored exactly as given, with no parsing or validation.
     */
    public static void setUrlBlockStateJson(Context context, String urlBlockStates) {
        SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit().putString("URL_BLOCK_STATE", urlBlockStates).commit();
    }

    /**
     * An empty string comes back when nothing is stored, and that is not valid JSON, so callers
     * check for it before parsing.
     */
    public static String getUrlBlockStateJson(Context context) {
        SharedPreferences settings = context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        return settings.getString("URL_BLOCK_STATE", "");
    }
}
