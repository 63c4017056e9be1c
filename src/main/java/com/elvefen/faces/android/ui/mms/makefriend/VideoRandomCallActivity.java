package com.elvefen.faces.android.ui.mms.makefriend;

/**
 * The random video call screen under its first name, which CallManager still asks for when a
 * random call is matched: it is VideoRandomCallTwoActivity, so instance and makeForword are that
 * screen's.
 */
public class VideoRandomCallActivity extends VideoRandomCallTwoActivity {
}
