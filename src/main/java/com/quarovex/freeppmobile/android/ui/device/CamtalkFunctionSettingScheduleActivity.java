/*
 * Edits a time range with two 24-hour pickers, filled from the "StartHr", "StartMin", "StopHr" and
 * "StopMin" string extras. The title is set when the "tittle" int extra equals the workday or
 * rest-day string id. Save returns the four picker values under the same keys with RESULT_OK, and
 * cancel just closes.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;

public class CamtalkFunctionSettingScheduleActivity extends BaseActivity
		implements View.OnClickListener {

	private TimePicker timePickerFrom;
	private TimePicker timePickerTo;
	private Button mSave;
	private Button mCancel;
	private Intent intent;
	private String mStartHr;
	private String mStartMin;
	private String mStopHr;
	private String mStopMin;
	private TextView mTittle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_schedule);

		mTittle = (TextView) findViewById(R.id.camtalk_schedule_tittle);
		// When the extra is missing (0) or holds another id, the title keeps its layout text.
		if (getIntent().getIntExtra(
				"tittle", 0) == R.string.CAMTALK_STR_SCHEDULE_WORKDAY) {
			mTittle.setText(R.string.CAMTALK_STR_SCHEDULE_WORKDAY);
		} else if (getIntent()
				.getIntExtra(
						"tittle",
						0) == R.string.CAMTALK_STR_SCHEDULE_RESTDAY) {
			mTittle.setText(R.string.CAMTALK_STR_SCHEDULE_RESTDAY);
		}

		intent = getIntent();

		mStartHr = getIntent()
				.getStringExtra(
						"StartHr");
		mStartMin = getIntent()
				.getStringExtra(
						"StartMin");
		mStopHr = getIntent()
				.getStringExtra(
						"StopHr");
		mStopMin = getIntent()
				.getStringExtra(
						"StopMin");

		mSave = (Button) findViewById(R.id.schedule_btn_save);
		mCancel = (Button) findViewById(R.id.schedule_btn_cancel);
		mSave.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		timePickerFrom = (TimePicker) findViewById(R.id.timepicker_from);
		timePickerTo = (TimePicker) findViewById(R.id.timepicker_to);

		timePickerFrom.setIs24HourView(true);
		// Each of the four extras must be numeric, or parseInt throws.
		timePickerFrom.setCurrentHour(Integer.parseInt(mStartHr));
		timePickerFrom.setCurrentMinute(Integer.parseInt(mStartMin));

		timePickerTo.setIs24HourView(true);
		timePickerTo.setCurrentHour(Integer.parseInt(mStopHr));
		timePickerTo.setCurrentMinute(Integer.parseInt(mStopMin));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.schedule_btn_save:
			// Values are returned without zero padding: 9:05 comes back as "9" and "5".
			mStartHr = String.valueOf(timePickerFrom.getCurrentHour());
			mStartMin = String.valueOf(timePickerFrom.getCurrentMinute());
			mStopHr = String.valueOf(timePickerTo.getCurrentHour());
			mStopMin = String.valueOf(timePickerTo.getCurrentMinute());
			Bundle bundle = new Bundle();
			bundle.putString(
					"StartHr",
					mStartHr);
			bundle.putString(
					"StartMin",
					mStartMin);
			bundle.putString(
					"StopHr",
					mStopHr);
			bundle.putString(
					"StopMin",
					mStopMin);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.schedule_btn_cancel:
			// No result is set, so the caller receives RESULT_CANCELED.
			finish();
			break;
		}

	}
}
