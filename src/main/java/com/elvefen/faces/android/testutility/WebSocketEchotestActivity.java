/*
 * Test screen that sends typed text over the shared WebSocketService and appends incoming messages
 * and errors to an output box. Service callbacks wrap the text in a Message with what = 1 and the
 * text under the "message" key. UIHandler then appends it on the main thread, so neither the
 * callbacks nor the click handler touch the output view directly.
 */
package com.elvefen.faces.android.testutility;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.push.service.WebSocketEventListener;
import com.elvefen.faces.android.push.service.WebSocketMessage;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.system.Freepp;

public class WebSocketEchotestActivity extends Activity implements WebSocketEventListener {

	private EditText input;
	private EditText output;
	private Button btnSend;
	
	/**
	 * Created during activity construction on the main thread, so its messages are handled on that
	 * thread's looper.
	 */
	private UIHandler handler = new UIHandler();

	private WebSocketService webSocketCli;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_websocket_echotest);
		//Get Element
		input = (EditText)findViewById(R.id.input_text);
		output = (EditText)findViewById(R.id.output_text);
		btnSend = (Button)findViewById(R.id.btn_sendmsg);
		//Websocket Setting
		setupWebSockSetting();
		//Click Set
		setupClickAction();
	}

	public void setupWebSockSetting() {
		
		Freepp.getConfig().getString("key.client.id", "");
		Freepp.getConfig().getString("key.token", "");
		Freepp.getConfig().getString("key.user.id", "");
		
		// Shared service instance; this activity is passed in and implements
		// WebSocketEventListener.
		webSocketCli = WebSocketService.getInstance(this);
	}
	
	public void setupClickAction() {
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				
				// Blank or whitespace-only input is not sent, though the keyboard is still hidden.
				if (TextUtils.getTrimmedLength(input.getText()) > 0) {
					Log.d("TEST ACTIVITY", "WEB SOCK SEND:" + input.getText().toString());
					
					webSocketCli.sendMessage(WebSocketMessage.MessageType.OTHERS, -1, input.getText().toString());
				}
			}
		});
	}

	@Override
	public void onReceivedMessage(String message) {		
		// Wraps the text for UIHandler instead of editing the view from this callback.
		Message msg = new Message();

		Bundle b = new Bundle();
		b.putString("message", message);
		msg.what = 1;			
		msg.setData(b);

		handler.sendMessage(msg);		
	}

	@Override
	public void onMessageError(String errorMsg) {		
		// Uses the same code 1 and "message" key as received messages, so errors are appended to
		// the output box like normal text.
		Message msg = new Message();

		Bundle b = new Bundle();
		b.putString("message", errorMsg);
		msg.what = 1;			
		msg.setData(b);

		handler.sendMessage(msg);
	}

	@Override
	public void onWebSocketDisconnected() {
		
	}
	
	private class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle data;
			String pushMsg;

			switch (msg.what) {
			// Each message goes on a new line; any other code is ignored.
			case 1:
				data = msg.getData();
				pushMsg = data.getString("message");

				output.append("\n" + pushMsg);
				break;

			default:
				break;
			}

		}

	}
}
