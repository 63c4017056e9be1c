/*
 * A mutable bean for the rule block; each setter stores its argument unchecked, and a field never
 * set reads null. It holds the identifiers that link a rule to its trigger and its action, plus a
 * text description.
 */
package com.elvefen.faces.android.push.message;

/**
 * The "rule" block of a Rule (or Contact) message body, copied into entity.nim.Rule when stored.
 */
public class Rule {
	private String id;
	private String triggerId;
	private String actionId;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
