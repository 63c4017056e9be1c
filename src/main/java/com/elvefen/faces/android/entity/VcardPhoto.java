/*
 * Holds a contact's photo information: the number in E.164 form, the local photo path, the photo
 * version, and the IP and port of the sending side's server. It is plain state read and written
 * through getters and setters.
 */
package com.elvefen.faces.android.entity;

import android.graphics.Bitmap;

public class VcardPhoto {

	/**
	 * 手机号码 e.164 number 格式
	 */
	private String e164Number;
	/**
	 * 头像路径
	 */
	private String photoPath;

	/**
	 * 头像信息版本号
	 */
	private int photoVersion;

	/**
	 * 发送端服务器port
	 */
	private int serverPort;
	
	/**
	 * 发送端服务器地址ip
	 */
	private String serverIP;

   /**
    * 
    * @return 服务器端口号
    */
	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}
	
	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverPath) {
		this.serverIP = serverPath;
	}

	/**
	 * json字符串转Vcard，目前始终返回null
	 */
	public Vcard jsonToVcard(String json) {
		return null;
	}

	/**
	 * 调整头像尺寸，目前为空实现
	 */
	public void resizePhoto(Bitmap bitmap) {

	}

	public int getPhotoVersion() {
		return photoVersion;
	}

	public void setPhotoVersion(int photoVersion) {
		this.photoVersion = photoVersion;
	}

	public String getE164Number() {
		return e164Number;
	}

	public void setE164Number(String e164Number) {
		this.e164Number = e164Number;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	
	@Override
	public String toString() {
		
		// The output covers only the version, port and IP, with the IP printed under the label
		// serverPath. The number and photo path are left out.
		return "photoVersion " + photoVersion + " port " + serverPort + " serverPath " + serverIP;
	}

}
