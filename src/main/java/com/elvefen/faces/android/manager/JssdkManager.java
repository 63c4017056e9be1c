/*
 * Fetches a ticket and public key for a JS SDK page and hands the result to a CompletionHandler.
 * requestTicketPublicKey stores the handler in a static field, pushes the command and records its
 * tag. callBackListener accepts only pending tags with the expected request id and passes them to
 * the handler method, which turns the reply into JSON whose state is ok or fail.
 */
package com.elvefen.faces.android.manager;

import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetTicketPublicKey;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.jssdk.CompletionHandler;
import com.elvefen.faces.android.utility.jssdk.JsApi_Impl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSSDK management
 * 
 */
public class JssdkManager implements NIMHttpCallbackListener {
	
	private static final String TAG = JssdkManager.class.getSimpleName();
	
	private static final JssdkManager mInstance = new JssdkManager();
	
	private Map<Integer, Command> mRequestCommandMap = new HashMap<Integer, Command>();
	
	/**
	 * Shared by all requests: a second request made before the first reply replaces the handler,
	 * so both replies go to the latest caller.
	 */
	public static CompletionHandler callback_handler;

	public static JssdkManager getInstance() {
		return mInstance;
	}

	private JssdkManager() {
		
	}

	/**
	 * get ticket and publicKey; the result is passed to the given handler
	 * 
	 * @param callback handler that receives the result
	 * @param appId app id
	 * @param appKey app key
	 */
	public void requestTicketPublicKey(CompletionHandler callback, String appId, String appKey) {
		JssdkManager.callback_handler = callback;
		Command command = new GetTicketPublicKey(appId, appKey);
		CommandManager.getInstance().pushCommand(command);
		mRequestCommandMap.put(command.getTag(), command);
	}

	/**
	 * 监听JSSDK消息回复
	 */
	@Override
	public void callBackListener(NIMReqResponse response) {
		if (response != null && mRequestCommandMap.containsKey(response.getTag())) {
			Print.d(TAG, "tag : " + response.getTag());
			mRequestCommandMap.remove(response.getTag());
			if (response.getRequestId() == 10139) {
				handleGetTicketPublicKeyResponse(response);
			}
		}
	}

	/**
	 * 处理JSSDK获取Ticket的回复
	 * 
	 * @param response
	 */
	private void handleGetTicketPublicKeyResponse(NIMReqResponse response) {
		Print.d(TAG, "handleGetTicketPublicKeyResponse");
		JSONObject jssdkre = new JSONObject();
		try {
			// If the body is not valid JSON, the empty object is kept, so the handler still gets a
			// reply that carries only the state.
			jssdkre = new JSONObject(response.getResult().getValue());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String type = response.getResult().getType();
		int type_id = -1;
		// Only GetTicketPublicKey.Success leads to ok; Denied, Invalid, NoValidPublicKey and any
		// unknown type all end in fail, for example Denied gives type_id 1 and then state fail.
		switch (type) {
		case "GetTicketPublicKey.Success":
			type_id = 0;
			break;
		case "GetTicketPublicKey.Denied":
			type_id = 1;
			break;
		case "GetTicketPublicKey.Invalid":
			type_id = 2;
			break;
		case "GetTicketPublicKey.NoValidPublicKey":
			type_id = 3;
			break;
		default:
			break;
		}
		switch (type_id) {
		case 0:
			try {
				jssdkre.put("state", "ok");
				Print.d(TAG, "response:" + jssdkre);
				JsApi_Impl.handlerComplete(callback_handler, jssdkre);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			try {
				jssdkre.put("state", "fail");
				Print.d(TAG, "response:" + jssdkre);
				JsApi_Impl.handlerComplete(callback_handler, jssdkre);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

}
