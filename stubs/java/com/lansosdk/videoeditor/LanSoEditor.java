/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, not served here), whose
 * device library runs ffmpeg-style commands with the hardware codecs. There is no codec here:
 * see VideoEditor. The SDK keeps its temporary files in the folder the app names.
 */
package com.lansosdk.videoeditor;

public class LanSoEditor {
    private static String sTempFileDir;

    public static void setTempFileDir(String dir) {
        sTempFileDir = dir;
    }

    public static String getTempFileDir() {
        return sTempFileDir;
    }
}
