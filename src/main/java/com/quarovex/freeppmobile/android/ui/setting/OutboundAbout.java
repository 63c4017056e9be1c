/*
 * Settings screen for outbound calling. A checkbox turns the feature on or off through the
 * OutboundManager singleton, and a code field shows the router id. That id's rule data supplies
 * the carrier name, description, logo and an optional more-info link, which opens in
 * WebViewActivity. Checking the box with no stored rule and no router id opens an input dialog,
 * and tapping the code opens the same dialog to change the id. Confirming the dialog passes the
 * typed id to updateViewStateByRouterId, which refreshes the views and enables outbound calling
 * with that id; unchecking the box disables it and clears the details.
 */
package com.quarovex.freeppmobile.android.ui.setting;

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
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.OutboundRuleData;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.webview.WebViewActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.Timer;
import java.util.TimerTask;

public class OutboundAbout extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private CheckBox mCheckBox;
	private TextView mCarrierInfo;
	private SearchEditText mDialogEditText;
	private LinearLayout mLinearLayout;
	private Button mMoreBnt;

	private ImageView mLogo;
	private TextView mDescription;
	private TextView mName;
	private TextView mOutboundcode;

	private OutboundManager mOutboundManager = OutboundManager.getInstance();
	private Button mPositiveBnt = null;
	private Button mNegativeBnt = null;
	/**
	 * True when the dialog was opened by checking the box, false when it was opened by tapping the
	 * code; cancelling the dialog sets it back to true.
	 */
	private boolean mIs = true;
	public String TAG=getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current rule's link decides up front whether the more button and its tip row are
		// shown; a missing or empty link hides both.
		String mLink="";
		if (mOutboundManager.getCurrentOutboundRuleData()!=null) {
			mLink=mOutboundManager.getCurrentOutboundRuleData().getLink();
		}
		setContentView(R.layout.outbound_about);
		findViewById(R.id.outbound_view).setOnClickListener(this);
		mCarrierInfo = (TextView) findViewById(R.id.carrier_info);

		mCheckBox = (CheckBox) findViewById(R.id.outbound_isable);
		mOutboundcode = (TextView) findViewById(R.id.outbound_code);
		// The checkbox state is set here, before its listener is attached further down, so this
		// initial state does not trigger onCheckedChanged.
		if (mOutboundManager.isOuboundEnabled()) {
			mCheckBox.setChecked(true);
			mOutboundcode.setText(mOutboundManager.getCurrentRouterId());
		} else {
			mCheckBox.setChecked(false);
		}
		mLogo=(ImageView) findViewById(R.id.outbound_icon);
		mDescription=(TextView) findViewById(R.id.outbound_desc);
		mName=(TextView) findViewById(R.id.outbound_name);
		mLinearLayout=(LinearLayout) findViewById(R.id.more_button_tip);
		mMoreBnt=(Button) findViewById(R.id.more_button);
		if (!TextUtils.isEmpty(mLink)) {
			mLinearLayout.setVisibility(View.VISIBLE);
			mMoreBnt.setVisibility(View.VISIBLE);
		}else {
			mLinearLayout.setVisibility(View.GONE);
			mMoreBnt.setVisibility(View.GONE);
		}
		mMoreBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link is read again at click time, so it reflects any router id changed
				// through the dialog after the screen opened.
				String mLink="";
				if (mOutboundManager.getCurrentOutboundRuleData()!=null) {
					mLink=mOutboundManager.getCurrentOutboundRuleData().getLink();
				}
				Intent mIntent=new Intent();
				mIntent.putExtra("mLink", mLink);
				mIntent.setClass(Freepp.context, WebViewActivity.class);
				startActivity(mIntent);
			}
		});
		mOutboundcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the dialog as opened from the code field, so cancelling it leaves the
				// checkbox checked.
				mIs=false;
				showDialog();
			}
		});

		// From here on, every change to the checkbox runs onCheckedChanged, including the
		// performClick triggered by the row.
		mCheckBox.setOnCheckedChangeListener(this);

		mOutboundManager.loadServiceProvider();

		// The box already holds this state, so setChecked does not fire the listener again; this
		// block only fills in the carrier views.
		if (mOutboundManager.isOuboundEnabled()) {
			mCheckBox.setChecked(true);
			mCarrierInfo.setVisibility(View.VISIBLE);
			mOutboundcode.setVisibility(View.VISIBLE);
			OutboundRuleData data = mOutboundManager
					.getCurrentOutboundRuleData();
			if (data != null) {
				mOutboundcode.setText(mOutboundManager.getCurrentRouterId());
				mName.setText(data.getName());
				mDescription.setText(data.getDescription());
				// If the logo fails to decode, the image is cleared rather than left showing an
				// earlier logo.
				Bitmap bitmap = ImageUtil.decodePath(data.getLogoSavePath());
				if (bitmap != null) {
					bitmap = resizeBitmap(bitmap);
					mLogo.setImageBitmap(bitmap);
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
		
	}

	private void showDialog() {
		// Each call inflates a new view, so mDialogEditText and the two button fields always point
		// at the most recently shown dialog.
		View v = getLayoutInflater().inflate(R.layout.outbound_edittext, null);
		mDialogEditText = (SearchEditText) v.findViewById(R.id.edt_outboundNum);
		// Pre-fills the previously used router id when one exists.
		if (mOutboundManager.getOldRouterId()!=null) {
			mDialogEditText.setText(mOutboundManager.getOldRouterId());
		}
		
		mDialogEditText.setFocusable(true);
		mDialogEditText.setFocusableInTouchMode(true);
		mDialogEditText.requestFocus();
		
		// show the soft keyboard once the dialog is up
		Timer timer = new Timer(true);  
        // Timer(true) runs its one-shot task on a daemon thread after 300 ms.
        timer.schedule(new TimerTask() {  
            @Override
            public void run() {  
                InputMethodManager inputManager = (InputMethodManager)mDialogEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(mDialogEditText, 0);  
            }  
        }, 300);
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.STR_SET_OUTBOUND_ALERT_INPUT_CONVNAME).setView(v)
		.setPositiveButton(R.string.STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons are disabled at once so a second tap is ignored while the
						// dialog closes. The button fields are assigned right after show, before
						// any click can arrive.
						mPositiveBnt.setEnabled(false);
						mNegativeBnt.setEnabled(false);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                // Surrounding spaces are dropped, so " 123 " becomes "123" for both the
		                // displayed code and the id passed on.
		                String sawingCode = mDialogEditText.getText().toString().trim();
		                mOutboundcode.setText(sawingCode);
		                updateViewStateByRouterId(sawingCode);
		                // The keyboard is hidden first through the focused window and then through
		                // the edit field's own window token.
		                if (getCurrentFocus() != null) {
		                	inputManager.hideSoftInputFromWindow(
							OutboundAbout.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		                }
						
		                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(mDialogEditText.getWindowToken(), 0);
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						mPositiveBnt.setEnabled(false);
						mNegativeBnt.setEnabled(false);
						// Only a dialog opened by checking the box unchecks it on cancel.
						// Unchecking then runs onCheckedChanged, which disables outbound calling.
						if (mIs) {
							mCheckBox.setChecked(false);
						}
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(mDialogEditText.getWindowToken(), 0);
		        		mIs=true;
					}
				}).setCancelable(false).show();
		// Neither the back key nor a tap outside can dismiss the dialog, so it closes only through
		// OK or Cancel.
		dialog.setCanceledOnTouchOutside(false);
		mPositiveBnt = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		mNegativeBnt = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// OK starts disabled when the field is empty; a pre-filled id lets the user confirm
		// without editing.
		if (TextUtils.isEmpty(mDialogEditText.getText())) {
			mPositiveBnt.setEnabled(false);
		}
		mDialogEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Both callbacks apply the same rule: OK is enabled exactly when the field holds
				// at least one character.
				mPositiveBnt.setEnabled(!TextUtils.isEmpty(arg0));
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				mPositiveBnt.setEnabled(!TextUtils.isEmpty(arg0));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.outbound_view:
			// Tapping anywhere on the row toggles the checkbox, which in turn runs
			// onCheckedChanged.
			mCheckBox.performClick();
			break;
		default:
			break;
		}
	}

	private void updateViewStateByRouterId(String routerId) {
		// Looks up the rule for the typed id. If nothing matches, the raw id is still shown and
		// the carrier details are cleared.
		OutboundRuleData data = mOutboundManager.getOutboundRuleData(routerId);
		if (data != null) {
			mName.setText(data.getName());
			mDescription.setText(data.getDescription());
			Bitmap bitmap = ImageUtil.decodePath(data.getLogoSavePath());
			if (bitmap != null) {
				bitmap = resizeBitmap(bitmap);
				mLogo.setImageBitmap(bitmap);
			} else {
				Print.w(TAG, "bitmap is null.");
				mLogo.setImageBitmap(null);
			}
			if (TextUtils.isEmpty(data.getLink())) {
				mMoreBnt.setVisibility(View.GONE);
				mLinearLayout.setVisibility(View.GONE);
			}else {
				mMoreBnt.setVisibility(View.VISIBLE);
				mLinearLayout.setVisibility(View.VISIBLE);
			}
			// The service provider load runs only when a matching rule was found.
			mOutboundManager.loadServiceProvider();
		} else {
			mOutboundcode.setText(routerId);
			mName.setText("");
			mDescription.setText("");
			mLogo.setImageBitmap(null);
			mMoreBnt.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.GONE);
		}
		// Outbound calling is enabled with the given id whether or not a rule matched it.
		mOutboundManager.enableOutboundCall(routerId);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Re-checking a box that is already checked does not notify the listener again, so
			// this call does not recurse.
			mCheckBox.setChecked(true);
			mCarrierInfo.setVisibility(View.VISIBLE);
			mOutboundcode.setVisibility(View.VISIBLE);
			// There are three cases. With current rule data, its route id and details are shown.
			// With only a router id, the id is shown with blank details. With neither, the dialog
			// opens to ask for an id.
			OutboundRuleData data = mOutboundManager
					.getCurrentOutboundRuleData();
			if (data != null) {
				mOutboundcode.setText(data.getnRouteId());
				mName.setText(data.getName());
				mDescription.setText(data.getDescription());
				Bitmap bitmap = ImageUtil.decodePath(data.getLogoSavePath());
				if (bitmap != null) {
					bitmap = resizeBitmap(bitmap);
					mLogo.setImageBitmap(bitmap);
				} else {
					Print.w(TAG, "bitmap is null.");
					mLogo.setImageBitmap(null);
				}
			} else if (mOutboundManager.getCurrentRouterId() != null) {
				mOutboundcode.setText(mOutboundManager.getCurrentRouterId());
				mName.setText("");
				mDescription.setText("");
				mLogo.setImageBitmap(null);
			} else {
				if (mOutboundManager.getOldRouterId()!=null) {
					mOutboundcode.setText(mOutboundManager.getOldRouterId());
				}
				// Opened by checking the box, so cancelling unchecks it.
				mIs = true;
				showDialog();
			}

		} else {
			// Unchecking disables outbound calling, hides the link row and code, and clears every
			// carrier view.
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
	 * Scales the logo so that its larger side equals 80% of the display width, keeping the aspect
	 * ratio. On a 1000 px wide display the limit is 800. A 400x200 bitmap gives scaleH 4 and
	 * scaleW 2, so the else branch yields 800x400; a 200x400 bitmap yields 400x800.
	 */
	private Bitmap resizeBitmap(Bitmap bmp) {

		if (bmp == null) {
			return null;
		}
		Print.d(TAG, "bmp width = " + bmp.getWidth());
		Print.d(TAG, "bmp height = " + bmp.getHeight());

		double dpi = 0.8;

		double resizeBitmap = getWindowManager().getDefaultDisplay().getWidth() * dpi;
		Print.d(TAG, "resizeBitmap = " + resizeBitmap);

		float bitmapWidth = bmp.getWidth();
		float bitmapHeight = bmp.getHeight();
		double scaleH = resizeBitmap / bitmapHeight;
		double scaleW = resizeBitmap / bitmapWidth;
		Bitmap target = bmp;
		try {
			// The smaller scale is applied to both sides, so neither side goes past the limit.
			if (scaleH < scaleW) {
				double scaledWidth = scaleH * bitmapWidth;

				target = Bitmap.createScaledBitmap(bmp, (int) scaledWidth,
						(int) resizeBitmap, true);
			} else {
				double scaledHeight = scaleW * bitmapHeight;

				target = Bitmap.createScaledBitmap(bmp, (int) resizeBitmap,
						(int) scaledHeight, true);
			}
		} catch (OutOfMemoryError e) {
			Print.w(TAG, "resizeBitmap w="+bitmapWidth+":h="+bitmapHeight+" outofmemoryerror ignore.");
		}

		// The source is recycled only when a new scaled bitmap replaced it; createScaledBitmap
		// returns the source itself when the size does not change.
		if (target != bmp && (bmp != null && !bmp.isRecycled())) {
			bmp.recycle();
		}
		Print.d(TAG, "target width = " + target.getWidth());
		Print.d(TAG, "target height = " + target.getHeight());

		return target;
	}

}
