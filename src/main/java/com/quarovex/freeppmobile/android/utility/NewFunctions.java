/*
 * Stores per-feature "new" badges as bits of one long under key.new.function in Freepp's config. A
 * set bit hides the badge and a clear bit shows it, so the default 0 shows every badge.
 */
package com.quarovex.freeppmobile.android.utility;

import com.quarovex.freeppmobile.android.system.Freepp;

public class NewFunctions {
    /**
     * Each constant is a distinct single bit, so the constants can be combined with OR.
     */
    public static final int FREEPP_DEVICE_IN_SETTING = 0X01;
    public static final int FREEPP_DEVICE_IN_CONTACT = 0X01 << 1;
    
    public static final int IS_HAVE_NEW_STICKER      = 0X01 << 2;
	
	/**设置为不显示*/
	public static void hideNewFunction(int type){
	    long functions = Freepp.getConfig().getLong("key.new.function", 0);
	    // Each call reads, changes and writes the whole mask back.
	    long newfunctions = functions | type;
	    Freepp.getConfig().put("key.new.function", newfunctions);
	}
	
	/**设置为显示*/
	public static void setShowNewFuction(int type){
	    long functions = Freepp.getConfig().getLong("key.new.function", 0);
	    long newfunctions = functions & ~type;
	    Freepp.getConfig().put("key.new.function", newfunctions);
	}
	
	/**是否显示New*/
	public static boolean isShowNewFuction(int type){
	    long functions = Freepp.getConfig().getLong("key.new.function", 0);
	    long result = functions & type;
	    // Example: mask 0b101 with type 0b100 gives 4, so the badge is not shown; with type 0b010
	    // it gives 0, so it is shown.
	    return result > 0 ? false : true;
	}
	
}
