/*
 * Hosts a drawing screen where the user paints strokes on a GraffitiDrawView, optionally over a
 * background image taken from the intent, the photo picker or the camera, and then sends or
 * returns the drawing. onCreate finds the views, reads the intent extras and restores the last
 * stroke and colour indexes from Config, and onPause writes them back, so the static mPaintStroke
 * and mPaintColor carry the choice from one screen to the next. The paint picker panel (mView) is
 * toggled by the paint button and hidden by most other actions and by back. The panel reports its
 * state through GraffitiButtonHandler, which enables or disables the cancel, clear and send
 * buttons and keeps isEmpty in step, and back asks for confirmation while isEmpty is non-zero or
 * in graffiti-only mode. Sending either tells the parent GraffitiTabActivity and hands the bitmap
 * to MessageManager, or saves it as a JPEG and returns its path as the activity result.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GraffitiActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Extra keys read in getParameters: graffiti_only hides the photo button and shows the title
     * bar, and direct_send, which counts as true when absent, makes send go through MessageManager
     * instead of returning a saved file.
     */
    public static final String INTENT_GRAFFITI_ONLY = "graffiti_only";
    public static final String INTENT_DIRECT_SEND = "direct_send";

    /**
     * Config keys under which onPause stores the stroke and colour indexes and initWindows reads
     * them back.
     */
    private static final String GRAFFITI_PAINT_STROKE = "graffiti_paint_stroke";
    private static final String GRAFFITI_PAINT_COLOR = "graffiti_paint_color";

    private static final int DIALOG_CHOOSE_PHOTO = 1;
    /**
     * Codes that arrive in Message.arg1 at GraffitiButtonHandler; mEnableAllButton and
     * mDisableAllButton are also passed to showGraffitiDialog, where they pick what the OK button
     * does.
     */
    public static final int mEnableAllButton = 1;
    public static final int mDisableAllButton = 2;
    public static final int mDisableCancelButton = 3;
    public static final int mEnableClearButton = 4;
    public static final int mEnableCancel = 5;
    public static final int mEnablePaint = 6;

    /**
     * Current stroke index 1 to 6 and colour index 1 to 12. Both are overwritten from Config in
     * initWindows (defaults 4 and 2 there), so the values written here only hold until the first
     * screen is created.
     */
    public static int mPaintStroke = 3;
    public static int mPaintColor = 7;

    /**
     * Permission request codes, matched in onRequestPermissionsResult to resume the photo or the
     * camera path.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;
    private final int READ_PERMISSION_FROM_PHOTO = 55;
    /**
     * Activity request codes for the gallery pick and the camera capture, matched in
     * onActivityResult.
     */
    private static final int CHOOSE_PICTURE = 3;
    private static final int TAKE_PICTURE = 4;

    /**
     * Pixel widths for the six strokes, loaded in initWindows. Entry i-1 holds stroke i, and every
     * lookup falls back to 1 px when an entry gives no dimension.
     */
    private static TypedArray m_paintStrokeArray;

    /**
     * The paint picker panel that holds the stroke and colour buttons.
     */
    private View mView;
    private ImageButton mPaintButton;
    private ImageButton mChoosePicButton;
    private ImageView mSendButton;
    private ImageButton mCancelButton;
    private ImageButton mClearButton;
    public GraffitiDrawView mPanelView;
    /**
     * A disabled stroke or colour button marks the current choice. The stroke buttons carry no
     * listener; taps go to the stroke layouts that surround them, while the colour buttons listen
     * directly.
     */
    private ImageButton m_paintStroke1, m_paintStroke2, m_paintStroke3,
            m_paintStroke4, m_paintStroke5, m_paintStroke6;
    private ImageButton m_paintColor1, m_paintColor2, m_paintColor3,
            m_paintColor4, m_paintColor5, m_paintColor6;
    private ImageButton m_paintColor7, m_paintColor8, m_paintColor9,
            m_paintColor10, m_paintColor11, m_paintColor12;
    private LinearLayout m_strokeLayout1, m_strokeLayout2, m_strokeLayout3,
            m_strokeLayout4, m_strokeLayout5, m_strokeLayout6;
    private Config mConfig;
    /**
     * Conversation id and group flag from the intent, used only when a direct send passes the
     * bitmap to MessageManager.
     */
    private String mConvId;
    private boolean mIsGroup;
    /**
     * Non-zero means the canvas holds something, a drawing or a chosen background, and back then
     * asks before leaving. It is set to 1 by mEnableAllButton and setView, and reset to 0 by
     * mDisableAllButton, the clear dialog and onDestroy.
     */
    public int isEmpty = 0;


    /**
     * Set once a send has gone out. onDestroy then leaves the panel memory alone, because
     * sendGraffitiPic already released it after the send.
     */
    private boolean misSendGraffiti = false;
    /**
     * Created at the end of onCreate and bound to the panel again on each onResume.
     */
    private GraffitiButtonHandler mGraButtonHandler;
    /**
     * File the camera writes to. It is set before capture starts, kept across recreation by
     * onSaveInstanceState, and cleared when the capture result arrives.
     */
    private String mTakePhotoTempName = null;
    private boolean graffitiOnly = false;
    private boolean directSend = false;
    /**
     * Overlay in the activity layout, shown while the photo source dialog is open and hidden by
     * the dialog's dismiss listener.
     */
    private LinearLayout llDialogBackground;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        // Without the application context the screen closes at once instead of building its views.
        if (Freepp.context == null)
        {
            finish();
            return;
        }
        
        // Must be set before initWindows, which reads the saved indexes from it.
        mConfig = Freepp.getConfig();
        
		setContentView(R.layout.graffiti_draw);
        // initView must come first: initWindows applies the saved stroke and colour to buttons and
        // to the panel that initView looks up.
        initView();
        initWindows();
        mGraButtonHandler = new GraffitiButtonHandler();
    }

	/**
	 * Loads the stroke widths, then restores the saved colour (default 2) and stroke (default 4)
	 * and applies each to the panel and to its button. With no saved values this disables
	 * m_paintColor2 and m_paintStroke4 and uses width entry 3.
	 */
	private void initWindows()
    {
        m_paintStrokeArray = getResources().obtainTypedArray(
                R.array.GRAFFITI_PAINT_STROKE);
        
        mPaintColor = mConfig.getInt(GRAFFITI_PAINT_COLOR, 2);
        mPaintStroke = mConfig.getInt(GRAFFITI_PAINT_STROKE, 4);
        setPaintColor(mPaintColor);
        setPaintStroke(mPaintStroke);
    }

    @Override
    protected void onResume()
    {
        // 0 is View.VISIBLE, so the picker panel is always hidden when the activity comes back to
        // the front.
        if (0 == mView.getVisibility())
        {
            mView.setVisibility(View.GONE);
        }

        // Rebinding on each resume hands the panel this activity's handler before the user can
        // draw again.
        mPanelView.bindUiHandler(mGraButtonHandler);
        super.onResume();
    }
    

	@Override
	protected void onPause()
	{
		// Saving on every pause lets the next screen start, through initWindows, with the last
		// chosen stroke and colour.
		mConfig.put(GRAFFITI_PAINT_STROKE, mPaintStroke);
		mConfig.put(GRAFFITI_PAINT_COLOR, mPaintColor);
		super.onPause();
	}

    private void getParameters()
    {
        // The bundle is used without a null check, so the activity has to be started with extras.
        Bundle b = getIntent().getExtras();
        graffitiOnly = b.getBoolean(INTENT_GRAFFITI_ONLY);
        directSend = b.getBoolean(INTENT_DIRECT_SEND, true);
        mConvId = b.getString("conv_id");
        mIsGroup = b.getBoolean("is_group", false);
        
        // A preset background path is handed straight to the panel; unlike setView, no file
        // existence check is made here.
        String path = b.getString("image_path");
        if (!TextUtils.isEmpty(path))
        {
			mClearButton.setEnabled(true);
            mPanelView.setPicPathFromActivity(path);
            Print.d(TAG, String.format("The graffiti backgroud path is %s", path));
        }
    }

    public void initView()
    {
        // The paint buttons must be found before the click listeners are set and before
        // initWindows applies the saved choice.
        initPaint();

        mView = findViewById(R.id.doodle_draw);
        mPaintButton = (ImageButton) findViewById(R.id.paint);
        mChoosePicButton = (ImageButton) findViewById(R.id.pic);
        mSendButton = (ImageView) findViewById(R.id.send);
        mCancelButton = (ImageButton) findViewById(R.id.cancel);
        mClearButton = (ImageButton) findViewById(R.id.clear);
        mPanelView = (GraffitiDrawView) findViewById(R.id.panel);
        // The theme colour is drawn over the icons of the paint, photo, cancel and clear buttons
        // with SRC_ATOP, which keeps each icon's shape; the send button is left untinted.
        int themeColorIdx = ThemeUtils.getColorByIndex();
        mPaintButton.getDrawable().setColorFilter(themeColorIdx, PorterDuff.Mode.SRC_ATOP);
        mChoosePicButton.getDrawable().setColorFilter(themeColorIdx, PorterDuff.Mode.SRC_ATOP);
        mCancelButton.getDrawable().setColorFilter(themeColorIdx, PorterDuff.Mode.SRC_ATOP);
        mClearButton.getDrawable().setColorFilter(themeColorIdx, PorterDuff.Mode.SRC_ATOP);
        // Must run after the buttons and the panel are found, because it uses mClearButton and
        // mPanelView.
        getParameters();
        // Graffiti-only mode starts with cancel, clear and send enabled and shows a themed title
        // bar; otherwise all three start disabled until the panel or setView reports content.
        if (graffitiOnly)
        {
            mChoosePicButton.setVisibility(View.GONE);
            setButtonState(true, true, true);
            findViewById(R.id.rl_title_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
        }
        else
        {
            setButtonState(false, false, false);
        }
        mPaintButton.setOnClickListener(this);
        mChoosePicButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mClearButton.setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
    }

    /**
     * Finds the six stroke buttons, twelve colour buttons and six stroke layouts, and routes taps
     * on the layouts and colour buttons to onClick.
     */
    private void initPaint()
    {
        m_paintStroke1 = (ImageButton) findViewById(R.id.gra_paint_stroke1);
        m_paintStroke2 = (ImageButton) findViewById(R.id.gra_paint_stroke2);
        m_paintStroke3 = (ImageButton) findViewById(R.id.gra_paint_stroke3);
        m_paintStroke4 = (ImageButton) findViewById(R.id.gra_paint_stroke4);
        m_paintStroke5 = (ImageButton) findViewById(R.id.gra_paint_stroke5);
        m_paintStroke6 = (ImageButton) findViewById(R.id.gra_paint_stroke6);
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
        m_strokeLayout1 = (LinearLayout) findViewById(R.id.stroke_layout1);
        m_strokeLayout2 = (LinearLayout) findViewById(R.id.stroke_layout2);
        m_strokeLayout3 = (LinearLayout) findViewById(R.id.stroke_layout3);
        m_strokeLayout4 = (LinearLayout) findViewById(R.id.stroke_layout4);
        m_strokeLayout5 = (LinearLayout) findViewById(R.id.stroke_layout5);
        m_strokeLayout6 = (LinearLayout) findViewById(R.id.stroke_layout6);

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

    /**
     * set paint stroke width.
     * 
     * @param width
     *            index of the paint stroke, from 1 to 6.
     */
    public void setPaintStroke(int width)
    {
        // Only disables the chosen button and sets the width; other stroke buttons are not
        // re-enabled here, and an index outside 1 to 6 leaves both unchanged. Example: index 4
        // disables m_paintStroke4 and uses array entry 3.
        switch (width)
        {
            case 1:
                m_paintStroke1.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(0, 1));
                break;
            case 2:
                m_paintStroke2.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(1, 1));
                break;
            case 3:
                m_paintStroke3.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(2, 1));
                break;
            case 4:
                m_paintStroke4.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(3, 1));
                break;
            case 5:
                m_paintStroke5.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(4, 1));
                break;
            case 6:
                m_paintStroke6.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(5, 1));
                break;
        }
    }

    public void setPaintColor(int color)
    {
        // Same pattern for colours: the chosen button is disabled and its colour resource goes to
        // the panel, while an index outside 1 to 12 changes nothing. Example: index 7 disables
        // m_paintColor7 and paints with R.color.trgb_ff000000.
        switch (color)
        {
            case 1:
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

        }
    }

    @Override
    protected void onDestroy()
    {
        // The flag is cleared on the way out, and the panel memory is released here only when no
        // send has already released it.
        isEmpty = 0;
        if (mPanelView != null && !misSendGraffiti)
        {
            mPanelView.releaseMemory();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // When the paint picker is open, back only closes it and the screen stays open.
        if (null != mView && View.VISIBLE == mView.getVisibility())
        {
            mView.setVisibility(View.GONE);
        }
        else
        {
            // Content on the canvas, or graffiti-only mode, asks for confirmation first; since
            // mDisableAllButton is not mEnableAllButton, OK in that dialog finishes the activity.
            if (0 != isEmpty || graffitiOnly)
            {
                showGraffitiDialog(getString(R.string.STRID_058_001),
                        mDisableAllButton);
            }
            else
            {
                // An empty canvas outside graffiti-only mode leaves without asking.
                super.onBackPressed();
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            // Closes the picker, then hands the removal to the panel; button updates that follow
            // arrive through GraffitiButtonHandler if the panel sends them.
            case R.id.cancel:

                if (View.VISIBLE == mView.getVisibility())
                {
                    mView.setVisibility(View.GONE);
                }
                mPanelView.delete();
                break;
            // The paint button alone toggles the picker both ways; the other actions only hide it.
            case R.id.paint:
                if (View.GONE == mView.getVisibility())
                {
                    mView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mView.setVisibility(View.GONE);
                }
                break;
            // Hides the picker, then offers album or camera as the background source.
            case R.id.pic:
                if (View.VISIBLE == mView.getVisibility())
                {
                    mView.setVisibility(View.GONE);
                }
				showModifyProfileImageDialog();
                break;
            case R.id.send:
                if (View.VISIBLE == mView.getVisibility())
                {
                    mView.setVisibility(View.GONE);
                }
                // The send button is disabled before the send starts so a second tap cannot send
                // twice; enableSendButton restores it on the failure paths in sendGraffitiPic.
                v.setEnabled(false);
                v.setClickable(false);
                // The drawing cache is switched on and built just before the panel's bitmap is
                // taken.
                mPanelView.setDrawingCacheEnabled(true);
                mPanelView.buildDrawingCache();
                sendGraffitiPic(mPanelView.getBitmap());
                break;
            case R.id.clear:

                if (View.VISIBLE == mView.getVisibility())
                {
                    mView.setVisibility(View.GONE);
                }
                // Clearing asks first; OK with mEnableAllButton clears the panel and resets
                // isEmpty, and the screen stays open.
                showGraffitiDialog(getString(R.string.STRID_058_003),
                        mEnableAllButton);
                break;
            // Each stroke case sets the width from entry n-1, leaves only button n disabled, and
            // stores n in mPaintStroke so onPause saves it. Example: stroke_layout3 uses entry 2
            // and stores 3.
            case R.id.stroke_layout1:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(0, 1));
                setStrokeButtonStatus(false, true, true, true, true, true);
                mPaintStroke = 1;
                break;
            case R.id.stroke_layout2:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(1, 1));
                setStrokeButtonStatus(true, false, true, true, true, true);
                mPaintStroke = 2;
                break;
            case R.id.stroke_layout3:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(2, 1));
                setStrokeButtonStatus(true, true, false, true, true, true);
                mPaintStroke = 3;
                break;
            case R.id.stroke_layout4:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(3, 1));
                setStrokeButtonStatus(true, true, true, false, true, true);
                mPaintStroke = 4;
                break;
            case R.id.stroke_layout5:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(4, 1));
                setStrokeButtonStatus(true, true, true, true, false, true);
                mPaintStroke = 5;
                break;
            case R.id.stroke_layout6:
                mPanelView.setPaintWidth(m_paintStrokeArray
                        .getDimensionPixelSize(5, 1));
                setStrokeButtonStatus(true, true, true, true, true, false);
                mPaintStroke = 6;
                break;
            // Each colour case sends colour resource n to the panel, leaves only button n
            // disabled, and stores n in mPaintColor for onPause. Example: gra_paint_color12
            // disables only the twelfth button and stores 12.
            case R.id.gra_paint_color1:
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
			// The title bar back icon goes through onBackPressed, so it gets the same picker and
			// confirmation handling as the back key.
			case R.id.ivBack:
				onBackPressed();
				break;
            default:
                break;
        }
    }

    /**
     * set paint color status, if disabled , it means the color is selected.
     * 
     * @param b1
     *            color status of color1
     * @param b2
     *            color status of color2
     * @param b3
     *            color status of color3
     * @param b4
     *            color status of color4
     * @param b5
     *            color status of color5
     * @param b6
     *            color status of color6
     * @param b7
     *            color status of color7
     * @param b8
     *            color status of color8
     * @param b9
     *            color status of color9
     * @param b10
     *            color status of color10
     * @param b11
     *            color status of color11
     * @param b12
     *            color status of color12
     */
    private void setColorButtonStatus(boolean b1, boolean b2, boolean b3,
            boolean b4, boolean b5, boolean b6, boolean b7, boolean b8,
            boolean b9, boolean b10, boolean b11, boolean b12)
    {
        // Argument k sets the enabled state of colour button k; callers pass false in exactly one
        // place to mark the selection.
        m_paintColor1.setEnabled(b1);
        m_paintColor2.setEnabled(b2);
        m_paintColor3.setEnabled(b3);
        m_paintColor4.setEnabled(b4);
        m_paintColor5.setEnabled(b5);
        m_paintColor6.setEnabled(b6);
        m_paintColor7.setEnabled(b7);
        m_paintColor8.setEnabled(b8);
        m_paintColor9.setEnabled(b9);
        m_paintColor10.setEnabled(b10);
        m_paintColor11.setEnabled(b11);
        m_paintColor12.setEnabled(b12);

    }

    /**
     * set pen stroke button status , if disables, it means the button is
     * selected.
     * 
     * @param b1
     *            status of stroke1
     * @param b2
     *            status of stroke2
     * @param b3
     *            status of stroke3
     * @param b4
     *            status of stroke4
     * @param b5
     *            status of stroke5
     * @param b6
     *            status of stroke6
     */
    private void setStrokeButtonStatus(boolean b1, boolean b2, boolean b3,
            boolean b4, boolean b5, boolean b6)
    {
        // Argument k sets the enabled state of stroke button k, with false marking the selected
        // stroke.
        m_paintStroke1.setEnabled(b1);
        m_paintStroke2.setEnabled(b2);
        m_paintStroke3.setEnabled(b3);
        m_paintStroke4.setEnabled(b4);
        m_paintStroke5.setEnabled(b5);
        m_paintStroke6.setEnabled(b6);
    }
    
    /**
     * listen the back key action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // onBackPressed runs here and the key is consumed, so it does not run again.
                onBackPressed();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives state reports from the panel via bindUiHandler; the code travels in msg.arg1, not
     * msg.what.
     */
    class GraffitiButtonHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                // Turning all three buttons off marks the canvas empty (isEmpty 0); turning them
                // all on marks it as holding content (isEmpty 1).
                case mDisableAllButton:
                    setButtonState(false, false, false);
                    isEmpty = 0;
                    break;
                case mEnableAllButton:
                    setButtonState(true, true, true);
                    isEmpty = 1;
                    break;
                // Keeps cancel off and turns clear and send on, without touching isEmpty.
                case mDisableCancelButton:
                    setButtonState(false, true, true);
                    break;
                case mEnableClearButton:
					mClearButton.setEnabled(true);
                    break;
                // This case has no break, so after enabling cancel it also runs the mEnablePaint
                // branch and hides the picker.
                case mEnableCancel:
					mCancelButton.setEnabled(true);
                case mEnablePaint:
                    if (View.VISIBLE == mView.getVisibility())
                    {
                        mView.setVisibility(View.GONE);
                    }
                    break;
            }

            super.handleMessage(msg);
        }

    }

    /**
     * The operation picks what OK does: mEnableAllButton clears the panel and keeps the screen,
     * any other value finishes the activity. No listener is passed for the cancel button.
     */
    private void showGraffitiDialog(String message,final int operation)
    {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (operation == mEnableAllButton)
                {
                    isEmpty = 0;
                    mPanelView.clear();
                }
                else
                {
                    finish();
                }
            }
        };
        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), message, positiveListener, null);
    }

    /**
     * send graffiti image to chat screen.
     *
     * @param bitmap the graffiti bitmap will be send.
     */
    public void sendGraffitiPic(Bitmap bitmap)
    {
        String filePath;
        // Storage is checked first: -2 (no free space) and -1 (no card) each show a toast and
        // re-enable send, and the drawing stays on screen.
        switch (checkSDCardInfo())
        {
            case -2:
                Toast.makeText(this, R.string.STRID_998_018, Toast.LENGTH_SHORT).show();
                enableSendButton();
                break;
            case -1:
                Toast.makeText(this, R.string.STRID_998_019, Toast.LENGTH_SHORT).show();
                enableSendButton();
                break;

            default:
                // A direct send needs getParent() to be a GraffitiTabActivity, which is told of
                // the result before MessageManager sends the bitmap to mConvId.
                if (directSend)
                {
                    ((GraffitiTabActivity) getParent()).setGraffitiResult();
                    MessageManager.getInstance().sendGraffitiMsg(Util.getCurrentProfileId(), mConvId, bitmap, mIsGroup);
                }
                else
                {
					// Otherwise the bitmap is saved under IMAGE_PATH as tempimage_<current
					// millis>.jpg; Locale.US keeps the digits in the file name ASCII on any device
					// locale.
					FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
					filePath = String.format(Locale.US, "%stempimage_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());

				    try
				    {
						// If saving fails, no path is returned and send can be tapped again.
						ImageUtil.saveBitmap(bitmap, filePath);
				    }
				    catch (IOException e)
				    {
						// A failed save logs, re-enables send and returns early, so no result is
						// set, nothing is released and the user can tap send again.
						Print.w(TAG, "Saving the graffiti image failed.");
						enableSendButton();
						return;
				    }

					// The caller receives the saved path in the images extra with RESULT_OK.
					Intent intent = new Intent();
					intent.putExtra("images", filePath);
					setResult(RESULT_OK, intent);
					finish();
				}
                // After either kind of send the drawing cache and panel memory are released, and
                // misSendGraffiti stops onDestroy from releasing the panel a second time.
                mPanelView.destroyDrawingCache();
                misSendGraffiti = true;
                mPanelView.releaseMemory();
                break;
        }
    }

    private void enableSendButton()
    {
        // Undoes both the disable and the unclickable state set by the send tap.
        mSendButton.setEnabled(true);
        mSendButton.setClickable(true);
    }

    /**
     * Returns 0 when storage is usable, -1 when no card is present and -2 when it is full or
     * unavailable. The presence check runs first, so a missing card is reported as -1, never as
     * -2.
     */
    private int checkSDCardInfo()
    {
        // check if sdcard exist
        if (!SDCardUtil.getExternalStorageCard())
        {
            Print.w(TAG, "SD card is not exist.");
            return -1;
        }

        // check if sdcard is full or avilable
        if (!SDCardUtil.diskSpaceAvailable())
        {
            Print.w(TAG, "SD card is full or unused.");
            return -2;
        }

        return 0;
    }

    private void createDirectory(String path)
    {
        // Creates the folder and any missing parents only when the path does not already exist.
        File file = new File(path);
        if (!file.exists())
        {
            file.mkdirs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case CHOOSE_PICTURE:
			if (RESULT_OK == resultCode)
			{
				Print.d(TAG, "take picture from photopic.");
				// The gallery result arrives as a content URI and is turned into a file path
				// before setView loads it.
				setView(FileChooser.getAbsolutePathFromUri(this, data.getData()));
			}
			break;
		case TAKE_PICTURE:
			if (RESULT_OK == resultCode)
			{
				Print.d(TAG, "take picture from camer.");
				// The saved name is cleared before use so a later result cannot pick up a stale
				// path; if the file is missing, for example when the camera wrote nothing,
				// handling ends with no change.
				String imgtemp = mTakePhotoTempName;
				mTakePhotoTempName = null;
				if (TextUtils.isEmpty(imgtemp) || !(new File(imgtemp).exists()))
				{
					return;
				}
				setView(imgtemp);
			}
			break;

		default:
			break;
		}
	}
    
	private void setView(String imgPath)
	{
		// Marks the canvas as holding content and enables clear and send but not cancel. This
		// happens before the path is checked, so the buttons change even when the path is empty or
		// missing.
		isEmpty = 1;
        setButtonState(false, true, true);
		if (!TextUtils.isEmpty(imgPath) && new File(imgPath).exists())
		{
			try
			{
				// Any error from loading the background is printed and swallowed, leaving the
				// canvas as it was.
				mPanelView.setBackGroud(imgPath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Print.d(TAG, "take picture from camer or local ,the image path is empty.");
		}
	}

    /**
     * @param enableCancel
     *            the status of cancel button enable or disable.
     * @param enableClear
     *            the status of clear button enable or disable.
     * @param enableSend
     *            the status of send button enable or disable.
     */
    private void setButtonState(final boolean enableCancel,
            final boolean enableClear, final boolean enableSend)
    {
        // Sets cancel, clear and send in that order.
        mCancelButton.setEnabled(enableCancel);
        mClearButton.setEnabled(enableClear);
        mSendButton.setEnabled(enableSend);
    }

	public void showModifyProfileImageDialog()
	{
		// A full-screen dialog with a transparent background and no dimming, so the activity's own
		// llDialogBackground overlay is what shows behind the choices.
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_me_edit_profile_image);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		llDialogBackground = (LinearLayout) findViewById(R.id.llDialogBackground);
		llDialogBackground.setVisibility(View.VISIBLE);

		dialog.show();

		// The album choice needs write-external-storage; missing permissions are requested under
		// READ_PERMISSION_FROM_PHOTO, otherwise the gallery opens at once for a single image.
		RelativeLayout rlAlbum = (RelativeLayout) dialog.findViewById(R.id.rl_photo);
		rlAlbum.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
				List<String> permissionStrList = PermissionUtil.checkPermission(GraffitiActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionStrList.size() != 0)
				{
					// The request is made on getParent(), so this path expects the activity to be
					// hosted inside a parent activity.
					ActivityCompat.requestPermissions(
							GraffitiActivity.this.getParent(),
							permissionStrList.toArray(new String[permissionStrList.size()]),
							READ_PERMISSION_FROM_PHOTO);
				}
				else
				{
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(photoPickerIntent, CHOOSE_PICTURE);
				}
			}
		});

		RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
		rlCamera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				dialog.dismiss();
				// The camera choice needs both storage and camera permission; only those not yet
				// granted are requested, under READ_PERMISSION_FROM_CAMERA.
				List<String> permissionStrList = PermissionUtil.checkPermission(GraffitiActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
				if (permissionStrList.size() != 0)
				{
					ActivityCompat.requestPermissions(
							GraffitiActivity.this.getParent(),
							permissionStrList.toArray(new String[permissionStrList.size()]),
							READ_PERMISSION_FROM_CAMERA);
				}
				else
				{
					createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
					// Every capture writes to the same GRAFFITI_SAVE_PATH plus temp.jpg, so a new
					// photo replaces the previous one.
					mTakePhotoTempName = String.format("%stemp.jpg", SDCardUtil.GRAFFITI_SAVE_PATH);
					File temp = new File(mTakePhotoTempName);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", temp));
					}
					else
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
					}
					startActivityForResult(intent, TAKE_PICTURE);
				}
			}
		});

		TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});

		// Whichever choice closes the dialog, dismissal hides the overlay again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				llDialogBackground.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera target saved in onSaveInstanceState, so a capture result still finds
		// its file when the activity was recreated while the camera app was in front.
		if (savedInstanceState.containsKey("img"))
		{
			mTakePhotoTempName = savedInstanceState.getString("img");
			savedInstanceState.remove("img");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved only while a capture is pending, which onRestoreInstanceState detects by the key
		// being present.
		if (!TextUtils.isEmpty(mTakePhotoTempName))
		{
			outState.putString("img", mTakePhotoTempName);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case READ_PERMISSION_FROM_CAMERA:
			// One result means only one of the two camera permissions was missing. Granted starts
			// the capture; denied shows a dialog leading to settings together with a toast.
			if (grantResults.length == 1)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Same capture start as the camera choice in showModifyProfileImageDialog,
					// with the same shared temp file.
					createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
					mTakePhotoTempName = String.format("%stemp.jpg", SDCardUtil.GRAFFITI_SAVE_PATH);
					File temp = new File(mTakePhotoTempName);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", temp));
					}
					else
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
					}
					startActivityForResult(intent, TAKE_PICTURE);
				}
				else
				{
					showGoSettingDialog(
							getString(R.string.STRID_000_050),
							getString(R.string.STRID_998_025));
					Toast.makeText(this,
							getResources().getString(R.string.STRID_000_048),
							Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// Two or more results need the first two granted before capture starts; an empty
				// result array also lands in this branch and only shows the toast.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{
					createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
					mTakePhotoTempName = String.format("%stemp.jpg", SDCardUtil.GRAFFITI_SAVE_PATH);
					File temp = new File(mTakePhotoTempName);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", temp));
					}
					else
					{
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
					}
					startActivityForResult(intent, TAKE_PICTURE);
				}
				else
				{
					Toast.makeText(this,
							getResources().getString(R.string.STRID_000_048),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case READ_PERMISSION_FROM_PHOTO:
			// An empty result array counts as denied, so the picker opens only on an explicit
			// grant.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoPickerIntent, CHOOSE_PICTURE);
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
