/*
 * A mutable bean with no checks; a field never set stays null, and ver is kept as text, so nothing
 * here orders versions numerically.
 */
package com.elvefen.faces.android.push.message;

/**
 * The "client" block of a message frame: the kind, model and version of the sender's client.
 */
public class Client {
	private String type;
	private String model;
	private String ver;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}
}
