/*
 * Shows a fixed-size preview popup holding a sticker drawable, centered above an anchor view.
 * While the popup is visible, the sticker view's animation runs, but only for sticker type 1. The
 * constructor picks the bubble background from a location code and builds the popup. showing and
 * hide act only when the popup is not already in the requested state.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;

public class FaceFocusAnimationPopupWindow {
	
	private final PopupWindow pop;
	private StickerView faceBigImageView;
	private View showView;
	private int stickerType = 0;

	public FaceFocusAnimationPopupWindow(Context context, View showView, Drawable drawable, int stickerType, int location) {
		this.showView = showView;
		this.stickerType = stickerType;
		View viewRoot = LayoutInflater.from(context).inflate(R.layout.popupwindow_face_focus_animation, null);
		
		RelativeLayout stickerLayout = (RelativeLayout) viewRoot.findViewById(R.id.sticker_pop);
		// location: 0 = left, 1 = center, 2 = right
		switch (location) {
		case 0:
			stickerLayout.setBackgroundResource(R.drawable.bg_stickerpreview_left);
			break;

		case 1:
			stickerLayout.setBackgroundResource(R.drawable.bg_stickerpreview_center);
			break;

		case 2:
			stickerLayout.setBackgroundResource(R.drawable.bg_stickerpreview_right);
			break;

		// Any other location keeps the layout's own background.
		default:
			break;
		}
		
		pop = new PopupWindow(viewRoot, (int) context.getResources().getDimension(R.dimen.sticker_popwindow_width), (int) context.getResources().getDimension(R.dimen.sticker_popwindow_height), false);
		// With a background drawable set, touches outside the popup can dismiss it through
		// setOutsideTouchable.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
	
		faceBigImageView = (StickerView) viewRoot.findViewById(R.id.iv_big_face);
		faceBigImageView.setImageDrawable(drawable);
	}

	public void showing() {
		if (!pop.isShowing()) {
			int[] location = new int[2];
			showView.getLocationOnScreen(location);
			// Centers the popup horizontally over the anchor and puts its bottom edge at the
			// anchor's top: an anchor at x=100 with width 60 and a popup 200 wide gives x = 100 +
			// 30 - 100 = 30.
			pop.showAtLocation(showView, Gravity.NO_GRAVITY, location[0]
					+ showView.getWidth() / 2 - pop.getWidth() / 2, location[1]
					- pop.getHeight());
			if (stickerType == 1) {
				faceBigImageView.startAnim();
			}
		}
	}

	public void hide() {
		if (pop.isShowing()) {
			pop.dismiss();
			if (stickerType == 1) {
				faceBigImageView.stopAnim();
			}
		}
	}
}
