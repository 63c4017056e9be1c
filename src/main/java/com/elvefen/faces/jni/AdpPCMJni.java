/*
 * Loads the adpcodec native library and exposes PCM-to-WAV conversion.
 */
package com.elvefen.faces.jni;

public class AdpPCMJni {
	static {
		System.loadLibrary("adpcodec");
	}
	public static native int adpPcm2Wav(String pcmFile, String wavFile);

	public static native void setLogging(boolean enable);
}
