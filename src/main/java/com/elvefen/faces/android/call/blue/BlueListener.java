package com.elvefen.faces.android.call.blue;

/**
 * Receives Bluetooth broadcasts from the receiver in BluetoothManager.
 */
interface BlueListener {

	/**
	 * 蓝牙开关状态改变
	 * 
	 * @param on
	 *            true：拿到蓝牙打开广播 false：拿到蓝牙关闭广播
	 */
	void onReciveBuleStateChange(boolean on);

	/***
	 * 蓝牙耳机状态改变
	 * 
	 * @param connect
	 *            true:耳机连接 false：耳机断开
	 */
	void onReciveBuleHeadphoneStateChange(boolean connect);

}
