/*
 * Runs a handwriting screen where the user picks a pen colour from twelve swatches, writes into an
 * input overlay linked to writeView, and sends the result as an image file. onCreate sets the
 * layout, wires every button to the single onClick dispatcher and reads the conversation extras.
 * onResume then restores the saved colour index and binds two handlers: writeView signals
 * ButtonHandler to enable or disable send, delete and redo, and the overlay signals PaintHandler
 * to hide the colour palette. The static paintColor index is shared by onClick, setPaintColor and
 * onPause, which saves it to config. Sending checks the SD card, renders writeView to a PNG, saves
 * that bitmap again as a timestamped .jpg and hands its path to MassActivity.instance.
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
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Activity that is also the click listener for all seventeen buttons; onClick tells them apart by
 * view id.
 */
public class MassHandWriteActivity extends BaseActivity implements View.OnClickListener
{
    private static final String HANDWRITE_PAINT_COLOR = "handwrite_paint_color";
    private static final int WRITETEXT_CHANGE_STATE = 0;
    private String TAG = getClass().getSimpleName();
    private LinearLayout linearLay;
    public OverlayInputView overlay;
    /**
     * Static, so every instance of this activity shares the reference last set by initView.
     */
    private static WriteView writeView;
    boolean newPain = false;
    boolean colorShow = true;
    private View mView;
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
    private ImageButton colorBtn;
    /**
     * These three are static and set in initView; setButtonState and onClick toggle them from the
     * UI thread.
     */
    static ImageButton mRedoButton;
    static ImageButton mDelButton;
    static ImageButton mSendButton;
    private String m_convId;
    private boolean mIsGroup;

