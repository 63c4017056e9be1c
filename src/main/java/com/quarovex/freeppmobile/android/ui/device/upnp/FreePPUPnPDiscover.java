/*
 * Runs UPnP device discovery with a cybergarage ControlPoint on its own HandlerThread and reports
 * progress to one UPnPSearchListener. start() must run before search(), since search() posts to
 * the handler that start() creates. Each search registers this object for device and SSDP
 * callbacks, starts the control point and searches. It then blocks the worker thread for six
 * seconds while responses arrive, and finally unregisters and stops the control point.
 * getDeviceList reads the control point's current devices into UpnpDeviceInfor entries and
 * converts each reported number to E.164 with the current account's country code.
 */
package com.quarovex.freeppmobile.android.ui.device.upnp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

@SuppressLint("HandlerLeak")
public class FreePPUPnPDiscover implements DeviceChangeListener, SearchResponseListener{
	private String TAG = this.getClass().getSimpleName();
	/**
	 * onPreStartSearch and endSearch run on the worker thread, not the main thread; when null,
	 * nobody is told.
	 */
	private UPnPSearchListener listener;
	private static final int SEARCH = 2;
	private HandlerThread looperThread;
	private ProcessRequestHandler handler;
	
	private ControlPoint mControlPoint;

	public FreePPUPnPDiscover() {
		mControlPoint = new ControlPoint();
	}
	
	public void setChangeListener(UPnPSearchListener changeListener) {
		listener = changeListener;
	}
	
	/**
	 * Creates a fresh worker thread and handler on each call.
	 */
	public void start() {
		looperThread = new HandlerThread("FreeppDiscover");
		looperThread.start();
		handler = new ProcessRequestHandler(looperThread.getLooper());
	}
	
	
	public void stop() {
		if(looperThread != null) {
			// Queued searches are dropped; quit() does not interrupt a search already sleeping,
			// which still finishes and calls endSearch.
			handler.removeMessages(SEARCH);
			looperThread.quit();
			looperThread = null;
		}
	}
	
	public void search() {
		// Removing the pending message first turns repeated calls into a single queued search; a
		// search already running is not affected.
		handler.removeMessages(SEARCH);
		handler.sendEmptyMessage(SEARCH);
	}
	
	/**
	 * Only logs the device's description fields at info level and changes no state.
	 */
	public void printDevice(Device dev) {
		boolean expired = dev.isExpired(); 
		String type = dev.getDeviceType();
		String friendlyName = dev.getFriendlyName();
		String manuFacture = dev.getManufacture();
		String manfactUrl = dev.getManufactureURL();
		String descriptionFilePath = dev.getDescriptionFilePath();
		String udn = dev.getUDN();
		String urlBase = dev.getURLBase();
		long timeStamp = dev.getTimeStamp();
		
		String modeName = dev.getModelName();
		String modeDes = dev.getModelDescription();
		String modeNumber = dev.getModelNumber();
		String modeUrl = dev.getModelURL();
		String seriaNumber = dev.getSerialNumber();
		String presentationUrl = dev.getPresentationURL();
		String location = dev.getLocation();

		Log.i(TAG, "DeviceType = " + type);
		Log.i(TAG, "FriendlyName = " + friendlyName);
		Log.i(TAG, "ModelURL = " + modeUrl);
		Log.i(TAG, "ModelDescription = " + modeDes);
		Log.i(TAG, "ModelNumber = " + modeNumber);
		Log.i(TAG, "ModelName = " + modeName);
		Log.i(TAG, "Manufacture = " + manuFacture);
		Log.i(TAG, "ManufactureURL = " + manfactUrl);
		Log.i(TAG, "DescriptionFilePath = " + descriptionFilePath);
		Log.i(TAG, "UDN = " + udn);
		Log.i(TAG, "URLBase = " + urlBase);
		Log.i(TAG, "SerialNumber = " + seriaNumber);
		Log.i(TAG, "presentationUrl = " + presentationUrl);
		Log.i(TAG, "Location = " + location);
		
		Log.i(TAG, "TimeStamp = " + timeStamp);
		Log.i(TAG, "expired = " + expired);
	}
	
	public void clear() {
		mControlPoint.clear();
	}
	
	/**
	 * Builds a new list on each call from whatever the control point holds now; e164Number stays
	 * null when the device gives no number or there is no current account.
	 */
	public List<UpnpDeviceInfor> getDeviceList() {
		List<UpnpDeviceInfor> deviceInfor = new ArrayList<UpnpDeviceInfor>();
		
		DeviceList list = mControlPoint.getDeviceList();

		for (Device device : list) {
			
			UpnpDeviceInfor infor = new UpnpDeviceInfor();
			
			//设备返回可能是本地号码，也可能是e164，这边统一转为e164格式
			String number = device.getMobileNumber();
			Print.i(TAG, "number = " + number);
			if (!TextUtils.isEmpty(number)) {
				Account account = AccountManager.getInstance().getCurrentAccount();
				if (null != account) {
					infor.e164Number = E164Util.getInstance().convertToE164(number, account.countryCode);
				}
			}
			
			infor.friendlyName = device.getFriendlyName();
			infor.facture = device.getManufacture();
			infor.mobileNumber = number;
			infor.settingUrl = device.getPresentationURL();
			infor.udn = device.getUDN();
			// The address comes from the SSDP packet that announced the device, not from its
			// description.
			infor.ip = device.getSSDPPacket().getRemoteAddress();
			
			deviceInfor.add(infor);
		}
		
		return deviceInfor;
	}

	/**
	 * Runs on looperThread, so the six-second sleep in a search never stalls the main thread.
	 */
	private class ProcessRequestHandler extends Handler {
		ProcessRequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH:
				
				if(listener != null) {
					listener.onPreStartSearch();
				}

				mControlPoint.addDeviceChangeListener(FreePPUPnPDiscover.this);
				mControlPoint.addSearchResponseListener(FreePPUPnPDiscover.this);
				// If start fails, the listener still gets endSearch, so a search that reached
				// onPreStartSearch always reports its end.
				if (mControlPoint.start()) {
					mControlPoint.search();
					try {
						// This fixed six-second window is the whole search: responses arriving
						// during it reach deviceAdded and deviceSearchResponseReceived.
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Print.w(TAG, "UPnP Start failed, please check network.");
				}

				// Each search adds these listeners itself, so removing them here leaves none
				// registered between searches.
				mControlPoint.removeDeviceChangeListener(FreePPUPnPDiscover.this);
				mControlPoint.removeSearchResponseListener(FreePPUPnPDiscover.this);
				mControlPoint.stop();
				
				if(listener != null) {
					listener.endSearch();
				}
				
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
		if(listener != null) {
			listener.onReciveDeviceChange();
		}
	}

	@Override
	public void deviceAdded(Device dev) {
		if(listener != null) {
			listener.onReciveDeviceChange();
		}
		printDevice(dev);
	}

	@Override
	public void deviceRemoved(Device dev) {
		if(listener != null) {
			listener.onReciveDeviceChange();
		}
		printDevice(dev);
	}
}
