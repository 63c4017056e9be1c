/*
 * Lets the user pick a future date and time for a message passed in the intent, then sends it with
 * that time attached. onCreate reads the message and, if present, wires the pickers through
 * initData. Every picker change writes the mYear to mMinute fields and calls setTime to refresh
 * the preview text. sendMsg rejects times before the current minute; otherwise it stamps the alarm
 * and hands the message to MessageManager. Backing out asks for confirmation and deletes the
 * message's local file.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class SetTimerActivity extends BaseActivity {

	private static final String TAG = SetTimerActivity.class.getSimpleName();
	
	/**
	 * Intent extra key under which the caller must put a parcelable BaseMessage; without it the
	 * screen closes at once.
	 */
	static final String INTENT_BASEMSG = "intent_basemsg";
	
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Button mSendBnt = null;
	private TextView mShowTime = null;
	
	/**
	 * Selected moment in Calendar terms: mMonth is zero-based and mHour runs 0-23. setTime and
	 * sendMsg both read these fields.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private BaseMessage mMsgObj = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_timer_set);
		mMsgObj = (BaseMessage) getIntent().getParcelableExtra(INTENT_BASEMSG);
		if (null == mMsgObj) {
			finish();
		} else {
			TextView titleTV = (TextView) findViewById(R.id.title);
	        titleTV.setText(getString(R.string.STR_SETTIME_TITLE));
	        
			mDatePicker = (DatePicker) findViewById(R.id.date);
			mTimePicker = (TimePicker) findViewById(R.id.time);
			mSendBnt = (Button) findViewById(R.id.send);
			mShowTime = (TextView) findViewById(R.id.showtime);
			
			initData();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Back is consumed and replaced by a confirm dialog. The negative button only dismisses
		// it; the positive one removes the message's local file if it exists and closes without
		// sending.
		case KeyEvent.KEYCODE_BACK:
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.STR_SETTIME_BACK_TITLE))
				.setMessage(getString(R.string.STR_SETTIME_BACK_CONTENT))
				.setNegativeButton(R.string.STR_SETTIME_BACK_NO, null)
				.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(mMsgObj.getFileLocal());
						if (file.exists())
							file.delete();
						finish();
					}
				})
				.show();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	/***************************** private methods ***********************************/
	private void initData() {
		
		Calendar calendar = Calendar.getInstance();
		// Defaults to one hour from now; add carries over, so 23:30 becomes 00:30 and the date
		// picker starts on the next day.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		setTime();
		
		mDatePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				setTime();
			}
		});
		
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(mHour);
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				setTime();
			}
		});
		
		mSendBnt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing focus commits a value still being edited in a picker field through the
				// listeners before sendMsg reads the fields.
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				sendMsg();
			}
		});
	}
	
	private void setTime() {
		// Builds year-MM-dd HH:mm by hand: month is shown as mMonth+1 and every part under ten
		// gets a leading zero, e.g. month 0, day 5, hour 9, minute 7 give -01-05 09:07 after the
		// year.
		String content = String.format(Locale.US, "%s-%s-%s %s:%s",
				mYear, 
				(mMonth < 9 ? "0" + (mMonth + 1) : (mMonth + 1)),
				(mDay < 10 ? "0" + mDay : mDay),
				(mHour < 10 ? "0" + mHour : mHour),
				(mMinute < 10 ? "0" + mMinute : mMinute));
		mShowTime.setText(content);
	}
	
	private void sendMsg() {
		
		Calendar calendar = Calendar.getInstance();
		// set with year to minute leaves seconds and milliseconds untouched, so currTime is now
		// and alarmTime below shares the same seconds; the comparison therefore works at
		// whole-minute level.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
		long currTime = calendar.getTimeInMillis();
		Print.d(TAG, String.format(Locale.US, "currTime=%s, year=%d, month=%d, day=%d, hour=%d, minute=%d",
				currTime, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE)));
		calendar.set(mYear, mMonth, mDay, mHour, mMinute);
		long alarmTime = calendar.getTimeInMillis();
		Print.d(TAG, String.format(Locale.US, "alarmTime=%s, year=%d, month=%d, day=%d, hour=%d, minute=%d",
				alarmTime, mYear, mMonth, mDay, mHour,
				mMinute));
		// Equal values pass: picking the current minute at 14:05:30 gives both times 14:05:30, so
		// the message is sent; anything earlier only shows a toast and keeps the screen open.
		if (currTime > alarmTime) {
			Print.toast(this, getString(R.string.STR_SETTIME_SEND_VERIFY));
		} else {
			// The alarm field takes seconds, so the millisecond time is divided by 1000.
			mMsgObj.alarm = alarmTime / 1000;
			MessageManager.getInstance().sendMms(mMsgObj, "");
			finish();
		}
	}
}
