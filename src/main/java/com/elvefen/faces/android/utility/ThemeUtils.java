/*
 * Supplies the per-profile theme palette: two parallel arrays of color entries (main and sub), an
 * array of avatar indicator drawables, and helpers that tint drawables or build state-dependent
 * selectors. Each color entry is a string holding either a decimal color resource id or a literal
 * color string. The built-in arrays hold resource ids, and when UpgradeManager's IS_INSTALL_TOOL
 * flag is set a JSON file at PATH can replace them. The index-based getters take the current
 * profile's color index from getCurrentIndex, look the entry up in the active array and resolve it
 * through ContextCompat.getColor or Color.parseColor.
 */
package com.elvefen.faces.android.utility;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeUtils {
	/**
	 * Built once at class load from SDCardUtil.getESDString(); PATH is the JSON file read by
	 * loadJSONFromFile.
	 */
	public final static String ROOT_PATH = String.format("%s%s",SDCardUtil.getESDString(),"/faces/mobile/");
	public final static String PATH = ROOT_PATH+"colors.faces";
	public final static String JSON_KEY_COLORS = "colors";
	public final static String JSON_KEY_SUB_COLORS = "sub_colors";
	/**
	 * Resource ids are kept as decimal strings so this array has the same element type as arrays
	 * parsed from the JSON file; the getters turn them back into ints with Integer.parseInt.
	 */
	private static String[] profileColorArray = new String[]{
		  	"" + R.color.theme_color_1,
	        "" + R.color.theme_color_2,
	        "" + R.color.theme_color_3,
	        "" + R.color.theme_color_4,
	        "" + R.color.theme_color_5,
	        "" + R.color.theme_color_6,
	        "" + R.color.theme_color_7,
	        "" + R.color.theme_color_8,
	        "" + R.color.theme_color_9,
	        "" + R.color.theme_color_10,
	        "" + R.color.theme_color_11	        
	};
	/**
	 * When IS_INSTALL_TOOL is set, the first call that finds a non-empty file parses its "colors"
	 * array and caches it in profileColorArrayFromFile, and later calls return that cache. If the
	 * file is missing, empty or lacks the key, nothing is cached, so every call reads the file
	 * again and returns the built-in array.
	 */
	public static String[] getProfileColorArray(){
		if(UpgradeManager.getInstance().IS_INSTALL_TOOL){
			if(profileColorArrayFromFile != null){
				return profileColorArrayFromFile;
			}else{
				String JsonStr = loadJSONFromFile();
				if(!TextUtils.isEmpty(JsonStr)){
					return parseColorFromJson(JsonStr,JSON_KEY_COLORS);
				}else{
					return profileColorArray;
				}
			}
		}else{
			return profileColorArray;
		}	
		
	}
	/**
	 * The same index selects the main and the sub color of one theme, so both built-in arrays have
	 * 11 entries.
	 */
	private static String[] profileSubColorArray = new String[]{
		  	"" + R.color.theme_sub_color_1,
	        "" + R.color.theme_sub_color_2,
	        "" + R.color.theme_sub_color_3,
	        "" + R.color.theme_sub_color_4,
	        "" + R.color.theme_sub_color_5,
	        "" + R.color.theme_sub_color_6,
	        "" + R.color.theme_sub_color_7,
	        "" + R.color.theme_sub_color_8,
	        "" + R.color.theme_sub_color_9,
	        "" + R.color.theme_sub_color_10,
	        "" + R.color.theme_sub_color_11
	};
	/**
	 * Same lookup and caching as getProfileColorArray, using the "sub_colors" key and
	 * profileSubColorArrayFromFile.
	 */
	public static String[] getProfileSubColorArray(){
		if(UpgradeManager.getInstance().IS_INSTALL_TOOL){
			if(profileSubColorArrayFromFile != null){
				return profileSubColorArrayFromFile;
			}else{
				String JsonStr = loadJSONFromFile();
				if(!TextUtils.isEmpty(JsonStr)){
					return parseColorFromJson(JsonStr,JSON_KEY_SUB_COLORS);
				}else{
					return profileSubColorArray;
				}
			}
		}else{
			return profileSubColorArray;
		}	
		
	}
	/**
	 * Created during class initialization, so Freepp.context must already be set when ThemeUtils
	 * is first used.
	 */
	private static Drawable[] profileDraawableArray = new Drawable[]{
		ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator),
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator1),
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator2),
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator3),
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator4),
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator5),  
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator6),  
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator7),  	  
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator8), 
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator9),   	  
        ContextCompat.getDrawable(Freepp.context, R.drawable.sidebar_avatar_indicator10)
	};
	/**
	 * Returns the same Drawable instances on every call, so a color filter set on one of them is
	 * seen by every holder of that instance.
	 */
	public static Drawable[] getProfileDraawableArray(){
		return profileDraawableArray;
	}
	private static String[] profileColorArrayFromFile = null;
	private static String[] profileSubColorArrayFromFile = null;
	/**
	 * Copies the array under key into a String array, each element through optString, and stores
	 * it in that key's cache field. Example: {"colors":["#FF0000","#00FF00"]} with key "colors"
	 * yields {"#FF0000","#00FF00"}, which getColorByIndex resolves with Color.parseColor. A
	 * missing key returns the matching built-in array without caching it; a JSON syntax error
	 * returns profileColorArray.
	 */
	private static String[] parseColorFromJson(String JsonStr,String key){
		String[] mString = null;
		try {
			JSONObject jsonObject = new JSONObject(JsonStr);
			JSONArray jsonArray = jsonObject.optJSONArray(key);
			if (jsonArray == null) {
				return key.equals(JSON_KEY_COLORS)?profileColorArray:profileSubColorArray;
			}
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.optString(i));
			}
			mString = list.toArray(new String[0]);
			if(key.equals(JSON_KEY_COLORS)){
				profileColorArrayFromFile = mString;
				return profileColorArrayFromFile;
			}else if(key.equals(JSON_KEY_SUB_COLORS)){
				profileSubColorArrayFromFile = mString;
				return profileSubColorArrayFromFile;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return profileColorArray;
	}
	/**
	 * Reads the whole file in a single read sized by available() and decodes it as UTF-8; returns
	 * null if the file does not exist or an I/O exception is caught.
	 */
	private static String loadJSONFromFile() {  
	    String TextLine = null;  
	    InputStream inputStream = null; 
	    File file = new File(PATH);
	    if(!file.exists()){
	    	return null;
	    }
	    try {
			inputStream = new FileInputStream(PATH);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			TextLine = new String(buffer, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}     
	    return TextLine;  
	}
	
	/**
	 * An index outside the array is clamped to 0, for both the resource path and the literal-color
	 * fallback.
	 */
	public static int getColorByIndex(int index){
		int i = index;
		int result;
		try{
			if(i >= getProfileColorArray().length || index < 0){
				i = 0;
			}
			// A decimal entry is treated as a color resource id and resolved against
			// Freepp.context; any other entry makes parseInt throw, and the catch parses it as a
			// literal color such as "#RRGGBB".
			result = Integer.parseInt(String.valueOf(getProfileColorArray()[i]));
			int colorId = ContextCompat.getColor(Freepp.context, result);
			return colorId;
		}catch (NumberFormatException e){
			return Color.parseColor(getProfileColorArray()[i]);
		}		
		
	}
	/**
	 * Color for the current profile's theme index.
	 */
	public static int getColorByIndex(){
		return getColorByIndex(getCurrentIndex());
	}
	/**
	 * Returns the raw resource id, so the entry at getCurrentIndex must be a decimal id; there is
	 * no clamping and no literal-color fallback, and a literal entry makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int getColorIdByIndex(){
		return Integer.parseInt(String.valueOf(getProfileColorArray()[getCurrentIndex()]));		
	}
	/**
	 * Like getColorByIndex, an index outside the array is clamped to 0.
	 */
	public static int getSubColorByIndex(int index){
		int i = index;
		int result;
		try{
			if(i >= getProfileSubColorArray().length || index < 0){
				i = 0;
			}
			// Same resolution as getColorByIndex: a decimal entry is a resource id, anything else
			// is parsed as a literal color in the catch.
			result = Integer.parseInt(String.valueOf(getProfileSubColorArray()[i]));
			int colorId = ContextCompat.getColor(Freepp.context, result);
			return colorId;
		}catch (NumberFormatException e){
			return Color.parseColor(getProfileSubColorArray()[i]);
		}		
	}
	public static int getSubColorByIndex(){
		return getSubColorByIndex(getCurrentIndex());
	}
	/**
	 * Same precondition as getColorIdByIndex, applied to the sub-color array.
	 */
	public static int getSubColorIdByIndex(){
		return Integer.parseInt(String.valueOf(getProfileSubColorArray()[getCurrentIndex()]));
	}
	/**
	 * Clamps the index like the color getters; the drawable array is never replaced from the file.
	 */
	public static Drawable getDrawableByIndex(int index){
		int i = index;
		if(i >= getProfileDraawableArray().length || index < 0){
			i = 0;
		}
		return getProfileDraawableArray()[i];
	}
	/**
	 * SRC_ATOP paints the color over the drawable's pixels while keeping their alpha, so the shape
	 * stays and only its color changes.
	 */
	public static void applyColor(int color,Drawable drawable){
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP); 
	}
	/**
	 * A null drawable is ignored; the color comes from the current profile's index.
	 */
	public static void applyColorByIndex(Drawable drawable){
		if(drawable == null){
			return;
		}
		drawable.setColorFilter(getColorByIndex(), PorterDuff.Mode.SRC_ATOP); 
	}
	public static void applySubColorByIndex(Drawable drawable){
		if(drawable == null){
			return;
		}
		drawable.setColorFilter(getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP); 
	}
	
	/**
	 * Looks up the profile for Util.getCurrentProfileId(), falls back to the entry returned by
	 * get(0), and returns that profile's color index; if there is no profile collection or no
	 * profile, it returns 0.
	 */
	public static int getCurrentIndex() {
		if (NIMProfileManager.getInstance().getCurrentLocalProfiles() == null) { return 0; }
		int index = 0;
		MyProfile mProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
				.get(Util.getCurrentProfileId());
		if (mProfile != null) {
			index = mProfile.getColorIndex();
		} else {
			mProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(0);
			if (mProfile != null) {
				index = mProfile.getColorIndex();
			} else {
				index = 0;
			}
		}
		// Any value outside 0 to 10, the range of the 11 built-in entries, is reset to 0 after a
		// toast.
		if (index >= 11||index < 0) {
			Print.toast("The color index is equals 7.");
			index = 0;
		}
		return index;
	}
	
	/*
	 * check the color index
	 */
	public static int checkColorIndex(int inputIndex){
		// Only the upper bound is checked: 11 or more becomes 0, and a negative input is returned
		// unchanged.
		int index = inputIndex;
		if (index >= 11) {
			Print.toast("The color index is equals 7.");
			index = 0;
		}
		return index;
	}
	
	/**
	 * StateListDrawable uses the first added state set that matches. Pressed or selected enabled
	 * views get pressed, focused enabled views get normal, and any other enabled view gets d. The
	 * later sets are reached only by disabled views and are tried in order: focused gives normal,
	 * window-focused gives grey, selected gives pressed, and the empty set gives d as the
	 * catch-all.
	 */
	public static StateListDrawable newSelector(Drawable d, Drawable pressed,Drawable normal ,Drawable grey) {
	    StateListDrawable bg = new StateListDrawable();
	    bg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
	    bg.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, pressed);
	    bg.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, normal);
	    bg.addState(new int[]{android.R.attr.state_enabled}, d);
	    bg.addState(new int[]{android.R.attr.state_focused}, normal);
	    bg.addState(new int[]{android.R.attr.state_window_focused}, grey);
	    bg.addState(new int[]{android.R.attr.state_selected}, pressed);
	    bg.addState(new int[]{}, d);
	    bg.addState(new int[0], d);
	    return bg;
	}
	
	/**
	 * ColorStateList also takes the color of the first matching state set. Pressed or selected
	 * enabled views get secondary, enabled and focused views get tertiary, and other enabled views
	 * get primary. For disabled views, focused gives tertiary and window-focused gives grey.
	 */
	public static ColorStateList createColorStateList(int primary,int secondary, int tertiary,int grey) {
	    int[] colors = new int[] {
	            secondary,         
	            secondary,
	            tertiary,
	            primary,
	            tertiary,
	            grey,
	            primary,
	            secondary,         
	            tertiary,
	            primary,
	            grey,
	            primary,
	    };
	    int[][] states = new int[][] {
	            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
	            new int[]{android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_focused},
	            new int[]{android.R.attr.state_window_focused},
	            new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
	            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
	            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
	    };
	    return new ColorStateList(states, colors);
	}
}
