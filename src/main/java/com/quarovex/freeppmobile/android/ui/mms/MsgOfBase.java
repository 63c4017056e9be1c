/*
 * Helpers shared by message rows: load a sender photo into an ImageView, turn a sent message's
 * status codes into a display string, and format a message time. Both photo methods first set a
 * placeholder drawable, then choose an image type and key and query ImageAsyncLoader; a result
 * with a bitmap replaces the placeholder, otherwise the placeholder stays. Status strings come
 * from Freepp.context.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.text.TextUtils;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MsgOfBase {
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Picks the photo source in order: contact photo id (type 502, key is the id), then service
	 * image (504), then a vcard that has a photo (503, keyed by e164Number). For example, a
	 * contact with photo id 0 and a vcard with a photo yields 503.
	 */
	public void loadHeaderImg(final ImageView headerPhoto,final String e164Number,final Contact tempContact,final VcardUiEntity tempVcard,
			final SpecialService specObj,final boolean isService) {
					
		// The placeholder is drawn first so a reused ImageView never keeps the previous row's
		// photo when no image is found.
		if(isService){
			headerPhoto.setImageResource(R.drawable.ic_specific_conversation);
		}else if(ConvMMSUtil.isCamtalk(tempVcard)){
			headerPhoto.setImageResource(R.drawable.camtalk_contact_headimg_normal);
		}else{
			headerPhoto.setImageResource(R.drawable.ic_mms_danren_photo);
		}
		
		int photoType =0;
		String photoKey = null;
		
		if(tempContact != null && tempContact.getPhotoId() > 0 ){
			photoType = 502;
			photoKey = String.valueOf(tempContact.getPhotoId());
		}else {
			if(isService && specObj != null && !TextUtils.isEmpty(specObj.image)){
				photoType = 504;
				photoKey = specObj.image;
			}
			if ((photoType == 0)&&tempVcard != null && tempVcard.isHavePhoto()) {
					photoType = 503;
					photoKey = e164Number;
			}
		}
		
		if (photoType != 0) {
			ImageRequest imgReq = new ImageRequest();
			imgReq.type = photoType;
			imgReq.requester = e164Number;
			imgReq.key = photoKey;
			imgReq.isSquare = false;
			// The result is checked at once; when it carries no bitmap the placeholder drawn above
			// is what the row shows.
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(imgReq);
			if (imgResult != null &&imgResult.getBitmap() != null) {
				headerPhoto.setImageDrawable(imgResult.newDrawable(headerPhoto
						.getContext()));
			}
		}

	}
	
	/**
	 * Like loadHeaderImg but contacts are not consulted: a vcard with a photo comes first, keyed
	 * by the vcard's own number, then the service image. Service conversations get the plain
	 * person placeholder here.
	 */
	public void loadDisplayHeaderImg(final ImageView headerPhoto,final String e164Number,final VcardUiEntity tempVcard,
			final SpecialService specObj,final boolean isService) {
					
		if(isService){
			headerPhoto.setImageResource(R.drawable.ic_mms_danren_photo);
		}else if(ConvMMSUtil.isCamtalk(tempVcard)){
			headerPhoto.setImageResource(R.drawable.camtalk_contact_headimg_normal);
		}else{
			headerPhoto.setImageResource(R.drawable.ic_mms_danren_photo);
		}
		
		int photoType =0;
		String photoKey = null;
		
			if ((tempVcard != null && tempVcard.isHavePhoto())) {
				photoType = 503;
				photoKey = String.valueOf(tempVcard.getNumber());
			}else{
				if(isService && specObj != null && !TextUtils.isEmpty(specObj.image)){
					photoType = 504;
					photoKey = specObj.image;
				}
				if ((photoType == 0)&&tempVcard != null && tempVcard.isHavePhoto()) {
						photoType = 503;
						photoKey = e164Number;
				}
			}
		
		if (photoType != 0) {
			ImageRequest imgReq = new ImageRequest();
			imgReq.type = photoType;
			imgReq.requester = e164Number;
			imgReq.key = photoKey;
			imgReq.isSquare = false;
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(imgReq);
			if (imgResult != null &&imgResult.getBitmap() != null) {
				headerPhoto.setImageDrawable(imgResult.newDrawable(headerPhoto
						.getContext()));
			}
		}

	}
	
	/**
	 * Statuses 1 to 4 map to sending, sent, arrived and read strings. Any other status logs a
	 * warning and forwardStatus is mapped the same way, e.g. status 0 with forwardStatus 3 returns
	 * the arrived string. If both are unknown the result is null.
	 */
	public String getSendMsgStatus(int status, int forwardStatus) {
		int resid = 0;
		String string = null;
		switch (status) {
			case 1:

				resid = R.string.mms_status_send_sending;
				break;
			case 2:

				resid = R.string.mms_status_send_sended;
				break;
			// if received
			case 3:

				resid = R.string.mms_status_send_arrived;
				break;
			case 4:

				resid = R.string.mms_status_send_readed;
				break;
			default:
				Print.w(TAG, "Error Status : " + status);
		}
		if (resid > 0) {
			string = Freepp.context.getString(resid);
			return string;
		}
		// fall back to the forward status
		int forward_resid = 0;
		switch (forwardStatus) {
			case 1:

				forward_resid = R.string.mms_status_send_sending;
				break;
			case 2:

				forward_resid = R.string.mms_status_send_sended;
				break;
			// if received
			case 3:

				forward_resid = R.string.mms_status_send_arrived;
				break;
			case 4:

				forward_resid = R.string.mms_status_send_readed;
				break;
			default:
				Print.w(TAG, "Error Status : " + forwardStatus);
				break;
		}
		if (forward_resid > 0) {
			string = Freepp.context.getString(forward_resid);
			return string;
		}
		return string;
	}

	/**
	 * msgCreateTime is in milliseconds and msgTime in seconds, hence the multiplication by 1000.
	 * The two are compared as calendar days in the default time zone; the same day gives "HH:mm",
	 * any other day gives "MM-dd", a CRLF, then "HH:mm".
	 */
	public String getMsgShowTime(long msgCreateTime, long msgTime) {
		String showTime = null;
		Date msgCreateDate = new Date(msgCreateTime);
		String crt = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(msgCreateDate);
		String ms = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(msgTime * 1000L));
		if (crt.equals(ms)) {
			showTime = new SimpleDateFormat("HH:mm", Locale.US).format(msgTime * 1000L);
		}
		else {
			showTime = new SimpleDateFormat("MM-dd", Locale.US).format(msgTime * 1000L)
					+ "\r\n"
					+ new SimpleDateFormat("HH:mm", Locale.US).format(msgTime * 1000L);

		}
		return showTime;
	}
}
