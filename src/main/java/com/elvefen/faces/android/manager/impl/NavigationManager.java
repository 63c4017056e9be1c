/*
 * Forwards square-item requests to the shared HTTP kit and, as an HTTP callback listener, turns
 * the responses into stored navigation info and UI events posted to the NAVIGATION_ITEM_INFO
 * channel. A type 10207 response is parsed for its "items" field, which is saved under
 * key.navigation.info, while a type 10209 response only posts a message.
 */
package com.elvefen.faces.android.manager.impl;

import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpCallbackListener;
import com.elvefen.faces.android.http.ReqResponse;
import com.elvefen.faces.android.system.Freepp;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationManager implements HttpCallbackListener {
	
	private static NavigationManager manager;

	/**
	 * Created lazily under the class lock, so concurrent first callers still share one instance.
	 */
	public static synchronized NavigationManager getInstance() {
		if (manager == null) {
			manager = new NavigationManager();
		}
		return manager;
	}

	public String squareItemsGet() {
		return Freepp.http_kit.squareItemsGet();
	}

	public String squareItemsClick(String itemName) {
		return Freepp.http_kit.squareItemsClick(itemName);
	}

	public String downloadSquareImage(String urlStr, String squareImagePath) {
		return Freepp.http_kit.downloadSquareImage(urlStr, squareImagePath);
	}

	@Override
	public void callBackListener(ReqResponse reqResponse) {
		if (reqResponse == null) {
			return;
		}
		switch (reqResponse.getType()) {
		case 10207:
			processGetSquareItem(reqResponse);
			break;
		case 10209:
			Message msg = Message.obtain();
			msg.what = 9030207;
			UiEventCenter.post("NAVIGATION_ITEM_INFO", msg);
			break;
		}
	}

	private void processGetSquareItem(ReqResponse reqResponse) {
		int resultCode = reqResponse.getResultCode();
		String result = reqResponse.getJsonValue();
		// Any non-zero result code is dropped silently: nothing is stored and no message is
		// posted.
		if (resultCode == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				result = jsonObject.optString("items");
				// An empty JSON array is stored as an empty string so that later emptiness checks
				// treat it as no items; a missing "items" key also yields "" from optString.
				if (result.equalsIgnoreCase("[]")) {
					result = "";
				}
				String oldjsonObject = Freepp.getConfig().getString("key.navigation.info", "");
				// The show flag and the 9030208 message fire only when stored info goes from empty
				// to non-empty; e.g. stored "" with new "[{...}]" posts 9030208 then 9030206,
				// while an already non-empty stored value posts only 9030206.
				if(TextUtils.isEmpty(oldjsonObject) && !TextUtils.isEmpty(result)){
					Freepp.getConfig().put("key.navigation.show", 1);
					Message msg2 = Message.obtain();
					msg2.what = 9030208;
					UiEventCenter.post("NAVIGATION_ITEM_INFO", msg2);
				}
				// The old value must be read before this overwrite, or the first-time check above
				// would never see it empty.
				Freepp.getConfig().put("key.navigation.info", result);
				Message msg = Message.obtain();
				msg.what = 9030206;
				UiEventCenter.post("NAVIGATION_ITEM_INFO", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
