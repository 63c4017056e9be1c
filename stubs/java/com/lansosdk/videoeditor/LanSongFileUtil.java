/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, not served here), whose
 * device library runs ffmpeg-style commands with the hardware codecs. There is no codec here:
 * see VideoEditor.
 */
package com.lansosdk.videoeditor;

import java.io.File;

public class LanSongFileUtil {
    /** True when path names an existing file. */
    public static boolean fileExist(String path) {
        return path != null && new File(path).isFile();
    }
}
