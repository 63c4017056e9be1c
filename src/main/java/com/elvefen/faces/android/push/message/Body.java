/*
 * A mutable bean for a message body with no checks: each setter stores what it is given, and a
 * field never set stays null, or 0 for length. A reader checks type first and treats the other
 * fields as filled only when that kind carries them.
 */
package com.elvefen.faces.android.push.message;

/**
 * The "body" block of a message frame. type names the kind (Text, Audio, Video, AnyFile, Sticker,
 * Rule, Template, Contact, CallLog ...); the other fields are filled as that kind carries them.
 */
public class Body {
	private String type;
	private String value;
	private String only;
	/**
	 * Held as text, unlike length, so a reader parses the duration itself.
	 */
	private String duration;
	private long length;
	private String fileName;
	/**
	 * Set only for kinds that carry a rule block; otherwise null.
	 */
	private Rule rule;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOnly() {
		return only;
	}

	public void setOnly(String only) {
		this.only = only;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Rule getRule() {
		return rule;
	}

	public void setRule(Rule rule) {
		this.rule = rule;
	}
}
