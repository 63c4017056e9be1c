/*
 * A callback with one method, which TranslateUtil.translate invokes once per call after its
 * request has finished.
 */
package com.elvefen.faces.android.ui.test.bean;

/**
 * Receives the result of {@link TranslateUtil#translate}; called on the main thread with the
 * translated text, or an empty string when the translation failed.
 */
public interface TranslateCallback {

	void onTranslateDone(String translate_string);
}
