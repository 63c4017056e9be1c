/*
 * Mutable holder of capture width, height and maximum frame rate, defaulting to zero.
 */
package com.elvefen.faces.jni;

public class CaptureCapabilityAndroid {

	public CaptureCapabilityAndroid() {
	}

	public int width = 0;
	public int height = 0;
	public int maxFPS = 0;
}
