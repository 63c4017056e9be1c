/*
 * Ringing screen shown over the lock screen. onCreate sets window flags and finds views. onStart
 * closes the screen unless the call is RINGING with a known remote number, and otherwise fills in
 * name, number and photo. The SlideTab reports answer or hangup through the listener methods. Both
 * forward to CallManager and fade the slider out. After an answer, the screen stays until the base
 * handler receives 9060084 and opens CallActivity.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.call.State;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.call.widget.SlideTab;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;

public class IncomingCallActivity extends BaseIncomingCallActivity implements SlideTab.SlideTabListener {
	public static final String TAG = IncomingCallActivity.class.getSimpleName();
	private String mCallerNumber;

	private TextView mContactNameTV;
	private SlideTab mIncomingCallWidget;
	private TextView mCallStatusTextTV;
	private TextView mContextNumberTV;
	private int statusHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Print.d(TAG, "onCreate");

		// Must run before findViews, which uses statusHeight as the layout's top padding.
		getStatusHeight();

		// Shows the screen over the keyguard, dismisses a non-secure keyguard and keeps the
		// display on while ringing.
		int FLAG_LOCK_COLOR = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(FLAG_LOCK_COLOR);
		setContentView(R.layout.incall);
		findViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Print.d(TAG, "onStart");
		mCallerNumber = CallUtil.getRemoteRawNumber();
		// Runs on each start, so a screen reopened after ringing stopped, or without a caller
		// number, closes immediately.
		if(CallManager.getInstance().getCallState() !=  State.RINGING || TextUtils.isEmpty(mCallerNumber)){
			finish();
		} else {
			showContactInfo(mCallerNumber);
		}
	}
	
	private void getStatusHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top edge is the space the status bar takes, so content starts below
		// it.
		statusHeight = frame.top;
		Print.d("behring", "status height is :" + statusHeight);
	}

	public void findViews() {
		findViewById(R.id.layout_incall).setPadding(0, statusHeight, 0, 0);
		mCallStatusTextTV = (TextView) findViewById(R.id.txt_callStatus);
		mCallStatusTextTV.setText(getString(R.string.STR_TELE_INCOMING_TELEGRAM));
		mContactNameTV = (TextView) findViewById(R.id.txt_name);
		mContextNumberTV = (TextView)findViewById(R.id.txt_number);
		mIncomingCallWidget = (SlideTab) findViewById(R.id.incomingCallWidget);
		mIncomingCallWidget.setSliderTabListener(this);
	}

	/**
	 * Lookup order is phone contact, then vcard, then the bare number. Photos are fetched by the
	 * E.164 number, while names are matched on the raw number.
	 */
	private void showContactInfo(String number) {
		Contact contactEntity = ContactManagerImpl.getInstance().queryContactByNumber(number);
		if (contactEntity == null) {
			VcardUiEntity vcarduiname = VcardManagerImpl.getInstances().getVcardUiEntity(number);
			if (vcarduiname == null) {
				mContactNameTV.setText(number);
				// The name line already shows the number. INVISIBLE rather than GONE keeps the
				// layout's spacing.
				mContextNumberTV.setVisibility(View.INVISIBLE);
			} else {
				mContactNameTV.setText(vcarduiname.getNickname());
				mContextNumberTV.setVisibility(View.VISIBLE);
				mContextNumberTV.setText(number);
				// The HD bitmap is requested only when the vcard reports a photo, unlike the
				// contact branch, which always tries it as a fallback.
				if (vcarduiname.isHavePhoto()) {
					Bitmap bitmap = VcardManagerImpl.getInstances().getVcardHDBitmap(CallUtil.getRemoteE164Number());
					if (bitmap != null) {
						Drawable cutOutImage = ImageUtil.cutImgToRoundCorner(this, bitmap);
						mIncomingCallWidget.setContactDrawable(cutOutImage);
					}
				}
			}
		} else {
			mContactNameTV.setText(contactEntity.getDisplayName());
			mContextNumberTV.setVisibility(View.VISIBLE);
			mContextNumberTV.setText(number);
			// A contact photo takes priority. The vcard HD bitmap is used only when the contact
			// has none or it fails to decode.
			Bitmap photo = getPhoto(contactEntity.getPhotoId());
			if (photo == null) {
				photo = VcardManagerImpl.getInstances().getVcardHDBitmap(CallUtil.getRemoteE164Number());
			}
			if (photo != null) {
				Drawable cutOutImage = ImageUtil.cutImgToRoundCorner(this, photo);
				mIncomingCallWidget.setContactDrawable(cutOutImage);
			}
		}
	}

	private Bitmap getPhoto(long Photoid) {
		Bitmap av = null;
		// Ids of zero or below mean no photo, so null is returned without querying.
		if (Photoid > 0) {
			final String[] COLUMNS = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
			Cursor photoCursor = null;
			try {
				// Selects the Data row whose _ID equals the photo id and reads only its PHOTO blob
				// column.
				photoCursor = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, COLUMNS,
						ContactsContract.CommonDataKinds.Photo._ID + "=" + Photoid, null, null);
				if (photoCursor != null && photoCursor.getCount() > 0) {
					photoCursor.moveToFirst();
					try {
						byte[] photoBlob = photoCursor.getBlob(0);
						av = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
					} catch (OutOfMemoryError e) {
						Print.e("ImageAsyncLoader", "load contact photo OutOfMemoryError", e);
					}
				}
			} finally {
				if (photoCursor != null) {
					photoCursor.close();
					photoCursor = null;
				}
			}
		}

		return av;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
        switch (keyCode) {
        // These keys are consumed, so they cannot dismiss the ringing screen.
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_POWER:
            break;
	    default:
	        ret = super.onKeyDown(keyCode, event);
	        break;
	    }
	    return ret;
	}

	private void hideIncomingCallWidget() {
		// Skipped while already hidden or mid-fade, so a second tap does not restart the
		// animation.
		if (mIncomingCallWidget.getVisibility() == View.VISIBLE && mIncomingCallWidget.getAnimation() == null) {
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(250);
			aa.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the animation before hiding resets getAnimation to null, which the
					// guard above depends on.
					mIncomingCallWidget.clearAnimation();
					mIncomingCallWidget.setVisibility(View.GONE);
				}
			});
			mIncomingCallWidget.startAnimation(aa);
		}
	}
	
	@Override
	public void hangup() {
	    // Hangs up first, then closes the screen. The fade is started on the closing screen.
	    CallManager.getInstance().hangup();
		finish();
		hideIncomingCallWidget();
	}

	@Override
	public void answer() {
		// Unlike hangup, the screen is not finished here; the move to the call view waits for
		// CallManager's message.
		CallManager.getInstance().anwer();
		hideIncomingCallWidget();
	}

}
