/*
 * Builds theme-colored selectors for buttons and text from color resource ids. Three five-entry
 * palettes, one per Type, hold resource ids that getColorId reads by a 1-based index. The *Default
 * methods ask getCurrentProfileCategoryColor for a color and return null when there is no current
 * profile. Otherwise they pass the id to the matching builder, which resolves colors through
 * Freepp.context resources. In every StateListDrawable and ColorStateList the first matching state
 * set wins, so entry order decides the result.
 */
package com.elvefen.faces.android.utility;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

public class ProfileResourceDefined 
{	
	public enum Type
	{
		MAJOR, THEME1, THEME2
	}
	
	/**
	 * Holds resource ids, not color values, so resolve them with getColor before drawing. All
	 * three palettes list the same five ids.
	 */
	public final static int MAJOR[] = {
			R.color.trgb_fff9f9f9, 
			R.color.trgb_ff777777, 
			R.color.trgb_ff6cc442, 
			R.color.trgb_ff36a72c,
			R.color.trgb_ff333333, 
		}; // Default color 
	
	public final static int THEME1[] = 
		{
				R.color.trgb_fff9f9f9, 
				R.color.trgb_ff777777, 
				R.color.trgb_ff6cc442, 
				R.color.trgb_ff36a72c,
				R.color.trgb_ff333333, 
		};


	public final static int THEME2[] = 
		{
				R.color.trgb_fff9f9f9, 
				R.color.trgb_ff777777, 
				R.color.trgb_ff6cc442, 
				R.color.trgb_ff36a72c,
				R.color.trgb_ff333333, 
		};
	
	/**
	 * The index is 1-based: getColorId(Type.THEME1, 2) returns THEME1[1]. An index of 0 or above 5
	 * throws ArrayIndexOutOfBoundsException, and a null type throws NullPointerException at the
	 * switch.
	 */
	public static int getColorId(Type type, int index)
	{
		switch (type) 
		{
		case MAJOR:
			return MAJOR[index - 1];
			
		case THEME1:
			return THEME1[index - 1];
			
		case THEME2:
			return THEME2[index - 1];
	
		// Reached only by a Type constant that has no case above.
		default:
			return 0;
		}
	}
	
	/**
	 * Returns -1 as a sentinel when there is no current profile id, and otherwise always returns
	 * the second MAJOR entry, whatever the profile is.
	 */
	private static int getCurrentProfileCategoryColor()
	{
		String profileId = Util.getCurrentProfileId();
		if (TextUtils.isEmpty(profileId)) {
			return -1;
		}
		return MAJOR[1];
	}

	/**
	 * A null result means there is no current profile, so callers keep their own styling.
	 */
	public static StateListDrawable createShapeColorSelectorDefault() {
		int colorValue = getCurrentProfileCategoryColor();
		if (-1 == colorValue) {
			return null;
		}
		return createShapeColorSelector(colorValue);
	}

	public static StateListDrawable createShapeColorSelectorDefault2() {
		int colorValue = getCurrentProfileCategoryColor();
		if (-1 == colorValue) {
			return null;
		}
		return createShapeColorSelector2(colorValue);
	}

	public static ColorStateList createTextColorSelectorDefault() {
		int colorValue = getCurrentProfileCategoryColor();
		if (-1 == colorValue) {
			return null;
		}
		return createTextColorSelector(colorValue);
	}

	public static ColorStateList createTextColorSelectorDefault2() {
		int colorValue = getCurrentProfileCategoryColor();
		if (-1 == colorValue) {
			return null;
		}
		return createTextColorSelector2(colorValue);
	}

	public static ColorStateList createTabBarTextColorSelector() {
		int colorValue = getCurrentProfileCategoryColor();
		if (-1 == colorValue) {
			return null;
		}
		return createTabBarTextColorSelector(colorValue);
	}

	/**
	 * The three state sets match enabled-and-not-pressed, enabled-and-pressed, and disabled, which
	 * together cover every state, whatever the variable names suggest.
	 */
	public static StateListDrawable createShapeColorSelector2(int colorId)
	{
		int[] colorPressed = new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled}; 
		int[] colorFocused = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
		int[] colorDefault = new int[]{-android.R.attr.state_enabled};
		
		//normal states  
		GradientDrawable GD1 = new GradientDrawable();  
		// The stroke width 2 and corner radius 6 are in pixels, so they don't scale with screen
		// density.
		GD1.setStroke(2, Freepp.context.getResources().getColor(colorId));  
		GD1.setColor(Freepp.context.getResources().getColor(colorId));  
		GD1.setCornerRadius(6); 
		
		//pressed states  
		GradientDrawable GD2 = new GradientDrawable();  
		GD2.setStroke(2, Freepp.context.getResources().getColor(colorId));  
		GD2.setColor(Freepp.context.getResources().getColor(R.color.trgb_00000000));  
		GD2.setCornerRadius(6); 
		
