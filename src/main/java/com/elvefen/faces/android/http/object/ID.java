/*
 * Immutable identity value: the fields are set once by a constructor and only read afterwards, and
 * toString prints all three.
 */
package com.elvefen.faces.android.http.object;

/**
 * An identity of an account: its type ("mobile", "email" ...) and the address itself, and whether
 * the server has verified it. Commands send it as {"type": ..., "id": ...}.
 */
public class ID {
	private String type;
	private String id;
	private boolean verified;

	/**
	 * Shorthand for an identity not yet verified.
	 */
	public ID(String type, String id) {
		this(type, id, false);
	}

	public ID(String type, String id, boolean verified) {
		this.type = type;
		this.id = id;
		this.verified = verified;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public boolean isVerified() {
		return verified;
	}

	@Override
	public String toString() {
		return "ID{type=" + type + ", id=" + id + ", verified=" + verified + "}";
	}
}
