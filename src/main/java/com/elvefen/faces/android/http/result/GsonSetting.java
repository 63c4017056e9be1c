/*
 * Gson-mapped wrapper that fills its field from the JSON key "setting".
 */
package com.elvefen.faces.android.http.result;

import com.google.gson.annotations.SerializedName;

public class GsonSetting {
	@SerializedName("setting")
	private Setting setting;
	
	public class Setting {
		
	}
}
