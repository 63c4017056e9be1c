/*
 * Interface that CallManager implements: it feeds push messages, intents, upload results and UI
 * commands such as dial, answer and hangup into the call state machine, and exposes that machine,
 * its state and the server host settings.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Intent;
import android.os.Handler;

import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.push.message.PushMessage;

public interface CallListener {

	void onReceivePushMessage(PushMessage pushMsg);

	void onIntentResponse(Intent intent);
	
	void onUploadCalllogResult(ReqResponse response);
	
	void bindUi(Handler handler);
	
	StateMachine getCallStateMachine();
	
	String getRsHost();

	boolean dial(String number, String via);

	void anwer();

	void hangup();
	
	void restartCallUi();

	void hold(boolean holdFlag);

	public void mute(boolean enable);

	public void sendDtmf(String digit);

	void querySignal();

	void startLocalVideo();

	public void stopLocalVideo();

	void restoreUi();

	State getCallState();
	
	void setMobileHost(String mobileIp, int mobilePort, String mecIp, int mecPort);
	
	void resetMobileHost();

}