    /**
     * Operation code for showWirteDialog that clears the text; any other code makes the dialog
     * finish the activity.
     */
    public static final int WRITE_PAINT = 1;
    public ButtonHandler myHandler;
    /**
     * Swatch index from 1 to 12, default 7, static so it outlives the instance until onPause
     * stores it in config.
     */
    public static int paintColor = 7;
    private PaintHandler paintHandler;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Leaves before setContentView when the app context is missing, so initView never runs and
        // the views stay null; Android then goes straight to onDestroy, whose overlay check covers
        // this case.
        if (Freepp.context == null)
        {
            finish();
            return;
        }
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.handtext);
        initView();

        // Both handlers are made here on the UI thread, so they use its looper; onResume binds
        // them after this point.
        myHandler = new ButtonHandler();
        paintHandler = new PaintHandler();
    }

    /**
     * Finds the views, themes the action buttons and starts send, delete and redo disabled.
     */
    private void initView()
    {
        initPaint();
        mView = findViewById(R.id.write_draw);

        overlay = (OverlayInputView) findViewById(R.id.handtextinputview);
        writeView = (WriteView) findViewById(R.id.handtextview);

        // Links the overlay to writeView; onResume later gives each of them its handler.
        overlay.setHandTextView(writeView);

        // The starting intent must carry extras, since setConvId reads them without a null check.
        setConvId();

        colorBtn = (ImageButton) findViewById(R.id.colorbtn);
        ImageButton nextRowBtn = (ImageButton) findViewById(R.id.nextRow);
        mRedoButton = (ImageButton) findViewById(R.id.redo);
        mDelButton = (ImageButton) findViewById(R.id.del);
        mSendButton = (ImageButton) findViewById(R.id.send);

        // Each of the five action buttons is tinted with the theme colour; SRC_ATOP keeps each
        // drawable's shape and replaces only its colour.
        int colorIndex = ThemeUtils.getColorByIndex();
        colorBtn.getDrawable().setColorFilter(colorIndex, PorterDuff.Mode.SRC_ATOP);
        nextRowBtn.getDrawable().setColorFilter(colorIndex, PorterDuff.Mode.SRC_ATOP);
        mSendButton.getDrawable().setColorFilter(colorIndex, PorterDuff.Mode.SRC_ATOP);
        mRedoButton.getDrawable().setColorFilter(colorIndex, PorterDuff.Mode.SRC_ATOP);
        mDelButton.getDrawable().setColorFilter(colorIndex, PorterDuff.Mode.SRC_ATOP);

        colorBtn.setOnClickListener(this);
        nextRowBtn.setOnClickListener(this);
        mRedoButton.setOnClickListener(this);
        mDelButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);

        // These stay disabled until writeView sends ButtonHandler a message with a non-zero arg1.
        mSendButton.setEnabled(false);
        mDelButton.setEnabled(false);
        mRedoButton.setEnabled(false);

    }

    /**
     * Looks up the twelve swatches in the palette and routes their clicks to onClick.
     */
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
    protected void onResume()
    {
        // The colour is restored before the handlers are bound, so the overlay paint is set before
        // any input reaches it.
        initPaintColor();
        writeView.bindUiHandler(myHandler);
        overlay.bindUiHandler(paintHandler);
        // The palette is always closed when the activity comes back to the front.
        if (mView.getVisibility() == View.VISIBLE)
        {
            mView.setVisibility(View.GONE);
        }
        super.onResume();
    }

    private void initPaintColor()
    {
        // Uses 7 when no index was stored yet.
        paintColor = Freepp.getConfig().getInt(HANDWRITE_PAINT_COLOR, 7);
        setPaintColor(paintColor);
    }

    /**
     * Disables only the swatch for the given index and sets its colour on the overlay paint; it
     * never enables the other swatches. For example, 3 disables swatch 3 and uses
     * R.color.trgb_ffff6100. An index outside 1 to 12 matches no case and changes nothing.
     */
    public void setPaintColor(int which)
    {
        switch (which)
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

    @Override
    protected void onPause()
    {
        // Stores the static index so initPaintColor can restore it on the next resume, even in a
        // new instance.
        Freepp.getConfig().put(HANDWRITE_PAINT_COLOR, paintColor);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // After super.onDestroy the timers of both views are stopped; checking overlay alone is
        // enough because initView sets both views together.
        super.onDestroy();
        //Release Java resources when this activity destroyed.
        if (overlay != null)
        {
            overlay.destroyTimer();
            writeView.destroyTimer();
        }
    }

    /**
     * Returns null when external storage is not mounted; otherwise it asks writeView to save a
     * file named after the current milliseconds plus .PNG under GRAFFITI_SAVE_PATH and returns the
     * bitmap that writeView gives back.
     */
    public Bitmap getImage()
    {
        Bitmap saveBitmap = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String fileName = System.currentTimeMillis() + ".PNG";
            // The path is joined by plain string concatenation, so GRAFFITI_SAVE_PATH has to end
            // with a separator.
            File pictureFile = new File(SDCardUtil.GRAFFITI_SAVE_PATH + fileName);
            // The parent folder is created on demand; the mkdirs result is not checked.
            if (!pictureFile.getParentFile().exists())
            {
                pictureFile.getParentFile().mkdirs();
            }
            // The two fixed strings compared below never match, so PNG is always picked, matching
            // the file suffix.
            Bitmap.CompressFormat format = null;
            if ("PNG".equals("JPEG"))
            {
                format = Bitmap.CompressFormat.JPEG;
            }
            else
            {
                format = Bitmap.CompressFormat.PNG;
            }
            saveBitmap = writeView.saveAsImage(pictureFile, format, 75);
        }
        return saveBitmap;
    }

    /**
     * Back first closes an open palette, then asks before discarding written text, and only then
     * lets the key go unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mView != null && mView.getVisibility() == View.VISIBLE)
            {
                mView.setVisibility(View.GONE);
                return true;
            }
           if (writeView.getItemList().size() >0){
                // Operation 2 is not WRITE_PAINT, so confirming this dialog finishes the activity
                // instead of clearing the text.
                showWirteDialog(getString(R.string.STRID_058_001), 2);
                return true;
            }
            // Returns false without calling super, so this activity reports the back key as
            // unhandled.
            return false;
        }
        // Every key other than back gets the base class behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * operation picks what the OK button does: WRITE_PAINT clears every text item and any other
     * value calls finish(). No cancel listener is passed.
     */
    private void showWirteDialog(String message, final int operation)
    {
        DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (operation == WRITE_PAINT)
                {
                    writeView.removeAllText();
                }
                else
                {
                    finish();
                }
            }
        };

        // The title string is the same for both operations; only the message changes.
        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), message, onOK, null);
    }

    /**
     * Maps the SD card check to a toast, or renders and saves the image and passes the file path
     * on.
     */
    private void sendGraffitiPic()
    {

        // -2 means not enough space, -1 means no card, and any other value goes on to the save.
        final int result = checkSDCardInfo();
        switch (result)
        {
            case -2:
                Print.toast(getString(R.string.STRID_998_018));
                break;

            case -1:
                Print.toast(getString(R.string.STRID_998_019));
                break;

            default:
                Bitmap bitmap = getImage();
                // The bitmap is null when storage is not mounted or writeView returned none, and
                // that case shows a toast.
                if (bitmap != null)
                {
                    ((MassGraffitiTabActivity) getParent()).setGraffitiResult();
                    // The save folder is checked again here; the mkdirs outcome is only logged.
                    File dir = new File(SDCardUtil.GRAFFITI_SAVE_PATH);
                    if (!dir.exists())
                    {
                        boolean mkdir = dir.mkdirs();
                        Print.d(TAG, "make directories successfully ? " + mkdir);
                    }

                    // Locale.US keeps the digits ASCII whatever the device locale is; the path
                    // becomes GRAFFITI_SAVE_PATH followed by the milliseconds and .jpg.
                    String filePath = String.format(Locale.US, "%s%s.jpg", SDCardUtil.GRAFFITI_SAVE_PATH, System.currentTimeMillis());
                    File f = null;
                    try
                    {
                        f = ImageUtil.saveBitmap(bitmap, filePath);
                    }
                    catch (IOException e)
                    {
                        Print.d(TAG, "save graffiti picture failured");
                        e.printStackTrace();
                        // Returns without passing a path on; the send button stays disabled as
                        // onClick left it until ButtonHandler enables it again.
                        return;
                    }
                    String path = f.getAbsolutePath();
                    // MassActivity.instance is a static reference; when it is null the file is
                    // still saved but no path is delivered.
                    if (MassActivity.instance != null)
                    {
                        MassActivity.instance.HandWriteAndGraffti(path);
                    }
                }
                else
                {
                    Print.toast(getString(R.string.STRID_053_002));
                }
                break;

        }
    }

    /**
     * Checks for the card before checking its space, so a missing card always gives -1 even if
     * space is short too; 0 means both checks passed.
     */
    private int checkSDCardInfo()
    {
        boolean isExist = SDCardUtil.getExternalStorageCard();

        // 检查SD卡是否存在
        if (!isExist)
        {
            Print.w(TAG, "SD card is not exist.");
            return -1;
        }

        // 检查SD卡空间是否够用
        if (!SDCardUtil.diskSpaceAvailable())
        {
            Print.w(TAG, "SD card is full or unused.");
            return -2;
        }

        return 0;
    }

    private void setConvId()
    {
        Bundle extras = getIntent().getExtras();
        // m_convId and mIsGroup are filled once from the extras here; is_group is false when
        // absent.
        m_convId = extras.getString("conv_id");
        mIsGroup = extras.getBoolean("is_group", false);
    }

    /**
     * Each swatch case sets the paint colour, disables only its own swatch and records its index;
     * for example, swatch 2 leaves 1 and 3 to 12 enabled and sets paintColor to 2. The action
     * buttons close the palette first.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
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
        // Toggles the palette view between GONE and VISIBLE.
        case R.id.colorbtn:
            if (mView.getVisibility() == View.GONE)
            {
                mView.setVisibility(View.VISIBLE);
            }
            else
                mView.setVisibility(View.GONE);
            break;
        case R.id.nextRow:
            if (mView.getVisibility() == View.VISIBLE)
            {
                mView.setVisibility(View.GONE);
            }
            // The palette is closed before the row change so it does not stay on top of the
            // canvas.
            writeView.nextRow();
            break;
        case R.id.redo:
            if (mView.getVisibility() == View.VISIBLE)
            {
                mView.setVisibility(View.GONE);
            }
            // This is the redo button's handler, and it calls writeView.removeCaretText.
            writeView.removeCaretText();
            break;
        case R.id.del:
            if (mView.getVisibility() == View.VISIBLE)
            {
                mView.setVisibility(View.GONE);
            }
            // The delete confirmation is shown only when there is text; with an empty list the tap
            // does nothing.
            if (writeView.getItemList().size() >0)
                showWirteDialog(getString(R.string.STRID_058_003), WRITE_PAINT);
            break;
        case R.id.send:
            if (mView.getVisibility() == View.VISIBLE)
            {
                mView.setVisibility(View.GONE);
            }
            // The send button is disabled and made unclickable before the save runs, so repeated
            // taps cannot start a second send.
            mSendButton.setEnabled(false);
            mSendButton.setClickable(false);
            sendGraffitiPic();
            break;
        }
    }

    /**
     * The overlay sends this handler messages; an arg1 of 1 closes the palette and any other value
     * is ignored.
     */
    class PaintHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
            case 1:
                if (mView.getVisibility() == View.VISIBLE)
                {
                    mView.setVisibility(View.GONE);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * writeView sends this handler messages; a non-zero arg1 enables send, delete and redo
     * together, and zero disables all three.
     */
    class ButtonHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.arg1 != 0)
                setButtonState(true, true, true);
            else
                setButtonState(false, false, false);
            super.handleMessage(msg);
        }
    }

    /**
     * Takes one flag per swatch in order from 1 to 12; false disables that swatch, which is how
     * the current choice is marked.
     */
    private void setColorButtonStatus(boolean one, boolean two, boolean three, boolean four, boolean five, boolean six, boolean seven, boolean eight,
                                      boolean nine, boolean ten, boolean eleven, boolean twelve)
    {
        m_paintColor1.setEnabled(one);
        m_paintColor2.setEnabled(two);
        m_paintColor3.setEnabled(three);
        m_paintColor4.setEnabled(four);
        m_paintColor5.setEnabled(five);
        m_paintColor6.setEnabled(six);
        m_paintColor7.setEnabled(seven);
        m_paintColor8.setEnabled(eight);
        m_paintColor9.setEnabled(nine);
        m_paintColor10.setEnabled(ten);
        m_paintColor11.setEnabled(eleven);
        m_paintColor12.setEnabled(twelve);
    }

    /**
     * Only send also has its clickable flag changed, because onClick turns off both its enabled
     * and clickable flags when it sends.
     */
    private void setButtonState(boolean mSendButtonState, boolean mDelButtonState, boolean mRedoButtonState)
    {

        mSendButton.setEnabled(mSendButtonState);
        mSendButton.setClickable(mSendButtonState);
        mDelButton.setEnabled(mDelButtonState);
        mRedoButton.setEnabled(mRedoButtonState);
    }

}
