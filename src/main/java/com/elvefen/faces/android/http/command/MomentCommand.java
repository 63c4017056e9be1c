/*
 * Adds to Command one object of type T that starts null; the protected setter lets only subclasses
 * and this package attach it, and getObject hands the same object back.
 */
package com.elvefen.faces.android.http.command;

/**
 * A command on a moment, comment or remark (MNT requests). It carries the local object the request
 * is about, so the response handler can update that same object.
 */
public abstract class MomentCommand<T> extends Command {
	private T object;

	public T getObject() {
		return object;
	}

	protected void setObject(T object) {
		this.object = object;
	}
}
