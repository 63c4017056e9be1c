/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, not served here), whose
 * device library runs ffmpeg-style commands with the hardware codecs. There is no codec here:
 * see VideoEditor.
 */
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor v, int percent);
}