		//disabled shape  
		GradientDrawable GD3 = new GradientDrawable();  
		GD3.setStroke(2, Freepp.context.getResources().getColor(R.color.trgb_ff808080));  
		GD3.setColor(Freepp.context.getResources().getColor(R.color.trgb_00000000));  
		GD3.setCornerRadius(6); 
		
		StateListDrawable colorStateList = new StateListDrawable();  
		// When not pressed this shows the filled shape, and when pressed it shows the outline with
		// a transparent fill, the reverse of createShapeColorSelector.
		colorStateList.addState(colorPressed, GD1);
		colorStateList.addState(colorFocused, GD2);  
		colorStateList.addState(colorDefault, GD3);
		
		return colorStateList;
	}
	
	public static StateListDrawable createShapeColorSelector(int colorId)
	{
		int[] colorPressed = new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled}; 
		int[] colorFocused = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
		int[] colorDefault = new int[]{-android.R.attr.state_enabled};
		
		//normal states  
		GradientDrawable GD1 = new GradientDrawable();  
		GD1.setStroke(2, Freepp.context.getResources().getColor(colorId));  
		GD1.setColor(Freepp.context.getResources().getColor(R.color.trgb_00000000));  
		GD1.setCornerRadius(6); 
		
		//pressed states  
		GradientDrawable GD2 = new GradientDrawable();  
		GD2.setStroke(2, Freepp.context.getResources().getColor(colorId));  
		GD2.setColor(Freepp.context.getResources().getColor(colorId));  
		GD2.setCornerRadius(6); 
		
		//disabled shape  
		GradientDrawable GD3 = new GradientDrawable();  
		GD3.setStroke(2, Freepp.context.getResources().getColor(R.color.trgb_ff808080));  
		GD3.setColor(Freepp.context.getResources().getColor(R.color.trgb_00000000));  
		GD3.setCornerRadius(6); 
		
		StateListDrawable colorStateList = new StateListDrawable();  
		// When not pressed this shows the outline with a transparent fill, and when pressed it
		// fills with the theme color.
		colorStateList.addState(colorPressed, GD1); 
		colorStateList.addState(colorFocused, GD2);
		colorStateList.addState(colorDefault, GD3);
		
		return colorStateList;
	}

	/**
	 * Pressed or focused enabled text is white, and other enabled text takes the theme color.
	 * Disabled text is white when focused, gray when its window is focused, and otherwise takes
	 * the theme color from the empty catch-all.
	 */
	public static ColorStateList createTextColorSelector(int colorId)
	{
		int themeColor = Freepp.context.getResources().getColor(colorId);
		
		int colors[] = new int[] { Freepp.context.getResources().getColor(R.color.trgb_ffffffff),
								Freepp.context.getResources().getColor(R.color.trgb_ffffffff),
								themeColor,
								Freepp.context.getResources().getColor(R.color.trgb_ffffffff),
								Freepp.context.getResources().getColor(R.color.trgb_ff808080), 
								themeColor};
		
		// Because {state_enabled} matches any enabled view, the {state_focused} and
		// {state_window_focused} entries after it apply only to disabled views. For example, a
		// disabled view in a focused window gets gray.
		int stateSet[][] = new int[][] { new int[] {android.R.attr.state_pressed,android.R.attr.state_enabled}, 
										new int[] {android.R.attr.state_enabled,android.R.attr.state_focused},
										new int[] {android.R.attr.state_enabled}, 
										new int[] {android.R.attr.state_focused},
										new int[] {android.R.attr.state_window_focused},
										new int[] { }};
		
		return new ColorStateList(stateSet, colors);
	}
	
	/**
	 * Text that is not pressed is white, and pressed text takes colorId.
	 */
	public static ColorStateList createTextColorSelector2(int colorId)
	{		
		int stateSet[][] = new int[][] { new int[] {-android.R.attr.state_pressed}, 
										new int[] {android.R.attr.state_pressed},
										new int[] {android.R.attr.state_enabled}};
		
		int[] colors = new int[]{
								Freepp.context.getResources().getColor(R.color.trgb_ffffffff),
								Freepp.context.getResources().getColor(colorId),
								Freepp.context.getResources().getColor(R.color.trgb_ff808080)};
		
		return new ColorStateList(stateSet, colors);
	}
	
	/**
	 * Selected wins over pressed because it is listed first. A selected tab shows colorId, an
	 * unselected tab that is not pressed shows translucent white, and a pressed unselected tab
	 * shows themeColor, which resolves the same colorId.
	 */
	public static ColorStateList createTabBarTextColorSelector(int colorId)
	{
		int stateSet[][] = new int[][] {new int[] {android.R.attr.state_selected},
								new int[] {-android.R.attr.state_pressed},
								new int[] {android.R.attr.state_pressed}};
		int translucentWhite = Freepp.context.getResources().getColor(R.color.trgb_14ffffff);
		int themeColor = Freepp.context.getResources().getColor(colorId);
				
		int[] colors = new int[] {Freepp.context.getResources().getColor(colorId),
								translucentWhite, 
								themeColor};
				
		return new ColorStateList(stateSet, colors);

	}

}
