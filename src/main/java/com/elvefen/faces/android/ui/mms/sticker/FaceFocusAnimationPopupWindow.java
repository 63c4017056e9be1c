/*
 * Shows an enlarged sticker preview in a popup centred above an anchor view, and animates it while
 * it is visible. The constructor builds the popup with a background chosen by type and the given
 * drawable. showing and hide only act when the popup is in the opposite state, so repeated calls
 * do nothing. For animated stickers, they also start and stop the StickerView animation together
 * with the popup.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.mms.widget.StickerView;

public class FaceFocusAnimationPopupWindow {

    private StickerView faceBigImageView;
    private final PopupWindow pop;
    private View showView;
    private int stickerType = 0;

    @SuppressWarnings("deprecation")
    public FaceFocusAnimationPopupWindow(Context context, View showView, Drawable drawable,
            int stickerType, int type) {
        this.showView = showView;
        this.stickerType = stickerType;

        LayoutInflater inflater = LayoutInflater.from(context);
        View popup_zoom = inflater.inflate(R.layout.popupwindow_face_focus_animation, null);
        RelativeLayout bgPopVew = (RelativeLayout) popup_zoom.findViewById(R.id.sticker_pop);

        // Types 0, 1 and 2 choose the left, centre and right bubble backgrounds. Any other value
        // keeps the background defined in the layout.
        switch (type) {
            case 0:
                bgPopVew.setBackgroundResource(R.drawable.bg_stickerpreview_left);
                break;
            case 1:
                bgPopVew.setBackgroundResource(R.drawable.bg_stickerpreview_center);
                break;
            case 2:
                bgPopVew.setBackgroundResource(R.drawable.bg_stickerpreview_right);
                break;
        }

        // The size comes from dimension resources. The false argument creates the popup
        // unfocusable, and it is made focusable below.
        pop = new PopupWindow(popup_zoom, (int) context.getResources().getDimension(R.dimen.sticker_popwindow_width), (int) context.getResources().getDimension(R.dimen.sticker_popwindow_height), false);
        pop.setBackgroundDrawable(new BitmapDrawable());// 不加id事件有效点击无作用，也有其它解决方法·。
        // Because a background drawable is set, touches outside the popup dismiss it.
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        faceBigImageView = (StickerView) popup_zoom.findViewById(R.id.iv_big_face);
        faceBigImageView.setImageDrawable(drawable);
    }

    public void showing() {
        if (!pop.isShowing()) {
            int[] location = new int[2];
            showView.getLocationOnScreen(location);
            // Centres the popup horizontally on the anchor and places its bottom at the anchor's
            // top. For example, an anchor at x=100 that is 80 wide, with a popup 200 wide, gives x
            // = 100 + 40 - 100 = 40.
            pop.showAtLocation(showView, Gravity.NO_GRAVITY,
                    location[0] + showView.getWidth() / 2 - pop.getWidth() / 2,
                    location[1] - pop.getHeight());
            // sticker type 1 is animated
            if (stickerType == 1) {
                faceBigImageView.startAnim();
            }
        }
    }

    public void hide() {
        if (pop.isShowing()) {
            pop.dismiss();
            if (stickerType == 1) {
                // Stops the animation only when hide actually dismissed the popup, which mirrors
                // the start in showing.
                faceBigImageView.stopAnim();
            }
        }
    }

}
