/*
 * Runs a cloud update through the adapter on a background thread. When the adapter returns 1, it
 * sends handler message 1 and then updates the signatures. Unless cancelled, it always ends by
 * sending message 2 with the result code in arg2.
 */
package com.ralsavo.antivirus.sdk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralsavo.utility.SCSAdapter;

public class UpdateAsyncTask extends AsyncTask<Void, Void, Integer> {
    private Context context;
    private SCSAdapter scsAdapter;
	
    private Handler handler;

    public UpdateAsyncTask(Context context, SCSAdapter scsAdapter, Handler handler) {
    	this.context = context;
    	this.scsAdapter = scsAdapter;
    	this.handler = handler;
    }
    
	@Override
	protected Integer doInBackground(Void... params) {
		// Stays -1 when the license check fails, cancellation comes first, or the adapter call
		// throws.
		int errCode = -1;
		
		if (scsAdapter.checkLicense(context) && !isCancelled()) {
			try {
                errCode = (Integer)scsAdapter.cloudImplement(context, handler);
                if ((errCode == 1) && !isCancelled()){
                    Message msg = handler.obtainMessage(1, -1, -1);
                    handler.sendMessage(msg);
                    // Update signatures
                    if (!SDKManager.updateSignature(context)) {
                            // 4 marks a failed signature update after the adapter returned 1.
                            errCode = 4;
                    }
                }
            } 
            catch (Exception e) {
                    e.printStackTrace();
            }
		}

		// Send result back if it was NOT aborted
		if (!isCancelled()) {
            Message msg = handler.obtainMessage(2, -1, errCode);
            handler.sendMessage(msg);
		}
		return errCode;
	}
}
