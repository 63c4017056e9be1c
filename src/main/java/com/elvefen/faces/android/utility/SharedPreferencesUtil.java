/*
 * Wraps one named, app-private SharedPreferences file with typed put and get methods. Every write
 * goes through executeWithEditor, which opens a fresh Editor, lets a one-off Executable apply a
 * single change, and commits it synchronously. Reads pass straight through to the file with a
 * caller-supplied default. onUiConfigFileChange applies a change described by a Bundle: it stores
 * the value under its runtime type, or removes the key when no value is present.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

public class SharedPreferencesUtil {
	/**
	 * Built from getClass(), so a subclass logs under its own simple name; it is used only by the
	 * logging in onUiConfigFileChange.
	 */
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Protected so subclasses can read the same preferences file directly.
	 */
	protected SharedPreferences mSp;

	public SharedPreferencesUtil(Context context, String name) {
		mSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Callback that receives a newly opened Editor; whatever it writes is committed together as
	 * one change by executeWithEditor.
	 */
	interface Executable {
		public void excute(Editor editor);
	}

	private boolean executeWithEditor(Executable ex) {
		Editor editor = mSp.edit();
		ex.excute(editor);
		// commit() writes synchronously and reports success, which the put methods return; clear
		// and remove discard the result.
		return editor.commit();
	}

	public void clear() {
		executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.clear();
			}
		});
	}

	public boolean put(final String key, final boolean value) {
		return executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.putBoolean(key, value);
			}
		});
	}

	public boolean put(final String key, final int value) {
		return executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.putInt(key, value);
			}
		});
	}

	public boolean put(final String key, final long value) {
		return executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.putLong(key, value);
			}
		});
	}

	public boolean put(final String key, final float value) {
		return executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.putFloat(key, value);
			}
		});
	}

	public boolean put(final String key, final String value) {
		return executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.putString(key, value);
			}
		});
	}

	public void remove(final String key) {
		executeWithEditor(new Executable() {
			@Override
			public void excute(Editor editor) {
				editor.remove(key);
			}
		});
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mSp.getBoolean(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return mSp.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return mSp.getLong(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return mSp.getFloat(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return mSp.getString(key, defaultValue);
	}

	public SharedPreferences getSharedPreferences() {
		return mSp;
	}

	public Editor getEditor() {
		return mSp.edit();
	}

	/**
	 * 针对不同类型的value，重新put不同的类型值进SharedPreferences
	 * 
	 * @param bundle
	 */
	public void onUiConfigFileChange(Bundle bundle) {
		// The Bundle carries "key", "value" and "filename"; the filename is only logged and never
		// selects another file.
		String key = bundle.getString("key");
		Object value = bundle.get("value");
		String fileName = bundle.getString("filename");
		Print.d(TAG, "fileName = " + fileName);
		Print.d(TAG, "onUiConfigFileChange key = " + key);
		Print.d(TAG, "onUiConfigFileChange value = " + value);
		// A missing or null "value" is treated as a deletion of the key.
		if (value != null) {
			// Each branch round-trips through this string to get the matching primitive, for
			// example Integer 42 becomes "42" and then put(key, 42). Any other type, such as
			// Double, matches no branch and nothing is written.
			String valueStr = String.valueOf(value);
			if (value instanceof String) {
				put(key, valueStr);
			} else if (value instanceof Integer) {
				put(key, Integer.parseInt(valueStr));
			} else if (value instanceof Long) {
				put(key, Long.parseLong(valueStr));
			} else if (value instanceof Float) {
				put(key, Float.parseFloat(valueStr));
			} else if (value instanceof Boolean) {
				put(key, Boolean.parseBoolean(valueStr));
			}
		} else {
			Print.d(TAG, "remove key= " + key);
			remove(key);
		}
	}

}
