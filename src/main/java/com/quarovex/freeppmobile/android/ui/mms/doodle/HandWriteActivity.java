/*
 * Runs the handwriting screen of an MMS conversation. It wires twelve palette buttons, a
 * colour-panel toggle and next-row, redo, delete and send buttons to an OverlayInputView, whose
 * paint holds the pen colour, and to the WriteView linked to it. The chosen pen is kept as an
 * index 1–12 in the static paintColor, saved to config in onPause and reapplied in onResume. Two
 * Handlers bound in onResume let the views report back: ButtonHandler switches the action buttons
 * on or off, and PaintHandler hides the colour panel. Sending checks external storage, saves the
 * WriteView as a PNG file and passes the bitmap to MmsManager along with the conversation extras
 * from the launching Intent.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;

public class HandWriteActivity extends Activity implements View.OnClickListener {
	
	private ImageButton colorBtn;
	private ImageButton m_paintColor1;
	private ImageButton m_paintColor2;
	private ImageButton m_paintColor3;
	private ImageButton m_paintColor4;
	private ImageButton m_paintColor5;
	private ImageButton m_paintColor6;
	private ImageButton m_paintColor7;
	private ImageButton m_paintColor8;
	private ImageButton m_paintColor9;
	private ImageButton m_paintColor10;
	private ImageButton m_paintColor11;
	private ImageButton m_paintColor12;
	private LinearLayout linearLay;

	public static final int WRITE_PAINT = 1;
	private static final int WRITETEXT_CHANGE_STATE = 0;
	private static final String HANDWRITE_PAINT_COLOR = "handwrite_paint_color";
	/**
	 * Used as the log tag for the storage warnings in checkSDCardInfo.
	 */
	private String TAG = this.getClass().getSimpleName();
	boolean newPain = false;
	boolean colorShow = true;
	private boolean mIsGroup;
	private boolean mIsService;
	private String m_convId;
	private View mView;
	static ImageButton mDelButton;
	static ImageButton mRedoButton;
	static ImageButton mSendButton;
	/**
	 * Index of the selected palette button, from 1 to 12. It is static, so every instance shares
	 * it; 7 is also the fallback when config holds no stored value.
	 */
	public static int paintColor = 7;
	/**
	 * Static and assigned in initView, so a later instance replaces it for every instance of this
	 * activity.
	 */
	private static WriteView writeView;
	public OverlayInputView overlay;
	/**
	 * Attached to writeView in onResume and driven only by the message's arg1.
	 */
	public ButtonHandler myHandler;
	private PaintHandler paintHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Freepp.context == null) {
			finish();
		} else {
			setContentView(R.layout.handtext);
			initView();
			myHandler = new ButtonHandler();
			paintHandler = new PaintHandler();
		}

	}

	private void initView() {
		// The palette buttons must be found here, before onResume, because setPaintColor calls
		// setEnabled on them.
		initPaint();
		mView = (View) findViewById(R.id.write_draw);
		overlay = (OverlayInputView) findViewById(R.id.handtextinputview);
		writeView = (WriteView) findViewById(R.id.handtextview);
		// Links the overlay to the WriteView it works with; writeView must be found first.
		overlay.setHandTextView(writeView);
		setConvId();
		colorBtn = (ImageButton) findViewById(R.id.colorbtn);
		ImageButton nextrow = (ImageButton) findViewById(R.id.nextRow);
		mRedoButton = (ImageButton) findViewById(R.id.redo);
		mDelButton = (ImageButton) findViewById(R.id.del);
		mSendButton = (ImageButton) findViewById(R.id.send);
		colorBtn.setOnClickListener(this);
		nextrow.setOnClickListener(this);
		mRedoButton.setOnClickListener(this);
		mDelButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);

		// All three action buttons start disabled, and only a ButtonHandler message with a nonzero
		// arg1 enables them.
		mSendButton.setEnabled(false);
		mDelButton.setEnabled(false);
		mRedoButton.setEnabled(false);
	}

	private void initPaint() {
		m_paintColor1 = (ImageButton) findViewById(R.id.gra_paint_color1);
		m_paintColor2 = (ImageButton) findViewById(R.id.gra_paint_color2);
		m_paintColor3 = (ImageButton) findViewById(R.id.gra_paint_color3);
		m_paintColor4 = (ImageButton) findViewById(R.id.gra_paint_color4);
		m_paintColor5 = (ImageButton) findViewById(R.id.gra_paint_color5);
		m_paintColor6 = (ImageButton) findViewById(R.id.gra_paint_color6);
		m_paintColor7 = (ImageButton) findViewById(R.id.gra_paint_color7);
		m_paintColor8 = (ImageButton) findViewById(R.id.gra_paint_color8);
		m_paintColor9 = (ImageButton) findViewById(R.id.gra_paint_color9);
		m_paintColor10 = (ImageButton) findViewById(R.id.gra_paint_color10);
		m_paintColor11 = (ImageButton) findViewById(R.id.gra_paint_color11);
		m_paintColor12 = (ImageButton) findViewById(R.id.gra_paint_color12);

		m_paintColor1.setOnClickListener(this);
		m_paintColor2.setOnClickListener(this);
		m_paintColor3.setOnClickListener(this);
		m_paintColor4.setOnClickListener(this);
		m_paintColor5.setOnClickListener(this);
		m_paintColor6.setOnClickListener(this);
		m_paintColor7.setOnClickListener(this);
		m_paintColor8.setOnClickListener(this);
		m_paintColor9.setOnClickListener(this);
		m_paintColor10.setOnClickListener(this);
		m_paintColor11.setOnClickListener(this);
		m_paintColor12.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Reapplies the stored colour on every resume, so a colour picked before a pause survives.
		// This depends on the views found in initView.
		initPaintColor();
		writeView.bindUiHandler(myHandler);
		overlay.bindUiHandler(paintHandler);
		// The colour panel is always collapsed when the screen comes back.
		if (mView.getVisibility() == View.VISIBLE) {
			mView.setVisibility(View.GONE);
		}
		super.onResume();
	}

	private void initPaintColor() {
		paintColor = Freepp.getConfig().getInt(HANDWRITE_PAINT_COLOR, 7);
		setPaintColor(paintColor);
	}

	/**
	 * Disables only the matching palette button and sets the overlay paint to its colour; it
	 * re-enables no other button. A number outside 1–12 matches no case and changes nothing. For
	 * example, a stored 3 disables button 3 and sets the paint to trgb_ffff6100.
	 */
	public void setPaintColor(int paintColorNum) {
		switch (paintColorNum) {
		case 1:
			m_paintColor1.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff850000));
			break;
		case 2:
			m_paintColor2.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff0000));
			break;
		case 3:
			m_paintColor3.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff6100));
			break;
		case 4:
			m_paintColor4.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffffc600));
			break;
		case 5:
			m_paintColor5.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff5bc600));
			break;
		case 6:
			m_paintColor6.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff008400));
			break;
		case 7:
			m_paintColor7.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff000000));
			break;
		case 8:
			m_paintColor8.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff898989));
			break;
		case 9:
			m_paintColor9.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff00eeae));
			break;
		case 10:
			m_paintColor10.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffb400ff));
			break;
		case 11:
			m_paintColor11.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0044ff));
			break;
		case 12:
			m_paintColor12.setEnabled(false);
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0090ff));
			break;
		}
	}

	@Override
	protected void onPause() {
		// Stores the current pen index so initPaintColor can restore it on the next resume.
		Freepp.getConfig().put(HANDWRITE_PAINT_COLOR, paintColor);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// views are not set up when onCreate finished early
		if (overlay != null) {
			overlay.destroyTimer();
		}
		if (writeView != null) {
			writeView.destroyTimer();
		}
	}

	/**
	 * Saves the WriteView to a new file and returns the bitmap from saveAsImage, or null when
	 * external storage is not mounted.
	 */
	public Bitmap getImage() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The name is the current time in milliseconds plus ".PNG", so a clock value of 1234
			// gives "1234.PNG" under GRAFFITI_SAVE_PATH.
			String fileName = new StringBuilder().append(String.valueOf(System.currentTimeMillis())).append(".")
					.append("PNG").toString();
			File file = new File(new StringBuilder().append(ConvMMSConstant.GRAFFITI_SAVE_PATH).append(fileName)
					.toString());
			// Creates any missing directories so that saveAsImage has a folder to write into.
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			// The format test compares two different literals, so it always selects PNG; 75 is the
			// quality passed along.
			Bitmap bmp = writeView.saveAsImage(
					file,
					"PNG".equals("JPEG") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
					75);
			return bmp;
		} else {
			// sendGraffitiPic forwards this null to sendGraffitiMsg unchanged.
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the open colour panel first. Otherwise it asks for confirmation when the
		// WriteView has items, and returns false when it is empty, leaving the key unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mView != null && mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
				result = true;
			} else {
				int count = writeView.getItemList().size();
				if (count > 0) {
					// Operation 2 makes the dialog's OK button finish the activity.
					showWirteDialog(getString(R.string.graffiti_giveup_write), 2);
					return true;
				} else {
					return result;
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * On OK, operation 1 clears all written text and any other value finishes the activity; Cancel
	 * only closes the dialog.
	 */
	private void showWirteDialog(String mes, final int operation) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.graffiti_dialog_title))
				.setMessage(mes)
				.setPositiveButton(getString(R.string.STR_VALIDATE_OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (operation == 1) {
									writeView.removeAllText();
								} else {
									finish();
								}
							}

						}).setNegativeButton(getString(R.string.STR_VALIDATE_CANCEL), null)
				.create().show();
	}

	private void sendGraffitiPic() {
		// A result of -2 means no free space and -1 means no card; 0 goes on to send.
		int nCheckResult = checkSDCardInfo();
		if (nCheckResult == -2) {
			Toast.makeText(this, R.string.STR_MMS_CLASSIC_STORAGE_IS_FULL,
					Toast.LENGTH_SHORT).show();
		} else if (nCheckResult == -1) {
			Toast.makeText(this, R.string.STR_MMS_CLASSIC_ERROR_SDCARD_ACCESS,
					Toast.LENGTH_SHORT).show();
		} else {
			// The activity must be hosted inside a GraffitiTabActivity, or this cast fails. The
			// parent is told of the result before the message is sent.
			GraffitiTabActivity parent = (GraffitiTabActivity) getParent();
			parent.setGraffitiResult();
			AnalyticsUtil.onEvent(this, "UI_MMS_HANDWRITE_SENT");
			// The image is saved at this point, so the file exists before MmsManager receives the
			// bitmap.
			MmsManager.getInstance().sendGraffitiMsg(m_convId, getImage(),
					mIsGroup, mIsService);
		}
	}

	/**
	 * Returns 0 when the card is present and has space, -1 when it is missing and -2 when it is
	 * full; a missing card is checked first and wins.
	 */
	private int checkSDCardInfo() {
		int nCheckResult = 0;

		// SD's inexistent
		if (!SDCardUtil.getExternalStorageCard()) {
			Print.w(TAG, "SD card is not exist.");
			nCheckResult = -1;
		}

		// Disk space full or unused
		else if (!SDCardUtil.diskSpaceAvailable()) {
			Print.w(TAG, "SD card is full or unused.");
			nCheckResult = -2;
		}

		return nCheckResult;
	}

	/**
	 * Reads the conversation id and the group and service flags from the launching Intent's
	 * extras; both flags default to false.
	 */
	private void setConvId() {
		Intent in = getIntent();
		Bundle extras = in.getExtras();
		m_convId = extras.getString("conv_id");
		mIsGroup = extras.getBoolean("is_group", false);
		mIsService = extras.getBoolean("is_service", false);
	}

	@Override
	public void onClick(View v) {
		// Every action button first collapses the colour panel when it is open, so the panel never
		// stays open across an action.
		switch (v.getId()) {
		case R.id.send:
			if (mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
			}
			// Send is disabled before the send starts, which blocks a double tap; it comes back
			// only through ButtonHandler.
			mSendButton.setEnabled(false);
			mSendButton.setClickable(false);
			sendGraffitiPic();
			break;
		// Each colour case sets the paint, disables its own button, enables the other eleven and
		// records its index for onPause to save.
		case R.id.gra_paint_color1:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff850000));
			setColorButtonStatus(false, true, true, true, true, true, true, true, true, true, true, true);
			paintColor = 1;
			break;
		case R.id.gra_paint_color2:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff0000));
			setColorButtonStatus(true, false, true, true, true, true, true, true, true, true, true, true);
			paintColor = 2;
			break;
		case R.id.gra_paint_color3:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff6100));
			setColorButtonStatus(true, true, false, true, true, true, true, true, true, true, true, true);
			paintColor = 3;
			break;
		case R.id.gra_paint_color4:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffffc600));
			setColorButtonStatus(true, true, true, false, true, true, true, true, true, true, true, true);
			paintColor = 4;
			break;
		case R.id.gra_paint_color5:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff5bc600));
			setColorButtonStatus(true, true, true, true, false, true, true, true, true, true, true, true);
			paintColor = 5;
			break;
		case R.id.gra_paint_color6:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff008400));
			setColorButtonStatus(true, true, true, true, true, false, true, true, true, true, true, true);
			paintColor = 6;
			break;
		case R.id.gra_paint_color7:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff000000));
			setColorButtonStatus(true, true, true, true, true, true, false, true, true, true, true, true);
			paintColor = 7;
			break;
		case R.id.gra_paint_color8:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff898989));
			setColorButtonStatus(true, true, true, true, true, true, true, false, true, true, true, true);
			paintColor = 8;
			break;
		case R.id.gra_paint_color9:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff00eeae));
			setColorButtonStatus(true, true, true, true, true, true, true, true, false, true, true, true);
			paintColor = 9;
			break;
		case R.id.gra_paint_color10:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffb400ff));
			setColorButtonStatus(true, true, true, true, true, true, true, true, true, false, true, true);
			paintColor = 10;
			break;
		case R.id.gra_paint_color11:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0044ff));
			setColorButtonStatus(true, true, true, true, true, true, true, true, true, true, false, true);
			paintColor = 11;
			break;
		case R.id.gra_paint_color12:
			overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0090ff));
			setColorButtonStatus(true, true, true, true, true, true, true, true, true, true, true, false);
			paintColor = 12;
			break;
		// Toggles the colour panel between VISIBLE and GONE; any other visibility state is treated
		// as open and becomes GONE.
		case R.id.colorbtn:
			if (mView.getVisibility() == View.GONE) {
				mView.setVisibility(View.VISIBLE);
			} else {
				mView.setVisibility(View.GONE);
			}
			break;
		case R.id.nextRow:
			if (mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
			}
			writeView.nextRow();
			break;
		case R.id.redo:
			if (mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
			}
			writeView.removeCaretText();
			break;
		case R.id.del:
			if (mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
			}
			// The clear dialog appears only when the WriteView has items, and operation 1 makes
			// its OK button remove all text.
			int count = writeView.getItemList().size();
			if (count > 0) {
				showWirteDialog(getString(R.string.GRAFFITI_CANVAS_EMPTY), 1);
			}
			break;

		default:
			break;
		}
	}

	private void setColorButtonStatus(boolean color_status1, boolean color_status2, boolean color_status3, boolean color_status4, boolean color_status5, boolean color_status6, boolean color_status7, boolean color_status8,
			boolean color_status9, boolean color_status10, boolean color_status11, boolean color_status12) {
		m_paintColor1.setEnabled(color_status1);
		m_paintColor2.setEnabled(color_status2);
		m_paintColor3.setEnabled(color_status3);
		m_paintColor4.setEnabled(color_status4);
		m_paintColor5.setEnabled(color_status5);
		m_paintColor6.setEnabled(color_status6);
		m_paintColor7.setEnabled(color_status7);
		m_paintColor8.setEnabled(color_status8);
		m_paintColor9.setEnabled(color_status9);
		m_paintColor10.setEnabled(color_status10);
		m_paintColor11.setEnabled(color_status11);
		m_paintColor12.setEnabled(color_status12);
	}

	/**
	 * The arguments map by position: the first drives the send button's enabled and clickable
	 * state, the second the delete button, and the third the redo button.
	 */
	private void setButtonState(boolean isCancel, boolean isClear, boolean isSend) {
		mSendButton.setEnabled(isCancel);
		mSendButton.setClickable(isCancel);
		mDelButton.setEnabled(isClear);
		mRedoButton.setEnabled(isSend);
	}

	class ButtonHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// An arg1 of 0 (WRITETEXT_CHANGE_STATE) disables send, delete and redo; any other
			// value enables all three.
			switch (msg.arg1) {
			case WRITETEXT_CHANGE_STATE:
				setButtonState(false, false, false);
				break;
			default:
				setButtonState(true, true, true);
				break;
			}
			super.handleMessage(msg);
		}
	}

	class PaintHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only arg1 equal to WRITE_PAINT (1) has an effect: it collapses an open colour panel.
			// Every other value is ignored.
			switch (msg.arg1) {
			case WRITE_PAINT:
				if (mView.getVisibility() == View.VISIBLE) {
					mView.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

}
