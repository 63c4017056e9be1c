/*
 * On a response of type 10055 or 10056, copies every camtalk contact number from the contact store
 * into CamtalkDb, passing each number as both arguments. Null responses and other types are
 * ignored.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;

import java.util.List;

public class ImportCamtalkDBImpl implements HttpCallbackListener {
	private final static String TAG = ImportCamtalkDBImpl.class.getSimpleName();
	
	private static ImportCamtalkDBImpl self = new ImportCamtalkDBImpl();
	public static synchronized ImportCamtalkDBImpl getInstance() {
		return self;
	}
	
	@Override
	public void callBackListener(ReqResponse reqResponse) {
		if (reqResponse == null) {
			return;
		}
		switch (reqResponse.getType()) {
		case 10055:
		case 10056:
			// Numbers are added one by one in list order; an empty list adds nothing.
			List<String> camList = ContactManagerImpl.getInstance().queryCamtalkContactNumbers();
			for (int i = 0; i < camList.size(); i++) {
				CamtalkDb.getInstance().addCamtalkContact(camList.get(i), camList.get(i));
			}
			break;
		}
	}
}
