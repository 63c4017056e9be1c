/*
 * Lets the user handwrite text and send it as a picture message. An overlay view captures strokes
 * with a paint colored from a twelve-swatch palette, and a linked WriteView keeps the written
 * items. Two handlers carry state back into the activity: WriteView messages enable or disable the
 * send, delete and redo buttons, and overlay messages close the palette panel. The chosen swatch
 * index is saved to config on pause and restored on resume. Sending saves WriteView as a PNG on
 * external storage and passes the bitmap, conversation id and group flag to MessageManager.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;

public class HandWriteActivity extends BaseActivity implements View.OnClickListener
{
	private ImageButton colorBtn;
	private View mView;
	/**
	 * Delete, redo and send start disabled in initView; only setButtonState, driven by
	 * ButtonHandler messages, turns them back on.
	 */
	static ImageButton mDelButton;
	static ImageButton mRedoButton;
	static ImageButton mSendButton;
	private ImageButton  m_paintColor1, m_paintColor2, m_paintColor3, m_paintColor4, m_paintColor5, m_paintColor6, m_paintColor7, m_paintColor8, m_paintColor9, m_paintColor10,m_paintColor11,m_paintColor12;
	
	private static final int WRITETEXT_CHANGE_STATE = 0;
	public ButtonHandler myHandler;
	/**
	 * Palette index from 1 to 12, matching m_paintColor1 to m_paintColor12; 7 is the default and
	 * selects trgb_ff000000.
	 */
	public static int paintColor = 7;
	private String TAG = getClass().getSimpleName();
	private static final String HANDWRITE_PAINT_COLOR = "handwrite_paint_color";

	private LinearLayout linearLay;
	private static WriteView writeView;
	public  OverlayInputView overlay;
	
	private String m_convId;
	private boolean mIsGroup;
	private PaintHandler paintHandler;
	public static final int WRITE_PAINT = 1;
	boolean newPain = false;
	boolean colorShow = true;
	
	
	/**
	 * The handlers are created after initView but are bound only in onResume, which runs after
	 * onCreate, so they exist by the time they are handed to the views.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Finishing here skips setContentView and initView, so every view field stays null;
		// onDestroy checks overlay for this case.
		if (Freepp.context == null)
		{
			finish();
			return;
		}
		setContentView(R.layout.handtext);
		initView();
		
		myHandler = new ButtonHandler();
		paintHandler = new PaintHandler();
	}

	private void initView()
	{
		// The swatches must be found before onResume calls setPaintColor, which uses them.
		initPaint();
		
		mView = findViewById(R.id.write_draw);
		overlay = (OverlayInputView) findViewById(R.id.handtextinputview);
		writeView = (WriteView) findViewById(R.id.handtextview);
		// Links the input overlay to the view that stores and draws the written items.
		overlay.setHandTextView(writeView);
		setConvId();
		
		colorBtn = (ImageButton) findViewById(R.id.colorbtn);
		ImageButton nextRowButton = (ImageButton) findViewById(R.id.nextRow);
		mRedoButton = (ImageButton) findViewById(R.id.redo);
		mDelButton = (ImageButton) findViewById(R.id.del);
		mSendButton = (ImageButton) findViewById(R.id.send);
		
		int themeColor = ThemeUtils.getColorByIndex();
		// SRC_ATOP tints only the opaque pixels of each icon, so the icon's shape is kept in the
		// theme color.
		colorBtn.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		nextRowButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		mSendButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		mRedoButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		mDelButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
		
		colorBtn.setOnClickListener(this);
		nextRowButton.setOnClickListener(this);
		mRedoButton.setOnClickListener(this);
		mDelButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		
		// Nothing is written yet, so these stay off until WriteView reports content through
		// ButtonHandler.
		mSendButton.setEnabled(false);
		mDelButton.setEnabled(false);
		mRedoButton.setEnabled(false);
	}

	private void initPaint()
	{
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
		initPaintColor();
		// Handlers are bound again on every resume, so the views post to this instance's handlers.
		writeView.bindUiHandler(myHandler);
		overlay.bindUiHandler(paintHandler);
		// The palette panel is always closed when the screen returns.
		if (mView.getVisibility() == View.VISIBLE) {
			mView.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	private void initPaintColor()
	{
		// With no saved value the default 7 is used, for example on first launch.
		paintColor = Freepp.getConfig().getInt(HANDWRITE_PAINT_COLOR, 7);
		setPaintColor(paintColor);
	}
	
	/**
	 * Sets the overlay paint color for the index and disables only that swatch, since a disabled
	 * swatch marks the current choice. It does not touch the other eleven; onClick uses
	 * setColorButtonStatus for that. Indexes outside 1 to 12 match no case and change nothing.
	 */
	public void setPaintColor(int index)
	{
		switch (index)
		{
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

	protected void onPause() {
		// Saves the index that onClick last set, so initPaintColor restores it on the next resume.
		Freepp.getConfig().put(HANDWRITE_PAINT_COLOR, paintColor);
		super.onPause();
	}

	/**
	 * Enables the send, delete and redo buttons when there is written content, disables them otherwise.
	 */
	class ButtonHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Any nonzero arg1 counts as content and turns all three buttons on; 0 turns them all
			// off.
			int change = msg.arg1;
			if (change != 0) {
				setButtonState(true, true, true);
			} else {
				setButtonState(false, false, false);
			}
			super.handleMessage(msg);
		}
	}
	
	class PaintHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			int change = msg.arg1;
			// Only WRITE_PAINT (1) closes the palette; other arg1 values are ignored, so drawing
			// on the overlay hides the open panel.
			if (change == WRITE_PAINT)
			{
				if(mView.getVisibility() == View.VISIBLE)
				{
					mView.setVisibility(View.GONE);
				}
			}
			super.handleMessage(msg);
		}	
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// overlay is null only when onCreate finished early, and in that case writeView was never
		// set either.
		if (overlay != null)
		{
			overlay.destroyTimer();
			writeView.destroyTimer();
		}
	}
	
	/**
	 * Returns null when external storage is not mounted; otherwise it writes a file named after
	 * the current time in milliseconds, for example 1234567890123.PNG, under
	 * SDCardUtil.GRAFFITI_SAVE_PATH.
	 */
	public Bitmap getImage()
	{
		Bitmap graffitiBitmap = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String time = Long.toString(System.currentTimeMillis());
			String fileName = time + ".PNG";
			File fullSizeFile = new File(SDCardUtil.GRAFFITI_SAVE_PATH + fileName);
			// Creates the save folder on first use so that saveAsImage can write into it.
			if (!fullSizeFile.getParentFile().exists())
			{
				fullSizeFile.getParentFile().mkdirs();
			}

			String format = "PNG";
			int quality = 75;
			Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
			// format is "PNG", which does not equal JPEG's name, so PNG is used; quality 75 is
			// passed on with it.
			if (Bitmap.CompressFormat.JPEG.toString().equals(format))
			{
				compressFormat = Bitmap.CompressFormat.JPEG;
			}
			else
			{
				compressFormat = Bitmap.CompressFormat.PNG;
			}
			// The bitmap WriteView returns is the result; a null from it makes sendGraffitiPic
			// show an error toast.
			graffitiBitmap = writeView.saveAsImage(fullSizeFile, compressFormat, quality);
		}
		return graffitiBitmap;
	}
	
	/**
	 * function override method in BaseActivity
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes an open palette panel and consumes the key, without touching the
		// writing.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(mView != null && mView.getVisibility() == View.VISIBLE)
			{
				mView.setVisibility(View.GONE);
				return true;
			}
			else
			{
				// With content, a confirm dialog is shown and the key consumed; type 2 makes the
				// OK action call finish(). Without content, returning false passes the key on.
				if (writeView.getItemList().size() > 0)
				{
					showWirteDialog(getString(R.string.STRID_058_001), 2);
					return true;
				}						
				return false;
			}
		}
		else
		{
			// Every other key goes to BaseActivity.
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * On OK, type WRITE_PAINT (1) clears all written items and any other type, such as the 2 used
	 * by back, closes the screen. Cancel has no listener and only dismisses.
	 */
	private void showWirteDialog(String msg, final int type)
	{
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (type == WRITE_PAINT)
					writeView.removeAllText();
				else
					finish();
			}
		};
		showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), msg, clickListener, null);
	}

	private void sendGraffitiPic()
	{
		int checkSDState = checkSDCardInfo();
		// 0 means the card is present with space; -1 and -2 each show their own toast and send
		// nothing.
		switch (checkSDState)
		{
		case -1:
			Print.toast(getString(R.string.STRID_998_019));
			break;
		case -2:
			Print.toast(getString(R.string.STRID_998_018));
			break;
		default:
			Bitmap graffitiBitmap = getImage();
			if (graffitiBitmap != null)
			{
				((GraffitiTabActivity) getParent()).setGraffitiResult();
				MessageManager.getInstance().sendGraffitiMsg(Util.getCurrentProfileId(), m_convId, graffitiBitmap, mIsGroup);
			}
			else
			{
				Print.toast(getString(R.string.STRID_053_002));
			}
			break;
		}
	}
	
	/**
	 * Checks the card's presence before its free space, so a missing card always reports -1 even
	 * if the space check would also fail.
	 */
	private int checkSDCardInfo()
	{
		int checkSDState = 0;
		if (!SDCardUtil.getExternalStorageCard()) // if sd is not exist
		{
			checkSDState = -1;
			Print.w(TAG, "SD card is not exist.");
		}
		else if (!SDCardUtil.diskSpaceAvailable()) // if sd is full or unused
		{
			checkSDState = -2;
			Print.w(TAG, "SD card is full or unused.");
		}
		else
		{
			checkSDState = 0;
		}
		return checkSDState;
	}
	
	/**
	 * Reads "conv_id" and "is_group" from the launch extras; a missing group flag means a
	 * one-to-one chat.
	 */
	private void setConvId()
	{
		Bundle bundle = getIntent().getExtras();
		m_convId = bundle.getString("conv_id");
		mIsGroup = bundle.getBoolean("is_group", false);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Each swatch case sets the overlay paint, enables all swatches except the one tapped
			// and records the index that onPause saves. For example, tapping swatch 3 disables
			// only m_paintColor3 and sets paintColor to 3.
			case R.id.gra_paint_color1:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff850000));
				setColorButtonStatus(false,true,true,true,true,true,true,true,true,true,true,true);
				paintColor = 1;
				break;
			case R.id.gra_paint_color2:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff0000));
				setColorButtonStatus(true,false,true,true,true,true,true,true,true,true,true,true);
				paintColor =2;
				break;
			case R.id.gra_paint_color3:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffff6100));
				setColorButtonStatus(true,true,false,true,true,true,true,true,true,true,true,true);
				paintColor =3;
				break;
			case R.id.gra_paint_color4:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffffc600));
				setColorButtonStatus(true,true,true,false,true,true,true,true,true,true,true,true);
				paintColor =4;
				break;
			case R.id.gra_paint_color5:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff5bc600));
				setColorButtonStatus(true,true,true,true,false,true,true,true,true,true,true,true);
				paintColor =5;
				break;
			case R.id.gra_paint_color6:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff008400));
				setColorButtonStatus(true,true,true,true,true,false,true,true,true,true,true,true);
				paintColor =6;
				break;
			case R.id.gra_paint_color7:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff000000));
				setColorButtonStatus(true,true,true,true,true,true,false,true,true,true,true,true);
				paintColor =7;
				break;
			case R.id.gra_paint_color8:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff898989));
				setColorButtonStatus(true,true,true,true,true,true,true,false,true,true,true,true);
				paintColor =8;
				break;
			case R.id.gra_paint_color9:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff00eeae));
				setColorButtonStatus(true,true,true,true,true,true,true,true,false,true,true,true);
				paintColor =9;
				break;
			case R.id.gra_paint_color10:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ffb400ff));
				setColorButtonStatus(true,true,true,true,true,true,true,true,true,false,true,true);
				paintColor =10;
				break;
			case R.id.gra_paint_color11:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0044ff));
				setColorButtonStatus(true,true,true,true,true,true,true,true,true,true,false,true);
				paintColor =11;
				break;
			case R.id.gra_paint_color12:
				overlay.getPaint().setColor(getResources().getColor(R.color.trgb_ff0090ff));
				setColorButtonStatus(true,true,true,true,true,true,true,true,true,true,true,false);
				paintColor =12;
				break;
			case R.id.colorbtn:
				// The color button toggles the palette panel between shown and hidden.
				if (mView.getVisibility() == View.GONE)
				{
					mView.setVisibility(View.VISIBLE);
				}
				else
				{
					mView.setVisibility(View.GONE);
				}
				break;
			case R.id.del:
			{
				if(mView.getVisibility() == View.VISIBLE)
				{
					mView.setVisibility(View.GONE);
				}
				// The clear-all confirm dialog appears only when there is written content; with
				// none, delete only closes the palette.
				if (writeView.getItemList().size() > 0)
				{
					showWirteDialog(getString(R.string.STRID_058_003), WRITE_PAINT);
				}						
				break;
			}
			case R.id.redo:
			{
				if(mView.getVisibility() == View.VISIBLE)
				{
					mView.setVisibility(View.GONE);
				}
				// Removes the text at the caret, one step back in the writing.
				writeView.removeCaretText();
				break;
			}
			case R.id.nextRow:
			{
				if(mView.getVisibility() == View.VISIBLE)
				{
					mView.setVisibility(View.GONE);
				}
				writeView.nextRow();
				break;
			}
			case R.id.send:
			{
				if(mView.getVisibility() == View.VISIBLE)
				{
					mView.setVisibility(View.GONE);
				}
				// The button is made disabled and unclickable before sending so a second tap
				// cannot start another send; sendGraffitiPic does not turn it back on.
				mSendButton.setEnabled(false);
				mSendButton.setClickable(false);
				sendGraffitiPic();
				break;
			}
		}
}
	
	/**
	 * Argument pN sets the enabled state of swatch N; the caller passes false for the selected
	 * swatch only.
	 */
	private void setColorButtonStatus(boolean p1,boolean p2,boolean p3,boolean p4,boolean p5,boolean p6,boolean p7,boolean p8,boolean p9,boolean p10,boolean p11,boolean p12)
	{
		m_paintColor1.setEnabled(p1);
		m_paintColor2.setEnabled(p2);
		m_paintColor3.setEnabled(p3);
		m_paintColor4.setEnabled(p4);
		m_paintColor5.setEnabled(p5);
		m_paintColor6.setEnabled(p6);
		m_paintColor7.setEnabled(p7);
		m_paintColor8.setEnabled(p8);
		m_paintColor9.setEnabled(p9);
		m_paintColor10.setEnabled(p10);
		m_paintColor11.setEnabled(p11);
		m_paintColor12.setEnabled(p12);
	}

	/**
	 * b1 sets send's enabled and clickable state, b2 sets delete and b3 sets redo.
	 */
	private void setButtonState(boolean b1, boolean b2, boolean b3)
	{
		mSendButton.setEnabled(b1);
		mSendButton.setClickable(b1);
		mDelButton.setEnabled(b2);
		mRedoButton.setEnabled(b3);
	}
}
