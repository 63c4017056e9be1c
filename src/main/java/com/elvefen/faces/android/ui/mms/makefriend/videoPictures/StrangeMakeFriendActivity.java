package com.elvefen.faces.android.ui.mms.makefriend.videoPictures;

import com.elvefen.faces.android.ui.mms.makefriend.VideoRandomCallTwoActivity;

/**
 * The "meet strangers" entry of the square screen: the random video call screen, under the name
 * SquareActivity starts it by.
 */
public class StrangeMakeFriendActivity extends VideoRandomCallTwoActivity {
}
