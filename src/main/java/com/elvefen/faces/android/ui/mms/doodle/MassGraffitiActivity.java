/*
 * Runs a doodle screen where the user draws on a GraffitiDrawView, optionally over a gallery or
 * camera picture, then saves the drawing as a JPEG. Setup runs in a fixed order: onCreate calls
 * initView, which finds the views, reads the intent extras and sets the cancel, clear and send
 * state, then initWindows, which restores the last pen width and color from Config. onPause writes
 * that pen width and color back to Config. The panel reports its changes through
 * GraffitiButtonHandler, which switches the action buttons and updates isEmpty; isEmpty together
 * with graffitiOnly decides whether leaving asks for confirmation. On send, the bitmap is either
 * saved and handed to MassActivity.instance (directSend) or saved to a temp file whose path is
 * returned as the activity result.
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
import android.view.ViewGroup.LayoutParams;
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
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MassGraffitiActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag, taken from the runtime class name.
     */
    private String          TAG                = getClass().getSimpleName();

    /**
     * Codes GraffitiButtonHandler reads from msg.arg1, not msg.what; values 1 to 6 only need to
     * differ from each other, so CHOOSE_PICTURE also being 3 does not clash.
     */
    public static final int mEnableAllButton   = 1;
    public static final int mDisableAllButton  = 2;
    public static final int mDisableCancelButton = 3;
    
    public static final int mEnableClearButton = 4;
    public static final int mEnableCancel      = 5;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int CHOOSE_PICTURE    = 3;
    private static final int TAKE_PICTURE      = 4;
    
    /**
     * Request codes for runtime permission requests, matched in onRequestPermissionsResult.
     */
    private final int READ_PERMISSION_FROM_CAMERA                  = 44;
    private final int READ_PERMISSION_FROM_PHOTO                   = 55;

    public static final int mEnablePaint       = 6;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread; it is
     * handed to the panel in each onResume.
     */
    private GraffitiButtonHandler mGraButtonHandler;
	private ImageButton mCancelButton;
	private ImageButton mClearButton;
	private ImageView mSendButton;
	private ImageButton mPaintButton;
	private ImageButton mChoosePicButton;
	/**
	 * Intent extra keys; getParameters reads the graffiti-only flag by its literal string and the
	 * direct-send flag through this constant.
	 */
	public static final String INTENT_DIRECT_SEND = "direct_send";
	public static final String INTENT_GRAFFITI_ONLY = "graffiti_only";
	
	/**
	 * When true, the pick-picture button is hidden, the title bar is shown, all three action
	 * buttons start enabled, and back always asks before leaving.
	 */
	private boolean graffitiOnly = false;
	/**
	 * getParameters defaults this to true when the extra is missing, which selects the
	 * save-and-hand-to-MassActivity branch of sendGraffitiPic.
	 */
	private boolean directSend = false;
	private String mConvId;
	private boolean mIsGroup;
	/**
	 * 1 means the canvas holds a picture or drawing that back would discard, 0 means back can
	 * leave without asking; set by setView, the handler and the clear confirmation.
	 */
	public int isEmpty = 0;
	/**
	 * Set after a successful send, which has already released the panel's memory, so onDestroy
	 * does not release it again.
	 */
	private boolean misSendGraffiti = false;
	/**
	 * Absolute path the camera writes into; set just before the capture starts, kept across
	 * recreation through the saved instance state, and cleared once the result is read.
	 */
	private String mTakePhotoTempName = null;

    private Config mConfig;
    /**
     * Config keys holding the last chosen color index (1 to 12) and stroke index (1 to 6).
     */
    private static final String GRAFFITI_PAINT_COLOR = "graffiti_paint_color";
    private static final String GRAFFITI_PAINT_STROKE = "graffiti_paint_stroke";
    private static final int DIALOG_CHOOSE_PHOTO = 1;// 弹出选择相机与图库的dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the application context, Freepp.getConfig and the rest of the setup cannot run,
        // so the activity closes at once.
        if(Freepp.context == null) {
            finish();
            return;
        }
        mConfig = Freepp.getConfig();
        setContentView(R.layout.graffiti_draw);

        // initView must run before initWindows, because setPaintColor and setPaintStroke use the
        // panel and the picker buttons that initView finds.
        initView();
        initWindows();

        // The handler is created here but is bound to the panel only in onResume, which always
        // follows onCreate.
        mGraButtonHandler = new GraffitiButtonHandler();
    }

    // 初始化屏幕
    private void initWindows() {
        // Stroke widths come from a resource array; indices 0 to 5 match stroke types 1 to 6.
        m_paintStrokeArray=getResources().obtainTypedArray(R.array.GRAFFITI_PAINT_STROKE);

        // Stored indices override the static starting values; with nothing stored, color 2 and
        // stroke 4 are used, so the width is read from index 3 of the array.
        mPaintColor = mConfig.getInt(GRAFFITI_PAINT_COLOR, 2);
        mPaintStroke = mConfig.getInt(GRAFFITI_PAINT_STROKE, 4);
        setPaintColor(mPaintColor);
        setPaintStroke(mPaintStroke);
    }
    
    /**
     * Color and stroke picker panel, toggled by the paint button; the other actions hide it first.
     */
    private View mView;

    @Override
    protected void onResume() {
        // The picker is closed on every return to the screen, for example after the gallery or the
        // camera.
        if(mView.getVisibility() == View.VISIBLE){
            mView.setVisibility(View.GONE);
        }
        // Rebinding on each resume gives the panel this activity's handler before any drawing
        // takes place.
        mPanelView.bindUiHandler(mGraButtonHandler);
        super.onResume();
    }
    @Override
    protected void onPause() {
		// Saving on every pause lets initWindows restore the same pen next time.
		mConfig.put(GRAFFITI_PAINT_STROKE, mPaintStroke);
		mConfig.put(GRAFFITI_PAINT_COLOR, mPaintColor);
		super.onPause();
	}

    private void getParameters(){
        // Missing booleans default to false, except direct_send, which defaults to true.
        Bundle bundle = getIntent().getExtras();
        graffitiOnly = bundle.getBoolean("graffiti_only");
        directSend = bundle.getBoolean(INTENT_DIRECT_SEND, true);
        mConvId = bundle.getString("conv_id");
        mIsGroup = bundle.getBoolean("is_group", false);
        
        String picPath = bundle.getString("image_path");
        // A non-empty image_path becomes the panel's background; the setButtonState call that
        // follows in initView can override the clear-button state set here.
        if (!TextUtils.isEmpty(picPath)) {
            mClearButton.setEnabled(true);
            mPanelView.setPicPathFromActivity(picPath);
            Print.d(TAG, String.format("The graffiti backgroud path is %s", picPath));
        }
    }
    public void initView() {
    	// initPaint only looks up the picker buttons and registers listeners, so it does not
    	// depend on the panel found below.
    	initPaint();
        mView = findViewById(R.id.doodle_draw);
        mPaintButton = (ImageButton)findViewById(R.id.paint);
        mChoosePicButton = (ImageButton)findViewById(R.id.pic);
        mSendButton = (ImageView)findViewById(R.id.send);
        mCancelButton = (ImageButton)findViewById(R.id.cancel);
        mClearButton = (ImageButton)findViewById(R.id.clear);
        mPanelView = (GraffitiDrawView)findViewById(R.id.panel);
        
        // SRC_ATOP tints only the opaque pixels of each icon with the theme color, so the icon
        // keeps its shape.
        int themeColor = ThemeUtils.getColorByIndex();
        mPaintButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        mChoosePicButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        mCancelButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        mClearButton.getDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        
        // getParameters uses mClearButton and mPanelView, so it must come after their lookups.
        getParameters();
        // This state is applied after getParameters; outside graffiti-only mode, cancel, clear and
        // send all start disabled until the panel or a chosen picture enables them.
        if (graffitiOnly){
        	mChoosePicButton.setVisibility(View.GONE);
        	setButtonState(true, true, true);
        	findViewById(R.id.rl_title_bar).setVisibility(View.VISIBLE);//群发消息增加标题栏
        	findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
        }else{
        	setButtonState(false, false, false);
        }
        
        mPaintButton.setOnClickListener(this);
        mChoosePicButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mClearButton.setOnClickListener(this);
        // The title bar's back arrow takes the same path as the hardware back key.
        findViewById(R.id.ivBack).setOnClickListener(this);
    }
    /**
     * The stroke buttons only show the selection, with the chosen one disabled; the stroke_layout
     * containers around them take the clicks.
     */
    private ImageButton m_paintStroke1,m_paintStroke2,m_paintStroke3,m_paintStroke4,m_paintStroke5,m_paintStroke6;
    private ImageButton m_paintColor1,m_paintColor2,m_paintColor3,m_paintColor4,m_paintColor5,m_paintColor6,m_paintColor7,m_paintColor8,m_paintColor9;
    private ImageButton m_paintColor10,m_paintColor11,m_paintColor12;

    private LinearLayout m_strokeLayout1,m_strokeLayout2,m_strokeLayout3,m_strokeLayout4,m_strokeLayout5,m_strokeLayout6;
    /**
     * Looks up six stroke buttons, twelve color buttons and six stroke containers, and makes this
     * activity their click listener so onClick can dispatch by view id.
     */
    private void initPaint(){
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
     * Static, so it is shared by all instances; each initWindows loads it again.
     */
    private static TypedArray m_paintStrokeArray;// 画笔widthLIST
    /**
     * Both are static and shared between instances; initWindows replaces these starting values
     * with the stored ones before they are used.
     */
    public static int mPaintColor=7;// 画笔颜色
    public static int mPaintStroke=3;// 画笔粗细
    public GraffitiDrawView mPanelView;

    /**
     * Applies a stored stroke index 1 to 6: it disables the matching button as the selection mark
     * and sets the panel width from array index type minus 1, using 1 px if that entry is missing.
     * Any other value changes nothing. Earlier selections are not re-enabled here, so this suits
     * the first setup.
     */
    public void setPaintStroke(int type){
        switch (type){
            case 1:
                m_paintStroke1.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(0, 1));
                break;
            case 2:
            	m_paintStroke2.setEnabled(false);
            	mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(1, 1));
                break;
            case 3:
                m_paintStroke3.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(2, 1));
                break;
            case 4:
                m_paintStroke4.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(3, 1));
                break;
            case 5:
                m_paintStroke5.setEnabled(false);
                mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(4, 1));
                break;
            case 6:
            	m_paintStroke6.setEnabled(false);
            	mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(5, 1));
                break;
        }
    }
    
    /**
     * Applies a stored color index 1 to 12 the same way: it disables the matching button and sets
     * the panel color from a fixed resource color. Other values leave the panel color unchanged.
     */
    public void setPaintColor(int type) {
        switch (type) {
            case 1:
                m_paintColor1.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff850000));
            	break;
            case 2:
                m_paintColor2.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffff0000));
                break;
            case 3:
                m_paintColor3.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffff6100));
                break;
            case 4:
                m_paintColor4.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffffc600));
                break;
            case 5:
                m_paintColor5.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff5bc600));
                break;
            case 6:
                m_paintColor6.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff008400));
                break;
            case 7:
                m_paintColor7.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff000000));
                break;
            case 8:
                m_paintColor8.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff898989));
                break;
            case 9:
                m_paintColor9.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff00eeae));
                break;
            case 10:
                m_paintColor10.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffb400ff));
                break;
            case 11:
                m_paintColor11.setEnabled(false);
                mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff0044ff));
                break;
            case 12:
            	m_paintColor12.setEnabled(false);
            	mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff0090ff));
                break;
        }
    }
    @Override
    protected void onDestroy() {
    	isEmpty = 0;
    	// A successful send has already called releaseMemory, and misSendGraffiti stops a second
    	// call here.
    	if (mPanelView!=null&&!misSendGraffiti){
    		mPanelView.releaseMemory();
    	}
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
    	// If the paint panel is visible, back only hides it and the activity stays open.
    	if (mView!= null && mView.getVisibility() == View.VISIBLE){
    		mView.setVisibility(View.GONE);
    	}else if (isEmpty == 0 && graffitiOnly==false) {
        	super.onBackPressed();
		}else {
			showGraffitiDialog(getString(R.string.STRID_058_001),2);
		}
    }
    
    @Override
    public void onClick(View v) {
        // The branches that open a dialog or change the drawing hide the picker first.
        int id = v.getId();

        switch (id) {
        case R.id.clear:
            if (mView.getVisibility() == View.VISIBLE){
                mView.setVisibility(View.GONE);
            }
            // Operation 1 clears the canvas only after the user confirms.
            showGraffitiDialog(getString(R.string.STRID_058_003),1);
            break;
        case R.id.cancel:
        	if (mView.getVisibility() == View.VISIBLE){
        		mView.setVisibility(View.GONE);
        	}
            // Removes the last step through the panel, with no confirmation.
            mPanelView.delete();
            break;
        case R.id.send:

            if (mView.getVisibility() == View.VISIBLE){
                mView.setVisibility(View.GONE);
            }
        	// Disabling the button is meant to stop repeated clicks. sendGraffitiPic turns it back
        	// on when the storage check or the save fails.
        	v.setEnabled(false);//防止多次点击设为false
        	v.setClickable(false);
            // Builds the drawing cache before the panel's bitmap is taken and passed to
            // sendGraffitiPic.
            mPanelView.setDrawingCacheEnabled(true);
            mPanelView.buildDrawingCache();
            sendGraffitiPic(mPanelView.getBitmap());
            break;
        case R.id.pic:
        	if (mView.getVisibility() == View.VISIBLE){
        		mView.setVisibility(View.GONE);
        	}
        	// Opens the camera or gallery chooser; the picture comes back through
        	// onActivityResult, or first through onRequestPermissionsResult when permissions are
        	// missing.
        	showModifyProfileImageDialog();
            break;
        case R.id.paint:
            // Toggles the color and stroke picker.
            if (mView.getVisibility() == View.GONE){
                mView.setVisibility(View.VISIBLE);
            }else {
                mView.setVisibility(View.GONE);
            }
            break;
        // Each stroke container sets the panel width from the matching array index (container 1
        // reads index 0, with 1 px as fallback), marks only its own button as selected, and
        // records the index so onPause can store it.
        case R.id.stroke_layout1:
            mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(0, 1));
            setStrokeButtonStatus(false,true,true,true,true,true);
            mPaintStroke =1;
            break;
        case R.id.stroke_layout2:
            mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(1, 1));
            setStrokeButtonStatus(true,false,true,true,true,true);
            mPaintStroke =2;
            break;
        case R.id.stroke_layout3:
            mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(2, 1));
            setStrokeButtonStatus(true,true,false,true,true,true);
            mPaintStroke =3;
            break;
        case R.id.stroke_layout4:
            mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(3, 1));
            setStrokeButtonStatus(true,true,true,false,true,true);
            mPaintStroke =4;
            break;
        case R.id.stroke_layout5:
            mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(4, 1));
            setStrokeButtonStatus(true,true,true,true,false,true);
            mPaintStroke =5;
            break;
        case R.id.stroke_layout6:
        	mPanelView.setPaintWidth(m_paintStrokeArray.getDimensionPixelSize(5, 1));
        	setStrokeButtonStatus(true,true,true,true,true,false);
        	mPaintStroke =6;
        	break;
        // Each color button sets the panel color, marks itself as selected by disabling,
        // re-enables the other eleven, and records its index 1 to 12 for onPause.
        case R.id.gra_paint_color1:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff850000));
            setColorButtonStatus(false,true,true,true,true,true,true,true,true,true,true,true);
            mPaintColor = 1;
            break;
        case R.id.gra_paint_color2:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffff0000));
            setColorButtonStatus(true,false,true,true,true,true,true,true,true,true,true,true);
            mPaintColor = 2;
            break;
        case R.id.gra_paint_color3:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffff6100));
            setColorButtonStatus(true,true,false,true,true,true,true,true,true,true,true,true);
            mPaintColor = 3;
            break;
        case R.id.gra_paint_color4:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffffc600));
            setColorButtonStatus(true,true,true,false,true,true,true,true,true,true,true,true);
            mPaintColor = 4;
            break;
        case R.id.gra_paint_color5:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff5bc600));
            setColorButtonStatus(true,true,true,true,false,true,true,true,true,true,true,true);
            mPaintColor =5;
            break;
        case R.id.gra_paint_color6:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff008400));
            setColorButtonStatus(true,true,true,true,true,false,true,true,true,true,true,true);
            mPaintColor =6;
            break;
        case R.id.gra_paint_color7:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff000000));
            setColorButtonStatus(true,true,true,true,true,true,false,true,true,true,true,true);
            mPaintColor =7;
            break;
        case R.id.gra_paint_color8:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff898989));
            setColorButtonStatus(true,true,true,true,true,true,true,false,true,true,true,true);
            mPaintColor =8;
            break;
        case R.id.gra_paint_color9:
            mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff00eeae));
            setColorButtonStatus(true,true,true,true,true,true,true,true,false,true,true,true);
            mPaintColor =9;
            break;
        case R.id.gra_paint_color10:
        	mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ffb400ff));
        	setColorButtonStatus(true,true,true,true,true,true,true,true,true,false,true,true);
        	mPaintColor =10;
        	break;
        case R.id.gra_paint_color11:
        	mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff0044ff));
        	setColorButtonStatus(true,true,true,true,true,true,true,true,true,true,false,true);
        	mPaintColor =11;
        	break;
        case R.id.gra_paint_color12:
        	mPanelView.setPaintColor(getResources().getColor(R.color.trgb_ff0090ff));
        	setColorButtonStatus(true,true,true,true,true,true,true,true,true,true,true,false);
        	mPaintColor =12;
        	break;
        case R.id.ivBack:
        	onBackPressed();
        	break;
        default:
            break;
        }

    }

    /**
     * Arguments follow button order 1 to 12; false marks the selected color.
     */
    private void setColorButtonStatus(boolean status1,boolean status2,boolean status3,boolean status4,boolean status5,boolean status6,boolean status7,boolean status8,boolean status9,boolean status10,boolean status11,boolean status12) {
		m_paintColor1.setEnabled(status1);
		m_paintColor2.setEnabled(status2);
		m_paintColor3.setEnabled(status3);
		m_paintColor4.setEnabled(status4);
		m_paintColor5.setEnabled(status5);
		m_paintColor6.setEnabled(status6);
		m_paintColor7.setEnabled(status7);
		m_paintColor8.setEnabled(status8);
		m_paintColor9.setEnabled(status9);
		m_paintColor10.setEnabled(status10);
		m_paintColor11.setEnabled(status11);
		m_paintColor12.setEnabled(status12);
	}

	/**
	 * Arguments follow button order 1 to 6; false marks the selected width.
	 */
	private void setStrokeButtonStatus(boolean status1,boolean status2,boolean status3,boolean status4,boolean status5,boolean status6) {
		m_paintStroke1.setEnabled(status1);
		m_paintStroke2.setEnabled(status2);
		m_paintStroke3.setEnabled(status3);
		m_paintStroke4.setEnabled(status4);
		m_paintStroke5.setEnabled(status5);
		m_paintStroke6.setEnabled(status6);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to onBackPressed so the picker-hiding and confirmation rules also apply
		// to the key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		default:
			break;
		}
		// The back key is consumed above, so only other keys are passed to super.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows an OK/Cancel alert. OK with operation 1 resets isEmpty and clears the canvas, and OK
	 * with any other operation finishes the activity. Cancel has no listener and only closes the
	 * dialog.
	 */
	private void showGraffitiDialog(String message,final int operation){
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (operation == 1) {
					isEmpty = 0;
					mPanelView.clear();
				}else{
					finish();
				}
			}
		};
		showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), (String)message, okListener, null);
	}

    /**
     * Saves the panel bitmap as a JPEG once checkSDCardInfo returns 0. On -1 (no storage) or -2
     * (no free space) it shows a toast and re-enables send so the user can try again.
     */
    public void sendGraffitiPic(Bitmap bitmap){
        switch(checkSDCardInfo()){
        case -1:
            Toast.makeText(this, R.string.STRID_998_019, Toast.LENGTH_SHORT).show();
            enableSendButton();
            break;
        case -2:
            Toast.makeText(MassGraffitiActivity.this, R.string.STRID_998_018, Toast.LENGTH_SHORT).show();
            enableSendButton();
            break;
        case 0:
            // The parent tab activity is told of the result before the file is written, so that
            // call has already been made even when the save below fails.
            if(directSend){
                ((MassGraffitiTabActivity) getParent()).setGraffitiResult();
                File file = new File(SDCardUtil.GRAFFITI_SAVE_PATH);
                if (!file.exists()) {
                	boolean successInMakeDirectory = file.mkdirs();
                    Print.d(TAG, "make directories successfully ? " + successInMakeDirectory);
                }
                // The directory string is joined directly to the millisecond timestamp, so
                // GRAFFITI_SAVE_PATH itself has to end with a separator; for a timestamp of 123
                // the file name is "123.jpg".
                String path = String.format(Locale.US,"%s%s.jpg", SDCardUtil.GRAFFITI_SAVE_PATH, System.currentTimeMillis());
                
                String imagePath = null;
                try {
                    // imagePath is taken from the File that saveBitmap returns.
                    file = ImageUtil.saveBitmap(bitmap, path);
                    imagePath = file.getAbsolutePath();
                } catch (IOException e) {
                    Print.d(TAG, "save graffiti picture failured");
                    e.printStackTrace();
                    enableSendButton();
                    return;
                }
                // This branch does not finish the activity; it only hands the path on when a
                // MassActivity instance exists.
                if(MassActivity.instance != null) {
                	MassActivity.instance.HandWriteAndGraffti(imagePath);
                }
            }else {
                // Here the name gets a tempimage_ prefix; for a timestamp of 123 the path is
                // IMAGE_PATH followed by "tempimage_123.jpg".
                FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                // The path is returned to the caller only when saveBitmap succeeds.
                String path = String.format(Locale.US, "%stempimage_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                try {
                    ImageUtil.saveBitmap(bitmap, path);
                } catch (IOException e) {
                    Print.d(TAG, "save graffiti picture failured");
                    e.printStackTrace();
                    enableSendButton();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("images", path);
                // The caller reads the saved file path from the "images" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
            // Reached only after a successful save in either branch; the failure paths return
            // earlier and leave the cache and the memory alone.
            mPanelView.destroyDrawingCache();
            // The flag stops onDestroy from releasing the memory a second time.
            misSendGraffiti = true;
            mPanelView.releaseMemory();
            break;
        }
    }

    /**
     * Reverses both steps taken by the send click, enabled and clickable.
     */
    private void enableSendButton(){
        mSendButton.setEnabled(true);
        mSendButton.setClickable(true);
    }

    /**
     * Returns -1 when no external storage is present, -2 when it has no usable space, and 0
     * otherwise; presence is checked first, so missing storage always gives -1.
     */
    private int checkSDCardInfo(){
        if (!SDCardUtil.getExternalStorageCard()) {
            Print.w(TAG, "SD card is not exist.");
            return -1;
        }

        if (!SDCardUtil.diskSpaceAvailable()) {
            Print.w(TAG, "SD card is full or unused.");
            return -2;
        }
        return 0;
    }
    /**
     * Creates the directory and any missing parents; the result of mkdirs is ignored.
     */
    private void createDirectory(String path){
        File dirs = new File(path);
        if(!dirs.exists()){
            dirs.mkdirs();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker or camera, leave the canvas
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_PICTURE: {  // 系统图库
                if (RESULT_OK == resultCode) {
                    Print.d(TAG, "take picture from photopic.");
                    // The gallery returns a content Uri, which is turned into a file path because
                    // setView works with paths.
                    String img = FileChooser.getAbsolutePathFromUri(MassGraffitiActivity.this, data.getData());  // 将Uri转换为文件路径
                    setView(img); // 给背景设置图片
                }
                break;
            }
            case TAKE_PICTURE: {    // 自己拍取的照片
                if (RESULT_OK == resultCode) {
                    Print.d(TAG, "take picture from camer.");
                    // The temp name is read and cleared at once, so a later result cannot reuse a
                    // stale path; the file is used only if the camera actually wrote it.
                    String path = mTakePhotoTempName;
                    mTakePhotoTempName = null;
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        setView(path);
                    } 
                }
                break;
            }
        }
    }
    
    /**
     * Marks the canvas as holding content and sets cancel off, clear on and send on before the
     * path is checked, so these change even when the path is empty or the file is missing.
     */
    private void setView(String imgPath) {
    	isEmpty = 1;
    	setButtonState(false, true, true);
        if (!TextUtils.isEmpty(imgPath) && new File(imgPath).exists()) {
            try {
                // Any exception while loading the background is printed and swallowed, and the
                // panel stays as it was.
                mPanelView.setBackGroud(imgPath);// 给背景设置图片
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Print.d(TAG, "take picture from camer or local ,the image path is empty.");
        }
    }
    /**
     * 
     * @param cancel 撤销
     * @param clear  清空
     * @param send   发送
     */
    private void setButtonState(boolean cancel, boolean clear, boolean send){
        // Sets only the enabled state; send's clickable state is handled by the send click and
        // enableSendButton.
        mCancelButton.setEnabled(cancel);
        mClearButton.setEnabled(clear);
        mSendButton.setEnabled(send);
    }
    
    private LinearLayout llDialogBackground;
    /**
     * Shows a full-screen, transparent, undimmed dialog with camera, gallery and cancel options,
     * and shows this activity's llDialogBackground behind it as the backdrop.
     */
    public void showModifyProfileImageDialog() {
        final Dialog mChoosePhotoDialog = new Dialog(this);
        mChoosePhotoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mChoosePhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mChoosePhotoDialog.setContentView(R.layout.dialog_me_edit_profile_image);

        mChoosePhotoDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mChoosePhotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The backdrop belongs to the activity layout, not to the dialog; the dismiss listener
        // below hides it again however the dialog closes.
        llDialogBackground = (LinearLayout) findViewById(R.id.llDialogBackground);
        llDialogBackground.setVisibility(View.VISIBLE);
      mChoosePhotoDialog.show();

        RelativeLayout mRlCamera = (RelativeLayout) mChoosePhotoDialog.findViewById(R.id.rl_camera);
        RelativeLayout mRlPhoto = (RelativeLayout) mChoosePhotoDialog.findViewById(R.id.rl_photo);
        TextView mTvCancel = (TextView) mChoosePhotoDialog.findViewById(R.id.tv_cancel);

        mRlPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	mChoosePhotoDialog.dismiss();
            	// The gallery needs only storage write access; if it is missing, the request is
            	// made through the parent activity with the photo request code.
            	List<String> permissionList = PermissionUtil.checkPermission(MassGraffitiActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionList.size() != 0) {
                    ActivityCompat.requestPermissions(getParent(), permissionList.toArray(new String[permissionList.size()]), READ_PERMISSION_FROM_PHOTO);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");//相片类型
                    startActivityForResult(intent, CHOOSE_PICTURE);
                }
            }
        });
        mRlCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	mChoosePhotoDialog.dismiss();
                // The camera needs storage and camera access; the list holds only the missing
                // ones, which onRequestPermissionsResult relies on when it counts the results.
                List<String> permissionList = PermissionUtil.checkPermission(MassGraffitiActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                if (permissionList.size() != 0) {
                    ActivityCompat.requestPermissions(getParent(), permissionList.toArray(new String[permissionList.size()]), READ_PERMISSION_FROM_CAMERA);
                } else {
                    createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
                    // The path is stored before the capture starts so onActivityResult knows where
                    // the camera wrote the picture.
                    mTakePhotoTempName = String.format("%stemp.jpg",SDCardUtil.GRAFFITI_SAVE_PATH);
                    File file = new File(mTakePhotoTempName);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= 24) {
                        Uri uri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                    startActivityForResult(intent, TAKE_PICTURE);
                }
            }
        });

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChoosePhotoDialog.dismiss();
            }
        });

        // Runs on every dismissal, including the option clicks and back, so the backdrop does not
        // stay visible.
        mChoosePhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog) {
                llDialogBackground.setVisibility(View.GONE);
            }
        });
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera target path when the activity is recreated while the camera is open,
		// so onActivityResult can still find the photo.
		if (savedInstanceState.containsKey("img")) {
			mTakePhotoTempName = savedInstanceState.getString("img");
			savedInstanceState.remove("img");
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a capture is pending.
		if (!TextUtils.isEmpty(mTakePhotoTempName)) {
			outState.putString("img", mTakePhotoTempName);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION_FROM_PHOTO: {
                // An empty grantResults, which Android passes when a request is cancelled, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");//相片类型
                    startActivityForResult(intent, CHOOSE_PICTURE);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case READ_PERMISSION_FROM_CAMERA: {
                // A single result means only one of the two camera permissions was missing and
                // requested, so granting it is enough to open the camera.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Same launch steps as the camera option in showModifyProfileImageDialog:
                        // set the temp path, then use a FileProvider Uri on API 24 and up or a
                        // file Uri below.
                        createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
                        mTakePhotoTempName = String.format("%stemp.jpg", SDCardUtil.GRAFFITI_SAVE_PATH);
                        File file = new File(mTakePhotoTempName);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= 24) {
                            Uri uri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(intent, TAKE_PICTURE);
                    } else {
                        // A denial offers a dialog that leads to the settings and also shows a
                        // toast.
                        showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //同时赋予两权限，才可进行下一步
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        createDirectory(SDCardUtil.GRAFFITI_SAVE_PATH);
                        mTakePhotoTempName = String.format("%stemp.jpg", SDCardUtil.GRAFFITI_SAVE_PATH);
                        File file = new File(mTakePhotoTempName);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= 24) {
                            Uri uri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(intent, TAKE_PICTURE);
                    } else {
                        // An empty result array also lands here, so a cancelled request only shows
                        // the toast.
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

        }
    }

    /**
     * Turns panel messages into action-button states; the code is carried in msg.arg1.
     */
    class GraffitiButtonHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			// Nothing on the canvas: all buttons off, and back leaves without asking.
			case mDisableAllButton:
				setButtonState(false, false, false);
				isEmpty = 0;
				break;
			// Content present: all buttons on, and back asks first.
			case mEnableAllButton:
				setButtonState(true, true, true);
				isEmpty = 1;
				break;
			case mDisableCancelButton:
				setButtonState(false, true, true);
				break;
			case mEnableClearButton:
				mClearButton.setEnabled(true);
				break;
			// This case has no break, so it also runs the mEnablePaint step and closes the picker.
			case mEnableCancel:
				mCancelButton.setEnabled(true);
            case mEnablePaint:
                if (mView.getVisibility() == View.VISIBLE){
                    mView.setVisibility(View.GONE);
                }
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

}
