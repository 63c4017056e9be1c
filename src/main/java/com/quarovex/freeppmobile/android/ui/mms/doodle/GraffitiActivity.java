/*
 * Lets the user draw on a GraffitiDrawView, pick a stroke width (six choices) and a color (twelve
 * choices), optionally load a background picture from the gallery or the camera, and send the
 * result through MmsManager. onCreate builds the UI in initView, which also reads the intent
 * extras, and then initWindows restores the last stroke and color from Config; onPause writes them
 * back. The draw view reports canvas changes through GraffitiButtonHandler, which is bound in
 * onResume; those messages update the cancel, clear and send buttons and the isEmpty flag. Sending
 * first checks external storage, then notifies the parent GraffitiTabActivity, sends the bitmap
 * and releases the view's memory.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;

public class GraffitiActivity extends Activity implements View.OnClickListener {
	/**
	 * Log tag passed to every Print call in this class.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	/**
	 * Codes read from Message.arg1, not Message.what, in GraffitiButtonHandler.handleMessage.
	 */
	public static final int mEnableAllButton = 1;
	public static final int mDisableAllButton = 2;
	public static final int mDisableCancelButton = 3;
	public static final int mEnableClearButton = 4;
	public static final int mEnableCancel = 5;
	public static final int mEnablePaint = 6;
	
	/**
	 * Config keys under which onPause stores, and initWindows reads back, the 1-based stroke and
	 * color numbers.
	 */
	private static final String GRAFFITI_PAINT_STROKE = "graffiti_paint_stroke";
	
	private static final String GRAFFITI_PAINT_COLOR = "graffiti_paint_color";
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_CHOOSE_PHOTO = 1;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int CHOOSE_PICTURE = 3;
	private static final int TAKE_PICTURE = 4;

	/**
	 * Widths in the order of stroke buttons 1 to 6, loaded in initWindows; stroke number n uses
	 * index n-1. Being static, the array is shared by every instance.
	 */
	private static int m_paintStrokeArray[] ;
	
	/**
	 * Static 1-based selection numbers, stroke 1–6 and color 1–12, that survive across instances
	 * in the same process; 3 and 7 match the fallbacks initWindows uses when Config has no value.
	 */
	public static int mPaintStroke = 3;
	public static int mPaintColor = 7;

	/**
	 * Color buttons in color-number order; the one disabled button marks the current color.
	 */
	private ImageButton m_paintColor1, m_paintColor2, m_paintColor3,
			m_paintColor4, m_paintColor5, m_paintColor6;
	private ImageButton m_paintColor7, m_paintColor8, m_paintColor9,
			m_paintColor10, m_paintColor11, m_paintColor12;

	/**
	 * Stroke buttons in stroke-number order; the disabled one marks the current width. Their
	 * clicks are taken by the enclosing layouts below, not by these buttons.
	 */
	private ImageButton m_paintStroke1, m_paintStroke2, m_paintStroke3,
			m_paintStroke4, m_paintStroke5, m_paintStroke6;
	// Paint stroke layouts
	private LinearLayout m_strokeLayout1, m_strokeLayout2, m_strokeLayout3,
			m_strokeLayout4, m_strokeLayout5, m_strokeLayout6;

	/* UI Elements */
	public GraffitiDrawView mPanelView;
	/**
	 * Paint chooser panel (R.id.doodle_draw); the paint button toggles it and most other actions
	 * hide it.
	 */
	private View mView;

	private ImageButton mPaintButton;

	private ImageButton mChoosePicButton;
	private ImageButton mSendButton;
	private ImageButton mCancelButton;
	private ImageButton mClearButton;

	/* Non-zero once the canvas has content */
	public int isEmpty = 0;
	/**
	 * Set once sendGraffitiPic has released the view's memory, so onDestroy does not release it
	 * again.
	 */
	private boolean misSendGraffiti = false;


	private boolean mIsGroup;
	private boolean mIsService;

	/**
	 * Conversation id read from the "conv_id" extra and passed on to sendGraffitiMsg.
	 */
	private String mConvId;

	private GraffitiButtonHandler mGraButtonHandler;

	/**
	 * File path the camera is told to write to; kept in instance state so the camera result can
	 * still be found after the activity is recreated.
	 */
	private String mTakePhotoTempName = null;
	
	private Config mConfig;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When Freepp.context is null the activity finishes without building any UI, so none of
		// the view fields are set.
		super.onCreate(savedInstanceState);
		if (Freepp.context == null) {
			finish();
		}else {
			mConfig = Freepp.getConfig();
			// Order matters: the layout must be set before initView looks up views, and initView
			// must run before initWindows, because setPaintColor and setPaintStroke use the
			// buttons and mPanelView.
			setContentView(R.layout.graffiti_draw);
			initView();
			initWindows();
			// The handler is created here but only bound to the draw view in onResume.
			mGraButtonHandler = new GraffitiButtonHandler();
		}
		
	}
	
	private void initWindows(){
		// Example: a stored stroke of 3 makes setPaintStroke disable m_paintStroke3 and give the
		// view width m_paintStrokeArray[2]; the other buttons are left in their layout state.
		m_paintStrokeArray = this.getResources().getIntArray(R.array.GRAFFITI_PAINT_STROKE);
		mPaintColor = mConfig.getInt(GRAFFITI_PAINT_COLOR, 7);
		mPaintStroke = mConfig.getInt(GRAFFITI_PAINT_STROKE, 3);
		
		setPaintColor(mPaintColor);
		setPaintStroke(mPaintStroke);
	}

	
	@Override
	protected void onResume() {
		// Each return to the foreground hides the chooser panel and rebinds the draw view to the
		// button handler.
		if (mView.getVisibility() == View.VISIBLE)
			mView.setVisibility(View.GONE);
		mPanelView.bindUiHandler(mGraButtonHandler);
		super.onResume();
	
	}
	@Override
	protected void onPause() {
		// Saving here lets the next onCreate restore the same stroke and color through
		// initWindows.
		mConfig.put(GRAFFITI_PAINT_STROKE, mPaintStroke);
		mConfig.put(GRAFFITI_PAINT_COLOR, mPaintColor);
		super.onPause();
	}
	
	private void getParameters() {
		Intent intent = getIntent();
		// Reads the conversation target and an optional starting image from the launching intent's
		// extras.
		Bundle bundle = intent.getExtras();
		mConvId = bundle.getString("conv_id");
		mIsGroup = bundle.getBoolean("is_group", false);
		mIsService = bundle.getBoolean("is_service", false);
		String imagePath = bundle.getString("image_path");
		// With a non-empty "image_path" the clear button is enabled and the path is handed to the
		// draw view as its picture.
		if (!TextUtils.isEmpty(imagePath)) {
			mClearButton.setEnabled(true);
			mPanelView.setPicPathFromActivity(imagePath);
			Print.d(TAG, String.format("The graffiti backgroud path is %s", imagePath));
		
		}
	}

	public void initView() {
		// Try to locate the components
		initPaint();
		// Looks up the panel and the action buttons after the palette, so getParameters below can
		// use mClearButton and mPanelView.
		mView = this.findViewById(R.id.doodle_draw);
		
		/* Locate paint function */
		mPaintButton = (ImageButton) this.findViewById(R.id.paint);

		mChoosePicButton = (ImageButton) this.findViewById(R.id.pic);
		
		

		mSendButton = (ImageButton) this.findViewById(R.id.send);
		mCancelButton = (ImageButton) this.findViewById(R.id.cancel);
		mClearButton = (ImageButton) this.findViewById(R.id.clear);

		/* Hook up the panel view */
		mPanelView = (GraffitiDrawView) this.findViewById(R.id.panel);
		
		// Must run after mClearButton and mPanelView are assigned, since it uses both.
		this.getParameters();
		// Cancel, clear and send all start disabled, and this call comes after getParameters.
		this.setButtonState(false, false, false);
		/* Assign the button event listener */
		
		mPaintButton.setOnClickListener(this);
		
		mChoosePicButton.setOnClickListener(this);
		
		mSendButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
	}

	private void initPaint() {
		// Clicks for widths are registered on the six stroke layouts and for colors on the twelve
		// color buttons; onClick tells them apart by view id.
		m_paintStroke1 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke1);
		m_paintStroke2 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke2);
		m_paintStroke3 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke3);
		m_paintStroke4 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke4);
		m_paintStroke5 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke5);
		m_paintStroke6 = (ImageButton) this
				.findViewById(R.id.gra_paint_stroke6);
		m_paintColor1 = (ImageButton) this.findViewById(R.id.gra_paint_color1);
		m_paintColor2 = (ImageButton) this.findViewById(R.id.gra_paint_color2);
		m_paintColor3 = (ImageButton) this.findViewById(R.id.gra_paint_color3);
		m_paintColor4 = (ImageButton) this.findViewById(R.id.gra_paint_color4);
		m_paintColor5 = (ImageButton) this.findViewById(R.id.gra_paint_color5);
		m_paintColor6 = (ImageButton) this.findViewById(R.id.gra_paint_color6);
		m_paintColor7 = (ImageButton) this.findViewById(R.id.gra_paint_color7);
		m_paintColor8 = (ImageButton) this.findViewById(R.id.gra_paint_color8);
		m_paintColor9 = (ImageButton) this.findViewById(R.id.gra_paint_color9);
		m_paintColor10 = (ImageButton) this
				.findViewById(R.id.gra_paint_color10);
		m_paintColor11 = (ImageButton) this
				.findViewById(R.id.gra_paint_color11);
		m_paintColor12 = (ImageButton) this
				.findViewById(R.id.gra_paint_color12);
		// stroke layout
		m_strokeLayout1 = (LinearLayout) this.findViewById(R.id.stroke_layout1);
		m_strokeLayout2 = (LinearLayout) this.findViewById(R.id.stroke_layout2);
		m_strokeLayout3 = (LinearLayout) this.findViewById(R.id.stroke_layout3);
		m_strokeLayout4 = (LinearLayout) this.findViewById(R.id.stroke_layout4);
		m_strokeLayout5 = (LinearLayout) this.findViewById(R.id.stroke_layout5);
		m_strokeLayout6 = (LinearLayout) this.findViewById(R.id.stroke_layout6);

		m_strokeLayout1.setOnClickListener(this);
		m_strokeLayout2.setOnClickListener(this);
		m_strokeLayout3.setOnClickListener(this);
		m_strokeLayout4.setOnClickListener(this);
		m_strokeLayout5.setOnClickListener(this);
		m_strokeLayout6.setOnClickListener(this);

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

	// apply the stored paint stroke: disable its button and set the width in
	// the draw view
	public void setPaintStroke(int paintStrokeNum) {
		// Values outside 1–6 fall to default and change nothing. Only the chosen button is
		// disabled; the others are not re-enabled here, unlike the onClick path, which uses
		// setStrokeButtonStatus.
		switch (paintStrokeNum) {
		case 1:
			m_paintStroke1.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[0]);
			break;
		case 2:
			m_paintStroke2.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[1]);
			break;
		case 3:
			m_paintStroke3.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[2]);
			break;
		case 4:
			m_paintStroke4.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[3]);
			break;
		case 5:
			m_paintStroke5.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[4]);
			break;
		case 6:
			m_paintStroke6.setEnabled(false);
			mPanelView.setPaintWidth(m_paintStrokeArray[5]);
			break;
		default:
			break;
		}
	}

	// set the draw color according the total of color button
	public void setPaintColor(int paintColorNum) {

		// Same pattern for colors 1–12: disable the matching button and pass its color resource to
		// the view; any other number changes nothing.
		switch (paintColorNum) {
		case 1:// set the button enable status(only make one button not
				// enabled ),and the color in Draw View
			m_paintColor1.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff850000));
			break;

		case 2:
			m_paintColor2.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffff0000));
			break;
		case 3:
			m_paintColor3.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffff6100));
			break;
		case 4:
			m_paintColor4.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffffc600));
			break;
		case 5:
			m_paintColor5.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff5bc600));
			break;
		case 6:
			m_paintColor6.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff008400));
			break;
		case 7:
			m_paintColor7.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff000000));
			break;
		case 8:
			m_paintColor8.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff898989));
			break;
		case 9:
			m_paintColor9.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff00eeae));
			break;
		case 10:
			m_paintColor10.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffb400ff));
			break;
		case 11:
			m_paintColor11.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff0044ff));
			break;
		case 12:
			m_paintColor12.setEnabled(false);
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff0090ff));
			break;
		default:
			break;
		}
	}

	protected void onDestroy() {
		// Resets the content flag before the view is torn down.
		isEmpty = 0;
		// When a send has gone out, sendGraffitiPic already released the view's memory, so it is
		// not released a second time here.
		if (mPanelView != null && !misSendGraffiti)
			mPanelView.releaseMemory();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the stroke and color branches also update the
		// static selection numbers, which onPause persists.
		switch (v.getId()) {
		case R.id.paint: {
			// Toggles the chooser panel between GONE and VISIBLE.
			if (mView.getVisibility() == View.GONE)
				mView.setVisibility(View.VISIBLE);
			else
				mView.setVisibility(View.GONE);
			break;
		}

		case R.id.pic:
			if (mView.getVisibility() == View.VISIBLE)
				mView.setVisibility(View.GONE);
			// showDialog routes to onCreateDialog with DIALOG_CHOOSE_PHOTO.
			showDialog(DIALOG_CHOOSE_PHOTO);
			break;
		case R.id.send:
			if (mView.getVisibility() == View.VISIBLE)
				mView.setVisibility(View.GONE);

			// Disabled before sending so a second tap cannot send twice; only enableSendButton, on
			// a storage failure, turns it back on.
			v.setEnabled(false);
			v.setClickable(false);
			// The drawing cache is built before the bitmap is read, and sendGraffitiPic destroys
			// it again on the success path.
			mPanelView.setDrawingCacheEnabled(true);
			mPanelView.buildDrawingCache();
			sendGraffitiPic(mPanelView.getBitmap());

			break;
		case R.id.cancel:
			if (mView.getVisibility() == View.VISIBLE)
				mView.setVisibility(View.GONE);

			mPanelView.delete();
			break;
		case R.id.clear:
			if (mView.getVisibility() == View.VISIBLE)
				mView.setVisibility(View.GONE);

			// Asks for confirmation; operation 1 makes the dialog's OK clear the canvas.
			showGraffitiDialog(getString(R.string.GRAFFITI_CANVAS_EMPTY), 1);
			break;
		// stroke button changes current stroke and button enable status
		case R.id.stroke_layout1:
			// Example: tapping stroke_layout2 sets width m_paintStrokeArray[1], leaves only
			// m_paintStroke2 disabled and records mPaintStroke = 2.
			mPanelView.setPaintWidth(m_paintStrokeArray[0]);
			setStrokeButtonStatus(false, true, true, true, true, true);
			mPaintStroke = 1;
			break;
		case R.id.stroke_layout2:
			mPanelView.setPaintWidth(m_paintStrokeArray[1]);
			setStrokeButtonStatus(true, false, true, true, true, true);
			mPaintStroke = 2;
			break;
		case R.id.stroke_layout3:
			mPanelView.setPaintWidth(m_paintStrokeArray[2]);
			setStrokeButtonStatus(true, true, false, true, true, true);
			mPaintStroke = 3;
			break;
		case R.id.stroke_layout4:
			mPanelView.setPaintWidth(m_paintStrokeArray[3]);
			setStrokeButtonStatus(true, true, true, false, true, true);
			mPaintStroke = 4;
			break;
		case R.id.stroke_layout5:
			mPanelView.setPaintWidth(m_paintStrokeArray[4]);
			setStrokeButtonStatus(true, true, true, true, false, true);
			mPaintStroke = 5;
			break;
		case R.id.stroke_layout6:
			mPanelView.setPaintWidth(m_paintStrokeArray[5]);
			setStrokeButtonStatus(true, true, true, true, true, false);
			mPaintStroke = 6;
			break;
		// color button changes current draw color and button enable status
		case R.id.gra_paint_color1:
			// Each color case sets the view color, leaves only its own button disabled and records
			// the 1-based color number, e.g. gra_paint_color5 records 5.
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff850000));
			setColorButtonStatus(false, true, true, true, true, true, true,
					true, true, true, true, true);
			mPaintColor = 1;
			break;

		case R.id.gra_paint_color2:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffff0000));
			setColorButtonStatus(true, false, true, true, true, true, true,
					true, true, true, true, true);
			mPaintColor = 2;
			break;
		case R.id.gra_paint_color3:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffff6100));
			setColorButtonStatus(true, true, false, true, true, true, true,
					true, true, true, true, true);
			mPaintColor = 3;
			break;
		case R.id.gra_paint_color4:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffffc600));
			setColorButtonStatus(true, true, true, false, true, true, true,
					true, true, true, true, true);
			mPaintColor = 4;
			break;
		case R.id.gra_paint_color5:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff5bc600));
			setColorButtonStatus(true, true, true, true, false, true, true,
					true, true, true, true, true);
			mPaintColor = 5;
			break;
		case R.id.gra_paint_color6:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff008400));
			setColorButtonStatus(true, true, true, true, true, false, true,
					true, true, true, true, true);
			mPaintColor = 6;
			break;
		case R.id.gra_paint_color7:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff000000));
			setColorButtonStatus(true, true, true, true, true, true, false,
					true, true, true, true, true);
			mPaintColor = 7;
			break;
		case R.id.gra_paint_color8:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff898989));
			setColorButtonStatus(true, true, true, true, true, true, true,
					false, true, true, true, true);
			mPaintColor = 8;
			break;
		case R.id.gra_paint_color9:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff00eeae));
			setColorButtonStatus(true, true, true, true, true, true, true,
					true, false, true, true, true);
			mPaintColor = 9;
			break;
		case R.id.gra_paint_color10:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ffb400ff));
			setColorButtonStatus(true, true, true, true, true, true, true,
					true, true, false, true, true);
			mPaintColor = 10;
			break;
		case R.id.gra_paint_color11:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff0044ff));
			setColorButtonStatus(true, true, true, true, true, true, true,
					true, true, true, false, true);
			mPaintColor = 11;
			break;
		case R.id.gra_paint_color12:
			mPanelView.setPaintColor(getResources().getColor(
					R.color.trgb_ff0090ff));
			setColorButtonStatus(true, true, true, true, true, true, true,
					true, true, true, true, false);
			mPaintColor = 12;
			break;
		default:
			break;
		}

	}

	// set all color button enable status
	private void setColorButtonStatus(boolean color_status1,
			boolean color_status2, boolean color_status3,
			boolean color_status4, boolean color_status5,
			boolean color_status6, boolean color_status7,
			boolean color_status8, boolean color_status9,
			boolean color_status10, boolean color_status11,
			boolean color_status12) {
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

	// set all stroke button enable status
	private void setStrokeButtonStatus(boolean stroke_status1,
			boolean stroke_status2, boolean stroke_status3,
			boolean stroke_status4, boolean stroke_status5,
			boolean stroke_status6) {
		m_paintStroke1.setEnabled(stroke_status1);
		m_paintStroke2.setEnabled(stroke_status2);
		m_paintStroke3.setEnabled(stroke_status3);
		m_paintStroke4.setEnabled(stroke_status4);
		m_paintStroke5.setEnabled(stroke_status5);
		m_paintStroke6.setEnabled(stroke_status6);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open chooser panel; otherwise a canvas with content asks before
		// discarding it (operation 2). With an empty canvas it returns false, leaving the key
		// unhandled here. Other keys go to the superclass.
		boolean argReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// hide the paint panel if it is shown
			if (mView != null && mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.GONE);
				argReturn = true;
			} else {
				// ask before discarding a drawing that has content
				if (isEmpty != 0) {
					showGraffitiDialog(
							getString(R.string.graffiti_giveup_draw), 2);
					argReturn = true;
				}

			}

		} else {
			argReturn = super.onKeyDown(keyCode, event);
		}

		return argReturn;
	}

	
	// show dialog !
	private void showGraffitiDialog(String mes, final int operation) {
		// Operation 1 resets isEmpty and clears the canvas; any other value finishes the activity.
		// The cancel button only dismisses the dialog.
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.graffiti_dialog_title))
				.setMessage(mes)
				.setPositiveButton(getString(R.string.STR_VALIDATE_OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								if (operation == 1) {
									isEmpty = 0;
									mPanelView.clear();
								} else {
									finish();
								}

							}
						})
				.setNegativeButton(getString(R.string.STR_VALIDATE_CANCEL), null)
				.create();

		dlg.show();
	}

	private void sendGraffitiPic(Bitmap graffitiPic) {
		// check the sdcard info,and notify some fault
		switch (this.checkSDCardInfo()) {
		case -1:
			// cannot access sdcard
			Toast.makeText(this,
					R.string.STR_MMS_CLASSIC_ERROR_SDCARD_ACCESS,
					Toast.LENGTH_SHORT).show();
			enableSendButton();
			break;
		case -2:
			// sdcard storage is full
			Toast.makeText(this,
					R.string.STR_MMS_CLASSIC_STORAGE_IS_FULL, Toast.LENGTH_SHORT)
					.show();
			enableSendButton();
			break;
		default:

			// The cast requires this activity to run inside a GraffitiTabActivity, and the parent
			// is notified before the message is sent.
			GraffitiTabActivity tabActivity = (GraffitiTabActivity) this
					.getParent();
			tabActivity.setGraffitiResult();
			AnalyticsUtil.onEvent(this, "UI_MMS_GRAFFITI_SENT");
			MmsManager.getInstance().sendGraffitiMsg(mConvId, graffitiPic,
					mIsGroup, mIsService);
			// After sending, the drawing cache is dropped and the view's memory is released; the
			// flag is set first so onDestroy skips a second release.
			mPanelView.destroyDrawingCache();
			misSendGraffiti = true;
			mPanelView.releaseMemory();
		}
	}

	private void enableSendButton() {
		// Reverses the disabling done in onClick's send branch, so the user can retry.
		mSendButton.setEnabled(true);
		mSendButton.setClickable(true);
	}

	// check sdcard status
	private int checkSDCardInfo() {
		// The presence check runs first, so missing storage reports -1 even when space is also
		// short.
		int iResult = 0;
		// sdcard file exists
		if (!SDCardUtil.getExternalStorageCard()) {
			Print.w(TAG, "SD card is not exist.");
			iResult = -1;
		}
		// sdcard storage is enough
		else if (!SDCardUtil.diskSpaceAvailable()) {
			Print.w(TAG, "SD card is full or unused.");
			iResult = -2;
		}

		return iResult;
	}

	// create Directory
	private void createDirectory(String dirPath) {
		// mkdirs also creates missing parent directories; nothing is done when the directory
		// already exists.
		File dir = new File(dirPath);

		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Built once per id and then reused by the Activity's managed-dialog mechanism; ids other
		// than DIALOG_CHOOSE_PHOTO are passed to the superclass.
		switch (id) {
		case DIALOG_CHOOSE_PHOTO:// choose photo
			dialog = new AlertDialog.Builder(GraffitiActivity.this)
					.setTitle(getString(R.string.graffiti_insert_bg))
					.setItems(R.array.arr_mms_classic_choosePic,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 opens the gallery picker for images; item 1 launches
									// the camera with a fixed output file.
									switch (which) {
									// local image
									case 0:
										Intent intent = new Intent(
												Intent.ACTION_PICK);

										intent.setDataAndType(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												"image/*");
										GraffitiActivity.this
												.startActivityForResult(intent,
														CHOOSE_PICTURE);
										break;
									// camera
									case 1:
										// make temp SD card path
										createDirectory(ConvMMSConstant.GRAFFITI_SAVE_PATH);
										// The format only appends "temp.jpg" to
										// GRAFFITI_SAVE_PATH, so that constant has to end with a
										// path separator. Every capture reuses the same file name.
										mTakePhotoTempName = String.format("%stemp.jpg",
												ConvMMSConstant.GRAFFITI_SAVE_PATH);
										File out = new File(
												mTakePhotoTempName);
										Intent captureIntent = new Intent(
												"android.media.action.IMAGE_CAPTURE");
										// The file URI is passed as EXTRA_OUTPUT so the camera
										// writes the full image to mTakePhotoTempName instead of
										// returning it in the result intent.
										Uri uri = Uri.fromFile(out);
										captureIntent.putExtra(
												MediaStore.EXTRA_OUTPUT, uri);
										GraffitiActivity.this
												.startActivityForResult(
														captureIntent, TAKE_PICTURE);
										break;
									}
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK are ignored for both request codes.
		switch (requestCode) {
		case CHOOSE_PICTURE:
			if (RESULT_OK == resultCode) {
				Print.d(TAG, "take picture from photopic.");
				// The gallery returns a content URI; ConvMMSUtil turns it into a file path before
				// setView.
				String filePicturePath = ConvMMSUtil.getChoosePicturePath(
						GraffitiActivity.this, data.getData());
				setView(filePicturePath);
			}
			break;
		case TAKE_PICTURE:
			if (RESULT_OK == resultCode) {
				Print.d(TAG, "take picture from camer.");
				String picturePath = mTakePhotoTempName;
				// The temp name is cleared once it is used, so onSaveInstanceState stops saving
				// it; the file must still exist before it is loaded.
				mTakePhotoTempName = null;
					if (!TextUtils.isEmpty(picturePath) && (new File(picturePath)).exists()) {
					setView(picturePath);
				}
			}
			break;
		default:
			break;
		}
	}

	private void setView(String path) {
		// The canvas is marked as having content, with cancel off and clear and send on, before
		// the path is checked, so a missing file still changes the button state.
		isEmpty = 1;
		setButtonState(false, true, true);
	
		if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
			try {
				// Any exception while loading the background is printed and swallowed, leaving the
				// canvas as it was.
				mPanelView.setBackGroud(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Print.d(TAG, "take picture from camer or local ,the image path is empty.");
		}
	}

	private void setButtonState(boolean isCancel, boolean isClear,
			boolean isSend) {

		// Arguments are in the order cancel, clear, send.
		mCancelButton.setEnabled(isCancel);
		mClearButton.setEnabled(isClear);
		mSendButton.setEnabled(isSend);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera file path written by onSaveInstanceState, so onActivityResult can
		// still find it after the activity is recreated.
		if (savedInstanceState.containsKey("img")) {
			mTakePhotoTempName  = savedInstanceState.getString("img");
			savedInstanceState.remove("img");
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a camera capture is pending, since onActivityResult clears the name
		// once it has used it.
		if (!TextUtils.isEmpty(mTakePhotoTempName)) {
			outState.putString("img", mTakePhotoTempName);
		}
	}

	/**
	 * Runs on the thread whose looper created it, the main thread in onCreate, so it can touch
	 * views directly; the draw view is bound to it in onResume.
	 */
	class GraffitiButtonHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 1 enables all and marks content; 2 disables all and marks the canvas empty; 3 turns
			// off cancel only; 4 enables clear; 6 hides the chooser panel.
			switch (msg.arg1) {
			case mEnableAllButton:
				setButtonState(true, true, true);
				isEmpty = 1;
				break;
			case mDisableAllButton:
				setButtonState(false, false, false);
				isEmpty = 0;
				break;
			case mDisableCancelButton:
				setButtonState(false, true, true);
				break;
			case mEnableClearButton:
				mClearButton.setEnabled(true);
				break;
			case mEnableCancel:
				// With no break, this case also runs the mEnablePaint step, so enabling cancel
				// hides the chooser panel as well.
				mCancelButton.setEnabled(true);
			case mEnablePaint:
				if (mView.getVisibility() == View.VISIBLE)
					mView.setVisibility(View.GONE);
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}

	}

}
