package com.elvefen.faces.android.ui.mms;

import com.elvefen.faces.android.R;

/**
 * The emoji face drawables, in the order of their resource ids (f1, f10 ... f16, f2 ... f9) and so
 * of the codes in R.array.image_face_arr: the face at index i has the code image_face_arr[i].
 */
public class EmojiRes {

	/** Faces of the emoji panels. */
	public static final int[] EMOJI_IDS = {
			R.drawable.f1, R.drawable.f10, R.drawable.f11, R.drawable.f12, R.drawable.f13, R.drawable.f14,
			R.drawable.f15, R.drawable.f16, R.drawable.f2, R.drawable.f3, R.drawable.f4, R.drawable.f5,
			R.drawable.f6, R.drawable.f7, R.drawable.f8, R.drawable.f9 };

	/** Faces set into message text (scaled by ConvMsgUtil.parseMsgFace). */
	public static final int[] SMALL_EMOJI_IDS = EMOJI_IDS;
}
