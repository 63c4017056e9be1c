/*
 * Builds or edits one device schedule: a "Take a Photo" action, a date and time, an optional set
 * of weekdays, and the shared groups it applies to. The host calls setDevice and, when editing,
 * setScheduleNum before the view is created, because initData reads both to load any stored
 * schedule and to query the device's groups. Tapping the date row opens a date picker that leads
 * into a time picker, and both write into one Calendar. The host then calls getError and
 * getResult, which read the toggles, spinner, Calendar and checked group ids to build a fresh
 * DeviceSchedule.
 */
package com.elvefen.faces.android.ui.device;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.ScheduleManager;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.Print;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AddScheduleFragment extends BaseFragment
        implements View.OnClickListener, SharedGroupAdapter.OnRecyclerViewItemCheckedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, SchedulerActivity.IScheduleAddResult {

    public static final String TAG = AddScheduleFragment.class.getSimpleName();

    private BaseDevice mDevice;
    private String mDeviceName;
    /**
     * Number of the schedule being edited; 0 means a new schedule, so getResult leaves the number
     * unset and initData loads nothing.
     */
    private int mSelectNum = 0;
    /**
     * Stored schedule loaded in initData when editing; stays null for a new one.
     */
    private DeviceSchedule mSelectSchedule;

    private TextView mTvDeviceName;
    private Spinner mSpFunctionType;
    private LinearLayout mLlDateTime;
    private TextView mTvDate;
    private TextView mTvTime;

    private ToggleButton mTb1;
    private ToggleButton mTb2;
    private ToggleButton mTb3;
    private ToggleButton mTb4;
    private ToggleButton mTb5;
    private ToggleButton mTb6;
    private ToggleButton mTb7;

    private RecyclerView mRvGroupList;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Groups shown in the list, in adapter order; assigned only when the background query
     * finishes, and onItemChecked positions index into it.
     */
    private List<Group> mSharedGroupList;
    /**
     * Ids of checked groups; seeded from an edited schedule, and the same set object is passed to
     * the list adapter.
     */
    private Set<String> mSelectedGroupIds;

    /**
     * Single holder of the chosen date and time; the pickers, the labels, getError and getResult
     * all read or write it.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
    /**
     * 24-hour clock label, e.g. hour 14 and minute 5 show as 14:05.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.frag_add_schedule, container, false);

        // initView must run first because initData writes into the views it looks up.
        initView(layout);
        initData();
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Print.d(TAG, "[OnAttach]");
    }

    @Override
    public void onResume() {
        super.onResume();

        Print.d(TAG, "[onResume]");

        // Reports this fragment as shown under its tag; onPause reports it as hidden.
        notifyFragmentChanged(getTag(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyFragmentChanged(getTag(), false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_date_time:
                showDatePickerDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemChecked(View view, int position, boolean checked) {
        // Ignores positions outside the loaded group list.
        if (position < 0 || position >= mSharedGroupList.size()) {
            return;
        }

        Group group = mSharedGroupList.get(position);
        if (checked) {
            // Set semantics make repeated checks or unchecks of the same group harmless.
            mSelectedGroupIds.add(group.getGroupId());
        } else {
            mSelectedGroupIds.remove(group.getGroupId());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Sets only year, month (zero-based in both DatePicker and Calendar) and day, and keeps
        // the hour and minute already chosen.
        calendar.set(year, month, dayOfMonth);
        mTvDate.setText(mDateFormat.format(calendar.getTime()));
        // Choosing a date leads straight into choosing the time.
        showTimePickerDialog();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        mTvTime.setText(mTimeFormat.format(calendar.getTime()));
    }

    @Override
    public DeviceSchedule getResult() {
        DeviceSchedule data = new DeviceSchedule();

        // Only an edited schedule carries its number; a new one is left without one.
        if (mSelectNum != 0) {
            data.setNo(mSelectNum);
        }

        data.setDeviceName(mDeviceName);
        data.setRobotId(mDevice.getMainRobot().getRid());
        // The spinner text itself becomes the action, and initData matches it back by string.
        data.setAction(mSpFunctionType.getSelectedItem().toString());
        data.setDateTime(calendar.getTimeInMillis());

        int periodValue = getWeeklyPeriodData();

        // With no weekday checked this gives period type 0 and value 0, a one-off at the calendar
        // time. Otherwise it gives the weekly type with the bitmask: Monday and Wednesday give 0x1
        // + 0x4 = 5.
        data.setPeriod(periodValue == 0 ? 0 : DeviceSchedule.SCHEDULE_PERIOD_TYPE_WEEK, periodValue);
        // Copied into a new list so later checks in the UI do not change the returned schedule.
        data.setGroupIdList(new ArrayList<String>(mSelectedGroupIds));

        return data;
    }

    @Override
    public int getError() {
        // Returns -10 only for a one-off schedule (no weekday checked) whose time has already
        // passed; weekly schedules pass whatever their date.
        if (getWeeklyPeriodData() == 0 && calendar.getTimeInMillis() < new Date().getTime()) {
            return -10;
        } else {
            return 0;
        }
    }

    /**
     * Looks the device up by id; call before the view is created, because initData reads mDevice's
     * main robot id.
     */
    public void setDevice(String name, String deviceId) {
        mDevice = DeviceManager.getInstance().getDevice(deviceId);
        mDeviceName = name;
    }

    /**
     * Call before the view is created; initData uses a nonzero number to load that schedule for
     * editing.
     */
    public void setScheduleNum(int num) {
        mSelectNum = num;
    }

    private void initView(View layout) {
        mTvDeviceName = (TextView) layout.findViewById(R.id.tv_device);
        mSpFunctionType = (Spinner) layout.findViewById(R.id.sp_function);
        mLlDateTime = (LinearLayout) layout.findViewById(R.id.ll_date_time);
        mLlDateTime.setOnClickListener(this);
        mTvDate = (TextView) layout.findViewById(R.id.tv_date);
        mTvTime = (TextView) layout.findViewById(R.id.tv_time);

        mRvGroupList = (RecyclerView) layout.findViewById(R.id.rv_group_list);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRvGroupList.setLayoutManager(mLayoutManager);
        mRvGroupList.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRvGroupList.getContext(),
                DividerItemDecoration.VERTICAL);

        mRvGroupList.addItemDecoration(dividerItemDecoration);

        // Each weekday toggle carries its bit as an Integer tag, which getWeeklyPeriodData sums.
        // The first toggle, labelled Sunday in initData, gets 0x40, and the rest run from Monday
        // 0x1 to Saturday 0x20.
        mTb1 = (ToggleButton) layout.findViewById(R.id.weeklyToggle1);
        mTb1.setTag(0x40);

        mTb2 = (ToggleButton) layout.findViewById(R.id.weeklyToggle2);
        mTb2.setTag(0x1);

        mTb3 = (ToggleButton) layout.findViewById(R.id.weeklyToggle3);
        mTb3.setTag(0x2);

        mTb4 = (ToggleButton) layout.findViewById(R.id.weeklyToggle4);
        mTb4.setTag(0x4);

        mTb5 = (ToggleButton) layout.findViewById(R.id.weeklyToggle5);
        mTb5.setTag(0x8);

        mTb6 = (ToggleButton) layout.findViewById(R.id.weeklyToggle6);
        mTb6.setTag(0x10);

        mTb7 = (ToggleButton) layout.findViewById(R.id.weeklyToggle7);
        mTb7.setTag(0x20);
    }

    private void initData() {
        mSelectedGroupIds = new HashSet<>();
        List<String> functionList = new ArrayList<>();

        // The only action on offer; an edited schedule's action is matched against this list to
        // find its spinner position.
        functionList.add("Take a Photo");

        if (mSelectNum != 0) {
            mSelectSchedule = ScheduleManager.getInstance().getSchedule(mDevice.getMainRobot().getRid(), mSelectNum);
        }

        int functionId = 0;
        int period = 0;

        if (mSelectSchedule != null) {
            calendar.setTimeInMillis(mSelectSchedule.getDateTime());

            // indexOf gives -1 when the stored action is not in the list, and the spinner
            // selection then stays at its default.
            functionId = functionList.indexOf(mSelectSchedule.getAction());
            period = mSelectSchedule.getPeriodType();
            mSelectSchedule.getPeriodData();
            mSelectSchedule.isOnce();
            // Pre-checks the schedule's groups before the list exists, so the adapter receives
            // them already selected.
            mSelectedGroupIds.addAll(mSelectSchedule.getGroupIdList());
        }

        mTvDeviceName.setText(mDeviceName);
        // An edited schedule keeps its stored time; a new one starts an hour from now.
        if (mSelectSchedule == null) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        mTvDate.setText(mDateFormat.format(calendar.getTime()));
        mTvTime.setText(mTimeFormat.format(calendar.getTime()));

        ArrayAdapter<String> functioinAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, functionList);
        mSpFunctionType.setAdapter(functioinAdapter);

        if (functionId != -1) {
            mSpFunctionType.setSelection(functionId);
        }

        // getShortWeekdays leaves index 0 empty and holds names from Calendar.SUNDAY (1) to
        // Calendar.SATURDAY (7), so the loop starts at 1 and toggle n gets day n.
        String[] weekDays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        for (int i = 1; i < weekDays.length; i++) {
            switch (i) {
                case 1:
                    // The same label on and off, so checking a day changes only its state, not its
                    // text.
                    mTb1.setTextOff(weekDays[i]);
                    mTb1.setTextOn(weekDays[i]);
                    mTb1.setText(weekDays[i]);
                    break;

                case 2:
                    mTb2.setTextOff(weekDays[i]);
                    mTb2.setTextOn(weekDays[i]);
                    mTb2.setText(weekDays[i]);
                    break;

                case 3:
                    mTb3.setTextOff(weekDays[i]);
                    mTb3.setTextOn(weekDays[i]);
                    mTb3.setText(weekDays[i]);
                    break;

                case 4:
                    mTb4.setTextOff(weekDays[i]);
                    mTb4.setTextOn(weekDays[i]);
                    mTb4.setText(weekDays[i]);
                    break;

                case 5:
                    mTb5.setTextOff(weekDays[i]);
                    mTb5.setTextOn(weekDays[i]);
                    mTb5.setText(weekDays[i]);
                    break;

                case 6:
                    mTb6.setTextOff(weekDays[i]);
                    mTb6.setTextOn(weekDays[i]);
                    mTb6.setText(weekDays[i]);
                    break;

                case 7:
                    mTb7.setTextOff(weekDays[i]);
                    mTb7.setTextOn(weekDays[i]);
                    mTb7.setText(weekDays[i]);
                    break;
            }
        }

        // period stays 0 for a new schedule, so only an edited weekly schedule restores its days.
        if (period == DeviceSchedule.SCHEDULE_PERIOD_TYPE_WEEK) {
            setWeeklyPeriodData(mSelectSchedule.getPeriodWeeklyData());
        }

        // Groups are read off the main thread, and the list appears when the task finishes.
        new QueryGroupByDeviceTask().execute(mDevice.getMainRobot().getRid());
    }

    private void showDatePickerDialog() {
        DatePickerDialog dialog;

        // Picks the dialog style by platform level: Lollipop and later get one style, older
        // versions get the no-background style.
        if (DeviceUtil.getDeviceSdkInt() >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Opens on the date currently held in calendar.
            dialog = new DatePickerDialog(getActivity(), R.style.AppCompatDatePickerDialogStyle,
                    this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            dialog = new DatePickerDialog(getActivity(), R.style.AppCompatDatePickerDialogStyleNoBackground,
                    this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    private void showTimePickerDialog() {
        TimePickerDialog dialog;

        if (DeviceUtil.getDeviceSdkInt() >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Opens on the calendar's hour and minute; the final true selects the 24-hour view.
            dialog = new TimePickerDialog(getActivity(), R.style.AppCompatDatePickerDialogStyle,
                    this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true);
        } else {
            dialog = new TimePickerDialog(getActivity(), R.style.AppCompatDatePickerDialogStyleNoBackground,
                    this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true);
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Checks the toggle whose tag matches each single-bit value in the list; for example, [0x40,
     * 0x4] checks Sunday and Wednesday. It never unchecks, so any toggle it does not match keeps
     * its current state.
     */
    private void setWeeklyPeriodData(List<Integer> weeklyData) {
        for (Integer data : weeklyData) {
            if (data == 0x40) {
                mTb1.setChecked(true);
            }

            if (data == 0x1) {
                mTb2.setChecked(true);
            }

            if (data == 0x2) {
                mTb3.setChecked(true);
            }

            if (data == 0x4) {
                mTb4.setChecked(true);
            }

            if (data == 0x8) {
                mTb5.setChecked(true);
            }

            if (data == 0x10) {
                mTb6.setChecked(true);
            }

            if (data == 0x20) {
                mTb7.setChecked(true);
            }
        }
    }

    /**
     * Sums the tags of the checked toggles into a bitmask. The tags were set as Integers, so
     * toString gives decimal text such as "64" for 0x40, which parseInt reads back. With none
     * checked it returns 0, which getResult and getError treat as a one-off.
     */
    private int getWeeklyPeriodData() {
        int result = 0;

        if (mTb1.isChecked()) {
            result += Integer.parseInt(mTb1.getTag().toString());
        }

        if (mTb2.isChecked()) {
            result += Integer.parseInt(mTb2.getTag().toString());
        }

        if (mTb3.isChecked()) {
            result += Integer.parseInt(mTb3.getTag().toString());
        }

        if (mTb4.isChecked()) {
            result += Integer.parseInt(mTb4.getTag().toString());
        }

        if (mTb5.isChecked()) {
            result += Integer.parseInt(mTb5.getTag().toString());
        }

        if (mTb6.isChecked()) {
            result += Integer.parseInt(mTb6.getTag().toString());
        }

        if (mTb7.isChecked()) {
            result += Integer.parseInt(mTb7.getTag().toString());
        }

        return result;
    }

    /**
     * Loads the device's groups in the background and installs the list adapter on the main
     * thread.
     */
    private class QueryGroupByDeviceTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order;
         * stays null when no group ids come back.
         */
        List<Group> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Assigned before the adapter so onItemChecked can resolve positions as soon as rows
            // exist.
            mSharedGroupList = result;

            // Receives mSelectedGroupIds itself, not a copy, with this fragment as the check
            // listener.
            SharedGroupAdapter adapter = new SharedGroupAdapter(result, mSelectedGroupIds, AddScheduleFragment.this);

            mRvGroupList.setAdapter(adapter);
        }

        @Override
        protected Void doInBackground(String... params) {
            String did = params[0];
            // Takes the main robot id passed from initData; a null id list ends the task and
            // leaves result null.
            List<String> groupId = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(did);

            if (groupId == null) {
                return null;
            }

            List<Group> groupList = new ArrayList<>();

            for (String id : groupId) {
                Group group = GroupManager.getInstance().getGroupDao().getGroup(id);

                // Ids with no matching group record are skipped, so the list can be shorter than
                // the id list.
                if (group != null) {
                    groupList.add(group);
                }
            }

            Print.d(TAG, "[Query Group Size]" + groupList.size());

            result = groupList;
            return null;
        }
    }
}
