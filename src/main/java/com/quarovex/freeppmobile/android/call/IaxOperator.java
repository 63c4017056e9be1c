/*
 * Turns call-control actions into numbered messages sent through Freepp.daemInterface.sendMessage.
 * Each message carries an int argument and, where needed, a Bundle whose "content" key holds a
 * comma-joined string. Every method sends only when Freepp.serviceConnection is non-null and
 * otherwise does nothing. A RemoteException is logged and swallowed, so callers get no sign that a
 * message was lost. Account fields are read from CallUtil.getAccount() each time a payload is
 * built, so they reflect the account at call time.
 */
package com.quarovex.freeppmobile.android.call;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

public class IaxOperator {

	private static final String TAG = "IaxOpeartor";
	
	
	/**
	 * Sends 80008 with content "number,freeppId" from the current account; the payload is built
	 * even when no service connection exists.
	 */
	public static void setCallerId(){
		Account account = CallUtil.getAccount();
		StringBuffer buf = new StringBuffer();
		buf.append(account.number).append(",");
		buf.append(account.freeppId);
		Bundle data = new Bundle();
		data.putString("content", buf.toString());
		
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80008, 0, data);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}

	/**
	 * Posts 80020 with arg 0 and no Bundle; nothing comes back to the caller.
	 */
	public static final void queryVideoSignalLevel() {
		
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80020, 0, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
	
	}
	/**
	 * Same shape as the video query but with message 80009.
	 */
	public static final void querySignalLevel() {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80009, 0, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
	
	
	
	/**
	 * Payload order is freeppId,password,server,number. The receiver splits on commas, so the
	 * password goes Uri-encoded and no other field may contain a comma.
	 */
	public static void startVeRegisteration(String rsServerIpAndPort) {
		// Example: freeppId 42, password "a,b", server "srv" and number 100 give
		// "42,a%2Cb,srv,100", so the encoded comma cannot split the password field.
		Account mAccount = CallUtil.getAccount();
		
		StringBuffer buf = new StringBuffer();
		buf.append(mAccount.freeppId).append(",");
		buf.append(Uri.encode(mAccount.password)).append(",");
		buf.append(rsServerIpAndPort).append(",");
		buf.append(mAccount.number);
		
		Bundle data = new Bundle();
		data.putString("content", buf.toString());
		
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80000, 0, data);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
	
	

	/**
	 * Builds the same 80000 payload as the overload above, but takes the server field from
	 * CallManager.getInstance().getRsHost() instead of a parameter.
	 */
	public static void startVeRegisteration() {
		Account mAccount = CallUtil.getAccount();
		
		StringBuffer buf = new StringBuffer();
		buf.append(mAccount.freeppId).append(",");
		buf.append(Uri.encode(mAccount.password)).append(",");

		buf.append(CallManager.getInstance().getRsHost()).append(",");
		buf.append(mAccount.number);
		
		Bundle data = new Bundle();
		data.putString("content", buf.toString());
		
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80000, 0, data);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
	
	/**
	 * Sends 80001 with no payload; the registration code 80000 and this one differ only in the
	 * last digit.
	 */
	public static void stopVeRegisteration(){
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80001, 0, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}


	/**
	 * Sends 80017 with no payload, so no volume value travels with it.
	 */
	public static void changeSoftVolume() {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80017, 0, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
	
	/**
	 * Fields go in this order: own freeppId, Uri-encoded own password, callee freeppId, callee
	 * host, callee number, callId and ext. Only the password is encoded, so a comma in any other
	 * field would shift every later field for a reader that splits on commas.
	 */
	public static void doVeDial(String freeppId, String calleeRsHost,
			String calleeNumber, String callId, String ext) {
		Account mAccount = CallUtil.getAccount();
		StringBuilder buf = new StringBuilder();
		
		buf.append(mAccount.freeppId).append(",");
		buf.append(Uri.encode(mAccount.password)).append(",");
		buf.append(freeppId).append(",");
		buf.append(calleeRsHost).append(",");
		buf.append(calleeNumber).append(",");
		buf.append(callId).append(",");
		buf.append(ext);
		
		Bundle  data = new Bundle();
		data.putString("content", buf.toString());
		
		if(Freepp.serviceConnection != null){
			try {
				Freepp.daemInterface.sendMessage(80002, 0, data);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
		}
		

	}


	/**
	 * Sends 80004 with no payload.
	 */
	public static void doVeAnser() {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80004, 0, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}

	/**
	 * Sends 80003, which sits between the dial (80002) and answer (80004) codes.
	 */
	public static void doVeHangup() {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80003, 0, null);
			} catch (RemoteException e) {
				Print.i("IaxOpeartor", "doHangup");
			}
			
		}
	
	}

	/**
	 * The hold value travels as the message's int argument (80005), not in a Bundle; the accepted
	 * values are decided by the receiving service.
	 */
	public static void setVeHold(int hold) {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80005, hold, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}

	/**
	 * Like setVeHold, the mute value is the int argument, here of message 80006.
	 */
	public static void setVeMute(int mute) {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80006, mute, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}

	/**
	 * The digit string goes into "content" as given, with no encoding or check, under message
	 * 80007.
	 */
	public static void sendDtmf(String digit) {
		Bundle data = new Bundle();
		data.putString("content", digit);

		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80007, 0, data);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
	/**
	 * Passes flag as the int argument of 80023.
	 */
	public static void setVideoEnableFlag(int flag) {
		if(Freepp.serviceConnection != null){
			
			try {
				Freepp.daemInterface.sendMessage(80023, flag, null);
			} catch (RemoteException e) {
				Print.i(TAG, "");
			}
			
		}
		
	}
}
