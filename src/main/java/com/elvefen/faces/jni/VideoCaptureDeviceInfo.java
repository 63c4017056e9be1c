/*
 * Describes capture devices: each one holds a name, a capability list, an orientation and an
 * index, and its front-camera type starts as None.
 */
package com.elvefen.faces.jni;

public class VideoCaptureDeviceInfo {

    /**
     * A non-static inner class, so each instance needs an enclosing VideoCaptureDeviceInfo.
     */
    public class AndroidVideoCaptureDevice {
        public FrontFacingCameraType frontCameraType = FrontFacingCameraType.None;
        public String deviceUniqueName;
        public CaptureCapabilityAndroid[] captureCapabilies;
        public int orientation;
        public int index = 0;

        AndroidVideoCaptureDevice() {
        }
    }

    public enum FrontFacingCameraType {
        None,
        GalaxyS,
        HTCEvo,
        Android23,
    }
}
