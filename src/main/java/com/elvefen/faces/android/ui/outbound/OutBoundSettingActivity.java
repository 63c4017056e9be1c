/*
 * Lets the user turn outbound calling on or off and choose the routing code it uses, showing that
 * code's name, description, logo and an optional info link. onCreate fills the screen from
 * OutboundManager's current state. After that, the checkbox listener and the code-entry dialog
 * drive every change. Checking the box shows the current rule or, when no router id is known,
 * opens the dialog. Confirming the dialog goes through updateViewStateByRouterId, which refreshes
 * the views and enables outbound calling with the typed code, while unchecking hides the details
 * and disables it. The mIs flag, shared by the callers of showDialog and its Cancel button,
 * decides whether cancelling also unchecks the box.
 */
package com.elvefen.faces.android.ui.outbound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.OutboundRuleData;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings screen that is its own click listener for the outbound row and its own change listener
 * for the enable checkbox.
 */
public class OutBoundSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView mCarrierInfo;

    private ImageView mLogo;

    private TextView mOutboundcode;

    private LinearLayout mMoreBnt;

    private CheckBox mCheckBox;

    /**
     * Single manager instance through which every read and change of outbound state on this screen
     * passes.
     */
    private OutboundManager mOutboundManager = OutboundManager.getInstance();

    private TextView mName;

    private TextView mDescription;

    private RelativeLayout mRlOutboundcode;

    /**
     * Edit field of the most recently shown dialog; each showDialog call inflates a fresh layout
     * and replaces it, and the dialog buttons and keyboard timer read it.
     */
    private SearchEditText mDialogEditText;

    /**
     * Dialog buttons exist only after the dialog is shown, so these stay null until the first
     * showDialog call and are replaced on each later one.
     */
    private Button mPositiveBnt = null;

    private Button mNegativeBnt = null;

    /**
     * Tip layout shown and hidden together with mMoreBnt; every branch below sets both to the same
     * visibility.
     */
    private LinearLayout mLinearLayout;

    // true when the dialog was opened by checking the box, so cancelling it unchecks the box
    private boolean mIs = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The link is read up front to decide whether the more button and its tip are shown; a
      // missing rule or an empty link hides both.
      String oldLink = "";
      if(this.mOutboundManager.getCurrentOutboundRuleData()!=null){
          oldLink = this.mOutboundManager.getCurrentOutboundRuleData().getLink();
      }
      this.setContentView(R.layout.activity_out_bound_setting);
      findViewById(R.id.outbound_view).setOnClickListener(this);
      findViewById(R.id.outbound_title).setBackgroundColor(ThemeUtils.getColorByIndex());
      this.mCarrierInfo = (TextView) this.findViewById(R.id.carrier_info);
      this.mCheckBox = (CheckBox) this.findViewById(R.id.outbound_isable);
      this.mOutboundcode = (TextView) this.findViewById(R.id.outbound_code);
      this.mRlOutboundcode = (RelativeLayout) this.findViewById(R.id.rl_outbound_code);
      // The box is set here before its listener is attached further down, so this initial state
      // cannot run onCheckedChanged or open the dialog.
      if (this.mOutboundManager.isOuboundEnabled()) {
      this.mCheckBox.setChecked(true);
      this.mOutboundcode.setText(mOutboundManager.getCurrentRouterId());
      this.mRlOutboundcode.setVisibility(View.VISIBLE);
      }else{
      this.mCheckBox.setChecked(false);
      this.mRlOutboundcode.setVisibility(View.GONE);
      }
      this.mLogo = (ImageView) this.findViewById(R.id.outbound_icon);
      this.mDescription = (TextView) this.findViewById(R.id.outbound_desc);
      this.mName = (TextView) this.findViewById(R.id.outbound_name);
      this.mLinearLayout = (LinearLayout) this.findViewById(R.id.more_button_tip);
      this.mMoreBnt = (LinearLayout) this.findViewById(R.id.more_button);
      this.mMoreBnt.setBackgroundColor(ThemeUtils.getColorByIndex());
      if (!TextUtils.isEmpty(oldLink)) {
          mLinearLayout.setVisibility(View.VISIBLE);
          mMoreBnt.setVisibility(View.VISIBLE);
      } else {
          mLinearLayout.setVisibility(View.GONE);
          mMoreBnt.setVisibility(View.GONE);
      }
      this.mMoreBnt.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              String newLink = "";
              if(mOutboundManager.getCurrentOutboundRuleData()!=null){
                  // The link is read again at click time because a code confirmed in the dialog
                  // may have changed the current rule since onCreate.
                  newLink = mOutboundManager.getCurrentOutboundRuleData().getLink();
              }
              Intent mWebIntent = new Intent(Freepp.context, MsgRuleWebViewActivity.class);
              mWebIntent.putExtra("key.web.url", newLink);
              OutBoundSettingActivity.this.startActivity(mWebIntent);
          }
      });
      this.mRlOutboundcode.setOnClickListener(new View.OnClickListener() {
          @Override
            public void onClick(View v) {
              // Opened from the code row, the box is already checked, so Cancel must leave it
              // checked; the Cancel handler sets mIs back to true afterwards.
              mIs = false;
              showDialog();
            }
      });
      this.mCheckBox.setOnCheckedChangeListener(this);
      mOutboundManager.loadServiceProvider();
      // With the listener now attached, these setChecked calls reach onCheckedChanged only if the
      // state differs from the one set above, since a CompoundButton does not notify for an
      // unchanged value.
      if (mOutboundManager.isOuboundEnabled()) {
          mCheckBox.setChecked(true);
          mCarrierInfo.setVisibility(View.VISIBLE);
          mOutboundcode.setVisibility(View.VISIBLE);
          OutboundRuleData currentOutbound = mOutboundManager.getCurrentOutboundRuleData();
          if (currentOutbound != null) {
              mOutboundcode.setText(mOutboundManager.getCurrentRouterId());
              mName.setText(currentOutbound.getName());
              mDescription.setText(currentOutbound.getDescription());
              Bitmap bmp = ImageUtil.decodePath(currentOutbound.getLogoSavePath());
              if (bmp != null) {
                  mLogo.setImageBitmap(resizeBitmap(bmp));
              } else {
                  Print.w(TAG, "bitmap is null.");
                  mLogo.setImageBitmap(null);
              }
          }
      } else {
          mCheckBox.setChecked(false);
          mCarrierInfo.setVisibility(View.INVISIBLE);
          mOutboundcode.setVisibility(View.INVISIBLE);
      }
      this.findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              onBackPressed();
          }
      });

    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled before the base class finishes the activity, so both the
        // back key and the title back button report RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Builds and shows a non-dismissable dialog for typing a router code, prefilled with the old
     * router id when one exists; OK applies the code via updateViewStateByRouterId, and Cancel
     * unchecks the box only when mIs is true.
     */
    private void showDialog() {
        View view = getLayoutInflater().inflate(R.layout.outbound_edittext, null);
        this.mDialogEditText = (SearchEditText) view.findViewById(R.id.edt_outboundNum);
        if(mOutboundManager.getOldRouterId()!=null){
            mDialogEditText.setText(mOutboundManager.getOldRouterId());
        }
        mDialogEditText.setFocusable(true);
        mDialogEditText.setFocusableInTouchMode(true);
        mDialogEditText.requestFocus();
        mDialogEditText.setPadding(40, 5, 40, 5);
        // The keyboard is requested 300 ms later on a daemon timer thread, giving the dialog time
        // to appear and the field time to take focus; the daemon flag keeps the timer from holding
        // the process alive.
        new Timer(true).schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mDialogEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mDialogEditText, 0);
            }
        }, 300);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.STRID_056_034).setView(view)
                .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons are disabled at once so that a second tap cannot run either
                        // handler again while the dialog closes.
                        mPositiveBnt.setEnabled(false);
                        mNegativeBnt.setEnabled(false);
                        // Surrounding spaces are trimmed, so text of only spaces, which still
                        // enables OK, arrives here as an empty code.
                        String newOutbound = mDialogEditText.getText().toString().trim();
                        mOutboundcode.setText(newOutbound);
                        updateViewStateByRouterId(newOutbound);
                        // The keyboard is hidden once from whatever view holds focus, then again
                        // from the edit field's own window token in case focus was elsewhere.
                        if (getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(mDialogEditText.getWindowToken(),
                                0);
                    }
                }).setNegativeButton(R.string.STRID_000_002, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPositiveBnt.setEnabled(false);
                        mNegativeBnt.setEnabled(false);
                        if(mIs){
                             mCheckBox.setChecked(false);
                        }
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(mDialogEditText.getWindowToken(),
                                0);
                        mIs = true;
                    }
                }).setCancelable(false).show();
        // Neither the back key nor a tap outside can dismiss the dialog, so every close goes
        // through OK or Cancel.
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog returns its buttons only after show(), which is why they are fetched here
        // rather than from the builder.
        mPositiveBnt = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mNegativeBnt = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // A prefilled old router id leaves OK enabled; an empty field starts with OK disabled.
        if (TextUtils.isEmpty(mDialogEditText.getText())) {
            mPositiveBnt.setEnabled(false);
        }
        // Keeps OK enabled exactly while the field holds at least one character, so an empty code
        // cannot be confirmed.
        mDialogEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPositiveBnt.setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPositiveBnt.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.outbound_view:
                // Tapping anywhere on the outbound row toggles the checkbox as a direct tap would,
                // which in turn runs onCheckedChanged.
                mCheckBox.performClick();
                break;
        }
    }

    /**
     * Looks up the rule for the code and shows its name, description, logo and link, or clears
     * them for an unknown code; in both cases outbound calling is then enabled with that code.
     */
    private void updateViewStateByRouterId(String routerId) {
        OutboundRuleData outboundRuleData = mOutboundManager.getOutboundRuleData(routerId);
        if (outboundRuleData != null) {
            mName.setText(outboundRuleData.getName());
            mDescription.setText(outboundRuleData.getDescription());
            Bitmap bmp = ImageUtil.decodePath(outboundRuleData.getLogoSavePath());
            if (bmp != null) {
                mLogo.setImageBitmap(resizeBitmap(bmp));
            } else {
                Print.w(TAG, "bitmap is null.");
                mLogo.setImageBitmap(null);
            }
            if (TextUtils.isEmpty(outboundRuleData.getLink())) {
                mMoreBnt.setVisibility(View.GONE);
                mLinearLayout.setVisibility(View.GONE);
            } else {
                mMoreBnt.setVisibility(View.VISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
            }
            mOutboundManager.loadServiceProvider();
        } else {
            // An unknown code is still shown and accepted, with name, description, logo and info
            // link cleared.
            mOutboundcode.setText(routerId);
            mName.setText("");
            mDescription.setText("");
            mLogo.setImageBitmap(null);
            mMoreBnt.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.GONE);
        }
        mOutboundManager.enableOutboundCall(routerId);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When checked, the first available source fills the view: the current rule, then the
        // current router id alone, and failing both, the code dialog.
        if(isChecked){
            // Already checked inside this callback, so this call changes nothing and does not call
            // back again.
            mCheckBox.setChecked(true);
            mCarrierInfo.setVisibility(View.VISIBLE);
            mOutboundcode.setVisibility(View.VISIBLE);
            mRlOutboundcode.setVisibility(View.VISIBLE);
            OutboundRuleData currentRuleData = mOutboundManager.getCurrentOutboundRuleData();
            if (currentRuleData != null) {
                mOutboundcode.setText(currentRuleData.getnRouteId());
                mName.setText(currentRuleData.getName());
                mDescription.setText(currentRuleData.getDescription());
                Bitmap bmp = ImageUtil.decodePath(currentRuleData.getLogoSavePath());
                if (bmp != null) {
                    mLogo.setImageBitmap(resizeBitmap(bmp));
                } else {
                    Print.w(TAG, "bitmap is null.");
                    mLogo.setImageBitmap(null);
                }
            } else {
                if (mOutboundManager.getCurrentRouterId() != null) {
                    mOutboundcode.setText(mOutboundManager.getCurrentRouterId());

                    mName.setText("");
                    mDescription.setText("");
                    mLogo.setImageBitmap(null);
                } else {
                    if(mOutboundManager.getOldRouterId()!=null){
                        mOutboundcode.setText(mOutboundManager.getOldRouterId());
                    }
                    // The box was just checked by the user, so cancelling this dialog must uncheck
                    // it again.
                    mIs = true;
                    showDialog();
                }
            }
        }else{
            // Unchecking hides every detail view and disables outbound calling, and it does so
            // regardless of how the box became unchecked, including from the dialog's Cancel.
            mRlOutboundcode.setVisibility(View.GONE);
            mMoreBnt.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.GONE);
            mOutboundManager.disableOutboundCall();
            mCarrierInfo.setVisibility(View.INVISIBLE);
            mOutboundcode.setVisibility(View.INVISIBLE);
            mDescription.setText("");
            mName.setText("");
            mLogo.setImageBitmap(null);
        }
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, so that its longer side equals 80% of the
     * screen width. For example, on a 1000 px screen the target is 800: a 200x400 image gives
     * width_ratio 2 and height_ratio 4, so it becomes 400x800, while a 400x200 image gives 4 and
     * 2, so it becomes 800x400. A null input returns null.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Print.d(TAG, "bmp width = " + bitmap.getWidth());
        Print.d(TAG, "bmp height = " + bitmap.getHeight());
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        double resizeBitmap = width * 0.8;
        Print.d(TAG, "resizeBitmap = " + resizeBitmap);
        Bitmap target = bitmap;
        float ww = bitmap.getWidth();
        float wh = bitmap.getHeight();
        double width_ratio = resizeBitmap/wh;
        double height_ratio=resizeBitmap/ww;
        try {
            // The smaller ratio belongs to the longer side, so taller images are fitted by height
            // and wider or square images by width.
            if(width_ratio < height_ratio){
                target =  Bitmap.createScaledBitmap(bitmap, (int)(width_ratio*ww), (int)(resizeBitmap), true);
            } else {
                target =  Bitmap.createScaledBitmap(bitmap, (int)(resizeBitmap), (int)(height_ratio*wh), true);
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, target stays the original bitmap and is returned unscaled.
            Print.w(TAG, "resizeBitmap w=" + ww + ":h=" + wh + " outofmemoryerror ignore.");
        }
        // The source is recycled only when scaling produced a new bitmap; createScaledBitmap may
        // return the same instance, and recycling it would break the returned image.
        if (target != bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        Print.d(TAG, "target width = " + target.getWidth());
        Print.d(TAG, "target height = " + target.getHeight());
        return target;
    }

    /**
     * Log tag set to the runtime class's simple name when each instance is created, and used by
     * every Print call here.
     */
    public String TAG = this.getClass().getSimpleName();
}
