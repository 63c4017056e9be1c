/*
 * Builds the account activation command. It is posted to "/rest/sys" and skips the token check,
 * since no token exists yet. Unlike the other commands, the returned object has no uid, tok or
 * "req" wrapper, only cid, tag and cmd. Activation is proved by sending a fresh nonce together
 * with the SHA-256 hash of a string made from uid, nonce and info; info itself is never put into
 * the JSON. A failure at any step returns null.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.RandomUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;

import org.json.JSONObject;

public class Activate extends Command
{
	private final static String TAG = Activate.class.getSimpleName();
	private String info;
	private String uid;
	
	public Activate(String info, String uid)
	{
		super();
		this.info = info;
		this.uid = uid;
		// Replaces the base host path so this request goes to the system endpoint instead of the
		// default one.
		this.apiHost = "/rest/sys";
	}

	@Override
	public int getApiType() {
		return HttpUiMessage.TYPE_ACTIVATE;
	}
	
	@Override
	protected boolean needTokenCheck() {
		return false;
	}

	@Override
	public JSONObject buildCommand() {

    	JSONObject command = null;
    	
    	try {
    		// Activation secret: SHA-256 of "nim:" + uid + nonce + info
    		String nonce = RandomUtil.generatePassword(21);
    		// Parts are joined with no separators: uid "u1", nonce "abc" and info "x" give the
    		// hash input "nim:u1abcx".
    		String value = "nim:" + uid + nonce + info;
    		
    		String SHA256Secret = CryptoHelper.hash(value, "SHA-256");
    		
    		Print.d(TAG, "uid :" + uid + " NONCE : " + nonce);
    		
        	command = new JSONObject();
        	
        	command.put("cid", Util.getClientID(Freepp.context));
    		command.put("tag", getTag());
 
    		
    		JSONObject actToken = new JSONObject();
    		actToken.put("nonce", nonce);
    		actToken.put("secret", SHA256Secret);
    		
        	JSONObject cmdValue = new JSONObject();
        	cmdValue.put("uid", uid);
        	cmdValue.put("actToken", actToken);

        	JSONObject cmdContent = new JSONObject();
        	cmdContent.put("type", "Activate");
        	cmdContent.put("value", cmdValue);

            command.put("cmd", cmdContent);
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Null here tells the caller the command could not be built.
    		return null;
    	}
    	
		return command;
	}

	@Override
	public String getType() {
		return Activate.class.getSimpleName();
	}


}
